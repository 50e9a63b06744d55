/*
 * Builds a marker-style brush stroke as a filled outline whose width tapers toward both ends.
 * Touch events add screen points and the matching Pressure pointer to parallel lists, and each
 * move rebuilds the outline. newTaper offsets every point sideways by a width taken from distance
 * travelled, pen tilt, pressure and the calligraphy floor, then lays one side forward and the
 * other side back. constructPath turns that ring into straight segments or joined cubic curves in
 * temp and copies it to the displayed path. onUp optionally simplifies the input, rebuilds once
 * more and packs a Stroke mapped out of camera space, while settings come from dialog sliders and
 * per-preset SharedPreferences.
 */
package com.dalvetec.design.brushes;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.SeekBar;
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
import com.dalvetec.design.Pointer;
import com.dalvetec.design.Pressure;
import com.dalvetec.design.Stroke;
import com.dalvetec.design.Style;
import com.dalvetec.design.views.StrokePreview;
import com.dalvetec.id.R;
import com.dalvetec.infinitestudio.interpolators.Interpolator;
import com.dalvetec.infinitestudio.interpolators.LinearInterpolator;

import custom.utils.Debugger;
import custom.utils.Line;
import custom.utils.Point;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Brush of type 4: the outline is built in temp and mirrored into the path field that draw paints,
 * while points holds raw input in screen coordinates.
 */
public class TaperedPoly extends Brush {

	/**
	 * Assigned to PREF_KEY before save and load; each marker key below is further suffixed with
	 * _PRESET_ plus the preset number.
	 */
	public static final String _PREF_KEY = "MARKER";
	public static final String PREF_MARKER_TAPER_LENGTH = "PREF_MARKER_TAPER_LENGTH";
	/**
	 * Fallback taper length; the dialog shows it at slider position 19 because taperMag is
	 * progress + 1.
	 */
	public static final float DEFAULT_TAPER_LENGTH = 20f;
	public static final String PREF_MARKER_INITIAL_TAPER = "PREF_MARKER_INITIAL_TAPER";
	/**
	 * Fallback fraction of size used as the width at the stroke ends, so 0.2 of size 10 gives 2.
	 */
	public static final float DEFAULT_INITIAL_TAPER = .2f;
	public static final String PREF_MARKER_PRESSURE = "PREF_MARKER_PRESSURE";
	public static final boolean DEFAULT_TAPER_PRESSURE = true;
	
	/**
	 * Parallel to points: entry i is the pointer captured with point i, and it may be null, which
	 * newTaper replaces with new Pointer(0).
	 */
	List<Pointer> pointers = new LinkedList<Pointer>();
	/**
	 * Outline ring rebuilt by newTaper: one side from start to tip, then the other side back.
	 */
	List<Point> taperPoints = new LinkedList<Point>();
	PathTracer temp = new PathTracer();
	/**
	 * The compound += truncates each float segment length, so a 2.7 px move adds 2. totalMag grows
	 * in onMove, and curMag is the running distance inside newTaper.
	 */
	int totalMag, curMag;
    Interpolator interp = new LinearInterpolator();
	/**
	 * taperMag is the taper length setting, 1 to 100 from the slider; newTaper uses ten times it
	 * as the interpolation span.
	 */
	float taperMag, prevTaperMag;
	/**
	 * calligraphy is the lowest width factor and also decides whether pressure counts. initialSize
	 * must stay equal to size * initialRatio and is rederived whenever either changes.
	 */
	private float calligraphy, initialSize, initialRatio, prevTaperPinch, prevInitial;
	
	/**
	 * Size 0 is raised to 1 so the outline has width, and initialSize is derived from the ratio:
	 * size 10 with ratio 0.2 gives 2.
	 */
	public TaperedPoly(Style s, float taperLength, float tilt, float initial, Interpolator interp) {
		super();
		type = 4;
		calligraphy = tilt;
		smooth = true;
		size = s.size;
        if(size == 0) size = 1;
		this.taperMag = taperLength;
		this.initialRatio = initial;
		this.initialSize = size * initialRatio;
		style = s;

		cursor.setStyle(Paint.Style.STROKE);
		cursor.setColor(Color.DKGRAY);
		cursor.setDither(true);
		cursor.setStrokeJoin(Paint.Join.ROUND);
		cursor.setStrokeCap(Paint.Cap.ROUND);
		cursor.setStrokeWidth(2);
		cursor.setShadowLayer(1, 1, 1, Color.LTGRAY);
        this.interp = interp;
	}

