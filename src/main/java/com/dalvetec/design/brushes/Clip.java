/*
 * Brush of type -4 that draws nothing while touched and yields no stroke of its own. Its effect
 * comes on redraw, where it hands ClipManager a stroke built from the given attributes, with its
 * index as id, adding it to the clipping paths. It serializes as the bare value -4.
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

public class Clip extends Brush {

	/**
	 * Stored as the id of every stroke passed to ClipManager, and carried into copies.
	 */
	int index;
	
	public Clip(int index) {
		type = -4;
		this.index = index;
	}
	
	public void onDown(float x, float y) {
		
	}

	public void onMove(float x, float y) {
		
	}

	/**
	 * getStroke returns null here, so a gesture with this brush yields no stroke.
	 */
	public Stroke onUp() {
		Stroke stroke = getStroke();
		return stroke;
	}

	public void onMultiDown(float x, float y, float x2, float y2) {
		
	}

	public void onMultiMove(float x, float y, float x2, float y2) {
		
	}

	public void onMultiUp() {
		
	}

	public void draw(Canvas canvas) {
		
	}

	@Override
	public void redraw(Canvas canvas, Attributes attributes) {
		Stroke stroke = new Stroke(attributes.brush, attributes);
		stroke.id = index;
		ClipManager.addClips(stroke);
		//Add stroke to clipping paths
	}

	@Override
	public void drawCursor(Canvas canvas, float x, float y) {
		
	}

	@Override
	public Brush copy() {
		return new Clip(index);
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
		return "-4";
	}

	@Override
	public void createFromString(String brushString) {
		// Only the path is restored; index comes from the constructor, not from the string.
		path = PathTracer.createPathFromString(brushString);
	}

	@Override
	public void save(BufferedWriter buf, Attributes attributes) throws IOException {
		buf.write(Integer.toString(-4));
	}

}
