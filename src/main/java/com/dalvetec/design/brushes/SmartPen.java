/*
 * A brush that records freehand touch points, keeps a smoothed preview path while the finger
 * moves, and on release replaces that path with a simplified one from SmartPathDetector. The
 * simplified path is wrapped in a Stroke whose brush is a StrictLine. `temp` is the path that
 * draw() renders. addPathToUndo snapshots the before and after paths and points into an Action
 * whose undo and redo rebuild `temp`, `path` and StrictManager's contents. Two-finger gestures
 * drop the current gesture and go to Hand.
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
import com.dalvetec.design.SmartPathDetector;
import com.dalvetec.design.StrictManager;
import com.dalvetec.design.Stroke;
import com.dalvetec.design.Style;
import com.dalvetec.design.StyleManager;
import com.dalvetec.design.views.DesignMainView;
import com.dalvetec.design.views.StrokePreview;
import com.dalvetec.id.R;
import com.dalvetec.infinitestudio.interpolators.Interpolator;

import custom.utils.Debugger;
import custom.utils.Point;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class SmartPen extends Brush {
	
	private boolean free, inHead, convertPressed, delPressed, inPoint;
	
	static final int ANGLE = 0, CURVE = 1;
	
	private boolean multi;
	
	boolean touched;
	
	/**
	 * `temp` is the on-screen preview path; `origPath` is the "before" path that addPathToUndo
	 * captures for undo.
	 */
	private PathTracer temp = new PathTracer(), origPath = new PathTracer();
	private Point adjust;
	private float downX, downY;
	private int adjustIndex;
	private Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private List<Point> lastPoints = new LinkedList<Point>();
	private int convertState, focusIndex = -1;
	
	private LinkedList<Point> mappedPoints;
	
	public SmartPen(Style s)
	{
		super();
		type = 17;
		style = s;
		smooth = true;
		circlePaint.setColor(Color.LTGRAY);
		circlePaint.setAlpha(100);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStrokeWidth(1f);
		cursor.setColor(Color.DKGRAY);
		cursor.setDither(true);
		cursor.setStrokeJoin(Paint.Join.ROUND);
		cursor.setStrokeCap(Paint.Cap.ROUND);
		cursor.setStrokeWidth(1f);
		cursor.setShadowLayer(1f, 1f, 1f, Color.LTGRAY);
		// The four corners of a 100x100 square: (0,0), (0,100), (100,100), (100,0). Undo and redo
		// use them as the target quad for setPolyToPoly.
		mappedPoints = new LinkedList<Point>();
		mappedPoints.add(new Point(0,0));
		mappedPoints.add(new Point(0,100));
		mappedPoints.add(new Point(100,100));
		mappedPoints.add(new Point(100,0));

        free = true;
	}

	@Override
	public void onDown(float x, float y) {
		if(free)
		{
			// Clears points, path and attributes left from any earlier gesture before the new path
			// starts at the touch point.
			destroy();
			prevX = x;
			prevY = y;
			path.moveTo(prevX, prevY);
			points.add(new Point(x,y));
			// The stroke keeps the style that was active at touch-down.
			attributes.style.set(style);
			temp.set(path);
		}
	}
	
	private static final int TOUCH_SIZE = 20;
	
	/**
	 * cos(-π/2) is about 0 and sin(-π/2) is -1, so the result is 60 units up in screen
	 * coordinates. For example, (100,200) gives roughly (100,140), which lies on the radius-60
	 * circle that draw() paints.
	 */
	public static Point getConvertPosition(float x, float y)
	{
		return new Point((float)(x+Math.cos(-Math.PI/2)*60),(float)(y+Math.sin(-Math.PI/2)*60));
	}
	
	/**
	 * Mirror of getConvertPosition: 60 units down, so (100,200) gives roughly (100,260).
	 */
	public static Point getDeletePosition(float x, float y)
	{
		return new Point((float)(x+Math.cos(Math.PI/2)*60),(float)(y+Math.sin(Math.PI/2)*60));
	}
	
	private static float dist(float x1, float y1, float x2, float y2)
	{
		return (float)Math.sqrt(Math.pow(x1-x2, 2)+Math.pow(y1-y2, 2));
	}

	@Override
	public void onMove(float x, float y) {
		if(free)
		{
			points.add(new Point(x,y));
			// The preview path is refreshed from all points gathered so far via cubicSmooth, then
			// copied into `temp` so draw() shows it.
			cubicSmooth(points, path);
			prevX = x;
			prevY = y;
			temp.set(path);
		}
	}
	
	@Override
	public Stroke onUp()
	{
		Stroke stroke = null;
		if(free)
		{
            // The detector's tuning is set through static fields just before each detection, so
            // this call uses these values whatever any other caller set before.
            SmartPathDetector.CORNER_DETECTION = 70f;
            SmartPathDetector.LINE_DETAIL = 5f;
            SmartPathDetector.LINE_ERROR = 10f;
            SmartPathDetector.CURVE_DETAIL = 5f;
            SmartPathDetector.CURVE_ERROR = 1.5f;
			path = SmartPathDetector.getPathFromPoints(points);
			// When detection yields null, the brush gets an empty path and returns a null stroke.
			// The points and the `temp` preview are kept.
			if(path == null)
            {
                path = new PathTracer();
            }
            else
            {
                // getStroke reads `this.path` and `points`, so it must run before the resets that
                // follow.
                temp.set(path);
                style.clearShadowLayer();
                stroke = getStroke();
                path.reset();
                temp.reset();
                points.clear();
                destroy();
                free = true;
            }
		}
		else
			touched = false;
		return stroke;
	}
	
	/**
	 * Copies origPath, temp, mappedPoints, points and lastPoints at call time, so later edits
	 * cannot change the Action's data. Redo restores the `temp` snapshot with `points`; undo
	 * restores `origPath` with `lastPoints`. Both warp the path from the captured corners to the
	 * current mappedPoints with a 4-point setPolyToPoly. Both lists therefore need four points
	 * whenever they are non-empty.
	 */
	private void addPathToUndo()
	{
		final PathTracer lastPath = new PathTracer();
		lastPath.set(origPath);
		final PathTracer newPath = new PathTracer();
		newPath.set(temp);
		final List<Point> lockedPoints = new LinkedList<Point>();
		for(Point p : mappedPoints)
		{
			lockedPoints.add(new Point(p.x, p.y));
		}
		final List<Point> lockedPts = new LinkedList<Point>();
		for(Point p : points)
		{
			lockedPts.add(new Point(p.x, p.y));
		}	
		final List<Point> lockedLastPts = new LinkedList<Point>();
		for(Point p : lastPoints)
		{
			lockedLastPts.add(new Point(p.x, p.y));
		}	
		Action action = new Action(1)
		{
			@Override
			public void redo() {
				StrictLine.showPointOps = false;
				StrictLine.focusPoint = null;
				points = new LinkedList<Point>();
				for (Point p : lockedPts)
					points.add(p.copy());
				PathTracer myPath = new PathTracer();
				myPath.set(newPath);
				if(!mappedPoints.isEmpty() && !lockedPoints.isEmpty())
				{
					float[] ma = new float[8];
					ma[0] = lockedPoints.get(0).x;
					ma[1] = lockedPoints.get(0).y;
					ma[2] = lockedPoints.get(1).x;
					ma[3] = lockedPoints.get(1).y;
					ma[4] = lockedPoints.get(2).x;
					ma[5] = lockedPoints.get(2).y;
					ma[6] = lockedPoints.get(3).x;
					ma[7] = lockedPoints.get(3).y;			
					
					float[] mb = new float[8];
					mb[0] = mappedPoints.get(0).x;
					mb[1] = mappedPoints.get(0).y;
					mb[2] = mappedPoints.get(1).x;
					mb[3] = mappedPoints.get(1).y;
					mb[4] = mappedPoints.get(2).x;
					mb[5] = mappedPoints.get(2).y;
					mb[6] = mappedPoints.get(3).x;
					mb[7] = mappedPoints.get(3).y;
					Matrix m = new Matrix();
					m.setPolyToPoly(ma, 0, mb, 0, 4);			
					myPath.transform(m);
				}
				temp.set(myPath);
				path.set(myPath);
				// Replaces whatever StrictManager holds with one stroke built from the restored
				// path.
				StrictManager.clear();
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
				if(!mappedPoints.isEmpty() && !lockedPoints.isEmpty())
				{
					float[] ma = new float[8];
					ma[0] = lockedPoints.get(0).x;
					ma[1] = lockedPoints.get(0).y;
					ma[2] = lockedPoints.get(1).x;
					ma[3] = lockedPoints.get(1).y;
					ma[4] = lockedPoints.get(2).x;
					ma[5] = lockedPoints.get(2).y;
					ma[6] = lockedPoints.get(3).x;
					ma[7] = lockedPoints.get(3).y;			
					
					float[] mb = new float[8];
					mb[0] = mappedPoints.get(0).x;
					mb[1] = mappedPoints.get(0).y;
					mb[2] = mappedPoints.get(1).x;
					mb[3] = mappedPoints.get(1).y;
					mb[4] = mappedPoints.get(2).x;
					mb[5] = mappedPoints.get(2).y;
					mb[6] = mappedPoints.get(3).x;
					mb[7] = mappedPoints.get(3).y;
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
			
		};
		ActionManager.add(action);
	}
	
	@Override
	public void onMultiDown(float x1, float y1, float x2, float y2)
	{
		// A second finger discards the gesture in progress before Hand takes over.
		destroy();
		Hand.onMultiDown(x1, y1, x2, y2);
	}
	
	@Override
	public void onMultiMove(float x1, float y1, float x2, float y2)
	{
		Hand.onMultiMove(x1, y1, x2, y2);
	}
	
	@Override
	public void onMultiUp()
	{
		Hand.onMultiUp();
	}

	@Override
	public void draw(Canvas canvas) {
		style.drawPath(canvas, temp);
		if(!free)
			temp.drawSkeleton(canvas);
		// The overlay draws a radius-60 circle around the focus point, a delete control on its
		// lower edge and, only when convertable, a convert control on its upper edge. Each 40x40
		// drawable is centred on the origin and then translated. save/restore keeps that
		// translation from leaking into later drawing.
		if(StrictLine.showPointOps && StrictLine.focusPoint != null)
		{
			canvas.drawCircle(StrictLine.focusPoint.x, StrictLine.focusPoint.y, 60, GuideLines.paint);
			Point del = getDeletePosition(StrictLine.focusPoint.x, StrictLine.focusPoint.y);
			Drawable control = Container.res.getDrawable(R.drawable.close_control);
			control.setBounds(-20, -20, 20, 20);
			canvas.save();
			canvas.translate(del.x, del.y);
			control.draw(canvas);
			canvas.restore();
			if(StrictLine.convertable)
			{
				Point convert = getConvertPosition(StrictLine.focusPoint.x, StrictLine.focusPoint.y);
				control = Container.res.getDrawable(R.drawable.convert_curve_control);
				control.setBounds(-20, -20, 20, 20);
				canvas.save();
				canvas.translate(convert.x, convert.y);
				control.draw(canvas);
				canvas.restore();
			}
		}
	}

	@Override
	public Brush copy() {
		// The copy gets its own Style, so changing one brush's style cannot affect the other.
		Style s = new Style();
		s.set(style);
		return new SmartPen(s);
	}

	@Override
	public void destroy() {
		points.clear();
		path.rewind();
		adjust = null;
		attributes.reset();
	}

	@Override
	public void redraw(Canvas canvas, Attributes attributes) {
		attributes.style.drawPath(canvas, attributes.path);
	}
	
	/**
	 * Points are mapped through the camera's reverse matrix into document coordinates. The path is
	 * copied and closed when its start and end coincide exactly. The style comes from StyleManager
	 * and is scaled by 1/sizeMul; for example, sizeMul 2 gives a factor of 0.5.
	 */
	@Override
	public Stroke getStroke()
	{
		List<Point> tPoints = new LinkedList<Point>();
		for(Point p : points)
		{
			Point pt = new Point(p.x, p.y);
			pt.transform(Camera.getReverseMatrix());
			tPoints.add(pt);
		}
		this.attributes.points = tPoints;
		Attributes attributes = this.attributes.copy();
		PathTracer path = new PathTracer();
		path.set(this.path);
		Point start = path.getStartPoint();
		Point end = path.getEndPoint(true);
		if(start != null && end != null && start.x == end.x && start.y == end.y)
		{
			path.close();
		}		
		attributes.path = Camera.applyReverseMatrix(path);
		attributes.style.set(StyleManager.style);
		attributes.style.transform(1f/BrushManager.sizeMul);
		return new Stroke(new StrictLine(style, true), attributes);
	}
	
	/**
	 * Unlike getStroke, coordinates stay in screen space, `attributes.points` points at the live
	 * list rather than a copy, and the brush is copy() instead of a StrictLine.
	 */
	private Stroke getNormalStroke()
	{
		this.attributes.points = points;
		Attributes attributes = this.attributes.copy();
		PathTracer path = new PathTracer();
		path.set(this.path);
		Point start = path.getStartPoint();
		Point end = path.getEndPoint(true);
		if(start != null && end != null && start.x == end.x && start.y == end.y)
		{
			path.close();
		}		
		attributes.path = path;
		attributes.style.set(StyleManager.style);
		return new Stroke(copy(), attributes);
	}
	
	private List<Point> getNormalPoints()
	{
		return mappedPoints;
	}

	@Override
	public void drawCursor(Canvas canvas, float x, float y) {
		// The ring appears only while inHead is set and an adjust point exists.
		if(inHead && adjust != null)
			canvas.drawCircle(adjust.x, adjust.y, 60, circlePaint);
	}
	
	/**
	 * Returns n + i.interpolate(to-n, f, fMax), truncated to int, for f in [0, fMax], and 0
	 * outside that range. For example, n=10 and to=30 pass 20 as the change.
	 */
	public int scale(float n, float to, float f, float fMax, Interpolator i)
	{
		float dS = to-n;
		if(f >= 0 && f <= fMax)
		{
			return (int)(i.interpolate(dS, f, fMax)+n);
		}				
		else
		{
			return 0;
		}			
	}

	@Override
	public void setupDialog(View v, StrokePreview preview) {
		
	}

	@Override
	public String toString()
	{
		return "1";
	}
	
	@Override
	public void createFromString(String s) {
		path = PathTracer.createPathFromString(s);
		Debugger.print(s);
	}
	
	@Override
	public void save(BufferedWriter buf, Attributes attrs) throws IOException
	{
		// Writes the tag "1", two "b" markers, then the path's own serialization. createFromString
		// rebuilds only the path from a string.
		buf.write(Integer.toString(1));
		buf.write("b");
		buf.write("b");
		attrs.path.save(buf);
	}

	@Override
	public void transform(Matrix matrix) {
		// Both the stored and preview paths move together. The style is scaled by Camera.zoom.
		path.transform(matrix);
		temp.transform(matrix);
		style.transform(Camera.zoom);
	}
	
}
