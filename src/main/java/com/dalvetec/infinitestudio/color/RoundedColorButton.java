package com.dalvetec.infinitestudio.color;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;

/**
 * A colour swatch button drawn as a rectangle whose corners on one side (or all) are rounded, so a
 * row or column of them reads as one rounded bar.
 */
public class RoundedColorButton extends View {

	/**
	 * Direction values: which corners are rounded.
	 */
	private static final int NONE = 0, ALL = 1, TOP = 2, LEFT = 3, BOTTOM = 4, RIGHT = 5;

	private int direction = NONE;
	private int color;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private final RectF rect = new RectF();

	public RoundedColorButton(Context context) {
		super(context);
		setClickable(true);
	}

	/**
	 * One of NONE, ALL, TOP, LEFT, BOTTOM or RIGHT.
	 */
	public void setDirection(int direction) {
		this.direction = direction;
		invalidate();
	}

	/**
	 * The colour fills the rounded shape instead of the whole view.
	 */
	@Override
	public void setBackgroundColor(int color) {
		this.color = color;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With wrap_content the button is 30 dp on each side.
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float r = Math.min(getWidth(), getHeight()) / 4f;
		float tl = 0, tr = 0, br = 0, bl = 0;
		switch (direction) {
			case ALL: tl = tr = br = bl = r; break;
			case TOP: tl = tr = r; break;
			case LEFT: tl = bl = r; break;
			case BOTTOM: br = bl = r; break;
			case RIGHT: tr = br = r; break;
		}
		rect.set(0, 0, getWidth(), getHeight());
		path.reset();
		path.addRoundRect(rect, new float[] {tl, tl, tr, tr, br, br, bl, bl}, Path.Direction.CW);
		paint.setColor(color);
		canvas.drawPath(path, paint);
	}
}
