package com.dalvetec.infinitestudio.color;

/**
 * Holds the colour picker choice from the settings (PREF_COLOR_PICKER_TYPE).
 */
public class ColorPickerManager {

	/**
	 * Which picker layout the colour dialogs use. Defaults to 2 when the preference is unset.
	 */
	public static int type = 2;
}
