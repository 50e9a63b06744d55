package com.dalvetec.design.brushes;

/**
 * Touch filter settings, loaded from the PREF_TOUCH_ACTIVE and PREF_LAZY_FILTER preferences.
 */
public class TouchFilter {
	public static boolean active = false;
	public static int touchFilter = 5;
}