	public void onDown(float x, float y) {
		// Clears leftovers from the last stroke, then records the first point and pointer together
		// so the two lists keep equal length.
		destroy();
		prevX = x;
		prevY = y;
		path.moveTo(prevX, prevY);
		temp.moveTo(prevX, prevY);
		points.add(new Point(x, y));
		pointers.add(Pressure.prevPointer);
        attributes.style.set(style);
		style.applyShadowLayer();
	}

	public void onMove(float x, float y) {
		Debugger.print("points = " + points.size());
		Debugger.print("taperPoints = " + taperPoints.size());
		Debugger.print("points = " + points.size());
		// The Line uses the old prevX/prevY, so they are updated only after totalMag and the
		// rebuild.
		Line l = new Line(prevX, prevY, x, y);
		totalMag += l.getLength();
		points.add(new Point(x, y));
		pointers.add(Pressure.prevPointer);
		constructPath();
		prevX = x;
		prevY = y;
	}

	public Stroke onUp() {
		if (simplify)
		{
			// Pointers are kept only at indices whose point survived simplification, matched by
			// indexOf, so the two lists stay aligned.
			List<Point> pts = simplifyDP2(points, smoothTolerance);
			List<Pointer> ptrs = new LinkedList<Pointer>();
			
			for (int i=0;i<points.size();i++)
			{
				if (pts.indexOf(points.get(i)) != -1)
				{
					if (i < pointers.size())
						ptrs.add(pointers.get(i));
				}
			}
			
			// Repeats the final point and pointer once; totalMag keeps the length of the raw
			// input.
			if (!pts.isEmpty())
				pts.add(pts.get(pts.size()-1));
			if (!ptrs.isEmpty())
				ptrs.add(ptrs.get(ptrs.size()-1));
			
			pointers = ptrs;
			points = pts;
		}
		// Rebuilds from the final lists; an empty path gives a null result, and destroy runs
		// either way so the brush is ready for the next touch.
		constructPath();
		Stroke s = null;
		if (!path.isEmpty()) {
			style.clearShadowLayer();
			s = getStroke();
		}
		destroy();
		return s;
	}

	public void onMultiDown(float x0, float y0, float x1, float y1) {
		// A second finger abandons the stroke in progress and hands the gesture to Hand.
		destroy();
		Hand.onMultiDown(x0, y0, x1, y1);
	}

	public void onMultiMove(float x0, float y0, float x1, float y1) {
		Hand.onMultiMove(x0, y0, x1, y1);
	}

	public void onMultiUp() {
		Hand.onMultiUp();
	}

	public void draw(Canvas g) {
		style.drawPath(g, path);
	}

	public Brush copy() {
		// The style is copied so the new brush can change without touching this one; taper,
		// calligraphy, ratio and the same interpolator instance carry over.
		Style s = new Style();
		s.set(style);
		return new TaperedPoly(s, taperMag, calligraphy, initialRatio, interp);
	}
	
	public void destroy()
	{
		// totalMag must return to zero or the next stroke would taper against the old length;
		// curMag is reset inside newTaper.
		path.rewind();
		temp.rewind();
		points.clear();
		pointers.clear();
		taperPoints.clear();
        attributes.reset();
		totalMag = 0;
	}
	
	public void redraw(Canvas g, Attributes attributes) {
		// Replays a saved stroke from its own attributes, not from this brush's state.
		attributes.style.drawPath(g, attributes.path);
	}
	
	public Stroke getStroke() {
		// Each point is copied before mapping through Camera's reverse matrix, so the live list
		// keeps screen coordinates. The locals attributes and path shadow the fields: the field
		// gets points and pressures first, then only the copy has its style scaled by
		// 1/BrushManager.sizeMul and its outline reverse-mapped.
		List<Point> tPoints = new LinkedList<Point>();
		for (Point p : points)
		{
			Point pt = new Point(p.x, p.y);
			pt.transform(Camera.getReverseMatrix());
			tPoints.add(pt);
		}
		attributes.pressures.clear();
		for (Pointer p : pointers)
			attributes.pressures.add(p.pressure);
		attributes.points = tPoints;
        Attributes attributes = this.attributes.copy();
        PathTracer path = new PathTracer();
        path.set(temp);
        attributes.style.transform(1f / BrushManager.sizeMul);
        attributes.path = Camera.applyReverseMatrix(path);
		return new Stroke(this.copy(), attributes);
	}
	
