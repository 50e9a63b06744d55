/*
 * Renders a sample stroke of the current brush on a white background. Shape brushes (type 8) are
 * dragged along a straight line. Every other type is fed 20 samples of an S-shaped cubic Bezier
 * across the view. Before each brush call, Pressure.prevPointer is set to a new pointer. A blurred
 * black border is drawn last.
 */
package com.dalvetec.design.views;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dalvetec.design.BrushManager;
import com.dalvetec.design.Pointer;
import com.dalvetec.design.Pressure;
import com.dalvetec.design.StyleManager;
import com.dalvetec.design.brushes.Brush;
import com.dalvetec.design.brushes.Shape;
import com.dalvetec.design.brushes.Simple;

import custom.utils.CubicBezier;
import custom.utils.Debugger;
import custom.utils.Point;

public class StrokePreview extends View {
	
	private Paint blurPaint;

	public StrokePreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		blurPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		blurPaint.setColor(Color.BLACK);
		blurPaint.setStyle(Paint.Style.STROKE);
		blurPaint.setStrokeCap(Paint.Cap.ROUND);
		blurPaint.setStrokeWidth(3);
		blurPaint.setMaskFilter(new BlurMaskFilter(1,BlurMaskFilter.Blur.NORMAL));
	}
	
	public void draw(Canvas canvas){
		int w = getWidth();
		int h = getHeight();
		
		canvas.drawColor(Color.argb(255,255,255,255));
		
		CubicBezier curve = new CubicBezier(
				w/10, h/2, 
				w/3, h-h/6, 
				w*2/3, h/6, 
				w-w/10, h/2);
		
		// Draws with BrushManager.brush.copy(); type 1 is replaced by a Simple brush built from
		// StyleManager.style.
		Brush brush = BrushManager.brush.copy();
		if(brush.type==1)
			brush = new Simple(StyleManager.style, true);
		
		if(brush.type==8){
			// With a nonzero anchor, the shape spans the view from the inset top-left corner to
			// the inset bottom-right corner. Otherwise it is dragged from the centre to the inset
			// top-left point.
			if(Shape.anchor != 0){
				brush.onDown(w/10, h/6);
				brush.onMove(w-w/10, h-h/6);
				brush.draw(canvas);
				brush.onUp();
			}else{
				brush.onDown(w/2, h/2);
				brush.onMove(w/10, h/6);
				brush.draw(canvas);
				brush.onUp();
			}
		}else{
			for(int i=0;i<20;i++){
				// t runs from 0 to 1 in 19 equal steps, so the first and last samples are the
				// curve's end points.
				Point p = curve.getPointAtT(i / 19f);
				Debugger.print(p.toString());
				if(i==0){
					Pointer pointer = new Pointer(0);
					pointer.pressure = 0;
					pointer.tilt = 0;
					Pressure.prevPointer = pointer;
					
					brush.onDown((int)p.x, (int)p.y);
				}else if(i==19){
					// The final sample is not passed to onMove; the brush draws what it has before
					// onUp.
					brush.draw(canvas);
					
					Pointer pointer = new Pointer(0);
					pointer.pressure = 0;
					pointer.tilt = 0;
					Pressure.prevPointer = pointer;
					
					brush.onUp();
				}else{
					Pointer pointer = new Pointer(0);
					// Pressure and tilt rise from 0.05 at i = 1 to 0.5 at i = 10, then fall to 0.1
					// at i = 18, the last move. The down and up events get zero.
					float s = (i < 10) ? i/20f : (20-i) / 20f;
					pointer.pressure = s;
					pointer.tilt = s;
					Pressure.prevPointer = pointer;
					brush.onMove((int)p.x, (int)p.y);
				}
			}
		}
		
		canvas.drawRect(0, 0, w, h, blurPaint);
	}

}
