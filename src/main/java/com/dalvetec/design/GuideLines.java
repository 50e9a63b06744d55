/*
 * Routes drawing touches through grid, line, circle and curve guides and the symmetry brush, and
 * draws those guides over the canvas. All state is static: snap flags, paints, the down point and
 * the interpolator set by setGravity. onDown and onMove first snap the touch to the grid and, when
 * enabled, to nearby path, point or end points of a chosen layer. The guides then get the touch in
 * turn, and only if none takes it does the point pass through snap and reach Symmetry. onUp ends
 * the stroke, and init must run before drawing so the paints are set.
 */
package com.dalvetec.design;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;

import com.dalvetec.design.brushes.CircleGuide;
import com.dalvetec.design.brushes.CurveGuide;
import com.dalvetec.design.brushes.GridGuide;
import com.dalvetec.design.brushes.LineGuide;
import com.dalvetec.design.brushes.Symmetry;
import com.dalvetec.design.views.DesignMainView;
import com.dalvetec.infinitestudio.interpolators.AccelInterpolator;
import com.dalvetec.infinitestudio.interpolators.DecelInterpolator;
import com.dalvetec.infinitestudio.interpolators.Interpolator;
import com.dalvetec.infinitestudio.interpolators.LinearInterpolator;

import custom.utils.Point;
import custom.utils.UsefulMethods;

public class GuideLines {

	public static final float TOUCH_SIZE = 40;//the size for "touching" a guide line
	
	public static int SNAP_DISTANCE = 100;
	public static boolean snapToStart = false;
	public static boolean snapToEnds = false;
	public static boolean snapToPoints = false;
	public static boolean snapToPaths = false;
	
	public static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static Paint snapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	public static boolean snap = false;
	
	public static Interpolator interp = new AccelInterpolator(0.2f);
	
	public static final int CURRENT = 0;//the current layer
	public static final int BELOW = 1;//the layer below
	public static final int ABOVE = 2;//the layer above
	/**
	 * Chooses which layer getLayer searches for snap targets; one of CURRENT, BELOW or ABOVE.
	 */
	public static int consider = CURRENT;//the layer to snap to
	
	/**
	 * Picks white guides on a dark background (HSV value below 0.5) and black otherwise, so guides
	 * stay visible; snapPaint copies paint only after paint is configured, then adds its dash
	 * pattern.
	 */
	public static void init() {
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setAlpha(60);
		float[] hsv = new float[3];
		Color.colorToHSV(LayersManager.background, hsv);	
		if(hsv[2] < .5f) paint.setColor(Color.WHITE);
		else paint.setColor(Color.BLACK);
		fill.setStyle(Style.FILL);
		fill.setColor(paint.getColor());//fill is same color
		clear();
		
		snapPaint.set(paint);
		DashPathEffect pathEffect2 = new DashPathEffect(new float[] {2, 10, 2, 10}, 0);
		snapPaint.setPathEffect(pathEffect2);
	}
	
	
	boolean showGrid = false;
	/**
	 * Recomputes the colours on every call so a background change takes effect at once; alpha is
	 * set after setColor because setColor replaces the whole colour, alpha included.
	 */
	public static synchronized void draw(Canvas canvas) {
		float[] hsv = new float[3];
		Color.colorToHSV(LayersManager.background, hsv);	
		if(hsv[2] < .5f) {//check brightness of the background
			paint.setColor(Color.WHITE);
			snapPaint.setColor(Color.WHITE);
		} else {
			paint.setColor(Color.BLACK);
			snapPaint.setColor(Color.BLACK);
		}
		paint.setAlpha(60);
		snapPaint.setAlpha(60);
		fill.setColor(paint.getColor());
		
		// The circle around the down point appears only once the touch has left it, marking where
		// coming back will close the stroke.
		if(GuideLines.snapToStart && leftStart) canvas.drawCircle(downX, downY, TOUCH_SIZE, snapPaint);
		
		GridGuide.draw(canvas);
		CircleGuide.draw(canvas);
		LineGuide.draw(canvas);
		CurveGuide.draw(canvas);
	}
	
	public static void transform(Matrix matrix) {
		GridGuide.transform(matrix);
		LineGuide.transform(matrix);
		CircleGuide.transform(matrix);
		CurveGuide.transform(matrix);
	}
	
	public static synchronized void clear() {
		GridGuide.active = false;
		LineGuide.active = false;
		CircleGuide.active = false;
		CurveGuide.active = false;
	}
	
	/**
	 * Passes the same point to the circle, line and curve guides in that order; the grid guide is
	 * not consulted here.
	 */
	public static synchronized void snap(Point point) {
		CircleGuide.snap(point);
		LineGuide.snap(point);
		CurveGuide.snap(point);
	}
	
