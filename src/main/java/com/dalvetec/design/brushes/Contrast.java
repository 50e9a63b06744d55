/*
 * Freehand brush that keeps only touch points where the image under the finger shows enough local
 * contrast. onDown resets state and samples the first point, and onMove adds points above the
 * threshold of 20 and extends path, smoothed through cubicSmooth or by straight segments. onUp
 * turns the gesture into a Stroke mapped back through the camera's reverse matrix. A second finger
 * switches to multi mode, which hands multi-touch events to Hand and makes onUp return null.
 */
package com.dalvetec.design.brushes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.dalvetec.design.Attributes;
import com.dalvetec.design.BrushManager;
import com.dalvetec.design.Camera;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.PathTracer;
import com.dalvetec.design.Stroke;
import com.dalvetec.design.Style;
import com.dalvetec.design.views.StrokePreview;

import custom.utils.Debugger;
import custom.utils.Point;
import custom.utils.UsefulMethods;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class Contrast extends Brush {
	
	/**
	 * Set on a two-finger gesture and cleared only by destroy; while set, single-finger moves are
	 * ignored.
	 */
	private boolean multi;

	public Contrast(Style style, boolean smooth) {
		type = 0;
		this.smooth = smooth;
		this.style = style;
		
		cursor.setColor(Color.DKGRAY);
		cursor.setDither(true);
		cursor.setStrokeJoin(Paint.Join.ROUND);
		cursor.setStrokeCap(Paint.Cap.ROUND);
		cursor.setStrokeWidth(1);
		cursor.setShadowLayer(1, 1, 1, Color.LTGRAY);
	}
	
	public void onDown(float x, float y) {
		// Clears any previous points, path and attributes so each stroke starts fresh.
		destroy();
		prevX = x;
		prevY = y;
		attributes.style.set(style);
		
		int p = getContrast((int) x, (int) y);
		Debugger.print("contrast = " + p);
		// A point is kept only when contrast exceeds 20, so on flat areas nothing is recorded.
		if(p > 20) points.add(new Point(x, y));

		style.applyShadowLayer();
	}

	public void onMove(float x, float y) {
		if(!multi) {
			int p = getContrast((int) x, (int) y);
			Debugger.print("contrast = " + p);
			if(p > 20) points.add(new Point(x, y));
			if(smooth) cubicSmooth(points, path);
			else path.lineTo(x, y);
			prevX = x;
			prevY = y;
		}
	}

	public Stroke onUp() {
		Stroke stroke = null;
		if(!multi) {
			//One point, tap, create dot
			if(path.isEmpty() && !points.isEmpty()) {
				Point p = points.get(0);
				path.moveTo(p.x, p.y);
				if(points.size() > 1) {
					Point point = points.get(points.size() - 1);
					path.lineTo(point.x, point.y);
				} else {
					//Single point, extend by one pixel
					path.lineTo(p.x + 1, p.y + 1);
				}
			}
			style.clearShadowLayer();
			stroke = getStroke();
		}
		destroy();
		return stroke;
	}

	public void onMultiDown(float x1, float y1, float x2, float y2) {
		// Discards the single-finger stroke in progress before entering multi mode.
		destroy();
		multi = true;
		Hand.onMultiDown(x1, y1, x2, y2);
	}

	public void onMultiMove(float x1, float y1, float x2, float y2) {
		Hand.onMultiMove(x1, y1, x2, y2);
	}

	public void onMultiUp() {
		Hand.onMultiUp();
	}
	
	public void draw(Canvas canvas) {
		style.drawPath(canvas, path);
	}

	@Override
	public Brush copy() {
		Style s = new Style();
		s.set(style);
		return new Contrast(s, smooth);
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

	public Stroke getStroke() {
		// Points are copied and mapped through the camera's reverse matrix so the stored stroke is
		// in canvas coordinates, independent of the current pan and zoom.
		List<Point> tPoints = new LinkedList<Point>();
		for(Point point : points) {
			Point p = new Point(point.x, point.y);
			p.transform(Camera.getReverseMatrix());
			tPoints.add(p);
		}
		// Assigned before copying attributes so the copy carries the mapped points.
		attributes.points = tPoints;
		Attributes attributes = this.attributes.copy();
		PathTracer path = new PathTracer();
		path.set(this.path);
		// Style sizes are scaled by 1/BrushManager.sizeMul to match the reverse-mapped path.
		attributes.style.transform(1f/BrushManager.sizeMul);
		attributes.path = Camera.applyReverseMatrix(path);
		return new Stroke(copy(), attributes);
	}
	
	@Override
	public void drawCursor(Canvas canvas, float x, float y) {
		canvas.drawLine(x - 5, y, x + 5, y, cursor);
		canvas.drawLine(x, y - 5, x, y + 5, cursor);
	}
	
	@Override
	public void setupDialog(View v, StrokePreview preview) {
	}

	@Override
	public String toString() {
		return "0";
	}
	
	@Override
	public void createFromString(String brushString) {
		path = PathTracer.createPathFromString(brushString);
	}

	@Override
	public void save(BufferedWriter buf, Attributes attributes) throws IOException {
		// Writes the type 0, two literal b characters, then the path from the given attributes.
		buf.write(Integer.toString(0));
		
		buf.write("b");
		buf.write("b");
		
		attributes.path.save(buf);
	}
	
	/**
	 * Estimates the color spread around (x, y) in LayersManager.image. A 10x10 region centered on
	 * the point is copied into a fresh bitmap, and 20 random samples within radius 5 of its middle
	 * update per-channel minima and maxima over opaque pixels. The result is the channel ranges
	 * summed and divided by 3 with integer division; for example, ranges 60, 30 and 0 give 30. Any
	 * transparent sample forces 255, and no opaque sample gives 0.
	 */
	private int getContrast(int x, int y) {
		int size = 10;
		//get pixel color of surround 5 pixels
		BitmapDrawable bm = new BitmapDrawable(Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888));
		bm.setBounds(0, 0, size, size);
		Canvas canvas = new Canvas(bm.getBitmap());
		canvas.drawBitmap(LayersManager.image, -x + size/2, -y + size/2, null);
		Bitmap bitmap = bm.getBitmap();
		
		int rCeil = 0, gCeil = 0, bCeil = 0;
		int rFloor = 0, gFloor = 0, bFloor = 0;
		
		int count = 0;
		boolean b = false;
		
		int sample = 20;
		for(int i = 0; i < sample; i++) {
			float s = (float) UsefulMethods.rand(0, 359);
			float r = (float) UsefulMethods.rand(0, 5);
			int px = (int) (size/2 + r*Math.cos(s));
			int py = (int) (size/2 + r*Math.sin(s));
			
			// Only samples with both coordinates from 1 to 9 are read, so row and column 0 are
			// skipped.
			if(px < size && px > 0) {
				if(py < size && py > 0) {
					int color = bitmap.getPixel(px, py);
					if(Color.alpha(color) > 0) {
						// The first opaque sample seeds both ceiling and floor so later min/max
						// comparisons start from a real color.
						if(count == 0) {
							rCeil = rFloor = Color.red(color);
							gCeil = gFloor = Color.green(color);
							bCeil = bFloor = Color.blue(color);
						} else {
							rCeil = Math.max(rCeil, Color.red(color));
							rFloor = Math.min(rFloor, Color.red(color));
							
							gCeil = Math.max(gCeil, Color.green(color));
							gFloor = Math.min(gFloor, Color.green(color));
							
							bCeil = Math.max(bCeil, Color.blue(color));
							bFloor = Math.min(bFloor, Color.blue(color));
						}
						count++;
					} else {
						b = true;
					}
				}
			}
		}
		int total = 0;
		if(count > 0) {
			if(b) {
				total = 255;
			} else {
				int diff = (rCeil - rFloor) + (gCeil - gFloor) + (bCeil - bFloor);
				total = (int) (1.0f * (diff/3));
			}
		}
		return total;
	}
}
