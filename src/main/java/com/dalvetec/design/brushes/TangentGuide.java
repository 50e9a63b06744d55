/*
 * Static straight-line guide: while active, each move turns the finger's direction of travel into
 * a line through the finger. That line is extended by the screen diagonal both ways, and
 * drawCursor paints it along with optional full-screen crosshairs. Single-finger events are also
 * forwarded to GuideLines, while multi-finger events, draw and the rest of the cursor go to
 * Symmetry. init must run once the screen size is known, since r stays 0 until then.
 */
package com.dalvetec.design.brushes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.dalvetec.design.Camera;
import com.dalvetec.design.GuideLines;
import com.dalvetec.infinitestudio.interpolators.AccelInterpolator;
import com.dalvetec.infinitestudio.interpolators.Interpolator;

import custom.utils.Line;

import java.util.Timer;

public class TangentGuide {

	private static final int TOUCH_SIZE = 20;

	public static boolean active;
	public static boolean prevActive;

	private static Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static Line line = new Line(0, 0, 0, 0);
	private static float downX;
	private static float downY;
	private static float prevX;
	private static float prevY;
	private static float r;
	private static Timer longTimer = new Timer();
	private static boolean close;
	private static boolean continuing;
	private static float ang;
	public static boolean draw;

	private static AccelInterpolator accel = new AccelInterpolator(4);

	public static boolean crosshairs = false;

	public static void init() {
		circlePaint.setColor(Color.LTGRAY);
		circlePaint.setAlpha(100);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStrokeWidth(1);

		// r is the screen diagonal; for example, 1080×1920 gives sqrt(4852800) ≈ 2202, so a line r
		// long on each side of any on-screen point crosses the whole screen.
		r = (int) Math.sqrt(Math.pow(Camera.screen_h, 2) + Math.pow(Camera.screen_w, 2));
	}

	public static void onDown(float x, float y) {
		prevX = x;
		prevY = y;
		downX = x;
		downY = y;
		GuideLines.onDown(x, y);
	}

	public static void onMove(float x, float y) {
		if (active) {
			// line still holds the last guide, so its angle is the fallback when the finger has
			// not moved (length 0).
			float prevAngle = line.getAngle();

			line.init(prevX, prevY, x, y);
			float mag = line.getLength();
			float angle = prevAngle;
			if (mag > 0) {
				angle = line.getAngle();
				ang = angle;
				prevX = x;
				prevY = y;
				draw = true;
			}

			// Endpoints lie ±r along angle, which Math.cos and Math.sin take as radians.
			line.init((float) (x - r * Math.cos(angle)), (float) (y - r * Math.sin(angle)),
					(float) (x + r * Math.cos(angle)), (float) (y + r * Math.sin(angle)));

			GuideLines.onMove(x, y);
		} else {
			GuideLines.onMove(x, y);
			prevX = x;
			prevY = y;
		}
	}

	public static void onUp() {
		draw = false;
		GuideLines.onUp();
	}

	public static void onMultiDown(float x1, float y1, float x2, float y2) {
		// A second finger hides the guide until the next single-finger move with nonzero length.
		draw = false;
		Symmetry.onMultiDown(x1, y1, x2, y2);
	}

	public static void onMultiMove(float x1, float y1, float x2, float y2) {
		Symmetry.onMultiMove(x1, y1, x2, y2);
	}

	public static void onMultiUp() {
		Symmetry.onMultiUp();
	}

	public static void draw(Canvas canvas) {
		Symmetry.draw(canvas);
	}

	public static void drawCursor(Canvas canvas, float x, float y) {
		if (crosshairs) {
			canvas.drawLine(x, 0, x, Camera.screen_h, circlePaint);
			canvas.drawLine(0, y, Camera.screen_w, y, circlePaint);
		}

		if (draw && active) {
			canvas.drawLine(line.x1, line.y1, line.x2, line.y2, circlePaint);
		}
		Symmetry.drawCursor(canvas, x, y);
	}

	public static int scale(float n, float to, float f, float fMax, Interpolator i) {
		float dS = to - n;
		return (f >= 0 && f <= fMax) ? (int) (n + i.interpolate(dS, f, fMax)) : 0;
	}
}
