/*
 * Lets the user drag the four corners of a quadrilateral over a layer, then warps the layer by the
 * perspective mapping from the starting corners to the dragged ones. init must run first: it fills
 * the static corner arrays and twelve edge points of a 3x3 guide grid from the layer's bounds.
 * onDown picks the nearest corner, and onMove moves and snaps it and remaps the grid through
 * Matrix.setPolyToPoly. draw paints the handles and the grid, and destroy applies the mapping to
 * the layer and records an undoable action. All state is static, so a second init replaces the
 * first's state.
 */
package com.dalvetec.design.brushes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.dalvetec.design.Action;
import com.dalvetec.design.ActionManager;
import com.dalvetec.design.Camera;
import com.dalvetec.design.Layer;
import com.dalvetec.design.LayersManager;

import custom.utils.UsefulMethods;

public class PerceptionTransformer {
	
	/**
	 * Shared scratch matrix, reset before each use in onMove and destroy.
	 */
	private static Matrix matrix = new Matrix();
	
	/**
	 * The four starting corners as x,y pairs, clockwise from top-left; dst holds the same corners
	 * as dragged, and since both start equal the mapping begins as the identity.
	 */
	private static float[] src;
	private static float[] dst;
	/**
	 * Twelve points clockwise from the top-left of the layer bounds, marking the thirds of each
	 * side; dst2 receives them mapped through the current src-to-dst mapping, and draw uses dst2
	 * for the grid.
	 */
	private static float[] src2;
	private static float[] dst2;
	
	/**
	 * Offset in dst of the dragged corner's x coordinate: 0, 2, 4 or 6, with y at point + 1.
	 */
	private static int point;
	
	/**
	 * Held between init and destroy; destroy sets it to null.
	 */
	private static Layer layer;
	
	private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static Paint dim = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private static RectF bounds = new RectF();
	
	public static void init(Layer layer) {
		PerceptionTransformer.layer = layer;
		
		matrix.reset();
		
		bounds = new RectF();
		layer.computeBounds2(bounds, false);
		
		//If layer is larger than the screen, then make a fake src point that covers a good bit of the screen
		float dw = bounds.width()/Camera.screen_w;
		float dh = bounds.height()/Camera.screen_h;
		
		// Both ratios below 1 means the layer is narrower and shorter than the screen, so the
		// corners start on its bounds, e.g. 400x300 bounds on a 1080x1920 screen give about 0.37
		// and 0.16.
		if(dw < 1 && dh < 1) {
			src = new float[] {
				bounds.left, bounds.top,
				bounds.right, bounds.top,
				bounds.right, bounds.bottom,
				bounds.left, bounds.bottom
			};
			
			dst = new float[] {
					bounds.left, bounds.top,
					bounds.right, bounds.top,
					bounds.right, bounds.bottom,
					bounds.left, bounds.bottom
				};
		} else {
			float nw = 0, nh = 0;
			
			// The larger ratio picks the side that overflows most; that side becomes half the
			// screen's size, the other comes from getAdjustedValue with the bounds' width and
			// height, and the rectangle is centred on the screen.
			if(dw > dh) {
				nw = Camera.screen_w/2;
				nh = UsefulMethods.getAdjustedValue((int)bounds.width(), Camera.screen_w/2, (int)bounds.height());
			} else {
				nh = Camera.screen_h/2;
				nw = UsefulMethods.getAdjustedValue((int)bounds.height(), Camera.screen_h/2, (int)bounds.width());
			}
			
			src = new float[] {
					Camera.screen_w/2 - nw/2, Camera.screen_h/2 - nh/2,
					Camera.screen_w/2 + nw/2, Camera.screen_h/2 - nh/2,
					Camera.screen_w/2 + nw/2, Camera.screen_h/2 + nh/2,
					Camera.screen_w/2 - nw/2, Camera.screen_h/2 + nh/2
				};
			
			dst = new float[] {
					Camera.screen_w/2 - nw/2, Camera.screen_h/2 - nh/2,
					Camera.screen_w/2 + nw/2, Camera.screen_h/2 - nh/2,
					Camera.screen_w/2 + nw/2, Camera.screen_h/2 + nh/2,
					Camera.screen_w/2 - nw/2, Camera.screen_h/2 + nh/2
				};
		}
		
		src2 = new float[] {
				bounds.left, bounds.top,
				bounds.left + bounds.width()/3, bounds.top,
				bounds.left + bounds.width()*2/3, bounds.top,
				bounds.right, bounds.top,
				
				bounds.right, bounds.top + bounds.height()/3,
				bounds.right, bounds.top + bounds.height()*2/3,
				bounds.right, bounds.bottom,
				
				bounds.left + bounds.width()*2/3, bounds.bottom,
				bounds.left + bounds.width()/3, bounds.bottom,
				bounds.left, bounds.bottom,
				
				bounds.left, bounds.top + bounds.height()*2/3,
				bounds.left, bounds.top + bounds.height()/3
		};
		
		
		// Starts equal to src2 so the grid lies on the bounds before any move.
		dst2 = new float[] {
				bounds.left, bounds.top,
				bounds.left + bounds.width()/3, bounds.top,
				bounds.left + bounds.width()*2/3, bounds.top,
				bounds.right, bounds.top,
				
				bounds.right, bounds.top + bounds.height()/3,
				bounds.right, bounds.top + bounds.height()*2/3,
				bounds.right, bounds.bottom,
				
				bounds.left + bounds.width()*2/3, bounds.bottom,
				bounds.left + bounds.width()/3, bounds.bottom,
				bounds.left, bounds.bottom,
				
				bounds.left, bounds.top + bounds.height()*2/3,
				bounds.left, bounds.top + bounds.height()/3
		};
		
		dim.setAlpha(80);
		
	}
	
