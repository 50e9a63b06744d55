package com.dalvetec.design.brushes;

import android.graphics.Canvas;

import com.dalvetec.design.Attributes;
import com.dalvetec.design.Selection;
import com.dalvetec.design.Stroke;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * Tool that drags one stroke at a time. Each touch-down clears the selection and runs a full tap
 * through an internal MultiSelector to select the stroke under the finger. Only if something was
 * selected are the drag and two-finger gestures passed to a PathMover. On release the move
 * finishes and the selection is cleared again.
 */
public class ObjectMover extends Brush {

	private PathMover mover;
	private MultiSelector multi;

	public ObjectMover() {
		super();
		mover = new PathMover();
		multi = new MultiSelector();
		type = 41;
	}

	@Override
	public void createFromString(String s) {

	}

	@Override
	public void save(BufferedWriter buf, Attributes attrs) throws IOException {

	}

	@Override
	public void onDown(float x, float y) {
		Selection.clear();
		MultiSelector.multi = false;
		// Down followed at once by up is a tap, so the MultiSelector adds the stroke at (x, y), if
		// any, before the mover starts.
		multi.onDown(x, y);
		multi.onUp();
		if(!Selection.isEmpty()) {//If object is selected then allow moving
			mover.onDown(x, y);
		}
	}

	@Override
	public void onMove(float x, float y) {
		if(!Selection.isEmpty()) {
			mover.onMove(x, y);
		}
	}

	@Override
	public Stroke onUp() {
		if(!Selection.isEmpty()) {
			mover.onUp();
			Selection.clear();
		}
		return null;
	}

	@Override
	public void onMultiDown(float x1, float y1, float x2, float y2) {
		if(!Selection.isEmpty()) mover.onMultiDown(x1, y1, x2, y2);
	}

	@Override
	public void onMultiMove(float x1, float y1, float x2, float y2) {
		if(!Selection.isEmpty()) mover.onMultiMove(x1, y1, x2, y2);
	}

	@Override
	public void onMultiUp() {
		if(!Selection.isEmpty()) mover.onMultiUp();
	}

	@Override
	public void redraw(Canvas canvas, Attributes attributes) {
		
	}

	@Override
	public void draw(Canvas canvas) {
		if(index == 0) mover.draw(canvas);
	}

	@Override
	public Brush copy() {
		return new ObjectMover();
	}
	
	public String toString() {
		return null;
	}

}
