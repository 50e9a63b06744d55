/*
 * Turns one- and two-finger touches into pan, zoom and rotation of the shared Camera, and draws an
 * on-screen gauge while a single-finger tool mode is in use. In NORMAL mode a one-finger drag
 * pans; in ROTATE, ZOOM_IN and ZOOM_OUT the drag builds a line from the touch-down point, and the
 * line's angle or length sets the Camera's angle or zoom around that point. Two-finger gestures
 * pan and pinch-zoom from a baseline saved in onMultiDown, and rotate only after the twist passes
 * a threshold. All state is static, so there is one gesture at a time, and init must run before
 * the first gesture because the gauge size feeds the zoom thresholds.
 */
package com.dalvetec.design.brushes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.os.Message;

import com.dalvetec.design.Camera;
import com.dalvetec.design.Container;

import custom.utils.Line;
import custom.utils.Point;

import java.text.DecimalFormat;

public class Hand {

	public static final int NORMAL = 0;
	public static final int ROTATE = 1;
	public static final int ZOOM_IN = 2;
	public static final int ZOOM_OUT = 3;
	
	/**
	 * A two-finger twist must change the line's angle by more than π/10 rad (18°) before rotation
	 * is applied.
	 */
	private static final float R_THRESHOLD = (float) (Math.PI/10);
	
	private static boolean draw;
	/**
	 * Shared by the single-finger tool modes (down point to current point) and by two-finger
	 * gestures (finger to finger).
	 */
	private static Line transform = new Line(0,0,0,0);
	/**
	 * In NORMAL mode these hold the last touch point; after onMultiDown they hold the fingers'
	 * starting midpoint instead.
	 */
	private static float ptx, pty;//previous touch x, y
	/**
	 * tX and tY accumulate the pan offset that is passed to Camera.update on each move.
	 */
	private static float tX, tY, zoom, angleOffset;
	private static int size;
	
	/**
	 * Set on each tool-mode touch-down so that the first move captures the angle offset.
	 */
	public static boolean setAngle;
	public static int mode = NORMAL;
	public static boolean allowRotate;
	
	static Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	static Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
	static Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	public static boolean multi = false;
	
	/**
	 * Width 1080 and height 1920 give min(1080, 480, 1920) = 480, so size = 96 and the text size
	 * is 24.
	 */
	public static void init() {
		stroke.setColor(Color.LTGRAY);
		stroke.setDither(true);
		stroke.setStyle(Style.STROKE);
		stroke.setStrokeJoin(Paint.Join.ROUND);
		stroke.setStrokeCap(Paint.Cap.ROUND);
		stroke.setStrokeWidth(3);
		stroke.setShadowLayer(2, 1, 1, Color.DKGRAY);
		
		fill.setColor(Color.LTGRAY);
		
		int size = Camera.screen_w;
		if(size > 854) size = 854;
		// This caps the side at 480, and the next line then limits it to the screen height.
		if(size > 480) size = 480;
		if(size > Camera.screen_h) size = Camera.screen_h;
		Hand.size = size/5;
		text.setTextSize(Hand.size/4);
		text.setTextAlign(Align.CENTER);
		text.setColor(Color.BLACK);
	}
	
	private static float prevAngle;
	private static float prevZoom;
	private static float pZoom;
	private static float prevTX, prevTY;
	/**
	 * Pan mode snapshots the Camera's offset here, so each onMove adds to it rather than to an
	 * older value.
	 */
	public static void onDown(float x, float y) {
		if(mode == NORMAL) {
			ptx = x;
			pty = y;
			tX = Camera.tx;
			tY = Camera.ty;
		} else if(mode == ROTATE || mode == ZOOM_IN || mode == ZOOM_OUT) {
			setAngle = true;
			// Both ends start on the touch point, so the line has no length and no usable angle
			// until the first move.
			transform = new Line(x, y, x, y);
		}
		draw = true;
		// Clearing multi lets onMove act again after a previous two-finger gesture.
		multi = false;
	}
	
	private static float na;
	public static void onMove(float x, float y) {
		if(!multi) {
			if(mode == NORMAL) {
				// Finger motion is divided by the zoom, so a 100 px drag at zoom 2 pans by 50.
				tX+= (x-ptx)/Camera.zoom; 
				tY+= (y-pty)/Camera.zoom; 
				ptx = x;
				pty = y;
				Camera.update(tX, tY, Camera.zoom);
			} else if(mode == ROTATE) {
				transform.x2 = x;
				transform.y2 = y;
				transform.init(transform.x1, transform.y1, transform.x2, transform.y2);
				if(setAngle) {
					setAngle = false;
					// The first move's direction becomes zero, so rotation is measured from where
					// the drag first heads.
					angleOffset = transform.getAngle();
				}
				Camera.update(Camera.tx, Camera.ty, Camera.zoom, (int)Math.toDegrees(transform.getAngle()-angleOffset), transform.x1, transform.y1);
			} else if(mode == ZOOM_IN) {
				transform.x2 = x;
				transform.y2 = y;
				// If size is 96 the dead zone is 48 px. A 192 px drag gives sqrt(192/48) = 2, and
				// anything shorter keeps zoom 1.
				if(transform.getLength() >= size/2) 
					Camera.update(Camera.tx, Camera.ty, (float)Math.pow(transform.getLength()/(size/2), 0.5), 0, transform.x1, transform.y1);
				else 
					Camera.update(Camera.tx, Camera.ty, 1, 0, transform.x1, transform.y1);
			} else if(mode == ZOOM_OUT) {
				transform.x2 = x;
				transform.y2 = y;
				// This mirrors ZOOM_IN: a 192 px drag with a 48 px dead zone gives sqrt(48/192) =
				// 0.5.
				if(transform.getLength() >= size/2) 
					Camera.update(Camera.tx, Camera.ty, (float)Math.pow((size/2)/transform.getLength(), 0.5), 0, transform.x1, transform.y1);
				else 
					Camera.update(Camera.tx, Camera.ty, 1, 0, transform.x1, transform.y1);
			}
		}
		Container.handler.sendEmptyMessage(109);
	}
	