	private static float downX, downY;
	private static boolean leftStart;
	public static void onDown(float x, float y) {
		Point closestPoint = new Point(x, y);
		
		// Grid snapping always runs first, before the optional layer snapping below.
		LayersManager.snapToGrid(closestPoint);
		x = closestPoint.x;
		y = closestPoint.y;
		
		// Layer snapping applies only when snap is on, mode is 0 and the brush type is 1; paths,
		// then points, then end points are tried, each within 20 units, so a later match overrides
		// an earlier one.
		if(snap && DesignMainView.mode == 0) {
			if(Symmetry.brush != null && Symmetry.brush.type == 1) {
				if(snapToPaths) {
					closestPoint = getLayer().getClosestPointToPaths(x, y);
					if(closestPoint != null && UsefulMethods.dist(closestPoint.x, closestPoint.y, x, y) < 20) {//what's a good distance?
						x = closestPoint.x;
						y = closestPoint.y;
					} 
				}

				if(snapToPoints) {
					closestPoint = getLayer().getClosestPointToPoints(x, y);
					if(closestPoint != null && UsefulMethods.dist(closestPoint.x, closestPoint.y, x, y) < 20) {//what's a good distance?
						x = closestPoint.x;
						y = closestPoint.y;
					}
				}

				if(snapToEnds) {
					closestPoint = getLayer().getClosestEndPoint(x, y);
					if(closestPoint != null && UsefulMethods.dist(closestPoint.x, closestPoint.y, x, y) < 20) {//what's a good distance?
						x = closestPoint.x;
						y = closestPoint.y;
					}
				}

				// The down point is recorded after snapping, so onMove and draw compare against
				// the snapped start.
				if(snapToStart) {
					downX = x;
					downY = y;
				}
			}
		}

		// Guides are asked in order and the first to accept the touch stops the rest because ||
		// short-circuits; the curve guide is asked only when none of the others takes it.
		if(LineGuide.onDown(x, y) || CircleGuide.onDown(x, y) || GridGuide.onDown(x, y)) {

		} else if(CurveGuide.onDown(x, y)) {

		} else {
			closestPoint = new Point(x, y);

			// Only when no guide took the touch are start distances recorded and the point passed
			// on to Symmetry.
			LineGuide.setStartDistance(closestPoint);
			CircleGuide.setStartDistance(closestPoint);

			snap(closestPoint);
			x = closestPoint.x;
			y = closestPoint.y;

			Symmetry.onDown(x, y);
		}
	}
	
	public static void onMove(float x, float y) {
		Point closestPoint = new Point(x, y);
		
		LayersManager.snapToGrid(closestPoint);
		x = closestPoint.x;
		y = closestPoint.y;
		
		if(snap && DesignMainView.mode == 0) {
			if(Symmetry.brush != null && Symmetry.brush.type == 1) {
				if(snapToPaths) {
					closestPoint = getLayer().getClosestPointToPaths(x, y);
					if(closestPoint != null && UsefulMethods.dist(closestPoint.x, closestPoint.y, x, y) < 20) {//what's a good distance?
						x = closestPoint.x;
						y = closestPoint.y;
					} 
				}

				if(snapToPoints) {
					closestPoint = getLayer().getClosestPointToPoints(x, y);
					if(closestPoint != null && UsefulMethods.dist(closestPoint.x, closestPoint.y, x, y) < 20) {//what's a good distance?
						x = closestPoint.x;
						y = closestPoint.y;
					}
				}

				if(snapToEnds) {
					closestPoint = getLayer().getClosestEndPoint(x, y);
					if(closestPoint != null && UsefulMethods.dist(closestPoint.x, closestPoint.y, x, y) < 20) {//what's a good distance?
						x = closestPoint.x;
						y = closestPoint.y;
					}
				}

				// leftStart turns true once the touch moves more than TOUCH_SIZE from the down
				// point; after that, coming back within TOUCH_SIZE sends the exact down point to
				// Symmetry and skips the guides, e.g. down at (0,0), out to (50,0), back to (30,0)
				// gives Symmetry (0,0).
				if(snapToStart) {//if moving outside the start point
					if(!leftStart) {
						leftStart = dist(downX, downY, x, y) > TOUCH_SIZE;
					} else if(dist(downX, downY, x, y) < TOUCH_SIZE) {
						Symmetry.onMove(downX, downY);
						return;
					}
				}
			}
		}
		
		if(LineGuide.onMove(x, y) || CircleGuide.onMove(x, y) || GridGuide.onMove(x, y)) {
			
		} else if(CurveGuide.onMove(x, y)) {

		} else {
			closestPoint = new Point(x, y);

			snap(closestPoint);
			x = closestPoint.x;
			y = closestPoint.y;

			Symmetry.onMove(x, y);
		}
	}
	
	/**
	 * BELOW and ABOVE are clamped at the list ends: with layer 0 selected BELOW gives layer 0
	 * itself, and with the last layer selected ABOVE gives that layer; any other consider value
	 * gives null.
	 */
	private static Layer getLayer() {
		Layer layer = null;
		if(consider == CURRENT) layer = LayersManager.getSelected();
		else if(consider == BELOW) {
			int pos = LayersManager.selected == 0 ? 1 : LayersManager.selected;
			layer = LayersManager.layers.get(pos - 1);
		} else if(consider == ABOVE) {
			int pos = LayersManager.selected == LayersManager.layers.size() - 1 ? LayersManager.selected - 1 : LayersManager.selected;
			layer = LayersManager.layers.get(pos + 1);
		}
		return layer;
	}
	
	private static float dist(float x1, float y1, float x2, float y2) {
		return (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
	}
	
	/**
	 * Maps gravity/100 around 0.5: below it an accelerating interpolator, at it linear, above it
	 * decelerating, with strength ten times the distance from 0.5; e.g. gravity 20 gives
	 * AccelInterpolator(3) and gravity 80 gives DecelInterpolator(3).
	 */
	public static void setGravity(int gravity) {
		float value = gravity / 100f;
		if(value < 0.5f) {
			interp = new AccelInterpolator((0.5f - value) * 10);
		} else if(value == 0.5f) {
			interp = new LinearInterpolator();
		} else {
			interp = new DecelInterpolator((value - 0.5f) * 10);
		}
	}
	/**
	 * Resets leftStart for the next stroke; Symmetry gets the up only if neither the line nor the
	 * circle guide handles it.
	 */
	public static void onUp() {
		leftStart = false;
		if(!LineGuide.onUp() && !CircleGuide.onUp()) Symmetry.onUp();
	}

} // end of class
