/*
 * Lets the user move, scale and rotate a group of strokes through a rectangular frame with a knob
 * at each corner, then commits the result as an undoable action. init copies the strokes and fits
 * the frame to their bounds. The touch handlers (onDown, onMove, onUp, or onMultiDown and
 * onMultiMove) edit the four frame corners and a separate rotation angle, and rebuild matrix as
 * the mapping from the original corners to the current ones. draw previews the strokes under that
 * matrix plus the rotation, and applyMatrix bakes both into the strokes. All state is static, so
 * there is one session at a time, and init must run first because the corners stay null until
 * createFrame.
 */
package com.dalvetec.design.brushes;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.dalvetec.design.Action;
import com.dalvetec.design.ActionManager;
import com.dalvetec.design.Camera;
import com.dalvetec.design.Container;
import com.dalvetec.design.GuideLines;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.Stroke;

import custom.utils.Debugger;
import custom.utils.Line;
import custom.utils.Point;
import custom.utils.UsefulMethods;

import java.util.LinkedList;
import java.util.List;

public class PathTransformer {
	
	/**
	 * Resets the rotation and keeps the given strokes as the ones applyMatrix will change. Drawing
	 * and hit testing use the copies produced by Camera.applyMatrixToStroke, so the frame is
	 * measured in the same space as those copies.
	 */
	public static void init(List<Stroke> s){
		angle = 0;
		originalStrokes.clear();
		strokes.clear();
		for(Stroke stroke : s){
			originalStrokes.add(stroke);
			strokes.add(Camera.applyMatrixToStroke(stroke, true));
		}
		Debugger.print("strokes = " + strokes.size());
		createFrame();
	}
	
	/**
	 * Uses the union of every stroke's bounds as both the current and the original frame.
	 * Resetting matrix matters because the original and current corners are now equal, so any
	 * matrix left from an earlier session would shift the preview.
	 */
	private static void createFrame(){
		//create boundaries of path
		RectF bounds = new RectF();
		for(Stroke stroke : strokes){
			RectF b = stroke.getBounds();
			bounds.union(b);
		}
		topLeft = new Point(bounds.left, bounds.top);
		topRight = new Point(bounds.right, bounds.top);
		bottomRight = new Point(bounds.right, bounds.bottom);
		bottomLeft = new Point(bounds.left, bounds.bottom);
		
		origTopLeft = new Point(bounds.left, bounds.top);
		origTopRight = new Point(bounds.right, bounds.top);
		origBottomRight = new Point(bounds.right, bounds.bottom);
		origBottomLeft = new Point(bounds.left, bounds.bottom);
		
		matrix.reset();
	}
	
