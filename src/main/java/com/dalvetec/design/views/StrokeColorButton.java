/*
 * Button that paints itself as a rounded swatch: a fill colour inside a 4-pixel outline, both set
 * by callers.
 */
package com.dalvetec.design.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.Button;

public class StrokeColorButton extends Button {
	
	private Paint fill;
	private Paint stroke;
	
	public StrokeColorButton(Context context, AttributeSet attrs){
		super(context,attrs);
		fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setStrokeWidth(4);
	}
	
	/**
	 * Replaces the whole button drawing, so no text or background image appears. The 4-pixel inset
	 * keeps the width-4 stroke, which spreads 2 pixels to each side of the edge, inside the view.
	 */
	public void draw(Canvas canvas){
		int w = getWidth();
		int h = getHeight();
		RectF rect = new RectF(4, 4, w-4, h-4);
		canvas.drawRoundRect(rect, 2, 2, fill);
		canvas.drawRoundRect(rect, 2, 2, stroke);
	}
	
	public void setFillColor(int col){
		// A fully transparent colour hides the paint without changing its RGB. Any other alpha is
		// forced to opaque, so 0x80FF0000 draws solid red.
		if (Color.alpha(col)==0){
			fill.setAlpha(0);
		}else{
			fill.setColor(col);
			fill.setAlpha(255);
		}
		invalidate();
	}
	
	public void setStrokeColor(int col){
		if (Color.alpha(col)==0){
			stroke.setAlpha(0);
		}else{
			stroke.setColor(col);
			stroke.setAlpha(255);
		}
		invalidate();
	}

}
