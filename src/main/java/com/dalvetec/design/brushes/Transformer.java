/*
 * Applies one-finger drags and two-finger rotate, scale and pan gestures to a Layer as they
 * happen, then on release records the whole gesture as one undoable Action. Each step's matrix is
 * applied both to the layer and to a tracked copy of a 100-unit square. This lets onUp fit one
 * matrix from the untouched square to the moved one, along with its inverse. All state is static
 * and shared, and onDown must run before any move or onUp because it creates the squares.
 */
package com.dalvetec.design.brushes;

import android.graphics.Matrix;

import com.dalvetec.design.Action;
import com.dalvetec.design.ActionManager;
import com.dalvetec.design.Camera;
import com.dalvetec.design.Layer;
import com.dalvetec.design.LayersManager;

import custom.utils.Line;
import custom.utils.Point;

public class Transformer {
	
	/**
	 * points follow the gesture while idealPoints stay as onDown set them. Four corners let
	 * setPolyToPoly fit a full matrix in onUp.
	 */
	private static Point[] points, idealPoints;
	private static Line transform = new Line(0,0,0,0);
	/**
	 * These hold the finger position, distance and angle from the last event, so each move applies
	 * only the change since then.
	 */
	private static float tX, tY, pZoom = 1, zoom = 1, angleDelta, pA, ptx, pty;
	private static Matrix matrix = new Matrix();
	private static Layer layer;
	
	public static int mirror = 1;

	public Transformer(){}
	
	public static void onDown(float x, float y){
		ptx = x;
		pty = y;
		points = new Point[]{new Point(0,0),new Point(0,100),new Point(100,100),new Point(100,0)};//screen points
		idealPoints = new Point[]{new Point(0,0),new Point(0,100),new Point(100,100),new Point(100,0)};//original points
	}

	public static void onMove(Layer layer, float x, float y){
		tX = x-ptx;
		tY = y-pty;
		ptx = x;
		pty = y;
		matrix.reset();
		matrix.setTranslate(tX,tY);
		layer.transform(matrix,true,1);
		for(Point p : points){
			float[] xy = {p.x,p.y};
			matrix.mapPoints(xy);
			p.x = xy[0];
			p.y = xy[1];
		}
		// Remembered for onUp, which records the action for the layer touched last.
		Transformer.layer = layer;
	}

	public static void onUp(){
		//record the whole transform as an undoable action
		final Layer lockedLayer = layer;
		if(lockedLayer == null) return;
		float[] orig = {idealPoints[0].x,idealPoints[0].y,idealPoints[1].x,
				idealPoints[1].y,idealPoints[2].x,idealPoints[2].y,idealPoints[3].x,idealPoints[3].y};
		float[] trans = {points[0].x,points[0].y, points[1].x,points[1].y, points[2].x,
				points[2].y, points[3].x,points[3].y};
		final Matrix origToTrans = new Matrix();
		// Example: after a drag of 30 to the right, every corner has moved by 30, so origToTrans
		// is a translate of 30 and transToOrig a translate of -30.
		origToTrans.setPolyToPoly(orig, 0, trans, 0, 4);
		final Matrix transToOrig = new Matrix();
		transToOrig.setPolyToPoly(trans, 0, orig, 0, 4);
		// mapRadius(1) gives the matrix's scale factor, e.g. 2 for a doubling; undo passes its
		// reciprocal.
		final float finalZoom = origToTrans.mapRadius(1);
		
		Action action = new Action(){
			@Override
			public void redo() {
				lockedLayer.transform(origToTrans,true,finalZoom);
				LayersManager.redraw();				
			}
			@Override
			public void undo() {
				lockedLayer.transform(transToOrig,true,1/finalZoom);
				LayersManager.redraw();
			}
		};
		ActionManager.add(action);
		
	}

	public static void onMultiDown(float ax, float ay, float bx, float by){
		transform.init(ax, ay, bx, by);
		pZoom = transform.getLength();
		ptx = transform.getCenter().x;
		pty = transform.getCenter().y;
		pA = transform.getAngle();
	}

	public static void onMultiMove(Layer layer, float ax, float ay, float bx, float by){
		transform.init(ax, ay, bx, by);
		tX = transform.getCenter().x-ptx;
		tY = transform.getCenter().y-pty;
		ptx = transform.getCenter().x;
		pty = transform.getCenter().y;
		float length = transform.getLength();
		// Example: fingers moving from 100 to 110 apart give a zoom of 1 + 10/110, about 1.09.
		zoom = 1 + (length-pZoom)/length; 
		pZoom = length;
		float angle = transform.getAngle();
		angleDelta = angle - pA;
		pA = angle;

		//rotate about the screen center, then scale about the gesture center, then translate
		matrix.reset();
		// Only this rotation step hands zoom to layer.transform; the scale and translate steps
		// that follow pass 1.
		matrix.setRotate((float)Math.toDegrees(angleDelta),Camera.screen_w/2,Camera.screen_h/2);
		layer.transform(matrix,true,zoom);
		for(Point p : points){
			float[] xy = {p.x,p.y};
			matrix.mapPoints(xy);
			p.x = xy[0];
			p.y = xy[1];
		}
		
		matrix.setScale(zoom,zoom,ptx,pty);
		layer.transform(matrix,true,1);
		for(Point p : points){
			float[] xy = {p.x,p.y};
			matrix.mapPoints(xy);
			p.x = xy[0];
			p.y = xy[1];
		}
		
		matrix.setTranslate(tX,tY);
		layer.transform(matrix,true,1);
		for(Point p : points){
			float[] xy = {p.x,p.y};
			matrix.mapPoints(xy);
			p.x = xy[0];
			p.y = xy[1];
		}
		
		Transformer.layer = layer;
	}

	public static void onMultiUp() {
		
	}
	
	/**
	 * Returns the shared matrix, which holds whichever step was applied last.
	 */
	public static Matrix getMatrix(){
		return matrix;
	}

}
