/*
 * Stamps a shape path over and over along the user's stroke, either just moved to each spot or
 * also turned to follow the stroke's direction. load reads the spread, roll type and elastic flag,
 * then calls init, which scales the shape so its width matches the brush size and sets the stamp
 * spacing; transform redoes that scaling from the unscaled source shape. Touch events collect
 * points into the base path, and onMove and onUp rebuild the stamped output in myPath, which draw
 * paints. onUp hands the result to getStroke before destroy clears the shared buffers. setupDialog
 * adds spread, roll type and elastic controls that save and rebuild the brush on change.
 */
package com.dalvetec.design.brushes;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalvetec.design.Attributes;
import com.dalvetec.design.BrushManager;
import com.dalvetec.design.Camera;
import com.dalvetec.design.Container;
import com.dalvetec.design.PaintManager;
import com.dalvetec.design.PathManager;
import com.dalvetec.design.PathTracer;
import com.dalvetec.design.Pressure;
import com.dalvetec.design.Stroke;
import com.dalvetec.design.Style;
import com.dalvetec.design.views.StrokePreview;
import com.dalvetec.id.R;
import com.dalvetec.infinitestudio.Strings;

import custom.utils.Point;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class Roller extends Brush {
	
	/**
	 * Preference base names; save and load append "_PRESET_" and the preset, so each preset keeps
	 * its own spread, roll type and elastic values.
	 */
	public static final String PREF_ROLLER_SPREAD = "PREF_ROLLER_SPREAD";
	public static final float DEFAULT_ROLLER_SPREAD = 10;
	public static final String PREF_ROLLER_ROLL_TYPE = "PREF_ROLLER_ROLL_TYPE";
	public static final int DEFAULT_ROLL_TYPE = 1;
	public static final String PREF_ROLLER_ELASTIC = "PREF_ROLLER_ELASTIC";
	public static final boolean DEFAULT_ROLLER_ELASTIC = false;
	/**
	 * Copied into PREF_KEY before the base save and load, so the shared brush settings are stored
	 * under the roller's own key.
	 */
	public static final String _PREF_KEY = "ROLLER";
	
	Warp morpher;
	
	/**
	 * One entry per collected point, filled in step with points by onDown and onMove, plus one
	 * more in onUp; destroy clears it.
	 */
	List<Float> pressures = new LinkedList<Float>();
	/**
	 * Stamped output, rebuilt on every move and on release; draw paints it and getStroke copies it
	 * into the stroke.
	 */
	private PathTracer myPath = new PathTracer();
	/**
	 * Shape scaled to the brush size; each stamp starts as a fresh copy of it.
	 */
	private PathTracer rollPath = new PathTracer();
	
	/**
	 * Roll types; TRANSLATE and ROTATE are also the two spinner positions in setupDialog.
	 */
	public static final int TRANSLATE = 0;
	/**
	 * When set, odd-numbered stamps are mirrored left to right (flipV: top to bottom) before
	 * placing, so mirrored and plain copies alternate.
	 */
	boolean flipH;
	boolean flipV;
	public static final int ROTATE = 1;
	public static final int MORPH = 2;
	
	/**
	 * Distance along the stroke between stamps: the scaled shape height times advance.
	 */
	private float phase;
	/**
	 * Spread factor; the slider sets it between 0.05 and 5.0.
	 */
	private float advance;
	private int rollStyle;
	public static boolean morph = false;
	/**
	 * Unscaled source shape, held by reference; transform and copy start from it, so repeated
	 * scaling does not compound.
	 */
	private PathTracer origPath;
	
	private int prevStyle;
	private float prevPhase;
	
	private boolean prevElastic;
	
	/**
	 * The caller's path object is kept as origPath rather than copied, so later changes to it show
	 * up on the next transform or copy.
	 */
	public Roller(PathTracer rollPath, Style style, float advance, int rollStyle, boolean elastic) {
		super();
		this.type = 12;
		// Morph is not offered; fall back to rotating along the path
		if(rollStyle == MORPH) rollStyle = ROTATE;
		if(rollStyle == MORPH) {
			Style s = new Style();
			s.set(style);
			s.setSize(style.size / 2f);
			morpher = new Warp(rollPath, s);
		}
		this.elastic = elastic;
		smooth = true;
		this.style = style;
		// A null shape becomes an empty path, and origPath then refers to that empty path.
		if(rollPath == null) rollPath = new PathTracer();
		this.rollPath.set(rollPath);
		this.advance = advance;
		this.rollStyle = rollStyle;
		if(rollStyle == MORPH) morph = true; else morph = false;
		this.origPath = rollPath;
		
		// Cursor paint for drawCursor: a thin dark-gray outline with round ends and a light
		// shadow.
		cursor.setColor(Color.DKGRAY);
		cursor.setDither(true);
		cursor.setStrokeJoin(Paint.Join.ROUND);
		cursor.setStrokeCap(Paint.Cap.ROUND);
		cursor.setStrokeWidth(1);
		cursor.setShadowLayer(1, 1, 1, Color.LTGRAY);
		
		this.rollPath.set(origPath);
		
	}
	
	/**
	 * Needs style.size and advance already set, so load calls it last. Worked: a shape 20 wide and
	 * 10 tall with size 50 gives mul 2.5 and width 25. With advance 1, phase is 25.
	 */
	private void init() {
		RectF rect = new RectF();
		rollPath.computeBounds(rect, true);
		float mul = style.size/rect.width();
		Matrix m = new Matrix();
		m.setScale(mul, mul);
		rollPath.transform(m);
		phase = rect.height() * mul * advance;
		width = rect.height() * mul;
	}
	
	/**
	 * Scaled shape height; the first stamp sits half of it in from the start of the stroke.
	 */
	float width = 0;
	/**
	 * When true, the spacing is stretched so the stamps fill the whole stroke length instead of
	 * keeping the fixed phase.
	 */
	boolean elastic = true;
	
	@Override
	public void onDown(float x, float y) {
		prevX = x;
		prevY = y;
		path.moveTo(prevX, prevY);
		attributes.style.set(style);
		points.add(new Point(x, y));
		pressures.add(Pressure.pressure);
	}

	@Override
	public void onMove(float x, float y) {
		points.add(new Point(x, y));
		pressures.add(Pressure.pressure);
		// With smoothing the whole path is rebuilt from all points, so the measure below sees the
		// full stroke.
		if(smooth) cubicSmooth(points, path); else path.lineTo(x, y);
		PathTracer temp = new PathTracer();
		PathTracer rollTemp = new PathTracer();
		rollTemp.set(rollPath);
		PathMeasure m = new PathMeasure(path, false);
		Matrix matrix = new Matrix();
		float length = m.getLength();
		// Worked: length 110, width 25 and phase 25 give (int)((110 - 12) / 25) + 1 = 4 stamps.
		// Elastic spacing is then 110 / 4 = 27.5, placing stamps at 12.5, 40, 67.5 and 95; fixed
		// spacing keeps 25.
		int times = (int) ((length-(int)(width / 2f)) / phase) + 1;
		float newPhase;
		if(elastic) newPhase = length / (float) times;
		else newPhase = phase;
		
		switch(rollStyle) {
		case TRANSLATE:
			for(int i = 0; i < times; i++) {
				
				// Reset from the scaled shape on each pass, since transform changes rollTemp in
				// place.
				rollTemp.set(rollPath);
				// Odd stamps only, so mirrored and plain copies alternate.
				if(i%2 == 1) {
					if(flipH) {
						Matrix fh = new Matrix();
						fh.setScale(-1, 1);
						rollTemp.transform(fh);
					}
					if(flipV) {
						Matrix fv = new Matrix();
						fv.setScale(1, -1);
						rollTemp.transform(fv);
					}
				}
				
				// Position only: the stamp moves to that point on the path but keeps its upright
				// orientation.
				m.getMatrix(width / 2f + (float) i * newPhase, matrix, PathMeasure.POSITION_MATRIX_FLAG);
				rollTemp.transform(matrix);
				
				temp.addPath(rollTemp);
				
			}
			break;
		case ROTATE:
			for(int i = 0; i < times; i++) {
				
				rollTemp.set(rollPath);
				if(i%2 == 1) {
					if(flipH) {
						Matrix fh = new Matrix();
						fh.setScale(-1, 1);
						rollTemp.transform(fh);
					}
					if(flipV) {
						Matrix fv = new Matrix();
						fv.setScale(1, -1);
						rollTemp.transform(fv);
					}
				}
				
				// The tangent flag also turns the stamp to follow the path's direction at that
				// distance.
				m.getMatrix(width / 2f + (float) i * newPhase, matrix, PathMeasure.POSITION_MATRIX_FLAG | PathMeasure.TANGENT_MATRIX_FLAG);
				rollTemp.transform(matrix);
				
				temp.addPath(rollTemp);
				
			}
			break;
		case MORPH:
			for(int i = 0; i < times; i++) {
				rollTemp.set(rollPath);
				PathTracer seg = new PathTracer();
				// Takes the slice of stroke one width long, centred on the stamp's spot, and lets
				// the warp bend the shape along it.
				m.getSegment(width / 2f + (float) i * newPhase - width / 2f, width / 2f + (float) i * newPhase + width / 2f, seg, true);
				morpher.path = seg;
				morpher.warp();
				temp.addPath(morpher.temp);
			}
			break;
		}
		// Replaces the previous preview with the stamps for the whole stroke so far.
		myPath.set(temp);
		prevX = x;
		prevY = y;
	}
	
	@Override
	public Stroke onUp() {
		// Point reduction runs only on release and before the final smoothing, so the live preview
		// uses the raw points.
		if(simplify) {
			points = simplifyDP2(points, smoothTolerance);
		}
		// Same stamping as onMove, now on the final path, so the stroke matches the last preview
		// apart from any simplification.
		if(smooth) cubicSmooth(points, path);
		PathTracer temp = new PathTracer();
		PathTracer rollTemp = new PathTracer();
		rollTemp.set(rollPath);
		PathMeasure m = new PathMeasure(path, false);
		Matrix matrix = new Matrix();
		float length = m.getLength();
		int times = (int) ((length-(int)(width / 2f)) / phase) + 1;
		float newPhase;
		if(elastic) newPhase = length / (float) times;
		else newPhase = phase;
		
		switch(rollStyle) {
		case TRANSLATE:
			for(int i = 0; i < times; i++) {
				
				rollTemp.set(rollPath);
				if(i%2 == 1) {
					if(flipH) {
						Matrix fh = new Matrix();
						fh.setScale(-1, 1);
						rollTemp.transform(fh);
					}
					if(flipV) {
						Matrix fv = new Matrix();
						fv.setScale(1, -1);
						rollTemp.transform(fv);
					}
				}
				
				m.getMatrix((float) i * newPhase + width / 2f, matrix, PathMeasure.POSITION_MATRIX_FLAG);
				rollTemp.transform(matrix);
				
				temp.addPath(rollTemp);
				
			}
			break;
		case ROTATE:
			for(int i = 0; i < times; i++) {
				
				rollTemp.set(rollPath);
				if(i%2 == 1) {
					if(flipH) {
						Matrix fh = new Matrix();
						fh.setScale(-1, 1);
						rollTemp.transform(fh);
					}
					if(flipV) {
						Matrix fv = new Matrix();
						fv.setScale(1, -1);
						rollTemp.transform(fv);
					}
				}
				
				m.getMatrix((float) i * newPhase + width / 2f, matrix, PathMeasure.POSITION_MATRIX_FLAG | PathMeasure.TANGENT_MATRIX_FLAG);
				rollTemp.transform(matrix);
				
				temp.addPath(rollTemp);
				
			}
			break;
		case MORPH:
			for(int i = 0; i < times; i++) {
				rollTemp.set(rollPath);
				PathTracer seg = new PathTracer();
				m.getSegment((float) i * newPhase + width / 2f - width / 2f, (float) i * newPhase + width / 2f + width / 2f, seg, true);
				morpher.path = seg;
				morpher.warp();
				temp.addPath(morpher.temp);
			}
			break;
		}
		myPath.set(temp);
		
		pressures.add(Pressure.pressure);
		
		Stroke stroke = null;
		// With no drawn segments the result is null. getStroke must run here, before destroy
		// clears myPath, points and attributes.
		if(!path.isEmpty()) {	
			style.clearShadowLayer();
			stroke = getStroke();
		}
		// Resets the buffers so the next onDown starts from nothing.
		destroy();
		return stroke;
	}
	
	@Override
	public void onMultiDown(float x1, float y1, float x2, float y2) {
		// A second finger cancels the stroke in progress and hands the gesture to Hand.
		destroy();
		Hand.onMultiDown(x1, y1, x2, y2);
	}
	
	@Override
	public void onMultiMove(float x1, float y1, float x2, float y2) {
		Hand.onMultiMove(x1, y1, x2, y2);
	}
	
	@Override
	public void onMultiUp() {
		Hand.onMultiUp();
	}
	
	@Override
	public void draw(Canvas canvas) {
		// Paints the live stamped preview; finished strokes go through redraw instead.
		style.drawPath(canvas, myPath);
	}

	@Override
	public Brush copy() {
		Style s = new Style();
		s.set(style);
		return new Roller(origPath, s, advance, rollStyle, elastic);
	}

	@Override
	public void destroy() {
		pressures.clear();
		myPath.rewind();
		points.clear();
		path.rewind();
		attributes.reset();
	}

	/**
	 * Paints the stored stamped path as it is; the stamps are not rebuilt from points.
	 */
	@Override
	public void redraw(Canvas canvas, Attributes attributes) {
		attributes.style.drawPath(canvas, attributes.path);
	}

	/**
	 * Maps the screen-space output into canvas space: the path through Camera's reverse matrix and
	 * the style scaled by 1 / BrushManager.sizeMul. The stamped path is copied first, so destroy's
	 * rewind of myPath leaves the stroke intact.
	 */
	@Override
	public Stroke getStroke() {
		List<Point> tPoints = new LinkedList<Point>();
		for(Point p : points) {
			Point pt = new Point(p.x, p.y);
			pt.transform(Camera.getReverseMatrix());
			tPoints.add(pt);
		}
		Attributes attributes = this.attributes.copy();
		PathTracer path = new PathTracer();
		path.set(myPath);
		attributes.style.transform(1f / BrushManager.sizeMul);
		attributes.path = Camera.applyReverseMatrix(path);
		return new Stroke(this.copy(), attributes);
	}

	@Override
	public void drawCursor(Canvas canvas, float x, float y) {
		// Radius is half the brush size, scaled by the current pressure.
		canvas.drawCircle(x, y, size / 2f * Pressure.pressure, cursor);
	}
	
	/**
	 * 12 matches the type set in the constructor and the first token that save writes.
	 */
	public String toString() {
		return "12";
	}
	
	/**
	 * Replaces the stamped output directly; no stamps are rebuilt.
	 */
	public void createFromString(String s) {
		myPath = PathTracer.createPathFromString(s);
	}
	
	/**
	 * Writes the type number, two "b" separators and then the stored canvas-space path.
	 */
	public void save(BufferedWriter buf, Attributes attrs) throws IOException {
		buf.write(Integer.toString(12));
		buf.write("b");
		buf.write("b");
		attrs.path.save(buf);
	}
	
	/**
	 * Rebuilds the scaled shape from origPath with the same math as init, so repeated transforms
	 * do not compound. A Warp is rebuilt only for the MORPH type.
	 */
	public void transform(Matrix matrix) {
		super.transform(matrix);
		rollPath.set(origPath);
		RectF rect = new RectF();
		rollPath.computeBounds(rect, true);
		float mul = style.size / rect.width();
		Matrix m = new Matrix();
		m.setScale(mul, mul);
		rollPath.transform(m);
		phase = rect.height() * mul * advance;
		if(rollStyle == MORPH) {
			morpher = new Warp(rollPath, style);
		}
		width = rect.height() * mul;
	}

	/**
	 * Inserts four rows at the top of the attributes table, in this order: spread label and value,
	 * spread slider, roll type, elastic. Each control change runs the same steps: make this the
	 * current brush, save it and rebuild it.
	 */
	@Override
	public void setupDialog(final View brushDialog, final StrokePreview strokeView) {
		PreferenceManager.getDefaultSharedPreferences(brushDialog.getContext());
		TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		// Lets the slider span both columns.
		params.span = 2;
		
		TableLayout tb = (TableLayout) brushDialog.findViewById(R.id.brush_attributes_table);
		
		int rowCount = 0;
		
		TableRow row2 = new TableRow(brushDialog.getContext());

		final TextView spreadText = new TextView(brushDialog.getContext());
		spreadText.setTextSize(TypedValue.COMPLEX_UNIT_PT, 6);
		spreadText.setText("Spread");
		row2.addView(spreadText);
		
		final TextView spreadValue = new TextView(brushDialog.getContext());
		spreadValue.setTextSize(TypedValue.COMPLEX_UNIT_PT, 6);
		spreadValue.setText("0");
		spreadValue.setGravity(Gravity.RIGHT);
		
		row2.addView(spreadValue);
		
		tb.addView(row2, rowCount++);
	
		TableRow row3 = new TableRow(brushDialog.getContext());
		
		SeekBar spread = new SeekBar(brushDialog.getContext());
		spread.setBackgroundResource(R.drawable.slider);
		spread.setProgressDrawable(Container.res.getDrawable(R.drawable.indent));
		spread.setThumb(Container.res.getDrawable(R.drawable.knob));
		spread.setMax(99);
		spread.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		        // Maps progress 0–99 to advance 0.05–5.0 and shows it times five; progress 19
		        // gives advance 1.0, shown as 5. Changes made in code leave advance unchanged and
		        // only refresh the label.
		        if(fromUser) advance = (progress + 1) / 20f;
		        spreadValue.setText((int) (advance * 5) + "");
		        strokeView.invalidate();
		    }
		    public void onStartTrackingTouch(SeekBar seekBar) {
		    }
		    public void onStopTrackingTouch(SeekBar seekBar) {
		    	// Settings are saved only when the drag ends, not on every step.
		    	BrushManager.brush = Roller.this;
		    	PaintManager.create();
		    	BrushManager.saveBrushSettings(BrushManager.type);
		    	BrushManager.create();
		    	Symmetry.init();
		    }
		});
		
		// Inverse of the mapping above: advance 1.0 gives progress 19. The default of 10 gives
		// 199, beyond the slider's maximum of 99.
		spread.setProgress(Math.round(advance * 20 - 1));
	
		row3.addView(spread, params);
		
		tb.addView(row3, rowCount++);
	
		TableRow row1 = new TableRow(brushDialog.getContext());

		TextView rollText = new TextView(brushDialog.getContext());
		rollText.setText("Roll Type");
		rollText.setTextSize(TypedValue.COMPLEX_UNIT_PT, 6);
		row1.addView(rollText);
		
		Spinner rollTypes = new Spinner(brushDialog.getContext());
		String rolls[] = { "Fixed", "Tangent" };
		ArrayAdapter<CharSequence> rollAdapter = new ArrayAdapter<CharSequence>(brushDialog.getContext(), 
				android.R.layout.simple_spinner_item, rolls);
		rollAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		rollTypes.setAdapter(rollAdapter);
		rollTypes.setSelection(rollStyle);
		rollTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Spinner positions 0 and 1 equal TRANSLATE and ROTATE.
				rollStyle = position;
				if(rollStyle == MORPH) {
					final ProgressDialog progressBar = new ProgressDialog(brushDialog.getContext());
			    	progressBar.setCancelable(false);
			    	progressBar.setMessage("Preparing...");
			    	progressBar.setIndeterminate(true);
			    	progressBar.show();
			    	// Runs on a separate thread behind a progress dialog that cannot be cancelled,
			    	// and dismisses it when done.
			    	Runnable runner = new Runnable() {
			    		@Override
			    		public void run() {
			    			PathManager.prepareWarp(path, 5);
					    	BrushManager.brush = Roller.this;
					    	PaintManager.create();
					    	BrushManager.saveBrushSettings(BrushManager.type);
					    	BrushManager.create();
					    	Symmetry.init();
			    			progressBar.dismiss();
			    		}
			    	};
			    	Thread thread = new Thread(runner);
			    	thread.start();
				} else {
		        	BrushManager.brush = Roller.this;
		        	PaintManager.create();
		        	BrushManager.saveBrushSettings(BrushManager.type);
		        	BrushManager.create();
		        	Symmetry.init();
		        	strokeView.invalidate();
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {}
	    });
		row1.addView(rollTypes);
		
		tb.addView(row1, rowCount++);
	
		TableRow row6 = new TableRow(brushDialog.getContext());

		TextView elasticText = new TextView(brushDialog.getContext());
		elasticText.setTextSize(TypedValue.COMPLEX_UNIT_PT, 6);
		elasticText.setText("Elastic");
		row6.addView(elasticText);
		
		ToggleButton elasticToggle = new ToggleButton(brushDialog.getContext());
		elasticToggle.setTextOn(Strings.get(R.string.on));
		elasticToggle.setTextOff(Strings.get(R.string.off));
		elasticToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				elastic = isChecked;
		        BrushManager.brush = Roller.this;
		    	PaintManager.create();
		    	BrushManager.saveBrushSettings(BrushManager.type);
		    	BrushManager.create();
		    	Symmetry.init();
		        strokeView.invalidate();
			}
		});
		// Set after the listener is attached, so a stored true value runs the listener once and
		// re-saves the brush.
		elasticToggle.setChecked(elastic);
		
		row6.addView(elasticToggle);
		
		tb.addView(row6, rowCount++);
	}
	
	@Override
	public void save(SharedPreferences prefs) {
		// Must be set before the base save so the shared settings land under the roller's key.
		PREF_KEY = _PREF_KEY;
		super.save(prefs);
		
		SharedPreferences.Editor edit = prefs.edit();
		
		edit.putFloat(PREF_ROLLER_SPREAD + "_PRESET_" + preset, advance);
		edit.putInt(PREF_ROLLER_ROLL_TYPE + "_PRESET_" + preset, rollStyle);
		edit.putBoolean(PREF_ROLLER_ELASTIC + "_PRESET_" + preset, elastic);
		
		edit.commit();
	}

	@Override
	public void load(SharedPreferences prefs) {
		PREF_KEY = _PREF_KEY;
		// Roller defaults for the base load, set before it reads the shared settings.
		DEFAULT_SIZE = 50f;
		DEFAULT_OPACITY = 255;
		super.load(prefs);

		advance = prefs.getFloat(PREF_ROLLER_SPREAD + "_PRESET_" + preset, DEFAULT_ROLLER_SPREAD);
		rollStyle = prefs.getInt(PREF_ROLLER_ROLL_TYPE + "_PRESET_" + preset, DEFAULT_ROLL_TYPE);
		elastic = prefs.getBoolean(PREF_ROLLER_ELASTIC + "_PRESET_" + preset, DEFAULT_ROLLER_ELASTIC);
		
		// Scales the shape only after style and advance are loaded, since init reads both.
		init();
	}

}
