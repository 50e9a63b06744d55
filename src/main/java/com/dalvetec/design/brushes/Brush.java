/*
 * Abstract base for drawing tools. Subclasses take touch input through onDown, onMove and onUp
 * (plus optional two-finger variants), build a Stroke and paint it on a Canvas, while this class
 * holds the shared per-brush state. Settings are stored in SharedPreferences under keys scoped by
 * brush type and preset number, and load pushes them into the static PaintManager fields before
 * calling PaintManager.create. Most of the class is a set of helpers that turn raw input points
 * into curves: filters and reducers (corner splitting, Bezier fitting, Douglas-Peucker) thin the
 * points. Smoothers then write quadratic, cubic or knot-spline curves into a PathTracer by filling
 * a temporary tracer and copying it into the target with set. reconstructFromPoints replays stored
 * points through the subclass input methods, so the result depends on their down, move, up order.
 */
package com.dalvetec.design.brushes;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathMeasure;
import android.view.View;

import com.dalvetec.design.Attributes;
import com.dalvetec.design.Camera;
import com.dalvetec.design.PaintManager;
import com.dalvetec.design.PathTracer;
import com.dalvetec.design.Pointer;
import com.dalvetec.design.Pressure;
import com.dalvetec.design.Stroke;
import com.dalvetec.design.Style;
import com.dalvetec.design.StyleManager;
import com.dalvetec.design.views.StrokePreview;

