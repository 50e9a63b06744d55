/*
 * Holds a static list of strokes and a list of points, draws them through each stroke's brush, and
 * applies transforms and style refreshes to both. init must run before draw: it sets cursor to a
 * grey 2 px round outline with a shadow, and paint copies it as a fill for the point dots. The
 * points are drawn as 5 px circles once, right after the first stroke, so they sit above that
 * stroke but below the rest. Nothing is drawn for them when there are no strokes.
 */
package com.dalvetec.design;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.dalvetec.design.views.DesignMainView;

import custom.utils.Point;

import java.util.LinkedList;
import java.util.List;

public class StrokeManager {

	private static List<Stroke> strokes = new LinkedList<Stroke>();
	private static List<Point> points = new LinkedList<Point>();
	private static Paint cursor = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static float simplify = 1f;

	public static void init(){
		cursor.setColor(0xffCCCCCC);
		cursor.setDither(true);
		cursor.setStyle(Paint.Style.STROKE);
		cursor.setStrokeJoin(Paint.Join.ROUND);
	    cursor.setStrokeCap(Paint.Cap.ROUND);
	    cursor.setStrokeWidth(2f);
	    cursor.setShadowLayer(1, 1, 1, 0xff444444);
	    paint.set(cursor);
	    paint.setStyle(Paint.Style.FILL);
	}
	
	public static synchronized void draw(Canvas canvas){
		synchronized(strokes) {
			for (int i=0; i<strokes.size(); i++) {
				Stroke stroke = strokes.get(i);
				stroke.brush.redraw(canvas, stroke.attributes);
				if(i == 0){
					//draw the smartpoints
					for(Point p : points){
						Point np = new Point(p.x, p.y);
						canvas.drawCircle(np.x, np.y, 5, paint);
					}
				}
			}
		}
	}
	
	public static synchronized void transform(Matrix matrix){
		synchronized(strokes) {
			for(Stroke stroke : strokes){
				stroke.attributes.path.transform(matrix);
			}
			for(Point p : points){
				p.transform(matrix);
			}
		}
	}
	
	public static synchronized void clear(){
		synchronized(strokes) {
			strokes.clear();
			points.clear();
		}
	}
	
	public static synchronized void add(Stroke stroke){
		synchronized(strokes){
			strokes.add(stroke);
		}
	}
	
	/**
	 * Replaces the stored points with the caller's Point objects, copied in one by one under the
	 * points lock.
	 */
	public static synchronized void addPoints(List<Point> points){
		synchronized(StrokeManager.points){
			StrokeManager.points.clear();
			for(Point point : points){
				StrokeManager.points.add(point);
			}
		}
	}
	
	/**
	 * Copies the current global style into every stroke, then requests a view redraw.
	 */
	public static synchronized void refresh(){
		synchronized(strokes){
			for(Stroke stroke : strokes){
				stroke.attributes.style.set(StyleManager.style);
			}
		}
		DesignMainView.redraw();
	}
}
