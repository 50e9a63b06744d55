package com.dalvetec.design;

import android.graphics.Color;

public class ColorUtils {

	/**
	 * Shifts color in HSV by the given differences. The hue wraps around 360 and saturation and
	 * value are clamped to 0..1; the alpha is kept. Example: hue 350 shifted by 20 gives hue 10.
	 */
	public static int transformColor(int color, float dh, float ds, float dv) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[0] = ((hsv[0] + dh) % 360 + 360) % 360;
		hsv[1] = Math.max(0, Math.min(1, hsv[1] + ds));
		hsv[2] = Math.max(0, Math.min(1, hsv[2] + dv));
		return Color.HSVToColor(Color.alpha(color), hsv);
	}

}
