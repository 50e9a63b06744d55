/*
 * Draws a round size control at the bottom-right of its view and turns touches on it into
 * brush-width changes or a pressure toggle. init lays out hit areas from the view's width and
 * height. draw shows a ring scaled to the current width and, while a size is being picked, a
 * quarter-arc dial around the pivot (w - w/10, h - w/10). onDown claims a gesture only inside the
 * size or pressure area, and onMove turns the finger's angle around the pivot into newSize. onUp
 * then applies whichever action the flags pickSize, sizeAltPressed or changeBrush chose, in that
 * order of priority.
 */
package com.dalvetec.design;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalvetec.design.brushes.Eraser;
import com.dalvetec.design.brushes.Knife;
import com.dalvetec.design.brushes.Symmetry;
import com.dalvetec.design.views.DesignMainView;
import com.dalvetec.id.DesignMain;
import com.dalvetec.id.R;
import com.dalvetec.infinitestudio.interpolators.AccelInterpolator;
import com.dalvetec.infinitestudio.interpolators.DecelInterpolator;
import com.dalvetec.infinitestudio.interpolators.Interpolator;

import custom.utils.Line;
import custom.utils.UsefulMethods;

public class SizeButtonView extends View {

	public Paint sizeBack = new Paint(Paint.ANTI_ALIAS_FLAG);
	public Paint sizeFront = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Interpolator accel = new AccelInterpolator(2);
	private Interpolator decel = new DecelInterpolator(2);
	private RectF oval = new RectF();
	private RectF innerOval = new RectF();
	private RectF bounds = new RectF(), altBounds = new RectF();
	private RectF sizeBounds = new RectF(), pressureBounds = new RectF();

	/**
	 * Becomes true once a claimed drag leaves the size area; onUp then applies newSize.
	 */
	private boolean pickSize;
	private boolean changeBrush;
	/**
	 * Set on down in the pressure area when the brush has pressure, and cleared as soon as a size
	 * drag starts, so only a plain tap toggles Pressure.
	 */
	private boolean sizeAltPressed;
	/**
	 * Width picked on the dial, written to PaintManager.width on release.
	 */
	private float newSize;

	Line line = new Line(0, 0, 0, 0);

	public int prevX, prevY;

	private Drawable button, button2;
	private SharedPreferences prefs;
	/**
	 * Static, so every instance shares one width; draw treats 0 as not yet laid out.
	 */
	static int w;
	int h, center;
	public static int size = 0;
	Context context;
	Resources res;