	/**
	 * The corners hold the frame without rotation, and angle is applied here about the centre of
	 * the frame's diagonal. The preview matrix is therefore matrix followed by that rotation. Each
	 * stroke is drawn from a fresh Stroke built from copied brush and attributes, so the stored
	 * strokes are never changed by previewing.
	 */
	public static void draw(Canvas canvas){
		
		Point ttl = new Point(PathTransformer.topLeft.x, PathTransformer.topLeft.y);
		Point ttr = new Point(PathTransformer.topRight.x, PathTransformer.topRight.y);
		Point tbr = new Point(PathTransformer.bottomRight.x, PathTransformer.bottomRight.y);
		Point tbl = new Point(PathTransformer.bottomLeft.x, PathTransformer.bottomLeft.y);
		
		Matrix reverse = Camera.getReverseMatrix();
		ttl.transform(reverse);
		ttr.transform(reverse);
		tbr.transform(reverse);
		tbl.transform(reverse);
		
		Line diagonal = new Line(PathTransformer.topLeft, PathTransformer.bottomRight);
		Point center = diagonal.getCenter();
		
		Matrix rotation = new Matrix();
		rotation.setRotate((float) Math.toDegrees(angle), center.x, center.y);
		
		Matrix combined = new Matrix();
		combined.set(PathTransformer.matrix);
		combined.postConcat(rotation);
		for(Stroke stroke : strokes){
			Stroke temp = new Stroke(stroke.brush.copy(), stroke.attributes.copy());
			temp.transform(combined, true);
			temp.attributes.transformSymmetry(Camera.getReverseMatrix());
			temp.redraw(canvas);
		}
		
		// The frame outline and knobs use the corners rotated by angle only, so they line up with
		// the rotated preview.
		Point ttl1 = new Point(PathTransformer.topLeft.x, PathTransformer.topLeft.y);
		Point ttr1 = new Point(PathTransformer.topRight.x, PathTransformer.topRight.y);
		Point tbr1 = new Point(PathTransformer.bottomRight.x, PathTransformer.bottomRight.y);
		Point tbl1 = new Point(PathTransformer.bottomLeft.x, PathTransformer.bottomLeft.y);
		
		ttl1.transform(rotation);
		ttr1.transform(rotation);
		tbr1.transform(rotation);
		tbl1.transform(rotation);
		
		canvas.drawLine(ttl1.x, ttl1.y, ttr1.x, ttr1.y, GuideLines.paint);
		canvas.drawLine(ttr1.x, ttr1.y, tbr1.x, tbr1.y, GuideLines.paint);
		canvas.drawLine(tbl1.x, tbl1.y, tbr1.x, tbr1.y, GuideLines.paint);
		canvas.drawLine(ttl1.x, ttl1.y, tbl1.x, tbl1.y, GuideLines.paint);
		
		canvas.save();
		canvas.translate(ttl1.x, ttl1.y);
		Container.getKnob().draw(canvas);
		canvas.restore();
		
		canvas.save();
		canvas.translate(ttr1.x, ttr1.y);
		Container.getKnob().draw(canvas);
		canvas.restore();
		
		canvas.save();
		canvas.translate(tbl1.x, tbl1.y);
		Container.getKnob().draw(canvas);
		canvas.restore();
		
		canvas.save();
		canvas.translate(tbr1.x, tbr1.y);
		Container.getKnob().draw(canvas);
		canvas.restore();
	}
	
