/*
 * Draws a stored PathTracer shape centred and scaled to fit the view, over a translucent white
 * background with a black border. setPath copies a shape in and requests a redraw.
 */
package com.dalvetec.design.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dalvetec.design.PathTracer;

public class ShapeView extends View {
	
	private PathTracer path;
	private Matrix matrix;
	private Paint stroke;
	private int w;
	private int h;

	public ShapeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		path = new PathTracer();
		matrix = new Matrix();
		stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		stroke.setColor(Color.BLACK);
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setStrokeWidth(1);
	}
	
	public void draw(Canvas canvas){
		canvas.drawColor(Color.argb(200,255,255,255));
		// Uses the size saved by the previous draw or focus change; it is refreshed just below.
		canvas.drawRect(0, 0, w, h, stroke);
		
		w = getWidth();
		h = getHeight();
		
		RectF bounds = new RectF();
		path.computeBounds(bounds, false);
		
		float dx = w/2-bounds.centerX();
		float dy = h/2-bounds.centerY();
		
		float pw = bounds.width();
		float ph = bounds.height();
		
		float s;
		
		// Picks the fitting scale: the larger ratio is used only if the other side still fits. For
		// a 200 x 100 view and a 50 x 50 shape, ws is 4 and hs is 2; 4 * 50 is not under 100, so s
		// = 2, which becomes 1.6 after the 0.8 factor.
		float ws = w / pw;
		float hs = h / ph;
		if(ws > hs){
			if(ws * ph < h){
				s = ws;
			}else{
				s = hs;
			}
		}else{
			if(hs * pw < w){
				s = hs;
			}else{
				s = ws;
			}
		}
		s *= .8f;
		
		// Moves the shape's centre to the view centre, then scales about that point.
		Matrix m = new Matrix();
		m.setTranslate(dx, dy);
		m.postScale(s,s, w/2,h/2);
		matrix.set(m);
		
		// The transform goes on a copy, so the stored path stays in its own coordinates for the
		// next draw.
		PathTracer temp = new PathTracer();
		temp.set(path);
		temp.transform(matrix);
		
		canvas.drawPath(temp, new Paint(Paint.ANTI_ALIAS_FLAG));
	}
	
	public void onWindowFocusChanged(boolean hasWindowFocus){
		super.onWindowFocusChanged(hasWindowFocus);
		w = getWidth();
		h = getHeight();
		postInvalidate();
	}
	
	public void setPath(PathTracer temp){
		path.set(temp);
		postInvalidate();
	}
}
