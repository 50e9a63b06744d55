/*
 * Static hub that routes touch input and drawing through the sketch's guide tools. Each touch
 * point is first snapped to the grid, then, when snap is on, optionally pulled onto nearby
 * geometry of a chosen layer; the result is offered to LineGuide, CircleGuide, GridGuide and
 * CurveGuide in that order, and the first that returns true consumes it. Otherwise the point is
 * snapped to the guides and passed to Symmetry. The static fields downX, downY and leftStart carry
 * state from onDown through onMove to onUp, so a stroke can close at its start point.
 */
package com.drabelio.sketch;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.drabelio.custom.anim.interpolators.AccelInterpolator;
import com.drabelio.custom.anim.interpolators.DecelInterpolator;
import com.drabelio.custom.anim.interpolators.Interpolator;
import com.drabelio.custom.anim.interpolators.LinearInterpolator;
import com.drabelio.sketch.brushes.CircleGuide;
import com.drabelio.sketch.brushes.CurveGuide;
import com.drabelio.sketch.brushes.GridGuide;
import com.drabelio.sketch.brushes.LineGuide;
import com.drabelio.sketch.brushes.Symmetry;
import com.drabelio.sketch.views.MainView;

import custom.utils.Point;
import custom.utils.UsefulMethods;

public class GuideLines {

	/**
	 * Values for consider, choosing which layer getLayer returns for geometry snapping.
	 */
	public static final int CURRENT = 0;
	public static final int BELOW = 1;
	public static final int ABOVE = 2;
	
	public static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static Paint snapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	/**
	 * Radius in pixels of the snap-to-start circle, used both for drawing and for hit tests.
	 */
	public static final float TOUCH_SIZE = 40.0f;
	public static boolean snapToStart = false;
	public static boolean snapToEnds = false;
	public static boolean snapToPoints = false;
	public static boolean snapToPaths = false;
	public static boolean snapToGrid = true;
	public static boolean snap = false;
	
	public static Interpolator interp = new AccelInterpolator(0.2f);
	public static int consider = CURRENT;
	private static int downX, downY;
	/**
	 * Set once the stroke has travelled more than TOUCH_SIZE from its start; reset in onUp.
	 */
	private static boolean leftStart;
	
	public static int SNAP_DISTANCE = 100;
	
	boolean showGrid = false;
	
	/**
	 * Sets up the shared paints; snapPaint copies paint only after its style, width, color and
	 * alpha are set, so it inherits them before the dotted effect is added.
	 */
	public static void init(){
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setAlpha(60);
		
		float[] hsv = new float[3];
		Color.colorToHSV(LayersManager.background, hsv);
		// A value below 0.5 means a dark background, so guides are white, otherwise black; alpha
		// 60 of 255 keeps them faint.
		if (hsv[2] < 0.5f){
			paint.setColor(Color.WHITE);
		}else{
			paint.setColor(Color.BLACK);
		}
		
		fill.setStyle(Paint.Style.FILL);
		fill.setColor(paint.getColor());
		
		clear();
		
		snapPaint.set(paint);
		// Intervals of 2 on and 10 off give a dotted outline.
		DashPathEffect dot = new DashPathEffect(new float[]{2,10,2,10}, 0);
		snapPaint.setPathEffect(dot);
	}

	/**
	 * Recolors the paints on every draw, so a background change made after init is followed;
	 * setColor also replaces alpha, hence the setAlpha calls after it.
	 */
	public static synchronized void draw(Canvas canvas){
		float[] hsv = new float[3];
		Color.colorToHSV(LayersManager.background, hsv);
		if (hsv[2] < 0.5f){
			paint.setColor(Color.WHITE);
			snapPaint.setColor(Color.WHITE);
		}else{
			paint.setColor(Color.BLACK);
			snapPaint.setColor(Color.BLACK);
		}
		paint.setAlpha(60);
		snapPaint.setAlpha(60);
		fill.setColor(paint.getColor());
		
		// The start circle appears only after the stroke has left it, marking where the stroke
		// will lock if it comes back.
		if (snapToStart && leftStart){
			canvas.drawCircle(downX, downY, TOUCH_SIZE, snapPaint);
		}
		
		GridGuide.draw(canvas);
		CircleGuide.draw(canvas);
		LineGuide.draw(canvas);
		CurveGuide.draw(canvas);
	}
	
	public static void transform(Matrix matrix){
		GridGuide.transform(matrix);
		LineGuide.transform(matrix);
		CircleGuide.transform(matrix);
		CurveGuide.transform(matrix);
	}
	
	/**
	 * Deactivates all four guides, holding the same class lock as draw and snap.
	 */
	public static synchronized void clear(){
		GridGuide.active = false;
		LineGuide.active = false;
		CircleGuide.active = false;
		CurveGuide.active= false;
	}
	
	/**
	 * The guides may move p in place; callers read it back afterwards.
	 */
	public static synchronized void snap(Point p){
		CircleGuide.snap(p);
		LineGuide.snap(p);
		CurveGuide.snap(p);
	}
	
	private static float dist(float x1, float y1, float x2, float y2){
		return (float) Math.sqrt( Math.pow(x1-x2, 2) + Math.pow(y1-y2, 2) );
	}

