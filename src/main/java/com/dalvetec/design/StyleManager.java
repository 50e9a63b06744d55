/*
 * Holds the global stroke-and-fill settings and builds Style objects from the current PaintManager
 * paint. create() rebuilds the shared static style by copying that paint into a fill paint, a
 * stroke paint, or both, as order says, and passes stroke copies through the color laws.
 * getDemoStyle() does the same into a fresh style with sizes clamped for previews.
 * setStrokeColor() updates colorDist, the per-channel offsets those laws read, while explode() and
 * softExplode() copy a style's settings back into these statics and PaintManager. The erase and
 * knife builders return one-paint styles that either clear pixels or paint the background color.
 */
package com.dalvetec.design;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import custom.utils.Debugger;

public class StyleManager {

	//the order in which fill and stroke are drawn: fill-then-stroke, stroke-then-fill, etc.
	public static final int FILL_NO_STROKE = 0;
	public static final int STROKE_NO_FILL = 1;
	public static final int FILL_THEN_STROKE = 2;
	public static final int STROKE_THEN_FILL = 3;
	public static final int STROKE_THEN_STROKE = 4;
	
	/**
	 * Read by create() and getDemoStyle(); both overwrite a STROKE_THEN_STROKE value here with
	 * STROKE_NO_FILL after the style has already copied it.
	 */
	public static int order = STROKE_NO_FILL;
	
	public static boolean strokeColorIsRelative = true;
	public static boolean strokeSizeIsRelative = false;
	
	public static final int RGB = 0;
	public static final int HSV = 1;
	
	/**
	 * Chooses how setStrokeColor() measures the colorDist offsets below, ordered alpha then red,
	 * green, blue or hue, saturation, value; ignored when strokeColorIsRelative is false.
	 */
	public static int colorLaw = HSV;
	//alpha,red,green,blue or alpha,hue,sat,val
	public static float[] colorDist = {0, 180, 0, 0};
	
	public static Style style = new Style();
	
	public static float strokeSize = 1;
	
	/**
	 * The CLEAR transfer mode makes the round stroke erase pixels to transparent, with the width
	 * taken from the current paint.
	 */
	public static Style getEraseStyle(){
		PaintTracer eraser_paint = new PaintTracer(Paint.ANTI_ALIAS_FLAG);
		eraser_paint.setStyle(Paint.Style.STROKE);
		eraser_paint.setStrokeCap(Paint.Cap.ROUND);
		eraser_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		eraser_paint.setStrokeWidth(PaintManager.paint.getStrokeWidth());
		return new Style(eraser_paint);
	}
	
	/**
	 * Instead of clearing, this paints opaque strokes in the layer background color, with the
	 * width scaled by BrushManager.sizeMul.
	 */
	public static Style getMockEraseStyle(){
		PaintTracer eraser_paint = new PaintTracer(Paint.ANTI_ALIAS_FLAG);
		eraser_paint.setStyle(Paint.Style.STROKE);
		eraser_paint.setAlpha(255);
		eraser_paint.setStrokeCap(Paint.Cap.ROUND);
		eraser_paint.setColor(LayersManager.background);
		eraser_paint.setStrokeWidth(PaintManager.paint.getStrokeWidth() * BrushManager.sizeMul);

		Style demoStyle = new Style(eraser_paint);
		

		demoStyle.order = STROKE_NO_FILL;
		return new Style(eraser_paint);
	}
	
	/**
	 * A filled paint in CLEAR mode, so the area it covers is erased rather than outlined.
	 */
	public static Style getKnifeStyle(){
		PaintTracer animation_paint = new PaintTracer(Paint.ANTI_ALIAS_FLAG);
		animation_paint.setStyle(Paint.Style.FILL);
		animation_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		animation_paint.setStrokeWidth(PaintManager.paint.getStrokeWidth());
		return new Style(animation_paint);
	}
	
	public static Style getMockKnifeStyle(){
		PaintTracer animation_paint = new PaintTracer(Paint.ANTI_ALIAS_FLAG);
		animation_paint.setStyle(Paint.Style.FILL);
		animation_paint.setAlpha(255);
		animation_paint.setColor(LayersManager.background);
		
		Style demoStyle = new Style(animation_paint);
		
		return demoStyle;
	}
	
