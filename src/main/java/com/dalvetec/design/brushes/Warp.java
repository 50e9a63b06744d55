/*
 * Draws a stroke that bends a stored shape along the finger's path. The shape is pre-cut into five
 * states held in the shared PathManager lists. transform rebuilds those states from origPath at
 * the current style size, giving each point a position t down the shape and an offset r from its
 * center. On every draw and on release, warp picks the state that matches the stroke length,
 * places each point by its t along the stroke, hands it the normal angle and a scale, and writes
 * the results back into the shared lists. onUp turns the final warped path into a canvas-space
 * Stroke and clears the brush, while two-finger gestures are passed to Hand.
 */
package com.dalvetec.design.brushes;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalvetec.design.Attributes;
import com.dalvetec.design.BrushManager;
import com.dalvetec.design.Camera;
import com.dalvetec.design.PaintManager;
import com.dalvetec.design.PathManager;
import com.dalvetec.design.PathManager.TPoint;
import com.dalvetec.design.PathTracer;
import com.dalvetec.design.Pressure;
import com.dalvetec.design.Stroke;
import com.dalvetec.design.Style;
import com.dalvetec.design.views.StrokePreview;
import com.dalvetec.id.R;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.interpolators.Interpolator;
import com.dalvetec.infinitestudio.interpolators.LinearInterpolator;

