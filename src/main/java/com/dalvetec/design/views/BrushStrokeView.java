/*
 * Shows a Stroke on white, centred and scaled to fit the view. draw copies the stroke's brush and
 * attributes into a new Stroke and transforms and draws that copy, so the stroke given to
 * setStroke is never moved.
 */
package com.dalvetec.design.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dalvetec.design.Stroke;

public class BrushStrokeView extends View{

	private int w,h;
	private Stroke stroke = null;
	private Matrix matrix = new Matrix();
	
	public BrushStrokeView(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	@Override
	public void draw(Canvas canvas){
		
		w = getWidth();
		h = getHeight();
		
		int width = this.w;
		int height = this.h;
		
		canvas.drawColor(Color.WHITE);
				
		if(this.stroke==null){
			return;
		}
		
		RectF bounds = stroke.getBounds();
		float dx = this.w/2-bounds.centerX();
		float dy = this.h/2-bounds.centerY();
		
		float pw = bounds.width();
		float ph = bounds.height();
		float ws = this.w/pw;
		float hs = this.h/ph;
		// Picks the scale at which both dimensions fit. Example: a 200x100 view with 50x50 bounds
		// gives ws=4 and hs=2; ws is larger, but 4*50=200 is not below 100, so s=2.
		float s = ws>hs?(ws*ph<this.h?ws:hs):(hs*pw<this.w?hs:ws);
		
		// The factor 0.8 leaves a 10% margin on each side in the tighter dimension; the example
		// becomes 1.6.
		s *= .8f;
		
		Matrix m = new Matrix();
		// The translation moves the bounds' centre onto the view centre, and scaling about that
		// same point keeps it there.
		m.setTranslate(dx, dy);
		m.postScale(s, s, this.w/2, this.h/2);
		
		matrix.set(m);
		// Copying keeps the stored stroke's coordinates unchanged, so repeated draws do not pile
		// up transforms.
		Stroke temp = new Stroke(stroke.brush.copy(),stroke.attributes.copy());
		temp.transform(matrix);
		temp.redraw(canvas);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		
		w = getWidth();
		h = getHeight();
	}
	
	/**
	 * No invalidate is called here, so the caller must request a redraw.
	 */
	public void setStroke(Stroke temp){
		stroke = temp;
	}

}
