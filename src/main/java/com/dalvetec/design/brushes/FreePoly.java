/*
 * Builds a closed freehand polygon brush, type 2, from the touch points of one gesture. onDown
 * resets and starts the path, onMove appends points and either rebuilds the path through smooth or
 * adds a straight segment, and onUp optionally simplifies the points, closes the path and packages
 * it as a Stroke mapped back through the camera's reverse matrix. With round set, the point list
 * is wrapped in the midpoint of its first and last points, so the smoothed outline begins and ends
 * there. Two-finger gestures discard the shape and go to Hand.
 */
package com.dalvetec.design.brushes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.dalvetec.design.Attributes;
import com.dalvetec.design.BrushManager;
import com.dalvetec.design.Camera;
import com.dalvetec.design.PathTracer;
import com.dalvetec.design.Stroke;
import com.dalvetec.design.Style;
import com.dalvetec.design.views.StrokePreview;

import custom.utils.Line;
import custom.utils.Point;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class FreePoly extends Brush {
	
	boolean round;
	boolean prevRound;
	
	public FreePoly(Style style, boolean smooth, boolean round){
		type = 2;
		this.style = style;
		this.smooth = smooth;
		this.round = round;
		 
		// cursor is the inherited Paint drawCursor uses for its small cross.
		cursor.setColor(Color.DKGRAY);
		cursor.setDither(true);
		cursor.setStrokeJoin(Paint.Join.ROUND);
		cursor.setStrokeCap(Paint.Cap.ROUND);
		cursor.setStrokeWidth(1f);
		cursor.setShadowLayer(1, 1, 1, Color.LTGRAY);
	}
	
	@Override
	public void onDown(float x, float y){
		// destroy clears the previous path, points and attributes, so each gesture starts empty.
		destroy();
		prevX = x;
		prevY = y;
		path.moveTo(prevX, prevY);
		points.add(new Point(x, y));
		// attributes.style takes the brush style before the shadow layer is applied to style.
		attributes.style.set(style);
		style.applyShadowLayer();
	}
	
	@Override
	public void onMove(float x, float y){
		points.add(new Point(x, y));
		//needs to be end of the line to end of the line
		List<Point> pts = new LinkedList<Point>();
		// Example with round: points A, B, C give pts M, A, B, C, M, where M is the centre of line
		// A–C.
		if(round){
			Point first = points.get(0);
			Point last = points.get(points.size() - 1);
			Line line = new Line(first, last);
			Point middle = line.getCenter();
			pts.add(middle);
			for(Point point : points){
				pts.add(point);
			}
			pts.add(middle);
		}
		if(smooth){
			if(!round) pts = points;
			// Each move passes the full point list to smooth, not just the new point.
			smooth(pts, path);
		} else {
			// Without smooth, only a straight segment to the new point is added.
			path.lineTo(x, y);
		}
		prevX = x;
		prevY = y;
	}
	
	@Override
	public Stroke onUp(){
		if(simplify){
			// Simplifying first means the round midpoint below uses the simplified ends.
			points = simplifyDP2(points, smoothTolerance);
		}
		Stroke stroke = null;
		List<Point> pts = new LinkedList<Point>();
		if(round){
			Point first = points.get(0);
			Point last = points.get(points.size() - 1);
			Line line = new Line(first, last);
			Point middle = line.getCenter();
			pts.add(middle);
			for(Point point : points){
				pts.add(point);
			}
			pts.add(middle);
		}
		if(!round) pts = points;
		// Unlike onMove, smooth runs here even when smooth is false.
		smooth(pts, path);
		// An empty path yields a null stroke; destroy below runs either way, after getStroke has
		// copied what it needs.
		if(!path.isEmpty()){
			path.close();
			style.clearShadowLayer();
			stroke = getStroke();
		}
		destroy();
		return stroke;
	}
	
	@Override
	public void onMultiDown(float x1, float y1, float x2, float y2){
		destroy();
		Hand.onMultiDown(x1, y1, x2, y2);
	}
	
	@Override
	public void onMultiMove(float x1, float y1, float x2, float y2){
		Hand.onMultiMove(x1, y1, x2, y2);
	}
	
	@Override
	public void onMultiUp(){
		Hand.onMultiUp();
	}

	@Override
	public void draw(Canvas canvas) {
		// Drawn from a closed copy so the live path stays open for further moves.
		PathTracer temp = new PathTracer();
		temp.set(path);
		temp.close();
		style.drawPath(canvas, temp);
	}
	
	@Override
	public Brush copy() {
		Style s = new Style();
		s.set(style);
		return new FreePoly(s, smooth, round);
	}

	@Override
	public void destroy() {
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
		List<Point> tPoints = new LinkedList<Point>();
		// Points are copied before the reverse camera transform, so the live points keep screen
		// coordinates.
		for(Point point : points){
			Point p = new Point(point.x, point.y);
			p.transform(Camera.getReverseMatrix());
			tPoints.add(p);
		}
		// Set on this brush's attributes before the copy below, so the copy includes them.
		attributes.points = tPoints;
		Attributes attributes = this.attributes.copy();
		PathTracer path = new PathTracer();
		path.set(this.path);
		// Style size is scaled by 1 / sizeMul; e.g. sizeMul 2 scales it by 0.5.
		attributes.style.transform(1f / BrushManager.sizeMul);
		attributes.path = Camera.applyReverseMatrix(path);
		return new Stroke(copy(), attributes);
	}
	
	@Override
	public void drawCursor(Canvas canvas, float x, float y){
		canvas.drawLine(x-5, y, x+5, y, cursor);
		canvas.drawLine(x, y-5, x, y+5, cursor);
	}

	@Override
	public void setupDialog(View v, StrokePreview preview) {
		
	}

	@Override
	public String toString() {
		return "2";
	}

	@Override
	public void createFromString(String savedLine){
		path = PathTracer.createPathFromString(savedLine);
	}
	
	@Override
	public void save(BufferedWriter buf, Attributes attributes)
			throws IOException {
		// Writes type 2, two b markers and the path; createFromString reads only a path from the
		// line it is given.
		buf.write(Integer.toString(2));
		buf.write("b");
		buf.write("b");
		attributes.path.save(buf);
	}

}