	public static void onDown(int x, int y){
		if (snapToGrid){
			Point p = new Point(x,y);
			LayersManager.snapToGrid(p);
			x = (int) p.x;
			y = (int) p.y;
		}
		
		// The snaps run in the order paths, points, ends, each starting from the point left by the
		// one before, so a later hit within 20 pixels wins and end points have the last say.
		if (snap){
			if (MainView.mode == 0){
				if (Symmetry.brush != null && Symmetry.brush.type == 1){
					if (snapToPaths){
						Point p = getLayer().getClosestPointToPaths(x, y);
						if (p != null && UsefulMethods.dist(p.x, p.y, x, y) < 20){
							x = (int) p.x;
							y = (int) p.y;
						}
					}
					if (snapToPoints){
						Point p = getLayer().getClosestPointToPoints(x, y);
						if (p != null && UsefulMethods.dist(p.x, p.y, x, y) < 20){
							x = (int) p.x;
							y = (int) p.y;
						}
					}
					if (snapToEnds){
						Point p = getLayer().getClosestEndPoint(x, y);
						if (p != null && UsefulMethods.dist(p.x, p.y, x, y) < 20){
							x = (int) p.x;
							y = (int) p.y;
						}
					}
					// The start is recorded after all snapping, so it matches the position that is
					// actually sent on.
					if (snapToStart){
						downX = x;
						downY = y;
					}
				}
			}
		}
		
		// A guide that handles the touch swallows it; only unhandled touches reach Symmetry.
		if (LineGuide.onDown(x, y)){
			return;
		}else if (CircleGuide.onDown(x, y)){
			return;
		}else if (GridGuide.onDown(x, y)){
			return;
		}else if (CurveGuide.onDown(x, y)){
			return;
		}else{
			Point xy = new Point(x,y);
			// Only the line and circle guides get the start distance, and they get it before snap
			// adjusts the point.
			LineGuide.setStartDistance(xy);
			CircleGuide.setStartDistance(xy);
			snap(xy);
			
			Symmetry.onDown((int) xy.x, (int) xy.y);
		}
	}
	
	public static void onMove(int x, int y){
		if (snapToGrid){
			Point p = new Point(x,y);
			LayersManager.snapToGrid(p);
			x = (int) p.x;
			y = (int) p.y;
		}
		
		if (snap){
			if (MainView.mode == 0){
				if (Symmetry.brush != null && Symmetry.brush.type == 1){
					if (snapToPaths){
						Point p = getLayer().getClosestPointToPaths(x, y);
						if (p != null && UsefulMethods.dist(p.x, p.y, x, y) < 20){
							x = (int) p.x;
							y = (int) p.y;
						}
					}
					if (snapToPoints){
						Point p = getLayer().getClosestPointToPoints(x, y);
						if (p != null && UsefulMethods.dist(p.x, p.y, x, y) < 20){
							x = (int) p.x;
							y = (int) p.y;
						}
					}
					if (snapToEnds){
						Point p = getLayer().getClosestEndPoint(x, y);
						if (p != null && UsefulMethods.dist(p.x, p.y, x, y) < 20){
							x = (int) p.x;
							y = (int) p.y;
						}
					}
					if (snapToStart){
						// Until the stroke has gone more than TOUCH_SIZE away, being near the
						// start does nothing, so the first moves are not locked.
						if (!leftStart){
							leftStart = dist(downX, downY, x, y) > TOUCH_SIZE ? true : false;
						}else{
							// back near the start point: lock the stroke onto it
							if (dist(downX, downY, x, y) < TOUCH_SIZE){
								Symmetry.onMove(downX, downY);
								return;
							}
						}
					}
				}
			}
		}
		
		if (LineGuide.onMove(x, y)){
			return;
		}else if (CircleGuide.onMove(x, y)){
			return;
		}else if (GridGuide.onMove(x, y)){
			return;
		}else if (CurveGuide.onMove(x, y)){
			return;
		}else{
			Point xy = new Point(x,y);
			snap(xy);
			
			Symmetry.onMove((int) xy.x, (int) xy.y);
		}
	}
	
	/**
	 * Chooses the layer whose geometry is searched. At the ends of the stack BELOW and ABOVE fall
	 * back to the selected layer itself: with selected 0, BELOW raises l to 1 and reads index 0.
	 * Any other consider value gives null.
	 */
	private static Layer getLayer(){
		Layer layer = null;
		if (consider == CURRENT){
			layer = LayersManager.getSelected();
		}else if (consider == BELOW){
			int l = LayersManager.selected;
			if (l == 0){
				l++;
			}
			layer = LayersManager.layers.get(l-1);
		}else if (consider == ABOVE){
			int l = LayersManager.selected;
			if (l == LayersManager.layers.size()-1){
				l--;
			}
			layer = LayersManager.layers.get(l+1);
		}
		return layer;
	}
	
	/**
	 * Maps gravity to an easing curve around 50: gravity 20 gives g 0.2 and an accelerating curve
	 * with factor 3, 50 gives linear, 80 a decelerating curve with factor 3.
	 */
	public static void setGravity(int gravity){
		float g = gravity / 100.0f;
		if (g < 0.5f){
			interp = new AccelInterpolator((0.5f - g)*10);
		}else if (g == 0.5f){
			interp = new LinearInterpolator();
		}else{
			interp = new DecelInterpolator((g - 0.5f)*10);
		}
	}
	
	/**
	 * Ends the stroke; only the line and circle guides are asked to consume the release before it
	 * reaches Symmetry.
	 */
	public static void onUp(){
		leftStart = false;
		if (LineGuide.onUp()){
			return;
		}else if (CircleGuide.onUp()){
			return;
		}else{
			Symmetry.onUp();
		}
	}
	
}
