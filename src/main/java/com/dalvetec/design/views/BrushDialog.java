/*
 * Builds the brush settings panel inside a bar supplied by the caller, and rebuilds it whenever a
 * choice changes the brush. show() highlights the active pen and fill style and sets which rows
 * are visible from BrushManager.type. It then clears the bar's container and inflates four
 * sections in order: basic, brush specific, effects and cursor. Most controls write straight into
 * static fields of PaintManager, BrushManager, StyleManager or the cursor helper classes, then
 * rebuild paint, brush and symmetry and redraw the stroke preview. Pen, style and preset buttons
 * call show() again so the whole panel matches the new brush. The activity, preference store and
 * bar are kept in static fields between calls, and collapsible sections store their open state in
 * default shared preferences.
 */
package com.dalvetec.design.views;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalvetec.design.BrushManager;
import com.dalvetec.design.Container;
import com.dalvetec.design.PaintManager;
import com.dalvetec.design.PathManager;
import com.dalvetec.design.Pressure;
import com.dalvetec.design.StyleManager;
import com.dalvetec.design.brushes.Brush;
import com.dalvetec.design.brushes.FatFinger;
import com.dalvetec.design.brushes.LazyFinger;
import com.dalvetec.design.brushes.Symmetry;
import com.dalvetec.design.brushes.TangentGuide;
import com.dalvetec.id.DesignMain;
import com.dalvetec.id.R;

public class BrushDialog {

	/**
	 * Keys for booleans in default shared preferences that record whether a collapsible section's
	 * table is open. A missing key reads as false, so a section starts collapsed until its header
	 * is tapped.
	 */
	public static final String PREF_SHOW_CURSOR_SETTINGS = "PREF_SHOW_CURSOR_SETTINGS";
	public static final String PREF_SHOW_SPECIFIC_SETTINGS = "PREF_SHOW_SPECIFIC_SETTINGS";
	public static final String PREF_SHOW_EFFECTS_SETTINGS = "PREF_SHOW_EFFECTS_SETTINGS";
	public static final String PREF_SHOW_PRESSURE_SETTINGS = "PREF_SHOW_PRESSURE_SETTINGS";
	/**
	 * The bar passed to the latest show() call. The preset handlers in addBasicSettings do not
	 * receive the bar as a parameter, so they reopen the panel through this field.
	 */
	private static ViewGroup brushSettings;

	/**
	 * Set at the start of every show() call. The add and handle helpers use it to inflate layouts
	 * and load drawables, so they only work after show() has assigned it.
	 */
	static Activity activity;
	/**
	 * Fetched again on each show() call from the current activity. The section headers read and
	 * write their collapsed state through it.
	 */
	static SharedPreferences prefs;

