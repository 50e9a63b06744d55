/*
 * Holds the drawing view's state in static fields: a pending gesture transform (tx, ty, zoom, and
 * deg about pivot px, py) and globalMatrix, which accumulates committed transforms. Gestures set
 * the pending values through update, and drawing concatenates them onto the canvas.
 * applyMatrixToPaths and navigateTo fold a transform into globalMatrix, pass the same matrix to
 * the symmetry, guide line, strict and stroke managers, then reset the pending values. The global
 * zoom, rotation and translation are read back by mapping the segment from (-100000,0) to
 * (100000,0) through globalMatrix and measuring its length, angle and center.
 */
package com.dalvetec.design;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.dalvetec.design.brushes.Symmetry;

import custom.utils.Debugger;
import custom.utils.Line;
import custom.utils.Point;

import java.text.DecimalFormat;

public class Camera
{
	public static final float TEST_SCREEN_W = 854.0f, TEST_SCREEN_H = 480.0f;
	public static float W_RATIO = 0, H_RATIO = 0;
	public static int screen_w = 0, screen_h = 0;
	public static int canvas_w = 0, canvas_h = 0;
	public static int w = 0, h = 0;
	public static float globalZoom = 1, globalTX = 0, globalTY = 0, globalDeg = 0;
	public static float zoom = 1, tx = 0, ty = 0, deg = 0, px = 0, py = 0, prevZoom, prevTx, prevTy, prevDeg, prevPx, prevPy;
	public static Matrix globalMatrix = new Matrix();
	public static boolean doubleTapped = false;
	public static int mirror = 1;
	public static void applyMatrix(Canvas canvas)
	{
		// Translate first, then scale and rotate about the pivot; getMatrix and applyMatrixToPaths
		// build the same order, so the preview matches what is committed.
		Matrix matrix = new Matrix();
		matrix.setTranslate(tx, ty);
		matrix.postScale(zoom, zoom, px, py);
		matrix.postRotate(deg, px, py);
		canvas.concat(matrix);
		// A NaN zoom is reset only after the matrix is concatenated, so it takes effect from the
		// next call.
		if (Float.isNaN(zoom))
		{
			zoom = 1.0f;
		}
	}
	public static PathTracer applyMatrix(PathTracer path)
	{
		// Undoes the pending translation scaled by zoom, divides by zoom, then rotates by deg
		// about the pivot, writing into a new PathTracer.
		Matrix matrix = new Matrix();
		matrix.setTranslate(-tx * zoom, -ty * zoom);
		matrix.postScale(1.0f / zoom, 1.0f / zoom);
		matrix.postRotate(deg, px, py);
		PathTracer dst = new PathTracer();
		path.transform(matrix, dst);
		return dst;
	}
	public static PathTracer applyReverseMatrix(PathTracer path)
	{
		PathTracer dst = new PathTracer();
		path.transform(getReverseMatrix(), dst);
		return dst;
	}
	// Derives the inverse of the global transform from how it maps a long horizontal reference segment
	public static Matrix getReverseMatrix()
	{
		// The long segment keeps rounding in the mapped endpoints small relative to the measured
		// length and angle.
		Point a = new Point(-100000, 0);
		Point b = new Point(100000, 0);
		a.transform(globalMatrix);
		b.transform(globalMatrix);
		Line ab = new Line(a, b);
		Point c = ab.getCenter();
		float rTX = -c.x;
		float rTY = -c.y;
		float rDeg = (float) Math.toDegrees(-ab.getAngle());
		// Example: if globalMatrix doubles scale, the segment maps to length 400000 and rZoom is
		// 0.5.
		float rZoom = 200000 / ab.getLength();
		Matrix m = new Matrix();
		// Moves the mapped center to the origin first, then removes the rotation, then the scale.
		m.setTranslate(rTX, rTY);
		m.postRotate(rDeg);
		m.postScale(rZoom, rZoom);
		return m;
	}
	public static float getReverseZoom()
	{
		Point a = new Point(-100000, 0);
		Point b = new Point(100000, 0);
		a.transform(globalMatrix);
		b.transform(globalMatrix);
		Line ab = new Line(a, b);
		return 200000 / ab.getLength();
	}
	public static Stroke applyMatrixToStroke(Stroke stroke, boolean redraw)
	{
		// Works on a new Stroke built from brush.copy() and attributes.copy(), and that new stroke
		// is what gets transformed and returned.
		Stroke temp = new Stroke(stroke.brush.copy(), stroke.attributes.copy());
		float zoom = getGlobalZoom();
		// For brush type 6 the attributes' layer is transformed as a whole instead of a path.
		if (temp.brush.type == 6)
		{
			Layer layer = temp.attributes.layer;
			layer.transform(globalMatrix, false, zoom);
			if (PaintManager.scale) layer.transformPaints(zoom);
		}
		else
		{
			PathTracer path = temp.attributes.path;
			if (path != null)
			{
				// These brush types also keep coordinates in attributes.data, which mapPoints maps
				// as x,y pairs so they stay aligned with the path.
				if (temp.brush.type == 10 || temp.brush.type == 70 || temp.brush.type == 71 || temp.brush.type == 11)
				{
					globalMatrix.mapPoints(temp.attributes.data);
				}
				path.transform(globalMatrix);
			}
			// Paint style is rescaled only when PaintManager.scale is set, while text size always
			// follows the global zoom.
			if (PaintManager.scale) temp.attributes.style.transform(zoom);
			temp.attributes.textSize *= zoom;
			if (redraw)
			{
				temp.attributes.transformSymmetry(globalMatrix);
			}
		}
		return temp;
	}
	public synchronized static void applyMatrixToPaths(boolean redraw)
	{
		// Commits the pending gesture: one matrix is appended to globalMatrix and sent to every
		// dependent manager, so all of them stay in the same coordinates.
		Matrix matrix = new Matrix();
		matrix.setTranslate(tx, ty);
		matrix.postScale(zoom, zoom, px, py);
		matrix.postRotate(deg, px, py);
		// Brush width follows the committed zoom, so width 4 at zoom 2 becomes 8.
		PaintManager.width *= zoom;
		globalMatrix.postConcat(matrix);
		Symmetry.transform(matrix);
		GuideLines.transform(matrix);
		StrictManager.transform(matrix);
		StrokeManager.transform(matrix);
		if (redraw)
		{
			LayersManager.redrawAndShowDialog();
		}
		// The pending values go back to identity so the canvas does not apply the now-committed
		// transform a second time.
		tx = 0;
		ty = 0;
		zoom = 1;
		deg = 0;
		px = 0;
		py = 0;
		Selection.createAllPaths();
		if (Container.handler != null)
		{
			Container.handler.sendEmptyMessage(109);
		}
	}
	public synchronized static void applyMatrixToPaths(float tx, float ty, float zoom, boolean redraw)
	{
		// Translate and scale about the current pivot only, with no rotation.
		Matrix matrix = new Matrix();
		matrix.setTranslate(tx, ty);
		matrix.postScale(zoom, zoom, px, py);
		globalMatrix.postConcat(matrix);
		// Camera.zoom holds the given zoom only while Symmetry and GuideLines are transformed, and
		// is 1 again before the other managers run; tx, ty, deg and the pivot are left as they
		// were.
		Camera.zoom = zoom;
		Symmetry.transform(matrix);
		GuideLines.transform(matrix);
		Camera.zoom = 1.0f;
		StrictManager.transform(matrix);
		StrokeManager.transform(matrix);
		if (redraw)
		{
			LayersManager.redrawAndShowDialog();
		}
	}
	public static void update(final float x, final float y, final float zoom)
	{
		// Zoom below 0.5 is clamped, so 0.3 becomes 0.5.
		float z = zoom;
		if (z < 0.5f)
		{
			z = 0.5f;
		}
		Camera.tx = x;
		Camera.ty = y;
		Camera.zoom = z;
		doubleTapped = false;
	}
	public static void update(final float x, final float y, final float zoom, final float rotation, final float pivotX, final float pivotY)
	{
		float z = zoom;
		// This overload clamps at 0.25 and also sets rotation and pivot.
		if (z < 0.25f) z = 0.25f;
		Camera.tx = x;
		Camera.ty = y;
		Camera.zoom = z;
		Camera.deg = rotation;
		Camera.px = pivotX;
		Camera.py = pivotY;
		doubleTapped = false;
	}
	public static void doubleTap(float x, float y)
	{
		LayersManager.setToFullScreen(false);
	}
	public static void center()
	{
		// Centers a w by h canvas on the screen: with w 1000 and screen_w 800, tx is -100.
		float dw = w - screen_w;
		tx = -dw / 2.0f;
		float dh = h - screen_h;
		ty = -dh / 2.0f;
	}
	private static float fullZoom;
	public static void fullscreen()
	{
		fullZoom = (float) Math.max(Camera.screen_w, Camera.screen_h) / (float) Math.max(Camera.w, Camera.h);
		PaintManager.create();
		// The current brush type's settings are saved before BrushManager.create runs.
		BrushManager.saveBrushSettings(BrushManager.type);
		BrushManager.create();
		Symmetry.init();
		Debugger.print("fullZoom = " + fullZoom);
		fullZoom = 1;
	}
	public static void applyInitialMatrix(Canvas canvas)
	{
		canvas.concat(getInitialMatrix());
	}
	private static Matrix getInitialMatrix()
	{
		// Identity, so applyInitialMatrix leaves the canvas as it is.
		return new Matrix();
	}
	public static Matrix getReverseInitialMatrix()
	{
		return new Matrix();
	}
	public static void explode()
	{
		// Moves the measured global scale, rotation and center into the pending fields, with the
		// pivot and translation at the mapped segment center; implode resets them to identity.
		Point a = new Point(-100000, 0);
		Point b = new Point(100000, 0);
		a.transform(globalMatrix);
		b.transform(globalMatrix);
		Line ab = new Line(a, b);
		Point c = ab.getCenter();
		float rDeg = (float) Math.toDegrees(ab.getAngle());
		float rZoom = ab.getLength() / 200000;
		Matrix m = new Matrix();
		m.setScale(1.0f / rZoom, 1.0f / rZoom);
		float rPX = c.x, rPY = c.y;
		float rTX = rPX, rTY = rPY;
		tx = rTX;
		ty = rTY;
		px = rPX;
		py = rPY;
		zoom = rZoom;
		deg = rDeg;
	}
	public static void implode()
	{
		tx = 0;
		ty = 0;
		px = 0;
		py = 0;
		zoom = 1.0f;
		deg = 0.0f;
	}
	public static float getGlobalZoom()
	{
		float rZoom;
		if (globalMatrix == null)
		{
			rZoom = 1;
		}
		else
		{
			Point a = new Point(-100000, 0);
			Point b = new Point(100000, 0);
			a.transform(globalMatrix);
			b.transform(globalMatrix);
			Line ab = new Line(a, b);
			rZoom = ab.getLength() / 200000;
		}
		return rZoom;
	}
	public static String getZoomText()
	{
		// Combines committed and pending zoom as a percentage, adding decimals as it shrinks:
		// global 2.5 shows Zoom 250%, and 0.03456 shows Zoom 3.456%.
		float z = getGlobalZoom() * zoom * 100;
		DecimalFormat df = new DecimalFormat("#####");
		if (z < 100)
		{
			df = new DecimalFormat("##.##");
		}
		if (z < 10)
		{
			df = new DecimalFormat("#.###");
		}
		if (z < 1)
		{
			df = new DecimalFormat(".#####");
		}
		return "Zoom " + df.format(z) + "%";
	}
	public static Matrix getMatrix()
	{
		Matrix matrix = new Matrix();
		matrix.setTranslate(tx, ty);
		matrix.postScale(zoom, zoom, px, py);
		matrix.postRotate(deg, px, py);
		return matrix;
	}
	public static float getGlobalRotate()
	{
		// Angle of the mapped segment in degrees; getGlobalTX and getGlobalTY return the negated
		// center of the same segment.
		Point a = new Point(-100000, 0);
		Point b = new Point(100000, 0);
		a.transform(globalMatrix);
		b.transform(globalMatrix);
		Line ab = new Line(a, b);
		return (float) Math.toDegrees(ab.getAngle());
	}
	public static float getGlobalTX()
	{
		Point a = new Point(-100000, 0);
		Point b = new Point(100000, 0);
		a.transform(globalMatrix);
		b.transform(globalMatrix);
		Line ab = new Line(a, b);
		return -ab.getCenter().x;
	}
	public static float getGlobalTY()
	{
		Point a = new Point(-100000, 0);
		Point b = new Point(100000, 0);
		a.transform(globalMatrix);
		b.transform(globalMatrix);
		Line ab = new Line(a, b);
		return -ab.getCenter().y;
	}
	public static Matrix getCurrentReverseMatrix()
	{
		Matrix matrix = new Matrix();
		// Same inverse-style construction as applyMatrix(PathTracer), returned as a Matrix.
		matrix.setTranslate(-tx * zoom, -ty * zoom);
		matrix.postScale(1.0f / zoom, 1.0f / zoom);
		matrix.postRotate(deg, px, py);
		return matrix;
	}
	public static void navigateTo(Stroke stroke)
	{
		// Fits the stroke on screen: its bounds are mapped to screen space, moved to the screen
		// center, scaled about it and committed like applyMatrixToPaths.
		RectF rect = stroke.getBounds();
		// Zero-width or zero-height bounds are skipped, since the fit factors divide by them.
		if (rect.width() != 0 && rect.height() != 0)
		{
			// All four corners are mapped because under rotation the screen box must enclose every
			// one of them.
			Point ul = new Point(rect.left, rect.top), ur = new Point(rect.right, rect.top), br = new Point(rect.right, rect.bottom), bl = new Point(rect.left, rect.bottom);
			ul.transform(Camera.globalMatrix);
			ur.transform(Camera.globalMatrix);
			br.transform(Camera.globalMatrix);
			bl.transform(Camera.globalMatrix);
			RectF bounds = new RectF(Math.min(Math.min(ul.x, ur.x), Math.min(br.x, bl.x)), Math.min(Math.min(ul.y, ur.y), Math.min(br.y, bl.y)), Math.max(Math.max(ul.x, ur.x), Math.max(br.x, bl.x)), Math.max(Math.max(ul.y, ur.y), Math.max(br.y, bl.y)));
			float dx = Camera.screen_w / 2 - bounds.centerX();
			float dy = Camera.screen_h / 2 - bounds.centerY();
			float pw = bounds.width(), ph = bounds.height();
			float ws = Camera.screen_w / pw, hs = Camera.screen_h / ph;
			float s;
			// Example: screen 800x480 and box 200x200 give ws 4 and hs 2.4; 4 times 200 is not
			// below 480, so s is 2.4, halving gives 1.2, and the rule below turns that into 1.
			if (ws > hs)
			{
				if (ws * ph < Camera.screen_h)
				{
					s = ws;
				}
				else
				{
					s = hs;
				}
			}
			else
			{
				if (hs * pw < Camera.screen_w)
				{
					s = hs;
				}
				else
				{
					s = ws;
				}
			}
			s *= 0.5f;
			// Factors strictly between 1 and 10 become 1, so such a target is centered but not
			// enlarged.
			if (s < 10.0f && s > 1.0f) s = 1.0f;
			Matrix m = new Matrix();
			m.setTranslate(dx, dy);
			m.postScale(s, s, Camera.screen_w / 2, Camera.screen_h / 2);
			PaintManager.width *= s;
			// zoom holds s while the managers are transformed, then goes back to 1 with the other
			// pending values.
			Camera.zoom = s;
			Camera.globalMatrix.postConcat(m);
			Symmetry.transform(m);
			GuideLines.transform(m);
			StrictManager.transform(m);
			StrokeManager.transform(m);
			LayersManager.redrawAndShowDialog();
			tx = 0;
			ty = 0;
			Camera.zoom = 1;
			deg = 0;
			px = 0;
			py = 0;
			Selection.createAllPaths();
			Container.handler.sendEmptyMessage(109);
		}
	}
}
