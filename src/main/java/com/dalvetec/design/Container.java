/*
 * Holds app-wide static resources and a handler, with a lazily built knob.
 */
package com.dalvetec.design;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.dalvetec.id.R;

public class Container {
	public static Resources res;
	public static Drawable knob;
	public static Handler handler;

	public static Drawable getKnob() {
		if (knob == null) {
			int s = 6;
			// Requires res set beforehand; bounds center the knob on the origin.
			knob = res.getDrawable(R.drawable.knob);
			knob.setBounds(-s, -s, s, s);
		}
		return knob;
	}
}