import custom.utils.Debugger;
import custom.utils.Line;
import custom.utils.Point;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class Warp extends Brush{

	public static final String _PREF_KEY = "WARP";

	public static final String PREF_WARP_GROW = "PREF_WARP_GROW";
	public static final boolean DEFAULT_WARP_GROW = false;

	/**
	 * Holds one pressure per recorded point, plus one more added in onUp.
	 */
	List<Float> pressures = new LinkedList<Float>();
	
	/**
	 * The shape to bend; transform derives the five states from it, and copies share this same
	 * object.
	 */
	private PathTracer origPath = new PathTracer();
	/**
	 * The last warped shape, which draw renders.
	 */
	public PathTracer temp = new PathTracer();

	Interpolator interp = new LinearInterpolator();

	private float prevCut;

	/**
	 * The number of prepared states; getIndexFromLength returns 0 to 4 for these five.
	 */
	int states = 5;
	boolean growWithLength = true;


	/**
	 * The state chosen by the last warp call; getStroke reads this same state.
	 */
	int index;
	public Warp(PathTracer path, Style style){
		type = 15;
		this.style = style;
		origPath = path == null ? new PathTracer() : path;
	}

	public void onDown(float x, float y) {
		prevX = x;
		prevY = y;
		path.moveTo(prevX, prevY);
		attributes.style.set(style);//style may be different than current
		points.add(new Point(x, y));
		pressures.add(Pressure.pressure);
	}

	public void onMove(float x, float y) {
		points.add(new Point(x, y));
		pressures.add(Pressure.pressure);

		if (smooth) {
			// With smoothing on, cubicSmooth is given the whole point list on every move.
			cubicSmooth(points, path);
		} else {
			path.lineTo(x, y);
		}
		prevX = x;
		prevY = y;
	}
	
	public void warp(){
		//pick the prepared state for the stroke length and bend it along the stroke
		Debugger.print("PathManager.tpoints = "+PathManager.tPoints.size());
		// The states are prepared from this brush's shape when no shape dialog has done it.
		if(PathManager.tPoints.size() < states) PathManager.prepareWarp(origPath, states);
		// The drawn path's length both selects the state and sets how far the shape spans along
		// the stroke.
		PathMeasure pm = new PathMeasure(path, false);
		float length = pm.getLength();
		float[] pos = new float[2];
		float[] tan = new float[2];
		index = getIndexFromLength(length);
		List<TPoint> tps = PathManager.tPoints.get(index);
		List<Point> ps = PathManager.pts.get(index);
		PathTracer myPath = PathManager.myPaths.get(index);
		for(int i = 0; i <tps.size(); i++){
			TPoint tPoint = tps.get(i);
			Point point = ps.get(i);
			//map t onto the stroke path
			pm.getPosTan(interp.interpolate(1f, tPoint.t, 1f)*length, pos, tan);
			// A long segment along the tangent is built only to take its angle; adding PI/2 to
			// that angle gives the normal.
			Line line = new Line(pos[0],pos[1],pos[0]+10000*tan[0],pos[1]+10000*tan[1]);
			
			float posX = pos[0];
			float posY = pos[1];
			float normalAngle = (float) (line.getAngle()+Math.PI/2);
			float sizeScale = (style.size/100f);
			float factor = 1;
			if(growWithLength){
				// With Grow on, factor is length/500 but never below 1. For example, a length of
				// 1500 gives 3 and 300 gives 1.
				factor = length/500f < 1 ? 1 : length/500f;
			}
			Point pt = tPoint.getMovedPoint(posX, posY, normalAngle, factor*sizeScale);
			// The moved point is written into the state's point list, which transform took from
			// that state's path.
			point.x = pt.x;
			point.y = pt.y;
		}
		myPath.smooth();
		myPath.reconstruct();
		// The state's point list is replaced with the rebuilt path's points, so the next warp
		// moves those.
		PathManager.pts.remove(index);
		PathManager.pts.add(index, myPath.getMoveablePoints());
		temp.set(myPath);
	}
	
	private int getIndexFromLength(float length) {
		// Buckets of 500 units: for example, a 1200-long stroke uses state 2, and anything over
		// 2000 uses state 4.
		if(length > 2000)return 4;
		if(length > 1500)return 3;
		if(length > 1000)return 2;
		if(length > 500)return 1;
		return 0;
	}

	public Stroke onUp() {
		// The points are optionally simplified, then the path is smoothed once more and warped a
		// last time before the stroke is taken.
		if(simplify)this.points = simplifyDP2(this.points, smoothTolerance);		
		cubicSmooth(points, path);
		warp();
		pressures.add(Pressure.pressure);

		Stroke stroke = null;
		// An empty path gives a null stroke; either way, the brush is cleared for the next stroke.
		if (!path.isEmpty())
			stroke = getStroke();
		destroy();
		return stroke;
	}

	@Override
	public void onMultiDown(float ax, float ay, float bx, float by) {
		// The stroke in progress is dropped, and two fingers pan or zoom through Hand.
		destroy();
		Hand.onMultiDown(ax, ay, bx, by);
	}

	@Override
	public void onMultiMove(float ax, float ay, float bx, float by) {
		Hand.onMultiMove(ax, ay, bx, by);
	}

	@Override
	public void onMultiUp() {
		Hand.onMultiUp();
	}

	public void draw(Canvas canvas) {
		// Warps on every frame, so the shape follows the stroke as it grows.
		warp();
		style.drawPath(canvas, temp);
	}

	public Brush copy() {
		Style s = new Style();
		s.set(style);
		// The copy shares the same origPath object and carries over the Grow setting.
		Warp w = new Warp(origPath,s);
		w.growWithLength = growWithLength;
		return w;
	}

	public void destroy() {
		points.clear();
		pressures.clear();
		temp.rewind();
		path.rewind();
		attributes.reset();
	}

	public void redraw(Canvas canvas, Attributes attributes) {
		// Saved strokes are drawn from their stored path and style, without warping.
		attributes.style.drawPath(canvas, attributes.path);
	}

	public Stroke getStroke() {
		Attributes attributes = this.attributes.copy();
		PathTracer path = new PathTracer();
		// The stroke keeps a copy of the chosen state's warped path, mapped into canvas
		// coordinates, with its style scaled by 1/sizeMul. Its brush is a Warp with an empty
		// shape.
		path.set(PathManager.myPaths.get(index));
		attributes.style.transform(1f/BrushManager.sizeMul);
		attributes.path = Camera.applyReverseMatrix(path);
		Style s = new Style();
		s.set(style);
		return new Stroke(new Warp(null,s), attributes);
	}

	public void drawCursor(Canvas canvas, float x, float y) {
		// The cursor radius scales with pen pressure.
		canvas.drawCircle(x, y, size * Pressure.pressure, cursor);
	}

	public String toString(){
		return "15";
	}
	
	public void createFromString(String s){
	}
	
	public void save(BufferedWriter buf, Attributes attrs) throws IOException{}
	
	public void transform(Matrix matrix){
		super.transform(matrix);
		PathTracer temp = new PathTracer();
		temp.set(origPath);		
		RectF rect = new RectF();
		origPath.computeBounds(rect, true);
		// The shape is scaled so its width equals the style size; for example, a 200-wide shape at
		// size 50 uses a scale of 0.25.
		float mul = style.size/rect.width();
		Matrix m = new Matrix();
		m.setScale(mul,mul);
		temp.transform(m);
		rect = new RectF();
		temp.computeBounds(rect, true);
		// h is the scaled shape's height, used to bring t into the range from top to bottom.
		float h = rect.height();
		PathManager.myPaths.clear();
		PathManager.pts.clear();
		PathManager.tPoints.clear();
		//calculate cut for each
		for(int i = 0; i < states; i++){
			//create cut
			float cut = PathManager.getCut(i);
			PathTracer tmp = new PathTracer();
			tmp.set(temp);
			
			PathTracer myPath = tmp.cutUp(cut).replaceCornersWithCurves().replaceLinesWithCurves();
			// The lists are cleared before the loop, then entries are appended. warp reads indices 0 to 4.
			PathManager.myPaths.add(myPath);
			LinkedList<Point> ps = myPath.getMoveablePoints();
			PathManager.pts.add(ps);
			LinkedList<TPoint> tps = new LinkedList<TPoint>();
			for(Point point : ps){
				//t = relative height along the path
				//r = relative x to center of logo
				float t = (point.y-rect.top)/h;
				float r = rect.centerX()-point.x;
				tps.add(new TPoint(t,r));
			}
			PathManager.tPoints.add(tps);
			
		}
	}
	
	@Override
	public void setupDialog(View brushDialog, final StrokePreview strokeView) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(brushDialog.getContext());
		TableRow.LayoutParams params1 = new TableRow.LayoutParams(-1, -2);
		params1.span = 2;
		
		int i = 0;
		// The Grow row is inserted at index 0 of the attributes table.
		TableLayout tb = (TableLayout) brushDialog.findViewById(R.id.brush_attributes_table);
		TableRow row6 = new TableRow(brushDialog.getContext());
		TextView label2 = new TextView(brushDialog.getContext());
		label2.setTextSize(TypedValue.COMPLEX_UNIT_PT, 6f);
		label2.setText("Grow");
		row6.addView(label2);
		ToggleButton toggle2 = new ToggleButton(brushDialog.getContext());
		toggle2.setTextOn(Strings.get(R.string.on));
		toggle2.setTextOff(Strings.get(R.string.off));
		toggle2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				// Toggling Grow makes this brush current and saves its settings. It then rebuilds
				// paint, brush and symmetry before the preview is redrawn.
				growWithLength = arg1;
				BrushManager.brush = Warp.this;
				PaintManager.create();
				BrushManager.saveBrushSettings(BrushManager.type);
				BrushManager.create();
				Symmetry.init();
				strokeView.invalidate();
			}
		});
		toggle2.setChecked(growWithLength);
		row6.addView(toggle2);
		tb.addView(row6, i++);
	}
	
	@Override
	public void save(SharedPreferences prefs) {
		PREF_KEY = _PREF_KEY;
		super.save(prefs);
		SharedPreferences.Editor edit = prefs.edit();
		// The Grow flag is stored per preset under PREF_WARP_GROW, then _PRESET_, then the preset
		// value.
		edit.putBoolean(PREF_WARP_GROW+"_PRESET_"+preset, growWithLength);
		edit.commit();
	}

	@Override
	public void load(SharedPreferences prefs) {
		PREF_KEY = _PREF_KEY;
		// The size and opacity defaults are set before super.load runs; Grow falls back to false
		// when nothing is saved for this preset.
		DEFAULT_SIZE = 50;
		DEFAULT_OPACITY = 255;
		super.load(prefs);
		growWithLength = prefs.getBoolean(PREF_WARP_GROW+"_PRESET_"+preset, DEFAULT_WARP_GROW);
	}
	

}
