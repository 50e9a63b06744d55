/*
 * Polygon brush whose vertices live in points: each lift appends a vertex at the last touch
 * position, a touch within 40 px of a vertex grabs that vertex for dragging, and a touch near an
 * edge inserts a vertex there. If a touch on an existing polygon is held for one second without
 * moving more than 20 px, a timer task sets close. The next onUp then closes the outline, returns
 * it as the finished Stroke and clears the brush. Other lifts rebuild myPath, either straight or
 * smoothed by smoothPoly, hand an interim stroke and the vertices to StrictManager, and return
 * null. The static longTimer is shared by every instance.
 */
package com.dalvetec.design.brushes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

import com.dalvetec.design.Attributes;
import com.dalvetec.design.Camera;
import com.dalvetec.design.Container;
import com.dalvetec.design.PathTracer;
import com.dalvetec.design.StrictManager;
import com.dalvetec.design.Stroke;
import com.dalvetec.design.Style;
import com.dalvetec.design.views.StrokePreview;
import com.dalvetec.infinitestudio.interpolators.AccelInterpolator;
import com.dalvetec.infinitestudio.interpolators.Interpolator;

import custom.utils.Line;
import custom.utils.Point;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class StrictPoly extends Brush {

	/**
	 * A cancelled java.util.Timer rejects new tasks, so every cancel below is followed by a fresh
	 * Timer.
	 */
	private static Timer longTimer = new Timer();

	Paint dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Moving farther than this from touch-down cancels the long press; twice this value (40 px) is
	 * the hit radius for vertices and edges.
	 */
	private static final int TOUCH_SIZE = 20;
	PathTracer myPath = new PathTracer();
	Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float downX;
	private float downY;

	/**
	 * Vertex being dragged; it is an element of points, so moving it edits the polygon in place.
	 * It is null when the lift should add a vertex.
	 */
	private Point point;
	private AccelInterpolator accel = new AccelInterpolator(4);
	boolean touched;
	boolean fillAfter;
	boolean prevFillAfter;
	private Style prevStyle;

	public StrictPoly(Style style, boolean smooth, boolean fillAfter) {
		type = 3;
		this.fillAfter = fillAfter;
		this.smooth = smooth;
		this.style = style;

		circlePaint.setColor(Color.LTGRAY);
		circlePaint.setAlpha(100);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStrokeWidth(1);

		cursor.setColor(Color.DKGRAY);
		cursor.setDither(true);
		cursor.setStrokeJoin(Paint.Join.ROUND);
		cursor.setStrokeCap(Paint.Cap.ROUND);
		cursor.setStrokeWidth(1);
		cursor.setShadowLayer(1, 1, 1, Color.LTGRAY);

		dashPaint.setColor(Color.LTGRAY);
		dashPaint.setDither(true);
		DashPathEffect dash = new DashPathEffect(new float[]{5, 5, 5, 5}, 1);
		dashPaint.setPathEffect(dash);
		dashPaint.setStyle(Paint.Style.STROKE);
		dashPaint.setStrokeJoin(Paint.Join.ROUND);
		dashPaint.setStrokeCap(Paint.Cap.ROUND);
		dashPaint.setStrokeWidth(2);
	}

	@Override
	public void onDown(float x, float y) {

		StrictManager.clear();

		if (points.size() != 0) {

			Point min = null;
			float minDist = -1;
			Iterator<Point> itr = points.iterator();
			for (int i = 0; itr.hasNext(); i++) {
				Point p = itr.next();
				float pDist = (float) Math.sqrt(Math.pow(x - p.x, 2) + Math.pow(y - p.y, 2));
				if (pDist < TOUCH_SIZE * 2) {
					if (minDist == -1 || pDist < minDist) {
						minDist = pDist;
						min = p;
					}
				}
			}
			if (min != null) {
				point = min;
			}

			if (point == null) {
				// find the nearest segment line and insert a new point into it
				float min2 = -1;
				int index = 0;
				for (int i = 0; i < points.size() - 1; i++) {
					Point a = points.get(i);
					Point b = points.get(i + 1);

					Line ab = new Line(a, b);
					float x1 = ab.x1;
					float y1 = ab.y1;
					float x2 = ab.x2;
					float y2 = ab.y2;
					float x3 = x;
					float y3 = y;

					float ux = x2 - x1;
					float uy = y2 - y1;
					float vx = x3 - x1;
					float vy = y3 - y1;

					// u = b−a and v = touch−a; the projection lies on the segment only when 0 ≤
					// dot ≤ bp, and sqrt(ap − dot²/bp) is the distance to the line. Example:
					// a=(0,0), b=(100,0) and touch (50,30) give dot 5000, bp 10000, ap 3400 and
					// dist 30, so a vertex is inserted at index 1. Coincident vertices make bp 0
					// and dist NaN, which fails the test.
					float dot = ux * vx + uy * vy;
					float ap = (float) (Math.pow(vx, 2) + Math.pow(vy, 2));
					float bp = (float) (Math.pow(ux, 2) + Math.pow(uy, 2));
					float dist = (float) Math.sqrt(ap - Math.pow(dot, 2) / bp);

					if (dot >= 0 && dot <= bp && dist < TOUCH_SIZE * 2 && (dist < min2 || min2 == -1)) {
						min2 = dist;
						index = i + 1;
					}
				}
				if (min2 != -1) {
					Point p = new Point(x, y);
					points.add(index, p);
					point = p;
				}
			}

			// Runs on the timer thread unless cancelled within one second: it sets close and posts
			// message 3 to Container.handler.
			longTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					close = true;
					Container.handler.sendEmptyMessage(3);
				}
			}, 1000);
		} else {
			// First vertex: both paths start here, the polygon is reopened and this brush's style
			// is copied into the stroke attributes.
			prevX = x;
			prevY = y;
			points.add(new Point(x, y));
			path.moveTo(x, y);
			myPath.moveTo(x, y);
			close = false;
			attributes.style.set(style);
			style.applyShadowLayer();
		}

		touched = true;

		prevX = x;
		prevY = y;
		downX = x;
		downY = y;
	}

	@Override
	public void onMove(float x, float y) {

		prevX = x;
		prevY = y;

		// A drag only moves the vertex; myPath is rebuilt in onUp.
		if (point != null) {
			point.x = x;
			point.y = y;
			float dist = (float) Math.sqrt(Math.pow(x - downX, 2) + Math.pow((y - downY), 2));
			if (dist > TOUCH_SIZE) {
				longTimer.cancel();
				longTimer.purge();
				longTimer = new Timer();
			}
			return;
		}

		// Preview only: the finger joins a copy of the vertices as a trailing vertex, so points is
		// unchanged until the lift.
		if (smooth) {
			List<Point> pts = new LinkedList<Point>();
			Iterator<Point> itr = points.iterator();
			while (itr.hasNext()) {
				Point p = itr.next();
				pts.add(p);
			}
			pts.add(new Point(x, y));

			PathTracer temp = new PathTracer();
			smoothPoly(pts, temp);

			path = temp;

		} else {

			// Straight mode shows only committed edges here; drawCursor draws the dashed edge to
			// the finger.
			myPath.rewind();
			if (!points.isEmpty()) {

				Point p = points.get(0);

				myPath.moveTo(p.x, p.y);
				for (int i = 1; i < points.size(); i++) {
					Point q = points.get(i);
					myPath.lineTo(q.x, q.y);
				}
			}

		}

		float dist = (float) Math.sqrt(Math.pow(x - downX, 2) + Math.pow((y - downY), 2));
		if (dist > TOUCH_SIZE) {
			longTimer.cancel();
			longTimer.purge();
			longTimer = new Timer();
		}
	}

	@Override
	public Stroke onUp() {
		Stroke stroke = null;

		longTimer.cancel();
		longTimer.purge();
		longTimer = new Timer();

		touched = false;

		// Long press fired: the closed outline becomes the returned stroke, and destroy empties
		// the brush for the next polygon.
		if (close) {
			myPath.close();
			style.clearShadowLayer();
			stroke = getStroke();
			destroy();
		} else {

			// End of a drag: no vertex is added, the outline is rebuilt from the moved vertices,
			// and null is returned.
			if (point != null) {
				point = null;

				if (smooth) {
					smoothPoly(points, myPath);
				} else {
					myPath.rewind();
					if (!points.isEmpty()) {

						Point p = points.get(0);

						myPath.moveTo(p.x, p.y);
						for (int i = 1; i < points.size(); i++) {
							Point q = points.get(i);
							myPath.lineTo(q.x, q.y);
						}
					}
				}

				path = myPath;

				StrictManager.add(getStroke());
				StrictManager.addPoints(points);
				return stroke;
			}

			// Smooth mode regenerates the whole curve because the closing seam follows the new
			// last vertex; below three vertices smoothPoly leaves myPath as it was.
			points.add(new Point(prevX, prevY));

			if (smooth) {
				smoothPoly(points, myPath);
			} else {
				myPath.lineTo(prevX, prevY);
			}

			path = myPath;

			StrictManager.add(getStroke());
			StrictManager.addPoints(points);
			return stroke;
		}

		return stroke;
	}

	@Override
	public void onMultiDown(float x1, float y1, float x2, float y2) {
		// A second finger abandons the unfinished polygon and hands the gesture to Hand.
		longTimer.cancel();
		longTimer.purge();
		longTimer = new Timer();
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
		// Within TOUCH_SIZE of touch-down the gesture still counts as a tap or long press, so no
		// moving preview is shown.
		float dist = (float) Math.sqrt(Math.pow(prevX - downX, 2) + Math.pow((prevY - downY), 2));
		if (!smooth || !touched || dist <= TOUCH_SIZE) {
			style.drawPath(canvas, Camera.applyMatrix(path));
		}

		if (points.size() == 0 || !touched) {
			return;
		}

		Point point = points.get(points.size() - 1);

		// While dragging, smooth mode redraws the curve from the current vertices and straight
		// mode draws myPath.
		if (this.point != null) {
			if (smooth) {
				if (dist <= TOUCH_SIZE) {
					return;
				}

				List<Point> pts = new LinkedList<Point>();
				Iterator<Point> itr = points.iterator();
				while (itr.hasNext()) {
					Point p = itr.next();
					pts.add(p);
				}

				PathTracer temp = new PathTracer();
				smoothPoly(pts, temp);
				style.drawPath(canvas, temp);

				return;

			} else {
				style.drawPath(canvas, myPath);
				return;
			}
		}

		// Here path is the smoothed preview that onMove built with the finger as a trailing
		// vertex.
		if (smooth && dist > TOUCH_SIZE) {
			List<Point> pts = new LinkedList<Point>();
			Iterator<Point> itr = points.iterator();
			while (itr.hasNext()) {
				Point p = itr.next();
				pts.add(p);
			}
			pts.add(new Point(prevX, prevY));

			PathTracer temp = new PathTracer();
			smoothPoly(pts, temp);

			style.drawPath(canvas, path);
		}

	}

	@Override
	public Brush copy() {
		// A new Style is filled by set, so the copy does not share this brush's Style object.
		Style s = new Style();
		s.set(style);
		return new StrictPoly(s, smooth, fillAfter);
	}

	@Override
	public void destroy() {
		point = null;
		myPath.rewind();
		path.rewind();
		points.clear();
		attributes.reset();
	}

	@Override
	public void redraw(Canvas canvas, Attributes attributes) {
		attributes.style.drawPath(canvas, attributes.path);
	}

	@Override
	public Stroke getStroke() {

		// Vertices go through Camera.getReverseMatrix into attributes.points, the outline is a
		// copy of myPath passed through Camera.applyMatrix, and the stroke gets its own brush
		// copy.
		List<Point> tPoints = new LinkedList<Point>();
		Iterator<Point> itr = points.iterator();
		while (itr.hasNext()) {
			Point p = itr.next();
			Point pt = new Point(p.x, p.y);
			pt.transform(Camera.getReverseMatrix());
			tPoints.add(pt);
		}
		this.attributes.points = tPoints;

		Attributes attributes = this.attributes.copy();

		PathTracer path = new PathTracer();
		path.set(myPath);

		attributes.path = Camera.applyMatrix(path);

		return new Stroke(copy(), attributes);
	}

	@Override
	public void drawCursor(Canvas canvas, float x, float y) {

		// Dashed guides: the edges so far, the last vertex to the cursor and, while dragging, the
		// cursor back to the first vertex.
		if (points.size() > 0) {
			for (int i = 1; i < points.size(); i++) {
				Point p1 = points.get(i - 1);
				Point p2 = points.get(i);
				canvas.drawLine(p1.x, p1.y, p2.x, p2.y, dashPaint);
			}

			Point last = points.get(points.size() - 1);
			canvas.drawLine(last.x, last.y, x, y, dashPaint);

			if (point != null) {
				Point start = points.get(0);
				canvas.drawLine(x, y, start.x, start.y, dashPaint);
			}
		}

		canvas.drawLine(x - 5, y, x + 5, y, cursor);
		canvas.drawLine(x, y - 5, x, y + 5, cursor);
	}

	/**
	 * Adds to n the interpolator's share of to−n at position f of fMax, truncated to int; f
	 * outside 0..fMax yields 0.
	 */
	public int scale(float n, float to, float f, float fMax, Interpolator i) {
		float dS = to - n;
		return (f >= 0 && f <= fMax) ? (int) (n + i.interpolate(dS, f, fMax)) : 0;
	}

	@Override
	public void setupDialog(View v, StrokePreview preview) {
	}

	/**
	 * Closed curve through every edge midpoint, including last→first, with each vertex as the
	 * quadratic control point. For p0,p1,p2 the list is seam, p0, m01, p1, m12, p2, seam, giving
	 * quads p0→m01, p1→m12 and p2→seam. Fewer than three points leave path untouched.
	 */
	private void smoothPoly(List<Point> points, PathTracer path) {
		List<Point> newPoints = new LinkedList<Point>();

		int size = points.size();
		if (size >= 3) {
			Point start = points.get(0);
			Point last = points.get(size - 1);

			Line line = new Line(last, start);
			Point lastSeam = line.getCenter();

			newPoints.add(lastSeam);

			for (int i = 0; i < size; i++) {
				newPoints.add(points.get(i));
				if (i < size - 1) {
					Point a = points.get(i);
					Point b = points.get(i + 1);
					Line l = new Line(a, b);
					newPoints.add(l.getCenter());
				} else {
					newPoints.add(lastSeam);
				}
			}

			PathTracer temp = new PathTracer();
			temp.moveTo(lastSeam.x, lastSeam.y);
			// The list holds 2·size+1 points, so odd indices are vertices and i+1 stays in range.
			for (int i = 1; i < newPoints.size(); i += 2) {
				Point a = newPoints.get(i);
				Point b = newPoints.get(i + 1);
				temp.quadTo(a.x, a.y, b.x, b.y);
			}
			path.set(temp);
		}
	}

	@Override
	public String toString() {
		return "3";
	}

	@Override
	public void createFromString(String s) {
		myPath = PathTracer.createPathFromString(s);
	}

	@Override
	public void save(BufferedWriter buf, Attributes attrs) throws IOException {
		buf.write(Integer.toString(3));
		buf.write("b");
		buf.write("b");

		attrs.path.save(buf);
	}

	@Override
	public void transform(Matrix matrix) {
		path.transform(matrix);

		// Flattened x,y pairs let one mapPoints call transform every vertex; points is then
		// refilled with new Point objects.
		float[] p = new float[points.size() * 2];
		for (int i = 0; i < p.length; i += 2) {
			Point pt = points.get(i / 2);
			p[i] = pt.x;
			p[i + 1] = pt.y;
		}
		matrix.mapPoints(p);
		points.clear();
		for (int i = 0; i < p.length; i += 2) {
			points.add(new Point(p[i], p[i + 1]));
		}

		style.transform(Camera.zoom);
	}
}
