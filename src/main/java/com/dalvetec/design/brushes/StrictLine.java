package com.dalvetec.design.brushes;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;

import com.dalvetec.design.Attributes;
import com.dalvetec.design.BrushManager;
import com.dalvetec.design.Camera;
import com.dalvetec.design.Container;
import com.dalvetec.design.PathTracer;
import com.dalvetec.design.StrictManager;
import com.dalvetec.design.Stroke;
import com.dalvetec.design.Style;
import com.dalvetec.design.StyleManager;
import com.dalvetec.id.R;

import custom.utils.Point;
import custom.utils.UsefulMethods;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Brush of type 1 for plain vector paths. Each tap places a knot, a press on a knot drags it, and
 * a tap on the last knot commits the path. With smooth the knots are joined by knotSmooth,
 * otherwise by straight lines. Strokes made by SmartPen, the SVG and EPS importers and
 * StampManager carry this brush, which redraws and saves their path.
 */
public class StrictLine extends Brush {

	/**
	 * The point-operation overlay shared by PathEditor, SmartPen, StrictKnot and StrictManager: the
	 * selected knot in screen space, whether its delete and convert handles are shown, and whether
	 * it can be converted to a curve.
	 */
	public static Point focusPoint;
	public static boolean showPointOps;
	public static boolean convertable;

	private static final int TOUCH_SIZE = 40;

	private PathTracer temp = new PathTracer();
	private Point adjust;
	private boolean inHead;
	private boolean multi;

	public StrictLine(Style style, boolean smooth) {
		type = 1;
		this.style = style;
		this.smooth = smooth;
	}

	public static Point getDeletePosition(float x, float y) {
		return SmartPen.getDeletePosition(x, y);
	}

	public static Point getConvertPosition(float x, float y) {
		return SmartPen.getConvertPosition(x, y);
	}

	@Override
	public void onDown(float x, float y) {
		StrictManager.clear();
		multi = false;
		inHead = false;
		adjust = null;
		prevX = x;
		prevY = y;
		if (points.isEmpty()) {
			points.add(new Point(x, y));
			attributes.style.set(style);
			return;
		}
		// Grabs the nearest knot within TOUCH_SIZE; the last knot is the head that commits.
		float min = TOUCH_SIZE;
		for (Point p : points) {
			float d = UsefulMethods.dist(p.x, p.y, x, y);
			if (d < min) {
				min = d;
				adjust = p;
			}
		}
		inHead = adjust != null && adjust == points.get(points.size() - 1) && points.size() > 1;
	}

	@Override
	public void onMove(float x, float y) {
		// A new knot or a dragged end snaps onto the opposite end, which closes the path.
		Point start = points.get(0);
		Point end = points.get(points.size() - 1);
		if (adjust != start && UsefulMethods.dist(start.x, start.y, x, y) < TOUCH_SIZE / 2) {
			x = start.x;
			y = start.y;
		} else if (adjust == start && UsefulMethods.dist(end.x, end.y, x, y) < TOUCH_SIZE / 2) {
			x = end.x;
			y = end.y;
		}
		prevX = x;
		prevY = y;
		if (adjust != null) {
			// The head stays a tap until the finger leaves it.
			if (inHead && UsefulMethods.dist(adjust.x, adjust.y, x, y) < TOUCH_SIZE)
				return;
			inHead = false;
			adjust.x = x;
			adjust.y = y;
		}
	}

	@Override
	public Stroke onUp() {
		Stroke stroke = null;
		if (inHead) {
			construct(points, path);
			stroke = getStroke();
			points.clear();
			path.reset();
			temp.reset();
			destroy();
			StrictManager.clear();
			showPointOps = false;
			focusPoint = null;
			return stroke;
		}
		// A lift on the only knot, as after a first tap, adds no second knot on the same spot.
		if (!multi && adjust == null && !(points.size() == 1 && points.get(0).x == prevX && points.get(0).y == prevY))
			points.add(new Point(prevX, prevY));
		construct(points, path);
		StrictManager.add(getNormalStroke());
		return stroke;
	}

	private void construct(List<Point> pts, PathTracer path) {
		if (smooth) {
			knotSmooth(pts, path);
			return;
		}
		PathTracer p = new PathTracer();
		for (int i = 0; i < pts.size(); i++) {
			Point pt = pts.get(i);
			if (i == 0)
				p.moveTo(pt.x, pt.y);
			else
				p.lineTo(pt.x, pt.y);
		}
		path.set(p);
	}

	@Override
	public void onMultiDown(float x1, float y1, float x2, float y2) {
		StrictManager.add(getNormalStroke());
		multi = true;
		inHead = false;
		adjust = null;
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
		// Previews the finger position as the next knot without adding it to points.
		List<Point> pts = new LinkedList<Point>(points);
		if (adjust == null && !multi)
			pts.add(new Point(prevX, prevY));
		construct(pts, temp);
		style.drawPath(canvas, temp);

		Drawable control = Container.res.getDrawable(R.drawable.control);
		control.setBounds(-10, -10, 10, 10);
		for (Point p : pts) {
			canvas.save();
			canvas.translate(p.x, p.y);
			control.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public Brush copy() {
		Style s = new Style();
		s.set(style);
		return new StrictLine(s, smooth);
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
		List<Point> tPoints = new LinkedList<Point>();
		for (Point p : points) {
			Point pt = new Point(p.x, p.y);
			pt.transform(Camera.getReverseMatrix());
			tPoints.add(pt);
		}
		this.attributes.points = tPoints;
		Attributes attributes = this.attributes.copy();
		PathTracer path = closed(this.path);
		attributes.path = Camera.applyReverseMatrix(path);
		attributes.style.set(StyleManager.style);
		attributes.style.transform(1f / BrushManager.sizeMul);
		return new Stroke(copy(), attributes);
	}

	/**
	 * Like getStroke, but in screen space, for StrictManager to show between touches.
	 */
	private Stroke getNormalStroke() {
		Attributes attributes = this.attributes.copy();
		attributes.path = closed(this.path);
		attributes.style.set(StyleManager.style);
		return new Stroke(copy(), attributes);
	}

	/**
	 * A copy of path, closed when its end lies exactly on its start.
	 */
	private static PathTracer closed(PathTracer p) {
		PathTracer path = new PathTracer();
		path.set(p);
		Point start = path.getStartPoint(), end = path.getEndPoint(true);
		if (start != null && end != null && start.x == end.x && start.y == end.y)
			path.close();
		return path;
	}

	@Override
	public String toString() {
		return "1";
	}

	@Override
	public void createFromString(String s) {
		path = PathTracer.createPathFromString(s);
	}

	@Override
	public void save(BufferedWriter buf, Attributes attrs) throws IOException {
		// Record layout: type 1, two "b" markers, then the path.
		buf.write(Integer.toString(1));
		buf.write("b");
		buf.write("b");
		attrs.path.save(buf);
	}

	@Override
	public void transform(Matrix matrix) {
		for (Point p : points)
			p.transform(matrix);
		path.transform(matrix);
		style.transform(Camera.zoom);
	}

}
