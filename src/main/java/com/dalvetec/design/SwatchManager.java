/*
 * Holds the single current palette, created empty on first use, and forwards adding, clearing,
 * snapping and project-wide color replacement to it or to LayersManager.
 */
package com.dalvetec.design;

public class SwatchManager {

	private static Swatch swatch = null;
	
	//ensures that there is some swatch
	public static Swatch getCurrentSwatch(){
		if(swatch == null) swatch = new Swatch();
		return swatch;
	}
	
	public static void addColor(int color){
		getCurrentSwatch().add(color);
	}
	
	/**
	 * Passing null makes the next getCurrentSwatch() start a new empty palette.
	 */
	public static void setSwatch(Swatch swatch){
		SwatchManager.swatch = swatch;
	}
	
	public static void createSwatchFromProject(){
		swatch = LayersManager.createSwatchFromProject();
	}
	
	public static void replaceAllColors(int prevColor, int nextColor){
		LayersManager.replaceAllColors(prevColor, nextColor);
	}
	
	public static int snap(int c){
		return getCurrentSwatch().snap(c);
	}
	
	public static void clear(){
		getCurrentSwatch().clear();
	}
	
	
}
