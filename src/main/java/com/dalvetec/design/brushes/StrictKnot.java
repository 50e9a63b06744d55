/*
 * A brush that builds a stroke from tapped control points, rebuilding its path with knotSmooth
 * whenever the points change. onDown decides what a touch means: a press on the delete button, a
 * grab of an existing point, a grab of the end point, or a new point. onMove drags the grabbed
 * point with snapping. onUp commits the change through addPathToUndo and republishes the stroke to
 * StrictManager. The focused point and its delete button live in static fields of StrictLine, so
 * both brushes read and change the same menu state, and multi-touch gestures are forwarded to
 * Hand.
 */
package com.dalvetec.design.brushes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.dalvetec.design.Action;
import com.dalvetec.design.ActionManager;
import com.dalvetec.design.Attributes;
import com.dalvetec.design.BrushManager;
import com.dalvetec.design.Camera;
import com.dalvetec.design.Container;
import com.dalvetec.design.GuideLines;
import com.dalvetec.design.PathTracer;
import com.dalvetec.design.StrictManager;
import com.dalvetec.design.Stroke;
import com.dalvetec.design.Style;
import com.dalvetec.design.StyleManager;
import com.dalvetec.design.views.DesignMainView;
import com.dalvetec.design.views.StrokePreview;
import com.dalvetec.id.R;
import com.dalvetec.infinitestudio.interpolators.Interpolator;

