/*
 * Selection brush with two modes. A tap highlights the stroke under the finger and adds it to
 * Selection on release. A drag longer than 40 px becomes a freehand lasso, and on release a
 * background thread adds every stroke that LayersManager finds inside the lasso. Two-finger
 * gestures on the first brush instance are passed to Hand, and the static multi flag hides the
 * preview during them.
 */
package com.dalvetec.design.brushes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.dalvetec.design.Attributes;
import com.dalvetec.design.Camera;
import com.dalvetec.design.Container;
import com.dalvetec.design.GuideLines;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.PathTracer;
import com.dalvetec.design.Selection;
import com.dalvetec.design.Stroke;
import com.dalvetec.design.views.DesignMainView;
import custom.utils.UsefulMethods;

import custom.utils.Point;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;

public class MultiSelector extends Brush {
	
	/**
	 * Touch-down point, used to measure when a drag passes the 40 px lasso threshold.
	 */
	public static float downX, downY;
	public static boolean multi = true;
	private Stroke stroke;
	/**
	 * True once the gesture has switched to lasso mode. It chooses multiOnUp over singleOnUp and
	 * sets the preview paint.
	 */
	private boolean move = false;

	public MultiSelector() {
		super();
		type = 40;
		cursor.setColor(Color.DKGRAY);
		cursor.setDither(true);
		cursor.setStrokeJoin(Paint.Join.ROUND);
		cursor.setStrokeCap(Paint.Cap.ROUND);
		cursor.setStrokeWidth(1);
		cursor.setShadowLayer(1, 1, 1, 0xFFCCCCCC);
	}

	@Override
	public void createFromString(String s) {
		
	}

	@Override
	public void save(BufferedWriter buf, Attributes attrs) throws IOException {
		
	}
	
	@Override
	public void onDown(float x, float y) {
		multi = false;
		move = false;
		downX = x;
		downY = y;
		singleOnDown(x, y);
	}

	@Override
	public void onMove(float x, float y) {
		// The lasso starts where the threshold was crossed, not at the down point, and the tap
		// highlight is cleared first.
		if(!move && UsefulMethods.dist(downX, downY, x, y) > 40) {
			destroy();
			multiOnDown(x, y);
			move = true;
		}
		if(move) multiOnMove(x, y);
	}

	@Override
	public Stroke onUp() { 
		Stroke stroke;
		if(move) {
			stroke = multiOnUp();
		} else {
			stroke = singleOnUp();
		}
		return stroke;
	}

	public void multiOnDown(float x, float y) {
		destroy();
		Selection.prepareStrokeLists(index);
		prevX = x;
		prevY = y;
		path.moveTo(prevX, prevY);
		points.add(new Point(x, y));
	}

	public void multiOnMove(float x, float y) {
		points.add(new Point(x, y));
		smooth(points, path);
		prevX = x;
		prevY = y;
	}

	public Stroke multiOnUp() {
		smooth(points, path);
		// The path is copied before the thread starts, because destroy rewinds this.path on the
		// next gesture. The search is bracketed by handler messages 8 and 9, and null is returned
		// since no new stroke is created.
		final PathTracer path = new PathTracer();
		path.set(this.path);
		Runnable runner = new Runnable() {
			@Override
			public synchronized void run() {
				Container.handler.sendEmptyMessage(8);
				PathTracer temp = new PathTracer();
				temp.set(path);
				List<Stroke> strokes = LayersManager.getStrokes(temp);
				if(!strokes.isEmpty()) {
					for(Stroke stroke : strokes) {
						Selection.add(stroke, true);
					}
				}
				destroy();
				Container.handler.sendEmptyMessage(9);
				DesignMainView.redraw();
			}};
		Thread thread = new Thread(runner);
		thread.start();
		return null;
	}
	
	/**
	 * Only the brush with index 0 hit-tests. path is set to null when no stroke is hit, so draw
	 * shows nothing. The highlight uses the path of the stroke returned by
	 * Camera.applyMatrixToStroke.
	 */
	public void singleOnDown(float x, float y) {
		if(index == 0) {
			Selection.prepareStrokeLists(index);
			path = null;
			stroke = LayersManager.getStroke(x, y);
			if(stroke != null) {
				Stroke str = Camera.applyMatrixToStroke(stroke, true);
				path = new PathTracer();
				PathTracer spath = str.getPath();
				path.set(spath);
			}
			prevX = x;
			prevY = y;
		}
	}
	
	public void singleOnMove(float x, float y) {
		if(index == 0) {
			stroke = LayersManager.getStroke(x, y);
			if(stroke != null) {
				Stroke str = Camera.applyMatrixToStroke(stroke, true);
				path = new PathTracer();
				PathTracer spath = str.getPath();
				path.set(spath);
			}
		}
	}
	
	public Stroke singleOnUp() {
		if(index == 0) {
			if(stroke != null) {
				Selection.add(stroke, false);
			}
			destroy();
		}
		return null;
	}

	@Override
	public void onMultiDown(float x1, float y1, float x2, float y2) {
		destroy();
		multi = true;
		if(index == 0) Hand.onMultiDown(x1, y1, x2, y2);
	}

	@Override
	public void onMultiMove(float x1, float y1, float x2, float y2) {
		if(index == 0) Hand.onMultiMove(x1, y1, x2, y2);
	}

	@Override
	public void onMultiUp() {
		if(index == 0) Hand.onMultiUp();
	}

	@Override
	public void redraw(Canvas canvas, Attributes attributes) {
		
	}

	@Override
	public void draw(Canvas canvas) {
		if(!multi && path != null) {
			if(move) {
				canvas.drawPath(path, GuideLines.paint);
			} else {
				canvas.drawPath(path, Selection.paint);
			}
		}
	}

	@Override
	public void destroy() {
		// singleOnDown may leave path null, so it is recreated before rewinding.
		if(path == null) path = new PathTracer();
		path.rewind();
		points.clear();
		attributes.reset();
	}

	@Override
	public Stroke getStroke() {
		return null;
	}

	@Override
	public void drawCursor(Canvas canvas, float x, float y) {
		canvas.drawLine(x-5, y, x+5, y, cursor);
		canvas.drawLine(x, y-5, x, y+5, cursor);
	}

	@Override
	public Brush copy() {
		return new MultiSelector();
	}

	public String toString() {
		return null;
	}
}