	public static void draw(Canvas canvas) {
		float[] hsv = new float[3];
		Color.colorToHSV(LayersManager.background, hsv);
		
		// An HSV value below 0.5 means a dark background, so handles are white; otherwise black.
		if(hsv[2] < 0.5f) {
			paint.setColor(Color.WHITE);
		} else {
			paint.setColor(Color.BLACK);
		}
		
		// Alpha is set again because setColor also replaces the alpha with the color's own.
		dim.setColor(paint.getColor());
		dim.setAlpha(80);
		
		canvas.drawCircle(dst[0], dst[1], 10, paint);
		canvas.drawCircle(dst[2], dst[3], 10, paint);
		canvas.drawCircle(dst[4], dst[5], 10, paint);
		canvas.drawCircle(dst[6], dst[7], 10, paint);
		
		canvas.drawLine(dst[0], dst[1], dst[2], dst[3], paint);
		canvas.drawLine(dst[2], dst[3], dst[4], dst[5], paint);
		canvas.drawLine(dst[4], dst[5], dst[6], dst[7], paint);
		canvas.drawLine(dst[6], dst[7], dst[0], dst[1], paint);
		
		// Outer frame through grid points 0, 3, 6 and 9, the mapped corners of the bounds.
		canvas.drawLine(dst2[0], dst2[1], dst2[6], dst2[7], dim);
		canvas.drawLine(dst2[6], dst2[7], dst2[12], dst2[13], dim);
		canvas.drawLine(dst2[12], dst2[13], dst2[18], dst2[19], dim);
		canvas.drawLine(dst2[18], dst2[19], dst2[0], dst2[1], dim);
		
		// Vertical third lines: top point 1 to bottom point 8, and top point 2 to bottom point 7.
		canvas.drawLine(dst2[2], dst2[3], dst2[16], dst2[17], dim);
		canvas.drawLine(dst2[4], dst2[5], dst2[14], dst2[15], dim);
		
		// Horizontal third lines: right point 4 to left point 11, and right point 5 to left point
		// 10.
		canvas.drawLine(dst2[8], dst2[9], dst2[22], dst2[23], dim);
		canvas.drawLine(dst2[10], dst2[11], dst2[20], dst2[21], dim);
	}
	
	public static void onDown(float x, float y) {
		point = getClosestPoint(x, y);
	}
	
	public static void onMove(float x, float y) {
		// The corner goes to the touch first; the snapping below may then move it by under 10 px.
		dst[point] = x;
		dst[point + 1] = y;
		
		float cx = 0;
		float cy = 0;
		
		// Each branch snaps the corner's x to its vertical neighbour and its y to its horizontal
		// neighbour when within 10 px, then mirrors it across the corners' centre when its
		// distance from it is within 10 px of the opposite corner's. Example: bottom-left at x
		// 100, top-left dragged to x 106 gets x 100.
		if(point == 0) {
			if(Math.abs(dst[0] - dst[6]) < 10) dst[0] = dst[6];
			if(Math.abs(dst[1] - dst[3]) < 10) dst[1] = dst[3];
			
			// The centre is taken after the neighbour snap, so the mirror check sees the snapped
			// value.
			cx = getCenterX();
			cy = getCenterY();
			
			if(Math.abs(Math.abs(dst[0] - cx) - Math.abs(dst[2] - cx)) < 10) dst[0] = cx - (dst[2] - cx);
			if(Math.abs(Math.abs(dst[1] - cy) - Math.abs(dst[7] - cy)) < 10) dst[1] = cy - (dst[7] - cy);
			
		} else if(point == 2) {
			if(Math.abs(dst[2] - dst[4]) < 10) dst[2] = dst[4];
			if(Math.abs(dst[1] - dst[3]) < 10) dst[3] = dst[1];
			
			cx = getCenterX();
			cy = getCenterY();
			
			if(Math.abs(Math.abs(dst[0] - cx) - Math.abs(dst[2] - cx)) < 10) dst[2] = cx - (dst[0] - cx);
			if(Math.abs(Math.abs(dst[3] - cy) - Math.abs(dst[5] - cy)) < 10) dst[3] = cy - (dst[5] - cy);
			
		} else if(point == 4) {
			if(Math.abs(dst[2] - dst[4]) < 10) dst[4] = dst[2];
			if(Math.abs(dst[5] - dst[7]) < 10) dst[5] = dst[7];
			
			cx = getCenterX();
			cy = getCenterY();
			
			if(Math.abs(Math.abs(dst[4] - cx) - Math.abs(dst[6] - cx)) < 10) dst[4] = cx - (dst[6] - cx);
			if(Math.abs(Math.abs(dst[3] - cy) - Math.abs(dst[5] - cy)) < 10) dst[5] = cy - (dst[3] - cy);
		
		} else if(point == 6) {
			if(Math.abs(dst[0] - dst[6]) < 10) dst[6] = dst[0];
			if(Math.abs(dst[5] - dst[7]) < 10) dst[7] = dst[5];
			
			cx = getCenterX();
			cy = getCenterY();
			
			if(Math.abs(Math.abs(dst[4] - cx) - Math.abs(dst[6] - cx)) < 10) dst[6] = cx - (dst[4] - cx);
			if(Math.abs(Math.abs(dst[1] - cy) - Math.abs(dst[7] - cy)) < 10) dst[7] = cy - (dst[1] - cy);
			
		}
		
		// Reset from src2 each time so the mapping isn't applied on top of earlier results.
		for(int i = 0; i < dst2.length; i++) {
			dst2[i] = src2[i];
		}
		
		matrix.reset();
		// Four point pairs give a full perspective mapping; mapPoints rewrites dst2 in place.
		matrix.setPolyToPoly(src, 0, dst, 0, 4);
		matrix.mapPoints(dst2);
		
	}
	