	public static void onUp() {
		draw = false;
		// The Camera changes made during the gesture are applied to the paths once the finger
		// lifts.
		Camera.applyMatrixToPaths(true);
		Container.handler.sendEmptyMessage(109);
	}
	
	/**
	 * Records the baseline that every onMultiMove compares against: angle, zoom, finger spread,
	 * pan and midpoint.
	 */
	public static void onMultiDown(float x1, float y1, float x2, float y2) {
		multi = true;
		transform.init(x1, y1, x2, y2);
		prevAngle = transform.getAngle();
		prevZoom = Camera.zoom;
		pZoom = transform.getLength();
		prevTX =  Camera.tx;
		prevTY =  Camera.ty;
		Point center = transform.getCenter();
		ptx = center.x;
		pty = center.y;
		rotate = false;
		Message msg = Container.handler.obtainMessage(93);
		msg.obj = Camera.getZoomText();
		Container.handler.sendMessage(msg);
	}
	
	private static boolean rotate;
	public static void onMultiMove(float x1, float y1, float x2, float y2) {
		transform.init(x1, y1, x2, y2);
		// Once set, rotate stays set for the rest of the gesture; only onMultiDown clears it.
		if(!rotate) {
			if(Math.abs(transform.getAngle()-prevAngle) > R_THRESHOLD) {
				rotate = true;
			}
		}
		if(rotate && allowRotate) {
			Point center = transform.getCenter();
			// Zoom is prevZoom + (L − L0)/L. With prevZoom 1 and a spread going from 100 to 200
			// px, that is 1 + 100/200 = 1.5.
			Camera.update(prevTX +(center.x-ptx)/Camera.zoom, prevTY + (center.y-pty)/Camera.zoom,prevZoom + (transform.getLength()-pZoom)/transform.getLength(), (float)Math.toDegrees(transform.getAngle()-prevAngle), center.x, center.y);
		} else {
			Point center = transform.getCenter();
			Camera.update(prevTX +(center.x-ptx)/Camera.zoom, prevTY + (center.y-pty)/Camera.zoom,prevZoom + (transform.getLength()-pZoom)/transform.getLength(), 0, center.x, center.y);
		}
		Message msg = Container.handler.obtainMessage(93);
		msg.obj = Camera.getZoomText();
		Container.handler.sendMessage(msg);
	}
	
	public static void onMultiUp() {
		Container.handler.sendEmptyMessage(94);
		Camera.applyMatrixToPaths(true);
	}
	
	/**
	 * Draws only between onDown and onUp, and NORMAL mode has no case here, so nothing is drawn in
	 * that mode.
	 */
	public static void draw(Canvas canvas) {
		if(draw) {
			DecimalFormat formatter = new DecimalFormat("##.##");
			switch(mode) {
			case ROTATE:
				canvas.drawLine(transform.x1, transform.y1, transform.x2, transform.y2, stroke);
				canvas.drawCircle(transform.x2, transform.y2, size/4, fill);
				canvas.drawCircle(transform.x2, transform.y2, size/4, stroke);
				
				canvas.drawCircle(transform.x1, transform.y1, size/2, fill);
				canvas.drawCircle(transform.x1, transform.y1, size/2, stroke);
				// The label shows the drag line's absolute angle, not the offset-relative rotation
				// sent to the Camera.
				canvas.drawText((int)Math.toDegrees(transform.getAngle())+"°", transform.x1, transform.y1+text.getTextSize()/4, text);
				break;
			case ZOOM_IN:
				canvas.drawLine(transform.x1, transform.y1, transform.x2, transform.y2, stroke);
				canvas.drawCircle(transform.x2, transform.y2, size/4, fill);
				canvas.drawCircle(transform.x2, transform.y2, size/4, stroke);
				
				canvas.drawCircle(transform.x1, transform.y1, size/2, fill);
				canvas.drawCircle(transform.x1, transform.y1, size/2, stroke);
				// The "##.##" format keeps at most two decimals, so zoom 1.5 shows as "150%".
				canvas.drawText(formatter.format(Camera.zoom*100)+"%", transform.x1, transform.y1+text.getTextSize()/4, text);
				break;
			case ZOOM_OUT:
				canvas.drawLine(transform.x1, transform.y1, transform.x2, transform.y2, stroke);
				canvas.drawCircle(transform.x2, transform.y2, size/4, fill);
				canvas.drawCircle(transform.x2, transform.y2, size/4, stroke);
				
				canvas.drawCircle(transform.x1, transform.y1, size/2, fill);
				canvas.drawCircle(transform.x1, transform.y1, size/2, stroke);
				canvas.drawText(formatter.format(Camera.zoom*100)+"%", transform.x1, transform.y1+text.getTextSize()/4, text);
				break;
			}
		}
	}
	
}
