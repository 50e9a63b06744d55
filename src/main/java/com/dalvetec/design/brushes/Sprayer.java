/*
 * A spray brush: each touch-down or move adds `dots` short marks scattered around the touch point
 * into one path, which grows until release. On release a non-empty path becomes a Stroke in
 * document coordinates, carrying a copy of this brush. The shadow layer is on only between down
 * and up. Two-finger gestures discard the spray and go to Hand.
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

import custom.utils.Point;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class Sprayer extends Brush {

	int dots, prevDots;
	boolean random, prevRandom, hair, prevHair;
	float prevSize, prevAngle; 
	
	/**
	 * sz is the scatter reach, d the marks per event, a the fixed mark angle, r selects random
	 * angles and h draws hairs back to the touch point.
	 */
	public Sprayer(Style s, float sz, int d, float a, boolean r, boolean h)
	{
		super();
		type = 5;
		style = s;
		size = sz;
		dots = d;
		angle = a;
		random = r;
		hair = h;
		cursor.setColor(Color.DKGRAY);
		cursor.setDither(true);
		cursor.setStrokeJoin(Paint.Join.ROUND);
		cursor.setStrokeCap(Paint.Cap.ROUND);
		cursor.setStrokeWidth(1f);
		cursor.setShadowLayer(1f, 1f, 1f, Color.LTGRAY);
	}

	@Override
	public void onDown(float x, float y) {
		destroy();
		for(int i = 0; i < dots; i++)
		{
			// Each axis uses its own random radius and angle, so the x and y offsets each fall
			// within [-size, size].
			float dx = (float)(x+Math.random()*size*Math.cos(2*Math.PI*Math.random()));
			float dy = (float)(y+Math.random()*size*Math.sin(2*Math.PI*Math.random()));
			path.moveTo(dx, dy);
			double t = random?2f*Math.PI*Math.random():angle;
			// With hair set, the mark runs back to the touch point. Otherwise it is 2 units long
			// in direction t; with touch (100,100), a dot at (103,95) and angle 0, the mark ends
			// at (105,95).
			dx = (float)(hair?x:dx+Math.cos(t)*2);
			dy = (float)(hair?y:dy+Math.sin(t)*2);
			path.lineTo(dx, dy);
		}
		attributes.style.set(style);
		points.add(new Point(x,y));
		style.applyShadowLayer();
	}

	@Override
	public void onMove(float x, float y) {
		// The path is not rewound, so the marks from every move pile up into the single stroke.
		for(int i = 0; i < dots; i++)
		{
			float dx = (float)(x+Math.random()*size*Math.cos(2*Math.PI*Math.random()));
			float dy = (float)(y+Math.random()*size*Math.sin(2*Math.PI*Math.random()));
			path.moveTo(dx, dy);
			double t = random?2f*Math.PI*Math.random():angle;
			dx = (float)(hair?x:dx+Math.cos(t)*2);
			dy = (float)(hair?y:dy+Math.sin(t)*2);
			path.lineTo(dx, dy);
		}
		points.add(new Point(x,y));
		prevX = x;
		prevY = y;
	}

	@Override
	public Stroke onUp()
	{
		Stroke stroke = null;
		style.clearShadowLayer();
		// An empty path, for example when dots is 0, yields a null stroke.
		if(!path.isEmpty())
		{
			stroke = getStroke();
		}
		// Safe to clear here because getStroke already copied the path and points.
		destroy();
		return stroke;
	}
	
	@Override
	public void onMultiDown(float x1, float y1, float x2, float y2)
	{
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
		style.drawPath(canvas, path);
	}

	@Override
	public Brush copy() {
		Style s = new Style();
		s.set(style);
		return new Sprayer(s, size, dots, angle, random, hair);
	}

	@Override
	public void destroy() {
		points.clear();
		path.rewind();
		attributes.reset();
	}

	@Override
	public void redraw(Canvas canvas, Attributes attributes) {
		attributes.style.drawPath(canvas, attributes.path);
	}
	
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
		// Scales the style by 1/sizeMul so it matches the document coordinates the path is
		// reverse-mapped into.
		attributes.style.transform(1f/BrushManager.sizeMul);
		attributes.path = Camera.applyReverseMatrix(path);
		return new Stroke(copy(), attributes);
	}

	@Override
	public void drawCursor(Canvas canvas, float x, float y) {	
		// A 10-unit crosshair centred on the touch point.
		canvas.drawLine(x-5, y, x+5, y, cursor);
		canvas.drawLine(x, y-5, x, y+5, cursor);
	}

	@Override
	public void setupDialog(View v, StrokePreview preview) {
		
	}

	@Override
	public String toString()
	{
		return "5";
	}
	
	@Override
	public void createFromString(String s) {
		path = PathTracer.createPathFromString(s);
	}
	
	@Override
	public void save(BufferedWriter buf, Attributes attrs) throws IOException
	{
		// Tag "5", two "b" markers, then the path; createFromString reads back only the path.
		buf.write(Integer.toString(5));
		buf.write("b");
		buf.write("b");
		attrs.path.save(buf);
	}
	
}
