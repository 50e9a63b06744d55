/*
 * Interactive Bezier pen tool that edits a flat list of points in which anchors alternate with
 * incoming and outgoing control handles, turning touches into new anchors, dragged anchors and
 * handles, split curves, deletions, and closing or opening of the shape. onDown picks what the
 * touch works on: a button of the on-canvas point menu, a point to drag, a curve to split, or a
 * new anchor to append. onMove moves the chosen point while keeping neighbouring handles tied to
 * their anchors, and onUp finishes the edit, records an undo action and refreshes StrictManager
 * with the current path, stroke and points. constructPath turns the list into a cubic path used
 * for drawing, button placement and strokes. The static close, controlType, focusPoint and
 * showPointOps flags are shared by every instance and by the static drawing helpers, and a
 * four-corner reference quad is transformed together with the points so undo snapshots can be
 * remapped into current coordinates.
 */
package com.dalvetec.design.brushes;

import android.content.SharedPreferences;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.PathMeasure;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalvetec.design.Action;
import com.dalvetec.design.ActionManager;
import com.dalvetec.design.Attributes;
import com.dalvetec.design.BrushManager;
import com.dalvetec.design.Camera;
import com.dalvetec.design.Container;
import com.dalvetec.design.GuideLines;
import com.dalvetec.design.PaintManager;
import com.dalvetec.design.PathTracer;
import com.dalvetec.design.StrictManager;
import com.dalvetec.design.Stroke;
import com.dalvetec.design.Style;
import com.dalvetec.design.StyleManager;
import com.dalvetec.design.views.DesignMainView;
import com.dalvetec.design.views.StrokePreview;
import com.dalvetec.id.R;

import custom.utils.CubicBezier;
import custom.utils.Debugger;
import custom.utils.Line;
import custom.utils.Point;

import java.io.BufferedWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;

/**
 * Open layout: index 0 is the first anchor and index 1 its outgoing handle, and each later anchor
 * adds a triple of incoming handle, anchor and outgoing handle, so anchors sit at indices
 * divisible by 3 and the size is 2 + 3k. When closed, an extra control for the closing curve is
 * inserted at index 0, which shifts every anchor to index % 3 == 1.
 */
public class Pen2 extends Brush {
	
	/**
	 * Cap index used when a preset has none stored; in the dialog's None, Round, Square order, 1
	 * selects Round.
	 */
	public static final int DEFAULT_PEN_CAP = 1;	
	public static final String PREF_PEN_CAP = "PREF_PEN_CAP";
	public static final String _PREF_KEY = "PEN";
	/**
	 * Value used for anchors in controlType checks; it equals CLOSE (2), so controlType ==
	 * MID_POINT matches the points onUp classifies as CLOSE.
	 */
	public static final int MID_POINT = 2;
	
	private static Paint dashedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private static DecimalFormat posFormat = new DecimalFormat("#####");
	private static DecimalFormat angFormat = new DecimalFormat("###");
	
	/**
	 * controlType values: FIRST for index 0, LAST for the final point, CLOSE for an anchor and
	 * MID_CONTROL for any other handle. FIRST shares 0 with NONE and MID_CONTROL shares 1 with
	 * DELETE, so pressed = FIRST in onDown is the same as pressed = NONE.
	 */
	private static final int LAST = 3;
	private static final int MID_CONTROL = 1;
	private static final int CLOSE = 2;
	private static final int FIRST = 0;
	/**
	 * Radius in pixels: a move beyond it turns a tap into a drag, and twice it (40) is the hit
	 * radius for points, curves and menu buttons.
	 */
	private static final int TOUCH_SIZE = 20;
	/**
	 * pressed values, recording which menu button the current touch started on.
	 */
	private static final int NONE = 0;
	private static final int DELETE = 1;
	
	/**
	 * Static so the static drawControls and position helpers can read them; close means index 0
	 * holds the closing control.
	 */
	public static boolean close = false;
	public static int controlType = FIRST;
	public static boolean smooth = true;
	/**
	 * When set, dragging a handle puts the opposite handle at the dragged handle's distance from
	 * the anchor instead of keeping its own length.
	 */
	public static boolean handleBar = false;
	/**
	 * Set when onDown appended a new anchor, so a second finger can take that anchor back in
	 * onMultiDown.
	 */
	public static boolean added = false;
	
	/**
	 * True while the gesture pans or zooms the view through Hand instead of editing points.
	 */
	private boolean transforming;

	/**
	 * The delete, corner and close buttons are drawn around focusPoint only while showPointOps is
	 * set.
	 */
	public static boolean showPointOps;
	public static Point focusPoint;
	/**
	 * Point being dragged in the current gesture; null means the touch hit no point.
	 */
	private Point adjust;
	/**
	 * Kept across onMove so that sliding off a button cancels the press before onUp.
	 */
	private int pressed = NONE;
	
	private Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint pressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	/**
	 * Copies of points taken at each onDown, used as the before state of the undo action.
	 */
	private List<Point> lastPoints = new LinkedList<Point>();
	
	/**
	 * inPoint stays true until the finger leaves a TOUCH_SIZE circle around downX, downY; onUp
	 * then treats the touch as a tap that selects the point rather than a drag.
	 */
	boolean inPoint = false;
	float downX, downY;
	/**
	 * Passed to constructPath as addCurrent while drawing.
	 */
	boolean down = false;
	
	/**
	 * Points are kept in view coordinates; getStroke maps them back through the camera.
	 */
	public List<Point> points = new LinkedList<Point>();
	/**
	 * Set by a two-finger gesture so onUp does not seed a first point from it.
	 */
	private boolean multi;
	/**
	 * Four reference corners, starting as a 100 by 100 square and transformed with the points in
	 * transform(); an undo action maps its saved copy onto the current corners to rebuild the
	 * matrix applied since the snapshot.
	 */
	private LinkedList<Point> mappedPoints;

