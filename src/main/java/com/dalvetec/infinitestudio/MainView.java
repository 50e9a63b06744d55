package com.dalvetec.infinitestudio;

/**
 * State of the drawing view that is kept between screens.
 */
public class MainView {

	/**
	 * Canvas background colour (ARGB). Project loading sets it from the file.
	 */
	public static int background;
}