	/**
	 * Picks what a drag will do. Corners are tested before edges, so a touch within TOUCH_SIZE of
	 * both picks the corner. A touch hitting neither becomes MOVE only when it lies inside the
	 * circle whose radius is half the diagonal; otherwise it becomes NOTHING.
	 */
	public static void onDown(float x, float y){
		Line diagonal = new Line(topLeft, bottomRight);
		float radius = diagonal.getLength() / 2;
		Point center = diagonal.getCenter();
		Line line2 = new Line(center.x, center.y, x, y);
		// The distance and angle from the centre are the baseline for the uniform scale and the
		// rotation in onMove.
		downRadius = line2.getLength();
		downAngle = line2.getAngle();
		
		Matrix matrix = new Matrix();
		// Undoes the frame rotation, so downX and downY are in the unrotated corner space that the
		// edge drags work in.
		matrix.setRotate((float) Math.toDegrees(-angle), center.x, center.y);
		Point xy = new Point(x, y);
		xy.transform(matrix);
		downX = xy.x;
		downY = xy.y;
		
		Point ttl = new Point(PathTransformer.topLeft.x, PathTransformer.topLeft.y);
		Point ttr = new Point(PathTransformer.topRight.x, PathTransformer.topRight.y);
		Point tbr = new Point(PathTransformer.bottomRight.x, PathTransformer.bottomRight.y);
		Point tbl = new Point(PathTransformer.bottomLeft.x, PathTransformer.bottomLeft.y);
		
		Matrix rotation = new Matrix();
		rotation.setRotate((float) Math.toDegrees(angle), center.x, center.y);
		
		// Hit testing runs against the corners as they appear on screen, rotated by angle. These
		// locals shadow the static fields of the same names.
		ttl.transform(rotation);
		ttr.transform(rotation);
		tbr.transform(rotation);
		tbl.transform(rotation);
		Point topLeft = ttl, topRight = ttr, bottomRight = tbr, bottomLeft = tbl;
		
		if(UsefulMethods.dist(x, y, topLeft.x, topLeft.y) < TOUCH_SIZE)
			touchCase = TOP_LEFT;
		else if(UsefulMethods.dist(x, y, topRight.x, topRight.y) < TOUCH_SIZE)
			touchCase = TOP_RIGHT;
		else if(UsefulMethods.dist(x, y, bottomRight.x, bottomRight.y) < TOUCH_SIZE)
			touchCase = BOTTOM_RIGHT;
		else if(UsefulMethods.dist(x, y, bottomLeft.x, bottomLeft.y) < TOUCH_SIZE)
			touchCase = BOTTOM_LEFT;
		else{
			Line tltr = new Line(topLeft, topRight);
			// getClosestPoint can return null, so the null check must come before the distance
			// test.
			Point closest = tltr.getClosestPoint(new Point(x, y), 5);
			if(closest != null && UsefulMethods.dist(x, y, closest.x, closest.y) < TOUCH_SIZE)
				touchCase = TOP;
			else{
				Line trbr = new Line(topRight, bottomRight);
				closest = trbr.getClosestPoint(new Point(x, y), 5);
				if(closest != null && UsefulMethods.dist(x, y, closest.x, closest.y) < TOUCH_SIZE)
					touchCase = RIGHT;
				else{
					Line brbl = new Line(bottomLeft, bottomRight);
					closest = brbl.getClosestPoint(new Point(x, y), 5);
					if(closest != null && UsefulMethods.dist(x, y, closest.x, closest.y) < TOUCH_SIZE)
						touchCase = BOTTOM;
					else{
						Line bltl = new Line(topLeft, bottomLeft);
						closest = bltl.getClosestPoint(new Point(x, y), 5);
						if(closest != null && UsefulMethods.dist(x, y, closest.x, closest.y) < TOUCH_SIZE)
							touchCase = LEFT;
						else{
							float dist = Math.abs(radius - downRadius);
							if(downRadius < radius){
								touchCase = MOVE;
								// A move translates the unrotated corners by the raw screen delta,
								// so the unrotated start point is replaced with the raw touch.
								downX = x;
								downY = y;
							}
							else
								touchCase = NOTHING;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Works incrementally: every delta is measured against the down values, and those are reset at
	 * the end so the next event continues from here. For example, a corner drag that moves the
	 * finger from 100 to 110 away from the centre gives radiusDiff 10, and the diagonal grows by
	 * 20.
	 */
	public static void onMove(float x, float y){
		
		Line diagonal = new Line(topLeft, bottomRight);
		Point center = diagonal.getCenter();
		Line line2 = new Line(center.x, center.y, x, y);
		float radiusDiff = line2.getLength() - downRadius;
		float angleDiff = line2.getAngle() - downAngle;
		
		//Transform coordinates
		
		Matrix rotation = new Matrix();
		rotation.setRotate((float) Math.toDegrees(-angle), center.x, center.y);
		Point xy = new Point(x, y);
		xy.transform(rotation);
		float newX = xy.x;
		float newY = xy.y;
		
		if(touchCase == MOVE){
			newX = x;
			newY = y;
		}
		float xDiff = newX - downX;
		float yDiff = newY - downY;
		
		
		//What direction do we scale the shape
		
		Point negCorner = new Point(-1, -1);
		Point posCorner = new Point(1, 1);
		// Mapping (-1,-1) and (1,1) through matrix shows whether the frame is currently mirrored.
		// When y is mirrored, xDiff is negated; when x is mirrored, yDiff is negated. This applies
		// to edge drags only.
		negCorner.transform(matrix);
		posCorner.transform(matrix);
		
		if(touchCase == LEFT || touchCase == RIGHT || touchCase == TOP || touchCase == BOTTOM){
			if(negCorner.y > posCorner.y){
				Debugger.print("FLIP Y");
				xDiff *= -1;
			}
			if(negCorner.x > posCorner.x){
				Debugger.print("FLIP X");
				yDiff *= -1;
			}
		}
		
		if(touchCase == TOP_LEFT || touchCase == TOP_RIGHT || touchCase == BOTTOM_LEFT || touchCase == BOTTOM_RIGHT){
			
			// Each corner moves along its own direction from the centre, and the opposite corner
			// moves the other way. The frame therefore scales uniformly about its centre, while
			// angleDiff adds the drag's turn to the rotation.
			float angle = new Line(center, topLeft).getAngle();
			topLeft.x += radiusDiff * Math.cos(angle);
			topLeft.y += radiusDiff * Math.sin(angle);
			bottomRight.x -= radiusDiff * Math.cos(angle);
			bottomRight.y -= radiusDiff * Math.sin(angle);
			angle = new Line(center, topRight).getAngle();
			topRight.x += radiusDiff * Math.cos(angle);
			topRight.y += radiusDiff * Math.sin(angle);
			bottomLeft.x -= radiusDiff * Math.cos(angle);
			bottomLeft.y -= radiusDiff * Math.sin(angle);
			PathTransformer.angle += angleDiff;
		}
		else if(touchCase == LEFT || touchCase == RIGHT){
			if(touchCase == RIGHT)
				xDiff *= -1;
			// The direction is perpendicular to the left edge. The left corners move along it and
			// the right corners move against it, so the width changes on both sides and the centre
			// stays put. For RIGHT the delta is negated so that dragging outward widens the frame.
			float angle = (float) (new Line(bottomLeft, topLeft).getAngle() + Math.PI / 2);
			topLeft.x += xDiff * Math.cos(angle);
			topLeft.y += xDiff * Math.sin(angle);
			bottomLeft.x += xDiff * Math.cos(angle);
			bottomLeft.y += xDiff * Math.sin(angle);
			topRight.x -= xDiff * Math.cos(angle);
			topRight.y -= xDiff * Math.sin(angle);
			bottomRight.x -= xDiff * Math.cos(angle);
			bottomRight.y -= xDiff * Math.sin(angle);
		}
		else if(touchCase == TOP || touchCase == BOTTOM){
			if(touchCase == BOTTOM)
				yDiff *= -1;
			// Same as the side edges, but along the normal of the top edge, so the height changes
			// about the centre.
			float angle = (float) (new Line(topLeft, topRight).getAngle() + Math.PI / 2);
			topLeft.x += yDiff * Math.cos(angle);
			topLeft.y += yDiff * Math.sin(angle);
			topRight.x += yDiff * Math.cos(angle);
			topRight.y += yDiff * Math.sin(angle);
			bottomLeft.x -= yDiff * Math.cos(angle);
			bottomLeft.y -= yDiff * Math.sin(angle);
			bottomRight.x -= yDiff * Math.cos(angle);
			bottomRight.y -= yDiff * Math.sin(angle);
		}
		else if(touchCase == MOVE){
			topLeft.x += xDiff;
			topLeft.y += yDiff;
			topRight.x += xDiff;
			topRight.y += yDiff;
			bottomRight.x += xDiff;
			bottomRight.y += yDiff;
			bottomLeft.x += xDiff;
			bottomLeft.y += yDiff;
		}
		
		// With four point pairs, setPolyToPoly gives the matrix that takes the original corners
		// exactly onto the current ones. Any change to the corners is only seen by draw once this
		// is recomputed.
		matrix.setPolyToPoly(new float[]{origTopLeft.x, origTopLeft.y,
				origTopRight.x, origTopRight.y,
				origBottomRight.x, origBottomRight.y,
				origBottomLeft.x, origBottomLeft.y}, 0, new float[]{topLeft.x, topLeft.y,
				topRight.x, topRight.y,
				bottomRight.x, bottomRight.y,
				bottomLeft.x, bottomLeft.y}, 0, 4);
		
		downX = newX;
		downY = newY;
		
		// Reuses the distance and angle measured before the corners moved, so the next event's
		// deltas start from this touch.
		downRadius = line2.getLength();
		downAngle = line2.getAngle();
		
	}
	
	/**
	 * Clearing the case makes later single-finger moves leave the corners untouched until the next
	 * onDown.
	 */
	public static void onUp(){
		touchCase = NOTHING;
	}
	
	//Multitouch -------------------------
	
	public static void onMultiDown(float x1, float y1, float x2, float y2){
		// With the case set to NOTHING, any single-finger onMove between multitouch events leaves
		// the corners alone.
		touchCase = NOTHING;
		// The segment between the two fingers supplies the baseline length, centre and angle for
		// pinch, pan and twist.
		transform.init(x1, y1, x2, y2);
		prevZoom = transform.getLength();
		Point center = transform.getCenter();
		prevCenterX = center.x;
		prevCenterY = center.y;
		prevAngle = transform.getAngle();
	}
	
	public static void onMultiMove(float x1, float y1, float x2, float y2){
		
		transform.init(x1, y1, x2, y2);
		Point center = transform.getCenter();
		
		translateX = center.x - prevCenterX;
		translateY = center.y - prevCenterY;
		
		prevCenterX = center.x;
		prevCenterY = center.y;
		
		float length = transform.getLength();
		// The zoom is relative to the new length. For example, going from 100 to 110 gives 1 +
		// 10/110, about 1.0909.
		zoom = 1f + (length - prevZoom) / length;
		prevZoom = length;
		
		float ang = transform.getAngle();
		angleDelta = ang - prevAngle;
		prevAngle = ang;
		
		Matrix transformMatrix = new Matrix();
		transformMatrix.reset();
		
		float rad = angle + angleDelta;
		PathTransformer.angle = rad;
		
		// Scales about the pinch centre, which was updated just above, and only then applies the
		// pan. The twist goes into angle rather than into the corners.
		transformMatrix.setScale(zoom, zoom, prevCenterX, prevCenterY);
		topLeft.transform(transformMatrix);
		topRight.transform(transformMatrix);
		bottomRight.transform(transformMatrix);
		bottomLeft.transform(transformMatrix);
		
		transformMatrix.setTranslate(translateX, translateY);
		topLeft.transform(transformMatrix);
		topRight.transform(transformMatrix);
		bottomRight.transform(transformMatrix);
		bottomLeft.transform(transformMatrix);
		
		matrix.setPolyToPoly(new float[]{origTopLeft.x, origTopLeft.y,
				origTopRight.x, origTopRight.y,
				origBottomRight.x, origBottomRight.y,
				origBottomLeft.x, origBottomLeft.y}, 0, new float[]{topLeft.x, topLeft.y,
				topRight.x, topRight.y,
				bottomRight.x, bottomRight.y,
				bottomLeft.x, bottomLeft.y}, 0, 4);
		
		prevZoom = transform.getLength();
		prevCenterX = center.x;
		prevCenterY = center.y;
		prevAngle = transform.getAngle();
		
	}
	
	public static void onMultiUp(){
		
	}
	
	/**
	 * Bakes the session into the strokes. Both frames are taken through Camera's reverse matrix,
	 * and the rotation is applied to the current corners, so one four-point mapping covers scale,
	 * move and rotation together. The mapping in the opposite direction serves as undo.
	 */
	public static void applyMatrix(){
		
		Matrix reverse = Camera.getReverseMatrix();
		topLeft.transform(reverse);
		topRight.transform(reverse);
		bottomRight.transform(reverse);
		bottomLeft.transform(reverse);
		origTopLeft.transform(reverse);
		origTopRight.transform(reverse);
		origBottomRight.transform(reverse);
		origBottomLeft.transform(reverse);
		
		Line diagonal = new Line(topLeft, bottomRight);
		Point center = diagonal.getCenter();
		
		Matrix rotation = new Matrix();
		rotation.setRotate((float) Math.toDegrees(angle), center.x, center.y);
		
		topLeft.transform(rotation);
		topRight.transform(rotation);
		bottomRight.transform(rotation);
		bottomLeft.transform(rotation);
		
		Matrix nm = new Matrix();
		nm.setPolyToPoly(new float[]{origTopLeft.x, origTopLeft.y,
				origTopRight.x, origTopRight.y,
				origBottomRight.x, origBottomRight.y,
				origBottomLeft.x, origBottomLeft.y}, 0, new float[]{topLeft.x, topLeft.y,
				topRight.x, topRight.y,
				bottomRight.x, bottomRight.y,
				bottomLeft.x, bottomLeft.y}, 0, 4);
		
		// Copies are made into final locals so the anonymous Action captures matrices it owns.
		final Matrix newMatrix = new Matrix();
		newMatrix.set(nm);
		
		Matrix rm = new Matrix();
		rm.setPolyToPoly(new float[]{topLeft.x, topLeft.y,
				topRight.x, topRight.y,
				bottomRight.x, bottomRight.y,
				bottomLeft.x, bottomLeft.y}, 0, new float[]{origTopLeft.x, origTopLeft.y,
				origTopRight.x, origTopRight.y,
				origBottomRight.x, origBottomRight.y,
				origBottomLeft.x, origBottomLeft.y}, 0, 4);
		
		final Matrix reverseMatrix = new Matrix();
		reverseMatrix.set(rm);
		
		// Takes a separate list of the same stroke objects, so the action still reaches them after
		// the static lists are cleared by a later init.
		final List<Stroke> lockedStrokes = new LinkedList<Stroke>();
		for(Stroke stroke : originalStrokes){
			lockedStrokes.add(stroke);
		}
		
		ActionManager.add(new Action() {
			@Override
			public void redo() {
				for(Stroke stroke : lockedStrokes){
					stroke.transform(newMatrix);
				}
				LayersManager.redrawAndShowDialog();
			}
			
			@Override
			public void undo() {
				for(Stroke stroke : lockedStrokes){
					stroke.transform(reverseMatrix);
				}
				LayersManager.redrawAndShowDialog();
			}
		});
		
		// The strokes are transformed here directly, after the action has been registered.
		for(Stroke stroke : lockedStrokes){
			stroke.transform(newMatrix);
		}
		LayersManager.redrawAndShowDialog();
		
		// Restarts the session on the transformed strokes: fresh screen copies, no rotation, and a
		// new frame fitted to the result with matrix reset.
		strokes.clear();
		for(Stroke stroke : lockedStrokes){
			strokes.add(Camera.applyMatrixToStroke(stroke, true));
		}
		angle = 0;
		createFrame();
	}
	
	/**
	 * The strokes handed to init; applyMatrix transforms these.
	 */
	private static List<Stroke> originalStrokes = new LinkedList<Stroke>();
	/**
	 * Copies of originalStrokes made by Camera.applyMatrixToStroke; used for bounds and the
	 * preview.
	 */
	private static List<Stroke> strokes = new LinkedList<Stroke>();
	/**
	 * Maps the orig corners onto the current corners. Rotation is not included.
	 */
	private static Matrix matrix = new Matrix();
	/**
	 * Rotation in radians about the frame's centre. It is kept apart from the corners and applied
	 * in draw, onDown and applyMatrix.
	 */
	private static float angle = 0;
	private static int touchCase = PathTransformer.NOTHING;
	/**
	 * Values for touchCase. TOUCH_SIZE is the hit distance for corners and edges, in touch
	 * coordinates.
	 */
	public static final int NOTHING = 0, MOVE = 1, TOP_LEFT = 3, TOP = 4, TOP_RIGHT = 5, RIGHT = 6,
							BOTTOM_RIGHT = 7, BOTTOM = 8, BOTTOM_LEFT = 9, LEFT = 10, TOUCH_SIZE = 20;
	/**
	 * The segment between the two fingers during multitouch; it is reinitialised on every event.
	 */
	private static Line transform = new Line(0, 0, 0, 0);
	/**
	 * Baselines from the previous touch event, used to turn absolute positions into deltas.
	 */
	private static float prevZoom = 1, zoom = 1, prevCenterX, prevCenterY, downRadius, downAngle, translateX, translateY, angleDelta, prevAngle, downX, downY;
	private static Point[] points;
	/**
	 * The current frame, without rotation, and the frame as it was when createFrame last ran.
	 */
	private static Point topLeft, topRight, bottomRight, bottomLeft, origTopLeft, origTopRight, origBottomRight, origBottomLeft;

}