	/**
	 * PaintManager.paint and PaintManager.width must be current before this runs, since every
	 * branch copies that paint.
	 */
	public static void create(){
		style = new Style();
		style.strokeSize = PaintManager.width;
		style.size = PaintManager.width;
		Debugger.print("size = "+style.size);
		
		// Shares the array rather than copying it, so later setStrokeColor() writes reach this
		// style too; it is set before the switch because applyLawsToStroke() reads the static
		// style.
		style.colorDist = colorDist;
		style.order = order;
		
		PaintTracer p1 = new PaintTracer(Paint.ANTI_ALIAS_FLAG);
		PaintTracer p2 = new PaintTracer(Paint.ANTI_ALIAS_FLAG);

		// style.order above keeps STROKE_THEN_STROKE, but the static field is reset here and the
		// stroke-only branch is built.
		if(order == STROKE_THEN_STROKE) order = STROKE_NO_FILL;
		switch(order){
		case FILL_NO_STROKE:
			p1.set(PaintManager.paint);
			p1.setStyle(Paint.Style.FILL);
			
			
			style.fill.set(p1);
			break;
		case STROKE_NO_FILL:
			p1.set(PaintManager.paint);
			p1.setStyle(Paint.Style.STROKE);
			
			style.stroke.set(p1);
			
			Debugger.print("strokeSize = "+p1.getStrokeWidth());
			break;
		case FILL_THEN_STROKE:

			p1.set(PaintManager.paint);
			p1.setStyle(Paint.Style.FILL);
			
			style.fill.set(p1);
			
			//apply effect stroke scaling to copy paint and store
			p2.set(PaintManager.paint);
			// Effects are cleared and then PaintManager.effect, if any, is applied again, so the
			// stroke copy carries only that effect before the color laws adjust it; the fill paint
			// keeps its own effects.
			p2.clearEffects();
			if(PaintManager.effect != null) PaintManager.effect.apply(p2);
			p2.setStyle(Paint.Style.STROKE);
			applyLawsToStroke(p2);
		
			style.stroke.set(p2);
			
			
			break;
		case STROKE_THEN_FILL:
			//apply effect stroke scaling to paint
			p1.set(PaintManager.paint);
			p1.setStyle(Paint.Style.STROKE);
			p1.clearEffects();
			if(PaintManager.effect != null) PaintManager.effect.apply(p1);
			applyLawsToStroke(p1);
			
			style.stroke.set(p1);
			
			p2.set(PaintManager.paint);
			p2.setStyle(Paint.Style.FILL);
			
			style.fill.set(p2);
			break;
		}
		
		// Runs last because it writes text attributes into the style just replaced.
		TextManager.create();
	}
	
	/**
	 * Acts on whatever static style is current, so inside create() it works on the new style.
	 */
	public static void applyLawsToStroke(PaintTracer paint){
		style.applyLawsToStroke(paint);
	}

	/**
	 * Example, RGB law: paint color (255,0,0) and new stroke color (255,128,0) give offsets {alpha
	 * - PaintManager.alpha, 0, 128, 0}. Under HSV the hue offset is about 30 degrees and the
	 * saturation and value offsets are 0. Non-relative mode stores absolute alpha and RGB
	 * whichever law is set.
	 */
	public static void setStrokeColor(int color, int alpha){
		PaintTracer paint = style.stroke;
		if(strokeColorIsRelative){
			//set stroke current color based on the difference between paint color and stroke color set
			if(colorLaw == RGB){
				colorDist[0] = alpha - PaintManager.alpha;
				colorDist[1] = Color.red(color) - Color.red(PaintManager.color);
				colorDist[2] = Color.green(color) - Color.green(PaintManager.color);
				colorDist[3] = Color.blue(color) - Color.blue(PaintManager.color);
			}else if(colorLaw == HSV){
				float[] newColor = new float[3];
				Color.colorToHSV(color, newColor);
				float[] paintColor = new float[3];
				Color.colorToHSV(PaintManager.color, paintColor);
				colorDist[0] = alpha - PaintManager.alpha;
				colorDist[1] = newColor[0] - paintColor[0];
				colorDist[2] = newColor[1] - paintColor[1];
				colorDist[3] = newColor[2] - paintColor[2];
			}
		}else{
			colorDist[0] = alpha;
			colorDist[1] = Color.red(color);
			colorDist[2] = Color.green(color);
			colorDist[3] = Color.blue(color);
		}

		// style.stroke is recomputed from the new offsets right away.
		if(paint != null) applyLawsToStroke(paint);
	}
	
	public static int getStrokeColor(){
		return style.stroke.getColor();
	}
	
	public static int getStrokeAlpha(){
		return style.stroke.getAlpha();
	}

