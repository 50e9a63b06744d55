/*
 * Edits an existing stroke by dragging its points. The constructor puts the stroke's Point objects
 * into tempPoints and shows the stroke and its points in StrokeManager. onDown grabs the nearest
 * point within TOUCH_SIZE in canvas coordinates. onMove drags that point and its neighbours with a
 * falloff, then rebuilds the stroke through its own brush. onUp shows the result again, redraws
 * the layers and gives the stroke the edited list. Two-finger gestures go to Hand.
 */
package com.dalvetec.design.brushes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.dalvetec.design.Attributes;
import com.dalvetec.design.Camera;
import com.dalvetec.design.Container;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.Selection;
import com.dalvetec.design.Stroke;
import com.dalvetec.design.StrokeManager;

import custom.utils.Line;
import custom.utils.Point;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class BrushEditor extends Brush {

	/**
	 * Position in tempPoints of the grabbed point, set by onDown.
	 */
	private int pointIndex;
	Point point=null;
	List<Point> points=new LinkedList<Point>();
	Stroke stroke;
	public static final int TOUCH_SIZE=40;
	public static final int POINT_DISTANCE=100;
	/**
	 * Holds the same Point objects as the stroke's list, so moving them moves the stroke's points
	 * in place.
	 */
	private LinkedList<Point> tempPoints=new LinkedList<Point>();
	private boolean multi;
	private Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);

	public BrushEditor(Stroke stroke) {
		this.type=42;
		this.stroke=stroke;
		if(stroke!=null)
			this.points=stroke.attributes.points;
		tempPoints=new LinkedList<Point>();
		for(Point p:points)
			tempPoints.add(p);
		cursor.setColor(Color.LTGRAY);
		cursor.setDither(true);
		cursor.setStyle(Paint.Style.STROKE);
		cursor.setStrokeJoin(Paint.Join.ROUND);
		cursor.setStrokeCap(Paint.Cap.ROUND);
		cursor.setStrokeWidth(2f);
		cursor.setShadowLayer(1, 1, 1, Color.DKGRAY);
		paint.set(cursor);
		paint.setStyle(Paint.Style.FILL);
		
		// Shows the camera-transformed stroke and its points in screen space while editing.
		StrokeManager.add(Camera.applyMatrixToStroke(stroke,true));
		List<Point> pts=new LinkedList<Point>();
		for(Point pt:tempPoints) {
			Point p=new Point(pt.x,pt.y);
			p.transform(Camera.globalMatrix);
			pts.add(p);
		}
		StrokeManager.addPoints(pts);
	}
	
	@Override
	public void onDown(float x,float y) {
		Point xy=new Point(x,y);
		// Maps the touch into canvas coordinates with the inverse camera matrix and truncates to
		// whole units, as onMove does for its deltas.
		xy.transform(Camera.getReverseMatrix());
		float cx=(int)xy.x;
		float cy=(int)xy.y;
		StrokeManager.clear();
		if(!tempPoints.isEmpty()) {
			Point index=tempPoints.get(0);
			int pointIndex=0;
			float min=0;
			// Linear nearest-point search; point 0 seeds min, and ties keep the earlier index
			// because the comparison is strict.
			for(int i=0;i<tempPoints.size();i++) {
				if(i==0) {
					min=(float)Math.sqrt(Math.pow(cx-index.x,2)+Math.pow(cy-index.y,2));
				}
				else {
					Point p=tempPoints.get(i);
					float dist=(float)Math.sqrt(Math.pow(cx-p.x,2)+Math.pow(cy-p.y,2));
					if(dist<min) {
						min=dist;
						index=p;
						pointIndex=i;
					}
				}
			}
			// Only a point within 40 units of the touch is grabbed; otherwise point stays null and
			// onMove returns at once.
			if(min>TOUCH_SIZE) {
				point=null;
			}
			else {
				point=index;
			}
			this.pointIndex=pointIndex;
			prevX=cx;
			prevY=cy;
		}
	}
	
	@Override
	public void onMove(float x,float y) {
		if(point==null)
			return;
		Point xy=new Point(x,y);
		xy.transform(Camera.getReverseMatrix());
		float cx=(int)xy.x;
		float cy=(int)xy.y;
		float dx=cx-prevX;
		float dy=cy-prevY;
		float mag=0;
		// The forward walk starts at the grabbed point itself, which is at distance 0 and so moves
		// by the full delta.
		int i=pointIndex;
		int t=0;
		Point last=point;
		// Brush types 2 and 3 are walked as closed paths, wrapping around the ends of the list.
		boolean pathClosed = stroke.brush.type==2||stroke.brush.type==3;
		if(pathClosed&&i>=tempPoints.size())
			i=0;
		// Because last stays the grabbed point, mag sums each visited point's straight distance
		// from it; with points at 0, 30, 60 and 90 units, the multipliers are 1, 0.7 and 0.1, and
		// the walk stops at the fourth (sum 180). t caps total moves over both walks at the list
		// size, which ends the wrap-around on closed paths.
		while(t<tempPoints.size()&&i<tempPoints.size()) {
			Point next=tempPoints.get(i);
			Line l=new Line(last,next);
			mag += l.getLength();
			if(mag>=POINT_DISTANCE)
				break;
			float mul=(1f-(mag/POINT_DISTANCE));
			next.x+=mul*dx;
			next.y+=mul*dy;
			i++;
			t++;
			if(pathClosed && i >= tempPoints.size()) {
				i=0;
			}
		}
		// Restarts the distance sum and walks backward from the point before the grabbed one, so
		// the grabbed point is moved only once.
		mag=0;
		i=pointIndex-1;
		if(pathClosed&&i<0)
			i=tempPoints.size()-1;
		while(t<tempPoints.size()&&i>=0) {
			Point next=tempPoints.get(i);
			Line l=new Line(last,next);
			mag += l.getLength();
			if(mag>=POINT_DISTANCE)
				break;
			float mul=(1f-(mag/POINT_DISTANCE));
			next.x+=mul*dx;
			next.y+=mul*dy;
			i--;
			t++;
			if(pathClosed&&i<0) {
				i=tempPoints.size()-1;
			}
		}
		constructStroke();
		// Updating prev after each event makes dx and dy per-event deltas, not totals since
		// onDown.
		prevX=cx;
		prevY=cy;
	}
	
	@Override
	public Stroke onUp() {
		Selection.createAllPaths();
		
		StrokeManager.add(Camera.applyMatrixToStroke(stroke,true));
		List<Point> pts=new LinkedList<Point>();
		for(Point pt:tempPoints) {
			Point p=new Point(pt.x,pt.y);
			p.transform(Camera.globalMatrix);
			pts.add(p);
		}
		StrokeManager.addPoints(pts);
		
		LayersManager.redraw();

		// Gives the stroke a new list object holding the same Point objects, so later point moves
		// still reach it.
		List<Point> tPoints=new LinkedList<Point>();
		for(Point p:tempPoints)
			tPoints.add(p);
		this.stroke.attributes.points=tPoints;
		return null;
	}
	
	@Override
	public void onMultiDown(float x1, float y1, float x2, float y2) {
		Hand.onMultiDown(x1,y1,x2,y2);
	}

	@Override
	public void onMultiMove(float x1, float y1, float x2, float y2) {
		Hand.onMultiMove(x1, y1, x2, y2);
	}

	@Override
	public void onMultiUp() {
		Hand.onMultiUp();
	}
	
	/**
	 * Repeatedly removes the interior point whose two adjoining segments have the shortest total
	 * length, keeping both endpoints, and stops once the list holds fewer than num+2 points, where
	 * num is (size-2)*ratio truncated. For 10 points and ratio 0.5, num is 4 and 5 points remain;
	 * ratio 0 leaves only the endpoints. Ratios above 1 and lists of two or fewer points are left
	 * unchanged.
	 */
	public void simplify(float ratio,List<Point> points) {
		if(ratio>1f)
			return;
		List<Point> newPoints=new LinkedList<Point>();
		Iterator<Point> iterator=points.iterator();
		while(iterator.hasNext()) {
			newPoints.add(iterator.next());
		}
		int size=newPoints.size();
		if(size<=2)
			return;
		int num=(int) ((float)(size-2)*(ratio/1f));
		while(newPoints.size()>=num+2&&newPoints.size()>2) {
			float min=0;
			int index=0;
			for(int i=0;i<newPoints.size()-2;i++) {
				Point a=newPoints.get(i);
				Point b=newPoints.get(i+1);
				Point c=newPoints.get(i+2);
				Line ab=new Line(a,b);
				Line bc=new Line(b,c);
				float d=ab.getLength()+bc.getLength();
				// Ties keep the earliest candidate.
				if(i==0||d<min) {
					min=d;
					index=i+1;
				}
			}
			newPoints.remove(index);
		}
		points.clear();
		iterator=newPoints.iterator();
		while(iterator.hasNext()) {
			points.add(iterator.next());
		}
	}
	
	/**
	 * Resets the brush and rebuilds it from the screen-space points with the stroke's saved
	 * pressures; if it returns a stroke, recycleSymmetry is called with the old attributes before
	 * a copy replaces them.
	 */
	private void constructStroke() {
		Brush brush=stroke.brush;
		brush.destroy();
		List<Point> pts=new LinkedList<Point>();
		for(Point pt:tempPoints) {
			Point p=new Point(pt.x,pt.y);
			p.transform(Camera.globalMatrix);
			pts.add(p);
		}
		Stroke s = brush.reconstructFromPoints(pts, stroke.attributes.pressures);
		if(s!=null) {
			s.attributes.recycleSymmetry(stroke.attributes);
			stroke.attributes=s.attributes.copy();
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if(stroke!=null) {
			// Draws the stroke through the camera matrix, then the knob at each edit point
			// translated to its screen position.
			Stroke stroke=Camera.applyMatrixToStroke(this.stroke,true);
			stroke.brush.redraw(canvas, stroke.attributes);
			for(Point pt:tempPoints) {
				Point p=new Point(pt.x,pt.y);
				p.transform(Camera.globalMatrix);
				canvas.save();
				canvas.translate(p.x,p.y);
				Container.getKnob().draw(canvas);
				canvas.restore();
			}
		}
	}
	
	@Override
	public void transform(Matrix matrix) {
		
	}
	
	@Override
	public void destroy() {
		// Only releases the grab; the points and StrokeManager contents are kept.
		point=null;
	}

	@Override
	public void redraw(Canvas canvas,Attributes attributes) {
		
	}
	
	@Override
	public Brush copy() {
		return null;
	}

	@Override
	public void save(BufferedWriter buf,Attributes attrs) throws IOException {

	}

	@Override
	public String toString() {
		return null;
	}

	@Override
	public void createFromString(String s) {
	
	}

	
}
