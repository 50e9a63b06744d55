package com.dalvetec.design;

/**
 * HSL conversions for the colour wheel: hue in degrees 0..360, saturation and lightness 0..1.
 */
public class HSLColor {

	/**
	 * Fills hsl with the hue, saturation and lightness of color; alpha is ignored.
	 */
	public static void fromRGB(int color, float[] hsl) {
		android.support.v4.graphics.ColorUtils.colorToHSL(color, hsl);
	}

	/**
	 * The opaque colour of hsl. Lightness 0.5 gives the pure colour, 0 black and 1 white.
	 */
	public static int toRGB(float[] hsl) {
		return android.support.v4.graphics.ColorUtils.HSLToColor(hsl);
	}

}
