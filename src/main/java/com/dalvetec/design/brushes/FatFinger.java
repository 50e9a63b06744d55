/*
 * Offsets touch input by a set distance and angle before passing it to LazyFinger, so the drawing
 * point sits away from the finger. With active false, coordinates pass through unchanged. In
 * SINGLE mode single-finger events drive the offset point; in MULTI mode a two-finger down starts
 * a LazyFinger stroke at the last offset point and the first finger's moves steer it, while other
 * multi-touch input goes to LazyFinger's multi handlers. px and py hold the latest single-finger
 * touch, and drawCursor marks the offset point with a red cross.
 */
package com.dalvetec.design.brushes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.dalvetec.design.Camera;

import custom.utils.Line;

public class FatFinger {
	
	private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	public static boolean active = false;
	public static boolean prevActive = false;
	
	public static boolean draw = false;
	
	public static int fatMag;
	public static int prevFatMag;
	
	public static int angleOffset = 0;
	public static int prevAngleOffset = 0;
	
	public static int mode;
	public static int prevMode;
	
	public static final int SINGLE = 0;
	public static final int MULTI = 1;
	
	private static float prevX, prevY;
	
	private static float angle;
	public static float ang;
	private static Line line = new Line(0, 0, 0, 0);
	
	public static float px, py;
	
	public static void init(){

		paint.setColor(Color.RED);
		paint.setDither(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(2f);
		paint.setShadowLayer(1, 1, 1, Color.DKGRAY);
		
	}
	
	public static void onDown(float x, float y){
		px = x;
		py = y;
		if(active){
			line.init(x, y, Camera.screen_w / 2, Camera.screen_h / 2);
			// The angle is fixed at down time from ang plus angleOffset degrees and reused by
			// later moves until the next down; each offset is truncated to an int before adding
			// the touch. Example: fatMag 100, ang 0, offset 90 gives angle π/2, so a touch at
			// (200, 300) draws at (200, 400).
			angle = (float) (ang + (Math.toRadians(angleOffset)));
			prevX =  (int) (fatMag * Math.cos(angle)) + x;
			prevY =  (int) (fatMag * Math.sin(angle)) + y;
			if(mode == SINGLE){
				LazyFinger.onDown(prevX, prevY);
			}
		} else {
			LazyFinger.onDown(x, y);
			prevX = x;
			prevY = y;
		}
		draw = true;
	}

	public static void onMove(float x, float y){
		draw = true;
		px = x;
		py = y;
		if(active){
			prevX =  (int) (fatMag * Math.cos(angle)) + x;
			prevY =  (int) (fatMag * Math.sin(angle)) + y;
			if(mode == SINGLE && active){
				LazyFinger.onMove(prevX, prevY);
			}
		} else {
			LazyFinger.onMove(x, y);
			prevX = x;
			prevY = y;
		}
	}
	
	public static void onUp(){
		draw = false;
		// In active MULTI mode a lifted single finger ends nothing, since onMultiUp ends that
		// stroke.
		if(mode == SINGLE || !active){
			LazyFinger.onUp();
		}
	}

	public static void onMultiDown(float x1, float y1, float x2, float y2) {
		if(mode == MULTI && active){
			// Starts from prevX/prevY left by the last single-finger event, not from either touch
			// point.
			LazyFinger.onDown(prevX, prevY);
		} else {
			LazyFinger.onMultiDown(x1, y1, x2, y2);
		}
	}
	
	public static void onMultiMove(float x1, float y1, float x2, float y2) {
		if(mode == MULTI && active){
			prevX =  (int) (fatMag * Math.cos(angle)) + x1;
			prevY =  (int) (fatMag * Math.sin(angle)) + y1;
			LazyFinger.onMove(prevX, prevY);
		} else {
			LazyFinger.onMultiMove(x1, y1, x2, y2);
		}
	}
	
	public static void onMultiUp() {
		draw = false;
		if(mode == MULTI && active){
			LazyFinger.onUp();
		} else {
			LazyFinger.onMultiUp();
		}
	}

	public static void draw(Canvas canvas){
		LazyFinger.draw(canvas);
	}

	public static void drawCursor(Canvas canvas){
		if(draw){
			if(active){
				// Example: with zoom 2 and tx 10, prevX 200 draws the cross at x 90.
				float x = prevX / Camera.zoom - Camera.tx;
				float y = prevY / Camera.zoom - Camera.ty;
				canvas.drawLine(x-5, y, x+5, y, paint);
				canvas.drawLine(x, y-5, x, y+5, paint);
			}
			LazyFinger.drawCursor(canvas, prevX, prevY);
		}
	}

	public static void destroy() {
		Symmetry.destroy();
	}

}
