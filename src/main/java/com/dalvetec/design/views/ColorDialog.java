package com.dalvetec.design.views;

import android.app.Activity;
import android.graphics.Color;

/**
 * Picks one color with alpha for the paint style dialog, through ColorsDialog. It starts from the
 * color last picked here.
 */
public class ColorDialog {

	public interface ColorListener {
		void onCancel();
		void onColorFinish(int red, int green, int blue, int alpha);
	}

	private static int color = Color.WHITE;
	private static int alpha = 255;

	public static void show(Activity activity, final ColorListener listener) {
		ColorsDialog.show(activity, ColorsDialog.PAINT, new ColorsDialog.OnColorsChangeListener() {
			// Set by OK, which calls colorChanged before the dialog closes.
			private boolean picked = false;

			@Override
			public void colorChanged(int c) {
				picked = true;
			}

			@Override
			public void opacityChanged(int a) {
			}

			@Override
			public void onDismiss() {
				if (picked)
					listener.onColorFinish(Color.red(color), Color.green(color), Color.blue(color), alpha);
				else
					listener.onCancel();
			}

			@Override
			public void setColor(int c) {
				color = c;
			}

			@Override
			public void setAlpha(int a) {
				alpha = a;
			}

			@Override
			public int getColor() {
				return color;
			}

			@Override
			public int getAlpha() {
				return alpha;
			}
		});
	}
}
