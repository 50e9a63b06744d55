/*
 * Draws two paths fitted to the view: the original in red and a working copy in black.
 * onWindowFocusChanged scales the original's bounds to 80% of the view and centres them. draw
 * applies that one matrix to both paths.
 */
package com.dalvetec.design.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dalvetec.design.PathTracer;

public class PathView extends View {
	private PathTracer orig = new PathTracer();
	private PathTracer path = new PathTracer();
	private Matrix matrix = new Matrix();
	private Paint stroke;
	private Paint stroke2;
	private int w;
	private int h;

	public PathView(Context context, AttributeSet attrs) {
		super(context, attrs);

		stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		stroke.setColor(Color.RED);

		stroke.setStyle(Paint.Style.STROKE);
		stroke.setStrokeWidth(1f);

		stroke2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		stroke2.set(stroke);
		stroke2.setColor(Color.BLACK);
	}

	@Override
	public void draw(Canvas canvas) {
		w = getWidth();
		h = getHeight();

		int w = this.w;
		int h = this.h;

		// Transforms a fresh copy each time, so orig and path stay in their own coordinates and
		// repeated draws don't compound the matrix.
		PathTracer temp = new PathTracer();
		temp.set(orig);
		temp.transform(matrix);
		canvas.drawPath(temp, stroke);

		temp = new PathTracer();
		temp.set(path);
		temp.transform(matrix);
		canvas.drawPath(temp, stroke2);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		w = getWidth();
		h = getHeight();

		int w = this.w;
		int h = this.h;

		// center the original path and scale it to fit 80% of the view
		RectF bounds = new RectF();
		orig.computeBounds(bounds, false);
		float dx = w / 2 - bounds.centerX();
		float dy = h / 2 - bounds.centerY();
		float pw = bounds.width();
		float ph = bounds.height();
		float ws = w / pw;
		float hs = h / ph;
		// This always works out to the smaller of ws and hs. For a 400x200 view and 100x100
		// bounds, ws is 4 and hs is 2, so s is 2, and 1.6 after the next line.
		float s = ws > hs ? ws * ph < h ? ws : hs : hs * pw < w ? hs : ws;

		s *= 0.8f;

		Matrix m = new Matrix();
		m.setTranslate(dx, dy);
		// Translation happens first, then the scale is taken about the view centre. w / 2 uses
		// integer division.
		m.postScale(s, s, w / 2, h / 2);
		matrix.set(m);

		postInvalidate();
	}

	public void setPath(PathTracer temp) {
		path.set(temp);
		postInvalidate();
	}

	/**
	 * Does not recompute the matrix or redraw. The fit follows the new path only at the next focus
	 * change.
	 */
	public void setOriginalPath(PathTracer temp) {
		orig.set(temp);
		path.set(temp);
	}
}
