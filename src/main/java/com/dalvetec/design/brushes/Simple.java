/*
 * Draws a freehand line: touch points are collected and turned into a path either by smoothing or
 * by straight segments, then on release optionally simplified and smoothed again before being
 * saved as a stroke. A multi flag, set when a second finger arrives and cleared by destroy, makes
 * moves and the release ignore the single-finger path, so a two-finger gesture leaves no stroke.
 */
package com.dalvetec.design.brushes;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.dalvetec.design.Attributes;
import com.dalvetec.design.BrushManager;
import com.dalvetec.design.Camera;
import com.dalvetec.design.PathTracer;
import com.dalvetec.design.Stroke;
import com.dalvetec.design.Style;

import custom.utils.Point;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class Simple extends Brush {
	/**
	 * When set, a stroke whose path ends up empty still gets a short segment, so a tap leaves a
	 * mark.
	 */
	boolean dots = false;

	private boolean multi;

	public Simple(Style style, boolean smooth) {
		this.type = 0;
		this.smooth = smooth;
		this.style = style;

		cursor.setColor(0xFF444444);
		cursor.setDither(true);
		cursor.setStrokeJoin(Paint.Join.ROUND);
		cursor.setStrokeCap(Paint.Cap.ROUND);
		cursor.setStrokeWidth(1);
		cursor.setShadowLayer(1, 1, 1, 0xFFCCCCCC);
	}

	@Override
	public void onDown(float x, float y) {
		destroy();
		prevX = x;
		prevY = y;
		path.moveTo(prevX, prevY);
		
		attributes.style.set(style);
		
		points.add(new Point(x, y));

		// The shadow applies while drawing and is cleared in onUp before the stroke is captured.
		style.applyShadowLayer();
	}

	@Override
	public void onMove(float x, float y) {
		if(!multi) {
			points.add(new Point(x, y));
			if(smooth) cubicSmooth(points, path);
			else path.lineTo(x, y);
			prevX = x;
			prevY = y;
		}
	}

	@Override
	public Stroke onUp() {
		Stroke stroke = null;
		if (!multi) {
			// Optional point reduction with smoothTolerance, then the path is rebuilt from the
			// remaining points.
			if(simplify) points = simplifyDP2(points, smoothTolerance);
			smooth(points, path);

			if(path.isEmpty() && !points.isEmpty() && dots) {// only dot exists
                Point p = points.get(0);
	            path.moveTo(p.x, p.y);
	            // With several points the first and last are joined; a single point gets a
	            // one-unit diagonal so the dot has length.
	            if(points.size() > 1) {
                    Point p2 = points.get(points.size() - 1);
                    path.lineTo(p2.x, p2.y);
                }
                else {
                    path.lineTo(p.x + 1, p.y + 1);
                }
            }
			
			style.clearShadowLayer();

			stroke = getStroke();
		}
		destroy();

		return stroke;
	}

	@Override
	public void onMultiDown(float x1, float y1, float x2, float y2) {
		destroy();
		// Set after destroy, which resets it, so the rest of this touch sequence produces no
		// stroke.
		multi = true;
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
		style.drawPath(canvas, path);
	}

	@Override
	public Brush copy() {
		Style s = new Style();
		s.set(style);
		return new Simple(s, smooth);
	}

	@Override
	public void destroy() {
		points.clear();
		path.rewind();
		attributes.reset();
		multi = false;
	}

	@Override
	public void redraw(Canvas canvas, Attributes attributes) {
		attributes.style.drawPath(canvas, attributes.path);
	}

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
		path.set(this.path);
		attributes.style.transform(1f / BrushManager.sizeMul);
		attributes.path = Camera.applyReverseMatrix(path);

		return new Stroke(copy(), attributes);
	}

	@Override
	public void drawCursor(Canvas canvas, float x, float y) {
		// The circle's diameter equals the brush size.
		canvas.drawCircle(x, y, size/2, cursor);
	}

	@Override
	public String toString() {
		return "0";
	}

	@Override
	public void createFromString(String path) {
		this.path = PathTracer.createPathFromString(path);
	}

	@Override
	public void save(BufferedWriter buf, Attributes attrs) throws IOException {
		// Writes the type id 0, matching toString, then two "b" markers and the path.
		buf.write(Integer.toString(0));
		buf.write("b");
		buf.write("b");
		attrs.path.save(buf);
	}

}
