/*
 * Turns taps and drags into an editable path of anchor points, the Pen drawing brush. onDown,
 * onMove and onUp decide in order whether a press hits one of the buttons drawn around the focused
 * anchor, grabs an anchor, inserts a new anchor on the path, or is passed to Hand for panning.
 * Anchors live in points, are split into runs at corner points by getPointSets and are turned into
 * a PathTracer by constructPath. The static fields showPointOps, focusPoint, controlType and close
 * are shared with the static drawControls and the button-position helpers. Most edits record an
 * undo Action built from the copy of points taken in onDown, and each gesture ends by republishing
 * the path and anchors to StrictManager.
 */
package com.dalvetec.design.brushes;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathMeasure;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.dalvetec.design.Action;
import com.dalvetec.design.ActionManager;
import com.dalvetec.design.Attributes;
import com.dalvetec.design.BrushManager;
import com.dalvetec.design.Camera;
import com.dalvetec.design.Container;
import com.dalvetec.design.GuideLines;
import com.dalvetec.design.PaintManager;
import com.dalvetec.design.PathTracer;
import com.dalvetec.design.SmartPoint;
import com.dalvetec.design.StrictManager;
import com.dalvetec.design.Stroke;
import com.dalvetec.design.Style;
import com.dalvetec.design.StyleManager;
import com.dalvetec.design.views.DesignMainView;
import com.dalvetec.design.views.StrokePreview;
import com.dalvetec.id.R;

import custom.utils.Line;
import custom.utils.Point;

import java.io.BufferedWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;

public class Pen extends Brush
{

	/**
	 * Base hit radius: presses within TOUCH_SIZE * 2 = 40 px count as hits, and buttons sit
	 * TOUCH_SIZE * 3 = 60 px from the focused anchor.
	 */
	private static final int TOUCH_SIZE = 20;
	/**
	 * NONE, DELETE, CLOSE, NEXT and NEW are values of pressed, while FIRST, MID and LAST are
	 * values of controlType. CLOSE and LAST are both 2, and NONE and FIRST are both 0, so a
	 * controlType reset to NONE compares equal to FIRST.
	 */
	private static final int NONE = 0;
	private static final int DELETE = 1;
	private static final int CLOSE = 2;
	private static final int LAST = 2;
	private static final int NEXT = 3;
	private static final int NEW = 4;
	private static final int FIRST = 0;
	private static final int MID = 1;
	/**
	 * Button the current press started on. NEXT outlives onUp, so later presses keep appending
	 * anchors while the buttons are hidden.
	 */
	private int pressed = NONE;
	public static boolean showPointOps;
	/**
	 * Anchor whose buttons are shown. It is static so the static drawControls and the position
	 * helpers can read it.
	 */
	public static SmartPoint focusPoint;
	private static Paint dashedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Anchor grabbed or inserted by the current press, or null when the press grabbed none.
	 */
	private SmartPoint adjust;
	private Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint pressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Corners of a 100x100 reference square that transform() moves together with the anchors. Undo
	 * and redo map an earlier copy of this square onto the current one, so restored anchors follow
	 * view transforms applied since.
	 */
	private LinkedList<Point> mappedPoints;
	/**
	 * Anchors as they were at the last onDown: the "before" state that addPathToUndo records.
	 */
	private List<SmartPoint> lastPoints = new LinkedList<SmartPoint>();
	private static DecimalFormat posFormat = new DecimalFormat("#####");
	private static DecimalFormat angFormat = new DecimalFormat("###");
	public static boolean close = false;
	public static int controlType = NONE;
	public static boolean smooth = true;
	/**
	 * True while a press on an anchor has moved no more than TOUCH_SIZE, which makes the release a
	 * tap that focuses the anchor rather than a drag.
	 */
	boolean inPoint = false;
	boolean down = false;
	/**
	 * Anchors in screen coordinates. Type 1 is smooth and type 0 is a corner that ends a run in
	 * getPointSets.
	 */
	public List<SmartPoint> points = new LinkedList<SmartPoint>();

