package com.dalvetec.design;

/**
 * Told when the user picks another brush, e.g. in the BrushPicker.
 */
public interface OnBrushChangedListener {

	void brushChanged();

}
