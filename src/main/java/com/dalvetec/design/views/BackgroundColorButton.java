/*
 * Button drawn as a rounded rectangle filled with the public color field and outlined with a 1px
 * stroke. draw is overridden without calling super, so the normal button background and text are
 * not painted.
 */
package com.dalvetec.design.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.Button;

public class BackgroundColorButton extends Button{
	
	private SharedPreferences prefs;
	private Paint paint, shadow;
	/**
	 * Alpha 0xff plus 0xff in the red byte gives 0xffff0000, which is opaque red.
	 */
	public int color = 0xff000000 + (0xff<<16);
	
	public BackgroundColorButton(Context context, AttributeSet attrs){
		super(context, attrs);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
		// No colour is set on the outline paint, so it strokes in Paint's default black.
		shadow.setStrokeWidth(1);
		shadow.setStyle(Paint.Style.STROKE);
	}
	
	@Override
	public void draw(Canvas canvas){
		int w = this.getWidth();
		int h = this.getHeight();
		
		// The 5px inset keeps the outline inside the view. Changing color only shows after the
		// button is invalidated.
		RectF rect = new RectF(5, 5, w-5, h-5);
		Path path = new Path();
		path.addRoundRect(rect, 5, 5, Path.Direction.CW);
		paint.setColor(color);
		canvas.drawPath(path, paint);
		canvas.drawPath(path, shadow);
	}

}
