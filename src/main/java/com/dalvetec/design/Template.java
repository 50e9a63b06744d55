/*
 * Base for a drawable outline: subclasses fill origs and rots and build path in constructPath(),
 * which init() and rotate() both call. rotate() turns each original point about z, then x, then y
 * (angles in radians) into rots, and draw() strokes the path offset by x and y. The touch
 * callbacks do nothing here.
 */
package com.dalvetec.design;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import custom.utils.Point3D;

public class Template {

	protected int x;
	protected int y;
	
	protected int w;
	protected int h;
	
	protected Point3D[] origs;
	protected Point3D[] rots;
	
	Path path = new Path();
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	public void init(){
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(.5f);
		constructPath(path);
	}
	
	public void constructPath(Path path){
		
	}
	
	/**
	 * rots must hold at least origs.length non-null points. A zero angle skips its step; for
	 * example, az = π/2 maps (1,0,0) to (0,1,0).
	 */
	public void rotate(float ax, float ay, float az) {
		float x;
		float y;
		float z;
		float ny;
		float nz;
		float nx;
		int n = origs.length;
		for (int i = 0; i < n; i++) {
			x = origs[i].x;
			y = origs[i].y;
			z = origs[i].z;
			nx = x;
			ny = y;
			nz = z;
			if (az != 0) {
				nx = (float) ((double) x * Math.cos(az) - (double) y
						* Math.sin(az));
				ny = (float) ((double) x * Math.sin(az) + (double) y
						* Math.cos(az));
				x = nx;
				y = ny;
			}
			if (ax != 0) {
				ny = (float) ((double) y * Math.cos(ax) - (double) z
						* Math.sin(ax));
				nz = (float) ((double) y * Math.sin(ax) + (double) z
						* Math.cos(ax));
				y = ny;
				z = nz;
			}
			if (ay != 0) {
				nx = (float) ((double) z * Math.sin(ay) + (double) x
						* Math.cos(ay));
				nz = (float) ((double) z * Math.cos(ay) - (double) x
						* Math.sin(ay));
				z = nz;
				x = nx;
			}

			rots[i].x = nx;
			rots[i].y = ny;
			rots[i].z = nz;
		}
		constructPath(path);
	}
	
	/**
	 * save and restore keep the translation from leaking into later drawing.
	 */
	public void draw(Canvas canvas){
		canvas.save();
		canvas.translate(x, y);
		
		canvas.drawPath(path, paint);
		
		canvas.restore();
	}
	
	public void onDown(int x, int y){
		
	}
	
	public void onMove(int x, int y){
		
	}
	
	public void onUp(int x, int y){
		
	}
	
	public void onMultiDown(int x1, int y1, int x2, int y2){
		
	}
	
	public void onMultiMove(int x1, int y1, int x2, int y2){
		
	}
	
	public void onMultiUp(){
		
	}
	
}
