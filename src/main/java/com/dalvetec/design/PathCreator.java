/*
 * Builds a dialog around a DrawView, which records a finger outline into a PathTracer, and on
 * Create centres that path and passes it on. The view replaces its path on each touch-down,
 * extends it with lines on moves and closes it on lift; the dialog reads the view's path field
 * only when Create is clicked.
 */
package com.dalvetec.design;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Lets the user draw a closed outline with one finger. Create hands it, centred on the origin, to
 * the listener; an empty drawing is not passed on.
 */
public class PathCreator {

	public interface OnPathCreatedListener {
		void pathCreated(PathTracer path);
	}

	public static void show(Activity activity, final OnPathCreatedListener listener) {
		final DrawView drawView = new DrawView(activity);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Draw a Shape");
		builder.setView(drawView);
		builder.setCancelable(true);
		builder.setPositiveButton("Create", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Read at click time, because each new touch replaces the object; the listener
				// gets the view's own path, not a copy.
				PathTracer path = drawView.path;
				dialog.dismiss();
				if (!path.isEmpty()) {
					RectF bounds = new RectF();
					path.computeBounds(bounds, false);
					// Example: bounds (10,20)-(110,60) have centre (60,40), so the outline moves
					// to (-50,-20)-(50,20); translate moves the recorded points along with the
					// Path.
					path.translate(-bounds.centerX(), -bounds.centerY());
					listener.pathCreated(path);
				}
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Square drawing area; each new touch starts the outline again.
	 */
	private static class DrawView extends View {
		PathTracer path = new PathTracer();
		private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		DrawView(Context context) {
			super(context);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4);
			paint.setColor(Color.DKGRAY);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int w = MeasureSpec.getSize(widthMeasureSpec);
			// The height takes the measured width, whatever height was offered.
			setMeasuredDimension(w, w);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				path = new PathTracer();
				path.moveTo(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				path.lineTo(x, y);
				break;
			case MotionEvent.ACTION_UP:
				path.close();
				break;
			}
			invalidate();
			// Returning true for ACTION_DOWN is what lets the view get the gesture's moves and
			// lift.
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(Color.WHITE);
			canvas.drawPath(path, paint);
		}
	}
}
