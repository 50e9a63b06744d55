/*
 * Shader draws a smoothed stroke and lays short curved hatch marks along it at fixed spacing.
 * onDown clears any earlier stroke and starts the path. Each onMove smooths all recorded points
 * into path, then measures it and appends the hatch segments. onUp packages a non-empty path as a
 * Stroke whose points, style width and path are mapped back through the camera, and then resets.
 */
package com.dalvetec.design.brushes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PathMeasure;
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

public class Shader extends Brush {	
	
	PathTracer shade = new PathTracer();
	private float prevLength, prevInterval;
	
	private Paint radiusRing = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	/**
	 * segLength is how far along the path each hatch mark runs; segInterval is the distance
	 * between the starts of marks.
	 */
	float segLength, segInterval;
	
	public Shader(Style style, float segLength, float interval) {
		type = 14;
		smooth = true;
		// The given Style is kept as is, not copied; copy() makes its own Style for each new
		// instance.
		this.style = style;
		this.segLength = segLength;
		this.segInterval = interval;
		cursor.setStyle(Paint.Style.STROKE);
		cursor.setColor(Color.DKGRAY);
		cursor.setDither(true);
		cursor.setStrokeJoin(Paint.Join.ROUND);
		cursor.setStrokeCap(Paint.Cap.ROUND);
		cursor.setStrokeWidth(1.0f);
		cursor.setShadowLayer(1.0f, 1.0f, 1.0f, 0xFFCCCCCC);
		radiusRing.setColor(Color.DKGRAY);
		radiusRing.setDither(true);
		radiusRing.setStrokeJoin(Paint.Join.ROUND);
		radiusRing.setStrokeCap(Paint.Cap.ROUND);
		radiusRing.setStrokeWidth(2.0f);
		radiusRing.setStyle(Paint.Style.STROKE);
	}
	
	public void onDown(float _touchX, float _touchY) {
		destroy();
		prevX = _touchX;
		prevY = _touchY;
		path.moveTo(prevX, prevY);
		attributes.style.set(style);
		points.add(new Point(_touchX, _touchY));
		style.applyShadowLayer();
	}
	
	public void onMove(float _touchX, float _touchY) {
		points.add(new Point(_touchX, _touchY));
		quadSmooth(points, path);
		shade.rewind();
		PathMeasure measure = new PathMeasure(path, false);
		float length = measure.getLength();
		final float segLen = segLength;
		final float interval = segInterval;
		// Marks start at 0, interval, 2·interval and so on. With a length of 95 and an interval of
		// 10 there are 9 marks, starting at 0 through 80.
		int times = (int) (length / interval);
		
		float[] pos1 = new float[2];
		float[] pos2 = new float[2];
		float[] pos3 = new float[2];
		
		for(int i = 0; i < times; i++) {
			measure.getPosTan((i * interval), pos1, null);
			// Each mark is a quadratic curve from its start, through the point half a segment on,
			// to the point a full segment on. getPosTan pins distances past the end to the end of
			// the path.
			measure.getPosTan((i * interval) + segLen / 2, pos2, null);
			measure.getPosTan((i * interval) + segLen, pos3, null);
			shade.moveTo(pos1[0], pos1[1]);
			shade.quadTo(pos2[0], pos2[1], pos3[0], pos3[1]);
		}
		// shade is emptied again right after it is merged, so marks are never carried from one
		// move to the next.
		path.addPath(shade);
		shade.rewind();
		prevX = _touchX;
		prevY = _touchY;
	}

	@Override
	public Stroke onUp() {
		Stroke stroke = null;
		// A tap without movement can leave nothing to save; in that case the result is null.
		if(!path.isEmpty()) {
			style.clearShadowLayer();
			stroke = getStroke();
		}
		destroy();
		return stroke;
	}
	
	@Override
	public void onMultiDown(float touchX, float touchY, float touchX2, float touchY2) {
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
		style.drawPath(canvas, path);
	}

	public Brush copy() {
		Style style = new Style();
		style.set(this.style);
		return new Shader(style, segLength, segInterval);
	}

	public void destroy() {
		points.clear();
		shade.rewind();
		path.rewind();
		attributes.reset();
	}
	
	public void redraw(Canvas canvas, Attributes attributes) {
		attributes.style.drawPath(canvas, attributes.path);
	}
	
	public Stroke getStroke() {
		path.addPath(shade);
		List<Point> tPoints = new LinkedList<Point>();
		for(Point p : points) {
			Point pt = new Point(p.x, p.y);
			// Copies are transformed so the live touch points stay in screen coordinates.
			pt.transform(Camera.getReverseMatrix());
			tPoints.add(pt);
		}
		this.attributes.points = tPoints;
		Attributes attributes = this.attributes.copy();
		PathTracer path = new PathTracer();
		path.set(this.path);
		// The width is divided by the global size multiplier to match the reverse-mapped path.
		attributes.style.transform(1.0f / BrushManager.sizeMul);
		attributes.path = Camera.applyReverseMatrix(path);
		return new Stroke(copy(), attributes);
	}
	
	public void drawCursor(Canvas c, float touchX, float touchY) {
		c.drawLine(touchX - 5, touchY, touchX + 5, touchY, cursor);
		c.drawLine(touchX, touchY - 5, touchX, touchY + 5, cursor);
	}
	
	public void setupDialog(View v, StrokePreview strokePreview) {
		
	}
	
	public String toString() {
		return "14";
	}
	
	public void createFromString(String s) {
		path = PathTracer.createPathFromString(s);
	}
	
	public void save(BufferedWriter buf, Attributes attributes) throws IOException {
		// Same layout as the other brushes: type code 14, two "b" markers, then the path text read
		// back by createFromString.
		buf.write(Integer.toString(14));
		buf.write("b");
		buf.write("b");
		attributes.path.save(buf);
	}

}