import custom.utils.BezierFit;
import custom.utils.CatmullRomUtils;
import custom.utils.Debugger;
import custom.utils.DouglasPeuckerReducer;
import custom.utils.Line;
import custom.utils.Point;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class Brush
{

	/**
	 * Overwritten from the shared StyleManager.style on every load, and rescaled by transform.
	 */
	public Style style = new Style();
	public Paint cursor = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Working list of sampled input points, left package-private so subclasses in this package can
	 * fill it during a stroke.
	 */
	List<Point> points = new LinkedList<Point>();
	public PathTracer path = new PathTracer();
	public Attributes attributes = new Attributes();
	boolean draw;
	boolean hasPressure;
	float prevX, prevY;// previous sample
	public float angle;
	public float size;
	public boolean prevSmooth;
	public int type;
	/**
	 * This field starts at 1.0, but load replaces it with the stored value, or with
	 * DEFAULT_SMOOTH_TOLERANCE (0.2) when the preset has no stored value.
	 */
	public float smoothTolerance = 1.0f;
	public boolean simplify = true;
	public int preset;
	public boolean smooth;
	public float prevSize;
	/**
	 * Symmetry copy index that draw can read; drawSymmetry swaps it temporarily and puts it back
	 * afterwards.
	 */
	public int index;
	
	boolean close;
	
	
	
	/**
	 * Renders one mirrored or rotated copy. index is set before draw so the subclass knows which
	 * copy it is drawing. The matrix is applied between canvas.save and canvas.restore so it does
	 * not leak into later drawing. The previous index is then restored so the primary drawing is
	 * unaffected.
	 */
	public void drawSymmetry(Canvas canvas, Matrix matrix, int index)
	{
		int prevIndex = this.index;
		this.index = index;
		canvas.save();
		canvas.concat(matrix);
		draw(canvas);
		canvas.restore();
		this.index = prevIndex;
	}
	
	/**
	 * Scaling uses the static Camera.zoom for both the style and size; the matrix parameter is not
	 * read here.
	 */
	public void transform(Matrix matrix)
	{
		style.transform(Camera.zoom);
		size *= Camera.zoom;
	}
	
	public abstract void createFromString(String data);
	
	public void undo(){}
	
	/**
	 * Per-type prefix inside every preference key, so brushes of different types keep separate
	 * settings; it is an instance field, so a subclass can assign its own value.
	 */
	public String PREF_KEY = "BRUSH";
	
	/**
	 * Fallbacks used by load when a preset has no stored value yet.
	 */
	public float DEFAULT_SIZE = 50.0f, DEFAULT_SMOOTH_TOLERANCE = 0.2f;
	public int DEFAULT_OPACITY = 255;
	public boolean DEFAULT_SMOOTH = true;
	
	public final static String PREF_BRUSH_PRESET_NUMBER = "PREF_BRUSH_PRESET";
	public final static String PREF_BRUSH_SIZE_ = "PREF_BRUSH_SIZE_";
	public final static String PRESET_STRING = "_PRESET_";
	public final static String PREF_BRUSH_SMOOTH_TOLERANCE_ = "PREF_BRUSH_SMOOTH_TOLERANCE2_";
	public final static String PREF_BRUSH_OPACITY_ = "PREF_BRUSH_OPACITY_";
	public final static String PREF_BRUSH_SMOOTH_ = "PREF_BRUSH_SMOOTH_";
	
	/**
	 * Keys combine a setting prefix, PREF_KEY and the preset number. For example, the size of
	 * preset 2 with the default prefix is stored under "PREF_BRUSH_SIZE_BRUSH_PRESET_2". Size and
	 * opacity come from the static PaintManager.width and alpha rather than this brush's size
	 * field, so the values the paint currently uses are the ones saved.
	 */
	public void save(SharedPreferences preferences)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(PREF_KEY + PREF_BRUSH_PRESET_NUMBER, preset);
		editor.putFloat(PREF_BRUSH_SIZE_ + PREF_KEY + PRESET_STRING + preset, PaintManager.width);
		editor.putInt(PREF_BRUSH_OPACITY_ + PREF_KEY + PRESET_STRING + preset, PaintManager.alpha);
		editor.putFloat(PREF_BRUSH_SMOOTH_TOLERANCE_ + PREF_KEY + PRESET_STRING + preset, smoothTolerance);
		editor.commit();
	}
	
	/**
	 * Records only which preset is selected, leaving that preset's stored size, opacity and
	 * tolerance untouched.
	 */
	public void savePreset(SharedPreferences preferences)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(PREF_KEY + PREF_BRUSH_PRESET_NUMBER, preset);
		editor.commit();
	}
	
	public void load(SharedPreferences preferences)
	{
		// The preset number is read first because every other key below contains it.
		preset = preferences.getInt(PREF_KEY + PREF_BRUSH_PRESET_NUMBER, 0);
		PaintManager.width = preferences.getFloat(PREF_BRUSH_SIZE_ + PREF_KEY + PRESET_STRING + preset, DEFAULT_SIZE);
		PaintManager.alpha = preferences.getInt(PREF_BRUSH_OPACITY_ + PREF_KEY + PRESET_STRING + preset, DEFAULT_OPACITY);
		smoothTolerance = preferences.getFloat(PREF_BRUSH_SMOOTH_TOLERANCE_ + PREF_KEY + PRESET_STRING + preset, DEFAULT_SMOOTH_TOLERANCE);
		// Runs after width and alpha are assigned, so it sees the loaded values.
		PaintManager.create();
		style.set(StyleManager.style);
	}
	
	public void refresh()
	{
		
	}
	
	/**
	 * Turn threshold in degrees; simplifyDP2 starts a new segment when the turn at a point reaches
	 * this value. It is static, so changing it affects every brush.
	 */
	public static float CORNER = 50.0f;
	
	/**
	 * Builds a chain of quadratics in which odd-index points act as control points. For 5 points
	 * it traces moveTo P0, then quadTo(P1, midpoint of P1 and P3), then quadTo(P3, P4), so P2 is
	 * not used. With an even count the path ends at a midpoint instead of the last point. Below 3
	 * points the target path is left unchanged.
	 */
	public void quadSmooth(List<Point> points, PathTracer path)
	{
		PathTracer temp = new PathTracer();
		int size = points.size();
		if(size < 3)
			return;
		//start
		Point point = points.get(0);
		temp.moveTo(point.x, point.y);
		
		for(int i=1; i < size; i+=2)
		{
			if(i + 2 < size)
			{
				Point a = points.get(i);
				Point c = points.get(i+2);
				Line line = new Line(a, c);
				point = line.getCenter();
				temp.quadTo(a.x, a.y, point.x, point.y);
			}
			else if(i + 1 < size)
			{
				Point a = points.get(i);
				Point b = points.get(i+1);
				temp.quadTo(a.x, a.y, b.x, b.y);
			}
			
		}
		
		path.set(temp);
	}
	
	public abstract void onDown(float x, float y);
	
	public abstract void onMove(float x, float y);
	
	public abstract Stroke onUp();
	
	public void onMultiDown(float x1, float y1, float x2, float y2)
	{
		
	}
	
	public void onMultiMove(float x1, float y1, float x2, float y2)
	{
		
	}
	
	public void onMultiUp()
	{
		
	}
	
	public abstract void redraw(Canvas canvas, Attributes attributes);
	
	public abstract void draw(Canvas canvas);
	
	public void drawCursor(Canvas canvas, float x, float y)
	{
		
	}
	
	/**
	 * Steps through the points 3 at a time. For 7 points it traces cubicTo(P1, P2, midpoint of P2
	 * and P4), then cubicTo(P4, P5, P6), so P3 is not used. Leftovers that cannot form a full
	 * cubic are dropped, and below 4 points the target path is left unchanged.
	 */
	public void cubicSmooth(List<Point> points, PathTracer path)
	{
		PathTracer temp = new PathTracer();
		int size = points.size();
		if(size < 4)
			return;
		//start
		Point point = points.get(0);
		temp.moveTo(point.x, point.y);
		
		for(int i=1; i < size; i+=3)
		{
			if(i + 3 < size)
			{
				Point a = points.get(i);
				Point b = points.get(i + 1);
				Point d = points.get(i+3);
				Line line = new Line(b, d);
				point = line.getCenter();
				temp.cubicTo(a.x, a.y, b.x, b.y, point.x, point.y);
			}
			else if(i + 2 < size)
			{
				Point a = points.get(i);
				Point b = points.get(i + 1);
				Point c = points.get(i + 2);
				temp.cubicTo(a.x, a.y, b.x, b.y, c.x, c.y);
			}
		}
		
		path.set(temp);
	}
	
	public void cubicSmooth2(List<Point> points, PathTracer path)
	{
		PathTracer temp = new PathTracer();
		int size = points.size();
		// Unlike cubicSmooth, short inputs still produce a path: 2 points give a line, 3 give a
		// quadratic, and 0 or 1 set an empty path.
		if(size < 4)
		{
			if(size == 2)
			{
				Point a = points.get(0);
				Point b = points.get(1);
				temp.moveTo(a.x, a.y);
				temp.lineTo(b.x, b.y);
			}
			else if(size == 3)
			{
				Point a = points.get(0);
				Point b = points.get(1);
				Point c = points.get(2);
				temp.moveTo(a.x, a.y);
				temp.quadTo(b.x, b.y, c.x, c.y);
			}
			
			path.set(temp);
			return;
		}
			
		//start
		Point point = points.get(0);
		temp.moveTo(point.x, point.y);
		
		for(int i=1; i < size; i+=3)
		{
			if(i + 3 < size)
			{
				Point a = points.get(i);
				Point b = points.get(i + 1);
				Point d = points.get(i+3);
				Line line = new Line(b, d);
				point = line.getCenter();
				temp.cubicTo(a.x, a.y, b.x, b.y, point.x, point.y);
			}
			else if(i + 2 < size)
			{
				Point a = points.get(i);
				Point b = points.get(i + 1);
				Point c = points.get(i + 2);
				temp.cubicTo(a.x, a.y, b.x, b.y, c.x, c.y);
			}
			else if(i + 1 < size)
			{
				Point a = points.get(i);
				Point b = points.get(i + 1);
				temp.lineTo(b.x, b.y);
			}
		}
		
		path.set(temp);
	}

	/**
	 * Static general smoother. An empty list leaves the path unchanged, and 1 to 4 points map
	 * directly to moveTo, line, quadratic or a single cubic. Longer inputs use cubics whose ends
	 * are midpoints between control points, so consecutive curves join where the control polygon
	 * bends.
	 */
	public static void smooth(List<Point> points, PathTracer path)
	{
		PathTracer temp = new PathTracer();

		int size = points.size();

		if(size == 0)
			return;

		Point point = points.get(0);
		temp.moveTo(point.x, point.y);

		//1 point = moveTo
		if(size == 1)
		{
			path.set(temp);
			return;
		}
		if(size == 2)
		{
			point = points.get(1);
			temp.lineTo(point.x, point.y);
			path.set(temp);
			return;
		}

		if(size == 3)
		{
			Point a = points.get(1);
			Point b = points.get(2);
			temp.quadTo(a.x, a.y, b.x, b.y);
			path.set(temp);
			return;
		}

		if(size == 4)
		{
			Point a = points.get(1);
			Point b = points.get(2);
			Point c = points.get(3);
			temp.cubicTo(a.x, a.y, b.x, b.y, c.x, c.y);
			path.set(temp);
			return;
		}

		// Each interior cubic consumes 3 points, and remain picks the tail shape. For 8 points,
		// segments is 3, remain is 0 and cubics is 1. For 5, 6 and 7 points, cubics is 0 and
		// remain is 0, 1 and 2, so only the tail branch draws.
		int segments = (size+1)/3;
		int remain = (size+1)%3;
		int cubics = segments-2;


		for(int s=0; s < cubics; s++)
		{
			Point a = points.get(s*3+1);
			Point b = points.get(s*3+2);
			// The curve ends at the midpoint between P[3s+2] and P[3s+4], so P[3s+3] is not used,
			// and the next cubic starts from that midpoint.
			Point c = points.get(s*3+4);
			Line line = new Line(b, c);
			Point mid = line.getCenter();
			temp.cubicTo(a.x, a.y, b.x, b.y, mid.x, mid.y);
		}

		//Finish with the remaining points

		if(remain == 0)
		{
			// For 8 points this traces quadTo(P4, midpoint of P4 and P6), then quadTo(P6, P7). For
			// 5 points it traces quadTo(P1, midpoint of P1 and P3), then quadTo(P3, P4).
			Point a = points.get(size-4);
			Point b = points.get(size-2);
			Point c = points.get(size-1);
			Line line = new Line(a, b);
			Point d = line.getCenter();
			temp.quadTo(a.x, a.y, d.x, d.y);
			temp.quadTo(b.x, b.y, c.x, c.y);
		}
		else if(remain == 1)
		{
			// For 6 points this traces cubicTo(P1, P2, midpoint of P2 and P4), then quadTo(P4,
			// P5). For 9 points it continues from the interior cubic's end at the midpoint of P2
			// and P4.
			Point a = points.get(size-5);
			Point b = points.get(size-4);
			Point c = points.get(size-2);
			Point d = points.get(size-1);
			Line line = new Line(b, c);
			Point m = line.getCenter();
			temp.cubicTo(a.x, a.y, b.x, b.y, m.x, m.y);
			temp.quadTo(c.x, c.y, d.x, d.y);
		}
		else if(remain == 2)
		{
			// For 7 points this traces cubicTo(P1, P2, midpoint of P2 and P4), then cubicTo(P4,
			// P5, P6), so the path ends exactly on the last point.
			Point a = points.get(size-6);
			Point b = points.get(size-5);
			Point c = points.get(size-3);
			Point d = points.get(size-2);
			Point e = points.get(size-1);
			Line line = new Line(b, c);
			Point m = line.getCenter();
			temp.cubicTo(a.x, a.y, b.x, b.y, m.x, m.y);
			temp.cubicTo(c.x, c.y, d.x, d.y, e.x, e.y);
		}

		path.set(temp);
	}

	/**
	 * Replays stored points as if they were touch input, so whatever a subclass's onDown, onMove
	 * and onUp do is reproduced. An empty list returns null without calling onUp.
	 */
	public Stroke reconstructFromPoints(List<Point> points, List<Float> pressureList)
	{
		if(points.isEmpty())
			return null;

		for(int i=0; i < points.size(); i++)
		{
			Point p = points.get(i);
			// A point without a matching pressure entry uses full pressure (1.0).
			float pressure = 1.0f;
			if(i < pressureList.size())
			{
				pressure = pressureList.get(i);
			}
			// Pressure.prevPointer is static shared state, reset before each event so the subclass
			// reads this point's pressure. After the loop it still holds the last point's value.
			Pressure.prevPointer = new Pointer(0);
			Pressure.prevPointer.pressure = pressure;

			if(i == 0)
			{
				// Coordinates are cast to int before being passed, so fractional positions are
				// truncated.
				onDown((int)p.x, (int)p.y);
			}
			else
			{
				onMove((int)p.x, (int)p.y);
			}
		}
		return onUp();

	}

	public void quadSmooth2(List<Point> points, PathTracer path)
	{
	}
	
	/**
	 * Signed turn in degrees from direction ab to direction bc, wrapped into the range -180 to
	 * 180.
	 */
	private static float getCornerAngle(Point a, Point b, Point c)
	{
		Line ab = new Line(a, b);
		Line bc = new Line(b, c);
		float aba = (float) Math.toDegrees(ab.getAngle());
		float bca = (float) Math.toDegrees(bc.getAngle());
		float da = getDifferenceAngle(aba, bca);
		return da;
	}
	
	/**
	 * Wraps the difference into the range -180 to 180. For example, angle1 = 170 and angle2 = -170
	 * give -340, which becomes 20.
	 */
	private static float getDifferenceAngle(double angle1, double angle2)
	{
		double da = angle2 - angle1;
		while(da < -180)
			da += 360;
		while(da > 180)
			da -= 360;
		return (float)da;
	}
	
	/**
	 * Inserts one midpoint into each gap longer than 50 units, so a gap of 120 still gets only a
	 * single extra point. The last point is appended on the final pass. A list of 0 or 1 points
	 * returns an empty list because the loop never runs.
	 */
	public List<Point> expand(List<Point> points)
	{
		List<Point> newPoints = new LinkedList<Point>();
		for(int i=0; i < points.size() - 1; i++)
		{
			Point a = points.get(i);
			Point b = points.get(i+1);
			newPoints.add(a);
			Line line = new Line(a, b);
			if(line.getLength() > 50)
				newPoints.add(line.getCenter());
			if(i == points.size() - 2)
				newPoints.add(b);
		}
			
		return newPoints;
	}
	
	/**
	 * Flattens a knot spline into Bezier points: the start point, then for each segment its two
	 * control points and its end point. N knots therefore give 3N - 2 points. Needs at least 2
	 * points for computeControlPoints.
	 */
	public static List<Point> computeKnot(List<Point> points)
	{
		int length = points.size();
		float[] x = new float[length];
		float[] y = new float[length];
		for(int i=0; i < length; i++)
		{
			Point a = points.get(i);
			x[i] = a.x;
			y[i] = a.y;
		}
		
		List<float[]> pxs = computeControlPoints(x);
		List<float[]> pys = computeControlPoints(y);
		
		float[] px1 = pxs.get(0);
		float[] py1 = pys.get(0);
					
		float[] px2 = pxs.get(1);
		float[] py2 = pys.get(1);
		
		List<Point> pts = new LinkedList<Point>();
		
		pts.add(new Point(x[0], y[0]));
		
		for(int i=0; i < length-1; i++)
		{
			pts.add(new Point(px1[i], py1[i]));
			pts.add(new Point(px2[i], py2[i]));
			pts.add(new Point(x[i+1], y[i+1]));
		}
		
		return pts;
	}
	
	/**
	 * The input is copied first, so the caller's list is never touched. Two points draw a straight
	 * line; fewer leave the path unchanged. From 3 points up, the curve passes through every input
	 * point with one cubic per gap, using control points solved separately for x and y.
	 */
	public static void knotSmooth(List<Point> pts, PathTracer path)
	{
		PathTracer temp = new PathTracer();

		List<Point> points = new LinkedList<Point>();
		for(int i=0; i < pts.size(); i++)
		{
			points.add(pts.get(i));
		}
		
		int length = points.size();
		if(length < 3)
		{
			if(length == 2)
			{
				Point a = points.get(0);
				Point b = points.get(1);
				temp.moveTo(a.x, a.y);
				temp.lineTo(b.x, b.y);

				path.set(temp);
			}
			return;
		}
		float[] x = new float[length];
		float[] y = new float[length];
		for(int i=0; i < length; i++)
		{
			Point a = points.get(i);
			x[i] = a.x;
			y[i] = a.y;
		}
		
		List<float[]> pxs = computeControlPoints(x);
		List<float[]> pys = computeControlPoints(y);
		
		temp.moveTo(x[0], y[0]);
		
		float[] px1 = pxs.get(0);
		float[] py1 = pys.get(0);
					
		float[] px2 = pxs.get(1);
		float[] py2 = pys.get(1);
		
		for(int i=0; i < length-1; i++)
		{
			temp.cubicTo(px1[i], py1[i], px2[i], py2[i], (float)x[i+1], (float)y[i+1]);
		}
		
		
		path.set(temp);
	}
	
	/**
	 * Smooths each segment (as produced by getCorneredSegments) separately, so curvature is not
	 * carried across a corner. From the second segment on, the previous segment's last point is
	 * prepended as an extra knot, so the curve stays connected without rounding the corner. A
	 * 1-point segment becomes a moveTo or a lineTo. A first segment with 2 points is drawn as a
	 * plain line.
	 */
	public void knotSmooth2(List<LinkedList<Point>> pointList, PathTracer path, boolean close)
	{
		PathTracer temp = new PathTracer();
		
		Point prevPoint = null;
		
		for(int l=0; l < pointList.size(); l++)
		{
			List<Point> pts = pointList.get(l);
			int length = pts.size();
			
			if(length == 0)
				continue;
			
			if(length == 1)
			{
				Point a = pts.get(0);
				if(l == 0)
					temp.moveTo(a.x, a.y);
				else
					temp.lineTo(a.x, a.y);
				prevPoint = a;
				continue;
			}
			
			if(length == 2)
			{
				Point a = pts.get(0);
				Point b = pts.get(1);
				
				if(l != 0)
				{
					// One extra knot for the previous segment's end, so a 2-point segment after
					// the first becomes a 3-knot curve from prevPoint through a to b.
					length++;
					float[] x = new float[length];
					float[] y = new float[length];
					for(int i=0; i < length; i++)
					{
						if(i == 0 && l != 0)
						{
							x[i] = prevPoint.x;
							y[i] = prevPoint.y;
						}
						else
						{
							int index = i;
							if(l != 0)
								index--;
							Point p = pts.get(index);
							x[i] = p.x;
							y[i] = p.y;
						}
					}
					
					List<float[]> pxs = computeControlPoints(x);
					List<float[]> pys = computeControlPoints(y);
					
					float[] px1 = pxs.get(0);
					float[] py1 = pys.get(0);
								
					float[] px2 = pxs.get(1);
					float[] py2 = pys.get(1);
					
					for(int i=0; i < length - 1; i++)
					{
						temp.cubicTo(px1[i], py1[i], px2[i], py2[i], (float)x[i+1], (float)y[i+1]);
					}
				}
				else
				{
					temp.moveTo(a.x, a.y);
					temp.lineTo(b.x, b.y);
				}
					
				prevPoint = b;
				continue;
			}
			
			// Same prepending as the 2-point case: knot 0 is prevPoint and knot i is pts[i - 1].
			if(l != 0)
				length++;
			float[] x = new float[length];
			float[] y = new float[length];
			for(int i=0; i < length; i++)
			{
				if(i == 0 && l != 0)
				{
					x[i] = prevPoint.x;
					y[i] = prevPoint.y;
				}
				else
				{
					int index = i;
					if(l != 0)
						index--;
					Point p = pts.get(index);
					x[i] = p.x;
					y[i] = p.y;
				}
			}
			
			List<float[]> pxs = computeControlPoints(x);
			List<float[]> pys = computeControlPoints(y);
			
			float[] px1 = pxs.get(0);
			float[] py1 = pys.get(0);
						
			float[] px2 = pxs.get(1);
			float[] py2 = pys.get(1);
			
			if(l == 0)
				temp.moveTo(x[0], y[0]);
			
			for(int i=0; i < length - 1; i++)
			{
				temp.cubicTo(px1[i], py1[i], px2[i], py2[i], (float)x[i+1], (float)y[i+1]);
			}
			
			prevPoint = pts.get(pts.size() - 1);
		}
		
		// Closing first tries a smooth join. Each end's direction is extended 1000 units:
		// backwards from 1 unit into the path, and forwards from 1 unit before its end. If those
		// two lines meet, a quadratic through the meeting point leads back to the first point.
		// close() is called whether or not that join was added.
		if(close)
		{
			if(!pointList.isEmpty())
			{
				LinkedList<Point> ap = pointList.get(0);
				LinkedList<Point> bp = pointList.get(pointList.size() - 1);
				if(ap.size() > 1 && bp.size() > 1)
				{
					
					Point a = ap.get(0);
					
					PathMeasure pm = new PathMeasure(temp, false);
				
					float[] pos = new float[2];
					float[] tan = new float[2];
					
					pm.getPosTan(1.0f, pos, tan);

					float d = 1000.0f;
					Line l1 = new Line(pos[0], pos[1], pos[0] + -d*tan[0], pos[1] + -d*tan[1]);
					
					pm.getPosTan(pm.getLength() - 1.0f, pos, tan);
					Line l2 = new Line(pos[0], pos[1], pos[0] + d*tan[0], pos[1] + d*tan[1]);
					
					Point p = l1.intersectsAt(l2);
					
					if(p != null)
						temp.quadTo(p.x, p.y, a.x, a.y);
					
				}
			}
			temp.close();
		}
		
		path.set(temp);
	}
	
	
	 /**
     * Solves a tridiagonal system for one of coordinates (x or y)
     * of knot curve control points.
     */
	public static List<float[]>  computeControlPoints(float[] K)
    {
		// n is the number of curve segments, one fewer than the knot count, and each output array
		// holds one control point per segment. K needs at least 2 entries.
		int n = K.length-1;
        float[] p1 = new float[n];
        float[] p2 = new float[n];
        
        float[] a = new float[n];
		float[] b = new float[n];
		float[] c = new float[n];
		float[] r = new float[n];
		
		//left most segment
		a[0]=0;
		b[0]=2;
		c[0]=1;
		r[0] = K[0]+2*K[1];
		
		//internal segments
		for (int i = 1; i < n - 1; i++)
		{
			// Interior rows come from matching first and second derivatives where segments meet:
			// p1[i-1] + 4 p1[i] + p1[i+1] = 4 K[i] + 2 K[i+1]. The first and last rows apply
			// natural end conditions, giving coefficients 2, 1 and 2, 7.
			a[i]=1;
			b[i]=4;
			c[i]=1;
			r[i] = 4 * K[i] + 2 * K[i+1];
		}
			
		//right segment
		a[n-1]=2;
		b[n-1]=7;
		c[n-1]=0;
		r[n-1] = 8*K[n-1]+K[n];
		
		//solves Ax=b with the Thomas algorithm
		for (int i = 1; i < n; i++)
		{
			// Forward elimination without pivoting. Every row is strictly diagonally dominant (2 >
			// 1, 4 > 2, 7 > 2), which keeps b[i] away from zero.
			float m = a[i]/b[i-1];
			b[i] = b[i] - m * c[i - 1];
			r[i] = r[i] - m*r[i-1];
		}
	 
		p1[n-1] = r[n-1]/b[n-1];
		for (int i = n - 2; i >= 0; --i)
			p1[i] = (r[i] - c[i] * p1[i + 1]) / b[i];
			
		// The second control point mirrors the next segment's first control point about the shared
		// knot, which keeps the tangent continuous. The last segment's second control point is the
		// midpoint of its end knot and its first control point.
		for (int i=0; i<n-1; i++)
			p2[i]=2*K[i+1]-p1[i+1];
	 
		p2[n-1]=(float)(0.5*(K[n]+p1[n-1]));
		
		// For knots 0, 3, 6: the rows reduce to b1 = 6 and r1 = 24, so p1 = {1, 4} and p2 = {2,
		// 5}. Evenly spaced collinear knots thus get evenly spaced control points at 1, 2, 4 and
		// 5.
		List<float[]> ps = new LinkedList<float[]>();
		ps.add(p1);
		ps.add(p2);
			
		return ps;
    }

    
    //Attempt to do smarter smoothed path without overshoot
    public void quadSmooth3(List<Point> points, PathTracer path)
	{
		// Same stepping as quadSmooth, but each quadratic's end point is chosen differently, and
		// below 3 points the target path is left unchanged.
		PathTracer temp = new PathTracer();
		int size = points.size();
		if(size < 3)
			return;
		//start
		Point point = points.get(0);
		temp.moveTo(point.x, point.y);
		
		for(int i=1; i < size; i+=2)
		{
			if(i + 2 < size)
			{
				Point a = points.get(i);
				Point b = points.get(i + 1);
				Point c = points.get(i+2);
				Line line = new Line(a, c);
				float angle = line.getAngle();
				// A perpendicular through the middle point b is intersected with a-c to find b's
				// foot on that line; without an intersection the midpoint is used. The foot is
				// clamped to between 0.3 and 0.7 of the way along a-c. For example, with a =
				// (0,0), c = (10,0) and b = (9,5), the foot (9,0) gives t = 0.9, so
				// line.getPointAtT(0.7f) is used instead.
				Point pa = new Point((float)(b.x + 10 * Math.cos(angle + Math.PI/2)), (float)(b.y + 10 * Math.sin(angle + Math.PI/2)));
				Line bb = new Line(b, pa);
				Point nb = bb.intersectsAt(line);
				if(nb == null)
					nb = line.getCenter();
				Line anb = new Line(a, nb);
				float anbl = anb.getLength();
				float acl = line.getLength();
				float t = anbl/acl;
				if(t < 0.3f)
					nb = line.getPointAtT(0.3f);
				else if(t > 0.7f)
					nb = line.getPointAtT(0.7f);
				temp.quadTo(a.x, a.y, nb.x, nb.y);
			}
			else if(i + 1 < size)
			{
				Point a = points.get(i);
				Point b = points.get(i+1);
				temp.quadTo(a.x, a.y, b.x, b.y);
			}
			
		}
		
		path.set(temp);
	}
	
	/**
	 * Empty input returns an empty list without calling the utility. Otherwise the points go
	 * through CatmullRomUtils.subdividePoints with n and come back as a new linked list.
	 */
	public List<Point> catmullPopulate(List<Point> points, int n)
	{
		List<Point> pts = new LinkedList<Point>();

		if(points.isEmpty())
			return pts;

		Point[] pnts = new Point[points.size()];
		for(int i=0; i < pnts.length; i++)
		{
			pnts[i] = points.get(i);
		}

		pnts = CatmullRomUtils.subdividePoints(pnts, n);

		for(Point p : pnts)
		{
			pts.add(p);
		}

		return pts;
	}


	/**
	 * Splits a polyline at sharp turns. A sliding window of recent points is checked once it holds
	 * more than 2 points spanning more than 10 units. The direction from the window's first point
	 * to the previous point is compared with the direction from the current point to the next.
	 * Only a signed turn above 60 degrees splits, so turns of the opposite sign never do. Input
	 * under 3 points yields one segment holding all of them, even when empty.
	 */
	public static List<LinkedList<Point>> getCorneredSegments(List<Point> points)
	{
		List<LinkedList<Point>> segments = new LinkedList<LinkedList<Point>>();

		//absolute minimum points need for angles
		if(points.size() < 3)
		{
			LinkedList<Point> length = new LinkedList<Point>();
			for(Point p : points)
			{
				length.add(p);
			}
			segments.add(length);
			return segments;
		}


		int index = 0;
		List<Point> seg = new LinkedList<Point>();

		for(int i=1; i < points.size() - 1; i++)
		{
			Point p = points.get(i);

			if(seg.size() > 2)
			{
				int minLength = 10;
				if(getLength(seg) > minLength)
				{
					Point segStart = seg.get(0);
					int startIndex = points.indexOf(segStart);

					Point p1 = points.get(i - 1);
					Point p2 = points.get(startIndex);
					Line start = new Line(p2, p1);
					Point p3 = points.get(i);
					Point p5 = points.get(i+1);
					Line end = new Line(p3, p5);
					float startAngle = (float) Math.toDegrees(start.getAngle());
					float da = getDifferenceAngle(startAngle, Math.toDegrees(end.getAngle()));

					float minAngle = 60;

					//If change of angle is large enough
					if(da > minAngle)
					{
						//find index approx where really big angle happens
						int cornerIndex = getCornerIndex(seg, startAngle, da);
						// The window holds the points just before i, so window index j is point i
						// - seg.size() + j.
						cornerIndex = i - seg.size() + cornerIndex;//convert to index within points
						//break here
						LinkedList<Point> pnts = new LinkedList<Point>();
						for(int k=index; k <= cornerIndex; k++)
						{
							pnts.add(points.get(k));
						}
						segments.add(pnts);
						index = cornerIndex+1;
						// The next segment begins right after the corner, but the window restarts
						// 3 points after it, because the loop's i++ runs after continue.
						i = cornerIndex + 2;
						seg.clear();
						continue;
					}
					//otherwise the window of points just gets shifted over
					else
					{
						// The window keeps its size and slides one point forward.
						seg.remove(0);
						seg.add(p);
					}
				}
				else
					seg.add(p);
			}
			else
			{
				seg.add(p);
			}
		}

		// Whatever follows the last corner, including the final point the loop never visits, forms
		// the last segment.
		LinkedList<Point> tail = new LinkedList<Point>();
		for(int k=index; k < points.size(); k++)
		{
			tail.add(points.get(k));
		}
		segments.add(tail);

		return segments;
	}

	/**
	 * Returns the first window edge whose direction has turned at least half of the total turn da
	 * from startAngle; a total turn of 90 means the first edge turned 45 or more. If none
	 * qualifies, the last window index is returned.
	 */
	private static int getCornerIndex(List<Point> seg, float startAngle, float da)
	{
		int cornerIndex = seg.size() - 1;
		float halfAngle = da / 2;
		for(int j=0; j < seg.size() - 1; j++)
		{
			Point m3 = seg.get(j);
			Point m4 = seg.get(j + 1);
			Line line = new Line(m3, m4);
			da = getDifferenceAngle(startAngle, Math.toDegrees(line.getAngle()));
			if(da >= halfAngle)
			{
				cornerIndex = j;
				break;
			}
		}
		return cornerIndex;
	}

	/**
	 * Total polyline length; fewer than 2 points give 0.
	 */
	private static float getLength(List<Point> seg)
	{
		float length = 0;
		for(int i=0; i < seg.size() - 1; i++)
		{
			Point p1 = seg.get(i);
			Point p2 = seg.get(i+1);
			Line line = new Line(p1, p2);
			length += line.getLength();
		}
		return length;
	}

	/**
	 * Within each corner-free segment, a run of points grows until it holds more than 4. From then
	 * on, each step fits a Bezier to the run with BezierFit.bestFit and compares smooth() of the
	 * raw run with smooth() of the fit. Once they differ by more than err, the fitted points are
	 * emitted and the run restarts at the current point.
	 */
	public static List<Point> simplify2(List<Point> pts, float err)
	{
		float MAX_ERROR = err;
		List<LinkedList<Point>> pointList = getCorneredSegments(pts);

		List<Point> newPoints = new LinkedList<Point>();
		for(LinkedList<Point> points : pointList)
		{
			List<Point> nPoints = new LinkedList<Point>();
			try
			{
				if(points.size() > 4)
				{
					List<Point> seg = new LinkedList<Point>();
					for(int i=0; i < points.size() - 4; i++)
					{
						if(seg.size() > 4)
						{
							ArrayList<Point> ps = new ArrayList<Point>();
							for(Point pt : seg)
							{
								ps.add(pt);
							}
							BezierFit fitter = new BezierFit();
							Point[] pnts = fitter.bestFit(ps);
							ps.clear();
							for(Point p : pnts)
								ps.add(p);
							PathTracer pa = new PathTracer();
							PathTracer pb = new PathTracer();
							smooth(seg, pa);
							smooth(ps, pb);
							float error = pa.compare(pb);
							if(error > MAX_ERROR)
							{
								for(Point pt : ps)
								{
									nPoints.add(pt);
								}
								seg.clear();
								seg.add(points.get(i));
							}
							else
								seg.add(points.get(i));
						}
						else
							seg.add(points.get(i));
					}
					// The last 4 points are always added to the final run, so a segment's end is
					// never cut off.
					for(int i=points.size() - 4; i < points.size(); i++)
					{
						seg.add(points.get(i));
					}
					if(seg.size() > 4)
					{
						ArrayList<Point> ps = new ArrayList<Point>();
						for(Point pt : seg)
						{
							ps.add(pt);
						}
						BezierFit fitter = new BezierFit();
						Point[] pnts = fitter.bestFit(ps);
						for(Point p : pnts)
							nPoints.add(p);
					}
					else
					{
						for(Point p : seg)
							nPoints.add(p);
					}
				}
				else
					nPoints = points;
			}
			catch(Exception e)
			{
				nPoints = points;
			}
			for(Point p : nPoints)
				newPoints.add(p);

			//Repeat the last point three times
			for(int i=0; i < 3; i++)
				newPoints.add(nPoints.get(nPoints.size() - 1));
		}

		return newPoints;
	}

	//Drops points that are within d of the preceding input point
	private static List<Point> filter(List<Point> pts, float d)
	{
		List<Point> points = new LinkedList<Point>();
		for(int i=0; i < pts.size(); i++)
		{
			if(i == 0)
				points.add(pts.get(0));
			else
			{
				Point a = pts.get(i-1);
				Point b = pts.get(i);
				Line line = new Line(a, b);
				if(line.getLength() > d)
					points.add(b);
			}
		}
		return points;
	}

	public static List<Point> simplify(List<Point> points, float err, float min, float corner)
	{
		// Near-duplicate samples closer than 2 units are removed first.
		points = filter(points, 2);

		Debugger.print("points.size = " + points.size());

		List<Point> newPoints = new LinkedList<Point>();
		try
		{
			if(points.size() > 4)
			{
				List<Point> seg = new LinkedList<Point>();

				// prevAngle is a reference direction in radians, starting at 0. It moves only when
				// the turn from it reaches min, so small wobbles are measured against a held
				// direction instead of adding up.
				float prevAngle = 0;
				float sumDA = 0;
				for(int i=0; i < points.size() - 4; i++)
				{
					if(i > 0)
					{
						Point p1 = points.get(i-1);
						Point p2 = points.get(i);
						Line line = new Line(p1, p2);
						float angle = line.getAngle();
						float da = getDifferenceAngle(Math.toDegrees(line.getAngle()), Math.toDegrees(prevAngle));
						da = (float)Math.toRadians(da);
						if(Math.abs(da) < min)
							da = 0;
						else
							prevAngle = angle;
						// A turn larger than corner (in radians) marks a corner. The point before
						// it is emitted twice and the pending run is discarded.
						if(i > 0 && Math.abs(da) > corner)
						{
							newPoints.add(points.get(i-1));
							newPoints.add(points.get(i-1));
							seg.clear();
						}
						else
						{
							if(i > 1)
								sumDA += Math.abs(da);

							Debugger.print("da = " + da);
							Debugger.print("sumDa = " + sumDA);
							Debugger.print("------------------");
						}
					}
					// Once the run holds more than 4 points and its accumulated turning exceeds
					// err, it is replaced by its Bezier fit and the turning sum restarts.
					if(seg.size() > 4 && sumDA > err)
					{
						sumDA = 0;
						ArrayList<Point> ps = new ArrayList<Point>();
						for(Point a : seg)
						{
							ps.add(a);
						}
						BezierFit fitter = new BezierFit();
						Point[] pnts = fitter.bestFit(ps);
						ps.clear();
						for(Point a : pnts)
							ps.add(a);
						for(Point a : ps)
							newPoints.add(a);
						seg.clear();
					}
					else
						seg.add(points.get(i));
				}
				// As in simplify2, the final 4 points always join the last run.
				for(int i=points.size() - 4; i < points.size(); i++)
				{
					seg.add(points.get(i));
				}
				if(seg.size() > 4)
				{
					ArrayList<Point> ps = new ArrayList<Point>();
					for(Point a : seg)
					{
						ps.add(a);
					}
					BezierFit fitter = new BezierFit();
					Point[] pnts = fitter.bestFit(ps);
					for(Point a : pnts)
						newPoints.add(a);
				}
				else
				{
					for(Point a : seg)
						newPoints.add(a);
				}
			}
			else
				newPoints = points;
		}
		catch(Exception e)
		{
			newPoints = points;
		}
		return newPoints;
	}


	/**
	 * Lists under 5 points are returned as the same object; longer ones are copied into an
	 * ArrayList for the reducer.
	 */
	public static List<Point> simplifyDP(List<Point> points, float tolerance)
	{
		if(points.size() >= 5)
		{
			ArrayList<Point> pnts = new ArrayList<Point>();
			for(Point p : points)
				pnts.add(p);
			points = DouglasPeuckerReducer.reduceWithTolerance(pnts, tolerance);
		}
		return points;
	}

	/**
	 * Splits the points wherever the turn at a point reaches CORNER degrees; only turns of the
	 * positive sign count. Each piece is reduced with Douglas-Peucker on its own, so a corner
	 * point cannot be removed as lying close to a straight line through its neighbours. The
	 * reduced pieces are joined in order.
	 */
	public static List<Point> simplifyDP2(List<Point> points, float tolerance)
	{
		if(points.size() >= 5)
		{
			ArrayList<Point> pnts = new ArrayList<Point>();
			ArrayList<Point> seg = new ArrayList<Point>();
			List<ArrayList<Point>> segments = new ArrayList<ArrayList<Point>>();
			for(int i=0; i < points.size(); i++)
			{
				Point p = points.get(i);

				// The last point is appended without an angle check, so it always stays in the
				// final segment.
				if(i == 0 || i == points.size() - 1 || seg.size() < 2)//first or last point, or too few to measure an angle
				{
					seg.add(p);
					continue;
				}

				Point a = seg.get(seg.size() - 2);
				Point b = seg.get(seg.size() - 1);
				Point c = p;

				Line ab = new Line(a, b);
				Line bc = new Line(b, c);

				float prevAngle = (float) Math.toDegrees(ab.getAngle());
				float nextAngle = (float) Math.toDegrees(bc.getAngle());

				float diffAngle = getDifferenceAngle(prevAngle, nextAngle);


				if(diffAngle >= CORNER)
				{
					ArrayList<Point> tempSeg = new ArrayList<Point>();
					for(Point temp : seg)
					{
						tempSeg.add(temp);
					}
					segments.add(tempSeg);
					// The turning point p starts the new segment, and b ends the previous one.
					seg.clear();
					seg.add(p);
					continue;
				}

				seg.add(p);
			}
			if(!seg.isEmpty())
				segments.add(seg);

			Debugger.print("SEGS = " + segments.size());

			for(ArrayList<Point> segment : segments)
			{
				List<Point> ps = DouglasPeuckerReducer.reduceWithTolerance(segment, tolerance);
				for(Point a : ps)
				{
					pnts.add(a);
				}
			}

			points = pnts;
			return points;
		}
		return points;
	}

	/**
	 * Largest perpendicular distance of any interior point from the chord joining the first and
	 * last points; under 3 points gives 0.
	 */
	private static float getNoise(List<Point> pts)
	{
		float max = 0.0f;

		if(pts.size() < 3)
			return max;

		Line line = new Line(pts.get(0), pts.get(pts.size() - 1));

		//Check all distances from points to line
		float x1 = line.x1;
		float y1 = line.y1;
		float x2 = line.x2;
		float y2 = line.y2;

		float ux = x2 - x1;
		float uy = y2 - y1;

		for(int i=1; i < pts.size()-1; i++)
		{
			Point p = pts.get(i);

			float x3 = p.x;
			float y3 = p.y;

			float vx = x3 - x1;
			float vy = y3 - y1;

			float dot = ux*vx+uy*vy;

			float dv = (float)(Math.pow(vx, 2) + Math.pow(vy, 2));
			float du = (float)(Math.pow(ux, 2) + Math.pow(uy, 2));

			// By Pythagoras, the squared distance equals |v|^2 minus the squared projection
			// (u·v)^2 / |u|^2. For a chord from (0,0) to (10,0) and the point (5,3): dot is 50, dv
			// is 34 and du is 100, so the distance is sqrt(34 - 25) = 3.
			float dist = (float)Math.sqrt(dv - Math.pow(dot, 2) / du);

			max = Math.max(dist, max);
		}

		return max;
	}

	private static List<float[]> simplifyDouglasPeucker (float[][] points, float sqTolerance)
	{
		int len = points.length;
		// A non-null entry marks a kept point. Collecting by scanning markers keeps the output in
		// input order.
		Integer[] markers = new Integer[len];
		Integer first = 0;
		Integer last = len - 1;
		float maxSqDist;
		float sqDist;
		int index = 0;

		ArrayList<Integer> firstStack = new ArrayList<Integer>();
		ArrayList<Integer> lastStack = new ArrayList<Integer>();

		ArrayList<float[]> newPoints = new ArrayList<float[]>();

		markers[first] = markers[last] = 1;

		while(last != null)
		{
			maxSqDist = 0;

			for(int i=first + 1; i < last; i++)
			{
				sqDist = getSquareSegmentDistance(points[i], points[first], points[last]);

				if(sqDist > maxSqDist)
				{
					index = i;
					maxSqDist = sqDist;
				}
			}

			// Tolerance and distances are squared, so no square root is needed for the comparison.
			if(maxSqDist > sqTolerance)
			{
				markers[index] = 1;

				firstStack.add(first);
				lastStack.add(index);

				firstStack.add(index);
				lastStack.add(last);
			}
			if(firstStack.size() > 1)
				first = firstStack.remove(firstStack.size() - 1);
			else
				first = null;
			if(lastStack.size() > 1)
				last = lastStack.remove(lastStack.size() - 1);
			else
				last = null;
		}

		for(int i=0; i < len; i++)
		{
			if(markers[i] != null)
			{
				newPoints.add(points[i]);
			}
		}

		return newPoints;
	}

	/**
	 * Squared distance from p to the segment p1-p2. The projection parameter t is clamped to the
	 * segment's ends, and a zero-length segment measures to p1. For p1 = (0,0), p2 = (10,0) and p
	 * = (15,4): t is 1.5, so the nearest point is p2, giving 5^2 + 4^2 = 41.
	 */
	private static float getSquareSegmentDistance(float[] p, float[] p1, float[] p2)
	{
		float x = p1[0], y = p1[1], dx = p2[0] - x, dy = p2[1] - y, t;

		if(dx != 0 || dy != 0)
		{
			t = ((p[0] - x) * dx + (p[1] - y) * dy) / (dx * dx + dy * dy);
			if (t > 1) {
				x = p2[0];
				y = p2[1];
			} else if(t > 0) {
				x += dx * t;
				y += dy * t;
			}
		}
		dx = p[0] - x;
		dy = p[1] - y;

		return dx * dx + dy * dy;
	}

	public static void pnSmooth(List<Point> points, PathTracer path)
	{
		List<Point> pnPoints = getPnPoints(points);
		PathTracer temp = new PathTracer();

		if(pnPoints.size() < 2)
		{
			path.set(temp);
			return;
		}

		// The handle points come in the order P0, then for each interior point its in-handle, the
		// point and its out-handle, then the last point. So the path is a quadratic into the first
		// interior point, cubics from each out-handle through the next in-handle, and a quadratic
		// from the last out-handle to the end. With 3 input points this is quadTo(A1, P1) then
		// quadTo(C1, P2).
		if(pnPoints.size() >= 5)
		{
			Point a = pnPoints.get(0);
			Point b = pnPoints.get(1);
			Point c = pnPoints.get(2);
			temp.moveTo(a.x, a.y);
			temp.quadTo(b.x, b.y, c.x, c.y);

			for(int i=3; i < pnPoints.size()-2; i+=3)
			{
				a = pnPoints.get(i);
				b = pnPoints.get(i+1);
				c = pnPoints.get(i+2);
				temp.cubicTo(a.x, a.y, b.x, b.y, c.x, c.y);
			}

			a = pnPoints.get(pnPoints.size()-2);
			b = pnPoints.get(pnPoints.size()-1);
			temp.quadTo(a.x, a.y, b.x, b.y);
		}
		else
		{
			Point a = pnPoints.get(0);
			Point b = pnPoints.get(1);
			temp.moveTo(a.x, a.y);
			temp.lineTo(b.x, b.y);
		}

		path.set(temp);
	}

	/**
	 * Under 3 points the input list itself is returned.
	 */
	private static List<Point> getPnPoints(List<Point> points)
	{
		if(points.size() < 3)
			return points;

		float offset = 0.3f;
		//start
		List<Point> pts = new LinkedList<Point>();

		Point p_a = points.get(0);
		pts.add(p_a);

		for(int i=0; i < points.size()-1; i++)
		{
			if(i + 2 < points.size())
			{
				Point p0 = points.get(i);
				Point p1 = points.get(i+1);
				Point p2 = points.get(i+2);
				Line line_a = new Line(p0, p1);
				Line line_b = new Line(p1, p2);
				Line line_c = new Line(p0, p2);
				// Both handles lie on a line through p1 parallel to the chord p0-p2, so the
				// curve's tangent at p1 follows that chord. Each handle's length is 30% of its
				// adjacent segment; neighbours 10 and 20 units away give handles 3 and 6 long.
				float tan = line_c.getAngle();
				float la = line_a.getLength() * offset;
				float lb = line_b.getLength() * offset;
				Point a = new Point((float)(p1.x + la * Math.cos(tan + Math.PI)), (float)(p1.y + la * Math.sin(tan + Math.PI)));
				Point c = new Point((float)(p1.x + lb * Math.cos(tan)), (float)(p1.y + lb * Math.sin(tan)));
				pts.add(a);
				pts.add(p1);
				pts.add(c);
			}
		}

		Point p_b = points.get(points.size() - 1);
		pts.add(p_b);

		return pts;
	}
	
	public abstract void save(BufferedWriter writer, Attributes attributes) throws IOException;

	public void destroy()
	{
		
	}
	
	/**
	 * The default returns null; only subclasses that override it return a stroke.
	 */
	public Stroke getStroke()
	{
		return null;
	}

	public void setupDialog(View view, StrokePreview preview)
	{

	}

	@Override
	public abstract String toString();

	public abstract Brush copy();

	/**
	 * These are inner, non-static classes, so each event needs an enclosing Brush. Coordinates are
	 * ints, so float touch positions must be cast by the caller. Up and MultiUp carry no
	 * coordinates, which keeps them at 0.
	 */
	public class BrushEvent
	{
		public static final int DOWN = 1;
		public static final int MOVE = 2;
		public static final int UP = 3;
		public static final int MULTI_DOWN = 4;
		public static final int MULTI_MOVE = 5;
		public static final int MULTI_UP = 6;

		int type;
		int x1, y1, x2, y2;
	}

	public class Down extends BrushEvent
	{
		public Down(int x1, int y1)
		{
			type = DOWN;
			this.x1 = x1;
			this.y1 = y1;
		}
	}

	public class Move extends BrushEvent
	{
		public Move(int x1, int y1)
		{
			type = MOVE;
			this.x1 = x1;
			this.y1 = y1;
		}
	}

	public class Up extends BrushEvent
	{
		public Up()
		{
			type = UP;
		}
	}

	public class MultiDown extends BrushEvent
	{
		public MultiDown(int x1, int y1, int x2, int y2)
		{
			type = MULTI_DOWN;
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
		}
	}

	public class MultiMove extends BrushEvent
	{
		public MultiMove(int x1, int y1, int x2, int y2)
		{
			type = MULTI_MOVE;
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
		}
	}

	public class MultiUp extends BrushEvent
	{
		public MultiUp()
		{
			type = MULTI_UP;
		}
	}
}