	static Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);

	boolean touched;

	public SizeButtonView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		res = context.getResources();
	}

	public void init() {

		button2 = res.getDrawable(R.drawable.colorbutton);
		button = res.getDrawable(R.drawable.colorbutton2);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		sizeBack.setColor(Color.WHITE);
		sizeBack.setStyle(Style.FILL);
		sizeFront.setColor(Color.DKGRAY);
		sizeFront.setStyle(Style.STROKE);
		sizeFront.setStrokeWidth(3);

		stroke.setColor(Color.LTGRAY);
		stroke.setDither(true);
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setStrokeJoin(Paint.Join.ROUND);
		stroke.setStrokeCap(Cap.ROUND);
		stroke.setStrokeWidth(3);
		stroke.setShadowLayer(2, 1, 1, Color.DKGRAY);

		// The pivot sits w/10 from the left and bottom edges before draw mirrors it, and the arc
		// radius is w - w/5 - 5, so a 500-wide view gets 50 and 395.
		center = w / 10;
		int size = (int) (w - w / 5 - 5);

		oval.set(center - size, h - center - size, center + size, h - center
				+ size);
		innerOval = new RectF(oval.left + 32, oval.top + 32, oval.right - 32,
				oval.bottom - 32);

		int buttonHeight = w / 4;
		int buttonWidth = UsefulMethods.getAdjustedValue(211, buttonHeight, 352);

		// Radii and offsets scale from a 211-high reference button: with w 844, buttonHeight is
		// 211, the size radius 93 and the pressure radius 65.
		int radius = (int) (93f * (buttonHeight / 211f));

		int sizeButtonX = (int) (buttonWidth * (90/330f));
		int sizeButtonY = (int) (h - buttonHeight * 0.44549763f);
		
		int altRadius = (int) (65 * (buttonHeight / 211f));
		int altX = (int) (buttonWidth * 0.73295456f);
		int altY = (int) (h - buttonHeight * 0.3270142f);

		button.setBounds(0, h - buttonHeight, buttonWidth, h);

		// bounds and altBounds are left-side circles; draw mirrors bounds across x = w/2, which
		// places it exactly on sizeBounds.
		bounds.set(sizeButtonX - radius, sizeButtonY - radius, sizeButtonX
				+ radius, sizeButtonY + radius);
		altBounds.set(altX - altRadius, altY - altRadius, altX + altRadius, altY
				+ altRadius);

		Rect brHeightWidth = new Rect();
		brHeightWidth.set(altX - altRadius, altY - altRadius, altX + altRadius,
				altY + altRadius);

		buttonWidth = (int) (w / 4);
		buttonWidth = UsefulMethods.getAdjustedValue(211, buttonWidth, 234);
		button2.setBounds(0, h - buttonHeight, buttonWidth,	h);
		
		int offsetX = buttonWidth * 2 / 5;
		offsetX = UsefulMethods.getAdjustedValue(100, offsetX, 200);
		
		// The size and pressure buttons are mirrored to the right edge
		sizeBounds.set(w - sizeButtonX - radius, sizeButtonY - radius, w - sizeButtonX
				+ radius, sizeButtonY + radius);
		pressureBounds.set(w - altX - altRadius, altY - altRadius, w - altX
				+ altRadius, altY + altRadius);
		
		int offset = (w * 3 / 4);
		offset = UsefulMethods.getAdjustedValue(500, offset, 100);

	}

	@Override
	public void draw(Canvas canvas) {

		// Before the first layout pass the sizes are zero, so this pass only measures, lays out
		// and schedules another draw 50 ms later.
		if (w == 0 || h == 0) {
			w = getWidth();
			h = getHeight();
			init();
			postInvalidateDelayed(50);
		} else if (button == null || button2 == null) {

		} else {

			// Radius of the dial arc, used as the length of both needle lines.
			float r = oval.width() / 2;

			if (pickSize) {
				canvas.save();
				// Mirroring across x = w/2 moves the arc, drawn around (w/10, h - w/10), onto the
				// pivot that onMove uses at (w - w/10, h - w/10).
				canvas.scale(-1, 1, w / 2, 0);
				canvas.rotate(270, w / 10, h - w / 10);
				canvas.translate(-1, -1);
				
				canvas.drawArc(oval, 0, 90, true, stroke);
				canvas.restore();

				// Line for the current width
				float oldSize = decel.interpolate(1, PaintManager.width, 100);
				if (oldSize < 0)
					oldSize = 0;
				if (oldSize > 1)
					oldSize = 1;
				
				// Maps the clamped 0..1 onto angles PI..3PI/2, the same span onMove reads, so 0.5
				// gives 5PI/4; both needles start at the origin of line, which onMove set to the
				// pivot before pickSize became true.
				float unit = (float) (Math.PI + (oldSize * Math.PI / 2));
				int oldX1 = (int) line.x1;
				int oldY1 = (int) line.y1;
				int oldX2 = (int) (oldX1 + r * Math.cos(unit));
				int oldY2 = (int) (oldY1 + r * Math.sin(unit));
				canvas.drawLine(oldX1, oldY1, oldX2, oldY2, stroke);
				
				// Line for the width being picked, clamped to the quarter arc
				float angle = line.getAngle();
				// Angles in [3PI/2, 2PI] stick at 3PI/2 and those in [0, PI] at PI, matching the
				// snapping of value in onMove.
				if (angle <= Math.PI * 2 && angle >= 3 * Math.PI / 2)
					angle = (float) (3 * Math.PI / 2);
				else if (angle <= Math.PI && angle >= 0)
					angle = (float) Math.PI;

				int x1 = (int) line.x1;
				int y1 = (int) line.y1;
				int x2 = (int) (x1 + r * Math.cos(angle));
				int y2 = (int) (y1 + r * Math.sin(angle));
				canvas.drawLine(x1, y1, x2, y2, stroke);

				canvas.drawCircle(x2, y2, w / 10, sizeBack);
				// The preview radius is newSize/100 of w/10, so newSize 100 fills the white disc
				// and 50 fills half its radius.
				canvas.drawCircle(x2+1, y2+1, newSize / 100f * w / 10f, sizeFront);
				canvas.drawCircle(x2, y2, w / 10, stroke);
			}

			canvas.save();
			canvas.scale(-1, 1, w / 2, 0);

			canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 2, sizeBack);
			
			// The ring radius follows PaintManager.width as a fraction of 100, clamped so widths
			// over 100 still fit the button.
			float p = PaintManager.width / 100f;
			if(p < 0) p = 0;
			if(p > 1) p = 1;
			canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() * p / 2, sizeFront);
			
			button2.draw(canvas);
			canvas.restore();
			
		}

	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// Layout is recomputed on each focus change as well as on the first draw.
		w = getWidth();
		h = getHeight();
		init();
		invalidate();
	}

	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {

		float x = event.getX();
		float y = event.getY();

		boolean result = false;

		// Other actions leave result false, but the view is still invalidated below.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			result = onDown((int) x, (int) y);
			break;

		case MotionEvent.ACTION_UP:
			result = onUp();
			break;

		case MotionEvent.ACTION_MOVE:
			result = onMove((int) x, (int) y);
			break;

		case MotionEvent.ACTION_CANCEL:
			// Cancel sends the same message 24 as release and clears every flag without calling
			// onUp, so no action is applied.
			Container.handler.sendEmptyMessage(24);
			touched = false;
			pickSize = false;
			sizeAltPressed = false;
			changeBrush = false;
			break;

		}
		invalidate();
		return result;
	}

	public boolean onDown(int x, int y) {

		touched = false;

		// Returning false outside both areas leaves the rest of this gesture to other views.
		if (sizeBounds.contains(x, y) || pressureBounds.contains(x, y)) {
			touched = true;
			prevX = x;
			prevY = y;
			
			// Outside modes 0 and -1 a touch is still claimed but sets no action flag, so release
			// only sends message 24 and clears state.
			if(DesignMainView.mode == 0 || DesignMainView.mode == -1) {
				
				if(sizeBounds.contains(x, y)) changeBrush = true;
				if(
						(DesignMainView.mode == 0 || DesignMainView.mode == -1) 
						&& BrushManager.hasPressure() 
						&& pressureBounds.contains(x, y)) {
					sizeAltPressed = true;
				}
				
			}

			return true;
		} else {
			return false;
		}

	}

	public boolean onMove(int x, int y) {

		// onUp makes the same type -1 check and then applies nothing.
		if (Symmetry.brush != null && Symmetry.brush.type == -1) {
			return false;
		}
		
		if(touched) {
			
			// Sliding back into the size area cancels a pick in progress, and in modes 0 and -1
			// release acts as a tap on the size button again.
			if(sizeBounds.contains(x, y)) {
				Container.handler.sendEmptyMessage(24);
				
				pickSize = false;
				sizeAltPressed = false;
				
				if(DesignMainView.mode == 0 || DesignMainView.mode == -1) changeBrush = true;
				
			}
			else if(changeBrush || pickSize || sizeAltPressed) {
				
					// The angle is measured around the dial's pivot, the mirrored centre of the
					// arc drawn in draw.
					line.init(w - w / 10, h - w / 10, x, y);
					
					float angle = line.getAngle();
					float length = line.getLength();
					
					float value = 0;
					
					// Map the angle within the quarter arc to 0..1
					value = (float) ((angle - 3 * Math.PI / 2) / (Math.PI / 2));

					// value runs from -1 at PI to 0 at 3PI/2; angles outside that quarter snap to
					// 0 or 1.
					if (angle <= Math.PI * 2 && angle >= 3 * Math.PI / 2)
						value = 0;
					else if (angle <= Math.PI && angle >= 0)
						value = 1;

					// 1 - |value| gives 0 at PI, 50 at 5PI/4 and 100 at 3PI/2, while the snapped
					// [0, PI] range gives 0 like PI; that figure goes through the accel
					// interpolator.
					newSize = accel.interpolate(100, (1 - Math.abs(value)
							/ 1f) * 100, 100);

					pickSize = true;
					// A drag that started on the pressure area ends as a size pick, not a toggle.
					sizeAltPressed = false;
					
					Container.handler.sendEmptyMessage(25);
					
			}
			
			prevX = x;
			prevY = y;
			
			return true;
			
		}
		else return false;

	}

	public boolean onUp() {

		// Message 24 is sent on every release, even when the touch was never claimed.
		Container.handler.sendEmptyMessage(24);

		if (Symmetry.brush == null || Symmetry.brush.type != -1) {

			if(touched) {
				
				// A size pick takes priority over the pressure toggle, which takes priority over
				// changeBrush.
				if(pickSize) {
					
					// The width goes onto both PaintManager.width and its paint before the
					// settings are saved and the brush is rebuilt.
					PaintManager.width = newSize;
					PaintManager.paint.setStrokeWidth(newSize);
					PaintManager.create();

					BrushManager.saveBrushSettings(BrushManager.type);

					// Types 1 and 11 refresh their managers; every other type re-creates the brush
					// and then re-inits Symmetry.
					if (BrushManager.brush.type == 1
							|| BrushManager.brush.type == 11) {

						StrictManager.refresh();
						StrokeManager.refresh();
						TextManager.refresh();

					} else {

						// After create, types -1 and -3 are wrapped in Knife or Eraser around a
						// copy of the current brush, and the eraser also reloads its preferences.
						if (BrushManager.brush.type == -1) {
							BrushManager.create();
							BrushManager.brush = new Knife(
									BrushManager.brush.copy());
						} else if (BrushManager.brush.type == -3) {
							BrushManager.create();
							BrushManager.brush = new Eraser(
									BrushManager.brush.copy(), true);
							BrushManager.brush.load(DesignMain.prefs);

						} else {
							BrushManager.create();
						}

						Symmetry.init();

					}

					// A non-empty selection is resized to the new width and the layers are
					// redrawn.
					if (!Selection.isEmpty()) {
						Selection.changeSize(PaintManager.width);
						LayersManager.redrawAndShowDialog();
					}

					pickSize = false;
						
				}
				else if(sizeAltPressed) {
					
					// A tap on the pressure area flips Pressure.on for all later strokes and
					// reports the new state with message 30 or 31.
					Pressure.on = !Pressure.on;
					if(Pressure.on) Container.handler.sendEmptyMessage(30);
					else Container.handler.sendEmptyMessage(31);
					
				}
				else if(changeBrush && BrushManager.brush.type != -3) {
					
					// A plain tap on the size area sends message 100 unless the brush has type -3.
					Container.handler.sendEmptyMessage(100);
					
				}
			
				// These resets end the gesture; pickSize is cleared in its own branch, the only
				// place it can still be true.
				touched = false;
				sizeAltPressed = false;
				changeBrush = false;
			
				return true;
			
			}
			else return false;

		}

		return false;

	}

}
