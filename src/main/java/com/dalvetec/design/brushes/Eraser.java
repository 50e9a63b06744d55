/*
 * Implements an eraser brush, type -3, by driving an internal Simple brush built with the mock
 * erase style and exposing its path to ClipManager as a temporary clip while the finger moves.
 * Each single-finger handler clears ClipManager's temporaries before adding the current path, so
 * only the latest path is registered from here. onUp turns the Simple stroke into an eraser stroke
 * whose attributes switch to the real erase style, and redraw replays it with a CLEAR transfer
 * mode. Two-finger gestures are passed to Hand, and preferences are stored under the key in
 * PREF_KEY_.
 */
package com.dalvetec.design.brushes;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;

import com.dalvetec.design.Attributes;
import com.dalvetec.design.BrushManager;
import com.dalvetec.design.ClipManager;
import com.dalvetec.design.PathTracer;
import com.dalvetec.design.Stroke;
import com.dalvetec.design.StyleManager;
import com.dalvetec.design.views.StrokePreview;

import java.io.BufferedWriter;
import java.io.IOException;

public class Eraser extends Brush {

	public static int softness;
	
	boolean useCurrent;
	boolean prevUseCurrent;
	
	public String PREF_KEY_ = "ERASER";
	
	private Brush simple;
	
	/**
	 * The brush argument is not kept; the internal Simple is built from the mock erase style and
	 * the inherited smooth flag.
	 */
	public Eraser(Brush brush, boolean useCurrent){
		type = -3;
		simple = new Simple(StyleManager.getMockEraseStyle(), smooth);
	}

	float downX, downY;
	
	@Override
	public void onDown(float x, float y) {
		destroy();
		prevX = x;
		prevY = y;
		downX = x;
		downY = y;
		// Clearing first keeps an earlier gesture's path from lingering as a temporary clip.
		ClipManager.clearTemps();
		simple.onDown(x, y);
		ClipManager.addTemp(simple.path);
		draw = true;
	}

	@Override
	public void onMove(float x, float y) {
		ClipManager.clearTemps();
		simple.onMove(x, y);
		ClipManager.addTemp(simple.path);
		prevX = x;
		prevY = y;
	}

	@Override
	public Stroke onUp() {
		Stroke stroke = null;
		ClipManager.clearTemps();
		// getStroke delegates to simple.onUp, so the finished path comes from the internal Simple
		// brush.
		stroke = getStroke();
		if(stroke != null){
			stroke.brush = copy();
			stroke.attributes.softness = softness;
			// Swapped for a fresh Simple with the real erase style, so replay uses that brush
			// rather than the mock one shown live.
			stroke.attributes.brush = new Simple(StyleManager.getEraseStyle(), true);
			if(stroke.brush.type == 6){
				stroke.attributes.brush = new Simple(StyleManager.getEraseStyle(), true);
			} else if(stroke.brush.type == 8 && BrushManager.anchor == 1){
				stroke.attributes.path.translate(downX - prevX, downY - prevY);
			}
			stroke.attributes.style = StyleManager.getEraseStyle();
		} else {
			// When no stroke results, the live path is put back as a temporary clip.
			ClipManager.addTemp(simple.path);
		}
		draw = false;
		return stroke;
	}
	
	@Override
	public void onMultiDown(float x1, float y1, float x2, float y2) {
		Hand.onMultiDown(x1, y1, x2, y2);
	}

	@Override
	public void onMultiMove(float x1, float y1, float x2, float y2) {
		Hand.onMultiMove(x1, y1, x2, y2);
	}

	@Override
	public void onMultiUp() {
		Hand.onMultiUp();
		draw = true;
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.save();
		simple.draw(canvas);
		canvas.restore();
	}

	@Override
	public void redraw(Canvas canvas, Attributes attributes) {
		// Uses the brush stored in the stroke's attributes, not this eraser's own simple field.
		Brush simple = attributes.brush;
		// CLEAR makes every pixel the path covers transparent; the style is changed in place, so
		// the mode stays on these attributes afterwards.
		attributes.style.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		simple.redraw(canvas, attributes);
		ClipManager.popClip();
	}

	@Override
	public void drawCursor(Canvas canvas, float x, float y) {
		
	}

	@Override
	public Brush copy() {
		return new Eraser(new Simple(StyleManager.getMockEraseStyle(), true), useCurrent);
	}

	@Override
	public void destroy() {
		
	}

	@Override
	public Stroke getStroke() {
		return simple.onUp();
	}
	
	@Override
	public void setupDialog(View v, StrokePreview preview) {
		
	}

	@Override
	public String toString() {
		return "-3";
	}

	@Override
	public void createFromString(String savedLine){
		// Expects softness, then 'a', then the path text, e.g. "12a..." gives softness 12;
		// split[1] holds only the text up to the next 'a', a missing 'a' throws
		// ArrayIndexOutOfBoundsException and a non-numeric softness throws NumberFormatException.
		String[] split = savedLine.split("a");
		attributes.softness = Integer.parseInt(split[0]);
		path = PathTracer.createPathFromString(split[1]);
		attributes.path.set(path);
	}

	//b softness
	//a path
	//s brush
	@Override
	public void save(BufferedWriter buf, Attributes attributes)
			throws IOException {
		buf.write(Integer.toString(-3));
		buf.write("b");
		buf.write(Integer.toString(attributes.softness));
		buf.write("a");
		attributes.path.save(buf);
		buf.write("s");
		// The stored brush appends its own save output after the s marker, so its type code and
		// data nest inside this line.
		attributes.brush.save(buf, attributes);
	}
	
	@Override
	public void transform(Matrix matrix) {
		simple.transform(matrix);
	}
	
	@Override
	public void save(SharedPreferences prefs) {
		// Setting the shared PREF_KEY before delegating makes Brush store and read these settings
		// under "ERASER"; the order matters because super reads PREF_KEY.
		PREF_KEY = PREF_KEY_;
		super.save(prefs);
	}
	
	@Override
	public void load(SharedPreferences prefs) {
		PREF_KEY = PREF_KEY_;
		super.load(prefs);
	}

}
