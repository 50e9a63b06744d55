package com.dalvetec.design;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * A Paint that remembers which special effect (PaintManager.special codes: 0 none, 1 blur,
 * 2 emboss, 3 shadow) was put on it, and can describe itself as SVG style declarations.
 */
public class PaintTracer extends Paint {
	
	//effect code, set by whoever applies the mask filter or shadow (PaintManager)
	public int special = 0;
	
	public PaintTracer(int flags) {
		super(flags);
	}
	
	/**
	 * Copies the paint, and the effect code when src is a PaintTracer.
	 */
	@Override
	public void set(Paint src) {
		super.set(src);
		if(src instanceof PaintTracer) special = ((PaintTracer) src).special;
	}
	
	/**
	 * Removes mask filter (blur, emboss) and shadow layer, and resets the effect code.
	 */
	public void clearEffects() {
		setMaskFilter(null);
		clearShadowLayer();
		special = 0;
	}
	
	/**
	 * SVG style declarations for a style="..." attribute, e.g.
	 * "fill: rgb(0,0,0); fill-opacity: 1.0; stroke: none;".
	 */
	public String toSVG() {
		int color = getColor();
		String rgb = "rgb(" + Color.red(color) + "," + Color.green(color) + "," + Color.blue(color) + ")";
		float opacity = Color.alpha(color) / 255f;
		Paint.Style style = getStyle();
		StringBuilder s = new StringBuilder();
		if(style == Paint.Style.FILL || style == Paint.Style.FILL_AND_STROKE) {
			s.append("fill: ").append(rgb).append("; fill-opacity: ").append(opacity).append(";");
		} else {
			s.append("fill: none;");
		}
		if(style == Paint.Style.STROKE || style == Paint.Style.FILL_AND_STROKE) {
			s.append(" stroke: ").append(rgb).append("; stroke-opacity: ").append(opacity).append(";");
			s.append(" stroke-width: ").append(getStrokeWidth()).append(";");
			s.append(" stroke-linecap: ").append(getStrokeCap() == Cap.ROUND ? "round" : getStrokeCap() == Cap.SQUARE ? "square" : "butt").append(";");
			s.append(" stroke-linejoin: ").append(getStrokeJoin() == Join.ROUND ? "round" : getStrokeJoin() == Join.BEVEL ? "bevel" : "miter").append(";");
		} else {
			s.append(" stroke: none;");
		}
		return s.toString();
	}
	
}
