/*
 * Lets the user drag the movable points of one stroke's path. init binds the stroke and its
 * PathTracer and sets active. A touch then runs onDown, then onMove repeatedly, then onUp, while
 * draw renders the path skeleton. onDown picks the point to drag and can first cut the path at the
 * tap. onMove snaps that point to nearby points, to the crossing of its neighbouring segments or
 * onto those segments, then rebuilds the path. All state is static, so only one stroke is edited
 * at a time.
 */
package com.dalvetec.design;

import android.graphics.Canvas;

import custom.utils.Line;
import custom.utils.Point;

import java.util.List;

public class StrokeEditor {
	
	private static Stroke stroke = null;
	public static boolean active = false;
	private static PathTracer path = null;
	private static int prevX = 0;
	private static int prevY = 0;
	private static Point adjust = null;
	private static int adjustIndex = 0;
	
	public static void init(Stroke s){
		stroke = s;
		path = s.attributes.path;
		active = true;
	}
	
	public static void draw(Canvas canvas){
		if(!active || stroke == null) return;
		stroke.attributes.path.drawSkeleton(canvas);
	}
	
	/**
	 * Picks the movable point nearest the touch within 40 px and keeps its index for onMove. Each
	 * closer match lowers leastDistance, so with points 30 px and 12 px away the 12 px one wins.
	 */
	public static boolean onDown(int x, int y){
		if(!active || stroke == null) return false;
		adjust = null;
		prevX = x;
		prevY = y;
		List<Point> moveablePoints = path.getMoveablePoints();
		float leastDistance = 40;
		// -1 means no point is selected. It stays -1 when nothing lies within 40 px.
		adjustIndex = -1;
		for(int i=0; i<moveablePoints.size(); i++){
			Point p = moveablePoints.get(i);
			float dist = dist(p.x,p.y,x,y);
			if(dist < leastDistance){
				leastDistance = dist;
				adjust = p;
				adjustIndex = i;
			}
		}
		
		
		// When no point is near, a tap within 10 px of the path (the closest point is found with
		// tolerance 5) cuts the path there. The 40 px search then repeats on the movable points
		// fetched again, so it sees the path as cut.
		if(adjust == null){
			Point tap = new Point(x, y);
			Point snap = path.getClosestPoint(tap, 5);
			if(snap != null && dist(snap.x,snap.y, tap.x,tap.y) < 10){
				path.cut(snap, true);
				
				moveablePoints = path.getMoveablePoints();
				leastDistance = 40;
				adjustIndex = -1;
				for(int i=0; i<moveablePoints.size(); i++){
					Point p = moveablePoints.get(i);
					float dist = dist(p.x,p.y,x,y);
					if(dist < leastDistance){
						leastDistance = dist;
						adjust = p;
						adjustIndex = i;
					}
				}
			}
		}
		
		return adjust != null;
	}
	
	private static float dist(float x1, float y1, float x2, float y2){
		return (float)Math.sqrt(Math.pow(x1-x2,2) + Math.pow(y1-y2,2));
	}
	
	/**
	 * Reads path without checking active, so init must already have run. adjust and adjustIndex
	 * come from the last onDown.
	 */
	public static boolean onMove(int x, int y){
		prevX = x;
		prevY = y;
		
		//first lets snap to moveable points if we can from pathtracer
		List<Point> moveablePoints = path.getMoveablePoints();
		// Uses a 5 px radius: if a movable point is that close, both the touch and the dragged
		// point jump onto it.
		float leastDistance = 5;
		Point nearestPoint = null;
		for(int i=0; i<moveablePoints.size(); i++){
			Point p = moveablePoints.get(i);
			float dist = dist(p.x,p.y,x,y);
			if(dist < leastDistance){
				leastDistance = dist;
				nearestPoint = p;
			}
		}
		if(nearestPoint != null){
			x = (int)nearestPoint.x;
			y = (int)nearestPoint.y;
			if(adjust != null){
				adjust.x = (int)nearestPoint.x;
				adjust.y = (int)nearestPoint.y;
			}
		}
		
		if(adjust != null){
			// The two points on each side of the dragged one define one line before it and one
			// after it. A null from either point leaves that line out.
			Point point1 = path.getMoveablePoint(adjustIndex-2);
			Point point2 = path.getMoveablePoint(adjustIndex-1);
			Point point3 = path.getMoveablePoint(adjustIndex+1);
			Point point4 = path.getMoveablePoint(adjustIndex+2);
			Line line = null;
			if(point1 != null && point2 != null){
				line = new Line(point1,point2);
			}
			Line line2 = null;
			if(point3 != null && point4 != null){
				line2 = new Line(point3,point4);
			}
			Point adjustTo = new Point(x, y);
			boolean snapped = false;
			// Tries the crossing only when both lines exist. If the touch is within 10 px of it,
			// the point goes exactly there and line snapping is skipped.
			if(line == null || line2 == null){
			
			}else{
				Point intersect = line.intersectsAt(line2);
				if(intersect != null && dist(x, y, intersect.x, intersect.y) < 10){
					adjustTo.x = intersect.x;
					adjustTo.y = intersect.y;
					snapped = true;
				}
			}
			//line snapping
			if(!snapped){
				if(line != null && Line.distanceFromLine(line, adjustTo) < 10){
					Line.snap(line, adjustTo);
				}
				if(line2 != null && Line.distanceFromLine(line2, adjustTo) < 10){
					Line.snap(line2, adjustTo);
				}
			}
			
			// Coordinates are truncated to int. After reconstruct, adjust is fetched again by
			// index so that later moves act on the rebuilt path's point.
			adjust.x = (int)adjustTo.x;
			adjust.y = (int)adjustTo.y;
			path.reconstruct();
			adjust = path.getMoveablePoint(adjustIndex);
			return true;
		}
		return false;
	}
	
	/**
	 * Only redraws the layers. The selection stays until the next onDown resets it.
	 */
	public static void onUp(){
		LayersManager.redraw();
	}
}