	public Pen(Style style)
	{
		// Matches the "1" returned by toString.
		type = 1;
		this.style = style;
		circlePaint.setColor(Color.LTGRAY);
		circlePaint.setAlpha(100);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStrokeWidth(1);
		pressedPaint.setColor(Color.BLUE);
		pressedPaint.setAlpha(100);
		pressedPaint.setStyle(Paint.Style.FILL);
		pressedPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));
		cursor.setColor(Color.DKGRAY);
		cursor.setDither(true);
		cursor.setStrokeJoin(Paint.Join.ROUND);
		cursor.setStrokeCap(Paint.Cap.ROUND);
		cursor.setStrokeWidth(1);
		cursor.setShadowLayer(1, 1, 1, Color.LTGRAY);
		dashedPaint.setColor(Color.LTGRAY);
		dashedPaint.setDither(true);
		dashedPaint.setStyle(Paint.Style.STROKE);
		dashedPaint.setStrokeJoin(Paint.Join.ROUND);
		dashedPaint.setStrokeCap(Paint.Cap.ROUND);
		dashedPaint.setStrokeWidth(2);
		// Dashes of 5 px on and 5 px off, with a phase of 1.
		DashPathEffect dash = new DashPathEffect(new float[]{5, 5, 5, 5}, 1);
		dashedPaint.setPathEffect(dash);
		mappedPoints = new LinkedList<Point>();
		mappedPoints.add(new Point(0, 0));
		mappedPoints.add(new Point(0, 100));
		mappedPoints.add(new Point(100, 100));
		mappedPoints.add(new Point(100, 0));
	}

	/**
	 * Takes the before-snapshot, then tries in order: the buttons around focusPoint, the nearest
	 * anchor, insertion on the path, and finally panning through Hand.
	 */
	public void onDown(final float x, final float y)
	{
		// Copies are needed because drags edit the SmartPoint objects in place, and the copies
		// must keep the old positions for undo.
		lastPoints = new LinkedList<SmartPoint>();
		for (SmartPoint p : points)
			lastPoints.add(p.copy());
		StrictManager.clear();
		down = true;
		multi = false;
		transforming = false;
		prevX = x;
		prevY = y;
		adjust = null;
		if (!points.isEmpty())
		{
			if (showPointOps && focusPoint != null)
			{
				// Rebuilt without the finger point so the button positions match the open path
				// that draw passes to drawControls.
				path = constructPath(points, false, false);
				Point del = getDeletePosition(focusPoint.x, focusPoint.y, path);
				Point next = getNextPosition(focusPoint.x, focusPoint.y, path);
				Point close = getClosePosition(focusPoint.x, focusPoint.y, path);
				Point newp = getNewPosition(focusPoint.x, focusPoint.y, path);
				// Delete is tested first, so it wins where buttons overlap. Close is offered for
				// every anchor except the first, and New and Next only for the last.
				if (dist(del.x, del.y, x, y) < TOUCH_SIZE * 2)
				{
					//Deleting
					pressed = DELETE;
					return;
				}
				else if (controlType != FIRST && dist(close.x, close.y, x, y) < TOUCH_SIZE * 2)
				{
					//Closing
					pressed = CLOSE;
					return;
				}
				else if (controlType == LAST && dist(newp.x, newp.y, x, y) < TOUCH_SIZE * 2)
				{
					//New
					pressed = NEW;
					return;
				}
				else if (controlType == LAST && dist(next.x, next.y, x, y) < TOUCH_SIZE * 2)
				{
					//Continuing
					pressed = NEXT;
					// Hiding the buttons in NEXT mode lets draw show a rubber band from the last
					// anchor to the finger, because draw adds the current point while down &&
					// pressed == NEXT.
					showPointOps = false;
					return;
				}
				// The press missed every button, so it falls through to the anchor and insertion
				// tests.
				pressed = NONE;
			}
			else if (pressed != NONE)
			{
				// Buttons are hidden while a mode such as NEXT is still active, so the press skips
				// grabbing anchors and onUp handles it instead.
				return;
			}
			//Adjust Points
			float min = TOUCH_SIZE * 2;
			// The nearest anchor strictly within 40 px is grabbed.
			adjust = null;
			for (SmartPoint p : points)
			{
				float d = dist(p.x, p.y, x, y);
				if (d < min)
				{
					min = d;
					adjust = p;
				}
			}
			if (adjust != null)
			{
				inPoint = true;
				downX = x;
				downY = y;
			}
			else if (adjust == null && points.size() > 1)
			{
				// index is the anchor the walk along the path is heading toward. It becomes
				// "closing" once the walk comes within TOUCH_SIZE / 2 = 10 px of that anchor and
				// advances to the next anchor after the walk moves more than 10 px away again. The
				// walk measures the path field.
				int index = 1;
				int mindex = 1;
				float dist = -1;
				PathMeasure pm = new PathMeasure(path, false);
				float length = pm.getLength();
				boolean closing = false;
				float[] pos = new float[2];
				// Steps of one path unit, recording the closest sample to the finger and the index
				// of the segment it lies on.
				for (int i = 0; i < length; i++)
				{
					pm.getPosTan(i, pos, null);
					Point p = points.get(index);
					float pd = dist(pos[0], pos[1], p.x, p.y);
					if (closing && pd > TOUCH_SIZE / 2)
					{
						index++;
						closing = false;
					}
					else if (!closing && pd < TOUCH_SIZE / 2)
					{
						closing = true;
					}
					// Clamped so that sampling past the last anchor never reads beyond the list.
					if (index > points.size() - 1)
						index = points.size() - 1;
					float d = dist(pos[0], pos[1], x, y);
					if (dist == -1 || d < dist)
					{
						dist = d;
						mindex = index;
					}
				}
				// Inserting at mindex puts the new anchor between mindex - 1 and mindex. For
				// example, with anchors A, B, C and a press near the A–B curve, mindex is 1 and
				// the list becomes A, new, B, C.
				if (dist < TOUCH_SIZE * 2)
				{
					SmartPoint p = new SmartPoint(x, y, smooth ? 1 : 0);
					points.add(mindex, p);
					adjust = p;
				}
			}
			// Nothing was grabbed or inserted, so the gesture pans. transforming sends onMove and
			// onUp to Hand.
			if (!points.isEmpty() && adjust == null)
			{
				Hand.onDown(x, y);
				transforming = true;
			}
		}
		else
		{
			// With no anchors yet, the first one is placed at this spot, either once a drag passes
			// TOUCH_SIZE in onMove or on release in onUp.
			downX = x;
			downY = y;
		}
	}

	float downX;
	float downY;

	/**
	 * Moves a grabbed anchor, cancels a pressed button, pans, or updates the rubber-band end in
	 * prevX and prevY.
	 */
	public void onMove(final float rawX, final float rawY)
	{
		if (points.isEmpty())
		{
			// A drag of more than 20 px on an empty pen drops the first anchor at the down spot,
			// records undo and enters NEXT mode, so the finger then drags the rubber band.
			if (dist(rawX, rawY, downX, downY) > TOUCH_SIZE)
			{
				mappedPoints = new LinkedList<Point>();
				mappedPoints.add(new Point(0, 0));
				mappedPoints.add(new Point(0, 100));
				mappedPoints.add(new Point(100, 100));
				mappedPoints.add(new Point(100, 0));
				points.add(new SmartPoint(downX, downY, smooth ? 1 : 0));
				controlType = LAST;
				addPathToUndo();
				pressed = NEXT;
				showPointOps = false;
			}
			prevX = rawX;
			prevY = rawY;
		}
		else if (transforming)
		{
			Hand.onMove(rawX, rawY);
		}
		else
		{
			if (focusPoint != null && showPointOps)
			{
				// Moving more than 40 px away from a pressed button cancels it, so the release
				// does nothing.
				if (pressed == DELETE)
				{
					Point del = getDeletePosition(focusPoint.x, focusPoint.y, path);
					if (dist(del.x, del.y, rawX, rawY) > TOUCH_SIZE * 2)
						pressed = NONE;
					return;
				}
				else if (pressed == CLOSE)
				{
					Point close = getClosePosition(focusPoint.x, focusPoint.y, path);
					if (dist(close.x, close.y, rawX, rawY) > TOUCH_SIZE * 2)
						pressed = NONE;
					return;
				}
				else if (pressed == NEW)
				{
					Point newp = getNewPosition(focusPoint.x, focusPoint.y, path);
					if (dist(newp.x, newp.y, rawX, rawY) > TOUCH_SIZE * 2)
						pressed = NONE;
					return;
				}
			}
			prevX = rawX;
			prevY = rawY;
			if (adjust != null)
			{
				// The anchor only starts following the finger after the 20 px threshold, so small
				// jitters on a tap do not move it.
				if (inPoint && dist(rawX, rawY, downX, downY) > TOUCH_SIZE)
					inPoint = false;
				if (!inPoint)
				{
					adjust.x = rawX;
					adjust.y = rawY;
					if (points.size() > 1)
					{
						// Dragging one end within 40 px of the other snaps it exactly onto that
						// end. getStroke then sees coincident endpoints and closes the path.
						if (adjust == points.get(points.size() - 1))
						{
							Point start = points.get(0);
							if (dist(start.x, start.y, adjust.x, adjust.y) < TOUCH_SIZE * 2)
							{
								adjust.x = start.x;
								adjust.y = start.y;
							}
						}
						else if (adjust == points.get(0))
						{
							Point end = points.get(points.size() - 1);
							if (dist(end.x, end.y, adjust.x, adjust.y) < TOUCH_SIZE * 2)
							{
								adjust.x = end.x;
								adjust.y = end.y;
							}
						}
					}
				}
			}
			else if (points.size() > 1)
			{
				// In continue mode, a finger within 40 px of the first anchor snaps the
				// rubber-band end onto it, so the next appended anchor closes the loop.
				Point start = points.get(0);
				if (dist(start.x, start.y, rawX, rawY) < TOUCH_SIZE * 2)
				{
					prevX = start.x;
					prevY = start.y;
				}
			}
		}
	}

	/**
	 * Returns a finished Stroke only when New is released, and null otherwise.
	 */
	public Stroke onUp()
	{
		boolean handled = false;
		PaintManager.create();
		if (transforming)
		{
			Hand.onUp();
		}
		else if (adjust != null)
		{
			// Recorded for both drags and taps on an anchor, and also for anchors inserted in
			// onDown.
			addPathToUndo();
			// A tap without a drag focuses the anchor, and its index in points picks which buttons
			// appear.
			if (inPoint)
			{
				focusPoint = adjust;
				showPointOps = true;
				handled = true;
				int i = points.indexOf(focusPoint);
				if (i == FIRST)
					controlType = FIRST;
				else if (i == points.size() - 1)
					controlType = LAST;
				else
					controlType = MID;
			}
		}
		else if (!points.isEmpty() && focusPoint != null && showPointOps)
		{
			// Only a press still on its button reaches here, because onMove resets pressed to NONE
			// once the finger leaves it.
			if (pressed == DELETE)
			{
				points.remove(focusPoint);
				pressed = NONE;
				addPathToUndo();
			}
			else if (pressed == CLOSE)
			{
				// On a middle anchor Close toggles the smooth or corner type. On an end anchor it
				// toggles the shared close flag.
				if (controlType == MID)
					focusPoint.type = focusPoint.type == 1 ? 0 : 1;
				else
					close = !close;
				pressed = NONE;
				addPathToUndo();
			}
			else if (pressed == NEW)
			{
				// Finishes the shape: builds a canvas-space stroke, clears the pen, drops undo
				// actions created with id 1 (the id used by addPathToUndo), and hands the stroke
				// to the caller.
				pressed = NONE;
				style.clearShadowLayer();
				Stroke stroke = getStroke();
				destroy();
				ActionManager.deleteActionsById(1);
				showPointOps = false;
				focusPoint = null;
				controlType = NONE;
				return stroke;
			}
		}
		else if (!multi)
		{
			// A tap on an empty pen places the first anchor where the finger was last seen.
			if (points.isEmpty())
			{
				mappedPoints = new LinkedList<Point>();
				mappedPoints.add(new Point(0, 0));
				mappedPoints.add(new Point(0, 100));
				mappedPoints.add(new Point(100, 100));
				mappedPoints.add(new Point(100, 0));
				points.add(new SmartPoint(prevX, prevY, smooth ? 1 : 0));
				controlType = LAST;
				addPathToUndo();
			}
			else if (pressed == NEXT)
			{
				// In continue mode each release appends an anchor at the last finger position,
				// which may be snapped onto the start.
				points.add(new SmartPoint(prevX, prevY, smooth ? 1 : 0));
				controlType = LAST;
				addPathToUndo();
			}
		}

		// The path is republished after every single-finger gesture that reaches this point.
		StrictManager.path = constructPath(points, false, false);
		StrictManager.add(getNormalStroke());
		StrictManager.addSmartPoints(points);
		//Set Focus Point here
		if (!handled)
		{
			// Unless a tap focused a specific anchor, focus moves to the last anchor with its end
			// buttons.
			if (!points.isEmpty())
			{
				focusPoint = points.get(points.size() - 1);
				showPointOps = true;
				controlType = LAST;
			}
			else
			{
				controlType = FIRST;
			}
		}
		down = false;
		return null;
	}

	private void addPathToUndo()
	{
		// constructPath reads the points field, so the field is briefly swapped to lastPoints to
		// build the "before" path and then restored.
		PathTracer lastPath = new PathTracer();
		List<SmartPoint> currentPoints = points;
		points = lastPoints;
		lastPath.set(constructPath(points, false, false));
		points = currentPoints;
		PathTracer newPath = new PathTracer();
		newPath.set(path);
		List<Point> lockedPoints = new LinkedList<Point>();
		for (Point p : mappedPoints)
			lockedPoints.add(new Point(p.x, p.y));
		List<SmartPoint> lockedPts = new LinkedList<SmartPoint>();
		for (SmartPoint p : points)
			lockedPts.add(new SmartPoint(p.x, p.y, p.type));
		List<SmartPoint> lockedLastPts = new LinkedList<SmartPoint>();
		for (SmartPoint p : lastPoints)
			lockedLastPts.add(new SmartPoint(p.x, p.y, p.type));
		// Both undo and redo clear the focus, rebuild points from copies of the recorded list, and
		// map them from the recorded square to the current one. For example, if transform scaled
		// by 2 since recording, mappedPoints is now (0,0),(0,200),(200,200),(200,0), so
		// setPolyToPoly yields a 2x scale.
		ActionManager.add(new Action(1)
		{
			public void redo()
			{
				showPointOps = false;
				focusPoint = null;
				points = new LinkedList<SmartPoint>();
				for (SmartPoint p : lockedPts)
					points.add(p.copy());
				PathTracer myPath = new PathTracer();
				myPath.set(newPath);
				// setPolyToPoly with a count of 4 needs four corners in both lists.
				if (!mappedPoints.isEmpty() && !lockedPoints.isEmpty())
				{
					float[] ma = new float[]{lockedPoints.get(0).x, lockedPoints.get(0).y,
							lockedPoints.get(1).x, lockedPoints.get(1).y,
							lockedPoints.get(2).x, lockedPoints.get(2).y,
							lockedPoints.get(3).x, lockedPoints.get(3).y};
					float[] mb = new float[]{mappedPoints.get(0).x, mappedPoints.get(0).y,
							mappedPoints.get(1).x, mappedPoints.get(1).y,
							mappedPoints.get(2).x, mappedPoints.get(2).y,
							mappedPoints.get(3).x, mappedPoints.get(3).y};
					Matrix m = new Matrix();
					m.setPolyToPoly(ma, 0, mb, 0, 4);
					myPath.transform(m);
					for (SmartPoint p : points)
						p.transform(m);
				}
				path.set(myPath);
				StrictManager.clear();
				StrictManager.path = constructPath(points, false, false);
				StrictManager.add(getNormalStroke());
				StrictManager.addSmartPoints(points);
				DesignMainView.redraw();
			}

			public void undo()
			{
				// Same as redo, but restores the anchors from before the edit.
				showPointOps = false;
				focusPoint = null;
				points = new LinkedList<SmartPoint>();
				for (SmartPoint p : lockedLastPts)
					points.add(p.copy());
				PathTracer myPath = new PathTracer();
				myPath.set(lastPath);
				if (!mappedPoints.isEmpty() && !lockedPoints.isEmpty())
				{
					float[] ma = new float[]{lockedPoints.get(0).x, lockedPoints.get(0).y,
							lockedPoints.get(1).x, lockedPoints.get(1).y,
							lockedPoints.get(2).x, lockedPoints.get(2).y,
							lockedPoints.get(3).x, lockedPoints.get(3).y};
					float[] mb = new float[]{mappedPoints.get(0).x, mappedPoints.get(0).y,
							mappedPoints.get(1).x, mappedPoints.get(1).y,
							mappedPoints.get(2).x, mappedPoints.get(2).y,
							mappedPoints.get(3).x, mappedPoints.get(3).y};
					Matrix m = new Matrix();
					m.setPolyToPoly(ma, 0, mb, 0, 4);
					myPath.transform(m);
					for (SmartPoint p : points)
						p.transform(m);
				}
				path.set(myPath);
				StrictManager.clear();
				StrictManager.path = constructPath(points, false, false);
				StrictManager.add(getNormalStroke());
				StrictManager.addSmartPoints(points);
				DesignMainView.redraw();
			}
		});
	}

	private boolean multi;
	private boolean transforming;

	/**
	 * A second finger abandons any anchor drag and hides the buttons. multi stops onUp from adding
	 * an anchor.
	 */
	public void onMultiDown(float rawX1, float rawY1, float rawX2, float rawY2)
	{
		multi = true;
		down = false;
		transforming = true;
		showPointOps = false;
		adjust = null;
		Hand.onMultiDown(rawX1, rawY1, rawX2, rawY2);
	}

	public void onMultiMove(float rawX1, float rawY1, float rawX2, float rawY2)
	{
		Hand.onMultiMove(rawX1, rawY1, rawX2, rawY2);
	}

	/**
	 * Republishes the path after a two-finger gesture and shows the buttons again.
	 */
	public void onMultiUp()
	{
		Hand.onMultiUp();
		PaintManager.create();
		StrictManager.path = constructPath(points, false, false);
		StrictManager.add(getNormalStroke());
		StrictManager.addSmartPoints(points);
		showPointOps = true;
	}

	/**
	 * The styled path honours the close flag. The buttons are placed on an open version so their
	 * angles come from the path's real end.
	 */
	public void draw(Canvas canvas)
	{
		StyleManager.style.drawPath(canvas, constructPath(points, down && pressed == NEXT, close));
		PathTracer path = constructPath(points, down && pressed == NEXT, false);
		// The pressed button is highlighted only when no anchor is grabbed and the inherited index
		// is 0.
		if (adjust == null && index == 0 && focusPoint != null && showPointOps)
		{
			switch (pressed)
			{
				case DELETE:
					Point del = getDeletePosition(focusPoint.x, focusPoint.y, path);
					canvas.drawCircle(del.x, del.y, TOUCH_SIZE, pressedPaint);
					break;
				case CLOSE:
					Point close = getClosePosition(focusPoint.x, focusPoint.y, path);
					canvas.drawCircle(close.x, close.y, TOUCH_SIZE, pressedPaint);
					break;
				case NEW:
					Point newp = getNewPosition(focusPoint.x, focusPoint.y, path);
					canvas.drawCircle(newp.x, newp.y, TOUCH_SIZE, pressedPaint);
					break;
			}
		}
		if (index == 0)
			drawControls(canvas, path, points);
	}

	/**
	 * Only the style is copied. The new Pen starts with no anchors.
	 */
	public Brush copy()
	{
		com.dalvetec.design.Style s = new Style();
		s.set(style);
		return new Pen(s);
	}

	/**
	 * Also clears the shared close flag, so the next shape starts open.
	 */
	public void destroy()
	{
		adjust = null;
		attributes.reset();
		path.reset();
		points.clear();
		close = false;
	}

	public void redraw(Canvas canvas, Attributes attributes)
	{
		attributes.style.drawPath(canvas, attributes.path);
	}

	/**
	 * Maps anchors and path back through the camera's reverse matrix into canvas coordinates.
	 * attributes.points is set before copy() so the copy carries it.
	 */
	public Stroke getStroke()
	{
		List<Point> tPoints = new LinkedList<Point>();
		for (Point p : points)
		{
			Point pt = new Point(p.x, p.y);
			pt.transform(Camera.getReverseMatrix());
			tPoints.add(pt);
		}
		this.attributes.points = tPoints;
		Attributes attributes = this.attributes.copy();
		PathTracer path = new PathTracer();
		path.set(constructPath(points, false, close));
		Point start = path.getStartPoint();
		Point end = path.getEndPoint(true);
		// Coincident ends, for example after snapping, turn into a closed path.
		if (start != null && end != null && start.x == end.x && start.y == end.y)
			path.close();
		attributes.path = Camera.applyReverseMatrix(path);
		attributes.style.set(StyleManager.style);
		// Undoes the size multiplier so the saved style does not depend on it.
		attributes.style.transform(1.0f / BrushManager.sizeMul);
		return new Stroke(copy(), attributes);
	}

	/**
	 * Same as getStroke but stays in screen coordinates, for StrictManager.
	 */
	private Stroke getNormalStroke()
	{
		Attributes attributes = this.attributes.copy();
		PathTracer path = new PathTracer();
		path.set(constructPath(points, false, close));
		Point start = path.getStartPoint();
		Point end = path.getEndPoint(true);
		if (start != null && end != null && start.x == end.x && start.y == end.y)
			path.close();
		attributes.path = path;
		attributes.style.set(StyleManager.style);
		return new Stroke(copy(), attributes);
	}

	public void drawCursor(Canvas canvas, float x, float y)
	{
		//Do Nothing
	}

	public void setupDialog(View v, StrokePreview preview)
	{
	}

	public String toString()
	{
		return "1";
	}

	public void createFromString(String s)
	{
		//Do Nothing
	}

	public void save(BufferedWriter buf, Attributes attrs) throws IOException
	{
		//Do Nothing
	}

	/**
	 * Moving the reference square along with the anchors is what keeps undo snapshots aligned with
	 * the view.
	 */
	public void transform(Matrix matrix)
	{
		for (SmartPoint p : points)
			p.transform(matrix);
		for (Point p : mappedPoints)
			p.transform(matrix);
		PaintManager.create();
	}

	/**
	 * The points parameter is not read: getPointSets uses the points field, which is why
	 * addPathToUndo swaps that field.
	 */
	public PathTracer constructPath(List<SmartPoint> points, boolean addCurrent, boolean close)
	{
		PathTracer path = new PathTracer();
		knotSmooth2(getPointSets(addCurrent), path, close);
		return path;
	}

	/**
	 * A corner (type 0) ends a run and belongs only to the run before it. For example, types
	 * [1,0,1,1] give runs [p0,p1] and [p2,p3]. A trailing corner leaves an empty last run.
	 */
	private List<LinkedList<Point>> getPointSets(boolean addCurrent)
	{
		List<LinkedList<Point>> pts = new LinkedList<LinkedList<Point>>();
		LinkedList<Point> ps = new LinkedList<Point>();
		for (int i = 0; i < points.size(); i++)
		{
			SmartPoint p = points.get(i);
			ps.add(p);
			if (p.type == 0)
			{
				pts.add(ps);
				ps = new LinkedList<Point>();
			}
		}
		if (addCurrent)
		{
			// The finger position is appended as a live, unsaved anchor for the rubber band.
			SmartPoint p = new SmartPoint(prevX, prevY, smooth ? 1 : 0);
			ps.add(p);
			if (p.type == 0)
			{
				pts.add(ps);
				ps = new LinkedList<Point>();
			}
		}
		pts.add(ps);
		return pts;
	}

	/**
	 * Dashed 40 px tangent lines at both ends, a dashed chord between the ends while open, 40 px
	 * rings at the ends, an icon at each anchor, and then the buttons of the focused anchor.
	 */
	public static void drawControls(Canvas canvas, PathTracer path, List<SmartPoint> points)
	{
		if (points.isEmpty())
			return;
		if (!path.isEmpty())
		{
			float sa = getStartAngle(path);
			float ea = getEndAngle(path);

			Point start = getStartPoint(path);
			Point end = getEndPoint(path);

			Line startLine = new Line(start.x, start.y, start.x + (float) (40 * Math.cos(sa)), start.y + (float) (40 * Math.sin(sa)));
			Line endLine = new Line(end.x, end.y, end.x + (float) (40 * Math.cos(ea)), end.y + (float) (40 * Math.sin(ea)));
			canvas.drawLine(startLine.x1, startLine.y1, startLine.x2, startLine.y2, dashedPaint);
			canvas.drawLine(endLine.x1, endLine.y1, endLine.x2, endLine.y2, dashedPaint);
			if (!close)
				canvas.drawLine(end.x, end.y, start.x, start.y, dashedPaint);
			canvas.drawCircle(start.x, start.y, 40, GuideLines.paint);
			canvas.drawCircle(end.x, end.y, 40, GuideLines.paint);
		}
		Drawable control = Container.res.getDrawable(R.drawable.control);
		control.setBounds(-10, -10, 10, 10);
		for (SmartPoint p : points)
		{
			canvas.save();
			canvas.translate(p.x, p.y);
			control.draw(canvas);
			canvas.restore();
		}

			// A 60 px ring marks the focus. Delete is always drawn, the corner or curve toggle
			// only for middle anchors, and Next, New and Close only for the last one.
			if (showPointOps && focusPoint != null)
			{
				canvas.drawCircle(focusPoint.x, focusPoint.y, TOUCH_SIZE * 3, GuideLines.paint);
				Point del = getDeletePosition(focusPoint.x, focusPoint.y, path);
				control = Container.res.getDrawable(R.drawable.close_control);
				control.setBounds(-TOUCH_SIZE, -TOUCH_SIZE, TOUCH_SIZE, TOUCH_SIZE);
				canvas.save();
				canvas.translate(del.x, del.y);
				control.draw(canvas);
				canvas.restore();
				if (controlType == MID)
				{
					Point corner = getClosePosition(focusPoint.x, focusPoint.y, path);
					control = Container.res
							.getDrawable(focusPoint.type == 1 ? R.drawable.control_corner : R.drawable.control_curve);
					control.setBounds(-TOUCH_SIZE, -TOUCH_SIZE, TOUCH_SIZE, TOUCH_SIZE);
					canvas.save();
					canvas.translate(corner.x, corner.y);
					control.draw(canvas);
					canvas.restore();
				}
				else if (controlType == LAST)
				{
					Point next = getNextPosition(focusPoint.x, focusPoint.y, path);
					float angle = (float) Math.toDegrees(getPointAngle(path));
					control = Container.res.getDrawable(R.drawable.control_next);
					control.setBounds(-TOUCH_SIZE, -TOUCH_SIZE, TOUCH_SIZE, TOUCH_SIZE);
					canvas.save();
					canvas.translate(next.x, next.y);
					canvas.rotate(angle);
					control.draw(canvas);
					canvas.restore();
					Point newp = getNewPosition(focusPoint.x, focusPoint.y, path);
					control = Container.res.getDrawable(R.drawable.control_new);
					control.setBounds(-TOUCH_SIZE, -TOUCH_SIZE, TOUCH_SIZE, TOUCH_SIZE);
					canvas.save();
					canvas.translate(newp.x, newp.y);
					control.draw(canvas);
					canvas.restore();
					Point close = getClosePosition(focusPoint.x, focusPoint.y, path);
					// The local Point close shadows the static flag here, so the flag is named
					// through the class.
					control = Container.res.getDrawable(Pen.close ? R.drawable.control_close : R.drawable.control_unclose);
					control.setBounds(-TOUCH_SIZE, -TOUCH_SIZE, TOUCH_SIZE, TOUCH_SIZE);
					canvas.save();
					canvas.translate(close.x, close.y);
					control.draw(canvas);
					canvas.restore();
				}
			}
	}

	/**
	 * Gives the same spot as the fallback in getClosePosition: 60 px at the point angle minus 90
	 * degrees.
	 */
	public static Point getCornerPosition(float x, float y, PathTracer path)
	{
		float angle = getPointAngle(path) + -(float) Math.PI / 2;
		return new Point((float) (x + (TOUCH_SIZE * 3) * Math.cos(angle)), (float) (y + (TOUCH_SIZE * 3) * Math.sin(angle)));
	}

	/**
	 * Next lies 60 px and New 120 px along the point angle. With an end angle of 0, Next is at (x
	 * + 60, y) and New at (x + 120, y).
	 */
	public static Point getNextPosition(float x, float y, PathTracer path)
	{
		float baseAngle = getPointAngle(path);
		float angle = baseAngle;
		return new Point((float) (x + (TOUCH_SIZE * 3) * Math.cos(angle)), (float) (y + (TOUCH_SIZE * 3) * Math.sin(angle)));
	}

	public static Point getNewPosition(float x, float y, PathTracer path)
	{
		float baseAngle = getPointAngle(path);
		float angle = baseAngle;
		return new Point((float) (x + (TOUCH_SIZE * 3 * 2) * Math.cos(angle)), (float) (y + (TOUCH_SIZE * 3 * 2) * Math.sin(angle)));
	}

	/**
	 * For the last anchor it first tries a spot 60 px from the path's start toward the focus. It
	 * keeps that spot only if it is more than 40 px from New, Next and Delete and more than 60 px
	 * from the focus, and otherwise falls back to 60 px at minus 90 degrees, for example (x, y -
	 * 60) when the angle is 0.
	 */
	public static Point getClosePosition(float x, float y, PathTracer path)
	{
		if (controlType == LAST && !path.isEmpty())
		{
			Point start = getStartPoint(path);
			Point newp = getNewPosition(x, y, path);
			Point next = getNextPosition(x, y, path);
			Point del = getDeletePosition(x, y, path);
			Line line = new Line(start.x, start.y, x, y);
			float angle = line.getAngle();
			Point point = new Point((float) (start.x + (TOUCH_SIZE * 3) * Math.cos(angle)),
					(float) (start.y + (TOUCH_SIZE * 3) * Math.sin(angle)));
			if (dist(newp.x, newp.y, point.x, point.y) > TOUCH_SIZE * 2 &&
					dist(next.x, next.y, point.x, point.y) > TOUCH_SIZE * 2 &&
					dist(del.x, del.y, point.x, point.y) > TOUCH_SIZE * 2 &&
					dist(x, y, point.x, point.y) > TOUCH_SIZE * 3)
				return point;
		}
		float angle = getPointAngle(path) + -(float) Math.PI / 2;
		return new Point((float) (x + (TOUCH_SIZE * 3) * Math.cos(angle)), (float) (y + (TOUCH_SIZE * 3) * Math.sin(angle)));
	}

	public static Point getDeletePosition(float x, float y, PathTracer path)
	{
		// Plus 90 degrees: with an angle of 0 this is (x, y + 60), below the anchor in screen
		// coordinates.
		float angle = getPointAngle(path) + (float) Math.PI / 2;
		return new Point((float) (x + (TOUCH_SIZE * 3) * Math.cos(angle)), (float) (y + (TOUCH_SIZE * 3) * Math.sin(angle)));
	}

	private static float getPointAngle(PathTracer path)
	{
		// Only the last anchor follows the path's end tangent. Every other case uses angle 0, so
		// its buttons keep a fixed layout.
		return controlType == FIRST ? 0 : (controlType == MID ? 0 : (controlType == LAST ? getEndAngle(path) : 0));
	}

	private static float getStartAngle(PathTracer path)
	{
		PathMeasure pm = new PathMeasure(path, false);
		float[] tan = new float[2];
		pm.getPosTan(0, null, tan);
		// The tangent is scaled so the Line has enough length for getAngle. Adding PI makes the
		// start line point backward, away from the path.
		Line line = new Line(0, 0, tan[0] * 1000, tan[1] * 1000);
		return (float) (line.getAngle() + Math.PI);
	}

	private static float getEndAngle(PathTracer path)
	{
		PathMeasure pm = new PathMeasure(path, false);
		float[] tan = new float[2];
		// Tangent at the full length, the direction in which the path leaves its end.
		pm.getPosTan(pm.getLength(), null, tan);
		Line line = new Line(0, 0, tan[0] * 1000, tan[1] * 1000);
		return (float) (line.getAngle());
	}

	private static Point getStartPoint(PathTracer path)
	{
		PathMeasure pm = new PathMeasure(path, false);
		float[] pos = new float[2];
		pm.getPosTan(0, pos, null);
		return new Point(pos[0], pos[1]);
	}

	private static Point getEndPoint(PathTracer path)
	{
		PathMeasure pm = new PathMeasure(path, false);
		float[] pos = new float[2];
		pm.getPosTan(pm.getLength(), pos, null);
		return new Point(pos[0], pos[1]);
	}

	/**
	 * Straight-line distance, used for every hit test and snap.
	 */
	private static float dist(float x1, float y1, float x2, float y2)
	{
		return (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
	}

}
