/*
 * Seam draws a brush stroke together with mirrored or rotated copies of it, building each copy in
 * its own sub-brush and merging their paths into the wrapped base brush. The constructor sizes the
 * sub-brush list for the chosen mode and onDown starts every sub-brush at the touch point. Each
 * onMove records the point, runs one mode routine that rebuilds brush.path, and copies that into
 * this brush's path. onUp turns the result into a Stroke and clears the touch state, and a second
 * finger cancels the stroke and hands the gesture to Hand.
 */
package com.dalvetec.design.brushes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.dalvetec.design.Attributes;
import com.dalvetec.design.Camera;
import com.dalvetec.design.PathTracer;
import com.dalvetec.design.Stroke;
import com.dalvetec.design.views.StrokePreview;

import custom.utils.Line;
import custom.utils.Point;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class Seam extends Brush {
	
	/**
	 * SEAM mirrors across the line from the first touch to the latest one, SEAM_X and SEAM_Y
	 * mirror across a fixed axis through the first touch, BLOSSOM fans out rotated copies, and
	 * SEAM_AND_BLOSSOM does both.
	 */
	public static final int SEAM = 2, BLOSSOM = 3, SEAM_AND_BLOSSOM = 4, SEAM_X = 0, SEAM_Y = 1;
	
	/**
	 * One entry per mirrored or rotated copy; only the base brush is drawn, so these only supply
	 * paths.
	 */
	List<Brush> brushes = new LinkedList<Brush>();
	Brush brush;
	int seamType, rCount, prevRCount, prevSeamType;
	float sweep, prevSweep;
	
	List<Point> newPoints = new LinkedList<Point>();
	
	public Seam(Brush brush, int seamType, int rCount, float sweep) {
		type = 7;
		this.brush = brush;
		this.seamType = seamType;
		this.rCount = rCount;
		this.sweep = sweep;
		cursor.setColor(Color.DKGRAY);
		cursor.setDither(true);
		cursor.setStrokeJoin(Paint.Join.ROUND);
		cursor.setStrokeCap(Paint.Cap.ROUND);
		cursor.setStrokeWidth(1.0f);
		cursor.setShadowLayer(1.0f, 1.0f, 1.0f, 0xFFCCCCCC);
		style.set(brush.style);
		// Mirror modes need an original and a reflection; BLOSSOM needs one copy per rotation.
		switch(seamType) {
			case SEAM:
			case SEAM_X:
			case SEAM_Y: {
				brushes.add(brush.copy());
				brushes.add(brush.copy());
				break;
			}
			case BLOSSOM: {
				for(int i = 0; i < rCount; i++) {
					brushes.add(brush.copy());
				}
				break;
			}
			case SEAM_AND_BLOSSOM: {
				for(int i = 0; i < rCount * 2; i++) {
					brushes.add(brush.copy());
				}
				break;
			}
		}
	}
	
	public void onDown(float _touchX, float _touchY) {
		prevX = _touchX;
		prevY = _touchY;
		for(Brush br : brushes) {
			br.onDown(_touchX, _touchY);
		}
		// The base brush takes this brush's style so the merged path is drawn in it.
		brush.style.set(style);
		points.add(new Point(_touchX, _touchY));
		attributes.style.set(brush.style);
		style.applyShadowLayer();
	}
	
	public void onMove(float _touchX, float _touchY) {
		points.add(new Point(_touchX, _touchY));
		if(seamType == SEAM) {
			seam(_touchX, _touchY);
		} else if(seamType == BLOSSOM) {
			blossom(_touchX, _touchY);
		} else if(seamType == SEAM_AND_BLOSSOM) {
			seamAndBlossom(_touchX, _touchY);
		} else if(seamType == SEAM_X) {
			seamX(_touchX, _touchY);
		} else if(seamType == SEAM_Y) {
			seamY(_touchX, _touchY);
		}
		prevX = _touchX;
		prevY = _touchY;
		// The mode routines only update brush.path, so this keeps this.path, which getStroke
		// reads, in step.
		path.set(brush.path);
	}

	@Override
	public Stroke onUp() {
		style.clearShadowLayer();
		Stroke stroke = getStroke();
		destroy();
		return stroke;
	}
	
	@Override
	public void onMultiDown(float touchX, float touchY, float touchX2, float touchY2) {
		// Dropping the points cancels the stroke in progress before the two-finger gesture goes to
		// Hand.
		destroy();
		Hand.onMultiDown(touchX, touchY, touchX2, touchY2);
	}

	@Override
	public void onMultiMove(float touchX, float touchY, float touchX2, float touchY2) {
		Hand.onMultiMove(touchX, touchY, touchX2, touchY2);
	}

	@Override
	public void onMultiUp() {
		Hand.onMultiUp();
	}
	
	public void draw(Canvas canvas) {
		brush.draw(canvas);
	}

	public Brush copy() {
		return new Seam(brush.copy(), seamType, rCount, sweep);
	}

	public void destroy() {
		brush.destroy();
		points.clear();
		newPoints.clear();
		attributes.reset();
	}
	
	/**
	 * The axis runs from the first to the latest point, so it changes on every move; b2 is
	 * restarted at the first point and every earlier point is mirrored again, while b1 just
	 * extends.
	 */
	private void seam(float x, float y) {
		Brush b1 = brushes.get(0);
		Brush b2 = brushes.get(1);
		Point start = points.get(0);
		Point end = points.get(points.size() - 1);
		b1.onMove(x, y);
		b2.onDown((int)start.x, (int)start.y);
		Line symLine = new Line(start.x, start.y, end.x, end.y);
		for(int i = 1; i < points.size(); i++) {
			Point point = points.get(i);
			float px = point.x;
			float py = point.y;
			float angle = symLine.getAngle();
			float xt = (float) (px + 1000 * Math.cos(angle + Math.PI/2));
			float yt = (float) (py + 1000 * Math.sin(angle + Math.PI/2));
			Line line = new Line(px, py, xt, yt);
			Point pt = line.intersectsAt(symLine);
			float xi = pt.x;
			float yi = pt.y;
			float dx = xi - px;
			float dy = yi - py;
			// Doubling the offset to that foot gives the reflection: with the axis along y = 0 and
			// a point at (3, 4), the foot is (3, 0), the offset is (0, -4), and the result is (3,
			// -4).
			float xs = px + (dx * 2);
			float ys = py + (dy * 2);
			b2.onMove(xs, ys);
		}
		
		PathTracer temp = new PathTracer();
		temp.set(b1.path);
		temp.addPath(b2.path);
		brush.path.set(temp);
	}
	
	/**
	 * The axis runs through the first touch at the brush's angle and does not move, so each new
	 * point is mirrored once and both sub-brushes just extend.
	 */
	private void seamX(float x, float y) {
		Brush b1 = brushes.get(0);
		Brush b2 = brushes.get(1);
		Point start = points.get(0);
		float sx = (float) (start.x + 1000 * Math.cos(this.angle));
		float sy = (float) (start.y + 1000 * Math.sin(this.angle));
		Line symLine = new Line(start.x, start.y, sx, sy);
		float angle = symLine.getAngle();
		float xt = (float) (x + 1000 * Math.cos(angle + Math.PI/2));
		float yt = (float) (y + 1000 * Math.sin(angle + Math.PI/2));
		Line line = new Line(x, y, xt, yt);
		Point pt = line.intersectsAt(symLine);
		float xi = pt.x;
		float yi = pt.y;
		float dx = xi - x;
		float dy = yi - y;
		float xs = x + (dx * 2);
		float ys = y + (dy * 2);
		b1.onMove(x, y);
		b2.onMove(xs, ys);
		PathTracer temp = new PathTracer();
		temp.set(b1.path);
		temp.addPath(b2.path);
		brush.path.set(temp);
	}
	
	private void seamY(float x, float y) {
		Brush b1 = brushes.get(0);
		Brush b2 = brushes.get(1);
		Point start = points.get(0);
		// Adding a quarter turn puts this axis at right angles to the one used by seamX.
		float sx = (float) (start.x + 1000 * Math.cos(this.angle + Math.PI/2));
		float sy = (float) (start.y + 1000 * Math.sin(this.angle + Math.PI/2));
		Line symLine = new Line(start.x, start.y, sx, sy);
		float angle = symLine.getAngle();
		float xt = (float) (x + 1000 * Math.cos(angle + Math.PI/2));
		float yt = (float) (y + 1000 * Math.sin(angle + Math.PI/2));
		Line line = new Line(x, y, xt, yt);
		Point pt = line.intersectsAt(symLine);
		float xi = pt.x;
		float yi = pt.y;
		float dx = xi - x;
		float dy = yi - y;
		float xs = x + (dx * 2);
		float ys = y + (dy * 2);
		b1.onMove(x, y);
		b2.onMove(xs, ys);
		PathTracer temp = new PathTracer();
		temp.set(b1.path);
		temp.addPath(b2.path);
		brush.path.set(temp);
	}
	
	private void blossom(float x, float y) {
		Point start = points.get(0);
		float px = start.x;
		float py = start.y;
		// Copies are spaced by sweep / rCount radians around the first touch, each at the same
		// distance r as the touch.
		float angle = sweep / rCount;
		float r = (float) Math.sqrt(Math.pow(x - px, 2) + Math.pow(y - py, 2));
		Line rLine = new Line(px, py, x, y);
		float mAngle = rLine.getAngle();
		int j;
		int size = brushes.size();
		// Indices 0 to size/2 get the touch angle plus j steps, and the later indices get minus j
		// steps. For size 5 that is 0, +1, +2 steps, then -1, -2. For size 4 it is 0, +1, +2, then
		// -1. Each brush is moved once.
		for(j = 0; j < size/2 + 1; j++) {
			float rPX = (float) (r*Math.cos( (j*angle) + mAngle  ));
			float rPY = (float) (r*Math.sin( (j*angle) + mAngle  ));
			brushes.get(j).onMove(px + (rPX), py + (rPY));
		}
		int max = size/2;
		if(size % 2 != 0) max++;
		for(j = 1; j < max; j++) {
			float rPX = (float) (r*Math.cos( (mAngle - (j*angle) )));
			float rPY = (float) (r*Math.sin( (mAngle - (j*angle) )));
			brushes.get( (size/2) + j ).onMove(px + (rPX), py + (rPY));
		}
		PathTracer temp = new PathTracer();
		for(Brush brush : brushes) {
			temp.addPath(brush.path);
		}
		this.brush.path.set(temp);
	}
	
	/**
	 * A fresh set of rCount SEAM brushes is built on every move and fed every recorded point, so
	 * each rotated copy is also mirrored across the line to its own latest point; the work grows
	 * with the stroke length.
	 */
	private void seamAndBlossom(float x, float y) {
		List<Brush> brushes = new LinkedList<Brush>();
		for(int i = 0; i < rCount; i++) {
			brushes.add(new Seam(this.brush.copy(), SEAM, rCount, sweep));
		}
		Point start = points.get(0);
		float px = start.x;
		float py = start.y;
		for(Brush brush : brushes) {
			brush.onDown(start.x, start.y);
		}
		float angle = sweep / rCount;
		for(int i = 1; i < points.size(); i++) {
			Point p = points.get(i);
			float r = (float) Math.sqrt(Math.pow(p.x - px, 2) + Math.pow(p.y - py, 2));
			Line rLine = new Line(px, py, p.x, p.y);
			float mAngle = rLine.getAngle();
			int j;
			int size = brushes.size();
			for(j = 0; j < size/2 + 1; j++) {
				float rPX = (float) (r*Math.cos( (j*angle) + mAngle  ));
				float rPY = (float) (r*Math.sin( (j*angle) + mAngle  ));
				brushes.get(j).onMove(px + (rPX), py + (rPY));
			}
			int max = size/2;
			if(size % 2 != 0) max++;
			for(j = 1; j < max; j++) {
				float rPX = (float) (r*Math.cos( (mAngle - (j*angle) )));
				float rPY = (float) (r*Math.sin( (mAngle - (j*angle) )));
				brushes.get( (size/2) + j ).onMove(px + (rPX), py + (rPY));
			}
		}
		PathTracer temp = new PathTracer();
		for(Brush brush : brushes) {
			temp.addPath(brush.path);
		}
		this.brush.path.set(temp);
	}
	
	public void redraw(Canvas canvas, Attributes attributes) {
		attributes.brush.redraw(canvas, attributes);
	}
	
	public Stroke getStroke() {
		// The stroke's path is mapped through the camera matrix. The Stroke keeps a copy of the
		// base brush, which redraw later delegates to.
		this.attributes.points = points;
		Attributes attributes = this.attributes.copy();
		PathTracer path = new PathTracer();
		path.set(this.path);
		attributes.path = Camera.applyMatrix(path);
		attributes.brush = brush.copy();
		return new Stroke(brush.copy(), attributes);
	}
	
	public void drawCursor(Canvas c, float touchX, float touchY) {
		// A 10-pixel cross centred on the touch point.
		c.drawLine(touchX - 5, touchY, touchX + 5, touchY, cursor);
		c.drawLine(touchX, touchY - 5, touchX, touchY + 5, cursor);
	}
	
	public void setupDialog(View v, StrokePreview strokePreview) {
		
	}
	
	public String toString() {
		return "0";
	}
	
	public void createFromString(String s) {
		path = PathTracer.createPathFromString(s);
	}
	
	/**
	 * Writes the type code, two "b" markers, and then the path, which createFromString parses
	 * back.
	 */
	public void save(BufferedWriter buf, Attributes attributes) throws IOException {
		buf.write(Integer.toString(0));
		buf.write("b");
		buf.write("b");
		attributes.path.save(buf);
	}

}