	/**
	 * Loads the static style's settings back into the globals, including the fill color and alpha;
	 * PaintManager.special2 is zeroed when the style has no stroke.
	 */
	public static void explode(){
		strokeSize = style.strokeSize;
		// Takes the style's array by reference, so the two share it afterwards.
		colorDist = style.colorDist;
		order = style.order;
		strokeSizeIsRelative = style.strokeSizeIsRelative;
		strokeColorIsRelative = style.strokeColorIsRelative;
		
		PaintTracer strokePaint = style.stroke;
		PaintTracer fillPaint = style.fill;
		
		if(style.hasStroke()){

			PaintManager.special2 = strokePaint.special;
		}else{

			PaintManager.special2 = 0;
		}
		
		if(style.hasFill()){

			PaintManager.color = fillPaint.getColor();
			PaintManager.alpha = fillPaint.getAlpha();
			PaintManager.special = fillPaint.special;
		}
	}

	/**
	 * Example: strokeSize 4 with sizeMul 2 gives 8, clamped to 6; brush width 3 with sizeMul 5
	 * gives 15, clamped to 10. Stroke paint widths are also capped at 10.
	 */
	public static Style getDemoStyle(){
		Style demoStyle = new Style();
		demoStyle.strokeSize = strokeSize * BrushManager.sizeMul;
		if(demoStyle.strokeSize > 6) demoStyle.strokeSize = 6;
		demoStyle.size = PaintManager.width * BrushManager.sizeMul;
		if(demoStyle.size > 10) demoStyle.size = 10;
		
		demoStyle.colorDist = colorDist;
		demoStyle.order = order;

		PaintTracer p1 = new PaintTracer(Paint.ANTI_ALIAS_FLAG);
		PaintTracer p2 = new PaintTracer(Paint.ANTI_ALIAS_FLAG);

		if(order == STROKE_THEN_STROKE) order = STROKE_NO_FILL;
		switch(order){
		case FILL_NO_STROKE:
			p1.set(PaintManager.paint);
			p1.setStyle(Paint.Style.FILL);
			
			
			demoStyle.fill.set(p1);
			break;
		case STROKE_NO_FILL:
			p1.set(PaintManager.paint);
			p1.setStyle(Paint.Style.STROKE);
			if(p1.getStrokeWidth() > 10) p1.setStrokeWidth(10);
			
			demoStyle.stroke.set(p1);
			
			break;
		case FILL_THEN_STROKE:

			p1.set(PaintManager.paint);
			p1.setStyle(Paint.Style.FILL);
			
			demoStyle.fill.set(p1);
			
			//apply effect stroke scaling to copy paint and store
			p2.set(PaintManager.paint);
			p2.clearEffects();
			if(PaintManager.effect != null) PaintManager.effect.apply(p2);
			p2.setStyle(Paint.Style.STROKE);
			applyLawsToStroke(p2);
		
			
			if(p2.getStrokeWidth() > 10) p2.setStrokeWidth(10);
			demoStyle.stroke.set(p2);
			
			
			break;
		case STROKE_THEN_FILL:
			//apply effect stroke scaling to paint
			p1.set(PaintManager.paint);
			p1.setStyle(Paint.Style.STROKE);
			p1.clearEffects();
			if(PaintManager.effect != null) PaintManager.effect.apply(p1);
			applyLawsToStroke(p1);
			if(p1.getStrokeWidth() > 10) p1.setStrokeWidth(10);
			
			demoStyle.stroke.set(p1);
			
			p2.set(PaintManager.paint);
			p2.setStyle(Paint.Style.FILL);
			
			demoStyle.fill.set(p2);
			
			break;
		}
		
		demoStyle.clampEffects();
		return demoStyle;
	}

	/**
	 * Like explode(), but leaves colorDist and the fill color alone and also restores the brush
	 * width from style.size.
	 */
	public static void softExplode(){
		strokeSize = style.strokeSize;
		order = style.order;
		strokeSizeIsRelative = style.strokeSizeIsRelative;
		strokeColorIsRelative = style.strokeColorIsRelative;
		PaintManager.width = style.size;
		
		PaintTracer strokePaint = style.stroke;
		PaintTracer fillPaint = style.fill;
		
		if(style.hasStroke()){
			PaintManager.special2 = strokePaint.special;
		}else{
			PaintManager.special2 = 0;
		}
		
		if(style.hasFill()){
			PaintManager.alpha = fillPaint.getAlpha();
			PaintManager.special = fillPaint.special;
		}
	}
}
