/*
 * Mirrors one touch stroke across a chosen symmetry mode: a horizontal axis, a vertical axis, an
 * arbitrary line, a radial fan or a kaleidoscope. All state is static and shared. init builds the
 * brush list for the current type, rCount and planes, and it must run before touches, because
 * onDown indexes brushes directly. onDown, onMove and onUp feed each brush a mirrored copy of the
 * touch point; holding a touch near the axis or centre for 800 ms switches to adjust mode, where
 * moves drag the axis and onUp records an undoable action. Multi-touch handlers convert px/py to
 * screen space and restore them on exit; draw and drawControls render the strokes and dashed
 * guides, and getSymmetries/getMatricesFromAttributes produce Matrix lists for the single-brush
 * path.
 */
package com.dalvetec.infinitestudio.sketchbook;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.MainView;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.brushes.Brush;
import com.dalvetec.infinitestudio.sketchbook.brushes.BrushManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Symmetry {

	/**
	 * Half-width in screen pixels of the grab zone around the axis or centre; onDown divides it by
	 * Camera.zoom, so at zoom 2 the zone is 10 canvas units either side.
	 */
	public static final int TOUCH_SIZE = 20;
	/**
	 * Values for type, which selects the branch taken in every handler below.
	 */
	public static final int NONE = 0;
	public static final int X = 1;
	public static final int Y = 2;
	public static final int ANGULAR = 3;
	public static final int RADIAL = 4;
	public static final int KALEIDOSCOPIC = 5;

	/**
	 * px/py hold the axis or centre in canvas coordinates (py alone for X, px alone for Y);
	 * ppx/ppy are snapshots that most handlers restore on exit so routing a touch never moves the
	 * axis.
	 */
	public static float px;
	public static float py;
	public static float ppx;
	public static float ppy;
	/**
	 * angle is the kaleidoscope rotation in radians; onMultiDown stores the two-finger start
	 * direction in pAngle and the current angle in prevAngle, and onMultiMove adds the finger's
	 * turn to prevAngle.
	 */
	public static float angle;
	public static float pAngle;
	public static float prevAngle;

	public static float x;
	public static float y;
	/**
	 * prevX/prevY track the last touch point; downX/downY keep the touch start for the long-press
	 * cancel distance and for multi-touch brush angles; sweep is the radial spread divided by
	 * rCount per copy.
	 */
	public static float prevX;
	public static float prevY;
	public static float downX;
	public static float downY;
	public static float sweep;

	/**
	 * rCount is the number of radial copies; planes is the number of kaleidoscope sectors, and
	 * init makes planes*2 brushes for it.
	 */
	public static int rCount;
	public static int planes;

	/**
	 * Axis position captured when the long-press timer fires, used as the undo value in onUp.
	 */
	private static float oldPX;
	private static float oldPY;

	/**
	 * adjust is set only by the long-press timer; while it is true moves drag the axis instead of
	 * painting. When assist is true the copy that sits on the touch point itself gets no
	 * onDown/onMove.
	 */
	private static boolean adjust;
	public static boolean draw;
	public static boolean assist;

	/**
	 * longpressing is true between a down inside the grab zone and the timer firing or being
	 * cancelled; drawAngle makes the touch define a new symLine; drawFan shows the radial guide
	 * during a two-finger adjust.
	 */
	public static boolean longpressing;
	public static boolean drawAngle;
	private static boolean drawFan;

	public static int type = NONE;

	/**
	 * When connect is true, draw joins every brush path into connectBrush's path; brushes holds
	 * one brush per mirrored copy when useMultipleBrushes, otherwise brush alone is drawn through
	 * matrices.
	 */
	public static Brush connectBrush;
	public static boolean connect = false;
	public static Brush brush;
	public static List<Brush> brushes = new LinkedList<Brush>();
	public static boolean useMultipleBrushes = true;
	public static boolean drawBrushes;

	/**
	 * Mirror line for ANGULAR, always re-extended so its ends lie at y = 0 and y =
	 * Camera.screen_h.
	 */
	public static Line symLine = new Line(0, 0, 0, 0);
	public static Line kLine = new Line(0, 0, 0, 0);

	/**
	 * Dashed light-grey stroke paint used for every guide line in drawControls.
	 */
	public static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static Paint cPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * A cancelled java.util.Timer cannot accept new tasks, so every cancel in this class is
	 * followed by assigning a fresh Timer.
	 */
	private static Timer longTimer = new Timer();

	/**
	 * Receives the stroke result in single-brush mode from onUp and forceUp.
	 */
	public static interface SymmetryListener{
		public void onUp(StrokeResult result);
	}

	public static SymmetryListener listener = null;

	/**
	 * Rebuilds brushes for the current type: X, Y and ANGULAR get the BrushManager brush plus one
	 * copy, RADIAL gets rCount copies without the original, KALEIDOSCOPIC gets planes*2 copies
	 * (planes 3 gives indices 0 to 5), NONE gets just the brush. Each brush's index is set to its
	 * list position. The paints are configured whether or not multiple brushes are used.
	 */
	public static void init(){
		brush = BrushManager.brush;
		if(useMultipleBrushes){
			brushes.clear();
			if (type == X){
				brushes.add(brush); brushes.add(brush.copy());
			} else if (type == Y){
				brushes.add(brush); brushes.add(brush.copy());
			} else if (type == ANGULAR){
				brushes.add(brush); brushes.add(brush.copy());
			} else if (type == RADIAL){
				for(int count=0; count<rCount; count++) brushes.add(brush.copy());
			} else if (type == KALEIDOSCOPIC){
				for(int count=0; count<planes*2; count++) brushes.add(brush.copy());
			} else brushes.add(brush);
			for(int i=0; i<brushes.size(); i++){
				brushes.get(i).index = i;
			}
		}
		paint.setColor(Color.LTGRAY);
		paint.setDither(true);
		// Dash pattern of 5 on, 5 off, with a phase of 1.
		DashPathEffect dash = new DashPathEffect(new float[]{5,5,5,5}, 1);
		paint.setPathEffect(dash);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(2);

		cPaint.setColor(Color.DKGRAY);
		cPaint.setDither(true);
		cPaint.setStyle(Paint.Style.STROKE);
		cPaint.setStrokeJoin(Paint.Join.ROUND);
		cPaint.setStrokeCap(Paint.Cap.ROUND);
		cPaint.setStrokeWidth(1);
		cPaint.setShadowLayer(1, 1, 1, Color.LTGRAY);
	}

	/**
	 * Snapshots px/py into ppx/ppy and restores them at the end, so a down never moves the axis.
	 * drawAngle survives only for ANGULAR, and while it is set no brush is started.
	 */
	public static void onDown(float x, float y){
		drawBrushes = true;
		prevX = x;
		prevY = y;
		downX = x;
		downY = y;
		ppy = py;
		ppx = px;
		if (type != ANGULAR) drawAngle = false;
		if (!drawAngle) {

			if (type == X) {
				// Grab zone test: with py = 300 and zoom 2 the touch y must lie strictly between
				// 290 and 310. The timer then sets adjust, records oldPY and posts message 1 to
				// Main.handler.
				if (y < py + TOUCH_SIZE / Camera.zoom && y > py
						- TOUCH_SIZE / Camera.zoom) {

					longpressing = true;
					longTimer.schedule(new TimerTask() {
						public void run() {
							longpressing = false;
							adjust = true;
							oldPY = py;
							Main.handler.sendEmptyMessage(1);
						}
					}, 800);
				}

				if(useMultipleBrushes){
					if(!assist) brushes.get(0).onDown(x, y);
					// Reflects across the horizontal axis: y' = 2·py − y, so with py = 300 a touch
					// at y = 250 gives 350; the copy is also rotated by π and flagged vFlip.
					brushes.get(1).onDown(x, 2 * py - y);
					brushes.get(1).angle = (float) Math.PI;
					brushes.get(1).vFlip = true;
				}

			} else if (type == Y) {
				if (x < px + TOUCH_SIZE / Camera.zoom && x > px
						- TOUCH_SIZE / Camera.zoom) {

					longpressing = true;
					longTimer.schedule(new TimerTask() {
						public void run() {
							longpressing = false;
							adjust = true;
							oldPX = px;
							Main.handler.sendEmptyMessage(1);
						}
					}, 800);
				}

				if(useMultipleBrushes){
					if(!assist) brushes.get(0).onDown(x, y);
					// Reflects across the vertical axis: x' = 2·px − x.
					brushes.get(1).onDown(2 * px - x, y);
					brushes.get(1).angle = (float) Math.PI;
					brushes.get(1).vFlip = true;
				}

			} else if (type == ANGULAR) {

				// distance from symLine
				float x1 = symLine.x1;
				float y1 = symLine.y1;
				float x2 = symLine.x2;
				float y2 = symLine.y2;
				float x3 = x;
				float y3 = y;

				// Perpendicular distance by Pythagoras: |v|² − (u·v)²/|u|². For the line
				// (0,0)-(10,0) and a touch at (3,4): a = 25, dp = 30, b = 100, so the distance is
				// √(25 − 9) = 4.
				float ux = x2 - x1;
				float uy = y2 - y1;

		        float dp = ux*(x3 - x1) + uy*(y3 - y1);

		        float a = (float) (Math.pow((x3 - x1), 2) + Math.pow((y3 - y1), 2));
		        float b = (float) (Math.pow(ux, 2) + Math.pow(uy, 2));
		        float dist = (float) Math.sqrt(a - Math.pow(dp, 2)/b);


				if (dist < TOUCH_SIZE / Camera.zoom) {
					longpressing = true;
					longTimer.schedule(new TimerTask() {
						public void run() {
							longpressing = false;
							adjust = true;
							// The timer records oldPY here too, but onUp registers no undo action
							// for ANGULAR.
							oldPY = py;
							Main.handler.sendEmptyMessage(1);
						}
					}, 800);
				}

				if(useMultipleBrushes){
					if(!assist) brushes.get(0).onDown(x, y);
					float angle = symLine.getAngle();

					// Builds a perpendicular through the touch and intersects it with symLine to
					// find the foot; if intersectsAt gives null the method returns at once, before
					// draw is set.
					float xt = (float) (x + 10 * Math.cos(angle + Math.PI / 2));
					float yt = (float) (y + 10 * Math.sin(angle + Math.PI / 2));
					Line l1 = new Line(x, y, xt, yt);

					Point pt = l1.intersectsAt(symLine);
					if (pt == null)
						return;

					// offset from the touch to its foot on symLine
					float xi = pt.x;
					float yi = pt.y;
					float dx = xi-x;
					float dy = yi-y;

					// x1,y1 -> ix,iy continued 2x distance
					float xs = x + 2*dx;
					float ys = y + 2*dy;
					// Reflection is touch + 2·(foot − touch); a touch at (3,4) with its foot at
					// (3,0) mirrors to (3,−4).
					brushes.get(1).onDown(xs, ys);
					brushes.get(0).angle = angle;
					float sAngle = symLine.getAngle();
					// The local angle is symLine's own angle, so brush 0 gets s and brush 1 gets s
					// + (s − s − π) = s − π.
					brushes.get(1).angle = (float) (sAngle + (sAngle - angle - Math.PI));
					brushes.get(1).vFlip = true;
				}

			} else if (type == RADIAL){

				if(y < py + TOUCH_SIZE / Camera.zoom && y > py
						- TOUCH_SIZE / Camera.zoom && x < px + TOUCH_SIZE / Camera.zoom && x > px
						- TOUCH_SIZE / Camera.zoom){
					longpressing = true;
					longTimer.schedule(new TimerTask() {
						public void run() {
							longpressing = false;
							adjust = true;
							oldPX = px;
							oldPY = py;
							Main.handler.sendEmptyMessage(1);
						}
					}, 800);
				}

				if (useMultipleBrushes) {

					// The step is sweep/rCount and pR is the radius from the centre to the touch,
					// since prevX/prevY were just set to it. The first loop gives brushes
					// 0..size/2 offsets size/2 − i, so brush size/2 sits at offset 0 on the touch
					// itself. The second loop gives the remaining brushes negative offsets. With
					// rCount = 5 the offsets are 2, 1, 0, −1, −2; with rCount = 4 they are 2, 1,
					// 0, −1.
					float angle = sweep/rCount;
					float pR = (float) Math.sqrt(Math.pow(prevX - px, 2) + Math.pow(prevY - py, 2));
					Line mouseLine = new Line(px, py, prevX, prevY);
					float pAngle = mouseLine.getAngle();
					int size = brushes.size();

					for(int i=0; i<size/2+1; i++){
						int l = size/2-i;

						float rPX = (float) (pR*Math.cos(l*angle+pAngle));
						float rPY = (float) (pR*Math.sin(l*angle+pAngle));

						if(!assist || i != size/2) brushes.get(i).onDown(px+rPX, py+rPY);
						brushes.get(i).angle = l*angle;
					}

					int max = size / 2;
					if (size % 2 != 0)
						max += 1;
					for (int i = 1; i < max; i++) {
						float rPX = (float) (pR * Math.cos(pAngle - i * angle));
						float rPY = (float) (pR * Math.sin(pAngle - i * angle));

						brushes.get(size / 2 + i).onDown(px + rPX, py + rPY);
						brushes.get(size / 2 + i).angle = -i*angle;
					}

				}

			} else if (type == KALEIDOSCOPIC){

				if(y < py + TOUCH_SIZE / Camera.zoom && y > py
						- TOUCH_SIZE / Camera.zoom && x < px + TOUCH_SIZE / Camera.zoom && x > px
						- TOUCH_SIZE / Camera.zoom){
					longpressing = true;
					longTimer.schedule(new TimerTask() {
						public void run() {
							longpressing = false;
							adjust = true;
							oldPX = px;
							oldPY = py;
							Main.handler.sendEmptyMessage(1);
						}
					}, 800);
				}

				if (useMultipleBrushes) {

					// The first planes brushes are rotations of the touch by i·2π/planes, with
					// brush 0 on the touch. Brushes planes to 2·planes−1 are mirrored copies. With
					// planes = 4 the step is π/2 and there are 8 brushes.
					float sweepAngle = (float) (Math.PI*2 / planes);
					float pR = (float) Math.sqrt(Math.pow(x - px, 2) + Math.pow(y - py, 2));
					Line mLine = new Line(px, py, x, y);
					float pAngle = mLine.getAngle();
					for (int i = 0; i < planes; i++) {

						float rPX = (float) (pR * Math.cos(i * sweepAngle + pAngle));
						float rPY = (float) (pR * Math.sin(i * sweepAngle + pAngle));

						if (!assist || i != 0)
							brushes.get(i).onDown(px + rPX, py + rPY);
						brushes.get(i).angle = i * sweepAngle;
					}

					mLine = null;
					// The loop only decides whether mLine is built; the line itself depends on
					// angle + sweepAngle, not on i. If pAngle falls outside every window, mLine
					// stays null and the mirrored brushes get no onDown.
					for(int i=0; i<planes+1; i++){
						if(pAngle >= i*sweepAngle - sweepAngle/2 && pAngle < i*sweepAngle + sweepAngle/2){
							// found our plane
							float x2 = (float) (px + 1000 * Math.cos(angle + sweepAngle));
							float y2 = (float) (py + 1000 * Math.sin(angle + sweepAngle));
							mLine = new Line(px, py, x2, y2);
							break;
						}
					}

					if(mLine != null){

						// The mirrored base angle is mLine's angle − pAngle + angle, and the
						// second half of the brushes is laid out from it.
						pAngle = mLine.getAngle()-pAngle+angle;

						for (int i = planes; i < planes*2; i++) {

							float rPX = (float) (pR * Math.cos(i * sweepAngle + pAngle));
							float rPY = (float) (pR * Math.sin(i * sweepAngle + pAngle));

							brushes.get(i).onDown(px + rPX, py + rPY);

							// Every mirrored brush is flagged vFlip; odd indices also add π to
							// their angle.
							if(i%2 != 0){
								brushes.get(i).angle = (float) (i*sweepAngle+Math.PI);
								brushes.get(i).vFlip = true;
							} else {
								brushes.get(i).vFlip = true;
								brushes.get(i).angle = i*sweepAngle;
							}
						}
					}

				}

			} else {
				// NONE drops any adjust state and paints with brush 0 only.
				adjust = false;
				if(useMultipleBrushes) brushes.get(0).onDown(x, y);
			}
			// In single-brush mode only the original brush records the touch; the copies come
			// later from the matrices in getSymmetries.
			if (!useMultipleBrushes) brush.onDown(x, y);
			prevX = x;
			prevY = y;
		}
		draw = true;
		py = ppy;
		px = ppx;
	}

	/**
	 * Outside adjust mode px/py are snapshotted and restored at the end, so routing cannot move
	 * the axis. In adjust mode the restore is skipped, so the dragged axis persists.
	 */
	public static void onMove(float x, float y){
		if(!adjust){
			ppy = py;
			ppx = px;
		}

		if (drawAngle) {

			// Redefines the mirror line from the previous point through the finger, then
			// re-extends it from y = 0 to y = screen_h.
			symLine.init(prevX, prevY, x, y);
			float x1 = symLine.getXfromY(0);
			float y1 = symLine.getYfromX(x1);
			float x2 = symLine.getXfromY(Camera.screen_h);
			float y2 = symLine.getYfromX(x2);
			symLine.init(x1, y1, x2, y2);
			py = symLine.b;

		} else {

			if (adjust) {

				// Every adjust move first calls destroy on the brushes, then moves the axis.
				if(useMultipleBrushes){
					for(Brush brush : brushes){
						brush.destroy();
					}
				} else brush.destroy();

				if (type == X) {
					py = y;
				} else if (type == Y) {
					px = x;
				} else if (type == ANGULAR) {
					// ANGULAR shifts symLine by the finger's movement since the previous move,
					// then re-extends the shifted line to the screen top and bottom.
					float xi = x - prevX;
					float yi = y - prevY;
					Line l = new Line(symLine.x1 + xi, symLine.y1 + yi,
							symLine.x2 + xi, symLine.y2 + yi);

					symLine = l;

					float x1 = symLine.getXfromY(0);
					float y1 = symLine.getYfromX(x1);
					float x2 = symLine.getXfromY(Camera.screen_h);
					float y2 = symLine.getYfromX(x2);
					symLine.init(x1, y1, x2, y2);
					py = symLine.b;

				} else if (type == RADIAL){
					py = y;
					px = x;

				} else if (type == KALEIDOSCOPIC) {
					py = y;
					px = x;
				}

			} else {

				// Moving farther than TOUCH_SIZE from the down point cancels the pending long
				// press; a move of (15,16) gives d ≈ 21.9, which exceeds 20 and cancels it.
				float d = (float) Math.sqrt(Math.pow(x - downX, 2) + Math.pow(y
						- downY, 2));
				if (d > TOUCH_SIZE) {
					longpressing = false;
					longTimer.cancel();
					longTimer.purge();
					longTimer = new Timer();
				}

				if(useMultipleBrushes){

					if (type == X) {
						if(!assist) brushes.get(0).onMove(x, y);
						brushes.get(1).onMove(x, 2 * py - y);
					} else if (type == Y) {
						if(!assist) brushes.get(0).onMove(x, y);
						brushes.get(1).onMove(2 * px - x, y);
					} else if (type == ANGULAR) {
						if(!assist) brushes.get(0).onMove(x, y);
						float angle = symLine.getAngle();

						// Same foot-and-reflect construction as onDown, with a 1000-unit
						// perpendicular.
						float xt = (float) (x + 1000 * Math.cos(angle + Math.PI / 2));
						float yt = (float) (y + 1000 * Math.sin(angle + Math.PI / 2));
						Line l1 = new Line(x, y, xt, yt);

						Point pt = l1.intersectsAt(symLine);
						if (pt == null)
							return;

						// offset from the touch to its foot on symLine
						float xi = pt.x;
						float yi = pt.y;
						float dx = xi-x;
						float dy = yi-y;

						// x1,y1 -> ix,iy continued 2x distance
						float xs = x + 2*dx;
						float ys = y + 2*dy;
						brushes.get(1).onMove(xs, ys);
						
					} else if (type == RADIAL){
					
						// Same index layout as onDown, but the radius is measured to the current
						// touch and truncated to int.
						float angle = sweep/rCount;
						int r = (int) Math.sqrt(Math.pow(x - px, 2) + Math.pow(y - py, 2));
						Line l = new Line(px, py, x, y);
						float mAngle = l.getAngle();
						int size = brushes.size();
						for(int i=0; i<size/2+1; i++){
							int l2 = size/2-i;
							
							float rPX = (float) (r*Math.cos(l2*angle+mAngle));
							float rPY = (float) (r*Math.sin(l2*angle+mAngle));
							
							if(!assist || i != size/2) brushes.get(i).onMove(px+rPX, py+rPY);
						}
						
						int max = size/2;
						if (size%2 != 0) max += 1;
						for(int i=1; i<max; i++){
							float rPX = (float) (r*Math.cos(mAngle-i*angle));
							float rPY = (float) (r*Math.sin(mAngle-i*angle));
							
							brushes.get(size/2+i).onMove(px+rPX, py+rPY);
						}

					} else if (type == KALEIDOSCOPIC) {
						// Mirrors onDown's kaleidoscope layout, measured from the current touch;
						// only onMove is forwarded, and brush angles are left unchanged.
						float sweepAngle = (float) (Math.PI*2 / planes);
						float pR = (float) Math.sqrt(Math.pow(x - px, 2) + Math.pow(y - py, 2));
						Line mLine = new Line(px, py, x, y);

						float pAngle = mLine.getAngle();
						for (int i = 0; i < planes; i++) {
							float rPX = (float) (pR * Math.cos(i * sweepAngle + pAngle));
							float rPY = (float) (pR * Math.sin(i * sweepAngle + pAngle));

							if (!assist || i != 0)
								brushes.get(i).onMove(px + rPX, py + rPY);
						}

						mLine = null;
						for(int i=0; i<planes+1; i++){
							if(pAngle >= i*sweepAngle - sweepAngle/2 && pAngle < i*sweepAngle + sweepAngle/2){
								// found our plane
								float x2 = (float) (px + 1000 * Math.cos(angle + sweepAngle));
								float y2 = (float) (py + 1000 * Math.sin(angle + sweepAngle));
								mLine = new Line(px, py, x2, y2);
								break;
							}
						}

						if(mLine != null){

							pAngle = mLine.getAngle()-pAngle+angle;

							for (int i = planes; i < planes*2; i++) {

								float rPX = (float) (pR * Math.cos(i * sweepAngle + pAngle));
								float rPY = (float) (pR * Math.sin(i * sweepAngle + pAngle));

								brushes.get(i).onMove(px + rPX, py + rPY);

							}
						}

					} else {
						// NONE forwards the touch unchanged to brush 0.
						brushes.get(0).onMove(x, y);
					}

				} else brush.onMove(x, y);

			}
			// prevX/prevY update on every non-drawAngle move, and the ANGULAR drag delta depends
			// on this.
			prevX = x;
			prevY = y;
		}
		if(!adjust){
			py = ppy;
			px = ppx;
		}
	}

	/**
	 * Ends the touch by cancelling the long press, requesting a smudge refresh and clearing the
	 * draw flags. drawAngle gestures only clear their flag; painting strokes are finished, and
	 * axis drags are recorded for undo.
	 */
	public static void onUp(Canvas canvas){
		longpressing = false;
		longTimer.cancel();
		longTimer.purge();
		longTimer = new Timer();

		Brush.refreshSmudge = true;
		draw = false;
		drawBrushes = false;
		if (drawAngle) {

			drawAngle = false;

		} else {
			if (!adjust) {
				if(useMultipleBrushes){
					List<StrokeResult> strokes = new LinkedList<StrokeResult>();
					boolean close = false;
					// Once any brush returns a stroke, every later brush is flagged close before
					// its onUp.
					for(Brush brush : brushes){
						if(close) brush.close = true;
						StrokeResult stroke = brush.onUp(canvas);
						if(stroke != null){
							close = true;
							strokes.add(stroke);
						}
					}

					if(!strokes.isEmpty()){
						List<Rect> tiles = new LinkedList<Rect>();
						// Collects the tiles of all strokes, dropping any tile whose four edges
						// equal one already held, so copies that share a tile count once.
						for (StrokeResult stroke : strokes) {
							List<Rect> strokeTiles = stroke.getTilesFromRects();
							for (Rect r : strokeTiles) {
								boolean found = false;
								for (Rect tile : tiles) {
									if (r.left == tile.left && r.right == tile.right && r.top == tile.top && r.bottom == tile.bottom) {
										found = true;
										break;
									}
								}
								if (!found)
									tiles.add(r);
							}
						}

						if (!tiles.isEmpty()) {
							// Rect.union on an empty Rect adopts the other rect, so tiles
							// (0,0,256,256) and (256,0,512,256) yield (0,0,512,256); undo is saved
							// for that area before MainView.saveLast.
							Rect r = new Rect();
							for (Rect tile : tiles) {
								r.union(tile);
							}

							ActionManager.saveUndo(r);
							MainView.saveLast();
						}
					}
				} else {
					// Marks the single-brush stroke as symmetric; the listener is called even when
					// the result is null.
					StrokeResult strokeResult = brush.onUp(canvas);
					if(strokeResult != null && strokeResult.stroke != null) strokeResult.stroke.setSymmetry();
					if (listener != null) listener.onUp(strokeResult);
				}
			} else {
				// Registers undo/redo for the axis drag, capturing the new position and the one
				// recorded when the long press fired; ANGULAR has no branch here and records
				// nothing.
				if (type == X) {

					final float temp1 = py;
					final float temp2 = oldPY;
					ActionManager.add(new ActionManager.Action(0) {
						public void redo() {
							py = temp1;
						}

						public void undo() {
							py = temp2;
						}
					});

				} else if (type == Y) {

					final float temp1 = px;
					final float temp2 = oldPX;
					ActionManager.add(new ActionManager.Action(0) {
						public void redo() {
							px = temp1;
						}

						public void undo() {
							px = temp2;
						}
					});

				} else if (type == RADIAL) {

					final float temp1 = py;
					final float temp2 = oldPY;
					final float temp3 = px;
					final float temp4 = oldPX;
					ActionManager.add(new ActionManager.Action(0) {
						public void redo() {
							py = temp1;
							px = temp3;
						}

						public void undo() {
							py = temp2;
							px = temp4;
						}
					});

				} else if (type == KALEIDOSCOPIC) {

					final float temp1 = py;
					final float temp2 = oldPY;
					final float temp3 = px;
					final float temp4 = oldPX;
					ActionManager.add(new ActionManager.Action(0) {
						public void redo() {
							py = temp1;
							px = temp3;
						}

						public void undo() {
							py = temp2;
							px = temp4;
						}
					});

				}
			}
		}
		// Clearing adjust here makes the next touch paint again.
		adjust = false;
	}

	/**
	 * Cancels any pending long press. px/py are moved into screen space for the gesture as (p +
	 * t)·zoom, so px = 100, tx = 20 and zoom 2 give 240, and they are restored at the end. The
	 * first condition holds exactly when adjust is false.
	 */
	public static void onMultiDown(float x1, float y1, float x2, float y2){
		longpressing = false;
		longTimer.cancel();
		longTimer.purge();
		longTimer = new Timer();
		ppy = py;
		ppx = px;
		px = px*Camera.zoom+Camera.tx*Camera.zoom;
		py = py*Camera.zoom+Camera.ty*Camera.zoom;

		if ((type != ANGULAR && type != RADIAL && type != KALEIDOSCOPIC && !adjust) || !adjust) {
			if(useMultipleBrushes){
				for(Brush brush : brushes){
					brush.onMultiDown(x1, y1, x2, y2);
				}
			} else brush.onMultiDown(x1, y1, x2, y2);
		} else if(type == ANGULAR && adjust){
			if(useMultipleBrushes){
				for(Brush brush : brushes){
					brush.destroy();
				}
			} else brush.destroy();
		} else if(type == RADIAL && adjust){
			if(useMultipleBrushes){
				for(Brush brush : brushes){
					brush.destroy();
				}
			} else brush.destroy();
			// In adjust mode the radial mode shows the fan guide, and the kaleidoscope records the
			// second finger's direction from the centre and the current angle.
			drawFan = true;
		} else if(type == KALEIDOSCOPIC && adjust){
			if(useMultipleBrushes){
				for(Brush brush : brushes){
					brush.destroy();
				}
			} else brush.destroy();
			Line pLine = new Line(px, py, x2, y2);
			pAngle = pLine.getAngle();
			prevAngle = angle;
		}

		py = ppy;
		px = ppx;
	}

	public static void onMultiMove(float x1, float y1, float x2, float y2){
		ppy = py;
		ppx = px;
		px = px*Camera.zoom+Camera.tx*Camera.zoom;
		py = py*Camera.zoom+Camera.ty*Camera.zoom;
		// ANGULAR adjust maps both fingers through applyMatrixToTouch, uses them as the new mirror
		// line and re-extends it.
		if(adjust && type == ANGULAR){
			Point a = new Point(x1, y1);
			Camera.applyMatrixToTouch(a);
			Point b = new Point(x2, y2);
			Camera.applyMatrixToTouch(b);
			symLine.init(a.x, a.y, b.x, b.y);
			float x1s = symLine.getXfromY(0);
			float y1s = symLine.getYfromX(x1s);
			float x2s = symLine.getXfromY(Camera.screen_h);
			float y2s = symLine.getYfromX(x2s);
			symLine.init(x1s, y1s, x2s, y2s);

		} else if(adjust && type == RADIAL){
			// The finger spread sets the radial sweep. Length is clamped to at least 200, then
			// scaled by (length/200)^(length/200), and sweep = 400π/length. A spread of 200 gives
			// 2π; a spread of 400 becomes 400·2² = 1600, giving π/4.
			Line line = new Line(x1, y1, x2, y2);
			float length = line.getLength();
			if (length < 200)
				length = 200;
			length = (float) (length * Math.pow((length / 200), (length / 200)));
			sweep = (float) (400 / length * Math.PI);
			
		} else if(adjust && type == KALEIDOSCOPIC){
			// The kaleidoscope angle turns by the change in direction of the second finger since
			// onMultiDown.
			Line pLine = new Line(px, py, x2, y2);
			float da = pLine.getAngle()-pAngle;
			angle = prevAngle+da;
		} else if ((type != ANGULAR && type != RADIAL) || !adjust) {
			if(useMultipleBrushes){
				Line line = new Line(downX, downY, x1, y1);
				float angle = line.getAngle();

				if(type == X){
					brushes.get(0).angle = angle;
					brushes.get(1).angle = (float) (2*Math.PI - angle + Math.PI*3/2f);
				} else if(type == Y){
					brushes.get(0).angle = angle;
					brushes.get(1).angle = (float) (2*Math.PI - angle + Math.PI/2f);
				} else if(type == ANGULAR){
					brushes.get(0).angle = angle;
					float sAngle = symLine.getAngle();
					brushes.get(1).angle = (float) (sAngle + (sAngle - angle - Math.PI/2));
				} else if(type == RADIAL) {
					float ang = sweep / rCount;
					for (int i = 0; i < brushes.size(); i++) {
						brushes.get(i).angle = ang * (brushes.size() / 2 - i) + angle;
					}
				} else if(type != KALEIDOSCOPIC){
					brushes.get(0).angle = angle;
				}

				for(Brush brush : brushes){
					brush.onMultiMove(x1, y1, x2, y2);
				}

			} else brush.onMultiMove(x1, y1, x2, y2);
		}

		py = ppy;
		px = ppx;
	}

	public static void onMultiUp(){
		if ((type != ANGULAR && type != RADIAL && type != KALEIDOSCOPIC && !adjust) || !adjust) {
			if(useMultipleBrushes){
				for(Brush brush : brushes){
					brush.onMultiUp();
				}
			} else brush.onMultiUp();
		} else if(type == RADIAL && adjust){
			drawFan = false;
		}
	}

	/**
	 * Draws in screen space by swapping in an identity matrix between save and restore. It locks
	 * brushes so destroy cannot run over the same list mid-draw.
	 */
	public static synchronized void draw(Canvas canvas) {

		canvas.save();
		canvas.setMatrix(new Matrix());
		Point p = new Point(px, py);
		Camera.applyMatrixToPoint(p);

		if (drawBrushes) {
            synchronized(brushes) {
                if (useMultipleBrushes) {
                    if (connect && type != NONE) {
                        // Connect mode chains brush 0, every other brush in order, then brush 0
                        // again into connectBrush's path, closing the loop; connectBrush must be
                        // set.
                        connectBrush.path.set(brushes.get(0).path);
                        for (int i = 1; i < brushes.size(); i++) {
                            connectBrush.path.linearConcat(brushes.get(i).path);
                        }
                        connectBrush.path.linearConcat(brushes.get(0).path);
                        connectBrush.draw(canvas);
                    } else
                        for (Brush brush : brushes) {
                            brush.draw(canvas);
                        }
                } else {
                    // Single-brush mode draws the one stroke once per symmetry matrix, passing
                    // each matrix's position as index.
                    int index = 0;
                    List<Matrix> symmetries = getSymmetries(false);
                    for (Matrix m : symmetries) {
                        brush.drawSymmetry(canvas, m, index);
                        index++;
                    }
                }
            }
		}
		canvas.restore();
	}

    /**
     * The centre and symLine are mapped to screen space into locals that shadow the statics.
     * Guides are drawn with an identity matrix, then brush 0's controls are drawn after restore
     * with the caller's matrix.
     */
    public static synchronized void drawControls(Canvas canvas){
        canvas.save();
        canvas.setMatrix(new Matrix());
        Point p = new Point(px, py);
        Camera.applyMatrixToPoint(p);
        float px = p.x;
        float py = p.y;

        Point sp1 = new Point(symLine.x1, symLine.y1);
        Point sp2 = new Point(symLine.x2, symLine.y2);
        Camera.applyMatrixToPoint(sp1);
        Camera.applyMatrixToPoint(sp2);
        Line symLine = new Line(sp1, sp2);

        // The fan draws a line to the last touch and rCount spokes of length 200. They start at
        // 3π/2, straight up with y growing downward, and step by sweep/rCount.
        if (drawFan) {
            canvas.drawLine(px, py, prevX, prevY, paint);
            Line tLine = new Line(prevX, prevY, px, py);
            float a = sweep / rCount;
            float angle = (float) (Math.PI * 3 / 2f);
            float mag = 200;
            for (int i = 0; i < rCount; i++) {
                float x = (float) (px + mag * Math.cos(i * a + angle));
                float y = (float) (py + mag * Math.sin(i * a + angle));
                canvas.drawLine(px, py, x, y, paint);
            }
        }

        Point a, b;
        if (type == X) {
            a = new Point(0, Symmetry.py); b = new Point(Camera.screen_w, Symmetry.py);
            Camera.applyMatrixToPoint(a); Camera.applyMatrixToPoint(b);
            canvas.drawLine(a.x, a.y, b.x, b.y, paint);
        } else if (type == Y) {
            a = new Point(Symmetry.px, 0); b = new Point(Symmetry.px, Camera.screen_h);
            Camera.applyMatrixToPoint(a); Camera.applyMatrixToPoint(b);
            canvas.drawLine(a.x, a.y, b.x, b.y, paint);
        } else if (type == ANGULAR) {
            canvas.drawLine(symLine.x1, symLine.y1, symLine.x2, symLine.y2, paint);
        } else if (type == RADIAL) {
            canvas.drawLine(px - 10, py, px + 10, py, paint);
            canvas.drawLine(px, py - 10, px, py + 10, paint);
            canvas.drawCircle(px, py, 20, paint);
        } else if (type == KALEIDOSCOPIC) {
            // Draws 2·planes spokes of length 2·screen_h, one per sector and one halfway between,
            // turned by angle plus the camera rotation.
            float an = (float) (Math.PI * 2 / planes);
            for (int i = 0; i < planes; i++) {
                float x = (float) (px + ((Camera.screen_h * 2) * Math.cos(i * an + angle + Math.toRadians(Camera.deg))));
                float y = (float) (py + ((Camera.screen_h * 2) * Math.sin(i * an + angle + Math.toRadians(Camera.deg))));
                canvas.drawLine(px, py, x, y, paint);

                x = (float) (px + ((Camera.screen_h * 2) * Math.cos(i * an + an / 2 + angle + Math.toRadians(Camera.deg))));
                y = (float) (py + ((Camera.screen_h * 2) * Math.sin(i * an + an / 2 + angle + Math.toRadians(Camera.deg))));
                canvas.drawLine(px, py, x, y, paint);
            }
        }

        canvas.restore();

        if(!brushes.isEmpty())
            brushes.get(0).drawControls(canvas);
    }

	public static synchronized void drawCursor(Canvas canvas, float x, float y) {
	}
	
	/**
	 * Adopts the given Line itself, so init re-extends the caller's object to span y = 0 to
	 * screen_h.
	 */
	public static void setAngleSymmetry(Line sym){
		symLine = sym;
		float x1 = symLine.getXfromY(0);
		float y1 = symLine.getYfromX(x1);
		float x2 = symLine.getXfromY(Camera.screen_h);
		float y2 = symLine.getYfromX(x2);
		symLine.init(x1, y1, x2, y2);
		py = symLine.b;
	}

	/**
	 * Applies the matrix to the brushes. Radial and kaleidoscope centres are mapped and truncated
	 * to int, and the kaleidoscope also adds the camera rotation. Line modes map the axis as a
	 * full-screen line and reclassify it: exactly 0° or 180° becomes X, exactly 90° or 270°
	 * becomes Y, anything else ANGULAR. For those modes the brushes are then recreated and init
	 * runs, so an X axis turned 90° becomes Y.
	 */
	public static void transform(Matrix matrix) {
		BrushManager.transform(Camera.zoom);
		if(useMultipleBrushes){
			for(Brush brush : brushes){
				brush.transform(matrix);
			}
		} else brush.transform(matrix);
		
		if(type != NONE){
			if(type == RADIAL){
				float[] points = { px, py};
				matrix.mapPoints(points);
				px = (int)points[0];
				py = (int)points[1];
			} else if(type == KALEIDOSCOPIC){
				float[] points = { px, py };
				matrix.mapPoints(points);
				px = (int)points[0];
				py = (int)points[1];
				angle = (float) (angle + Math.toRadians(Camera.deg));
			} else {
				if(type == X)
					symLine = new Line(0, py, Camera.screen_w, py);
				else if(type == Y)
					symLine = new Line(px, 0, px, Camera.screen_h);
				
				float[] points = { symLine.x1, symLine.y1, symLine.x2, symLine.y2 };
				matrix.mapPoints(points);
				Line line = new Line(points[0], points[1], points[2], points[3]);
				float ang = (float) Math.toDegrees(line.getAngle());
				if(ang == 0 || ang == 180){
					type = X;
					py = (int)line.y1;
				} else if(ang == 90 || ang == 270){
					type = Y;
					px = (int)line.x1;
				} else {
					type = ANGULAR;
					setAngleSymmetry(line);
				}
				BrushManager.create();
				init();
			}
		}
	}
	
	/**
	 * Moves the centre to the middle of the screen and maps the mirror line's endpoints with the
	 * same touch-to-canvas transform.
	 */
	public static void center(){
		Point p = new Point(Camera.screen_w/2, Camera.screen_h/2);
		Camera.applyMatrixToTouch(p);
		px = (int) p.x;
		py = (int) p.y;
		
		Point a = new Point(symLine.x1, symLine.y1);
		Camera.applyMatrixToTouch(a);
		Point b = new Point(symLine.x2, symLine.y2);
		Camera.applyMatrixToTouch(b);
		symLine = new Line(a, b);
	}

	/**
	 * Cancels any pending long press and destroys the brushes under the same lock draw uses.
	 */
	public static synchronized void destroy() {
		longTimer.cancel();
		longTimer.purge();
		longTimer = new Timer();
		if(useMultipleBrushes) {
            synchronized (brushes) {
                for (Brush brush : brushes) {
                    brush.destroy();
                }
            }
        } else brush.destroy();
	}
	
	/**
	 * Builds one matrix per copy for the single-brush path. When transform is true the centre and
	 * line are first mapped by the camera's reverse matrix. Line modes give the identity plus one
	 * reflection, and NONE gives only the identity.
	 */
	public static List<Matrix> getSymmetries(boolean transform){
		List<Matrix> matrices = new LinkedList<Matrix>();
		
		float[] vals = new float[6];
		vals[0] = px; vals[1] = py;
		vals[2] = symLine.x1; vals[3] = symLine.y1; vals[4] = symLine.x2; vals[5] = symLine.y2;
		if(transform) Camera.getReverseMatrix().mapPoints(vals);
		float tpx = vals[0];
		float tpy = vals[1];
		Line tSymline = new Line(vals[2], vals[3], vals[4], vals[5]);
		
		if(type == X){
			matrices.add(new Matrix());
			Matrix sym = new Matrix();
			// Scaling by (1,−1) about the centre reflects across the horizontal axis at tpy.
			sym.setScale(1, -1, tpx, tpy);
			matrices.add(sym);
		} else if(type == Y){
			matrices.add(new Matrix());
			Matrix sym = new Matrix();
			sym.setScale(-1, 1, tpx, tpy);
			matrices.add(sym);
		} else if(type == ANGULAR) {
			matrices.add(new Matrix());
			float angle = tSymline.getAngle();
			Matrix sym = new Matrix();
			// The reflection comes from setPolyToPoly: both line endpoints stay fixed, while
			// points 1000 units to one side of the line map to the matching points on the other
			// side.
			Point a = new Point(tSymline.x1, tSymline.y1);
			Point b = new Point(tSymline.x2, tSymline.y2);
			Point c1 = new Point((float) (tSymline.x2 + 1000 * Math.cos(angle + Math.PI / 2)), (float) (tSymline.y2 + 1000 * Math.sin(angle + Math.PI / 2)));
			Point c2 = new Point((float) (tSymline.x2 + 1000 * Math.cos(angle - Math.PI / 2)), (float) (tSymline.y2 + 1000 * Math.sin(angle - Math.PI / 2)));
			Point d1 = new Point((float) (tSymline.x1 + 1000 * Math.cos(angle + Math.PI / 2)), (float) (tSymline.y1 + 1000 * Math.sin(angle + Math.PI / 2)));
			Point d2 = new Point((float) (tSymline.x1 + 1000 * Math.cos(angle - Math.PI / 2)), (float) (tSymline.y1 + 1000 * Math.sin(angle - Math.PI / 2)));
			float[] src = new float[]{ a.x, a.y, b.x, b.y, c1.x, c1.y, d1.x, d1.y};
			float[] dst = new float[]{ a.x, a.y, b.x, b.y, c2.x, c2.y, d2.x, d2.y};
			sym.setPolyToPoly(src, 0, dst, 0, 4);
			matrices.add(sym);
		} else if(type == RADIAL){
			float angle = sweep/rCount;
			int r = (int) Math.sqrt(Math.pow(prevX - tpx, 2) + Math.pow(prevY - tpy, 2));
			float mAngle = 0;
			int size = rCount;
			// Rotations about the centre by i·sweep/rCount for i = 0..rCount/2, then the negative
			// steps, giving rCount matrices in the same order as the radial brushes.
			for(int i=0; i<size/2+1; i++){
				float ang = mAngle+i*angle;
				Matrix sym = new Matrix();
				sym.setRotate((float)Math.toDegrees(ang), tpx, tpy);
				matrices.add(sym);
			}
			
			int max = size/2;
			if (size%2 != 0) max += 1;
			for(int i=1; i<max; i++){
				float ang = mAngle-i*angle;
				Matrix sym = new Matrix();
				sym.setRotate((float)Math.toDegrees(ang), tpx, tpy);
				matrices.add(sym);
			}
		} else if(type == KALEIDOSCOPIC){
			// Base angle is the camera rotation, or 0 when transform is true, plus a quarter
			// sector when planes is even. The first planes matrices are plain rotations of 0, s,
			// 2s and so on.
			float angle = transform ? 0 : (float) Math.toRadians(Camera.getGlobalRotate());
			float sweepAngle = (float) (Math.PI*2 / planes);
			if(planes%2 == 0) angle += sweepAngle/4f;
			float pAngle = 0;
			for(int i=0; i<planes; i++){
				float ang = i * sweepAngle + pAngle;
				Matrix sym = new Matrix();
				sym.setRotate((float)Math.toDegrees(ang), tpx, tpy);
				matrices.add(sym);
			}

			Line mLine = null;
			// pAngle is 0 here, so the first window always matches and mLine is always built.
			for(int i=0; i<planes+1; i++){
				if(pAngle >= i*sweepAngle - sweepAngle/2 && pAngle < i*sweepAngle + sweepAngle/2){
					// found our plane
					float x2 = (float) (tpx + 1000 * Math.cos(sweepAngle + angle));
					float y2 = (float) (tpy + 1000 * Math.sin(sweepAngle + angle));
					mLine = new Line(tpx, tpy, x2, y2);
					break;
				}
			}

			float offset = sweepAngle/2.f;

			if(mLine != null){

				pAngle = mLine.getAngle()-pAngle+angle;

				// Each mirrored matrix flips x about the centre, then rotates by i·s + pAngle +
				// s/2. With planes = 4 there are 8 matrices in all.
				for (int i = planes; i < planes*2; i++) {

					float ang = i * sweepAngle + pAngle + offset;
					Matrix sym = new Matrix();
					sym.setScale(-1,1,tpx,tpy);
					sym.postRotate((float)Math.toDegrees(ang), tpx, tpy);
					matrices.add(sym);


				}
			}
		} else matrices.add(new Matrix());
			
		return matrices;
	}

	/**
	 * Repeats getSymmetries using saved attributes instead of the live fields; transform is fixed
	 * true, so nothing is mapped through the camera and the kaleidoscope base angle starts at 0.
	 */
	public static List<Matrix> getMatricesFromAttributes(SymmetryAttributes attributes){
		List<Matrix> matrices = new LinkedList<Matrix>();

		boolean transform = true;
		int type = attributes.symmetry;
		float px = attributes.px;
		float py = attributes.py;
		Line symLine = attributes.symLine;
		int planes = attributes.planes;
		int rCount = attributes.rCount;
		float sweep = attributes.sweep;

		float[] vals = new float[6];
		vals[0] = px; vals[1] = py;
		vals[2] = symLine.x1; vals[3] = symLine.y1; vals[4] = symLine.x2; vals[5] = symLine.y2;
		float tpx = vals[0];
		float tpy = vals[1];
		Line tSymline = new Line(vals[2], vals[3], vals[4], vals[5]);

		if(type == X){
			matrices.add(new Matrix());
			Matrix sym = new Matrix();
			sym.setScale(1, -1, tpx, tpy);
			matrices.add(sym);
		} else if(type == Y){
			matrices.add(new Matrix());
			Matrix sym = new Matrix();
			sym.setScale(-1, 1, tpx, tpy);
			matrices.add(sym);
		} else if(type == ANGULAR) {
			matrices.add(new Matrix());
			float angle = tSymline.getAngle();
			Matrix sym = new Matrix();
			Point a = new Point(tSymline.x1, tSymline.y1);
			Point b = new Point(tSymline.x2, tSymline.y2);
			Point c1 = new Point((float) (tSymline.x2 + 1000 * Math.cos(angle + Math.PI / 2)), (float) (tSymline.y2 + 1000 * Math.sin(angle + Math.PI / 2)));
			Point c2 = new Point((float) (tSymline.x2 + 1000 * Math.cos(angle - Math.PI / 2)), (float) (tSymline.y2 + 1000 * Math.sin(angle - Math.PI / 2)));
			Point d1 = new Point((float) (tSymline.x1 + 1000 * Math.cos(angle + Math.PI / 2)), (float) (tSymline.y1 + 1000 * Math.sin(angle + Math.PI / 2)));
			Point d2 = new Point((float) (tSymline.x1 + 1000 * Math.cos(angle - Math.PI / 2)), (float) (tSymline.y1 + 1000 * Math.sin(angle - Math.PI / 2)));
			float[] src = new float[]{ a.x, a.y, b.x, b.y, c1.x, c1.y, d1.x, d1.y};
			float[] dst = new float[]{ a.x, a.y, b.x, b.y, c2.x, c2.y, d2.x, d2.y};
			sym.setPolyToPoly(src, 0, dst, 0, 4);
			matrices.add(sym);
		} else if(type == RADIAL){
			float angle = sweep/rCount;
			int r = (int) Math.sqrt(Math.pow(prevX - tpx, 2) + Math.pow(prevY - tpy, 2));
			float mAngle = 0;
			int size = rCount;
			for(int i=0; i<size/2+1; i++){
				float ang = mAngle+i*angle;
				Matrix sym = new Matrix();
				sym.setRotate((float)Math.toDegrees(ang), tpx, tpy);
				matrices.add(sym);
			}

			int max = size/2;
			if (size%2 != 0) max += 1;
			for(int i=1; i<max; i++){
				float ang = mAngle-i*angle;
				Matrix sym = new Matrix();
				sym.setRotate((float)Math.toDegrees(ang), tpx, tpy);
				matrices.add(sym);
			}
		} else if(type == KALEIDOSCOPIC){
			float angle = transform ? 0 : (float) Math.toRadians(Camera.getGlobalRotate());
			float sweepAngle = (float) (Math.PI*2 / planes);
			if(planes%2 == 0) angle += sweepAngle/4f;
			float pAngle = 0;
			for(int i=0; i<planes; i++){
				float ang = i * sweepAngle + pAngle;
				Matrix sym = new Matrix();
				sym.setRotate((float)Math.toDegrees(ang), tpx, tpy);
				matrices.add(sym);
			}

			Line mLine = null;
			for(int i=0; i<planes+1; i++){
				if(pAngle >= i*sweepAngle - sweepAngle/2 && pAngle < i*sweepAngle + sweepAngle/2){
					// found our plane
					float x2 = (float) (tpx + 1000 * Math.cos(sweepAngle + angle));
					float y2 = (float) (tpy + 1000 * Math.sin(sweepAngle + angle));
					mLine = new Line(tpx, tpy, x2, y2);
					break;
				}
			}

			float offset = sweepAngle/2.f;

			if(mLine != null){

				pAngle = mLine.getAngle()-pAngle+angle;

				for (int i = planes; i < planes*2; i++) {

					float ang = i * sweepAngle + pAngle + offset;
					Matrix sym = new Matrix();
					sym.setScale(-1,1,tpx,tpy);
					sym.postRotate((float)Math.toDegrees(ang), tpx, tpy);
					matrices.add(sym);


				}
			}
		} else matrices.add(new Matrix());

		return matrices;
	}

	/**
	 * Ends a touch without a canvas. It cancels the long press and clears the flags, then hands
	 * the single brush's stroke to the listener. If that stroke, its brush or its attributes is
	 * null, it returns before adjust is cleared.
	 */
	public static void forceUp(){
		longpressing = false;
		longTimer.cancel();
		longTimer.purge();
		longTimer = new Timer();

		draw = false;
		drawBrushes = false;
		if (drawAngle) {
			drawAngle = false;
		} else {
			if (!adjust) {
				Stroke stroke = brush.getStroke();
				if(stroke != null && stroke.brush != null && stroke.attributes != null){
					stroke.setSymmetry();
					if (listener != null) listener.onUp(new StrokeResult(stroke));
				} else {
					return;
				}
			}
		}
		adjust = false;

	}
}
