/*
 * Defines a brush with type -2 that draws nothing during touch input and yields no stroke: every
 * touch handler is empty and getStroke returns null, so onUp always returns null. Its work happens
 * on replay, where redraw builds a stroke tagged with the stored index and hands it to ClipManager
 * instead of drawing on the canvas. Saving writes only the type code.
 */
package com.dalvetec.design.brushes;

import android.graphics.Canvas;
import android.view.View;

import com.dalvetec.design.Attributes;
import com.dalvetec.design.ClipManager;
import com.dalvetec.design.PathTracer;
import com.dalvetec.design.Stroke;
import com.dalvetec.design.views.StrokePreview;

import java.io.BufferedWriter;
import java.io.IOException;

public class Cut extends Brush {

	/**
	 * Becomes the id of each stroke built in redraw and is carried over by copy.
	 */
	int index = 0;
	
	public Cut(int index){
		type = -2;
		this.index = index;
	}

	@Override
	public void onDown(float x, float y) {
		
	}

	@Override
	public void onMove(float x, float y) {
		
	}

	@Override
	public Stroke onUp() {
		Stroke stroke = getStroke();
		return stroke;
	}

	@Override
	public void onMultiDown(float x1, float y1, float x2, float y2) {
		
	}

	@Override
	public void onMultiMove(float x1, float y1, float x2, float y2) {
		
	}

	@Override
	public void onMultiUp() {
		
	}

	@Override
	public void draw(Canvas canvas) {
		
	}

	@Override
	public void redraw(Canvas canvas, Attributes attributes) {
		// The canvas is never drawn on; the new stroke, carrying this cut's index as its id, goes
		// to ClipManager.
		Stroke stroke = new Stroke(attributes.brush, attributes);
		stroke.id = index;
		ClipManager.addClips(stroke);
	}

	@Override
	public void drawCursor(Canvas canvas, float x, float y) {
		
	}

	@Override
	public Brush copy() {
		return new Cut(index);
	}

	@Override
	public void destroy() {
		
	}
	
	@Override
	public Stroke getStroke() {
		return null;
	}
	
	@Override
	public void setupDialog(View v, StrokePreview preview) {
		
	}

	@Override
	public String toString() {
		return "-2";
	}

	@Override
	public void createFromString(String savedLine) {
		path = PathTracer.createPathFromString(savedLine);
	}
	
	@Override
	public void save(BufferedWriter buf, Attributes attributes)
			throws IOException {
		buf.write(Integer.toString(-2));
	}

}
