package com.dalvetec.infinitestudio.color;

import android.content.Context;
import android.view.View;

/**
 * The colour square that the swatch bar fills: update sets its colour, getColor gives it back.
 */
public class ColorPickerView extends View {

	private int color;

	public ColorPickerView(Context context) {
		super(context);
	}

	public void update(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}
}
