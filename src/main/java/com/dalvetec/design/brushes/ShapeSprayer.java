/*
 * Sprays copies of a particle shape along the finger's path. Each touch point is recorded and the
 * path is smoothed. Evenly spaced positions along it each get a number of scaled, rotated and
 * scattered copies of the particle, all gathered into one path that is drawn live and saved as the
 * stroke. The particle is kept twice, unscaled and scaled to the paint width, and the scaled copy
 * is rebuilt whenever the brush is transformed. A stroke runs onDown, then onMove repeatedly, then
 * onUp, with destroy clearing per-stroke state at both ends; setupDialog edits the spray settings
 * and save and load persist them per preset.
 */
package com.dalvetec.design.brushes;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

import com.dalvetec.design.Attributes;
import com.dalvetec.design.BrushManager;
import com.dalvetec.design.Camera;
import com.dalvetec.design.Container;
import com.dalvetec.design.PaintManager;
import com.dalvetec.design.PathTracer;
import com.dalvetec.design.Pressure;
import com.dalvetec.design.Stroke;
import com.dalvetec.design.Style;
import com.dalvetec.design.TouchEvent;
import com.dalvetec.design.views.StrokePreview;
import com.dalvetec.id.R;
import com.dalvetec.infinitestudio.interpolators.Interpolator;
import com.dalvetec.infinitestudio.interpolators.LinearInterpolator;

