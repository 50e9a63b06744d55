/*
 * Keeps the current text settings in static fields and carries them into a text stroke that is
 * being edited. init() builds that stroke with attributes and a copy of StyleManager.style,
 * refresh() pushes changed settings into it, and set() adds it to the selected layer with an undo
 * action and then clears it. draw() paints only normalStroke.
 */
package com.dalvetec.design;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Typeface;

import com.dalvetec.design.brushes.Brush;
import com.dalvetec.design.brushes.Symmetry;
import com.dalvetec.design.brushes.Text;
import com.dalvetec.design.views.DesignMainView;

import custom.utils.Line;
import custom.utils.Point;

import java.util.LinkedList;
import java.util.List;

//controls saved stroke text for modification:
//text, alignment, font, font size, scale x, skew x
public class TextManager {

	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT = 2;
	
	public static String font = null;
	public static int align = ALIGN_CENTER;
	public static boolean bold = false;
	public static boolean italic = false;
	public static float size = 12f;
	public static float skewX = 0f;
	public static float scaleX = 1f;
	public static float lineSpacing = 1f;
	public static String text = null;
	
	public static Stroke stroke = null;
	public static Stroke normalStroke = null;
	
	static Text textBrush;
	
	public static int textId = 0;
	
	//begin a new text stroke placed relative to the screen center
	public static void init(final String txt, final Text txtBrush){
		text = txt;
		textBrush = txtBrush;
		Attributes attributes = new Attributes();
		Matrix matrix = new Matrix();
		PathTracer selectPath = new PathTracer();
		// The stroke's data line runs from the camera center to a point a quarter of the width to
		// its right, at half of Camera.screen_h; the four floats are that line's endpoints.
		Point center = new Point(Camera.w/2, Camera.h/2);
		Point corner = new Point(Camera.w/2+Camera.w/4, Camera.screen_h/2);
		Line line = new Line(center, corner);
		
		applyToAttributes(attributes, true);
		attributes.data = new float[]{line.x1, line.y1, line.x2, line.y2};
		attributes.path = selectPath;
		
		attributes.style.set(StyleManager.style);
		
		// The stroke gets its own Text brush; txtBrush is kept only to receive onUp() and later
		// text updates.
		TextManager.stroke = new Stroke(new Text(text, StyleManager.style), attributes);
		textBrush.onUp();
		DesignMainView.redraw();
	}
	
	/**
	 * Does nothing until init() has made a stroke; it locks on the class.
	 */
	public static synchronized void refresh(){

		if(stroke != null){
			applyToAttributes(stroke.attributes, true);
			PaintManager.create();
			if(textBrush != null) textBrush.text = text;
			stroke.attributes.style.set(StyleManager.style);
			DesignMainView.redraw();
		}
	}
	
	public static void transform(Matrix current){
		stroke.transform(current);
	}
	
	public static void set(){
		if(stroke != null){
			List<Stroke> strokes = new LinkedList<Stroke>();
			strokes.add(stroke);
			final Stroke saveStroke = stroke;
			Brush brush = Symmetry.brush;
			// The layer is captured by id so that redo can find it again in LayersManager.layers.
			final int layerId = LayersManager.getSelected().id;
			ActionManager.add(new Action(){
				@Override
				public synchronized void redo() {
					synchronized (LayersManager.layers) {
						for(Layer layer : LayersManager.layers){
							if(layer.id == layerId){
								layer.addStroke(saveStroke);
								break;
							}
						}
						LayersManager.redrawAndShowDialog();
					}
				}

				@Override
				public void undo() {
					synchronized(LayersManager.layers){
						for(Layer layer : LayersManager.layers){
							if(layer.id == layerId){
								if(!layer.isEmpty()){
									// Undo removes whatever stroke is last in the matching layer.
									layer.getStrokes().remove(layer.getStrokes().size() - 1);
								}
							}
						}
						LayersManager.redrawAndShowDialog();
					}
				}
			});
			LayersManager.getSelected().add(saveStroke);
			// Dropping the edit stroke here stops later refresh() calls from changing the stroke
			// just added.
			clear();
			textBrush = null;
		}
	}
	
	public static void clear(){
		stroke = null;
		normalStroke = null;
	}
	
	public static void draw(Canvas canvas){
		if(normalStroke != null && normalStroke.attributes != null && normalStroke.attributes.data != null){
			Brush b = normalStroke.brush;
			normalStroke.redraw(canvas);
		}
	}
	
	/**
	 * With applyToStyle false, only the attribute fields are copied; the typeface and text size
	 * reach the style only when it is true.
	 */
	public static void applyToAttributes(Attributes attributes, boolean applyToStyle){
		attributes.image = text;
		attributes.font = font;
		attributes.align = align;
		attributes.textSize = size;
		attributes.scaleX = scaleX;
		attributes.skewX = skewX;
		attributes.lineSpacing = lineSpacing;
		attributes.bold = bold;
		attributes.italic = italic;
		
		if(applyToStyle){
			attributes.style.setTextAttributes(FontManager.getTypeFace(font), size, align, scaleX, skewX, bold, italic);
		}
	}
	
	/**
	 * Unlike applyToAttributes(), the size is scaled here: 12 with sizeMul 2 is applied as 24.
	 */
	public static void create(){
		StyleManager.style.setTextAttributes(FontManager.getTypeFace(font), size * BrushManager.sizeMul, align, scaleX, skewX, bold, italic);
	}
	
	/**
	 * Maps the bold and italic flags onto the matching Typeface style constant.
	 */
	public static int getStyle(){
		if(bold && italic){
			return Typeface.BOLD_ITALIC;
		}else if(bold){
			return Typeface.BOLD;
		}else if(italic){
			return Typeface.ITALIC;
		}
		return Typeface.NORMAL;
	}
	
}