	/**
	 * Wires every control in brushSettingsBar against the current static settings. The brush
	 * argument supplies the preset highlight, the smoothing value and the brush-specific rows,
	 * while size, opacity, effects and cursor values come from static managers. The bar must
	 * contain the stroke preview, shape view, pen, style and container ids looked up below.
	 * Calling show() again on the same bar replaces the listeners and sections rather than adding
	 * to them.
	 */
	public static void show(final Activity activity, final Brush brush, final ViewGroup brushSettingsBar) {
		
		// The parameter shadows the static field of the same name, so the assignment is qualified
		// with the class name.
		BrushDialog.activity = activity;
		
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		
		ViewGroup items = brushSettingsBar;
		// One preview is shared by all sections, so a change made in any section redraws the same
		// stroke sample.
		final StrokePreview strokeView = (StrokePreview) items.findViewById(R.id.stroke_preview);
		ShapeView shapeView = (ShapeView) items.findViewById(R.id.shape_view);
		ImageButton penRound = (ImageButton) items.findViewById(R.id.pen_round);
		ImageButton penSquare = (ImageButton) items.findViewById(R.id.pen_square);
		ImageButton penSlant = (ImageButton) items.findViewById(R.id.pen_slant);
		ImageButton penSharp = (ImageButton) items.findViewById(R.id.pen_sharp);
		ImageButton penSoft = (ImageButton) items.findViewById(R.id.pen_soft);

		// All five pen images are reset to their off state before one is highlighted. show() runs
		// again on the same buttons after every pen change, and without the reset the previous
		// highlight would stay. If the type is none of the five pen codes, nothing is highlighted.
		penRound.setImageResource(R.drawable.pen_round);
		penSquare.setImageResource(R.drawable.pen_square);
		penSlant.setImageResource(R.drawable.pen_slant);
		penSharp.setImageResource(R.drawable.pen_sharp);
		penSoft.setImageResource(R.drawable.pen_soft);

		if (BrushManager.type == 106)
			penRound.setImageResource(R.drawable.pen_round_on);
		if (BrushManager.type == 102)
			penSquare.setImageResource(R.drawable.pen_square_on);
		if (BrushManager.type == 103)
			penSlant.setImageResource(R.drawable.pen_slant_on);
		if (BrushManager.type == 104)
			penSharp.setImageResource(R.drawable.pen_sharp_on);
		if (BrushManager.type == 105)
			penSoft.setImageResource(R.drawable.pen_soft_on);

		// Each pen button clears prevBrush, sends message 66 (which, run later, leaves the current
		// mode), and sets the type. Only then does it rebuild paint, brush and symmetry. The type
		// must be set before BrushManager.create() so the new brush is built for it.
		penRound.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BrushManager.prevBrush = null;
				Container.handler.sendEmptyMessage(66);
				BrushManager.type = 106;
				PaintManager.create();
				BrushManager.create();
				Symmetry.init();
				// Re-entering show() with the newly created BrushManager.brush rebuilds the
				// highlights, row visibility and sections for the new type.
				BrushDialog.show(activity, BrushManager.brush,
						brushSettingsBar);
			}
		});
		penSquare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BrushManager.prevBrush = null;
				Container.handler.sendEmptyMessage(66);
				BrushManager.type = 102;
				PaintManager.create();
				BrushManager.create();
				Symmetry.init();
				BrushDialog.show(activity, BrushManager.brush,
						brushSettingsBar);
			}
		});
		penSlant.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BrushManager.prevBrush = null;
				Container.handler.sendEmptyMessage(66);
				BrushManager.type = 103;
				PaintManager.create();
				BrushManager.create();
				Symmetry.init();
				BrushDialog.show(activity, BrushManager.brush,
						brushSettingsBar);
			}
		});
		penSharp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BrushManager.prevBrush = null;
				Container.handler.sendEmptyMessage(66);
				BrushManager.type = 104;
				PaintManager.create();
				BrushManager.create();
				Symmetry.init();
				BrushDialog.show(activity, BrushManager.brush,
						brushSettingsBar);
			}
		});
		penSoft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BrushManager.prevBrush = null;
				Container.handler.sendEmptyMessage(66);
				BrushManager.type = 105;
				PaintManager.create();
				BrushManager.create();
				Symmetry.init();
				BrushDialog.show(activity, BrushManager.brush,
						brushSettingsBar);
			}
		});
		
		ImageButton styleStroke = (ImageButton) items.findViewById(R.id.style_stroke);
		ImageButton styleFill = (ImageButton) items.findViewById(R.id.style_fill);
		ImageButton styleFillAndStroke = (ImageButton) items.findViewById(R.id.style_fill_and_stroke);

		// As with the pens, every style image is reset first. At most one is then switched on,
		// because StyleManager.order matches at most one constant.
		styleStroke.setImageResource(R.drawable.stroke_no_fill);
		styleFill.setImageResource(R.drawable.fill_no_stroke);
		styleFillAndStroke.setImageResource(R.drawable.fill_then_stroke);

		if (StyleManager.order == StyleManager.STROKE_NO_FILL)
			styleStroke.setImageResource(R.drawable.stroke_no_fill_on);
		if (StyleManager.order == StyleManager.FILL_NO_STROKE)
			styleFill.setImageResource(R.drawable.fill_no_stroke_on);
		if (StyleManager.order == StyleManager.FILL_THEN_STROKE)
			styleFillAndStroke.setImageResource(R.drawable.fill_then_stroke_on);

		styleStroke.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unlike the pen handlers, the style handlers keep the type and save its settings.
				// PaintManager.create() runs first so the paint reflects the new order.
				// BrushManager.create() and Symmetry.init() then follow the save.
				StyleManager.order = StyleManager.STROKE_NO_FILL;
				PaintManager.create();
				BrushManager.saveBrushSettings(BrushManager.type);
				BrushManager.create();
				Symmetry.init();
				BrushDialog.show(activity, BrushManager.brush,
						brushSettingsBar);
			}
		});
		styleFill.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				StyleManager.order = StyleManager.FILL_NO_STROKE;
				PaintManager.create();
				BrushManager.saveBrushSettings(BrushManager.type);
				BrushManager.create();
				Symmetry.init();
				BrushDialog.show(activity, BrushManager.brush,
						brushSettingsBar);
			}
		});
		styleFillAndStroke.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				StyleManager.order = StyleManager.FILL_THEN_STROKE;
				// Picking fill then stroke derives a darker stroke colour by subtracting 50 from
				// each channel and clamping at 0. For example, a colour of red 30, green 120 and
				// blue 200 gives r 0, g 70 and b 150. Alpha is not taken from the paint colour.
				int diff = 50;
				int r = Color.red(PaintManager.color) - diff;
				int g = Color.green(PaintManager.color) - diff;
				int b = Color.blue(PaintManager.color) - diff;
				if (r < 0)
					r = 0;
				if (g < 0)
					g = 0;
				if (b < 0)
					b = 0;
				// The stroke colour is stored as a fixed value rather than a relative one, with
				// colorLaw reset to 0. colorDist becomes 255 followed by the darkened channels,
				// and it is set before PaintManager.create() so the new paint sees it.
				StyleManager.strokeColorIsRelative = false;
				StyleManager.colorLaw = 0;
				StyleManager.colorDist = new float[] {255 ,r,g,b};
				PaintManager.create();
				BrushManager.saveBrushSettings(BrushManager.type);
				BrushManager.create();
				Symmetry.init();
				BrushDialog.show(activity, BrushManager.brush,
						brushSettingsBar);
			}
		});
		
		View styleRow = items.findViewById(R.id.style_row);
		// The fill style row is shown only for types 1, 16 and 8. Every other type hides it.
		if (BrushManager.type != 1  && BrushManager.type != 16 && BrushManager.type != 8)
			styleRow.setVisibility(View.GONE);
		else
			styleRow.setVisibility(View.VISIBLE);
		
		View penRow = items.findViewById(R.id.pen_row);
		// The five pen codes show the pen row and hide the shape view. Otherwise the shape view
		// appears only for types 8, 18, 12 and 15, loaded with the current PathManager.path, and
		// the pen row is hidden.
		if (BrushManager.type == 106 || BrushManager.type == 102 || BrushManager.type == 103 || BrushManager.type == 104 || BrushManager.type == 105) {
			shapeView.setVisibility(View.GONE);
			penRow.setVisibility(View.VISIBLE);
		} else {
			if (BrushManager.type == 8 || BrushManager.type == 18 || BrushManager.type == 12 || BrushManager.type == 15) {
				shapeView.setPath(PathManager.path);
				shapeView.setVisibility(View.VISIBLE);
			} else {
				shapeView.setVisibility(View.GONE);
			}
			penRow.setVisibility(View.GONE);
		}
		
		// A new listener is attached on each show() call. It carries this bar, so closing the
		// shapes dialog rebuilds this same panel.
		shapeView.setOnClickListener(new ShapeClickListener(activity, brushSettingsBar));

		ViewGroup container = (ViewGroup) items.findViewById(R.id.container);

		// The sections are inflated fresh on every call. Clearing the container first keeps
		// repeated show() calls from stacking duplicate sections.
		container.removeAllViews();
		
		// Must be assigned before addBasicSettings runs, because the preset handlers created there
		// read it when clicked.
		brushSettings = brushSettingsBar;
		// The call order here sets the top-to-bottom order of the sections in the container.
		addBasicSettings(container, brush, strokeView);
		addBrushSpecificSettings(container, brush, strokeView);
		addSpecialEffectSettings(container, brush, strokeView);
		addCursorSettings(container);

		
	}
	
 	/**
 	 * Adds the always-open section: preset buttons, size, opacity, pressure toggle and smoothing.
 	 * Row visibility depends on BrushManager.type and the fill style. Its header listener does
 	 * nothing, so this table is never collapsed.
 	 */
 	private static void addBasicSettings(ViewGroup container, final Brush brush, final StrokePreview strokeView) {
 		
		// Inflated with no parent, so the layout's root is returned and only joins the panel
		// through container.addView at the end.
		View items = activity.getLayoutInflater().inflate(
				R.layout.basic_settings, null);
		
		ViewGroup brushSettingsHeader = (ViewGroup) items.findViewById(R.id.basic_settings_header);
		
		brushSettingsHeader.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				
			}
		});
		
		Button preset1 = (Button) items.findViewById(R.id.preset_1);
		preset1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each preset button stores the current settings for the type before changing
				// brush.preset. It then saves the preset index to DesignMain.prefs, recreates the
				// brush from it and reopens the panel through the static brushSettings field.
				BrushManager.saveBrushSettings(BrushManager.type);
				brush.preset = 0;
				brush.savePreset(DesignMain.prefs);
				BrushManager.create();
				Symmetry.init();
				show(activity, BrushManager.brush, brushSettings);
			}
		});
		
		Button preset2 = (Button) items.findViewById(R.id.preset_2);
		preset2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BrushManager.saveBrushSettings(BrushManager.type);
				brush.preset = 1;
				brush.savePreset(DesignMain.prefs);
				BrushManager.create();
				Symmetry.init();
				show(activity, BrushManager.brush, brushSettings);
			}
		});
		
		Button preset3 = (Button) items.findViewById(R.id.preset_3);
		preset3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BrushManager.saveBrushSettings(BrushManager.type);
				brush.preset = 2;
				brush.savePreset(DesignMain.prefs);
				BrushManager.create();
				Symmetry.init();
				show(activity, BrushManager.brush, brushSettings);
			}
		});
		
		Button preset4 = (Button) items.findViewById(R.id.preset_4);
		preset4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BrushManager.saveBrushSettings(BrushManager.type);
				brush.preset = 3;
				brush.savePreset(DesignMain.prefs);
				BrushManager.create();
				Symmetry.init();
				show(activity, BrushManager.brush, brushSettings);
			}
		});
		
		Button preset5 = (Button) items.findViewById(R.id.preset_5);
		preset5.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BrushManager.brush = brush;
				BrushManager.saveBrushSettings(BrushManager.type);
				brush.preset = 4;
				brush.savePreset(DesignMain.prefs);
				BrushManager.create();
				Symmetry.init();
				show(activity, BrushManager.brush, brushSettings);
			}
		});

		// All five backgrounds are reset first because the same layout is rebuilt on every show()
		// call. A preset index outside 0 to 4 leaves none highlighted.
		preset1.setBackgroundResource(R.drawable.preset_empty);
		preset2.setBackgroundResource(R.drawable.preset_empty);
		preset3.setBackgroundResource(R.drawable.preset_empty);
		preset4.setBackgroundResource(R.drawable.preset_empty);
		preset5.setBackgroundResource(R.drawable.preset_empty);
		
		if(brush.preset == 0)
			preset1.setBackgroundResource(R.drawable.preset_active);
		else if(brush.preset == 1)
			preset2.setBackgroundResource(R.drawable.preset_active);
		else if(brush.preset == 2)
			preset3.setBackgroundResource(R.drawable.preset_active);
		else if(brush.preset == 3)
			preset4.setBackgroundResource(R.drawable.preset_active);
		else if(brush.preset == 4)
			preset5.setBackgroundResource(R.drawable.preset_active);

		final TextView sizeSeekVal = (TextView) items
				.findViewById(R.id.size_value);
		// The label starts from the width truncated to an int.
		sizeSeekVal.setText((int) PaintManager.width + "");
		SeekBar sizeSeek = (SeekBar) items.findViewById(R.id.size_seek);
		// Progress 0 to 99 maps to widths 1 to 100, so the width never reaches 0. For example,
		// progress 11 gives a width of 12.
		sizeSeek.setMax(99);
		sizeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				PaintManager.width = progress+1;
				// The brush is made the manager's current brush before the save, so
				// saveBrushSettings and BrushManager.create() work from the brush shown in this
				// panel. PaintManager.create() runs before BrushManager.create(), as in the pen
				// and style handlers.
				BrushManager.brush = brush;
				PaintManager.create();
				BrushManager.saveBrushSettings(BrushManager.type);
				BrushManager.create();
				Symmetry.init();
				// postInvalidate only schedules a redraw of the preview.
				strokeView.postInvalidate();
				sizeSeekVal.setText(PaintManager.width + "");
			}
		});
		// The listener is attached first, so this setProgress fires onProgressChanged whenever the
		// value differs from the bar's current progress. Showing the panel can therefore save and
		// rebuild the brush by itself.
		sizeSeek.setProgress((int) (PaintManager.width - 1));

		final TextView opacitySeekVal = (TextView) items
				.findViewById(R.id.opacity_value);
		opacitySeekVal.setText(PaintManager.alpha + "");
		SeekBar opacitySeek = (SeekBar) items.findViewById(R.id.opacity_seek);
		// Progress 0 to 254 maps to alpha 1 to 255, so the stroke is never fully transparent.
		opacitySeek.setMax(254);
		opacitySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				PaintManager.alpha = progress+1;
				BrushManager.brush = brush;
				PaintManager.create();
				BrushManager.saveBrushSettings(BrushManager.type);
				BrushManager.create();
				Symmetry.init();
				strokeView.postInvalidate();
				// Once the bar moves, the label shows alpha divided by 2.55, truncated. For
				// example, alpha 255 gives 100 and alpha 128 gives 50.
				opacitySeekVal.setText((int)(PaintManager.alpha/2.55f)+ "");
			}
		});
		opacitySeek.setProgress(PaintManager.alpha - 1);
		
		TableRow pressureToggleRow = (TableRow) items.findViewById(R.id.pressure_toggle_row);
		// The pressure toggle row is visible only for pen types 103, 104 and 105.
		if (BrushManager.type != 103 && BrushManager.type != 104 && BrushManager.type != 105) {
			pressureToggleRow.setVisibility(View.GONE);
		} else {
			pressureToggleRow.setVisibility(View.VISIBLE);
		}
		
		ToggleButton pressureToggle = (ToggleButton) items.findViewById(R.id.pressure_toggle);
		pressureToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// This only flips the global flag. It does not rebuild paint or brush.
				Pressure.on = isChecked;
				
			}
		});
		
		// setChecked fires the listener only when the state actually changes.
		pressureToggle.setChecked(Pressure.on);

		final TextView smoothSeekVal = (TextView) items
				.findViewById(R.id.smooth_value);
		// The label and bar both use tenths of smoothTolerance. For example, a tolerance of 2.5
		// shows 25 and sets progress 25.
		smoothSeekVal.setText((int) (brush.smoothTolerance * 10) + "");
		SeekBar smoothSeek = (SeekBar) items.findViewById(R.id.smooth_seek);
		smoothSeek.setMax(99);
		smoothSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress 0 to 99 becomes a tolerance of 0.0 to 9.9 in steps of 0.1.
				brush.smoothTolerance = progress / 10f;
				BrushManager.brush = brush;
				PaintManager.create();
				BrushManager.saveBrushSettings(BrushManager.type);
				BrushManager.create();
				Symmetry.init();
				strokeView.postInvalidate();
				smoothSeekVal.setText((int) (brush.smoothTolerance * 10) + "");
			}
		});
		smoothSeek.setProgress((int) (brush.smoothTolerance * 10));
		
		TableRow smoothTextRow = (TableRow) items.findViewById(R.id.smooth_text_row);
		TableRow smoothSeekRow = (TableRow) items.findViewById(R.id.smooth_seek_row);
		TableRow sizeTextRow = (TableRow) items.findViewById(R.id.size_text_row);
		TableRow sizeSeekRow = (TableRow) items.findViewById(R.id.size_seek_row);
		
		// Type 2 hides only the size rows and leaves the smooth rows as inflated. Types 16, 1 and
		// 8 hide smoothing and also hide size when the style has no stroke. All other types show
		// both.
		if (BrushManager.type == 2) {
			//no size to worry about here
			sizeTextRow.setVisibility(View.GONE);
			sizeSeekRow.setVisibility(View.GONE);

			
		} else if (BrushManager.type == 16 || BrushManager.type == 1 || BrushManager.type == 8) {
			//we don't need to show smooth here
			smoothTextRow.setVisibility(View.GONE);
			smoothSeekRow.setVisibility(View.GONE);
			if (!StyleManager.style.hasStroke()) {
				//if there isn't a stroke, then there's no size
				sizeTextRow.setVisibility(View.GONE);
				sizeSeekRow.setVisibility(View.GONE);
			}
		} else {
			smoothTextRow.setVisibility(View.VISIBLE);
			smoothSeekRow.setVisibility(View.VISIBLE);
			sizeTextRow.setVisibility(View.VISIBLE);
			sizeSeekRow.setVisibility(View.VISIBLE);
		}
		
		container.addView(items);
		
	}
 	
 	/**
 	 * Adds a collapsible section whose rows come entirely from brush.setupDialog. The section is
 	 * added only when the brush supplied at least one row.
 	 */
 	private static void addBrushSpecificSettings(ViewGroup container, final Brush brush, final StrokePreview strokeView) {
 		
 		View items = activity.getLayoutInflater().inflate(R.layout.brush_specific_settings, null);
 		
		final TableLayout tb = (TableLayout) items.findViewById(R.id.brush_attributes_table);
		
		ViewGroup brushSettingsHeader = (ViewGroup) items.findViewById(R.id.brush_settings_header);
		
		// Tapping the header flips the table between shown and hidden. The new state is written at
		// once with commit() so it holds the next time the panel is built.
		brushSettingsHeader.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				
				if(tb.getVisibility() == View.GONE){
					tb.setVisibility(View.VISIBLE);
					prefs.edit().putBoolean(PREF_SHOW_SPECIFIC_SETTINGS, true).commit();
				}
				else{
					tb.setVisibility(View.GONE);
					prefs.edit().putBoolean(PREF_SHOW_SPECIFIC_SETTINGS, false).commit();
				}
				
			}
		});
		
		// With no stored value, or a stored false, the table starts hidden.
		if(!prefs.getBoolean(PREF_SHOW_SPECIFIC_SETTINGS, false))
			tb.setVisibility(View.GONE);
 		
 		// The brush fills the attributes table itself and gets the preview so its own controls can
 		// redraw it.
 		brush.setupDialog(items, strokeView);
 		
 		// Brushes that add no rows produce no section, not even an empty header.
 		if (tb.getChildCount() > 0) container.addView(items);
 		
 	}

 	/**
 	 * Create UI for special effects stuff
 	 */
	private static void addSpecialEffectSettings(ViewGroup container, final Brush brush, final StrokePreview strokeView) {
		
		// The items view is final because the spinner listener below uses it to show and hide
		// effect rows.
		final View items = activity.getLayoutInflater().inflate(
				R.layout.effects_settings, null);
		
		final TableLayout tb = (TableLayout) items.findViewById(R.id.effects_settings_table);
		
		ViewGroup brushSettingsHeader = (ViewGroup) items.findViewById(R.id.effects_settings_header);
		
		brushSettingsHeader.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				
				if(tb.getVisibility() == View.GONE){
					tb.setVisibility(View.VISIBLE);
					prefs.edit().putBoolean(PREF_SHOW_EFFECTS_SETTINGS, true).commit();
				}
				else{
					tb.setVisibility(View.GONE);
					prefs.edit().putBoolean(PREF_SHOW_EFFECTS_SETTINGS, false).commit();
				}
				
			}
		});
		
		if(!prefs.getBoolean(PREF_SHOW_EFFECTS_SETTINGS, false))
			tb.setVisibility(View.GONE);
		
		// The current effect is read before the spinner is set up. It drives the first show and
		// hide pass below, independent of when the spinner reports its selection.
		int effect = PaintManager.special;
		Spinner effectSpinner = (Spinner) items.findViewById(R.id.effect_spinner);
		// Spinner positions are stored directly as PaintManager.special. Positions 0 to 3 are
		// none, blur, emboss and shadow, as the branches below show.
		ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter.createFromResource(activity, R.array.special_array, android.R.layout.simple_spinner_item);
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		effectSpinner.setAdapter(typeAdapter);
		effectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// All three effect groups are hidden first, so at most one group is visible after
				// the branch. Any other position leaves all of them hidden.
				hideBlurSettings(items);
				hideEmbossSettings(items);
				hideShadowSettings(items);
				PaintManager.special = position;
				PaintManager.create();
				BrushManager.create();
				Symmetry.init();
				strokeView.invalidate();
				if(position == 0){
					//none
				} else if (position == 1) {
					//blur
					showBlurSettings(items);
				} else if (position == 2) {
					//emboss
					showEmbossSettings(items);
				} else if (position == 3) {
					//shadow
					showShadowSettings(items);
				} 
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		// A spinner reports its selection later during layout, not inside setSelection. The rows
		// are therefore set directly here so they are right immediately.
		effectSpinner.setSelection(effect);
		hideBlurSettings(items);
		hideEmbossSettings(items);
		hideShadowSettings(items);
		if (effect == 0) {
			//none
		} else if (effect == 1) {
			//blur
			showBlurSettings(items);
		} else if (effect == 2) {
			//emboss
			showEmbossSettings(items);
		} else if (effect == 3) {
			//shadow
			showShadowSettings(items);
		} 
		// Controls for all three effects are wired whether shown or not. Changing the effect later
		// only changes row visibility and needs no new inflation.
		handleBlurSettings(items, strokeView);
		handleEmbossSettings(items, strokeView);
		handleShadowSettings(items, strokeView);
		container.addView(items);
	}
	
	/**
	 * The hide and show helpers only change row visibility. They must be given a view inflated
	 * from the effects layout, or findViewById returns null.
	 */
	private static void hideBlurSettings(View items) {
		
		items.findViewById(R.id.blur_spinner_row).setVisibility(View.GONE);
		items.findViewById(R.id.blur_radius_text_row).setVisibility(View.GONE);
		items.findViewById(R.id.blur_radius_seek_row).setVisibility(View.GONE);
		
	}
	
	private static void showBlurSettings(View items) {
		
		items.findViewById(R.id.blur_spinner_row).setVisibility(View.VISIBLE);
		items.findViewById(R.id.blur_radius_text_row).setVisibility(View.VISIBLE);
		items.findViewById(R.id.blur_radius_seek_row).setVisibility(View.VISIBLE);
		
	}
	
	private static void hideEmbossSettings(View items) {
		
		items.findViewById(R.id.emboss_light_text_row).setVisibility(View.GONE);
		items.findViewById(R.id.emboss_light_x_row).setVisibility(View.GONE);
		items.findViewById(R.id.emboss_light_y_row).setVisibility(View.GONE);
		items.findViewById(R.id.emboss_light_z_row).setVisibility(View.GONE);
		items.findViewById(R.id.emboss_ambience_text_row).setVisibility(View.GONE);
		items.findViewById(R.id.emboss_ambience_seek_row).setVisibility(View.GONE);
		items.findViewById(R.id.emboss_specularity_text_row).setVisibility(View.GONE);
		items.findViewById(R.id.emboss_specularity_seek_row).setVisibility(View.GONE);
		items.findViewById(R.id.emboss_radius_text_row).setVisibility(View.GONE);
		items.findViewById(R.id.emboss_radius_seek_row).setVisibility(View.GONE);
		
	}
	
	private static void showEmbossSettings(View items) {
		
		items.findViewById(R.id.emboss_light_text_row).setVisibility(View.VISIBLE);
		items.findViewById(R.id.emboss_light_x_row).setVisibility(View.VISIBLE);
		items.findViewById(R.id.emboss_light_y_row).setVisibility(View.VISIBLE);
		items.findViewById(R.id.emboss_light_z_row).setVisibility(View.VISIBLE);
		items.findViewById(R.id.emboss_ambience_text_row).setVisibility(View.VISIBLE);
		items.findViewById(R.id.emboss_ambience_seek_row).setVisibility(View.VISIBLE);
		items.findViewById(R.id.emboss_specularity_text_row).setVisibility(View.VISIBLE);
		items.findViewById(R.id.emboss_specularity_seek_row).setVisibility(View.VISIBLE);
		items.findViewById(R.id.emboss_radius_text_row).setVisibility(View.VISIBLE);
		items.findViewById(R.id.emboss_radius_seek_row).setVisibility(View.VISIBLE);
		
	}
	
	private static void hideShadowSettings(View items) {
		
		items.findViewById(R.id.shadow_color_row).setVisibility(View.GONE);
		items.findViewById(R.id.shadow_radius_text_row).setVisibility(View.GONE);
		items.findViewById(R.id.shadow_radius_seek_row).setVisibility(View.GONE);
		items.findViewById(R.id.shadow_dx_text_row).setVisibility(View.GONE);
		items.findViewById(R.id.shadow_dx_seek_row).setVisibility(View.GONE);
		items.findViewById(R.id.shadow_dy_text_row).setVisibility(View.GONE);
		items.findViewById(R.id.shadow_dy_seek_row).setVisibility(View.GONE);
		
	}
	
	private static void showShadowSettings(View items) {
		
		// Unlike the other shadow rows, the colour row stays hidden when the shadow group is
		// shown.
		items.findViewById(R.id.shadow_color_row).setVisibility(View.GONE);
		items.findViewById(R.id.shadow_radius_text_row).setVisibility(View.VISIBLE);
		items.findViewById(R.id.shadow_radius_seek_row).setVisibility(View.VISIBLE);
		items.findViewById(R.id.shadow_dx_text_row).setVisibility(View.VISIBLE);
		items.findViewById(R.id.shadow_dx_seek_row).setVisibility(View.VISIBLE);
		items.findViewById(R.id.shadow_dy_text_row).setVisibility(View.VISIBLE);
		items.findViewById(R.id.shadow_dy_seek_row).setVisibility(View.VISIBLE);
		
	}
	
	/**
	 * Sets up the blur type spinner and a radius bar. Each change rebuilds paint, brush and
	 * symmetry and redraws the preview.
	 */
	private static void handleBlurSettings(View items, final StrokePreview strokeView) {
		
		Spinner blurSpinner = (Spinner) items.findViewById(R.id.blur_spinner);
		ArrayAdapter<CharSequence> blurAdapter = ArrayAdapter.createFromResource(activity, R.array.blur_array, android.R.layout.simple_spinner_item);
		blurAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		blurSpinner.setAdapter(blurAdapter);
		blurSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner position is stored directly as the blur type index.
				PaintManager.blurType = position;
				PaintManager.create();
				BrushManager.create();
				Symmetry.init();
				strokeView.invalidate();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		blurSpinner.setSelection(PaintManager.blurType);

		final TextView blurVal = (TextView) items.findViewById(R.id.blur_radius_value);
		blurVal.setText(""+PaintManager.blurRadius);
		SeekBar blurSeek = (SeekBar) items.findViewById(R.id.seek_blur_radius);
		blurSeek.setBackgroundResource(R.drawable.slider);
		blurSeek.setProgressDrawable(activity.getResources().getDrawable(R.drawable.indent));
		blurSeek.setThumb(activity.getResources().getDrawable(R.drawable.knob));
		// Progress 0 to 19 maps to radius 1 to 20. For example, a radius of 5 sets progress 4.
		blurSeek.setMax(19);
		blurSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				PaintManager.blurRadius =  progress+1;
				PaintManager.create();
				BrushManager.create();
				Symmetry.init();
				strokeView.invalidate();
				blurVal.setText(""+(progress+1));
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		blurSeek.setProgress((int) (PaintManager.blurRadius-1));
		
	}
	
	/**
	 * Wires the emboss light direction (three bars), ambient, specular and blur radius. Each
	 * writes into PaintManager and rebuilds paint, brush and symmetry.
	 */
	private static void handleEmbossSettings(View items, final StrokePreview strokeView) {
		
		final TextView emDirVal = (TextView) items.findViewById(R.id.emboss_direction_value);
		float[] dir = PaintManager.embossDirection;
		// The label lists all three direction components, for example {0.5, 0.25, 1.0}.
		emDirVal.setText("{"+dir[0]+", "+dir[1]+", "+dir[2]+"}");
		SeekBar emXSeek = (SeekBar) items.findViewById(R.id.seek_emboss_x);
		emXSeek.setBackgroundResource(R.drawable.slider);
		emXSeek.setProgressDrawable(activity.getResources().getDrawable(R.drawable.indent));
		emXSeek.setThumb(activity.getResources().getDrawable(R.drawable.knob));
		emXSeek.setMax(100);
		emXSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Each direction bar runs 0 to 100 and maps to a component of 0.0 to 1.0. The
				// handler changes the shared embossDirection array in place.
				PaintManager.embossDirection[0] = progress/100f;
				float[] dir = PaintManager.embossDirection;
				emDirVal.setText("{"+dir[0]+", "+dir[1]+", "+dir[2]+"}");
				PaintManager.create();
				BrushManager.create();
				Symmetry.init();
				strokeView.invalidate();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		// The float is scaled by 100 and truncated, so 0.333 becomes progress 33 and can drift
		// slightly once the bar fires.
		emXSeek.setProgress((int) (PaintManager.embossDirection[0]*100));
		
		SeekBar emYSeek = (SeekBar) items.findViewById(R.id.seek_emboss_y);
		emYSeek.setBackgroundResource(R.drawable.slider);
		emYSeek.setProgressDrawable(activity.getResources().getDrawable(R.drawable.indent));
		emYSeek.setThumb(activity.getResources().getDrawable(R.drawable.knob));
		emYSeek.setMax(100);
		emYSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				PaintManager.embossDirection[1] = progress/100f;
				float[] dir = PaintManager.embossDirection;
				emDirVal.setText("{"+dir[0]+", "+dir[1]+", "+dir[2]+"}");
				PaintManager.create();
				BrushManager.create();
				Symmetry.init();
				strokeView.invalidate();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		emYSeek.setProgress((int) (PaintManager.embossDirection[1]*100));
		
		SeekBar emZSeek = (SeekBar) items.findViewById(R.id.seek_emboss_z);
		emZSeek.setBackgroundResource(R.drawable.slider);
		emZSeek.setProgressDrawable(activity.getResources().getDrawable(R.drawable.indent));
		emZSeek.setThumb(activity.getResources().getDrawable(R.drawable.knob));
		emZSeek.setMax(100);
		emZSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				PaintManager.embossDirection[2] = progress/100f;
				float[] dir = PaintManager.embossDirection;
				emDirVal.setText("{"+dir[0]+", "+dir[1]+", "+dir[2]+"}");
				PaintManager.create();
				BrushManager.create();
				Symmetry.init();
				strokeView.invalidate();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		emZSeek.setProgress((int) (PaintManager.embossDirection[2]*100));
		
		final TextView emAmbVal = (TextView) items.findViewById(R.id.emboss_ambient_value);
		emAmbVal.setText(PaintManager.embossAmbient+"");
		SeekBar emAmbSeek = (SeekBar) items.findViewById(R.id.seek_emboss_ambient);
		emAmbSeek.setBackgroundResource(R.drawable.slider);
		emAmbSeek.setProgressDrawable(activity.getResources().getDrawable(R.drawable.indent));
		emAmbSeek.setThumb(activity.getResources().getDrawable(R.drawable.knob));
		emAmbSeek.setMax(100);
		emAmbSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Ambient runs 0.0 to 1.0 in hundredths. For example, progress 40 gives 0.4.
				PaintManager.embossAmbient = progress/100f;
				emAmbVal.setText(progress/100f+"");
				PaintManager.create();
				BrushManager.create();
				Symmetry.init();
				strokeView.invalidate();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		emAmbSeek.setProgress((int) (PaintManager.embossAmbient*100));
		
		final TextView emSpecVal = (TextView) items.findViewById(R.id.emboss_specular_value);
		emSpecVal.setText(PaintManager.embossSpecular2+"");
		SeekBar emSpecSeek = (SeekBar) items.findViewById(R.id.seek_emboss_specular);
		emSpecSeek.setBackgroundResource(R.drawable.slider);
		emSpecSeek.setProgressDrawable(activity.getResources().getDrawable(R.drawable.indent));
		emSpecSeek.setThumb(activity.getResources().getDrawable(R.drawable.knob));
		emSpecSeek.setMax(100);
		emSpecSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Specular uses tenths, so progress 0 to 100 gives 0.0 to 10.0. For example,
				// progress 35 gives 3.5.
				PaintManager.embossSpecular = progress/10f;
				emSpecVal.setText(progress/10f+"");
				PaintManager.create();
				BrushManager.create();
				Symmetry.init();
				strokeView.invalidate();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		emSpecSeek.setProgress((int) (PaintManager.embossSpecular*10));
		
		final TextView emBlurVal = (TextView) items.findViewById(R.id.emboss_blur_value);
		emBlurVal.setText(PaintManager.embossBlurRadius2+"");
		SeekBar emBlurSeek = (SeekBar) items.findViewById(R.id.seek_emboss_blur);
		emBlurSeek.setBackgroundResource(R.drawable.slider);
		emBlurSeek.setProgressDrawable(activity.getResources().getDrawable(R.drawable.indent));
		emBlurSeek.setThumb(activity.getResources().getDrawable(R.drawable.knob));
		emBlurSeek.setMax(19);
		emBlurSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 0 to 19 maps to an emboss blur radius of 1 to 20.
				PaintManager.embossBlurRadius = 1+progress;
				emBlurVal.setText((progress+1)+"");
				PaintManager.create();
				BrushManager.create();
				Symmetry.init();
				strokeView.invalidate();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		emBlurSeek.setProgress((int) (PaintManager.embossBlurRadius-1));
		
	}
	
	/**
	 * Wires the shadow radius and the x and y offsets. Each change rebuilds paint, brush and
	 * symmetry and redraws the preview.
	 */
	private static void handleShadowSettings(View items, final StrokePreview strokeView) {
		
		final TextView shBlurVal = (TextView) items.findViewById(R.id.shadow_radius_value);
		shBlurVal.setText(PaintManager.shadowRadius2+"");
		SeekBar shBlurSeek = (SeekBar) items.findViewById(R.id.seek_shadow_radius);
		shBlurSeek.setBackgroundResource(R.drawable.slider);
		shBlurSeek.setProgressDrawable(activity.getResources().getDrawable(R.drawable.indent));
		shBlurSeek.setThumb(activity.getResources().getDrawable(R.drawable.knob));
		shBlurSeek.setMax(19);
		shBlurSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 0 to 19 maps to shadow radius 1 to 20.
				PaintManager.shadowRadius = 1+progress;
				shBlurVal.setText((progress+1)+"");
				PaintManager.create();
				BrushManager.create();
				Symmetry.init();
				strokeView.invalidate();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		// The cast binds before the subtraction, so the radius is truncated first and then reduced
		// by 1.
		shBlurSeek.setProgress((int) PaintManager.shadowRadius-1);
		
		final TextView shDXVal = (TextView) items.findViewById(R.id.shadow_dx_value);
		shDXVal.setText(PaintManager.shadowDX+"");
		SeekBar shDXSeek = (SeekBar) items.findViewById(R.id.seek_shadow_dx);
		shDXSeek.setBackgroundResource(R.drawable.slider);
		shDXSeek.setProgressDrawable(activity.getResources().getDrawable(R.drawable.indent));
		shDXSeek.setThumb(activity.getResources().getDrawable(R.drawable.knob));
		shDXSeek.setMax(20);
		shDXSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The offset bars run 0 to 20 and are shifted by 10, giving offsets from -10 to
				// 10. For example, progress 7 gives -3.
				PaintManager.shadowDX = progress-10;
				shDXVal.setText(((progress-10)+""));
				PaintManager.create();
				BrushManager.create();
				Symmetry.init();
				strokeView.invalidate();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		// The inverse of the shift in the handler: an offset of -3 sets progress 7.
		shDXSeek.setProgress((int) PaintManager.shadowDX+10);
		
		final TextView shDYVal = (TextView) items.findViewById(R.id.shadow_dy_value);
		shDYVal.setText(PaintManager.shadowDY+"");
		SeekBar shDYSeek = (SeekBar) items.findViewById(R.id.seek_shadow_dy);
		shDYSeek.setBackgroundResource(R.drawable.slider);
		shDYSeek.setProgressDrawable(activity.getResources().getDrawable(R.drawable.indent));
		shDYSeek.setThumb(activity.getResources().getDrawable(R.drawable.knob));
		shDYSeek.setMax(20);
		shDYSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				PaintManager.shadowDY = progress-10;
				shDYVal.setText(((progress-10)+""));
				PaintManager.create();
				BrushManager.create();
				Symmetry.init();
				strokeView.invalidate();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		shDYSeek.setProgress((int) PaintManager.shadowDY+10);
		
	}
 	
	/**
	 * Adds the collapsible cursor section: fat finger, lazy finger, tangent guide and crosshairs.
	 * Its controls only set static flags and values, and unlike the other sections they do not
	 * rebuild paint or brush.
	 */
	private static void addCursorSettings(ViewGroup container) {
 		
		View items = activity.getLayoutInflater().inflate(R.layout.cursor_settings, null);
		
		final TableLayout tb = (TableLayout) items.findViewById(R.id.cursor_settings_table);
		
		ViewGroup cursorSettingsHeader = (ViewGroup) items.findViewById(R.id.cursor_settings_header);
		
		cursorSettingsHeader.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				
				if(tb.getVisibility() == View.GONE){
					tb.setVisibility(View.VISIBLE);
					prefs.edit().putBoolean(PREF_SHOW_CURSOR_SETTINGS, true).commit();
				}
				else{
					tb.setVisibility(View.GONE);
					prefs.edit().putBoolean(PREF_SHOW_CURSOR_SETTINGS, false).commit();
				}
				
			}
		});
		
		if(!prefs.getBoolean(PREF_SHOW_CURSOR_SETTINGS, false))
			tb.setVisibility(View.GONE);
		
		final TableRow fatDesc = (TableRow) items.findViewById(R.id.fat_desc);
		final TableRow fatTextRow = (TableRow) items.findViewById(R.id.fat_text_row);
		final TableRow fatTextRow2 = (TableRow) items.findViewById(R.id.fat_text_row2);
		final TableRow fatSeekRow = (TableRow) items.findViewById(R.id.fat_seek_row);
		final TableRow fatSeekRow2 = (TableRow) items.findViewById(R.id.fat_seek_row2);
		ToggleButton fatToggle = (ToggleButton) items.findViewById(R.id.fat_toggle);
		fatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// Turning fat finger on or off also shows or hides its description and both bar
				// rows.
				FatFinger.active = isChecked;
				
				if (FatFinger.active) {
					fatDesc.setVisibility(View.VISIBLE);
					fatTextRow.setVisibility(View.VISIBLE);
					fatTextRow2.setVisibility(View.VISIBLE);
					fatSeekRow.setVisibility(View.VISIBLE);
					fatSeekRow2.setVisibility(View.VISIBLE);
				} else {
					fatDesc.setVisibility(View.GONE);
					fatTextRow.setVisibility(View.GONE);
					fatTextRow2.setVisibility(View.GONE);
					fatSeekRow.setVisibility(View.GONE);
					fatSeekRow2.setVisibility(View.GONE);
				}
				
			}
		});
		
		// Fires the listener only when the state changes. If the toggle already matches, the fat
		// rows keep their inflated visibility.
		fatToggle.setChecked(FatFinger.active);

		final TextView fatSeekVal = (TextView) items.findViewById(R.id.fatmag_value);
		fatSeekVal.setText(FatFinger.fatMag+"px");
		SeekBar fatSeek = (SeekBar) items.findViewById(R.id.fat_seek);
		fatSeek.setMax(200);
		fatSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress 0 to 200 maps to fatMag 50 to 250 px. For example, fatMag 120 sets
				// progress 70.
				FatFinger.fatMag = progress + 50;
				fatSeekVal.setText(FatFinger.fatMag+"px");
			}
		});
		fatSeek.setProgress(FatFinger.fatMag -50);
		
		final TextView fatSeekVal2 = (TextView) items.findViewById(R.id.fatang_value);
		fatSeekVal2.setText(FatFinger.angleOffset+"");
		SeekBar fatSeek2 = (SeekBar) items.findViewById(R.id.fat_seek2);
		// The angle offset bar covers 0 to 359 and is stored without conversion.
		fatSeek2.setMax(359);
		fatSeek2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				FatFinger.angleOffset = progress;
				fatSeekVal2.setText(FatFinger.angleOffset+"");
			}
		});
		fatSeek2.setProgress(FatFinger.angleOffset);
		
		final TableRow lazyDesc = (TableRow) items.findViewById(R.id.lazy_desc);
		final TableRow lazyTextRow = (TableRow) items.findViewById(R.id.lazy_text_row);
		final TableRow lazySeekRow = (TableRow) items.findViewById(R.id.lazy_seek_row);
		ToggleButton lazyToggle = (ToggleButton) items.findViewById(R.id.lazy_toggle);
		lazyToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// As with fat finger, this toggle also shows or hides the lazy description and
				// slider rows.
				LazyFinger.active = isChecked;
				
				if (LazyFinger.active) {
					lazyDesc.setVisibility(View.VISIBLE);
					lazyTextRow.setVisibility(View.VISIBLE);
					lazySeekRow.setVisibility(View.VISIBLE);
				} else {
					lazyDesc.setVisibility(View.GONE);
					lazyTextRow.setVisibility(View.GONE);
					lazySeekRow.setVisibility(View.GONE);
				}
				
			}
		});
		
		lazyToggle.setChecked(LazyFinger.active);
		

		final TextView lazySeekVal = (TextView) items.findViewById(R.id.lazy_value);
		lazySeekVal.setText(LazyFinger.radius+"px");
		SeekBar lazySeek = (SeekBar) items.findViewById(R.id.lazy_seek);
		// The lazy radius runs 0 to 100 px and is stored directly, so 0 is allowed.
		lazySeek.setMax(100);
		lazySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				LazyFinger.radius = progress;
				lazySeekVal.setText(LazyFinger.radius+"px");
			}
		});
		lazySeek.setProgress(LazyFinger.radius);
		
		ToggleButton tangentToggle = (ToggleButton) items.findViewById(R.id.tangent_toggle);
		tangentToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// Only sets the flag; nothing else in this panel changes.
				TangentGuide.active = isChecked;
				
			}
		});
		
		tangentToggle.setChecked(TangentGuide.active);
		
		ToggleButton crosshairsToggle = (ToggleButton) items.findViewById(R.id.crosshairs_toggle);
		crosshairsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// Sets the crosshairs flag on TangentGuide independently of whether the tangent
				// guide is active.
				TangentGuide.crosshairs = isChecked;
				
			}
		});
		
		crosshairsToggle.setChecked(TangentGuide.crosshairs);
		
		container.addView(items);
		
	}
	
}
