/*
 * Collects the points of a single-finger drag and, on lift, smooths them into a path, stamps discs
 * along it into a reduced-resolution coverage mask and hands that mask to PaintBucket as a fill in
 * the current paint colour. State is reset by destroy at onDown, at onMultiDown and at the end of
 * onUp, so each gesture starts with an empty mask. Two-finger gestures go to Hand and set multi,
 * which stops onMove from recording points.
 */
package com.dalvetec.design.brushes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathMeasure;
import android.view.View;

import com.dalvetec.design.Attributes;
import com.dalvetec.design.Camera;
import com.dalvetec.design.PaintManager;
import com.dalvetec.design.Stroke;
import com.dalvetec.design.Style;
import com.dalvetec.design.views.StrokePreview;

import custom.utils.Debugger;
import custom.utils.Point;

import java.io.BufferedWriter;
import java.io.IOException;

public class Blob extends Brush {
	
	private boolean multi;
	private float scale;
	private int w,h;
	/**
	 * Row-major coverage mask of w*h cells at reduced resolution, indexed as w*y+x.
	 */
	private boolean[] blob;
	
	public Blob(Style style,boolean smooth) {
		type=0;
		this.smooth=true;
		this.style=style;
		cursor.setColor(Color.DKGRAY);
		cursor.setDither(true);
		cursor.setStrokeJoin(Paint.Join.ROUND);
		cursor.setStrokeCap(Paint.Cap.ROUND);
		cursor.setStrokeWidth(1f);
		cursor.setShadowLayer(1, 1, 1, Color.LTGRAY);
	}

	@Override
	public Brush copy() {
		Style s=new Style();
		s.set(this.style);
		return new Blob(s,smooth);
	}
	
	@Override
	public void destroy() {
		points.clear();
		path.rewind();
		attributes.reset();
		multi=false;
		// Sets the mask at half screen size, so a 1080x1920 screen gives a 540x960 mask;
		// reallocating the array clears all earlier coverage.
		scale=0.5f;
		w=(int)(Camera.screen_w*scale);
		h=(int)(Camera.screen_h*scale);
		blob=new boolean[w*h];
	}
	
	@Override
	public void onDown(float x,float y) {
		destroy();
		prevX=x;
		prevY=y;
		attributes.style.set(style);
		points.add(new Point(x, y));
	}
	
	@Override
	public void onMove(float x,float y) {
		// After a two-finger gesture begins, single-finger moves are ignored until the next onDown
		// resets multi.
		if(!multi) {
			points.add(new Point(x, y));
			prevX=x;
			prevY=y;
		}
	}

	/**
	 * Marks each cell of the 2r by 2r box from x-radius to x+radius-1 whose truncated distance
	 * from the centre is below radius; cells outside the mask are skipped, so discs near an edge
	 * are clipped, and a radius of 0 marks nothing.
	 */
	private void drawCircle(int x,int y,int radius) {
		for(int i=0;i<radius*2;i++) {
			for(int j=0;j<radius*2;j++) {
				int px=x - radius + i;
				int py=y - radius + j;
				if(px>=0&&px<w&&py>=0&&py<h) {
					int d=(int) Math.sqrt(((i-radius)*(i-radius)) + ((j-radius)*(j-radius)));
					if(d<radius) {
						blob[(w*py)+px]=true;
					}
				}
			}
		}
	}
	
	@Override
	public Stroke onUp() {
		
		smooth(points,path);
		
		Debugger.startTracking();
		PathMeasure pm=new PathMeasure(path,false);
		float l=pm.getLength();
		float[] pos=new float[2];
		// Samples the smoothed path every 10 length units and maps each sample into mask
		// coordinates; with scale 0.5, a sample at (300,200) and PaintManager.width 20 stamps a
		// disc of radius 10 at (150,100).
		for(int i=0;i<l;i+=10) {
			pm.getPosTan(i, pos, null);
			int x=(int)pos[0];
			int y=(int)pos[1];
			Matrix m=new Matrix();
			m.setScale(scale, scale);
			Point xy=new Point(x,y);
			xy.transform(m);
			x=(int)xy.x;
			y=(int)xy.y;
			drawCircle(x,y,(int)(PaintManager.width*scale));
		}
		Debugger.stopTracking("BLOBING");
		
		PaintBucket.fillColor=PaintManager.color;
		// Passes the mask with its size and scale, after the fill colour is set from the current
		// paint colour.
		PaintBucket.addFillPath(blob,w,h,scale);
		
		destroy();
		// No stroke is returned; the result exists only as the PaintBucket fill.
		return null;
	}
	
	@Override
	public void setupDialog(View v, final StrokePreview preview) {
		
	}

	@Override
	public void onMultiDown(float x1,float y1,float x2,float y2) {
		destroy();
		multi=true;
		Hand.onMultiDown(x1,y1,x2,y2);
	}

	@Override
	public void onMultiMove(float x1,float y1,float x2,float y2) {
		Hand.onMultiMove(x1, y1, x2, y2);
	}

	@Override
	public void onMultiUp() {
		Hand.onMultiUp();
	}

	@Override
	public void draw(Canvas canvas) {
		style.drawPath(canvas, path);
	}
	
	@Override
	public Stroke getStroke() {
		// Stores the live points list before copying, then gives the copy a camera-transformed
		// path.
		attributes.points=points;
		Attributes attributes=this.attributes.copy();
		attributes.path=Camera.applyMatrix(path);
		return new Stroke(this.copy(),attributes);
	}
	
	@Override
	public void redraw(Canvas canvas,Attributes attributes) {
		attributes.style.drawPath(canvas, attributes.path);
	}
	
	@Override
	public void save(BufferedWriter buf,Attributes attrs) throws IOException {
	}
	
	@Override
	public String toString() {
		// Matches the type code set in the constructor.
		return "0";
	}
	
	/**
	 * Draws a 10-pixel crosshair centred on (x,y).
	 */
	public void drawCursor(Canvas canvas,int x,int y) {
		canvas.drawLine(x - 5, y, x + 5, y, cursor);
		canvas.drawLine(x, y - 5, x, y + 5, cursor);
	}
	
	@Override
	public void createFromString(String s) {
	}
	
}