	public void drawCursor(Canvas canvas, float x, float y)
	{
		// Radius follows current pressure: size 10 at pressure 0.5 gives 2.5.
		canvas.drawCircle(x, y, size / 2 * Pressure.pressure, cursor);
	}
	
	/**
	 * Locks the brush, points and taperPoints so two rebuilds cannot interleave; both lists are
	 * copied before tracing.
	 */
	public synchronized void constructPath() {
		synchronized (points)
		{
			synchronized(taperPoints)
			{
				newTaper();
	
				List<Point> taperPts = new LinkedList<Point>();
				for (Point p : taperPoints) {
					taperPts.add(p);
				}
	
				List<Point> pts = new LinkedList<Point>();
				for (Point p : points) {
					pts.add(p);
				}
	
				// taperPoints stays empty until four points exist, and then temp and path are left
				// as they were.
				if (!taperPts.isEmpty()) {
					temp.rewind();
					// Without smoothing the ring is joined with straight lines and closed.
					if (!smooth) {
						Point p = taperPts.get(0);
						temp.moveTo(p.x, p.y);
						for (int i = 1; i < taperPts.size(); i++) {
							p = taperPts.get(i);
							temp.lineTo(p.x, p.y);
						}
						temp.close();
					} else {
						newSmooth(taperPts, temp);
					}
	
					if (pts.size() > 1) {
						Point p2 = pts.get(1);
						Point p1 = pts.get(0);
						Line l = new Line(p2, p1);
						int s = pts.size();
						p2 = pts.get(s - 2);
						p1 = pts.get(s - 1);
						l.init(p2, p1);
					}
	
					// Copies the finished outline into the path that draw paints.
					path.set(temp);
				}
			}
		}
	}

