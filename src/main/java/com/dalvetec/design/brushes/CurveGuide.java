/*
 * Keeps an on-screen cubic Bezier guide with four draggable handles and snaps points onto it. init
 * places the handles relative to the screen size and must run before draw, transform or snap,
 * because those read the handle points whenever active is true. onDown picks the handle within 40
 * pixels of a touch, and onMove then drags that same Point object in place, so the handle fields
 * are changed rather than replaced. transform maps all four handles through a matrix, and snap
 * pulls a caller's point onto the curve when it lies within GuideLines.SNAP_DISTANCE.
 */
package com.dalvetec.design.brushes;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;

import com.dalvetec.design.Camera;
import com.dalvetec.design.Container;
import com.dalvetec.design.GuideLines;
import com.dalvetec.id.R;

import custom.utils.CubicBezier;
import custom.utils.Line;
import custom.utils.Point;

public class CurveGuide {

	public static boolean active = false;
	
	static Point start, end, control1, control2;
	private static Point adjust;
	
	public static void init(){
		active = true;
		// Example on an 800x1200 screen, with integer division: start (100, 1050), control1 (266,
		// 600), control2 (534, 600), end (700, 1050).
		start = new Point(Camera.screen_w / 8, Camera.screen_h - Camera.screen_h / 8);
		control1 = new Point(Camera.screen_w / 3, Camera.screen_h / 2);
		control2 = new Point(Camera.screen_w - Camera.screen_w / 3, Camera.screen_h / 2);
		end = new Point(Camera.screen_w - Camera.screen_w / 8, Camera.screen_h - Camera.screen_h / 8);
	}
	
	public static void draw(Canvas canvas){
		if(active){
			CubicBezier bezier = new CubicBezier(start.x, start.y, control1.x, control1.y, control2.x, control2.y, end.x, end.y);
			bezier.draw(canvas, GuideLines.paint);
			Line line1 = new Line(start, control1);
			
			// One drawable serves all four handles; its 40-pixel bounds are centred on the origin,
			// so each translate below centres it on a handle.
			Drawable control = Container.res.getDrawable(R.drawable.point_control);
			control.setBounds(-20, -20, +20, +20);
			canvas.save();
			canvas.translate(start.x, start.y);
			control.draw(canvas);
			canvas.restore();
			
			canvas.save();
			canvas.translate(control1.x, control1.y);
			control.draw(canvas);
			canvas.restore();
			
			
			canvas.save();
			canvas.translate(control2.x, control2.y);
			control.draw(canvas);
			canvas.restore();
			
			canvas.save();
			canvas.translate(end.x, end.y);
			control.draw(canvas);
			canvas.restore();
		}
	}
	
	public static boolean onDown(float x, float y){
		boolean done = false;
		// Cleared on every down, so a touch that misses all handles leaves onMove doing nothing
		// until the next down.
		adjust = null;
		if(active){
			// Handles are tested in the order start, control1, control2, end, so when two lie
			// within 40 pixels of the touch the earlier one wins.
			if(dist(x, y, start.x, start.y) < 40){
				adjust = start;
			} else if(dist(x, y, control1.x, control1.y) < 40){
				adjust = control1;
			} else if(dist(x, y, control2.x, control2.y) < 40){
				adjust = control2;
			} else if(dist(x, y, end.x, end.y) < 40){
				adjust = end;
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
		if(adjust != null){
			// adjust aliases one of the four handle fields, so this moves the handle itself;
			// active is not checked here.
			adjust.x = x;
			adjust.y = y;
			done = true;
		}
		return done;
	}
	
	public static void transform(Matrix matrix){
		if(active){
			// Packed as x,y pairs because Matrix.mapPoints works on a flat array; the indices read
			// back below must keep this order.
			float[] pts = {start.x, start.y, control1.x, control1.y, control2.x, control2.y, end.x, end.y};
			matrix.mapPoints(pts);
			start.x = pts[0];
			start.y = pts[1];
			control1.x = pts[2];
			control1.y = pts[3];
			control2.x = pts[4];
			control2.y = pts[5];
			end.x = pts[6];
			end.y = pts[7];
		}
	}
	
	public static void snap(Point point){
		if(active){
			CubicBezier bezier = new CubicBezier(start.x, start.y, control1.x, control1.y, control2.x, control2.y, end.x, end.y);
			Point closest = bezier.getClosestPoint(point, 5);
			// A null result from getClosestPoint leaves the caller's point untouched.
			if(closest != null){
				float dist = dist(point.x, point.y, closest.x, closest.y);
				// The point moves only when strictly closer than the snap distance; otherwise it
				// keeps its coordinates.
				if(dist < GuideLines.SNAP_DISTANCE){
					point.x = closest.x;
					point.y = closest.y;
				}
			}
		}
	}
	
}