import custom.utils.Debugger;
import custom.utils.Line;
import custom.utils.Point;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class StrictKnot extends Brush {

	/**
	 * Radius in pixels within which onMove pulls the finger onto the opposite end point of the
	 * stroke, closing the path.
	 */
	private static final int TOUCH_SIZE = 20;

	/**
	 * Working path rebuilt by draw on every frame from the points plus the pending finger
	 * position; addPathToUndo records it as the path after the edit.
	 */
	private PathTracer temp = new PathTracer();
	/**
	 * Copy of path taken in onDown, which addPathToUndo records as the path before the edit.
	 */
	private PathTracer origPath = new PathTracer();
	
	private Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	/**
	 * Four reference corners of a 100 by 100 square; each undo action stores a copy, and undo and
	 * redo map that copy onto the current list, so the restored path follows any later change to
	 * these corners.
	 */
	private LinkedList<Point> mappedPoints;
	
	//so we don't allow multi-points
	private boolean multi;
	
	/**
	 * True from onDown until onUp.
	 */
	boolean touched;
	
	//used to store position before bind to point is made
	private List<Point> lastPoints = new LinkedList<Point>();
	
	public StrictKnot( Style style, boolean isSmooth ){
		// Same value that toString returns and save writes, identifying this brush kind.
		type = 1;
		this.style = style;
		smooth = isSmooth;
		circlePaint.setColor(Color.LTGRAY);
		circlePaint.setAlpha(100);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStrokeWidth(1);
		
		cursor.setColor(Color.DKGRAY);
		cursor.setDither(true);
		cursor.setStrokeJoin(Paint.Join.ROUND);
		cursor.setStrokeCap(Paint.Cap.ROUND);
		float temp = 1;
		cursor.setStrokeWidth(temp);
		cursor.setShadowLayer(temp, temp, temp, Color.LTGRAY);
		
		mappedPoints = new LinkedList<Point>();
		mappedPoints.add(new Point(0, 0));
		mappedPoints.add(new Point(0, 100));
		mappedPoints.add(new Point(100, 100));
		mappedPoints.add(new Point(100, 0));
	}
	
	/**
	 * Existing point picked in onDown, moved in place by onMove; adjustIndex is its position in
	 * points.
	 */
	private Point adjust;
	private int adjustIndex;
	
	//used to add operations to a binded point
	private boolean inHead;
	private boolean delPressed;
	
	//used to check if a point is pressed
	private boolean inPoint;
	
	private float downX, downY;
	
	/**
	 * Euclidean distance between the two positions.
	 */
	private static float dist( float x1, float y1, float x2, float y2 ){
		return (float) Math.sqrt( Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2) );
	}
	
	private int focusIndex = -1;
	
	@Override
	public void onDown(float x, float y) {
		// Copies the points, so moving one through adjust leaves this snapshot as it was.
		lastPoints.clear();
		for( Point p : points ){
			lastPoints.add(p.copy());
		}
		inPoint = false;
		inHead = false;
		multi = false;
		touched = true;
		downX = x; downY = y;
		prevX = x; prevY = y;
		// Published strokes are cleared here and added again in onUp.
		StrictManager.clear();
		origPath.set(path);
		temp.set(path);
		adjust = null;
		List<Point> pts = points;
		if( !pts.isEmpty() ){
			
			//get the delete point op
			if( StrictLine.showPointOps && StrictLine.focusPoint != null ){
				Point del = StrictKnot.getDeletePosition(StrictLine.focusPoint.x, StrictLine.focusPoint.y);
				if( dist(del.x, del.y, x, y) < 40 ){
					delPressed = true;
					return;
				} else {
					delPressed = false;
				}
			}
			
			// Any other touch hides the point menu.
			StrictLine.showPointOps = false;
			// Picks the nearest point strictly closer than 40 px; on a tie the earlier index wins,
			// because a later point must be strictly nearer to replace it.
			float min = 40;
			adjustIndex = -1;
			for( int i = 0; i < pts.size(); i++ ){
				Point p = pts.get(i);
				float d = dist(p.x, p.y, x, y);
				if( d < min ){
					min = d;
					adjust = p;
					adjustIndex = i;
				}
			}
			
			if( adjust != null ){
				Point end = points.get(points.size() - 1);
				Point start = points.get(0);
				// A grab counts as the head when the point sits on the last point, or on the first
				// point of a closed stroke where start and end coincide; onUp then finishes the
				// stroke instead of moving the point.
				if( (end != null && adjust.x == end.x && adjust.y == end.y) ||
						(start != null && end != null && adjust.x == start.x && adjust.y == start.y && start.x == end.x && start.y == end.y) ){
					inHead = true;
					return;
				}
				// A grab of any other point is treated as a tap until onMove shows it has left a
				// 40 px radius.
				inPoint = true;
			}
			
		} else {
			// The first touch of a new stroke records undo before the first point exists, copies
			// the style into the attributes and resets the corners.
			addPathToUndo();
			points.add(new Point(x,y));
			attributes.style.set(style);
			style.applyShadowLayer();
			mappedPoints = new LinkedList<Point>();
			mappedPoints.add(new Point(0, 0));
			mappedPoints.add(new Point(0, 100));
			mappedPoints.add(new Point(100, 100));
			mappedPoints.add(new Point(100, 0));
		}
	}
	
	/**
	 * cos(PI/2) is about 0 and sin(PI/2) is 1, so the delete button sits 60 px straight below the
	 * point, on the circle that draw paints.
	 */
	public static Point getDeletePosition( float x, float y ){
		return new Point((float)(x + 60 * Math.cos(Math.PI/2)), (float)(y + 60 * Math.sin(Math.PI/2)));
	}
	
	@Override
	public void onMove(float x, float y) {
		List<Point> pts = points;
		boolean adjusted = false;
		if( !pts.isEmpty() ){
			
			// With nothing grabbed, the preview point snaps to the first point within TOUCH_SIZE
			// so the next tap closes the path. Dragging the first point snaps it to the last one,
			// and dragging the last point snaps it to the first. The int casts truncate the
			// coordinates.
			if( adjust == null ){
				Point start = pts.get(0);
				if( dist(start.x, start.y, x, y)  < TOUCH_SIZE ){
					x = (int) start.x;
					y = (int) start.y;
					adjusted = true;
				}
			} else if( adjust == pts.get(0) ){
				Point end = pts.get(pts.size() - 1);
				if( dist(end.x, end.y, x, y)  < TOUCH_SIZE ){
					x = (int) end.x;
					y = (int) end.y;
					adjusted = true;
				}
			} else if( adjust == pts.get(pts.size() - 1) ){
				Point start = pts.get(0);
				if( dist(start.x, start.y, x, y)  < TOUCH_SIZE ){
					x = (int) start.x;
					y = (int) start.y;
					adjusted = true;
				}
			} 
			
		}
		
		//get the delete point op
		if( StrictLine.focusPoint != null && StrictLine.showPointOps ){
			Point del = StrictKnot.getDeletePosition(StrictLine.focusPoint.x, StrictLine.focusPoint.y);
			if( dist(del.x, del.y, x, y) < 40 ){
				delPressed = true;
				return;
			} else {
				delPressed = false;
			}
		}
		StrictLine.showPointOps = false;
		
		// Finger position used by draw for the preview point and by onUp as the new point.
		prevX = x;
		prevY = y;
		
		if( adjust != null ){
			
			// A grabbed point stays put until the finger moves more than 40 px from it; once it
			// does, the flag clears and onUp treats the gesture as a drag instead of a tap.
			if( inHead ){
				if( dist(adjust.x, adjust.y, x, y) > 40 ){
					inHead = false;
				} else {
					return;
				}
			} else if( inPoint ){
				if( dist(adjust.x, adjust.y, x, y) > 40 ){
					inPoint = false;
				} else {
					return;
				}
			}
			
			// Takes two path points on each side of the dragged one, which may be null near the
			// ends, and extends them into lines. If the finger is within 10 px of the lines'
			// intersection it snaps there; otherwise it snaps onto each line within 10 px, and the
			// second snap can move it off the first line.
			if( !adjusted ){
				Point a = path.getMoveablePoint(adjustIndex - 2);
				Point b = path.getMoveablePoint(adjustIndex - 1);
				Point c = path.getMoveablePoint(adjustIndex + 1);
				Point d = path.getMoveablePoint(adjustIndex + 2);
				Line ab = null, cd = null;
				if( a != null && b != null ){
					ab = new Line(a, b);
				}
				if( c != null && d != null ){
					cd = new Line(c, d);
				}
				Point xy = new Point(x, y);
				boolean snapped = false;
				if( ab != null && cd != null ){
					Point intersection = ab.intersectsAt(cd);
					if( intersection != null && dist(x, y, intersection.x, intersection.y) < 10 ){
						xy.x = intersection.x;
						xy.y = intersection.y;
						snapped = true;
					}
				}
				if( !snapped ){
					if( ab != null && Line.distanceFromLine(ab, xy) < 10 ){
						Line.snap(ab, xy);
					}
					if( cd != null && Line.distanceFromLine(cd, xy) < 10 ){
						Line.snap(cd, xy);
					}
				}
				x = (int) xy.x;
				y = (int) xy.y;
			}
			
			// The point is changed in place; it is the same object held in points, so draw shows
			// the move at once.
			adjust.x = x;
			adjust.y = y;
		} 
	}
	
	@Override
	public Stroke onUp() {
		touched = false;
		Stroke stroke = null;
		// A tap on the head finishes the stroke: it is returned, all state is cleared, and every
		// undo action with id 1, which addPathToUndo uses, is dropped.
		if( inHead ){
			style.clearShadowLayer();
			stroke = getStroke();
			path.reset();
			temp.reset();
			points.clear();
			destroy();
			ActionManager.deleteActionsById(1);
			StrictLine.showPointOps = false;
			StrictLine.focusPoint = null;
			
		} else if( inPoint ){
			if( StrictLine.showPointOps && StrictLine.focusPoint == adjust ){
				StrictLine.showPointOps = false;
				StrictLine.focusPoint = null;
			} else if( StrictLine.showPointOps ){
				StrictLine.showPointOps = true;
				StrictLine.focusPoint = adjust;
			} else {
				StrictLine.showPointOps = true;
				StrictLine.focusPoint = adjust;
			}
			
			StrictManager.add(getNormalStroke());
			StrictManager.addPoints(getNormalPoints());
		}
		else if( StrictLine.showPointOps ){
			// Undo is recorded after the removal, so lastPoints holds the points before the delete
			// and points holds them after it.
			if( delPressed ){
				points.remove(StrictLine.focusPoint);
				delPressed = false;
				addPathToUndo();
				knotSmooth(points, path);
				StrictManager.add(getNormalStroke());
				StrictManager.addPoints(getNormalPoints());
				
				StrictLine.showPointOps = false;
				StrictLine.focusPoint = null;
			}
		} else if( adjust != null ){
			addPathToUndo();
			knotSmooth(points, path);
			StrictManager.add(getNormalStroke());
			StrictManager.addPoints(getNormalPoints());
			
			StrictLine.showPointOps = false;
			StrictLine.focusPoint = null;
		} else if( !multi ){
			points.add(new Point(prevX, prevY));
			addPathToUndo();
			knotSmooth(points, path);
			StrictManager.add(getNormalStroke());
			StrictManager.addPoints(getNormalPoints());
			
			StrictLine.showPointOps = false;
			StrictLine.focusPoint = null;
		} else {
			StrictManager.add(getNormalStroke());
			StrictManager.addPoints(getNormalPoints());
			
			StrictLine.showPointOps = false;
			StrictLine.focusPoint = null;
		}
		return stroke;
	}

	
	private void addPathToUndo() {
		// Copies every list and path into final locals, so later edits to the live fields leave
		// the recorded action unchanged.
		final PathTracer lastPath = new PathTracer();
		lastPath.set(origPath);
		final PathTracer newPath = new PathTracer();
		newPath.set(temp);
		final List<Point> lockedPoints = new LinkedList<Point>();
		for( Point p : mappedPoints ){
			lockedPoints.add(new Point(p.x, p.y));
		}
		final List<Point> lockedPts = new LinkedList<Point>();
		for( Point p : points ){
			lockedPts.add(new Point(p.x, p.y));
		}
		final List<Point> lockedLastPts = new LinkedList<Point>();
		for( Point p : lastPoints ){
			lockedLastPts.add(new Point(p.x, p.y));
		}
		// redo restores the points and path after the edit; undo restores lastPoints and origPath
		// from before it.
		ActionManager.add(new Action(1){
			@Override
			public void redo() {
				StrictLine.showPointOps = false;
				StrictLine.focusPoint = null;
				points = new LinkedList<Point>();
				for (Point p : lockedPts)
					points.add(p.copy());
				PathTracer myPath = new PathTracer();
				myPath.set(newPath);
				
				//transform myPath
				if( !mappedPoints.isEmpty() && !lockedPoints.isEmpty() ){
					float[] ma = {
							lockedPoints.get(0).x, lockedPoints.get(0).y,
							lockedPoints.get(1).x, lockedPoints.get(1).y,
							lockedPoints.get(2).x, lockedPoints.get(2).y,
							lockedPoints.get(3).x, lockedPoints.get(3).y,
					};
					float[] mb = {
							mappedPoints.get(0).x, mappedPoints.get(0).y,
							mappedPoints.get(1).x, mappedPoints.get(1).y,
							mappedPoints.get(2).x, mappedPoints.get(2).y,
							mappedPoints.get(3).x, mappedPoints.get(3).y,
					};
					Matrix m = new Matrix();
					// Maps the stored corners onto the current ones, so a path saved before the
					// corners moved lands where they are now.
					m.setPolyToPoly(ma, 0, mb, 0, 4);
					myPath.transform(m);
				}
				
				temp.set(myPath);
				path.set(myPath);
				StrictManager.clear();
				// Republishes the restored path through getStroke, in camera-reversed coordinates.
				StrictManager.add(getStroke());
				DesignMainView.redraw();
			}

			@Override
			public void undo() {
				StrictLine.showPointOps = false;
				StrictLine.focusPoint = null;
				points = new LinkedList<Point>();
				for (Point p : lockedLastPts)
					points.add(p.copy());
				PathTracer myPath = new PathTracer();
				myPath.set(lastPath);
				
				//transform myPath
				if( !mappedPoints.isEmpty() && !lockedPoints.isEmpty() ){
					float[] ma = {
							lockedPoints.get(0).x, lockedPoints.get(0).y,
							lockedPoints.get(1).x, lockedPoints.get(1).y,
							lockedPoints.get(2).x, lockedPoints.get(2).y,
							lockedPoints.get(3).x, lockedPoints.get(3).y,
					};
					float[] mb = {
							mappedPoints.get(0).x, mappedPoints.get(0).y,
							mappedPoints.get(1).x, mappedPoints.get(1).y,
							mappedPoints.get(2).x, mappedPoints.get(2).y,
							mappedPoints.get(3).x, mappedPoints.get(3).y,
					};
					Matrix m = new Matrix();
					m.setPolyToPoly(ma, 0, mb, 0, 4);
					myPath.transform(m);
				}
				
				temp.set(myPath);
				path.set(myPath);
				StrictManager.clear();
				StrictManager.add(getStroke());
				DesignMainView.redraw();
			}
		});
	}
	
	//zoom, translate  and rotation
	@Override
	public void onMultiDown(float x1, float y1, float x2, float y2) {
		// Publishes the current stroke, then sets multi so the coming onUp adds no point, and
		// hands zoom, pan and rotation to Hand.
		StrictManager.add(getNormalStroke());
		StrictManager.addPoints(getNormalPoints());
		multi = true;
		inHead = false;
		inPoint = false;
		StrictLine.showPointOps = false;
		destroy();
		Hand.onMultiDown(x1, y1, x2, y2);
	}
	
	@Override
	public void onMultiMove(float x1, float y1, float x2, float y2) {
		Hand.onMultiMove(x1, y1, x2, y2);
	}
	
	@Override
	public void onMultiUp() {
		Hand.onMultiUp();
	}
	
	@Override
	public void draw(Canvas canvas) {
		// A new list holding the same Point objects, so the preview point can be added without
		// changing points.
		List<Point> pts = new LinkedList<Point>();
		for( Point p : points ){
			pts.add(p);
		}
		
		if( adjust == null ){
			pts.add(new Point(prevX, prevY));
		}
		
		// Rebuilds temp on every frame, including the preview point when nothing is grabbed.
		knotSmooth(pts, temp);
		style.drawPath(canvas, temp);
		
		Drawable control = Container.res.getDrawable(R.drawable.control);
		
		// Each point gets a 20 px control handle centred on it.
		control.setBounds(-10,-10,10,10);
		for( Point p : pts ){
			canvas.save();
			canvas.translate(p.x, p.y);
			control.draw(canvas);
			canvas.restore();
		}
		
		// The focused point shows a 60 px ring and a close handle at its delete position.
		if( StrictLine.showPointOps && StrictLine.focusPoint != null ){
			canvas.drawCircle(StrictLine.focusPoint.x, StrictLine.focusPoint.y, 60, GuideLines.paint);
			Point del = StrictKnot.getDeletePosition(StrictLine.focusPoint.x, StrictLine.focusPoint.y);
			control = Container.res.getDrawable(R.drawable.close_control);
			control.setBounds(-20,-20,20,20);
			canvas.save();
			canvas.translate(del.x, del.y);
			control.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public Brush copy() {
		// The new brush gets a copy of the style only; points and paths are not carried over.
		Style s = new Style();
		s.set(style);
		return new StrictKnot( s, smooth );
	}
	
	@Override
	public void destroy() {
		adjust = null;
		attributes.reset();
	}

	@Override
	public void redraw(Canvas canvas, Attributes attributes) {
		attributes.style.drawPath(canvas, attributes.path);
	}

	@Override
	public Stroke getStroke() {
		// Maps the points and path from screen coordinates through the camera's reverse matrix and
		// closes the path when its ends coincide. The style width is divided by
		// BrushManager.sizeMul.
		List<Point> tPoints = new LinkedList<Point>();
		for( Point p : points ){
			Point pt = new Point(p.x, p.y);
			pt.transform(Camera.getReverseMatrix());
			tPoints.add(pt);
		}
		attributes.points = tPoints;
		Attributes attributes = this.attributes.copy();
		PathTracer path = new PathTracer();
		path.set(this.path);
		Point start = path.getStartPoint(), end = path.getEndPoint(true);
		if( start != null && end != null && start.x == end.x && start.y == end.y ){
			path.close();
		}
		attributes.path = Camera.applyReverseMatrix(path);
		attributes.style.set(StyleManager.style);
		attributes.style.transform((1.0f / BrushManager.sizeMul));
		return new Stroke(copy(), attributes);
	}
	
	private Stroke getNormalStroke() {
		// Unlike getStroke, stays in screen coordinates and stores the live points list itself
		// rather than a copy.
		attributes.points = points;
		Attributes attributes = this.attributes.copy();
		PathTracer path = new PathTracer();
		path.set(this.path);
		Point start = path.getStartPoint(), end = path.getEndPoint(true);
		if( start != null && end != null && start.x == end.x && start.y == end.y ){
			path.close();
		}
		attributes.path = path;
		attributes.style.set(StyleManager.style);
		return new Stroke(copy(), attributes);
	}
	
	private List<Point> getNormalPoints(){
		return mappedPoints;
	}
	
	@Override
	public void drawCursor( Canvas canvas, float x, float y ){
		if( inHead ){
			if( adjust != null )
				canvas.drawCircle(adjust.x, adjust.y, 60, circlePaint);
		}
	}
	
	@Override
	public void setupDialog(View view, StrokePreview preview) {
	}
	
	/**
	 * Returns 0 when frame lies outside 0 to frameMax; otherwise returns start plus the
	 * interpolated share of end minus start, truncated to int.
	 */
	public int scale(float start, float end, float frame,
			float frameMax, Interpolator interpolator){
		float delta = end - start;
		if( !(frame >= 0 && frame <= frameMax) ){
			return 0;
		}
		return (int) (interpolator.interpolate(delta, frame, frameMax) +
				start);
	}
	
	@Override
	public String toString() {
		return 1 + "";
	}
	
	@Override
	public void createFromString(String s) {
		// Replaces only the path; points are not rebuilt from the string.
		path = PathTracer.createPathFromString(s);
		Debugger.print(s);
	}
	
	@Override
	public void save(BufferedWriter buf, Attributes attrs) throws IOException {
		// Writes the type 1 and two "b" markers before the path data.
		buf.write(Integer.toString(1));
		buf.write("b");
		buf.write("b");
		
		attrs.path.save(buf);
	}

    @Override
    public void transform(Matrix matrix) {
        // Moves both the committed and working paths; the style is scaled by the camera zoom
        // rather than by the matrix.
        path.transform(matrix);
        temp.transform(matrix);
        style.transform(Camera.zoom);
    }
	
}
