/*
 * Draws a size button in a bottom corner and, for brushes with pressure, a pressure toggle beside
 * it. The canvas is flipped horizontally to draw them, and the touch areas use the matching
 * flipped coordinates. Layout is computed in init from the view's width and height once it has
 * window focus. draw reads the brush width and Pressure.on. Touches go from onTouchEvent to
 * onDown, onMove and onUp. A tap on the size button opens a brush picker. A tap on the pressure
 * button toggles Pressure.on. Pressing either button and dragging outside the size button shows a
 * quarter-circle dial whose value becomes the brush width on release.
 */
package com.drabelio.sketch;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalvetec.id.R;
import com.drabelio.custom.anim.interpolators.AccelInterpolator;
import com.drabelio.custom.anim.interpolators.DecelInterpolator;
import com.drabelio.custom.anim.interpolators.Interpolator;
import com.drabelio.sketch.brushes.Eraser;
import com.drabelio.sketch.brushes.Knife;
import com.drabelio.sketch.brushes.Symmetry;
import com.drabelio.sketch.views.BrushPicker;
import com.drabelio.sketch.views.MainView;

import custom.utils.Line;
import custom.utils.UsefulMethods;

public class SizeButtonView extends View {
	
	public static int size = 0;
	
	public Paint sizeBack = new Paint(Paint.ANTI_ALIAS_FLAG);
	public Paint sizeFront = new Paint(Paint.ANTI_ALIAS_FLAG);

	static Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private Interpolator accel = new AccelInterpolator(2);
	private Interpolator decel = new DecelInterpolator(2);
	
	private Drawable button2;
	private Drawable button;
	private Drawable pressure;
	
	private SharedPreferences prefs;

	private RectF oval = new RectF();
	private RectF innerOval = new RectF();
	
	Resources res;
	Context context;

	int center;
	/**
	 * Static, so the width set here is shared by every instance.
	 */
	static int w;

	private RectF bounds = new RectF();
	private RectF altBounds = new RectF();
	private RectF sizeBounds = new RectF();
	private RectF pressureBounds = new RectF();
	
