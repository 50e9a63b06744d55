package com.dalvetec.design.views;

/**
 * State of the arc menu around the color and size buttons. show is true while the menu is open;
 * visible is false while a color or size sweep is in progress (messages 25 and 24).
 */
public class ArcMenu {
	public static boolean show = false;
	public static boolean visible = true;
}
