/*
 * Shows a rectangular guide grid set by two draggable handles: origin fixes where grid lines
 * cross, and corner sets cell width and height from its offset to origin. init must run before the
 * other methods use the handles. onDown selects a handle within 40 pixels and onMove moves that
 * Point in place while active. draw tiles vertical and horizontal lines across the screen and
 * marks both handles; transform returns without changing anything.
 */
package com.dalvetec.design.brushes;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;

import com.dalvetec.design.Camera;
import com.dalvetec.design.Container;
import com.dalvetec.design.GuideLines;
import com.dalvetec.id.R;

import custom.utils.Point;

public class GridGuide {

	public static boolean active;
	
	private static float angle = 0;
	private static Point origin, corner;
	private static Point adjust;
	
	public static void init(){
		GridGuide.active = true;
		origin = new Point(Camera.screen_w / 2, Camera.screen_h / 2);
		// Example on an 800x1200 screen: origin (400, 600), corner (600, 800), giving 200 by 200
		// cells.
		corner = new Point((Camera.screen_w * 3) / 4, (Camera.screen_h / 2) + (Camera.screen_w / 4));
	}
	
	public static boolean onDown(float x, float y){
		boolean done = false;
		adjust = null;
		if(active){
			// origin is tested first, so it wins when both handles are within 40 pixels.
			if(dist(x, y, origin.x, origin.y) < 40){
				adjust = origin;
			} else if(dist(x, y, corner.x, corner.y) < 40){
				adjust = corner;
			}
			if(adjust != null){
				done = true;
			}
		}
		return done;
	}
	
	private static float dist(float x1, float y1, float x2, float y2){
		return (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
	}
	
	public static boolean onMove(float x, float y){
		boolean done = false;
		if(active && adjust != null){
			adjust.x = x;
			adjust.y = y;
			done = true;
		}
		return done;
	}
	
	public static void draw(Canvas canvas){
		if(active){
			// cells narrower than one pixel would divide by zero below
			if((int) Math.abs(corner.x - origin.x) == 0 || (int) Math.abs(corner.y - origin.y) == 0){
				
			} else {
				int w = (int) Math.abs(corner.x - origin.x);
				int h = (int) Math.abs(corner.y - origin.y);
				
				// The remainder shifts the grid so a line passes through origin; e.g. origin.x 450
				// with w 200 gives offX 50 and lines at 50, 250, 450 and so on.
				int offX = (int) (origin.x % w);
				int offY = (int) (origin.y % h);

				// The extra line in each loop covers the part past the last full cell; e.g.
				// screen_w 800 and w 200 give cols 4 and five vertical lines.
				int cols = (int) (Camera.screen_w / w);
				int rows = (int) (Camera.screen_h / h);
				
				for(int i = 0; i < cols + 1; i++){
					canvas.drawLine(i * w + offX, 0, i * w + offX, Camera.screen_h, GuideLines.paint);
				}
				for(int i = 0; i < rows + 1; i++){
					canvas.drawLine(0, i * h + offY, Camera.screen_w, i * h + offY, GuideLines.paint);
				}
				
			}
			// Handles draw even when the grid is skipped, so a collapsed grid can still be dragged
			// open.
			Drawable control = Container.res.getDrawable(R.drawable.control);
			control.setBounds(-10, -10, + 10, + 10);
			canvas.save();
			canvas.translate(origin.x, origin.y);
			control.draw(canvas);
			canvas.restore();
			
			control = Container.res.getDrawable(R.drawable.control);
			control.setBounds(-10, -10, + 10, + 10);
			canvas.save();
			canvas.translate(corner.x, corner.y);
			control.draw(canvas);
			canvas.restore();
		}
	}
	
	public static void transform(Matrix matrix){
		if(!active) return;
	}
	
}
