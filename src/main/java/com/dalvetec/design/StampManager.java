/*
 * Builds and hands out a stamp: a one-stroke Layer in the static layer field, drawn along the
 * static path. constructAndSetStamp fills path with a preset shape, then constructLayerFromPath
 * wraps it in a stroke that uses the current StyleManager style, so path must be set before that
 * call. getStamp returns a recoloured copy. getBackgroundStamp and getEraseStamp return copies
 * painted in the background colour or set to the CLEAR mode, and both recurse into strokes that
 * hold a layer of their own.
 */
package com.dalvetec.design;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.dalvetec.design.brushes.Brush;
import com.dalvetec.design.brushes.StrictLine;

import custom.utils.Line;
import custom.utils.Point;

import java.util.LinkedList;
import java.util.List;

public class StampManager {
	
	public static final int CREATE_NEW = 0, CIRCLE = 1, SQUARE = 2;
	
	private static PathTracer path = new PathTracer();
	
	public static Layer layer = new Layer(0);
	
	public void init(Context context) {
		
	}
	
	public static void constructAndSetStamp(int type) {
		if(type == CREATE_NEW) {
			// Posts empty message 5 to Container.handler and leaves path and layer unchanged.
			Container.handler.sendEmptyMessage(5);
		}
		else if(type == CIRCLE) {
			PathTracer temp = new PathTracer();
			
			int points = 4;
			float sweep = (float)(Math.PI * 2 / points);
			float outerR = 100;
			float innerR = 100;
			float innerStartAngle = sweep / 2f;
			
			List<Point> pts = new LinkedList<Point>();
			// With equal radii the eight points lie on a radius-100 circle every 45°, from 45° to
			// 360°: integer division i / 2 makes i=1 give 0·90+45 and i=2 give 90. The coordinates
			// are truncated to ints.
			for(int i = 1; i < points * 2 + 1; i++) {
				if(i % 2 != 0) {
					int xi = (int)(innerR * Math.cos(i / 2 * sweep + innerStartAngle));
					int yi = (int)(innerR * Math.sin(i / 2 * sweep + innerStartAngle));
					pts.add(new Point(xi, yi));
				}
				else {
					int xo = (int)(outerR * Math.cos(i / 2 * sweep));
					int yo = (int)(outerR * Math.sin(i / 2 * sweep));
					pts.add(new Point(xo, yo));
				}
			}
			smoothPath(pts, temp);
			
			path.set(temp);
			constructLayerFromPath();
		}
		else if(type == SQUARE) {
			PathTracer temp = new PathTracer();
			// A square of side 2 centred on the origin.
			temp.moveTo(-1, -1);
			temp.lineTo(1, -1);
			temp.lineTo(1, 1);
			temp.lineTo(-1, 1);
			temp.close();
			path.set(temp);
			constructLayerFromPath();
		}
	}
	
	/**
	 * Replaces the layer's contents with one stroke whose path field is the shared static path
	 * object.
	 */
	public static void constructLayerFromPath() {
		layer.clear();
		Brush brush = new StrictLine(new Style(), false);
		Attributes attr = new Attributes();
		attr.style.set(StyleManager.style);
		attr.path = path;
		Stroke stroke = new Stroke(brush, attr);
		layer.addStroke(stroke);
	}
	
	public static void smoothPath(List<Point> points, PathTracer path) {
		List<Point> newPoints = new LinkedList<Point>();
		int size = points.size();
		// Fewer than three points leave path unchanged.
		if(size < 3) return;
		Point start = points.get(0);
		Point last = points.get(size - 1);
		Line line = new Line(last, start);
		Point lastSeam = line.getCenter();
		// Each input point becomes a quad control, and the midpoints of neighbouring edges,
		// including last-to-first, become the on-curve points, so the loop closes smoothly. Four
		// points give 9 entries: seam, p0, m01, p1, m12, p2, m23, p3, seam.
		newPoints.add(lastSeam);
		for(int i = 0; i < size; i++) {
			newPoints.add(points.get(i));
			if(i < size - 1) {
				Point a = points.get(i);
				Point b = points.get(i + 1);
				Line l = new Line(a, b);
				newPoints.add(l.getCenter());
			}
			else {
				newPoints.add(lastSeam);
			}
		}
		
		PathTracer temp = new PathTracer();
		temp.moveTo(lastSeam.x, lastSeam.y);
		// The list always has odd length 2n+1, so i + 1 stays in range, and n quads end back at
		// the seam.
		for(int i = 1; i < newPoints.size(); i += 2) {
			Point a = newPoints.get(i);
			Point b = newPoints.get(i + 1);
			temp.quadTo(a.x, a.y, b.x, b.y);
		}
		
		path.set(temp);
	}
	
	public static Layer getStamp(int color) {
		Layer layer = new Layer(0);
		layer.set(StampManager.layer);
		// The new layer is shifted from its average colour to the requested colour.
		int prevColor = layer.getAverageColor();
		layer.transformColors(prevColor, color);
		return layer;
	}
	
	public static synchronized Layer getBackgroundStamp(Layer l) {
		Layer layer = new Layer(0);
		layer.set(l);
		List<Stroke> lPaths = layer.getStrokes();
		// The stroke list is locked while its styles are changed, and the method itself is
		// synchronized on the class.
		synchronized(lPaths) {
			for(Stroke stroke : lPaths) {
				Brush brush = stroke.brush;
				// strokes of brush type 6 carry their own layer
				if(brush.type == 6) {
					stroke.attributes.layer = getBackgroundStamp(stroke.attributes.layer);
				}
				else {
					stroke.attributes.style.clearEffects();
					stroke.attributes.style.setColor(LayersManager.background);
				}
			}
		}
		return layer;
	}
	
	public static synchronized Layer getEraseStamp(Layer l) {
		Layer layer = new Layer(0);
		layer.set(l);
		List<Stroke> lPaths = layer.getStrokes();
		synchronized(lPaths) {
			for(Stroke stroke : lPaths) {
				Brush brush = stroke.brush;
				// strokes of brush type 6 carry their own layer
				if(brush.type == 6) {
					stroke.attributes.layer = getEraseStamp(stroke.attributes.layer);
				}
				else {
					// The CLEAR transfer mode makes these strokes erase what lies under them
					// instead of painting.
					stroke.attributes.style.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				}
			}
		}
		return layer;
	}
	
}
