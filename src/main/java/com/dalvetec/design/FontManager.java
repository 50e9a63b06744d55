/*
 * Keeps the AssetManager passed to init and loads typefaces from it by asset path.
 */
package com.dalvetec.design;

import android.content.res.AssetManager;
import android.graphics.Typeface;

public class FontManager {

	private static AssetManager assets;
	
	public static void init(AssetManager assets) {
		FontManager.assets = assets;
	}
	
	public static void set(String fontPath) {
	}
	
	/**
	 * Null returns the default normal typeface; any other path needs init to have been called
	 * first.
	 */
	public static Typeface getTypeFace(String fontPath) {
		Typeface typeFace;
		
		if(fontPath == null) typeFace = Typeface.defaultFromStyle(Typeface.NORMAL);
		else typeFace = Typeface.createFromAsset(assets, fontPath);
		
		return typeFace;
	}
	
}