	/**
	 * Needs at least four points. With pressure on, the ends start at zero width and the taper
	 * span is a quarter as long, leaving width to pressure.
	 */
	private void newTaper() {
		if (points.size() < 4) {
			return;
		}
		float initialSize = this.initialSize;
		float taperMag = this.taperMag;
		if (Pressure.on) {
			initialSize = 0;
			taperMag /= 4;
		}

		taperPoints.clear();
		curMag = 0;
		List<Point> a = new LinkedList<Point>();
		List<Point> b = new LinkedList<Point>();

		// Start cap: width from initialSize times the direction factor deg and pressure, set
		// perpendicular to the first segment.
		Point p1 = points.get(0);
		Point p2 = points.get(1);
		float angle = new Line(p1, p2).getAngle();
		Pointer ptr = pointers.get(0);
		if (ptr == null) {
			ptr = new Pointer(0);
		}
		float s = initialSize;
		float a2 = angle;
		// Folds the angle so an angle in 0..2π gives deg in 0..1: 3π/2 becomes π/2, giving 0.5.
		// deg is then scaled by tilt and floored at calligraphy, so 0.25 with calligraphy 0.3
		// becomes 0.3.
		if (a2 > Math.PI) {
			a2 = (float) (2 * Math.PI - a2);
		}
		float deg = (float) Math.abs(a2 / Math.PI);
		deg *= ptr.tilt;
		if (deg < calligraphy) {
			deg = calligraphy;
		}
		float invis = ptr.pressure;
		// Pressure scales the width only when calligraphy is at least 1.
		if (calligraphy < 1) {
			invis = 1;
		}
		s = s * deg * invis;
		float x = (float) (p1.x + s * 1 * Math.cos(angle + Math.PI / 2));
		float y = (float) (p1.y + s * 1 * Math.sin(angle + Math.PI / 2));

		float x2 = (float) (p1.x + s * 1 * Math.cos(angle - Math.PI / 2));
		float y2 = (float) (p1.y + s * 1 * Math.sin(angle - Math.PI / 2));

		float mag = new Line(p1, p2).getLength();
		// x3/x4 lie half the first segment ahead of the two cap points, so the cap reaches forward
		// before the body starts.
		float x3 = (float) (x + (mag / 2) * Math.cos(angle));
		float y3 = (float) (y + (mag / 2) * Math.sin(angle));

		float x4 = (float) (x2 + (mag / 2) * Math.cos(angle));
		float y4 = (float) (y2 + (mag / 2) * Math.sin(angle));

		// a collects one side in stroke order. These two go at b's end, while later b points are
		// inserted at its front, so b reads back from the tip.
		a.add(new Point(x, y));
		b.add(new Point(x2, y2));

		a.add(new Point(x3, y3));
		b.add(new Point(x4, y4));

		// only whole groups of three points past the first four are used
		int t = 3;
		// 10, 11 or 12 points all give start 10 and 13 gives 13, so start never exceeds
		// points.size().
		int start = ((points.size() - 4) / t) * t + 4;
		// The breaks stop the loop at i = start - 3, so each pass has p1, p2 and p3 and adds one
		// point per side at p2: start - 2 per side.
		for (int i = 0; i < start; i++) {
			ptr = pointers.get(i);
			if (ptr == null) {
				ptr = new Pointer(0);
			}
			p1 = points.get(i);
			if (i + 1 >= start) {
				break;
			}
			p2 = points.get(i + 1);
			if (i + 2 >= start) {
				break;
			}
			Point p3 = points.get(i + 2);

			Line line1 = new Line(p1, p2);
			curMag += line1.getLength();
			// Width grows from initialSize toward size with distance from the nearer end: curMag
			// before half of totalMag, totalMag - curMag after it, each passed to the interpolator
			// with span taperMag * 10.
			if (curMag < totalMag / 2) {
				s = 1 * initialSize + interp.interpolate(1 * size - 1 * initialSize, curMag, taperMag * 10);
			} else {
				s = 1 * initialSize + interp.interpolate(1 * size - 1 * initialSize, totalMag - curMag, taperMag * 10);
			}
			// deg still uses the angle from the previous pass, or the first segment at i = 0,
			// before angle is replaced below.
			a2 = angle;
			if (a2 > Math.PI) {
				a2 = (float) (2 * Math.PI - a2);
			}
			deg = (float) Math.abs(a2 / Math.PI);
			deg *= ptr.tilt;
			if (deg < calligraphy) {
				deg = calligraphy;
			}
			invis = ptr.pressure;
			if (calligraphy < 1) {
				invis = 1;
			}
			
			s = s * deg * invis;
			// The normal at p2 follows the chord p1 to p3, which evens out the sideways direction
			// across corners.
			Line l = new Line(p1, p3);
			angle = l.getAngle();
			x = (float) (p2.x + s * Math.cos(angle + Math.PI / 2));
			y = (float) (p2.y + s * Math.sin(angle + Math.PI / 2));
			x2 = (float) (p2.x + s * Math.cos(angle - Math.PI / 2));
			y2 = (float) (p2.y + s * Math.sin(angle - Math.PI / 2));
			a.add(new Point(x, y));
			b.add(0, new Point(x2, y2));
		}

		// End cap at the last used point: half-width is only the pressure, or 1 when calligraphy
		// is below 1, not scaled by size, so the tip ends about a pixel wide.
		int i = start - 2;
		p1 = points.get(i);
		p2 = points.get(i + 1);
		Line line1 = new Line(p1, p2);
		angle = line1.getAngle();

		ptr = pointers.get(i);
		if (ptr == null) {
			ptr = new Pointer(0);
		}
		invis = ptr.pressure;
		if (calligraphy < 1) {
			invis = 1;
		}
		s = invis;
		x = (float) (p2.x + s * Math.cos(angle + Math.PI / 2));
		y = (float) (p2.y + s * Math.sin(angle + Math.PI / 2));
		x2 = (float) (p2.x + s * Math.cos(angle - Math.PI / 2));
		y2 = (float) (p2.y + s * Math.sin(angle - Math.PI / 2));

		mag = line1.getLength();
		x3 = (float) (x + (mag / 2) * Math.cos(angle));
		y3 = (float) (y + (mag / 2) * Math.sin(angle));

		x4 = (float) (x2 + (mag / 2) * Math.cos(angle));
		y4 = (float) (y2 + (mag / 2) * Math.sin(angle));

		// Putting cap points at a's end and b's front turns the ring around at the tip.
		a.add(new Point(x, y));
		b.add(0, new Point(x2, y2));
		a.add(new Point(x3, y3));
		b.add(0, new Point(x4, y4));

		// Each side holds start + 2 points, so four input points give a ring of 12, above
		// newSmooth's minimum of 8.
		for (Point pt : a) {
			taperPoints.add(pt);
		}
		for (Point pt : b) {
			taperPoints.add(pt);
		}
	}

