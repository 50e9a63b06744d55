/*
 * Opacity preview. It draws a white disc with an embossed rim, then an inner circle sized from
 * PaintManager.width and filled black at the chosen alpha, with the alpha number printed above it.
 * The value starts at PaintManager.alpha and changes only through setProgress. setProgress does
 * not invalidate, so the caller must request a redraw to show a new value.
 */
package com.dalvetec.design.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dalvetec.design.PaintManager;

import custom.utils.Line;

import java.text.DecimalFormat;

public class AlphaPuck extends View{

	private Context context;
	private Paint mStrokePaint, alphaPaint, backPaint, textPaint;
	final int WIDTH = 1000;
	final int HEIGHT = 1000;
	int w,h;
	private float prevMag;
	private int alpha;
	
	private Line line = new Line(0f,0f,0f,0f);
	
	private DecimalFormat format;
	
	public AlphaPuck(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		alpha = PaintManager.alpha;
	}
	
	/**
	 * All paints are rebuilt on every draw call, so any change made here takes effect on the next
	 * frame.
	 */
	private void init(){
		mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mStrokePaint.setColor(Color.GRAY);
		mStrokePaint.setDither(true);
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setStrokeJoin(Paint.Join.ROUND);
		mStrokePaint.setStrokeCap(Paint.Cap.ROUND);
		mStrokePaint.setStrokeWidth(4);
		mStrokePaint.setMaskFilter(new EmbossMaskFilter(new float[]{.6f,.6f,.2f}, .2f, 6, 1));
		
		alphaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		alphaPaint.setColor(Color.BLACK);
		alphaPaint.setAlpha(100);
		
		backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backPaint.setColor(Color.WHITE);
		backPaint.setAlpha(240);
		
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setFakeBoldText(true);
		
		format = new DecimalFormat("###");
	}

	
	@Override
	public void draw(Canvas canvas) {
		init();
		
		w = getWidth();
		h = getHeight();		
		
		// Text size scales with height: a height of 280 gives 20px text.
		textPaint.setTextSize(h/14);
		
		alphaPaint.setAlpha(alpha);
		canvas.drawCircle(w/2, h/2, w/2-5, backPaint);
		canvas.drawCircle(w/2, h/2, w/2-5, mStrokePaint);
		// The inner radius is half of PaintManager.width, so it follows the brush width in pixels,
		// not the view size.
		canvas.drawCircle(w/2, h/2, PaintManager.width/2f, alphaPaint);
		canvas.drawCircle(w/2, h/2, PaintManager.width/2f, mStrokePaint);
		// The "###" pattern prints the integer with no decimals. The text baseline sits halfway
		// between the top and 50px above centre: for h=280, (140-50)/2 = 45.
		canvas.drawText(format.format(alpha), w/2, (h/2-50)/2, textPaint);
	}
	
	/**
	 * The value is used directly as the Paint alpha, which takes 0–255.
	 */
	public void setProgress(int progress){
		alpha = progress;
	}
}
