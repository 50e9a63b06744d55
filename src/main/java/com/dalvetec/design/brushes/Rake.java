/*
 * Drives a set of sub-brushes at once, each following the touch at its own fixed random offset
 * that turns with the stroke direction. Single touches go to every sub-brush, multi-touch goes to
 * Hand, and drawing is left to the sub-brushes.
 */
package com.dalvetec.design.brushes;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

import com.dalvetec.design.Attributes;
import com.dalvetec.design.PaintManager;
import com.dalvetec.design.Stroke;
import com.dalvetec.design.views.StrokePreview;

import custom.utils.Line;
import custom.utils.Polar;
import custom.utils.UsefulMethods;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class Rake extends Brush {
	
	private List<Brush> brushes = new LinkedList<Brush>();
	/**
	 * One offset per brush at the same index: a radius within plus or minus half of
	 * PaintManager.width and a random angle in radians.
	 */
	private List<Polar> polars = new LinkedList<Polar>();
	
	public Rake(List<Brush> brushes) {
		type = 0;
		this.brushes = brushes;
		
		for(int i = 0; i < brushes.size(); i++) {
			float angle = (float) Math.toRadians(UsefulMethods.rand(0.0f, 359.0f));
			float r = (float) UsefulMethods.rand(-PaintManager.width/2.0f, PaintManager.width/2.0f);
			
			polars.add(new Polar(r, angle));
		}
	}
	
	public void onDown(float x, float y) {
		destroy();
		
		for(int i = 0; i < polars.size(); i++) {
			Polar p = polars.get(i);
			Brush brush = brushes.get(i);
			
			float xm = 1;
			float ym = 1;
			
			// The inherited stroke angle is added to each offset's angle, so the offsets turn with
			// the stroke direction.
			float px = (float) (x + p.r * xm * Math.cos(p.angle + angle));
            float py = (float) (y + p.r * ym * Math.sin(p.angle + angle));
			
			brush.onDown(px, py);
		}
		prevX = x;
		prevY = y;
		draw = true;
	}
	
	public void onMove(float x, float y) {
		Line line = new Line(prevX, prevY, x, y);
		// The angle updates on every move, but sub-brushes and prevX/prevY move only past 2 px, so
		// short moves add up until the finger is far enough from the last point sent.
		angle = line.getAngle();
		
		if(line.getLength() > 2) {
			for(int i = 0; i < polars.size(); i++) {
				Polar p = polars.get(i);
				Brush brush = brushes.get(i);
				
				float xm = 1;
				float ym = 1;
				
				float px = (float) (x + p.r * xm * Math.cos(p.angle + angle));
	            float py = (float) (y + p.r * ym * Math.sin(p.angle + angle));
				
				brush.onMove(px, py);
			}
			prevX = x;
			prevY = y;
		}
	}
	
	public Stroke onUp() {
		Stroke stroke = getStroke();
		draw = false;
		
		return stroke;
	}
	
	public void onMultiDown(float x1, float y1, float x2, float y2) {
		destroy();
		Hand.onMultiDown(x1, y1, x2, y2);
	}
	
	public void onMultiMove(float x1, float y1, float x2, float y2) {
		destroy();
		Hand.onMultiMove(x1, y1, x2, y2);
	}
	
	public void onMultiUp() {
		destroy();
		Hand.onMultiUp();
		draw = true;
	}
	
	public void draw(Canvas canvas) {
		for(Brush brush : brushes) {
			brush.draw(canvas);
		}
	}
	
	public void redraw(Canvas canvas, Attributes attributes) {}
	
	public void drawCursor(Canvas canvas, float x, float y) {}
	
	/**
	 * The copy shares the same sub-brushes but rolls new random offsets.
	 */
	public Brush copy() {
		return new Rake(brushes);
	}
	
	public void destroy() {}
	
	/**
	 * Ends each sub-brush's stroke through its onUp, drops what they return, and returns null, so
	 * onUp also yields null.
	 */
	public Stroke getStroke() {
		for(Brush brush : brushes) {
			brush.onUp();
		}
		return null;
	}
	
	public void setupDialog(View v, StrokePreview preview) {}
	
	public String toString() {
		return "-3";
	}
	
	public void createFromString(String s) {}
	
	public void save(BufferedWriter buf, Attributes attributes) throws IOException {}
	
	public void transform(Matrix matrix) {}
	
}