	/**
	 * Traces the ring as cubic curves: first half, a bridge across the tip, second half, then a
	 * closing curve to points[1]. Rings under 8 points leave path untouched.
	 */
	private void newSmooth(List<Point> points, PathTracer path) {
		PathTracer temp = new PathTracer();
		int size = points.size();
		if (size >= 8) {
			int half = size / 2;
			Point p = points.get(1);
			temp.moveTo(p.x, p.y);
			int i;
			// Steps by three: points i and i+1 are controls and the curve ends midway between i+1
			// and i+3, so when the loop draws again its first control i+3 lies on that line and
			// the curves join without a kink. For 12 points: moveTo 1, curve 2,3 to mid(3,5),
			// bridge 5,6 to 7, curve 7,8 to mid(8,10), closing 11,0 to 1.
			for (i = 2; i < half; i = i + 3) {
				if (i + 3 < half) {
					Point a = points.get(i);
					Point b = points.get(i + 1);
					Point d = points.get(i + 3);
					Line line = new Line(b, d);
					Point c = line.getCenter();
					temp.cubicTo(a.x, a.y, b.x, b.y, c.x, c.y);
				} else if (i + 2 < half) {
					Point a = points.get(i);
					Point b = points.get(i + 1);
					Point c = points.get(i + 2);
					temp.cubicTo(a.x, a.y, b.x, b.y, c.x, c.y);
				}
			}
			Point a = points.get(half - 1);
			Point b = points.get(half);
			Point c = points.get(half + 1);
			temp.cubicTo(a.x, a.y, b.x, b.y, c.x, c.y);
			for (i = half + 1; i < size - 1; i = i + 3) {
				if (i + 3 < size) {
					a = points.get(i);
					b = points.get(i + 1);
					Point d = points.get(i + 3);
					Line line = new Line(b, d);
					c = line.getCenter();
					temp.cubicTo(a.x, a.y, b.x, b.y, c.x, c.y);
				} else if (i + 2 < size - 1) {
					a = points.get(i);
					b = points.get(i + 1);
					c = points.get(i + 2);
					temp.cubicTo(a.x, a.y, b.x, b.y, c.x, c.y);
				}
			}
			// Closes the loop from the last point through points[0] back to the start point
			// points[1].
			a = points.get(size - 1);
			b = points.get(0);
			temp.cubicTo(a.x, a.y, b.x, b.y, p.x, p.y);
			temp.close();
			path.set(temp);
		}
	}

    public String toString() {
        // Type code matching type = 4 and the code save writes.
        return "4";
    }

    public void createFromString(String s) {
        // Rebuilds the outline from a serialized path and mirrors it into attributes.path.
        temp = PathTracer.createPathFromString(s);
        attributes.path.set(temp);
    }
    
    public void save(BufferedWriter buf, Attributes attributes) throws IOException
	{
    	// Only the type code, two b markers and the outline are written; points and pressures are
    	// not stored.
    	buf.write(Integer.toString(4));
    	buf.write("b");
    	buf.write("b");
    	attributes.path.save(buf);
	}