	/**
	 * Sets up the grey outline, the blurred blue press highlight, the cursor and the dashed guide
	 * paints, seeds the reference square and resets the shared close flag, so a new pen starts
	 * with an open shape.
	 */
	public Pen2( Style style ) {
		type = 1;
		
		this.style = style;
		
		circlePaint.setColor( Color.LTGRAY );
		circlePaint.setAlpha( 100 );
		circlePaint.setStyle( Paint.Style.STROKE );
		circlePaint.setStrokeWidth( 1 );
		
		pressedPaint.setColor( Color.BLUE );
		pressedPaint.setAlpha( 100 );
		pressedPaint.setStyle( Paint.Style.FILL );
		pressedPaint.setMaskFilter( new BlurMaskFilter( 10, BlurMaskFilter.Blur.NORMAL ) );
		
		cursor.setColor( Color.DKGRAY );
		cursor.setDither( true );
		cursor.setStrokeJoin( Join.ROUND );
		cursor.setStrokeCap( Cap.ROUND );
		cursor.setStrokeWidth( 1 );
		cursor.setShadowLayer( 1, 1, 1, Color.LTGRAY );
		
		dashedPaint.setColor( Color.LTGRAY );
		dashedPaint.setDither( true );
		dashedPaint.setStyle( Paint.Style.STROKE );
		dashedPaint.setStrokeJoin( Join.ROUND );
		dashedPaint.setStrokeCap( Cap.ROUND );
		dashedPaint.setStrokeWidth( 2 );
		DashPathEffect dash = new DashPathEffect( new float[]{ 5, 5, 5, 5 }, 1 );
		dashedPaint.setPathEffect( dash );
		
		mappedPoints = new LinkedList<Point>();
		mappedPoints.add(new Point(0, 0));
		mappedPoints.add(new Point(0, 100));
		mappedPoints.add(new Point(100, 100));
		mappedPoints.add(new Point(100, 0));
		
		close = false;
	}
	
	/**
	 * Decides what a new touch edits, in priority order: a button of the point menu, an existing
	 * point within 40 pixels, a curve within 40 pixels (split at the touch), and otherwise a newly
	 * appended anchor. Each branch ends with adjust set to the point onMove should drag, or with
	 * pressed set to a button.
	 */
	@Override
	public synchronized void onDown(float x, float y) {
		synchronized (points) {
			// Snapshot taken before any change so addPathToUndo can restore the list as it was at
			// touch-down.
			lastPoints = new LinkedList<Point>();
			for(Point p : points) {
				lastPoints.add(p.copy());
			}
			
			StrictManager.clear();
			added = false;
			handleBar = false;
			down = true;
			multi = false;
			transforming = false;
			prevX = x; prevY = y;
			
			adjust = null;
			
			if(showPointOps && focusPoint != null) {
				// Buttons are placed against the open path, the same path drawControls uses, so
				// hit positions match what is drawn.
				path = constructPath(points, false, false);
				Point del = getDeletePosition(focusPoint.x, focusPoint.y, path);
				Point bar = getCornerPosition(focusPoint.x, focusPoint.y, path);
				Point close = getClosePosition(focusPoint.x, focusPoint.y, path);
				if(dist(del.x, del.y, x, y) < TOUCH_SIZE * 2) {
					pressed = DELETE;
					return;
				}
				else if(controlType == MID_POINT && dist(bar.x, bar.y, x, y) < TOUCH_SIZE * 2) {
					pressed = FIRST;
					int index = points.indexOf(focusPoint);
					Point prev = null, next = null;
					if(index > 0) {
						prev = points.get(index - 1);
					}
					if(index < points.size()) {
						next = points.get(index + 1);
					}
					if(prev != null) {
						prev.x = focusPoint.x;
						prev.y = focusPoint.y;
						adjust = prev;
					}
					if(next != null) {
						next.x = focusPoint.x;
						next.y = focusPoint.y;
						adjust = next;
					}
					handleBar = true;
					showPointOps = false;
					focusPoint = null;
					inPoint = true;
					downX = x; downY = y;
					return;
				}
				else if(controlType != FIRST && dist(close.x, close.y, x, y) < TOUCH_SIZE * 2) {
					pressed = CLOSE;
					return;
				}
				else {
					pressed = NONE;
				}
			}
			else if(pressed != FIRST) {
				return;
			}
			
			float min = TOUCH_SIZE * 2;
			adjust = null;
			
			//Check to see if it's in any of the points
			for(int i = 0; i < points.size(); i++) {
				Point p = points.get(i);
				// (i + 1) % 3 equal to the start offset picks each incoming handle. The anchor
				// after it is tested first and skipped by i++, so when handles sit on their anchor
				// the anchor wins, because later points must be strictly closer. Example, open
				// list: i = 2 tests anchor 3, then handle 2, and the loop resumes at 4.
				if((i + 1) % 3 == (close ? 1 : 0)) {
					if(i + 1 < points.size()) {
						Point next = points.get(i + 1);
						float d = dist(next.x, next.y, x, y);
						if(d < min) {
							min = d;
							adjust = next;
						}
					}
					i++;
				}
				float d = dist(p.x, p.y, x, y);
				if(d < min) {
					min = d;
					adjust = p;
				}
			}
			
			if(adjust != null) {
				inPoint = true;
				downX = x; downY = y;
			}
			//Check to see if it's in any of the curves
			//If it is, then cut the curve at that spot
			else { 
				// Curves are tested only once there are at least two anchors, that is more than
				// three points.
				if(points.size() > 3) {
					float dist = TOUCH_SIZE * 2;
					int index = -1;
					
					CubicBezier closestCurve = null;
					// Segment i covers points i - 1 to i + 2 (anchor, two handles, anchor). With
					// the closing control at index 0 the first anchor moves to index 1, so
					// segments start at 2.
					int startIndex = close ? 2 : 1;
					Point p = new Point(x, y);
					for(int i = startIndex; i < points.size(); i+=3) {
						if(i + 2 < points.size()) {
							Point a = points.get(i - 1);
							Point b = points.get(i);
							Point c = points.get(i + 1);
							Point d = points.get(i + 2);
							CubicBezier curve = new CubicBezier(a.x, a.y, b.x, b.y, c.x, c.y, d.x, d.y);
							Point minPoint = curve.getClosestPoint(p, 5);
							if(minPoint != null) {
								float dm = dist(x, y, minPoint.x, minPoint.y);
								if(dm < dist) {
									dist = dm;
									closestCurve = curve;
									index = i;
								}
							}
						}
					}
					
					// The closing curve runs from the last anchor (size - 2) through its outgoing
					// handle and the control at index 0 to the first anchor at index 1. If it is
					// nearer than every open segment it is cut instead, and splitClose then blocks
					// the second split even when cut returns a single curve.
					boolean splitClose = false;
					if(close) {
						int size = points.size();
						Point a = points.get(size - 2);
						Point b = points.get(size - 1);
						Point c = points.get(0);
						Point d = points.get(1);
						CubicBezier curve = new CubicBezier(a.x, a.y, b.x, b.y, c.x, c.y, d.x, d.y);
						Point minPoint = curve.getClosestPoint(p, 5);
						if(minPoint != null) {
							float dm = dist(x, y, minPoint.x, minPoint.y);
							if(dm < dist) {
								List<CubicBezier> curves = curve.cut(p);
								if(curves.size() > 1) {
									CubicBezier curve1 = curves.get(0);
									CubicBezier curve2 = curves.get(1);
									//Adjust close curve now that the start point is the split point
									points.remove(0);
									points.remove(points.size() - 1);
									points.add(new Point(curve1.x2, curve1.y2));
									points.add(new Point(curve1.x3, curve1.y3));
									Point pa = new Point(curve1.x4, curve1.y4);
									adjust = pa;
									points.add(pa);
									points.add(new Point(curve2.x2, curve2.y2));
									points.add(0, new Point(curve2.x3, curve2.y3));
								}
								splitClose = true;
							}
						}
					}
					// Each insert at index pushes the earlier ones to the right, so after the
					// segment's two handles are removed the list reads a, curve1's handles, the
					// new anchor, curve2's handles, d. This adds three points and keeps the
					// layout.
					if(!splitClose && closestCurve != null && index != -1) {
						List<CubicBezier> curves = closestCurve.cut(p);
						if(curves.size() > 1) {
							CubicBezier curve1 = curves.get(0);
							CubicBezier curve2 = curves.get(1);
							points.remove(index);
							points.remove(index);
							points.add(index, new Point(curve2.x3, curve2.y3));
							points.add(index, new Point(curve2.x2, curve2.y2));
							Point pa = new Point(curve1.x4, curve1.y4);
							adjust = pa;
							points.add(index, pa);
							points.add(index, new Point(curve1.x3, curve1.y3));
							points.add(index, new Point(curve1.x2, curve1.y2));
						}
					}
					
				}
			}
			
			// Nothing was hit, so an anchor is appended at the touch. The first anchor brings only
			// its outgoing handle (two points); later ones bring incoming handle, anchor and
			// outgoing handle, all stacked on the touch point.
			if(adjust == null) {
				added = true;
				if(points.isEmpty()) {
					Point a = new Point(x, y);
					Point b = new Point(x, y);
					points.add(a);
					points.add(b);
					// In smooth mode (read from Pen.smooth) the outgoing handle is dragged,
					// pulling the handles out; otherwise the anchor itself is dragged with its
					// handles, leaving a corner.
					if(Pen.smooth) {
						adjust = b;
					}
					else {
						adjust = a;
					}
				}
				else {
					Point a = new Point(x, y);
					Point b = new Point(x, y);
					Point c = new Point(x, y);
					points.add(a);
					points.add(b);
					points.add(c);
					// Dragging c reaches the outgoing-handle case of onMove with handleBar set, so
					// a is kept on the line through c and b at c's distance from b.
					if(Pen.smooth) {
						adjust = c;
						handleBar = true;
					}
					else {
						adjust = b;
					}
				}
				
				if(!points.isEmpty()) {
					focusPoint = points.get(points.size() - 1);
				}
			}
			if(!points.isEmpty() && adjust == null) {
				Hand.onDown(x, y);
				transforming = true;
			}
		}
	}
	
