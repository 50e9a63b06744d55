/*
 * Keeps static shared drawing state: a list of strokes, a list of control points, a list of smart
 * points and the path being traced. Callers add strokes and replace the point lists, and the view
 * calls drawStrokes and drawControls each frame. transform, refresh and clear act on the same
 * lists. Every method except destroyUndos is synchronized on the class, and those that touch a
 * list also lock it, so drawing does not run during edits. clear also resets path to null, which
 * stops drawControls from drawing the path controls.
 */
package com.dalvetec.design;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;

import com.dalvetec.design.brushes.Pen2;
import com.dalvetec.design.brushes.StrictLine;
import com.dalvetec.design.brushes.Symmetry;
import com.dalvetec.design.views.DesignMainView;
import com.dalvetec.id.R;

import custom.utils.Point;

import java.util.LinkedList;
import java.util.List;

public class StrictManager {

	public static PathTracer path = null;
	/**
	 * Drawn in insertion order by drawStrokes. Guarded by its own monitor as well as by the class
	 * lock.
	 */
	private static List<Stroke> strokes = new LinkedList<Stroke>();
	/**
	 * Passed to Pen2.drawControls while path is non-null. addPoints replaces the whole list, and
	 * transform moves it together with the strokes.
	 */
	private static List<Point> points = new LinkedList<Point>();
	private static List<Point> smartPoints = new LinkedList<Point>();
	public static float simplify = 1f;

	/**
	 * Draws each stroke's path with that stroke's own style. Then, only when at least one stroke
	 * exists, the symmetry brush draws once per matrix from Symmetry.getSymmetries(false), with an
	 * index counting 0, 1, 2 and so on.
	 */
	public static synchronized void drawStrokes(Canvas canvas){
		synchronized(strokes) {
			for (int i=0; i<strokes.size(); i++) {
				Stroke stroke = strokes.get(i);
				stroke.attributes.style.drawPath(canvas, stroke.attributes.path);
			}
			if(!strokes.isEmpty()){
				int index = 0;
				List<Matrix> matrices = Symmetry.getSymmetries(false);
				for(Matrix m : matrices){
					Symmetry.brush.drawSymmetry(canvas, m, index++);
				}
			}
		}
	}


	/**
	 * Each icon is bounded to a 40x40 box centred on the origin, so translating the canvas centres
	 * it on its target point. save/restore stops that translation from reaching later drawing.
	 */
	public static synchronized void drawControls(Canvas canvas) {
		if (StrictLine.showPointOps && StrictLine.focusPoint != null) {
			canvas.drawCircle(StrictLine.focusPoint.x, StrictLine.focusPoint.y, 60, GuideLines.paint);
			Point p = StrictLine.getDeletePosition(StrictLine.focusPoint.x, StrictLine.focusPoint.y);
			Drawable d = Container.res.getDrawable(R.drawable.close_control);
			d.setBounds(-20,-20,20,20);
			canvas.save();
			canvas.translate(p.x, p.y);
			d.draw(canvas);
			canvas.restore();

			if (StrictLine.convertable) {
				Point cp = StrictLine.getConvertPosition(StrictLine.focusPoint.x, StrictLine.focusPoint.y);
				d = Container.res.getDrawable(R.drawable.convert_curve_control);
				d.setBounds(-20, -20, 20, 20);
				canvas.save();
				canvas.translate(cp.x, cp.y);
				d.draw(canvas);
				canvas.restore();
			}
		}
		if (path != null) {
			Pen2.drawControls(canvas, path, points);
		}
	}
	
	/**
	 * Applies one matrix to every stroke path and every control point, so the points stay on the
	 * strokes they belong to. smartPoints are not moved.
	 */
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
			smartPoints.clear();
		}
		path = null;
	}
	
	public static synchronized void add(Stroke stroke){
		synchronized(strokes){
			strokes.add(stroke);
		}
	}
	
	/**
	 * The parameter shadows the field, hence the qualified name. The stored list is replaced, not
	 * appended to: the caller's Point objects are copied into it one by one, so later changes to
	 * the caller's list do not reach it.
	 */
	public static synchronized void addPoints(List<Point> points){
		synchronized(StrictManager.points){
			StrictManager.points.clear();
			for(Point point : points){
				StrictManager.points.add(point);
			}
		}
	}
	
	/**
	 * Works the same way as addPoints. Each SmartPoint is stored as a Point.
	 */
	public static synchronized void addSmartPoints(List<SmartPoint> points){
		synchronized(smartPoints){
			smartPoints.clear();
			for(SmartPoint point : points){
				smartPoints.add(point);
			}
		}
	}
	
	/**
	 * Copies the current global style into every stroke's style before requesting a redraw, so a
	 * style change also shows on strokes already added.
	 */
	public static synchronized void refresh(){
		synchronized(strokes){
			for(Stroke stroke : strokes){
				stroke.attributes.style.set(StyleManager.style);
			}
		}
		DesignMainView.redraw();
	}
	
	/**
	 * Removes the recorded actions with id 1 through ActionManager. Unlike the other methods, it
	 * takes no lock.
	 */
	public static void destroyUndos(){		
		ActionManager.deleteActionsById(1);
	}
}