	@Override
	public void setupDialog(final View dialog, final StrokePreview strokeView) {
		PreferenceManager.getDefaultSharedPreferences(dialog.getContext());

		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		params.span = 2;
		TableLayout tb = (TableLayout) dialog
				.findViewById(R.id.brush_attributes_table);
		int line = 0;

		TableRow row3 = new TableRow(dialog.getContext());
		TextView taperText = new TextView(dialog.getContext());
		taperText.setTextSize(TypedValue.COMPLEX_UNIT_PT, 6);
		taperText.setText("Taper Length");
		row3.addView(taperText);
		final TextView taperValue = new TextView(dialog.getContext());
		taperValue.setTextSize(TypedValue.COMPLEX_UNIT_PT, 6);
		taperValue.setText("0");
		taperValue.setGravity(Gravity.RIGHT);
		row3.addView(taperValue);
		tb.addView(row3, line++);

		TableRow row6 = new TableRow(dialog.getContext());
		final SeekBar taper = new SeekBar(dialog.getContext());
		taper.setBackgroundResource(R.drawable.slider);
		taper.setProgressDrawable(Container.res
				.getDrawable(R.drawable.indent));
		taper.setThumb(Container.res.getDrawable(R.drawable.knob));
		taper.setMax(99);
		taper
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar,
												  int progress, boolean fromUser) {
						// Progress 0..99 maps to a taper length of 1..100, so it never reaches
						// zero.
						taperMag = (float) (progress + 1);
						taperValue.setText((int) taperMag + "");
						strokeView.invalidate();
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
						BrushManager.brush = TaperedPoly.this;
						PaintManager.create();
						BrushManager.saveBrushSettings(BrushManager.type);
						BrushManager.create();
						Symmetry.init();
					}
				});
		// Inverse of the mapping above, so the default 20 puts the thumb at 19.
		taper.setProgress((int) (taperMag - 1));
		row6.addView(taper, params);
		tb.addView(row6, line++);

		TableRow row7 = new TableRow(dialog.getContext());
		TextView initialText = new TextView(dialog.getContext());
		initialText.setTextSize(TypedValue.COMPLEX_UNIT_PT, 6);
		initialText.setText("Initial Taper");
		row7.addView(initialText);
		final TextView initialValue = new TextView(dialog.getContext());
		initialValue.setTextSize(TypedValue.COMPLEX_UNIT_PT, 6);
		initialValue.setText("0");
		initialValue.setGravity(Gravity.RIGHT);
		row7.addView(initialValue);
		tb.addView(row7, line++);

		TableRow row8 = new TableRow(dialog.getContext());
		final SeekBar initial = new SeekBar(dialog.getContext());
		initial.setBackgroundResource(R.drawable.slider);
		initial.setProgressDrawable(Container.res
				.getDrawable(R.drawable.indent));
		initial.setThumb(Container.res.getDrawable(R.drawable.knob));
		initial.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				// Progress 0..100 becomes a ratio of 0..1, and initialSize follows at once:
				// progress 25 with size 8 gives 2.
				initialRatio = ((float) progress)/100f;
				initialSize = size * initialRatio;
				initialValue.setText(progress + "");
				strokeView.invalidate();
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				BrushManager.brush = TaperedPoly.this;
				PaintManager.create();
				BrushManager.saveBrushSettings(BrushManager.type);
				BrushManager.create();
				Symmetry.init();
			}
		});
		initial.setProgress((int) (initialRatio * 100));
		initial.setMax(100);
		row8.addView(initial, params);
		tb.addView(row8, line++);
	}

    public void save(SharedPreferences pref) {
    	// PREF_KEY is set before super.save so shared settings go under the MARKER prefix; the
    	// global Pressure.on switch is stored per preset too.
    	PREF_KEY = _PREF_KEY;
    	super.save(pref);
    	SharedPreferences.Editor edit = pref.edit();
    	edit.putFloat(PREF_MARKER_TAPER_LENGTH + "_PRESET_" + preset, taperMag);
    	edit.putFloat(PREF_MARKER_INITIAL_TAPER + "_PRESET_" + preset, initialRatio);
    	edit.putBoolean(PREF_MARKER_PRESSURE + "_PRESET_" + preset, Pressure.on);
    	edit.commit();
    }

	@Override
	public void load(SharedPreferences pref) {
		// Key and defaults are set before super.load runs, and initialSize is rederived after
		// because size may have changed; loading also sets the global Pressure.on.
		PREF_KEY = _PREF_KEY;
        DEFAULT_SIZE = 10;
        DEFAULT_OPACITY = 255;
		super.load(pref);
		taperMag = pref.getFloat(PREF_MARKER_TAPER_LENGTH + "_PRESET_" + preset, DEFAULT_TAPER_LENGTH);
		initialRatio = pref.getFloat(PREF_MARKER_INITIAL_TAPER + "_PRESET_" + preset, DEFAULT_INITIAL_TAPER);
		initialSize = size * initialRatio;
		Pressure.on = pref.getBoolean(PREF_MARKER_PRESSURE + "_PRESET_" + preset, DEFAULT_TAPER_PRESSURE);
	}

    @Override
    public void transform(Matrix matrix) {
        // The base transform may rescale size, so initialSize is rederived to keep the same ratio.
        super.transform(matrix);
        this.initialSize = size * this.initialRatio;
    }
}
