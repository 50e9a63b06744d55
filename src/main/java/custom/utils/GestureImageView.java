package custom.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that shows its image fitted and centred, and lets the user zoom it with two
 * fingers and pan it with one or two.
 */
public class GestureImageView extends ImageView {
	
	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	// focus of the pointers at the previous event
	private float lastX, lastY;
	
	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float s = detector.getScaleFactor();
				matrix.postScale(s, s, detector.getFocusX(), detector.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fit();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}
	
	// scales the image to fit the view and centres it
	private void fit() {
		Drawable d = getDrawable();
		if (d == null || getWidth() == 0 || getHeight() == 0)
			return;
		RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		RectF dst = new RectF(0, 0, getWidth(), getHeight());
		matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		setImageMatrix(matrix);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		
		// the focus is the mean of the pointers that stay down
		int action = event.getActionMasked();
		int up = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
		float x = 0, y = 0;
		int n = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i == up)
				continue;
			x += event.getX(i);
			y += event.getY(i);
			n++;
		}
		if (n > 0) {
			x /= n;
			y /= n;
		}
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			lastX = x;
			lastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			matrix.postTranslate(x - lastX, y - lastY);
			setImageMatrix(matrix);
			lastX = x;
			lastY = y;
			break;
		}
		return true;
	}
	
}
