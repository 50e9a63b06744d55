package com.dalvetec.design;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalvetec.design.brushes.Brush;
import com.dalvetec.design.brushes.Clip;
import com.dalvetec.design.brushes.Cut;
import com.dalvetec.design.brushes.DesignImage;
import com.dalvetec.design.brushes.Eraser;
import com.dalvetec.design.brushes.FreePoly;
import com.dalvetec.design.brushes.Image;
import com.dalvetec.design.brushes.Knife;
import com.dalvetec.design.brushes.MultiSelector;
import com.dalvetec.design.brushes.ObjectMover;
import com.dalvetec.design.brushes.PainterImage;
import com.dalvetec.design.brushes.PathEditor;
import com.dalvetec.design.brushes.Pen2;
import com.dalvetec.design.brushes.Roller;
import com.dalvetec.design.brushes.Seam;
import com.dalvetec.design.brushes.Shader;
import com.dalvetec.design.brushes.Shape;
import com.dalvetec.design.brushes.ShapeSprayer;
import com.dalvetec.design.brushes.Simple;
import com.dalvetec.design.brushes.SmartPen;
import com.dalvetec.design.brushes.Sprayer;
import com.dalvetec.design.brushes.Stamper;
import com.dalvetec.design.brushes.StrictLine;
import com.dalvetec.design.brushes.StrictPoly;
import com.dalvetec.design.brushes.Symmetry;
import com.dalvetec.design.brushes.TaperedPoly;
import com.dalvetec.design.brushes.Text;
import com.dalvetec.design.brushes.Warp;
import com.dalvetec.infinitestudio.interpolators.AccelInterpolator;
import com.dalvetec.infinitestudio.interpolators.LinearInterpolator;

import java.util.LinkedList;

/**
 * The current brush and the factory for brushes by type code.
 *
 * type is the brush picked in the UI. It is either a Brush.type code or one of the pen variants
 * of the pen menu: 106 round and 102 square (Simple with a round or square cap), 103 slant, 104
 * sharp and 105 soft (TaperedPoly); 16 is the line pen (StrictLine without smoothing). create()
 * builds brush for it with the saved preset of that brush.
 */
public class BrushManager {

	public static int type = 106;
	public static Brush brush;
	/**
	 * The drawing brush to go back to after a temporary tool (editor, mover, eraser, image, text).
	 */
	public static Brush prevBrush;
	/**
	 * The useCurrent argument of the erasers that the editor's tool bar makes.
	 */
	public static boolean eraserUseCurrent = true;
	/**
	 * The line pen's smoothing as the pen menu sets it; create() builds the brush from type alone.
	 */
	public static boolean strictSmooth = true;
	/**
	 * The global zoom: brushes draw at PaintManager.width * sizeMul and store their strokes scaled
	 * by 1 / sizeMul.
	 */
	public static float sizeMul = 1;
	/**
	 * Shape.anchor as it was at the last create().
	 */
	public static int anchor;
	/**
	 * The shape picked for the shape brushes ("x.path", a built-in name, or "").
	 */
	public static String shapePath = "";
	/**
	 * The stamp file picked for the stamper.
	 */
	public static String stampPath = "";

	private static final String PREF_BRUSH_TYPE = "PREF_BRUSH_TYPE";

	private static SharedPreferences prefs;

	/**
	 * Restores the last picked brush type with its settings. Must run before create().
	 */
	public static void init(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		type = prefs.getInt(PREF_BRUSH_TYPE, 106);
		prevBrush = null;
		create();
	}

	/**
	 * Builds brush for type from StyleManager.style and loads its saved preset.
	 */
	public static void create() {
		// A pen path in progress is kept as a stroke before its brush is replaced.
		if (Symmetry.brush instanceof Pen2 && !((Pen2) Symmetry.brush).points.isEmpty()) {
			Symmetry.forceUp();
			Symmetry.brush.destroy();
		}
		anchor = Shape.anchor;
		if (type == 0 || type == 106)
			PaintManager.cap = 1;
		else if (type == 102)
			PaintManager.cap = 2;
		// Built twice: the first load puts the preset's size into PaintManager and StyleManager,
		// which TaperedPoly, Sprayer and ShapeSprayer read in their constructors.
		newBrush().load(prefs);
		brush = newBrush();
		brush.load(prefs);
	}

	private static Brush newBrush() {
		// The pen of the toolbar; getBrush(1) gives the brush of stored path strokes instead.
		if (type == 1)
			return new Pen2(newStyle());
		return getBrush(type);
	}

	private static Style newStyle() {
		Style style = new Style();
		style.set(StyleManager.style);
		return style;
	}

	/**
	 * Saves the settings of the current brush under its preset, and remembers type for init().
	 * Temporary tools have no settings; the eraser keeps its own.
	 */
	public static void saveBrushSettings(int type) {
		if (brush != null && (normalBrush(brush.type) || brush.type == -3))
			brush.save(prefs);
		if (normalBrush(type))
			prefs.edit().putInt(PREF_BRUSH_TYPE, type).commit();
	}