	public SizeButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		res = context.getResources();
	}

	int h;

	public void init() {

		button2 = res.getDrawable(R.drawable.colorbutton);
		button = res.getDrawable(R.drawable.colorbutton2);
		pressure = res.getDrawable(R.drawable.pressure);

		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		sizeBack.setColor(Color.WHITE);
		sizeBack.setStyle(Paint.Style.FILL);
		
		sizeFront.setColor(Color.DKGRAY);
		sizeFront.setStyle(Paint.Style.FILL);
		
		stroke.setColor(Color.LTGRAY);
		stroke.setDither(true);
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setStrokeJoin(Paint.Join.ROUND);
		stroke.setStrokeCap(Paint.Cap.ROUND);
		stroke.setStrokeWidth(3);
		
		stroke.setShadowLayer(2, 1, 1, Color.DKGRAY);
		
		// The dial circle is centred at (w/10, h - w/10) with radius w - w/5 - 5; for w = 500 that
		// is centre 50 and radius 395.
		center = w / 10;
		int size = w - w / 5 - 5;

		oval.set(center - size, h - center - size, center + size, h - center
				+ size);
		int inset = 32;
		innerOval = new RectF(oval.left + inset, oval.top + inset, oval.right
				- inset, oval.bottom - inset);

		int bh = w / 4;
		int bw = UsefulMethods.getAdjustedValue(211, bh, 352);
		// Positions scale from a 352 by 211 reference image: with bh = 211 the main circle radius
		// is 93 and the alternate radius 65.
		int left = (int)(96f / 352 * bw);
		int altLeft = (int)(258f / 352 * bw);
		
		int top = (int)(h - 94f / 211 * bh);
		int altTop = (int)(h - 69f / 211 * bh);
		
		int radius = (int)(93f * (bh / 211f));
		int altRadius = (int)(65f * (bh / 211f));

		button.setBounds(0, h - bh, bw, h);
		bounds.set(left - radius, top - radius, left + radius, top + radius);
		// The local Rect declared next shadows this field and only serves to place the pressure
		// drawable.
		this.altBounds.set(altLeft - altRadius, altTop - altRadius, altLeft + altRadius, altTop + altRadius);
		
		Rect altBounds = new Rect();
		altBounds.set((int)(altLeft - altRadius), (int)(altTop - altRadius), (int)(altLeft + altRadius), (int)(altTop + altRadius));

		bw = UsefulMethods.getAdjustedValue(211, bh, 234);
		button2.setBounds(0, h - bh, bw, h);
		
		// Size button
		int axesWidth = bw * 2 / 5;
		UsefulMethods.getAdjustedValue(100, axesWidth, 200);
		// The touch area is the drawn circle mirrored across the view, matching the flip applied
		// in draw.
		sizeBounds.set(w - left - radius, top - radius, w - left + radius,
				top + radius);
		
		// Pressure button
		pressureBounds.set(w - altLeft - altRadius, altTop - altRadius,
				w - altLeft + altRadius, altTop + altRadius);
		
		pressure.setBounds(altBounds.left, altBounds.top, altBounds.right, altBounds.bottom);
		
		left = w * 3 / 4;
		int top2 = UsefulMethods.getAdjustedValue(500, w * 3 / 4, 100);
		
	}

	@Override
	public void draw(Canvas canvas) {
		
		// Nothing is drawn until init has loaded the drawables.
		if (pressure == null || button == null || button2 == null)
			return;
		
		if (Symmetry.brush != null && Symmetry.brush.type == -1)
			return;
		
		float r = oval.width() / 2f;
		
		if (MainView.mode != 2) {
		
			// Size controller
			if (pickSize) {
				
				canvas.save();
				// The flip maps the dial centre (w/10, h - w/10) onto (w - w/10, h - w/10), the
				// point where onMove starts its touch line; the rotation turns the 90 degree arc
				// into the quarter being picked.
				canvas.scale(-1, 1, (w) / 2, 0);
				canvas.rotate(270, w / 10, h - w / 10);
				canvas.translate(-1, -1);
				canvas.drawArc(oval, 0, 90, true, stroke);
				canvas.restore();

				float percent = decel.interpolate(1, PaintManager.width, 100);
				if (percent < 0) percent = 0;
				if (percent > 1) percent = 1;
				// The marker angle runs from 180 to 270 degrees; a percent of 0.5 gives 225
				// degrees.
				float angle = (float) (Math.PI + percent * Math.PI / 2.0);

				// Stroke
				{
					
					int x1 = (int) line.x1;
					int y1 = (int) line.y1;
					int x2 = (int) (x1 + r * Math.cos(angle));
					int y2 = (int) (y1 + r * Math.sin(angle));
					
					canvas.drawLine(x1, y1, x2, y2, stroke);
					
				}
				
				// Circle button
				{
					
					float angle2 = line.getAngle();
					// Keep the knob on the quarter arc between 180 and 270 degrees
					if (angle2 <= Math.PI * 2 && angle2 >= Math.PI * 1.5)
						angle2 = (float) (Math.PI * 1.5);
					else if (angle2 <= Math.PI && angle2 >= 0)
						angle2 = (float) Math.PI;
					int x1 = (int) line.x1;
					int y1 = (int) line.y1;
					int x2 = (int) (x1 + r * Math.cos(angle2));
					int y2 = (int) (y1 + r * Math.sin(angle2));
					
					canvas.drawLine(x1, y1, x2, y2, stroke);
					// The knob's inner dot or pressure icon scales with newSize / 100, so the knob
					// previews the width under the finger.
					canvas.drawCircle(x2, y2, w / 10, sizeBack);
					
					if (!Pressure.on)
						canvas.drawCircle(x2 + 1, y2 + 1, newSize / 100f * w / 10, sizeFront);
					else {
						canvas.save();
						canvas.translate(x2 + 1, y2 + 1);
						BitmapDrawable bit = (BitmapDrawable)Container.res.getDrawable(R.drawable.pressure);
						int s = (int)(newSize / 100f * w / 12);
						bit.setBounds(-s, -s, s, s);
						bit.draw(canvas);
						canvas.restore();
					}
					
					canvas.drawCircle(x2, y2, w / 10, stroke);
					
				}
				
			}

			// Size circle
			if ((MainView.mode == 0 || MainView.mode == -1)
					&& !BrushManager.hasPressure()) {

				canvas.save();
				canvas.scale(-1, 1, (w) / 2, 0);
				canvas.drawCircle(bounds.centerX(), bounds.centerY(),
						bounds.width() / 2f, sizeBack);

				float per = PaintManager.width / 100f;
				
				if (per < 0) per = 0;
				if (per > 1) per = 1;
				canvas.drawCircle(bounds.centerX(), bounds.centerY(),
						bounds.width()
								* per / 2f,
						sizeFront);
				button2.draw(canvas);
				canvas.restore();

			} else if ((MainView.mode == 0 || MainView.mode == -1)
					&& BrushManager.hasPressure()) {
				
				float per = PaintManager.width / 100f;
				
				if (per < 0) per = 0;
				if (per > 1) per = 1;

				canvas.save();

				canvas.scale(-1, 1, (w) / 2, 0);

				// Pressure off shows a width dot plus a small pressure icon; pressure on fills the
				// toggle circle instead and draws the icon in place of the width dot.
				if (!Pressure.on) {

					canvas.drawCircle(bounds.centerX(), bounds.centerY(),
							bounds.width() / 2f, sizeBack);
					canvas.drawCircle(altBounds.centerX(),
							altBounds.centerY(), altBounds.width() / 2f,
							sizeBack);

					canvas.drawCircle(bounds.centerX(), bounds.centerY(),
							bounds.width()
									* per / 2f,
							sizeFront);

					int left2 = (int) (altBounds.centerX() - altBounds.width() / 3f);
					int top2 = (int) (altBounds.centerY() - altBounds.height() / 3f);
					int right = (int) (altBounds.centerX() + altBounds.width() / 3f);
					int bottom = (int) (altBounds.centerY() + altBounds.height() / 3f);

					pressure.setBounds(left2, top2, right, bottom);
					pressure.draw(canvas);

				} else {

					canvas.drawCircle(bounds.centerX(), bounds.centerY(),
							bounds.width() / 2f, sizeBack);
					canvas.drawCircle(altBounds.centerX(),
							altBounds.centerY(), altBounds.width() / 2f,
							sizeBack);

					canvas.drawCircle(altBounds.centerX(),
							altBounds.centerY(), altBounds.width() / 3f,
							sizeFront);

					int left2 = (int) (bounds.centerX() - PaintManager.width / 100f * bounds.width() / 2f);
					int top2 = (int) (bounds.centerY() - PaintManager.width / 100f * bounds.height() / 2f);
					int right = (int) (bounds.centerX() + PaintManager.width / 100f * bounds.width() / 2f);
					int bottom = (int) (bounds.centerY() + PaintManager.width / 100f * bounds.height() / 2f);

					pressure.setBounds(left2, top2, right, bottom);
					pressure.draw(canvas);

				}

				button.draw(canvas);
				canvas.restore();
				
			}
			
		}
		
	}

	/**
	 * Candidate width computed during a drag and applied only in onUp.
	 */
	private float newSize;
	private boolean sizeAltPressed;
	private boolean pickSize;
	private boolean changeBrush;
	boolean touched;

	/**
	 * Runs from the dial centre to the finger; onMove sets it and draw reads it.
	 */
	Line line = new Line(0, 0, 0, 0);

	public int prevX, prevY;

	/**
	 * Claims the gesture only when it starts inside the size or pressure area; a press on the
	 * pressure area arms the toggle only when the brush has pressure.
	 */
	public boolean onDown(int x, int y) {
		
		if (Symmetry.brush != null && Symmetry.brush.type == -1)
			return false;
		
		touched = false;

		if (MainView.mode != 2
				&& (sizeBounds.contains(x, y) || pressureBounds.contains(x, y))) {
			
			if ((MainView.mode == 0 || MainView.mode == -1)
					&& (sizeBounds.contains(x, y))) {
				
				changeBrush = true;
				
			}
			
			// Pressure alternate
			if ((MainView.mode == 0 || MainView.mode == -1)
					&& BrushManager.hasPressure() && pressureBounds.contains(x, y)) {
				
				sizeAltPressed = true;
				
			}
			
			touched = true;
			
		} else {
			
			return false;
			
		}
		
		prevX = x;
		prevY = y;
		
		return true;
		
	}
	
	public boolean onMove(int x, int y) {
		
		if (Symmetry.brush != null && Symmetry.brush.type == -1)
			return false;
		
		if (touched) {
			
			// Coming back over the size button cancels picking and, in modes 0 and -1, re-arms the
			// brush picker tap.
			if (sizeBounds.contains(x, y)) {
				
				Container.handler.sendEmptyMessage(24);
				
				pickSize = false;
				sizeAltPressed = false;
				
				if (MainView.mode == 0 || MainView.mode == -1)
					changeBrush = true;
				
			} else if (changeBrush || pickSize || sizeAltPressed
					) {

				line.init((int) (w - w / 10), (int) (h - w / 10), x, y);
				
				float angle = line.getAngle();
				float length = line.getLength();
				// Within the arc the angle maps to -1..0; an angle of 1.25π gives -0.5, so 100 *
				// (1 - 0.5) = 50 goes to the interpolator.
				float angle2 = (float) ((angle - 1.5 * Math.PI) / (Math.PI / 2.0));

				// Clamp to the quarter arc between 180 and 270 degrees
				if (angle <= Math.PI * 2 && angle >= Math.PI * 1.5)
					angle2 = 0;
				else if (angle <= Math.PI && angle >= 0)
					angle2 = 1;

				newSize = accel.interpolate(100,
						100 * (1 - Math.abs(angle2) / 1f), 100);

				pickSize = true;
				// Clearing this makes the release apply the size instead of toggling pressure.
				sizeAltPressed = false;
				
				Container.handler.sendEmptyMessage(25);
				
			}

			prevX = x;
			prevY = y;

			return true;
		} else
			return false;
		
	}
	
	public boolean onUp() {
		
		// Sent before the guard, so the message goes out even when the gesture is ignored.
		Container.handler.sendEmptyMessage(24);
		
		if (Symmetry.brush != null && Symmetry.brush.type == -1)
			return false;
		
		if (touched) {
			
			if (pickSize) {

				// Applies the picked width, rebuilds the paint and saves it for the current brush
				// type before the brush itself is rebuilt.
				PaintManager.width = newSize;

				PaintManager.paint.setStrokeWidth(PaintManager.width);
				
				PaintManager.create();

				BrushManager.saveBrushSettings(BrushManager.type);

				// Types 1 and 11 refresh three managers; the others rebuild the brush, and types
				// -1 and -3 are then wrapped as a Knife or an Eraser around a copy.
				if (BrushManager.brush.type == 1 || BrushManager.brush.type == 11) {
					
					StrictManager.refresh();
					StrokeManager.refresh();
					TextManager.refresh();

				} else {
					
					if (BrushManager.brush.type == -1) {
						
						BrushManager.create();
						BrushManager.brush = new Knife(BrushManager.brush.copy());
						
					} else if (BrushManager.brush.type == -3) {
						
						BrushManager.create();
						BrushManager.brush = new Eraser(BrushManager.brush.copy(), true);
						
					} else {
						
						BrushManager.create();
						
					}
					
					Symmetry.init();
					
				}
				
				// A selection that is not empty is resized to the new width and redrawn.
				if (!Selection.isEmpty()) {
					
					Selection.changeSize(PaintManager.width);
					LayersManager.redrawAndShowDialog();
					
				}
				
				pickSize = false;

			} else if (sizeAltPressed) {
				
				Pressure.on = !Pressure.on;
				
				if (Pressure.on)
					Container.handler.sendEmptyMessage(30);
				else
					Container.handler.sendEmptyMessage(31);
				
			} else if (changeBrush) {
				
				// No picker opens while the brush type is -3.
				if (BrushManager.brush.type != -3) {			
					
					final BrushPicker brushPicker = new BrushPicker(context);
					brushPicker.show();
					brushPicker.setOnBrushChangedListener(new OnBrushChangedListener() {
						@Override
						public void brushChanged() {
							if (BrushManager.type == 15
									|| BrushManager.type == 12
									|| BrushManager.type == 18)
								Container.handler
								.sendEmptyMessage(88);
							if (BrushManager.type == 1)
								BrushManager.strictSmooth = true;
							// Type 16 is stored as type 1 with strict smoothing off, while a
							// direct pick of type 1 turns it on.
							if (BrushManager.type == 16) {
								BrushManager.strictSmooth = false;
								BrushManager.type = 1;
							}
							if (MainView.mode != 0) {
								MainView.mode = 0;
							}
							
							PaintManager.create();
							BrushManager.create();
							Symmetry.init();
							
							brushPicker.dismiss();
						}
					});
					
				}
				
			}
			
			// Clears the gesture flags; pickSize is cleared in its own branch.
			touched = false;
			sizeAltPressed = false;
			changeBrush = false;
			
			return true;
			
		} else {
			
			return false;
			
		}
		
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Size is read here because width and height are known only after layout; each focus
		// change reruns init, reloading drawables and bounds.
		w = getWidth();
		h = getHeight();
		init();
		invalidate();
	}

	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {

		if (pressure == null)
			return false;

		float px = event.getX();
		float py = event.getY();

		boolean onTransformation = false;

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			onTransformation = onDown((int)px, (int)py);
			break;

		case MotionEvent.ACTION_MOVE:
			onTransformation = onMove((int)px, (int)py);
			break;

		case MotionEvent.ACTION_UP:
			onTransformation = onUp();
			break;

		case MotionEvent.ACTION_CANCEL:
			// Cancel clears every flag, including pickSize, so an abandoned drag changes nothing.
			Container.handler.sendEmptyMessage(24);
			touched = false;
			pickSize = false;
			sizeAltPressed = false;
			changeBrush = false;
			break;

		}
		
		// Redraws on every event so the dial follows the finger.
		invalidate();

		return onTransformation;
	}

}
