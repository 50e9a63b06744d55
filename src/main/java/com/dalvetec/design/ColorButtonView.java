package com.dalvetec.design;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalvetec.design.brushes.Symmetry;
import com.dalvetec.design.views.DesignMainView;
import com.dalvetec.id.R;
import com.dalvetec.infinitestudio.interpolators.AccelInterpolator;
import com.dalvetec.infinitestudio.interpolators.DecelInterpolator;
import com.dalvetec.infinitestudio.interpolators.Interpolator;

import custom.utils.Line;
import custom.utils.Point;
import custom.utils.UsefulMethods;

//Button showing the current paint color. Sweeping out of the button onto the
//wheel changes the brightness or the alpha of the color, depending on the
//wheel mode. Sweeping out farther starts the eyedropper on the canvas.
public class ColorButtonView extends View {

	/**
	 * SharedPreferences keys. In this file only PREF_WHEEL_MODE is read, and it holds SHADE or
	 * FADE.
	 */
	public static final String PREF_SHADOW_COLOR = "PREF_SHADOW_COLOR",
			PREF_SHADOW_BRIGHT = "PREF_SHADOW_BRIGHT",
			PREF_LAYER_COLOR = "PREF_LAYER_COLOR",
			PREF_LAYER_HUE = "PREF_LAYER_HUE",
			PREF_LAYER_SATURATION = "PREF_LAYER_SATURATION",
			PREF_LAYER_BRIGHT = "PREF_LAYER_BRIGHT",
			PREF_WHEEL_MODE = "PREF_WHEEL_MODE";
	/**
	 * Values of wheelMode. SHADE makes the wheel change brightness, FADE makes it change alpha.
	 */
	public static final int SHADE = 0, FADE = 1;
	public static int size = 0;
	/**
	 * Static, so every instance shares it. It runs 0..255, unlike the stored PREF_ALPHA, which
	 * runs 0..1.
	 */
	public static int alpha;
	private Paint alphaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG), /*
																	 * The paint
																	 * color,
																	 * with its
																	 * alpha.
																	 */
	strokeColor = new Paint(Paint.ANTI_ALIAS_FLAG), /*
												 * A solid paint color used to
												 * stroke style circles.
												 */
	fullPaint = new Paint(Paint.ANTI_ALIAS_FLAG); /*
											 * The solid version of the paint
											 * color shown at the center of the
											 * control circles. The is used to
											 * indicate the current color when
											 * partially transparent.
											 */
	static Paint newPaint = new Paint(Paint.ANTI_ALIAS_FLAG), /*
											 * The color at the current touch
											 * location on the wheel, used to
											 * indicate the color to be set when
											 * the touch is removed.
											 */
	newFullPaint = new Paint(Paint.ANTI_ALIAS_FLAG), /*
											 * The solid version of newPaint.
											 */
	stroke = new Paint(Paint.ANTI_ALIAS_FLAG); /*
										 * The color used to stroke indicator
										 * lines.
										 */
	private Paint shadeWheel = new Paint(Paint.ANTI_ALIAS_FLAG), /*
																 * The color
																 * gradient
																 * displayed
																 * when
																 * changing the
																 * brush's
																 * brightness.
																 */
	fadeWheel = new Paint(Paint.ANTI_ALIAS_FLAG); /*
												 * The color gradient displayed
												 * when changing the brush's
												 * alpha.
												 */
	private int[] colors = new int[3],
			fColors = new int[2],
			trueColors = new int[] { 
					Color.argb(0xFF, 0xFF, 0x00, 0x00),
					Color.argb(0xFF, 0xFF, 0xFF, 0x00),
					Color.argb(0xFF, 0x00, 0xFF, 0x00),
					Color.argb(0xFF, 0x00, 0xFF, 0xFF),
					Color.argb(0xFF, 0x00, 0x00, 0xFF),
					Color.argb(0xFF, 0xFF, 0x00, 0xFF),
					Color.argb(0xFF, 0xFF, 0x00, 0x00) };
	/**
	 * Sweep positions for the three shade colors, as fractions of a full turn: white at 0°, the
	 * color at 45° and black at 90°. This fills exactly the quarter arc that is drawn.
	 */
	private float[] periods = { 0.0f, 0.125f, 0.25f };
	private RectF oval = new RectF(), bounds = new RectF(), styleBounds = new RectF();
	private Drawable button, button2;
	Line line = new Line(0, 0, 0, 0);
	Interpolator accel = new AccelInterpolator(1), decel = new DecelInterpolator(
			1);
	public static int wheelMode = FADE;
	public int prevX, prevY;
	boolean touched;
	private boolean stylePressed, pickShade;
	Context context;
	Resources res;
	private SharedPreferences prefs;
	float sat, bright;
	int hue, color, center;
	int h;
	static int w;

	public ColorButtonView(Context contextIN, AttributeSet attrs) {
		super(contextIN, attrs);

		context = contextIN;

		res = context.getResources();
	}

	/**
	 * Needs w and h to be set first. Colors are reloaded from preferences here. A stored
	 * PREF_ALPHA of 0.5 becomes (int) 127.5 = 127.
	 */
	public void init() {
		button = res.getDrawable(R.drawable.colorbutton);
		button2 = res.getDrawable(R.drawable.colorbutton2);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		color = prefs.getInt("PREF_COLOR", 0xffff0000);
		alpha = (int) (prefs.getFloat("PREF_ALPHA", 1) * 255);
		wheelMode = prefs.getInt(PREF_WHEEL_MODE, SHADE);

		// update() builds the shaders while center still has its old value, so they are rebuilt
		// further down.
		update(color, alpha);

		paint.setColor(color);
		paint.setAlpha(alpha);
		paint.setStyle(Paint.Style.FILL);

		strokeColor.setColor(color);
		strokeColor.setAlpha(0xFF);
		strokeColor.setStyle(Paint.Style.STROKE);
		strokeColor.setStrokeWidth(5);

		fullPaint.setColor(color);
		fullPaint.setStyle(Paint.Style.FILL);
		fullPaint.setAlpha(0xFF);

		newPaint.setColor(color);
		newPaint.setStyle(Paint.Style.FILL);

		newFullPaint.setColor(color);
		newFullPaint.setAlpha(0xFF);
		newFullPaint.setStyle(Paint.Style.FILL);

		alphaPaint.setShader(new BitmapShader(BitmapFactory.decodeResource(res,
				R.drawable.transparent), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));

		stroke.setColor(Color.LTGRAY);
		stroke.setDither(true);
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setStrokeJoin(Paint.Join.ROUND);
		stroke.setStrokeCap(Paint.Cap.ROUND);
		stroke.setStrokeWidth(3);
		stroke.setShadowLayer(2, 1, 1, Color.DKGRAY);

		shadeWheel = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadeWheel.setStyle(Paint.Style.FILL);
		fadeWheel = new Paint(Paint.ANTI_ALIAS_FLAG);
		fadeWheel.setStyle(Paint.Style.FILL);
		// The wheel is centered near the bottom-left corner. For w = 400 the center is (40, h -
		// 40) and the radius is 400 - 80 = 320.
		center = w / 10;
		int size = w - w / 5;
		oval.set(center - size,
				h - center - size, 
				center + size,
				h - center + size);//set color wheel

		// BUTTONS
		int bh = w / 4,// button height
		bw = UsefulMethods.getAdjustedValue(211, w / 4, 234);// button width
		// The circle geometry comes from the 234x211 artwork: its center is at x 96 and 94 up from
		// the bottom, with radius 93. These values are scaled to the drawn width and height.
		int cx = (int) ((96f / 234f) * bw);// center x
		int radius = (int) (93f * (bh / 211f));// radius
		int cy = (int) (h - (94f / 211f) * bh);// center y
		button.setBounds(0, h - bh, bw, h);// Set main color button location
		bounds.set(cx - radius, 
				cy - radius, 
				cx + radius, 
				cy + radius);// Set round region for touch detection

		UsefulMethods.getAdjustedValue(211, w / 4, 234);
		bh = w / 4;// button height
		bw = UsefulMethods.getAdjustedValue(211, w / 4, 352);// button width
		cx = (int) ((96f / 352f) * bw);// center x
		radius = (int) (93f * (bh / 211f));// radius
		cy = (int) (h - (94f / 211f) * bh);// center y
		// The stroke-color circle on button2 comes from the 352x211 artwork: its center is at x
		// 258 and 69 up from the bottom, with radius 65.
		int ax = (int) ((258f / 352f) * bw);// center x
		int ay = (int) (h - (69f / 211f) * bh);// center y
		int aRadius = (int) (65f * (bh / 211f));
		button2.setBounds(0, h - bh, bw, h);// Set main color button location
		styleBounds.set(ax - aRadius, 
				ay - aRadius,
				ax + aRadius,
				ay + aRadius);// Set round region for touch detection

		int rw = (bw * 2) / 5;// Swipe scoop rectangle width
		UsefulMethods.getAdjustedValue(100, rw, 200);
		int wThreeQuarter = (w * 3) / 4;
		UsefulMethods.getAdjustedValue(500, wThreeQuarter, 100);

		// Rebuilt now that center is final, since update() ran before it was set.
		Shader shader = new SweepGradient(center, h - center, colors, periods);
		shadeWheel.setShader(shader);

		Shader fShader = new SweepGradient(center, h - center, fColors,
				new float[] { 0.0f, 0.25f });
		fadeWheel.setShader(fShader);

		getBright();
	}

	/**
	 * Caches the third component from HSLColor.fromRGB in bright. The wheel line and the saved
	 * preferences both read it.
	 */
	public float getBright() {
		float[] hsv = new float[3];
		HSLColor.fromRGB(color, hsv);
		bright = hsv[2];
		return bright;
	}

	@Override
	public void draw(Canvas canvas) {
		// The first draw can come before the size is known. In that case this reads the size, runs
		// init and redraws after 50 ms.
		if (w == 0 || h == 0) {
			w = getWidth();
			h = getHeight();
			init();
			postInvalidateDelayed(50);
			return;
		} else if (button == null || button2 == null)
			return;
		float r = (oval.width() / 2);
		if (pickShade) {
			// Draws the color wheel
			canvas.save();// Draws the color wheel transformed by 270 degrees
							// around the rounded button location to align top =
							// 0 degrees.
			canvas.rotate(270f, w / 10, h - w / 10);
			// Modes in which the wheel picks a color
			if (DesignMainView.mode == 0
					|| DesignMainView.mode == 5
					|| DesignMainView.mode == 7
					|| DesignMainView.mode == 6) {
				// In FADE mode a checker pattern is drawn under the gradient so that transparency
				// shows.
				if (wheelMode == SHADE)
					canvas.drawArc(oval, 0f, 90f, true, shadeWheel);
				else {
					// Draw transparent pattern in background
					canvas.drawArc(oval, 0f, 90f, true, alphaPaint);
					// Draw fading gradient.
					canvas.drawArc(oval, 0f, 90f, true, fadeWheel);
				}
				// Draw the line for the current brightness or alpha on the wheel
				float oldSize = wheelMode == SHADE ? bright - 1 : (float) alpha
						/ 255f - 1;
				// Maps the value onto the quarter arc. For example, bright 1 gives 0 rad, and
				// alpha 0 gives π/2.
				float unit = (float) (-oldSize * Math.PI / 2);
				int oldX1 = (int) line.x1, oldY1 = (int) line.y1, oldX2 = (int) (oldX1 + r
						* Math.cos(unit)), oldY2 = (int) (oldY1 + r
						* Math.sin(unit));
				canvas.drawLine(oldX1, oldY1, oldX2, oldY2, stroke);
			}
			// Outline the wheel, offset by a pixel.
			canvas.translate(-1, -1);
			if (DesignMainView.mode != -1)
				canvas.drawArc(oval, 0f, 90f, true, stroke);
			canvas.restore();
			// Draw angle line to colored touch location on the wheel.
			float angle = line.getAngle();
			// Angles outside the wheel's quadrant snap to its nearer edge. This matches the unit
			// clamping in onMove.
			if (angle >= 0 && angle <= Math.PI / 2)
				angle = 0;
			else if (angle >= Math.PI && angle <= Math.PI * 1.5f)
				angle = (float) (Math.PI * 1.5f);
			int x1 = (int) line.x1, y1 = (int) line.y1, x2 = (int) (x1 + r
					* Math.cos(angle)), y2 = (int) (y1 + r * Math.sin(angle));
			if (DesignMainView.mode != -1)
				canvas.drawLine(x1, y1, x2, y2, stroke);
			// Draw colors at end of line
			if (DesignMainView.mode == 0
					|| DesignMainView.mode == 5
					|| DesignMainView.mode == 7
					|| DesignMainView.mode == 6) {
				// Preview of the pending color: a checker backdrop, the color with its alpha, a
				// solid core at half radius, then an outline.
				canvas.drawCircle(x2, y2, w / 10, alphaPaint);// x,y,radius,paint
				canvas.drawCircle(x2, y2, w / 10, newPaint);
				canvas.drawCircle(x2, y2, w / 20, newFullPaint);
				canvas.drawCircle(x2, y2, w / 10, stroke);

			}
		}

		// DRAW BUTTONS
		if (paint.getAlpha() < 0xFF)
			canvas.drawCircle(bounds.centerX(), bounds.centerY(),
					bounds.width() / 2, alphaPaint);
		canvas.drawCircle(bounds.centerX(), bounds.centerY(),
				bounds.width() / 2, paint);
		canvas.drawCircle(bounds.centerX(), bounds.centerY(),
				bounds.width() / 4, fullPaint);
		// Background-colored disc drawn behind the stroke-color sample on button2.
		Paint back = new Paint(Paint.ANTI_ALIAS_FLAG);
		back.setColor(LayersManager.background);
		// With style order 2 the stroke-color button is shown. Its press is handled in onUp.
		if (StyleManager.style.order == StyleManager.FILL_THEN_STROKE) {
			strokeColor.setColor(StyleManager.getStrokeColor());
			canvas.drawCircle(styleBounds.centerX(), styleBounds.centerY(),
					styleBounds.width() / 2, back);
			canvas.drawCircle(styleBounds.centerX(), styleBounds.centerY(),
					styleBounds.width() / 3, strokeColor);
			button2.draw(canvas);
		} else
			button.draw(canvas);
	}

	/**
	 * Sets the current color and the shared alpha, then rebuilds both wheel gradients from this
	 * color.
	 */
	public void update(int color, int alpha) {
		ColorButtonView.alpha = alpha;
		this.color = color;
		paint.setColor(color);
		paint.setAlpha(alpha);
		fullPaint.setColor(color);
		fullPaint.setAlpha(0xFF);

		float[] hsl = new float[3];
		HSLColor.fromRGB(color, hsl);
		// The middle stop keeps the hue and saturation but sets the third component to 0.5, so the
		// gradient runs white, then color, then black.
		hsl[2] = 0.5f;
		int c = HSLColor.toRGB(hsl);
		int r = Color.red(c);
		int g = Color.green(c);
		int b = Color.blue(c);

		colors[0] = Color.argb(0xFF, 0xFF, 0xFF, 0xFF);// white
		colors[1] = Color.argb(0xFF, r, g, b); // color
		colors[2] = Color.argb(0xFF, 0x00, 0x00, 0x00);// black

		Shader shader = new SweepGradient(center, h - center, colors, periods);
		shadeWheel.setShader(shader);

		fColors[0] = Color.argb(0xFF, Color.red(color), Color.green(color),
				Color.blue(color));
		// Same RGB with alpha 0, so the fade wheel goes from opaque to fully transparent.
		fColors[1] = Color.argb(0x00, Color.red(color), Color.green(color),
				Color.blue(color));

		Shader fShader = new SweepGradient(center, h - center, fColors,
				new float[] { 0.0f, 0.25f });
		fadeWheel.setShader(fShader);

		invalidate();// get the view to redraw
	}

	/**
	 * Starts a touch only inside the main circle or the stroke-color circle. The main circle is
	 * tested first.
	 */
	public boolean onDown(int x, int y) {
		// Determines if the option bar has been pushed and that the pressed
		// start location is within the color wheel.
		touched = false;
		if (bounds.contains(x, y)) {
			stylePressed = false;
			touched = true;
			prevX = x;
			prevY = y;
			return true;
		} else if (styleBounds.contains(x, y) && StyleManager.style.order == StyleManager.FILL_THEN_STROKE) {
			stylePressed = true;
			touched = true;
			prevX = x;
			prevY = y;
			return true;
		}
		return false;
	}

	/**
	 * While the touch is back over a button nothing is picked. Inside the wheel radius a pending
	 * color is set; beyond it the eyedropper runs.
	 */
	public boolean onMove(int x, int y) {
		// Provide touch feedback on which angle will be selected.
		if (!touched)
			return false;
		if (bounds.contains(x, y)) {
			Container.handler.sendEmptyMessage(24);
			pickShade = false;
			stylePressed = false;
			DesignMainView.eyedropper = false;
			return true;
		} else if (styleBounds.contains(x, y)) {
			pickShade = false;
			stylePressed = true;
			DesignMainView.eyedropper = false;
			return true;
		} else if (bounds.contains(x, y))// Touch on the color button.
			return false;
		Container.handler.sendEmptyMessage(25);
		line.init(w / 10, h - w / 10, x, y);
		// Converts the angle around the wheel center to 0..1 across the quadrant. For example,
		// 1.75π gives (1.75π - 1.5π) / (π/2) = 0.5.
		float angle = line.getAngle(), mag = line.getLength(), unit = (float) ((angle - (Math.PI * 1.5f)) / (Math.PI / 2));
		if (angle >= 0 && angle <= Math.PI / 2)
			unit = 1;
		else if (angle >= Math.PI && angle <= Math.PI * 1.5f)
			unit = 0;
		if (mag <= oval.height() / 2) {// in wheel

			if (DesignMainView.mode == 0
					|| DesignMainView.mode == 5
					|| DesignMainView.mode == 7
					|| DesignMainView.mode == 6) {
				// SHADE keeps the current alpha: unit 0 gives white, 0.5 the color and 1 black.
				// FADE keeps the RGB and sets alpha to (1 - unit) * 255, so 0.5 gives 127.
				int temp = interpColor(colors, unit);
				if (wheelMode == SHADE) {
					color = Color.argb(alpha, Color.red(temp),
							Color.green(temp), Color.blue(temp));
					newPaint.setColor(color);
					newFullPaint.setColor(color);
					newFullPaint.setAlpha(0xFF);
				} else {
					color = Color.argb((int) ((1 - unit) * 255),
							Color.red(color), Color.green(color),
							Color.blue(color));
					newPaint.setColor(color);
					newFullPaint.setColor(color);
					newFullPaint.setAlpha(0xFF);
				}
			}

			pickShade = true;
			stylePressed = false;
			DesignMainView.eyedropper = false;
		} else {// outside wheel

			if(DesignMainView.mode != -1) {
				Container.handler.sendEmptyMessage(25);
				// The eyedropper takes coordinates offset by this view's position.
				Point np = new Point(getLeft() + x, getTop() + y);
				// The first move past the wheel starts the eyedropper. Later moves only update it.
				if (!DesignMainView.eyedropper) {
					Eyedropper.init();
					Eyedropper.onDown((int) np.x, (int) np.y);
					DesignMainView.eyedropper = true;
				} else
					Eyedropper.onMove((int) np.x, (int) np.y);
				pickShade = false;
				DesignMainView.eyedropper = true;
				stylePressed = false;
				DesignMainView.redraw();
			}
		}
		prevX = x;
		prevY = y;
		return true;
	}

	/**
	 * Finish touch motions during a color button touch. Applies the color
	 * picked on the wheel or with the eyedropper.
	 * 
	 * @return true if the button was touched.
	 */
	public boolean onUp() {
		// Sent even when no touch was started here.
		Container.handler.sendEmptyMessage(24);
		if (!touched)
			return false;
		// Only now is the wheel color applied to the paint, the brush, the preferences and any
		// selection.
		if (pickShade) {
			if (DesignMainView.mode == 0
					|| DesignMainView.mode == 5
					|| DesignMainView.mode == 7
					|| DesignMainView.mode == 6) {
				alpha = Color.alpha(color);
				paint.setColor(color);
				paint.setAlpha(Color.alpha(color));
				fullPaint.setColor(color);
				fullPaint.setAlpha(0xFF);

				PaintManager.color = color;
				PaintManager.alpha = Color.alpha(color);
				PaintManager.paint.setColor(color);
				PaintManager.paint.setAlpha(Color.alpha(color));
				PaintManager.create();

				BrushManager.saveBrushSettings(BrushManager.type);
				if (BrushManager.brush.type == 1
						|| BrushManager.brush.type == 11) {
					StrictManager.refresh();
					StrokeManager.refresh();
					TextManager.refresh();
				} else {
					BrushManager.create();
					Symmetry.init();
				}
				getBright();
				SharedPreferences.Editor edit = prefs.edit();
				edit.putFloat("PREF_BRIGHT", (1 - bright));
				edit.putFloat("PREF_ALPHA", (float) alpha / 255f);
				edit.putInt("PREF_COLOR", color);
				edit.commit();

				if (!Selection.isEmpty()) {
					Selection.changeColor(PaintManager.color,
							PaintManager.alpha);
					LayersManager.redrawAndShowDialog();
				}
			}
			pickShade = false;
		} else if (DesignMainView.eyedropper) {
			Eyedropper.onUp();
			// The eyedropper leaves its pick in PaintManager, so it is read back from there.
			color = PaintManager.color;
			alpha = PaintManager.alpha;
			paint.setColor(color);
			paint.setAlpha(alpha);
			fullPaint.setColor(color);
			fullPaint.setAlpha(0xFF);
			PaintManager.paint.setColor(color);
			PaintManager.paint.setAlpha(alpha);
			BrushManager.create();

			Symmetry.init();

			float[] hsv = new float[3];
			HSLColor.fromRGB(color, hsv);

			SharedPreferences.Editor edit = prefs.edit();
			edit.putFloat("PREF_HUE", hsv[0]);
			edit.putFloat("PREF_SATURATION", hsv[1]);
			bright = getBright();
			edit.putFloat("PREF_BRIGHT", bright);
			edit.putFloat("PREF_ALPHA", (float) alpha / 255f);
			edit.putInt("PREF_COLOR", color);
			edit.commit();

			// Rebuilds the wheel gradients so they follow the picked color.
			update(color, alpha);

			DesignMainView.eyedropper = false;
			DesignMainView.redraw();
		} else if (stylePressed && StyleManager.style.order == StyleManager.FILL_THEN_STROKE) {
			// A tap with no sweep opens the stroke-color action or the color action, depending on
			// which circle was pressed.
			Container.handler.sendEmptyMessage(23);
		} else if (DesignMainView.mode != -1)
			if (DesignMainView.mode == 0
					|| DesignMainView.mode == 5
					|| DesignMainView.mode == 7
					|| DesignMainView.mode == 6) {
				Container.handler.sendEmptyMessage(98);
			}

		touched = false;
		return true;
	}

	/**
	 * Rounded linear blend. For example, ave(0, 255, 0.5) = 0 + round(127.5) = 128.
	 */
	private int ave(int s, int d, float p) {
		return s + Math.round(p * (d - s));
	}

	/**
	 * Evenly spaced stops, with unit clamped to 0..1. With 3 stops and unit 0.75, p = 1.5, so the
	 * result lies halfway between colors[1] and colors[2].
	 */
	private int interpColor(int colors[], float unit) {
		if (unit <= 0)
			return colors[0];
		if (unit >= 1)
			return colors[colors.length - 1];

		float p = unit * (colors.length - 1);
		int i = (int) p;
		p -= i;

		// now p is just the fractional part [0...1) and i is the index
		int c0 = colors[i];
		// i + 1 stays in range because unit < 1 here, so i is at most colors.length - 2.
		int c1 = colors[i + 1];
		int a = ave(Color.alpha(c0), Color.alpha(c1), p);
		int r = ave(Color.red(c0), Color.red(c1), p);
		int g = ave(Color.green(c0), Color.green(c1), p);
		int b = ave(Color.blue(c0), Color.blue(c1), p);
		return Color.argb(a, r, g, b);
	}

	 @Override 
	 public void onWindowFocusChanged(boolean hasFocus) {
		 super.onWindowFocusChanged(hasFocus);
		 // Runs on every focus change. It re-reads the size and reloads the color from
		 // preferences.
		 w = getWidth();
		 h =  getHeight();
		 init(); invalidate();
	 }

	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		if (button == null)
			return false;

		boolean touched = false;
		float x = event.getX(), y = event.getY();
		// getAction() is not masked, so secondary-pointer actions match no case and return false.
		// Cancel also returns false and clears the touch state.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touched = onDown((int) x, (int) y);
			break;
		case MotionEvent.ACTION_CANCEL:
			Container.handler.sendEmptyMessage(24);
			this.touched = false;
			pickShade = false;
			stylePressed = false;
			if (DesignMainView.eyedropper) {
				DesignMainView.eyedropper = false;
				DesignMainView.redraw();
			}
			break;
		case MotionEvent.ACTION_UP:
			touched = onUp();
			break;
		case MotionEvent.ACTION_MOVE:
			touched = onMove((int) x, (int) y);
			break;
		}

		invalidate();

		return touched;
	}
}
