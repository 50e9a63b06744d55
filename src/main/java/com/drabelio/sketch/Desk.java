/*
 * Sets up the drawing session's shared managers and passes drawing and touch calls on to them. The
 * constructor sets up paint, layers and guide snapping from preferences. Brushes, symmetry, touch
 * filters, guides, selection and strokes are initialized only when the layers hold no paths;
 * otherwise the existing layers are redrawn. Every single- and multi-touch call goes unchanged to
 * FatFinger, and reset returns the document to one empty layer.
 */
package com.drabelio.sketch;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.drabelio.sketch.brushes.Eraser;
import com.drabelio.sketch.brushes.FatFinger;
import com.drabelio.sketch.brushes.LazyFinger;
import com.drabelio.sketch.brushes.Symmetry;
import com.drabelio.sketch.brushes.TangentGuide;
import com.drabelio.sketch.brushes.TouchFilter;
import com.drabelio.sketch.views.MainView;

import custom.utils.Line;

public class Desk {
	public Desk(Context c){
		prefs = PreferenceManager.getDefaultSharedPreferences(c);
		
		PaintManager.init(c);
		int background = Color.WHITE;
		// Forces the background fully opaque and keeps its RGB; for white this changes nothing.
		background = Color.argb(255, Color.red(background), Color.green(background), Color.blue(background));
		
		LayersManager.init(c, background);
		
		GuideLines.SNAP_DISTANCE = prefs.getInt("PREF_SNAP_DISTANCE", 100);
		GuideLines.setGravity(prefs.getInt("PREF_SNAP_GRAVITY", 50));
		
		if(LayersManager.getNumberOfPaths() == 0){
			Pressure.init(1, 50f);
			
			BrushManager.init(c);
			// Symmetry pivots at the image centre, and the angle-symmetry line runs from the
			// screen's top-right corner to its bottom-left.
			Symmetry.py = Camera.image_h/2;
			Symmetry.px = Camera.image_w/2;
			Symmetry.type = 0;
			Symmetry.init();
			Symmetry.draw = true;
			Symmetry.setAngleSymmetry(new Line(Camera.screen_w, 0, 0, Camera.screen_h));
			
			TangentGuide.init();
			
			TouchFilter.init();
			LazyFinger.init();
			FatFinger.init();
			
			GuideLines.init();
			
			Selection.init(c);
			
			StrokeManager.init();
			
		}
		else{
			LayersManager.redraw();
		}
	}
	
	public void draw(Canvas canvas){
		// The camera matrix goes first so that every later call draws on the canvas state it
		// leaves; each overlay is painted over the ones before it.
		Camera.applyMatrix(canvas);
		
		LayersManager.draw(canvas);
		Selection.draw(canvas);
		StrictManager.draw(canvas);
		StrokeManager.draw(canvas);
	}
	
	public void onDown(int x, int y){
		FatFinger.onDown(x, y);
	}
	
	public void onMove(int x, int y){
		FatFinger.onMove(x, y);
	}
	
	public void onUp(){
		FatFinger.onUp();
	}
	
	public void onMultiDown(int x1, int y1, int x2, int y2){
		FatFinger.onMultiDown(x1, y1, x2, y2);
	}
	
	public void onMultiMove(int x1, int y1, int x2, int y2){
		FatFinger.onMultiMove(x1, y1, x2, y2);
	}
	
	public void onMultiUp(){
		FatFinger.onMultiUp();
	}
	
	SharedPreferences prefs;
	
	public static void reset(){
		BrushManager.sizeMul = 1;
		PaintManager.create();
		BrushManager.create();
		Symmetry.init();
		ClipManager.clear();
		// Leaves exactly one layer, Layer(0), selected, with the next layer id set to 1.
		LayersManager.selected = 0;
		LayersManager.layers.clear();
		LayersManager.layers.add(new Layer(0));
		LayersManager.id = 1;
		LayersManager.redraw();
		Eraser.softness = 0;
		
		Camera.doubleTapped = false;
		
		MainView.redraw();
		
	}
}
