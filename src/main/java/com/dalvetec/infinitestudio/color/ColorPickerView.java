package com.dalvetec.infinitestudio.color;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/**
 * A saturation/value square for the current hue with a hue bar along its right side. Touching the
 * square picks saturation and value, touching the bar picks the hue.
 */
public class ColorPickerView extends View {

	private final float[] hsv = {0, 1, 1};
	private int alpha = 255;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint marker = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean touchingBar;

	public ColorPickerView(Context context) {
		super(context);
		marker.setStyle(Paint.Style.STROKE);
		marker.setStrokeWidth(3);
	}

	/**
	 * Shows color, keeping its alpha for getColor.
	 */
	public void update(int color) {
		alpha = Color.alpha(color);
		Color.colorToHSV(color, hsv);
		invalidate();
	}

	public int getColor() {
		return Color.HSVToColor(alpha, hsv);
	}

	private float barWidth() {
		return getWidth() / 8f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth() - barWidth();
		float h = getHeight();
		if (w <= 0 || h <= 0) return;

		// White to the pure hue across, then black over it downward.
		int hue = Color.HSVToColor(new float[] {hsv[0], 1, 1});
		Shader across = new LinearGradient(0, 0, w, 0, Color.WHITE, hue, Shader.TileMode.CLAMP);
		Shader down = new LinearGradient(0, 0, 0, h, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
		paint.setShader(new ComposeShader(across, down, PorterDuff.Mode.MULTIPLY));
		canvas.drawRect(0, 0, w, h, paint);

		int[] hues = new int[7];
		for (int i = 0; i < hues.length; i++) {
			hues[i] = Color.HSVToColor(new float[] {i * 60 % 360, 1, 1});
		}
		paint.setShader(new LinearGradient(0, 0, 0, h, hues, null, Shader.TileMode.CLAMP));
		canvas.drawRect(w, 0, getWidth(), h, paint);
		paint.setShader(null);

		marker.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
		canvas.drawCircle(hsv[1] * w, (1 - hsv[2]) * h, 8, marker);
		marker.setColor(Color.BLACK);
		float y = hsv[0] / 360f * h;
		canvas.drawRect(w, y - 2, getWidth(), y + 2, marker);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float w = getWidth() - barWidth();
		float h = getHeight();
		float x = event.getX();
		float y = Math.max(0, Math.min(h, event.getY()));
		// The part touched first keeps the gesture until the finger lifts.
		if (event.getAction() == MotionEvent.ACTION_DOWN) touchingBar = x > w;
		if (touchingBar) {
			hsv[0] = Math.min(359.9f, y / h * 360f);
		} else {
			hsv[1] = Math.max(0, Math.min(1, x / w));
			hsv[2] = 1 - y / h;
		}
		invalidate();
		return true;
	}
}