	/**
	 * Midpoint of the corners' x extent, e.g. x 100, 300, 310, 90 give min 90, max 310 and centre
	 * 200.
	 */
	private static float getCenterX() {
		float min = Math.min(Math.min(Math.min(dst[6], dst[4]), dst[2]), dst[0]);
		float max = Math.max(Math.max(Math.max(dst[6], dst[4]), dst[2]), dst[0]);
		
		return (max - min)/2 + min;
	}
	
	private static float getCenterY() {
		float min = Math.min(Math.min(Math.min(dst[7], dst[5]), dst[3]), dst[1]);
		float max = Math.max(Math.max(Math.max(dst[7], dst[5]), dst[3]), dst[1]);
		
		return (max - min)/2 + min;
	}
	
	public static void onUp() {
		
	}

	public static void destroy() {
		// Copies are mapped because mapPoints rewrites its array; Camera's reverse matrix converts
		// the on-screen corners before the mapping is built.
		final float[] tSrc = new float[src.length];
		
		for(int i = 0; i < src.length; i++) {
			tSrc[i] = src[i];
		}
		
		float[] tDst = new float[dst.length];
		
		for(int i = 0; i < dst.length; i++) {
			tDst[i] = dst[i];
		}
		
		Camera.getReverseMatrix().mapPoints(tSrc);
		Camera.getReverseMatrix().mapPoints(tDst);
		
		matrix.reset();
		matrix.setPolyToPoly(tSrc, 0, tDst, 0, 4);
		
		// The layer is warped right away; the recorded action below only replays it on redo or
		// reverses it on undo.
		layer.transformPerspective(matrix);
		LayersManager.redraw();
		
		matrix.reset();

		final float[] lockedSrc = new float[] {tSrc[0], tSrc[1], tSrc[2], tSrc[3], tSrc[4], tSrc[5], tSrc[6], tSrc[7]};
		final float[] lockedDst = new float[] {tDst[0], tDst[1], tDst[2], tDst[3], tDst[4], tDst[5], tDst[6], tDst[7]};
		
		final Layer lockedLayer = layer;
		
		// After this, init must run again before another transform.
		layer = null;
		
		ActionManager.add(new Action() {

			@Override
			public void redo() {
				Matrix matrix = new Matrix();
				matrix.setPolyToPoly(lockedSrc, 0, lockedDst, 0, 4);
				
				lockedLayer.transformPerspective(matrix);
				LayersManager.redraw();
			}

			@Override
			public void undo() {
				Matrix matrix = new Matrix();
				// Swapping the point sets gives the inverse warp, which undoes the one redo
				// applies.
				matrix.setPolyToPoly(lockedDst, 0, lockedSrc, 0, 4);
				
				lockedLayer.transformPerspective(matrix);
				LayersManager.redraw();
			}
			
		});
	}
	
	/**
	 * Compares Euclidean distances to the four corners and returns the nearest one's offset;
	 * strict comparisons keep the earlier corner on a tie.
	 */
	private static int getClosestPoint(float x, float y) {
		int point = 0;
		
		float min = (float) Math.sqrt(Math.pow(x - dst[0], 2) + Math.pow(y - dst[1], 2));
		
		float next = (float) Math.sqrt(Math.pow(x - dst[2], 2) + Math.pow(y - dst[3], 2));
		
		if(next < min) {
			min = next;
			point = 2;
		}
		
		next = (float) Math.sqrt(Math.pow(x - dst[4], 2) + Math.pow(y - dst[5], 2));
		
		if(next < min) {
			min = next;
			point = 4;
		}
		
		next = (float) Math.sqrt(Math.pow(x - dst[6], 2) + Math.pow(y - dst[7], 2));
		
		if(next < min) {
			min = next;
			point = 6;
		}
		
		return point;
	}
	
	
}