	/**
	 * A new brush for a stroke type code (Brush.type) or a UI type, styled like
	 * StyleManager.style. Unknown codes give a Simple brush, so the result is never null.
	 */
	public static Brush getBrush(int brushType) {
		Style style = newStyle();
		switch (brushType) {
		case -4:
			return new Clip(ClipManager.clipNum);
		case -3:
			return new Eraser(new Simple(style, true), true);
		case -2:
			return new Cut(ClipManager.clipNum);
		case -1:
			return new Knife(new FreePoly(style, true, true));
		case 1:
			return new StrictLine(style, true);
		case 16:
			return new StrictLine(style, false);
		case 2:
			return new FreePoly(style, true, true);
		case 3:
			return new StrictPoly(style, false, false);
		case 4:
		case 105:
			return new TaperedPoly(style, TaperedPoly.DEFAULT_TAPER_LENGTH, 1, TaperedPoly.DEFAULT_INITIAL_TAPER, new LinearInterpolator());
		case 103:
			// A calligraphy floor below 1 makes the width follow the stroke direction.
			return new TaperedPoly(style, TaperedPoly.DEFAULT_TAPER_LENGTH, 0.3f, TaperedPoly.DEFAULT_INITIAL_TAPER, new LinearInterpolator());
		case 104:
			return new TaperedPoly(style, TaperedPoly.DEFAULT_TAPER_LENGTH, 1, TaperedPoly.DEFAULT_INITIAL_TAPER, new AccelInterpolator(2));
		case 5:
			return new Sprayer(style, style.size, 10, 0, true, false);
		case 6:
			return new Stamper(StampManager.layer, Stamper.SINGLE_TOUCH_MODE, false, false, true, true, anchor);
		case 7:
			return new Seam(new Simple(style, true), Seam.SEAM_X, 2, 0);
		case 8:
			return new Shape(PathManager.path, style);
		case 10:
			return new Image(null);
		case 11:
			return new Text("", style);
		case 12:
			return new Roller(PathManager.path, style, Roller.DEFAULT_ROLLER_SPREAD, Roller.DEFAULT_ROLL_TYPE, Roller.DEFAULT_ROLLER_ELASTIC);
		case 14:
			return new Shader(style, 15, 10);
		case 15:
			return new Warp(PathManager.path, style);
		case 17:
			return new SmartPen(style);
		case 18:
			return new ShapeSprayer(style, PathManager.path, 0.5f, 1, style.size, 0.1f, ShapeSprayer.RANDOM);
		case 40:
			return new MultiSelector();
		case 41:
			return new ObjectMover();
		case 42:
			return new PathEditor(new LinkedList<Stroke>());
		case 70:
			return new DesignImage(null);
		case 71:
			return new PainterImage(null);
		default:
			// 0 and the pens 102 and 106
			return new Simple(style, true);
		}
	}

	/**
	 * Parses one stroke of a legacy ".proj" file: "<type>b<data>". Most records are
	 * "<type>bb<path>"; the eraser writes "-3b<softness>a<path>", images and text a quoted text
	 * after the markers, clips only "<type>". The brush of type reads data, and the stroke gets
	 * the current style, which the record does not hold.
	 */
	public static Stroke createFromString(String s) {
		int b = s.indexOf('b');
		Brush brush = getBrush(Integer.parseInt(b < 0 ? s : s.substring(0, b)));
		Attributes attributes = brush.attributes;
		if (b >= 0) {
			String data = s.substring(b + 1);
			boolean plain = data.startsWith("b");
			if (plain)
				data = data.substring(1);
			brush.createFromString(data);
			// Several brushes keep the parsed path to themselves, so plain path records are read
			// here too.
			if (attributes.path.isEmpty() && plain && !data.startsWith("\""))
				attributes.path = PathTracer.createPathFromString(data);
		}
		attributes.style.set(StyleManager.style);
		return new Stroke(brush, attributes);
	}

	/**
	 * Whether the current brush sizes its stroke by pressure.
	 */
	public static boolean hasPressure() {
		return brush != null && (brush.type == 4 || brush.type == 12 || brush.type == 15 || brush.type == 18);
	}

	/**
	 * False for the temporary tools (clip, eraser, cut, knife, images, text, selector, mover,
	 * editors), which are never remembered as prevBrush.
	 */
	public static boolean normalBrush(int type) {
		switch (type) {
		case -4:
		case -3:
		case -2:
		case -1:
		case 10:
		case 11:
		case 40:
		case 41:
		case 42:
		case 70:
		case 71:
			return false;
		default:
			return true;
		}
	}

	/**
	 * Follows a view zoom by zoom; Symmetry has already rescaled the brush itself.
	 */
	public static void transform(float zoom) {
		sizeMul *= zoom;
	}

}