	/**
	 * Applies the finger position to whatever onDown chose: it pans through Hand, watches a
	 * pressed menu button, or drags adjust. A drag starts only once the finger has left the
	 * TOUCH_SIZE circle around the down point, and each case moves neighbouring points so every
	 * handle pair stays tied to its anchor.
	 */
	@Override
	public synchronized void onMove(float x, float y) {
		synchronized (points) {
			// With no points, a move longer than 20 pixels seeds a single point at the down
			// position, resets the reference square and records undo.
			if(points.isEmpty()) {
				if(dist(x, y, downX, downY) > TOUCH_SIZE) {
					mappedPoints = new LinkedList<Point>();
					mappedPoints.add(new Point(0, 0));
					mappedPoints.add(new Point(0, 100));
					mappedPoints.add(new Point(100, 100));
					mappedPoints.add(new Point(100, 0));
					points.add(new Point(downX, downY));
					controlType = LAST;
					addPathToUndo();
					showPointOps = false;
				}
				prevX = x;
				prevY = y;
			}
			else {
				if(transforming) {
					Hand.onMove(x, y);
				}
				else {
					// A pressed button stays pressed only while the finger remains within 40
					// pixels of it; moving away sets pressed to NONE, so onUp does nothing.
					if(focusPoint != null && showPointOps) {
						if(pressed == DELETE) {
							Point del = getDeletePosition(focusPoint.x, focusPoint.y, path);
							if(dist(del.x, del.y, x, y) > TOUCH_SIZE * 2) {
								pressed = NONE;
							}
							return;
						}
						else if(pressed == CLOSE) {
							Point close = getClosePosition(focusPoint.x, focusPoint.y, path);
							if(dist(close.x, close.y, x, y) > TOUCH_SIZE * 2) {
								pressed = NONE;
							}
							return;
						}
					}
					
					prevX = x;
					prevY = y;
					if(adjust != null) {
						if(inPoint && dist(x, y, downX, downY) > TOUCH_SIZE) {
							inPoint = false;
						}
						if(!inPoint) {
							// dx, dy is the offset from the dragged point to the finger, so the
							// point jumps onto the finger and its neighbours shift by the same
							// amount. Example: an anchor at (100, 100) with the finger at (110,
							// 95) gives dx = 10 and dy = -5, and both of its handles move by that.
							int startIndex = close ? 1 : 0;
							float dx = x - adjust.x;
							float dy = y - adjust.y;
							int index = points.indexOf(adjust);
							if(index == -1) {
								return;
							}
							else if(index == startIndex) {
								Debugger.print("START POINT");
								adjust.x += dx;
								adjust.y += dy;
								if(index + 1 < points.size()) {
									Point next = points.get(index + 1);
									next.x += dx;
									next.y += dy;
								}
								if(startIndex > 0) {
									Point prev = points.get(index - 1);
									prev.x += dx;
									prev.y += dy;
								}
							}
							else if(index == startIndex + 1) {
								Debugger.print("SECOND POINT");
								if(close) {
									Debugger.print("AFTER MID POINT");
									Point pivot = points.get(index - 1);
									Point prev = points.get(index - 2);
									float prevAngle = new Line(adjust, pivot).getAngle();
									adjust.x += dx;
									adjust.y += dy;
									Line cb = new Line(adjust, pivot);
									float da = cb.getAngle() - prevAngle;
									Line ba = new Line(pivot, prev);
									float angle = ba.getAngle() + da;
									float r = ba.getLength();
									// The opposite handle is set along cb's angle from the pivot.
									// With handleBar, the added PI and the negated length cancel,
									// because cos(a + PI) = -cos a, so it lands at the dragged
									// handle's length (for example 30); without handleBar it keeps
									// its own length ba.
									angle = (float) (cb.getAngle() + (handleBar ? Math.PI : 0));
									if(handleBar) {
										r = -cb.getLength();
									}
									prev.x = (float) (pivot.x + r * Math.cos(angle));
									prev.y = (float) (pivot.y + r * Math.sin(angle));
								}
								else {
									adjust.x += dx;
									adjust.y += dy;
								}
							}
							else if(index % 3 == startIndex) {
								Debugger.print("MID POINT");
								if(index > 0) {
									Point prev = points.get(index - 1);
									prev.x += dx;
									prev.y += dy;
								}
								adjust.x += dx;
								adjust.y += dy;
								if(index + 1 < points.size()) {
									Point next = points.get(index + 1);
									next.x += dx;
									next.y += dy;
								}
							}
							else if((index + 1) % 3 == startIndex && index + 2 < points.size()) {
								Debugger.print("BEFORE MID POINT");
								Point pivot = points.get(index + 1);
								Point next = points.get(index + 2);
								float prevAngle = new Line(adjust, pivot).getAngle();
								adjust.x += dx;
								adjust.y += dy;
								Line ab = new Line(adjust, pivot);
								float da = ab.getAngle() - prevAngle;
								Line bc = new Line(pivot, next);
								float angle = bc.getAngle() + da;
								float r = bc.getLength();
								angle = (float) (ab.getAngle() + (handleBar ? Math.PI : 0));
								if(handleBar) {
									r = -ab.getLength();
								}
								next.x = (float) (pivot.x + r * Math.cos(angle));
								next.y = (float) (pivot.y + r * Math.sin(angle));
							}
							else if((index - 1) % 3 == startIndex && index - 2 >= 0) {
								Debugger.print("AFTER MID POINT");
								Point pivot = points.get(index - 1);
								Point prev = points.get(index - 2);
								float prevAngle = new Line(adjust, pivot).getAngle();
								adjust.x += dx;
								adjust.y += dy;
								Line cb = new Line(adjust, pivot);
								float da = cb.getAngle() - prevAngle;
								Line ba = new Line(pivot, prev);
								float angle = ba.getAngle() + da;
								float r = ba.getLength();
								angle = (float) (cb.getAngle() + (handleBar ? Math.PI : 0));
								if(handleBar) {
									r = -cb.getLength();
								}
								prev.x = (float) (pivot.x + r * Math.cos(angle));
								prev.y = (float) (pivot.y + r * Math.sin(angle));
							}
							else {
								adjust.x = x;
								adjust.y = y;
							}
						}
					}
					else if(points.size() > 1){
						Point start = points.get(0);
						if(dist(start.x, start.y, x, y) < TOUCH_SIZE * 2) {
							prevX = (int) start.x;
							prevY = (int) start.y;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Finishes the gesture. It ends a pan, turns a tap on a point into a selection, applies a
	 * pressed delete or close button, or seeds the first point from a plain tap, then stores the
	 * result in StrictManager. Unless a point was selected, the last point becomes the focus with
	 * controlType LAST. Returns null.
	 */
	@Override
	public synchronized Stroke onUp() {
		synchronized (points) {
			boolean handled = false;
			PaintManager.create();
			
			if(transforming) {
				Hand.onUp();
			}
			else if(adjust != null) {
				// Any touch that picked a point records undo, including a tap that moved nothing.
				addPathToUndo();
				if(inPoint) {
					focusPoint = adjust;
					showPointOps = true;
					handled = true;
					// Example: in an open list of 8 points, index 0 is FIRST, 7 is LAST, 3 and 6
					// (i % 3 == 0) are CLOSE, that is anchors, and 1, 2, 4 and 5 are MID_CONTROL.
					int i = points.indexOf(focusPoint);
					if(i == 0) {
						controlType = FIRST;
					}
					else if(i == points.size() - 1) {
						controlType = LAST;
					}
					else if(i % 3 == (close ? 1 : 0)) {
						controlType = CLOSE;
					}
					else {
						controlType = MID_CONTROL;
					}
				}
			}
			else if(!points.isEmpty() && focusPoint != null && showPointOps) {
				if(pressed == DELETE) {
					if(points.size() == 1) {
						points.clear();
					}
					else if(controlType == CLOSE) {
						int index = points.indexOf(focusPoint);
						Point prev = null, next = null;
						if(index > 0) {
							prev = points.get(index - 1);
						}
						if(index < points.size() - 1) {
							next = points.get(index + 1);
						}
						if(prev != null) {
							index--;
						}
						points.remove(index);
						if(prev != null) {
							points.remove(index);
						}
						if(next != null) {
							points.remove(index);
						}
					}
					else if(controlType == MID_CONTROL || controlType == LAST) {
						int startIndex = close ? 1 : 0;
						int index = points.indexOf(focusPoint);
						if((index + 1) % 3 == startIndex) {
							if(index + 1 < points.size()) {
								Point pivot = points.get(index + 1);
								focusPoint.x = pivot.x;
								focusPoint.y = pivot.y;
							}
						}
						else if((index - 1) % 3 == startIndex) {
							if(index - 1 < points.size()) {
								Point pivot = points.get(index - 1);
								// A final outgoing handle that already sits on its anchor removes
								// the last incoming handle, anchor and outgoing handle together,
								// dropping the last segment.
								if(controlType == LAST && focusPoint.x == pivot.x && focusPoint.y == pivot.y) {
									if(!points.isEmpty()) {
										points.remove(points.size() - 1);
									}
									if(!points.isEmpty()) {
										points.remove(points.size() - 1);
									}
									if(!points.isEmpty()) {
										points.remove(points.size() - 1);
									}
								}
								else {
									focusPoint.x = pivot.x;
									focusPoint.y = pivot.y;
								}
							}
						}
					}
					pressed = NONE;
					addPathToUndo();
				}
				else if(pressed == CLOSE) {
					if(controlType == MID_CONTROL || controlType == CLOSE) {
						
					}
					else if(close) {
						if(!points.isEmpty()) {
							points.remove(0);
							close = false;
						}
					}
					else {
						Point smoothClose = getMissingControlForSmoothClose();
						if(smoothClose != null) {
							points.add(0, smoothClose);
							close = true;
						}
					}
					pressed = NONE;
					addPathToUndo();
				}
			}
			else if(!multi && points.isEmpty()) {
				//No points so create a line
				mappedPoints = new LinkedList<Point>();
				mappedPoints.add(new Point(0, 0));
				mappedPoints.add(new Point(0, 100));
				mappedPoints.add(new Point(100, 100));
				mappedPoints.add(new Point(100, 0));
				points.add(new Point(prevX, prevY));
				controlType = LAST;
				addPathToUndo();
			}
			
			// StrictManager is refreshed after each onUp with the open path, a view-space stroke
			// and the points.
			StrictManager.path = constructPath(points, false, false);
			StrictManager.add(getNormalStroke());
			StrictManager.addPoints(points);
			
			if(!handled) {
				if(!points.isEmpty()) {
					focusPoint = points.get(points.size() - 1);
					controlType = LAST;
					showPointOps = true;
				}
				else {
					controlType = FIRST;
				}
			}
			down = false;
		}
		return null;
	}
	
	/**
	 * Records one undo action between the points at touch-down (lastPoints) and the current ones.
	 * Points, lastPoints and the reference quad are copied, so later edits cannot change the
	 * snapshot. On redo or undo the saved points are copied back, moved by setPolyToPoly from the
	 * saved quad to the current one, and the path, StrictManager and view are rebuilt. Example:
	 * after a pan of 10 pixels to the right, the quad (0,0)-(100,100) has become (10,0)-(110,100),
	 * so restored points shift 10 to the right.
	 */
	private void addPathToUndo() {
		final PathTracer lastPath = new PathTracer();
		lastPath.set(constructPath(lastPoints, false, false));
		final PathTracer newPath = new PathTracer();
		newPath.set(path);
		
		List<Point> lockedPoints = new LinkedList<Point>();
		for(Point p : mappedPoints) {
			lockedPoints.add(new Point(p.x, p.y));
		}
		
		List<Point> lockedPts = new LinkedList<Point>();
		for(Point p : points) {
			lockedPts.add(new Point(p.x, p.y));
		}
		
		final List<Point> lockedLastPts = new LinkedList<Point>();
		for(Point p : lastPoints) {
			lockedLastPts.add(new Point(p.x, p.y));
		}
		
		final List<Point> lockedPoints_c = lockedPoints;
		final List<Point> lockedPts_c = lockedPts;
		ActionManager.add(new Action(1) {
			@Override
			public void redo() {
				showPointOps = false;
				focusPoint = null;
				
				points = new LinkedList<Point>();
				for(Point p : lockedPts_c) {
					points.add(p.copy());
				}
				
				PathTracer myPath = new PathTracer();
				myPath.set(newPath);
				// Four point pairs fix a full perspective mapping; both lists hold the four
				// corners, because mappedPoints is only ever built with four points.
				if(!mappedPoints.isEmpty() && !lockedPoints_c.isEmpty()) {
					float[] ma = {lockedPoints_c.get(0).x, lockedPoints_c.get(0).y, 
									lockedPoints_c.get(1).x, lockedPoints_c.get(1).y, 
									lockedPoints_c.get(2).x, lockedPoints_c.get(2).y, 
									lockedPoints_c.get(3).x, lockedPoints_c.get(3).y};
					float[] mb = {mappedPoints.get(0).x, mappedPoints.get(0).y, 
									mappedPoints.get(1).x, mappedPoints.get(1).y, 
									mappedPoints.get(2).x, mappedPoints.get(2).y, 
									mappedPoints.get(3).x, mappedPoints.get(3).y};
					Matrix m = new Matrix();
					m.setPolyToPoly(ma, 0, mb, 0, 4);
					myPath.transform(m);
					for(Point p : points) {
						p.transform(m);
					}
				}
				path.set(myPath);
				StrictManager.clear();
				StrictManager.path = constructPath(points, false, false);
				StrictManager.add(getNormalStroke());
				StrictManager.addPoints(points);
				DesignMainView.redraw();
			}
			@Override
			public void undo() {
				showPointOps = false;
				focusPoint = null;
				
				points = new LinkedList<Point>();
				for(Point p : lockedLastPts) {
					points.add(p.copy());
				}
				
				PathTracer myPath = new PathTracer();
				myPath.set(lastPath);
				if(!mappedPoints.isEmpty() && !lockedPoints_c.isEmpty()) {
					float[] ma = {lockedPoints_c.get(0).x, lockedPoints_c.get(0).y, 
									lockedPoints_c.get(1).x, lockedPoints_c.get(1).y, 
									lockedPoints_c.get(2).x, lockedPoints_c.get(2).y, 
									lockedPoints_c.get(3).x, lockedPoints_c.get(3).y};
					float[] mb = {mappedPoints.get(0).x, mappedPoints.get(0).y, 
									mappedPoints.get(1).x, mappedPoints.get(1).y, 
									mappedPoints.get(2).x, mappedPoints.get(2).y, 
									mappedPoints.get(3).x, mappedPoints.get(3).y};
					Matrix m = new Matrix();
					m.setPolyToPoly(ma, 0, mb, 0, 4);
					myPath.transform(m);
					for(Point p : points) {
						p.transform(m);
					}
				}
				path.set(myPath);
				StrictManager.clear();
				StrictManager.path = constructPath(points, false, false);
				StrictManager.add(getNormalStroke());
				StrictManager.addPoints(points);
				DesignMainView.redraw();
			}
		});
	}
	
	/**
	 * A second finger turns the gesture into a pan or zoom through Hand and takes back an anchor
	 * this gesture appended: three points, or both points when it was the first anchor.
	 */
	@Override
	public synchronized void onMultiDown(float x1, float y1, float x2, float y2) {
		synchronized (points) {
			multi = true;
			down = false;
			transforming = true;
			showPointOps = false;
			adjust = null;
			
			if(added) {
				if(points.size() > 2) {
					for(int i = 0; i < 3; i++) points.remove(points.size() - 1);
				}
				else if(points.size() == 2){
					points.clear();
				}
			}
			
			Hand.onMultiDown(x1, y1, x2, y2);
		}
	}
	
	@Override
	public void onMultiMove(float x1, float y1, float x2, float y2) {
		Hand.onMultiMove(x1, y1, x2, y2);
	}
	
	/**
	 * Rebuilds paints and refreshes StrictManager once the pinch ends.
	 */
	@Override
	public void onMultiUp() {
		Hand.onMultiUp();
		PaintManager.create();
		StrictManager.path = constructPath(points, false, false);
		StrictManager.add(getNormalStroke());
		StrictManager.addPoints(points);
	}
	
	/**
	 * Draws the styled path (closed when close is set) and, when index is 0, the edit overlay: the
	 * skeleton, a guide line from the last anchor to its trailing handle, the highlight under a
	 * held menu button, and the knobs and menu from drawControls. The overlay uses the open path,
	 * so button positions match onDown.
	 */
	@Override
	public synchronized void draw(Canvas canvas) {
		synchronized (points) {
			PathTracer pt = constructPath(points, down, close);
			
			StyleManager.style.drawPath(canvas, pt);
			
			if(index == 0) {
				pt.drawSkeleton( canvas );
				
				if(points.size() >= 2) {
					Point a = points.get(points.size() - 2);
					Point b = points.get(points.size() - 1);
					canvas.drawLine(a.x, a.y, b.x, b.y, GuideLines.paint);
				}
				
				PathTracer path = constructPath(points, down, false);
				
				if(adjust == null && index == 0) {
					if(focusPoint != null && showPointOps) {
						Point del = null;
						switch (pressed) {
						case DELETE:
							del = getDeletePosition(focusPoint.x, focusPoint.y, path);
							canvas.drawCircle(del.x, del.y, TOUCH_SIZE, pressedPaint);
							break;
						case CLOSE:
							Point close = getClosePosition(focusPoint.x, focusPoint.y, path);
							canvas.drawCircle(close.x, close.y, TOUCH_SIZE, pressedPaint);
							break;
						}
					}
				}

				if(index == 0) drawControls(canvas, path, points);
			}
		}
	}
	
	/**
	 * Returns a Pen built on a copy of this brush's style.
	 */
	@Override
	public Brush copy() {
		final Style s = new Style();
		s.set(style);
		return new Pen( s );
	}

	/**
	 * Clears the edit state for the next shape and resets the shared close flag to open.
	 */
	@Override
	public void destroy() {
		adjust = null;
		attributes.reset();
		path.reset();
		points.clear();
		close = false;
	}

	@Override
	public void redraw(Canvas canvas, Attributes attributes) {
		attributes.style.drawPath( canvas, attributes.path);
	}

	/**
	 * Builds the committed stroke in world coordinates. Points and path are mapped through the
	 * camera's reverse matrix, a path whose start equals its end is closed, and the style is
	 * transformed by 1 / BrushManager.sizeMul; for example, a sizeMul of 2 passes 0.5.
	 */
	@Override
	public Stroke getStroke() {
		List<Point> tPoints = new LinkedList<Point>();
		for(Point p : points) {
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
		if(start != null && end != null && start.x == end.x && start.y == end.y) {
			path.close();
		}
		attributes.path = Camera.applyReverseMatrix(path);
		attributes.style.set(StyleManager.style);
		attributes.style.transform(1f / BrushManager.sizeMul);
		return new Stroke(copy(), attributes );
	}
	
	/**
	 * Same as getStroke but kept in view coordinates and unscaled; used for StrictManager.
	 */
	private Stroke getNormalStroke() {
		Attributes attributes = this.attributes.copy();
		PathTracer path = new PathTracer();
		path.set(constructPath(points, false, close));
		Point start = path.getStartPoint();
		Point end = path.getEndPoint(true);
		if(start != null && end != null && start.x == end.x && start.y == end.y) {
			path.close();
		}
		attributes.path = path;
		attributes.style.set(StyleManager.style);
		return new Stroke(copy(), attributes );
	}
	
	public void drawCursor(Canvas canvas, int x2, int y2) {
	}


	@Override
	public String toString() {
		return "1";
	}
	
	@Override
	public void createFromString( String string ) {
		
	}
	
	@Override
	public void save(BufferedWriter buf, Attributes attributes) throws IOException {
		
	}

	/**
	 * Moving the reference quad together with the points keeps the undo remapping in step with the
	 * view.
	 */
	@Override
	public synchronized void transform(Matrix matrix) {
		synchronized (points) {
			for(Point point : points) {
				point.transform(matrix);
			}
			for(Point point : mappedPoints) {
				point.transform(matrix);
			}
			PaintManager.create();
		}
	}
	
	/**
	 * Walks the layout: moveTo the first anchor (index 1 when closed), then one cubicTo per
	 * complete triple; an incomplete trailing triple, such as the lone outgoing handle, is
	 * skipped. With close set, a final cubic runs from the last anchor through the last point and
	 * index 0 to the first anchor, and the contour is closed. Example: 5 open points give moveTo
	 * p0 and cubicTo(p1, p2, p3), leaving p4 out.
	 */
	public synchronized PathTracer constructPath(List<Point> points, boolean addCurrent, boolean close) {
		synchronized (points) {
			PathTracer path = new PathTracer();
			if(!points.isEmpty()) {
				int startIndex = close ? 1 : 0;
				if(startIndex < points.size()) {
					Point a = points.get(startIndex);
					path.moveTo(a.x, a.y);
					for(int i = startIndex + 1; i < points.size(); i += 3) {
						if(i + 2 < points.size()) {
							Point control1 = points.get(i);
							Point control2 = points.get(i + 1);
							Point endPoint = points.get(i + 2);
							path.cubicTo(control1.x, control1.y, control2.x, control2.y, endPoint.x, endPoint.y);
						}
					}
					if(close) {
						Point start = points.get(1);
						Point end = points.get(points.size() - 1);
						Point control = points.get(0);
						path.cubicTo(end.x, end.y, control.x, control.y, start.x, start.y);
						path.close();
					}
				}
			}
			return path;
		}
	}
	
	/**
	 * Computes the closing control for an open list of more than two points. It sits at the same
	 * distance from the first anchor as that anchor's outgoing handle, along the line's angle with
	 * the radius negated, and closing inserts it at index 0.
	 */
	private synchronized Point getMissingControlForSmoothClose() {
		synchronized (points) {
			Point missingPoint = null;
			if(points.size() > 2) {
				Point start = points.get(0);
				Point second = points.get(1);
				Line line = new Line(start, second);
				float r = -line.getLength();
				float angle = line.getAngle();
				missingPoint = new Point((float) (start.x + r * Math.cos(angle)), (float) (start.y + r * Math.sin(angle)));
			}
			return missingPoint;
		}
	}

	/**
	 * Draws the edit overlay for any point list. It draws dashed 40-pixel tangent guides at both
	 * path ends, a dashed chord from end to start while open, 40-pixel rings at both ends and a
	 * knob at every point. For a focused point it adds a 60-pixel ring with its delete button,
	 * plus the corner button for anchors or the close/unclose button for the last point.
	 */
	public static synchronized void drawControls(Canvas canvas, PathTracer path, List<Point> points) {
		synchronized (points) {
			if(!points.isEmpty()) {
				if(!path.isEmpty()) {
					float sa = getStartAngle(path);
					float ea = getEndAngle(path);
					Point start = getStartPoint(path);
					Point end = getEndPoint(path);
					float d = 40;
					Line startLine = new Line(start.x, start.y, (float) (start.x + Math.cos(sa) * d), (float) (start.y + Math.sin(sa) * d));
					Line endLine = new Line(end.x, end.y, (float) (end.x + Math.cos(ea) * d), (float) (end.y + Math.sin(ea) * d));
					canvas.drawLine(startLine.x1, startLine.y1, startLine.x2, startLine.y2, dashedPaint);
					canvas.drawLine(endLine.x1, endLine.y1, endLine.x2, endLine.y2, dashedPaint);
					if(!close) {
						canvas.drawLine(end.x, end.y, start.x, start.y, dashedPaint); 
					}
					canvas.drawCircle(start.x, start.y, 40, GuideLines.paint);
					canvas.drawCircle(end.x, end.y, 40, GuideLines.paint);
				}
				
				for(Point p : points) {
					canvas.save();
					canvas.translate(p.x, p.y);
					Container.getKnob().draw(canvas);
					canvas.restore();
				}
				
				if(showPointOps) {
					if(focusPoint != null) {
						Point focusPoint = new Point(Pen2.focusPoint.x, Pen2.focusPoint.y);
						canvas.drawCircle(focusPoint.x, focusPoint.y, 60, GuideLines.paint);
						Point del = getDeletePosition(focusPoint.x, focusPoint.y, path);
						Drawable control = Container.res.getDrawable(R.drawable.close_control);
						control.setBounds(-20, -20, 20, 20);
						canvas.save();
						canvas.translate(del.x, del.y);
						control.draw(canvas);
						canvas.restore();
						if(controlType == MID_POINT) {
							Point corner = getCornerPosition(focusPoint.x, focusPoint.y, path);
							control = Container.res.getDrawable(R.drawable.convert_curve_control);
							control.setBounds(-20, -20, 20, 20);
							canvas.save();
							canvas.translate(corner.x, corner.y);
							control.draw(canvas);
							canvas.restore();
						}
						else if(controlType == LAST) {
							float angle = getPointAngle(path);
							float da = (float) Math.toDegrees(angle);
							Drawable next = Container.res.getDrawable(R.drawable.control_next);
							next.setBounds(-20, -20, 20, 20);
							Point close = getClosePosition(focusPoint.x, focusPoint.y, path);
							Drawable control1 = Container.res.getDrawable(Pen2.close ? R.drawable.control_close : R.drawable.control_unclose);
							control1.setBounds(-20, -20, 20, 20);
							canvas.save();
							canvas.translate(close.x, close.y);
							control1.draw(canvas);
							canvas.restore();
						}
					}
				}
			}
		}
	}

	/**
	 * The corner button sits 60 pixels from the point at the focus angle minus a quarter turn,
	 * while delete uses plus a quarter turn, so the two face each other across the point. Example:
	 * with angle 0 the corner is at (x, y - 60).
	 */
	public static Point getCornerPosition(float x, float y, PathTracer path) {
		float angle = getPointAngle(path) + (float) (Math.PI / -2.0);
		return new Point((float) (x + Math.cos(angle) * 60), (float) (y + Math.sin(angle) * 60));
	}
	
	/**
	 * For the last point, the close button goes 60 pixels from the path start toward the focus
	 * point, provided that spot is more than 40 pixels from the delete button and more than 60
	 * from the point; otherwise it takes the corner position.
	 */
	public static Point getClosePosition(float x, float y, PathTracer path) {
		if(controlType == LAST && !path.isEmpty()) {
			Point start = getStartPoint(path);
			Point del = getDeletePosition(x, y, path);
			Line line = new Line(start.x, start.y, x, y);
			float angle = line.getAngle();
			Point p = new Point((float) (start.x + Math.cos(angle) * 60), (float) (start.y + Math.sin(angle) * 60));
			if(dist(del.x, del.y, p.x, p.y) > TOUCH_SIZE * 2 && dist(x, y, p.x, p.y) > 60) {
				return p;
			}
		}
		float angle = getPointAngle(path) + (float) (Math.PI / -2.0);
		return new Point((float) (x + Math.cos(angle) * 60), (float) (y + Math.sin(angle) * 60));
	}

	/**
	 * Example: a focus point at (200, 300) with angle 0 gets its delete button at (200, 360).
	 */
	public static Point getDeletePosition(float x, float y, PathTracer path) {
		float angle = getPointAngle(path) + (float) (Math.PI / 2.0);
		return new Point((float) (x + Math.cos(angle) * 60), (float) (y + Math.sin(angle) * 60));
	}
	
	/**
	 * Only the last point uses a real angle, the path's end tangent, so its buttons turn with the
	 * curve; every other point uses 0.
	 */
	private static float getPointAngle(PathTracer path) {
		float angle = 0;
		if(controlType == FIRST || controlType == CLOSE || controlType == MID_CONTROL) {
			angle = 0;
		}
		else if(controlType == LAST) {
			angle = getEndAngle(path);
		}
		return angle;
	}
	
	/**
	 * Tangent at length 0, turned half a turn so the start guide is drawn opposite the start
	 * tangent.
	 */
	private static float getStartAngle(PathTracer path) {
		PathMeasure pm = new PathMeasure(path, false);
		float[] tan = new float[2];
		pm.getPosTan(0, null, tan);
		Line line = new Line(0, 0, tan[0] * 1000, tan[1] * 1000);
		return (float) (line.getAngle() + Math.PI);
	}
	
	private static float getEndAngle(PathTracer path) {
		PathMeasure pm = new PathMeasure(path, false);
		float[] tan = new float[2];
		pm.getPosTan(pm.getLength(), null, tan);
		Line line = new Line(0, 0, tan[0] * 1000, tan[1] * 1000);
		return line.getAngle();
	}
	
	private static Point getStartPoint(PathTracer path) {
		PathMeasure pm = new PathMeasure(path, false);
		float[] pos = new float[2];
		pm.getPosTan(0, pos, null);
		return new Point(pos[0], pos[1]);
	}
	
	private static Point getEndPoint(PathTracer path) {
		PathMeasure pm = new PathMeasure(path, false);
		float[] pos = new float[2];
		pm.getPosTan(pm.getLength(), pos, null);
		return new Point(pos[0], pos[1]);
	}
	
	private static float dist(float x1, float y1, float x2, float y2) {
		return (float) Math.sqrt( Math.pow( x1 - x2, 2 ) + Math.pow( y1 - y2, 2 ) );
	}
	
	/**
	 * Adds Cap and Join rows at the top of the brush attribute table. Each spinner's position is
	 * written straight into PaintManager as the cap or join index, then paints are rebuilt and the
	 * preview is redrawn. The orders are None, Round, Square for cap and Bevel, Miter, Round for
	 * join.
	 */
	@Override
	public void setupDialog( View brushDialog, final StrokePreview strokeView ) {
			
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( brushDialog.getContext() );
		
		int rowIndex = 0;
		
		TableRow.LayoutParams lp1 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		lp1.span = 2;
		
		TableRow row3 = new TableRow( brushDialog.getContext() );
		TextView capLabel = new TextView( brushDialog.getContext() );
		capLabel.setText( "Cap" );
		capLabel.setTextSize( TypedValue.COMPLEX_UNIT_PT, 6 );
		row3.addView( capLabel );
		final Spinner capType = new Spinner( brushDialog.getContext() );
		ArrayAdapter<CharSequence> capTypes = new ArrayAdapter(brushDialog.getContext(),
		        android.R.layout.simple_spinner_item, new String[]{ "None","Round", "Square" });
		capTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		capType.setAdapter( capTypes );
		capType.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected( AdapterView<?> arg0, View arg1, int selectedIndex, long arg3 ) {
				PaintManager.cap = selectedIndex;
				PaintManager.create();
				
				strokeView.invalidate();
			}
			@Override
			public void onNothingSelected( AdapterView<?> arg0 ) { }
		});
		capType.setSelection( PaintManager.cap );
		row3.addView( capType );
		TableLayout tb = ((TableLayout)brushDialog.findViewById( R.id.brush_attributes_table ));
		// rowIndex places the two rows at positions 0 and 1, ahead of any rows already in the
		// table.
		tb.addView( row3, rowIndex++ );
		
		TableRow row5 = new TableRow( brushDialog.getContext() );
		TextView joinLabel = new TextView( brushDialog.getContext() );
		joinLabel.setText( "Join" );
		joinLabel.setTextSize( TypedValue.COMPLEX_UNIT_PT, 6 );
		row5.addView( joinLabel );
		final Spinner joinType = new Spinner( brushDialog.getContext() );
		ArrayAdapter<CharSequence> joinTypes = new ArrayAdapter(brushDialog.getContext(),
		        android.R.layout.simple_spinner_item, new String[]{ "Bevel","Miter", "Round" });
		joinTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		joinType.setAdapter( joinTypes );
		joinType.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected( AdapterView<?> arg0, View arg1, int selectedIndex, long arg3 ) {
				PaintManager.join = selectedIndex;
				PaintManager.create();
				
				strokeView.invalidate();
			}
			@Override
			public void onNothingSelected( AdapterView<?> arg0 ) { }
		});
		joinType.setSelection( PaintManager.join );
		row5.addView( joinType );
		tb.addView( row5, rowIndex++ );
	}
	
	/**
	 * Saves the base brush settings under the PEN key, then the cap index under
	 * PREF_PEN_CAP_PRESET_ followed by the preset number.
	 */
	@Override
	public void save( SharedPreferences sharedPref ) {
		PREF_KEY = "PEN";
		
		super.save( sharedPref );
		
		SharedPreferences.Editor editor = sharedPref.edit();
		
		editor.putInt( PREF_PEN_CAP + "_PRESET_"+preset, PaintManager.cap );
		
		editor.commit();
	}

	/**
	 * Sets the PEN key and the size and opacity defaults (10 and 255) before the base load, then
	 * reads the preset's cap, falling back to 1 (Round).
	 */
	@Override
	public void load( SharedPreferences sharedPref ) {		
		PREF_KEY = "PEN";
		DEFAULT_SIZE = 10f;
		DEFAULT_OPACITY = 255;
		
		super.load( sharedPref );
		
		PaintManager.cap = sharedPref.getInt( PREF_PEN_CAP + "_PRESET_"+preset, DEFAULT_PEN_CAP );
	}
	
}