import custom.utils.Debugger;
import custom.utils.Line;
import custom.utils.Point;
import custom.utils.UsefulMethods;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class ShapeSprayer extends Brush {
	int drawCount;
	private float prevJitter;
	private int prevParticles;
	private float prevRotate;
	private float prevSize;
	private float prevSpread;
	/**
	 * Holds the pressure at each touch event, plus one more sample added in onUp; destroy clears
	 * it.
	 */
	public List<Float> pressures = new LinkedList<Float>();

	/**
	 * Rotation modes for each particle; their order matches the spinner entries in setupDialog,
	 * whose position is stored directly as rotateType.
	 */
	public static final int FIXED = 0;
	public static final int TANGENT = 1;
	public static final int RANDOM = 2;
	public static final int BURST = 3;

	/**
	 * Key prefixes; save and load append the brush key, "_PRESET_" and the preset number, e.g.
	 * PREF_DEFAULT_SPRAY_SIZE_SHAPE_SPRAYER_PRESET_2.
	 */
	public static final String PREF_DEFAULT_SPRAY_SPREAD_ = "PREF_DEFAULT_SPRAY_SPREAD_";
	public static final String PREF_DEFAULT_SPRAY_ROLL_ = "PREF_DEFAULT_SPRAY_ROLL_";
	public static final String PREF_DEFAULT_SPRAY_SIZE_ = "PREF_DEFAULT_SPRAY_SIZE_";
	public static final String PREF_DEFAULT_SPRAY_SIZE_JITTER_ = "PREF_DEFAULT_SPRAY_SIZE_JITTER_";
	
	public static final String _PREF_KEY = "SHAPE_SPRAYER";
	
	/**
	 * Spacing factor: onMove samples the path every baseSpread*50 units, so 0.5 gives a sprayed
	 * position every 25 units.
	 */
	float baseSpread = 0.5f;
	/**
	 * Diameter of the scatter disc around each sample; onMove places particles up to half of it
	 * away from the path.
	 */
	protected float spraySize = 50.0f;
	/**
	 * Fallbacks used by load when a preset has no stored value.
	 */
	public int DEFAULT_SPRAY_ROLL = RANDOM;
	public float DEFAULT_SPRAY_SIZE = 50;
	public float DEFAULT_SPRAY_SIZE_JITTER = 2;
	public float DEFAULT_SPRAY_SPREAD = 0.5f;
	
	float initialOffset = 0.0f;
	List<TouchEvent> touches = new LinkedList<TouchEvent>();
	/**
	 * Collects every stamped particle of the current stroke; this, not the guide path, is what is
	 * drawn and saved.
	 */
	PathTracer temp = new PathTracer();
	Paint brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int rotateType = TANGENT;
	private int particles;
	private float jitter;
	/**
	 * Path length already sprayed; positions below it were handled by earlier onMove calls and are
	 * skipped.
	 */
	private float prevDistance;

	private Interpolator interp = new LinearInterpolator();

	/**
	 * jitterRatio is a fraction of PaintManager.width, so jitter is held in pixels; copy divides
	 * it back into a ratio.
	 */
	public ShapeSprayer(Style style, PathTracer particleType, float baseSpread, int particles, float size, float jitterRatio, int rotate) {
		this.type = 18;
		this.style = style;
		this.baseSpread = baseSpread;
		this.particles = particles;
		this.size = size;
		this.jitter = PaintManager.width * jitterRatio;
		this.rotateType = rotate;

		if(particleType == null) {// we must have a particle to be sprayed
			particleType = new PathTracer();
		}

		cursor.setStyle(Paint.Style.STROKE);
		cursor.setColor(0xFF444444);
		cursor.setDither(true);
		cursor.setStrokeJoin(Paint.Join.ROUND);
		cursor.setStrokeCap(Paint.Cap.ROUND);
		cursor.setStrokeWidth(2);
		cursor.setShadowLayer(2, 1, 1, 0xFFCCCCCC);

		// The unscaled shape is kept so transform can rescale from it without compounding earlier
		// scales.
		origPath = particleType;
		head = new PathTracer();
		head.set(origPath);
		RectF rect = new RectF();
		head.computeBounds(rect, true);
		// Scales the particle so its larger bound equals the paint width, e.g. a 40 by 20 shape
		// with width 10 gives mul 0.25 and a 10 by 5 head.
		float mul = PaintManager.width / Math.max(rect.width(), rect.height());
		Matrix m = new Matrix();
		m.setScale(mul, mul);
		head.transform(m);
	}

	@Override
	public void onDown(float x, float y) {
		// Clears the previous stroke's points, particles and sprayed distance before starting.
		destroy();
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

		// Smooths all points into path; spray positions are measured on the result.
		quadSmooth(points, path);
		prevX = x;
		prevY = y;

		// A zero spray size falls back to 1, so particles still scatter slightly around the path.
		float s = spraySize == 0 ? 1 : spraySize;
		float spread = baseSpread*50f;

		PathMeasure pm = new PathMeasure(path, false);
        float l = pm.getLength();
        float[] tan = new float[2];
        float[] pos = new float[2];
        // Spacing is held to at least 1 unit so a tiny spread cannot stall the loop.
        float step = spread;
        if(step < 1) step = 1;
        for(int i = 0; i < l; i += step) {
            if(i >= prevDistance) {
                pm.getPosTan(i, pos, tan);

                // A 10-unit segment along the unit tangent, whose angle the TANGENT mode uses.
                Line line = new Line(pos[0], pos[1], pos[0] + 10*tan[0], pos[1] + 10*tan[1]);

                for(int p = 0; p < particles; p++) {
                    float angle = 0;
					// One random direction per particle, used for its offset from the sample point
					// and, in BURST mode, for its rotation, which ties the particle's turn to
					// where it lands.
					float rad = (float) (Math.random() * 2 * Math.PI);
                    // FIXED and any unknown value leave angle at 0.
                    switch(rotateType) {
                        case TANGENT:
                            angle = (float)(line.getAngle() - Math.PI / 2);
                            break;
                        case RANDOM:
                            angle = (float)((float)Math.random() * 2 * Math.PI);
                            break;
						case BURST:
							angle = (float)(rad - Math.PI / 2);
							break;
                            // otherwise don't rotate
                    }

					// Random scale factor around 1: with width 20 and jitter 4 the bounds are 16
					// and 24, giving 0.8 to 1.2 after dividing by the width.
					float randScale = (float) (UsefulMethods.rand(PaintManager.width - jitter, PaintManager.width  + jitter) / PaintManager.width);

					// Random distance up to half the spray size, e.g. spraySize 50 scatters
					// particles within 25 units.
					float dist = (float) (s/2*Math.random());
					// Scale, then rotate, then translate: the head is sized and turned about its
					// own origin before moving to the sample point plus the offset; postRotate
					// takes degrees, hence toDegrees.
					Matrix matrix = new Matrix();
                    matrix.setScale(randScale,randScale);
                    matrix.postRotate((float)Math.toDegrees(angle));
                    matrix.postTranslate((float) (line.x1 + dist*Math.cos(rad)), (float) (line.y1 + dist*Math.sin(rad)));
                    PathTracer pt = new PathTracer();
                    // Each particle is a fresh copy, so head itself is never transformed here.
                    pt.set(head);
                    pt.transform(matrix);
                    temp.addPath(pt);
                }

                // Advances by the float step once for each sampled position.
                prevDistance += step;
            }
        }
	}

	@Override
	public Stroke onUp() {
		pressures.add(Pressure.pressure);
		Stroke stroke = null;

		// A stroke is produced only if the guide path has content; otherwise null is returned.
		if (!path.isEmpty()) {	
			style.clearShadowLayer();
			
			stroke = getStroke();
		}
		destroy();

		return stroke;
	}

	@Override
	public void onMultiDown(float x1, float y1, float x2, float y2) {
		// Abandons the current spray before passing the two-finger gesture to Hand.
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
		// The live preview draws the particles, not the guide path.
		style.drawPath(canvas, temp);
	}

	@Override
	public void redraw(Canvas canvas, Attributes attributes) {
		attributes.style.drawPath(canvas, attributes.path);
	}

	@Override
	public Brush copy() {
		Style s = new Style();
		s.set(style);
		// Jitter goes back as a ratio because the constructor multiplies it by the paint width;
		// spraySize is not a constructor argument, so it is set afterwards.
		ShapeSprayer b = new ShapeSprayer(s, origPath, baseSpread, particles, size, jitter/PaintManager.width, rotateType);
		b.spraySize = spraySize;
		return b;
	}

	@Override
	public void destroy() {
		// Resets every per-stroke field, including prevDistance, so the next stroke sprays from
		// the start of its path.
		touches.clear();
		initialOffset = 0.0f;
		points.clear();
		pressures.clear();
		path.rewind();
		temp.rewind();
		attributes.reset();
		prevDistance = 0;
	}

	@Override
	public Stroke getStroke() {
		// Points are mapped through the camera's reverse matrix and stored before the copy below,
		// so the copy carries them.
		List<Point> tPoints = new LinkedList<Point>();
		for(Point p : points) {
			Point pt = new Point(p.x, p.y);
			pt.transform(Camera.getReverseMatrix());
			tPoints.add(pt);
		}
		this.attributes.points = tPoints;

		Attributes attributes = this.attributes.copy();
		PathTracer path = new PathTracer();
		// The saved path is the particle collection, mapped back through the camera, and the style
		// is transformed by 1/sizeMul to match.
		path.set(temp);
		attributes.style.transform(1f / BrushManager.sizeMul);
		attributes.path = Camera.applyReverseMatrix(path);

		return new Stroke(copy(), attributes);
	}

	@Override
	public void drawCursor(Canvas canvas, float x, float y) {
		// Cursor radius follows pressure, e.g. size 50 at pressure 0.5 draws a 25-unit circle.
		canvas.drawCircle(x, y, size * Pressure.pressure, cursor);
	}

	@Override
	public String toString() {
		return null;
	}

	@Override
	public void createFromString(String path) {

	}

	@Override
	public void save(BufferedWriter buf, Attributes attrs) throws IOException {

	}

	PathTracer head;
	private PathTracer origPath;

	@Override
	public void transform(Matrix matrix) {
		super.transform(matrix);
		// Rebuilds head from origPath at the current paint width, just as the constructor does,
		// after the base transform.
		head = new PathTracer();
		head.set(origPath);
		RectF rect = new RectF();
		head.computeBounds(rect, true);
		float mul = PaintManager.width / Math.max(rect.width(), rect.height());
		Matrix m = new Matrix();
		m.setScale(mul, mul);
		head.transform(m);
	}

	@Override
	public void setupDialog(final View brushDialog, final StrokePreview strokeView) {
		super.setupDialog(brushDialog, strokeView);
		int counter = 0;
		PreferenceManager.getDefaultSharedPreferences(brushDialog.getContext());

		SeekBar s;
		TextView t;

		// Seek bars span both table columns.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.span = 2;

		TableLayout tb = (TableLayout) brushDialog.findViewById(R.id.brush_attributes_table);
		

		// Spray spread interface
		TableRow row2 = new TableRow(brushDialog.getContext());
		t = new TextView(brushDialog.getContext());
		t.setTextSize(TypedValue.COMPLEX_UNIT_PT, 6);
		t.setText("Spread");
		row2.addView(t);

		final TextView weightValue2 = new TextView(brushDialog.getContext());
		weightValue2.setTextSize(TypedValue.COMPLEX_UNIT_PT, 6);
		weightValue2.setText("0");
		weightValue2.setGravity(Gravity.RIGHT);
		row2.addView(weightValue2);
		// counter places each row after the previous one, starting at the top of the table.
		tb.addView(row2, counter++);

		TableRow row3 = new TableRow(brushDialog.getContext());
		s = new SeekBar(brushDialog.getContext());
		s.setBackgroundResource(R.drawable.slider);
		s.setProgressDrawable(Container.res.getDrawable(R.drawable.indent));
		s.setThumb(Container.res.getDrawable(R.drawable.knob));
		// Progress 0 to 99 maps to baseSpread (p+1)/100*5, i.e. 0.05 to 5; p 9 gives 0.5, which
		// onMove turns into 25-unit spacing.
		s.setMax(99);
		final int max2 = 5;
		s.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
				baseSpread = (p + 1) / 100.0f * max2;
				weightValue2.setText("" + (int) (baseSpread * max2));
				strokeView.invalidate();
			}

			public void onStartTrackingTouch(SeekBar sb) {
			}

			// Settings are persisted and the brush recreated only when the drag ends; progress
			// changes only update the field and the preview.
			public void onStopTrackingTouch(SeekBar sb) {
				BrushManager.brush = ShapeSprayer.this;
				PaintManager.create();
				BrushManager.saveBrushSettings(BrushManager.type);
				BrushManager.create();
				Symmetry.init();
				strokeView.invalidate();
			}
		});

		// Inverse of the mapping above: baseSpread 0.5 sets progress 9.
		s.setProgress((int) (baseSpread * 100f / max2 - 1));
		row3.addView(s, params);
		tb.addView(row3, counter++);



		TableRow row7 = new TableRow(brushDialog.getContext());
		t = new TextView(brushDialog.getContext());
		t.setTextSize(TypedValue.COMPLEX_UNIT_PT, 6);
		t.setText("Spray Size");
		row7.addView(t);

		final TextView pSizeValue = new TextView(brushDialog.getContext());
		pSizeValue.setTextSize(TypedValue.COMPLEX_UNIT_PT, 6);
		pSizeValue.setText("0");
		pSizeValue.setGravity(Gravity.RIGHT);
		row7.addView(pSizeValue);
		tb.addView(row7, counter++);

		TableRow row8 = new TableRow(brushDialog.getContext());
		SeekBar sSize = new SeekBar(brushDialog.getContext());
		sSize.setBackgroundResource(R.drawable.slider);
		sSize.setProgressDrawable(Container.res.getDrawable(R.drawable.indent));
		sSize.setThumb(Container.res.getDrawable(R.drawable.knob));
		sSize.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
				// With the default max of 100, spray sizes run from 1 to 101.
				spraySize = p + 1;
				pSizeValue.setText("" + (p + 1));
				strokeView.invalidate();
			}

			public void onStartTrackingTouch(SeekBar sb) {
			}

			public void onStopTrackingTouch(SeekBar sb) {
				BrushManager.brush = ShapeSprayer.this;
				PaintManager.create();
				BrushManager.saveBrushSettings(BrushManager.type);
				BrushManager.create();
				Symmetry.init();
				strokeView.invalidate();
			}
		});
		sSize.setProgress((int) (spraySize - 1));
		row8.addView(sSize, params);
		tb.addView(row8, counter++);

		// Jitter
		TableRow row9 = new TableRow(brushDialog.getContext());
		t = new TextView(brushDialog.getContext());
		t.setTextSize(TypedValue.COMPLEX_UNIT_PT, 6);
		t.setText("Size Jitter");
		row9.addView(t);

		final TextView jitterValue = new TextView(brushDialog.getContext());
		jitterValue.setTextSize(TypedValue.COMPLEX_UNIT_PT, 6);
		jitterValue.setText("0");
		jitterValue.setGravity(Gravity.RIGHT);
		row9.addView(jitterValue);
		tb.addView(row9, counter++);

		TableRow row10 = new TableRow(brushDialog.getContext());
		SeekBar sJitter = new SeekBar(brushDialog.getContext());
		sJitter.setBackgroundResource(R.drawable.slider);
		sJitter.setProgressDrawable(Container.res.getDrawable(R.drawable.indent));
		sJitter.setThumb(Container.res.getDrawable(R.drawable.knob));
		sJitter.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
				// Jitter is stored in pixels as p/20 of the paint width, e.g. width 10 and p 4
				// give 2; the label shows p.
				jitter = (int)(p / 20f * PaintManager.width);
				jitterValue.setText("" + p);
				strokeView.invalidate();
			}

			public void onStartTrackingTouch(SeekBar sb) {
			}

			public void onStopTrackingTouch(SeekBar sb) {
				BrushManager.brush = ShapeSprayer.this;
				PaintManager.create();
				BrushManager.saveBrushSettings(BrushManager.type);
				BrushManager.create();
				Symmetry.init();
				strokeView.invalidate();
			}
		});
		// Inverse of the mapping above, truncated to an int.
		sJitter.setProgress((int) ((jitter/PaintManager.width) * 20));
		sJitter.setMax(100);
		row10.addView(sJitter, params);
		tb.addView(row10, counter++);

		TableRow row1 = new TableRow(brushDialog.getContext());
		t = new TextView(brushDialog.getContext());
		t.setText("Rotation Type");
		t.setTextSize(TypedValue.COMPLEX_UNIT_PT, 6);
		row1.addView(t);

		final Spinner roll = new Spinner(brushDialog.getContext());
		ArrayAdapter<CharSequence> rollAdapter = new ArrayAdapter<CharSequence>(brushDialog.getContext(),
				android.R.layout.simple_spinner_item, new String[] { "Fixed", "Tangent", "Random", "Burst" });
		rollAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		roll.setAdapter(rollAdapter);
		roll.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Spinner position maps straight onto FIXED, TANGENT, RANDOM and BURST.
				rotateType = position;
				BrushManager.brush = ShapeSprayer.this;
				PaintManager.create();
				BrushManager.saveBrushSettings(BrushManager.type);
				BrushManager.create();
				Symmetry.init();
				strokeView.invalidate();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Selecting the stored mode may itself run onItemSelected, which saves the settings.
		roll.setSelection(rotateType);
		row1.addView(roll);
		tb.addView(row1, counter++);

		
	}

	@Override
	public void save(SharedPreferences prefs) {
		// The brush key is set before the base save runs.
		PREF_KEY = _PREF_KEY;
		super.save(prefs);
		SharedPreferences.Editor edit = prefs.edit();
		// Jitter is written in pixels, not as a ratio.
		edit.putFloat(PREF_DEFAULT_SPRAY_SPREAD_ + PREF_KEY + "_PRESET_" + preset, baseSpread);
		edit.putInt(PREF_DEFAULT_SPRAY_ROLL_ + PREF_KEY + "_PRESET_" + preset, rotateType);
		edit.putFloat(PREF_DEFAULT_SPRAY_SIZE_ + PREF_KEY + "_PRESET_" + preset, spraySize);
		edit.putFloat(PREF_DEFAULT_SPRAY_SIZE_JITTER_ + PREF_KEY + "_PRESET_" + preset, jitter);
		// commit writes synchronously.
		edit.commit();
	}

	@Override
	public void load(SharedPreferences prefs) {
		PREF_KEY = _PREF_KEY;
		// Defaults are set before the base load runs; particles is neither saved nor loaded, so it
		// keeps its constructor value.
		DEFAULT_SIZE = 50;
		DEFAULT_OPACITY = 255;
		super.load(prefs);
		baseSpread = prefs.getFloat(PREF_DEFAULT_SPRAY_SPREAD_ + PREF_KEY + "_PRESET_" + preset, DEFAULT_SPRAY_SPREAD);
		rotateType = prefs.getInt(PREF_DEFAULT_SPRAY_ROLL_ + PREF_KEY + "_PRESET_" + preset, DEFAULT_SPRAY_ROLL);
		spraySize = prefs.getFloat(PREF_DEFAULT_SPRAY_SIZE_ + PREF_KEY + "_PRESET_" + preset, DEFAULT_SPRAY_SIZE);	
		// Stored jitter is in pixels, so the default 2 means 2 pixels.
		jitter = prefs.getFloat(PREF_DEFAULT_SPRAY_SIZE_JITTER_ + PREF_KEY + "_PRESET_" + preset, DEFAULT_SPRAY_SIZE_JITTER);		

		Debugger.print("rotate = " + rotateType);
	}

}
