/*
 * Draws a color swatch and a style preview in the bottom-left corner, plus a quarter-circle wheel
 * around that corner that picks the brightness (SHADE) or the opacity (FADE) of the current color.
 * onWindowFocusChanged measures the view and calls init, which loads preferences and drawables,
 * lays out the hit circles and builds the wheel gradients through update. Touches go from
 * onTouchEvent into onDown, onMove and onUp. onDown must land on the swatch or the style circle;
 * onMove then either picks a shade inside the wheel's radius or drives the Eyedropper beyond it.
 * onUp commits the result to PaintManager, the brush and the preferences, and the static paints,
 * alpha and width are shared by every instance.
 */
package com.drabelio.sketch;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalvetec.id.R;
import com.drabelio.custom.anim.interpolators.AccelInterpolator;
import com.drabelio.custom.anim.interpolators.DecelInterpolator;
import com.drabelio.custom.anim.interpolators.Interpolator;
import com.drabelio.sketch.brushes.Symmetry;
import com.drabelio.sketch.views.MainView;

import custom.utils.Debugger;
import custom.utils.Line;
import custom.utils.Point;
import custom.utils.UsefulMethods;

public class ColorButtonView extends View{
	
	Resources res;
	SharedPreferences prefs;
	
	private Drawable button;
	private Drawable button2;
	
	public int prevX;
	public int prevY;
	
	/**
	 * Static, so every instance sees the width last measured in onWindowFocusChanged.
	 */
	static int width;
	int height;
	/**
	 * Distance of the wheel's pivot from the left and bottom edges; the pivot is (center, height -
	 * center).
	 */
	int center;
	public static int size = 0;
	
	/**
	 * Opacity of the committed color, 0..255; the preferences hold it as a 0..1 fraction.
	 */
	public static int alpha;
	int color;
	int hue;
	float sat;
	float bright;
	
	//The current color, and its fully opaque version
	public static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static Paint fullPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	//The color being picked on the wheel
	static Paint newPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	static Paint newFullPaint = new Paint(Paint.ANTI_ALIAS_FLAG); //The fully opaque version of the picked color
	
	static Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	Context context;
	
	/**
	 * SHADE varies brightness along the wheel and FADE varies opacity; init replaces this default
	 * with PREF_WHEEL_MODE, falling back to SHADE.
	 */
	public static int wheelMode = ColorButtonView.FADE;
	
	public static final String PREF_LAYER_COLOR = "PREF_LAYER_COLOR";
	public static final String PREF_LAYER_HUE = "PREF_LAYER_HUE";
	public static final String PREF_LAYER_SATURATION = "PREF_LAYER_SATURATION";
	public static final String PREF_LAYER_BRIGHT = "PREF_LAYER_BRIGHT";
	
	public static final String PREF_SHADOW_COLOR = "PREF_SHADOW_COLOR";
	public static final String PREF_SHADOW_BRIGHT = "PREF_SHADOW_BRIGHT";
	
	public static final String PREF_WHEEL_MODE = "PREF_WHEEL_MODE";
	
	public static final int SHADE = 0;
	public static final int FADE = 1;
	
	public ColorButtonView(Context context, AttributeSet attrs){
		super(context, attrs);
		
		this.context = context;
		res = context.getResources();
	}
	
	/**
	 * Tiles the R.drawable.transparent bitmap behind translucent colors so that their opacity can
	 * be seen.
	 */
	private Paint alphaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint shadeWheel = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint fadeWheel = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	/**
	 * SHADE stops: white, the saturated hue and black; onMove samples the same array with
	 * interpColor, so the picked color matches what the wheel shows.
	 */
	private int[] colors = new int[3];
	/**
	 * FADE stops: the current RGB fully opaque, then the same RGB fully transparent.
	 */
	private int[] fColors = new int[2];
	
	/**
	 * Hue ring from red back to red in six equal segments, sampled by update with PREF_HUE as a
	 * 0..1 fraction.
	 */
	private final int trueColors[] = {
			Color.argb(255, 255, 0, 0),
			Color.argb(255, 255, 255, 0),
			Color.argb(255, 0, 255, 0),
			Color.argb(255, 0, 255, 255),
			Color.argb(255, 0, 0, 255),
			Color.argb(255, 255, 0, 255),
			Color.argb(255, 255, 0, 0),
		};
	
	/**
	 * Sweep positions of the three stops: 0°, 45° and 90°, so the whole gradient fits the quarter
	 * wheel.
	 */
	private float[] periods = { 0.0f, 0.125f, 0.25f };
	
	private RectF oval = new RectF();
	private RectF bounds = new RectF();
	private RectF styleBounds = new RectF();
	
	Interpolator accel = new AccelInterpolator(1f);
	Interpolator decel = new DecelInterpolator(1f);
	
	/**
	 * Needs width and height set first. prefs is loaded before update() because update reads
	 * PREF_HUE and PREF_SATURATION from it.
	 */
	public void init(){
		
		button = res.getDrawable(R.drawable.colorbutton);
		button2 = res.getDrawable(R.drawable.colorbutton2);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		color = prefs.getInt("PREF_COLOR", Color.RED);
		alpha = (int)(255 * prefs.getFloat("PREF_ALPHA", 1f));
		wheelMode = prefs.getInt(PREF_WHEEL_MODE, SHADE);
		// update() fills colors and fColors here, but it builds its shaders before center is set
		// for this size, so init builds them again at the end.
		update(color, alpha);
		
		paint.setColor(color);
		paint.setAlpha(alpha);
		paint.setStyle(Paint.Style.FILL);
		fullPaint.setColor(color);
		fullPaint.setStyle(Paint.Style.FILL);
		fullPaint.setAlpha(255);
		
		newPaint.setColor(color);
		newPaint.setStyle(Paint.Style.FILL);
		newFullPaint.setColor(color);
		newFullPaint.setAlpha(255);
		newFullPaint.setStyle(Paint.Style.FILL);
		
		BitmapShader bitFill = new BitmapShader(BitmapFactory.decodeResource(res, R.drawable.transparent), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		alphaPaint.setShader(bitFill);
		
		stroke.setColor(0xffcccccc);
		stroke.setDither(true);
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setStrokeJoin(Paint.Join.ROUND);
		stroke.setStrokeCap(Paint.Cap.ROUND);
		stroke.setStrokeWidth(3);
		stroke.setShadowLayer(2f, 1f, 1f, 0xff444444);
		
		shadeWheel = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadeWheel.setStyle(Paint.Style.FILL);
		
		fadeWheel = new Paint(Paint.ANTI_ALIAS_FLAG);
		fadeWheel.setStyle(Paint.Style.FILL);
		
		// The radius is 4/5 of the width; e.g. width 400 gives pivot (40, height - 40), radius 320
		// and a 640 px square oval.
		center = width / 10;
		int size = width - width/5;
		oval.set(center - size, height - center - size, center + size, height - center + size);
		
		//Drawable specs
		int imageHeight = 211;
		int imageWidth = 234;
		
		// The swatch drawable is a quarter of the view width tall; its width comes from
		// getAdjustedValue given the 234x211 image and that height.
		int buttonHeight = width / 4;
		int buttonWidth = UsefulMethods.getAdjustedValue(imageHeight, buttonHeight, imageWidth);
		
		// Swatch circle at image point (96, 94 up from the bottom) with radius 93, scaled to the
		// button; e.g. buttonHeight 100 gives radius (int)(93*100/211) = 44.
		int bounds_x = (int)(96f / imageWidth * buttonWidth);
		int bounds_y = (int)(height - 94f / imageHeight * buttonHeight);
		int bounds_size = (int)(93f * ((float)buttonHeight/imageHeight));
		
		button.setBounds(0, height - buttonHeight, buttonWidth, height);
		bounds.set(bounds_x - bounds_size, bounds_y - bounds_size, bounds_x + bounds_size, bounds_y + bounds_size);
		
		UsefulMethods.getAdjustedValue(imageHeight, buttonHeight, imageWidth);
		
		imageHeight = 211;
		imageWidth = 352;
		
		buttonHeight = width / 4;
		buttonWidth = UsefulMethods.getAdjustedValue(imageHeight, buttonHeight, imageWidth);
		
		bounds_x = (int)(96f / imageWidth * buttonWidth);
		bounds_y = (int)(height - 94f / imageHeight * buttonHeight);
		bounds_size = (int)(93f * ((float)buttonHeight/imageHeight));
		
		// Style circle in the wider 352x211 image: centre (258, 69 up from the bottom), radius 65,
		// scaled the same way.
		int bounds2_x = (int)(258f / imageWidth * buttonWidth);
		int bounds2_y = (int)(height - 69f / imageHeight * buttonHeight);
		int bounds2_size = (int)(65f * ((float)buttonHeight/imageHeight));
		
		button2.setBounds(0, height - buttonHeight, buttonWidth, height);
		styleBounds.set(bounds2_x - bounds2_size, bounds2_y - bounds2_size, bounds2_x + bounds2_size, bounds2_y + bounds2_size);
		
		int trackWidth = buttonWidth * 2 / 5;
		int trackHeight = UsefulMethods.getAdjustedValue(100, trackWidth, 200);
		
		int track2Left = width * 3 / 4;
		int track2Width = UsefulMethods.getAdjustedValue(500, track2Left, 100);
		
		// Rebuilt now that center is known, from the stops update() just filled.
		Shader shadeShader = new SweepGradient(center, height - center, colors, periods);
		shadeWheel.setShader(shadeShader);
		
		Shader fShader = new SweepGradient(center, height - center, fColors, new float[]{0f, 0.25f});
		fadeWheel.setShader(fShader);
		
		getBright();
	}
	
	Line line = new Line(0, 0, 0, 0);
	
	/**
	 * Caches the third component HSLColor.fromRGB returns for the current color; draw places the
	 * SHADE marker with it.
	 */
	private void getBright(){
		float[] hsv = new float[3];
		HSLColor.fromRGB(color, hsv);
		bright = hsv[2];
	}
	
	@Override
	public void draw(Canvas canvas){
		// Nothing is drawn until init has loaded both drawables, and nothing in mode 2.
		if(button != null && button2 != null){
			float r = oval.width()/2;
			
			if(MainView.mode != 2)
			{
				// The wheel shows only while onMove is picking inside its radius.
				if(pickShade){
					canvas.save();
					// Rotating 270° about the pivot turns the arc drawn from 0° to 90° into the
					// quadrant above and right of the pivot, and turns the gradient with it.
					canvas.rotate(270, width / 10, height - width / 10);
					
					if(MainView.mode == 0 || MainView.mode == 5 || MainView.mode == 7 || MainView.mode == 6){
						if(wheelMode == SHADE){
							canvas.drawArc(oval, 0, 90, true, shadeWheel);
						}
						else{
							canvas.drawArc(oval, 0, 90, true, alphaPaint);
							canvas.drawArc(oval, 0, 90, true, fadeWheel);
						}
						
						// Marker for the committed value: a bright (SHADE) or alpha/255 (FADE) of
						// 1 sits on the wheel's start edge and 0 on its end edge; e.g. alpha 128
						// gives (1 - 0.502)·π/2 ≈ 0.78 rad, about halfway.
						float oldSize;
						if(wheelMode == SHADE){
							oldSize = bright - 1;
						} 
						else{
							oldSize = (float)alpha / 255 - 1;
						}
						
						float unit = (float)(-oldSize * Math.PI / 2f);
						
						// line starts at the rotation pivot set in onMove, so the marker still
						// starts there on the rotated canvas.
						int oldX1 = (int)line.x1;
						int oldY1 = (int)line.y1;
						int oldX2 = (int)(oldX1 + r * Math.cos(unit));
						int oldY2 = (int)(oldY1 + r * Math.sin(unit));
						
						canvas.drawLine(oldX1, oldY1, oldX2, oldY2, stroke);
					}
					
					canvas.translate(-1, -1);
					
					if(MainView.mode != -1)
						canvas.drawArc(oval, 0, 90, true, stroke);
					
					canvas.restore();
					
					// Back in screen space, the picking line follows the finger's angle, clamped
					// to the wheel's two edges by the same ranges onMove uses.
					float angle = line.getAngle();
					
					if(angle >= 0 && angle <= Math.PI / 2)
						angle = 0;
					else if(angle >= Math.PI && angle <= 3 * Math.PI / 2)
						angle = (float)(3 * Math.PI / 2);
					
					int x1 = (int)line.x1;
					int y1 = (int)line.y1;
		
					int x2 = (int)(x1 + r * Math.cos(angle));
					int y2 = (int)(y1 + r * Math.sin(angle));
					
					if(MainView.mode != -1)
						canvas.drawLine(x1, y1, x2, y2, stroke);
					
					// Preview of the picked color at the end of the line: transparency backing,
					// translucent disc, opaque inner half, outline.
					if(MainView.mode == 0 || MainView.mode == 5 || MainView.mode == 7 || MainView.mode == 6){
						canvas.drawCircle(x2, y2, width / 10, alphaPaint);
						canvas.drawCircle(x2, y2, width / 10, newPaint);
						canvas.drawCircle(x2, y2, width / 20, newFullPaint);
						canvas.drawCircle(x2, y2, width / 10, stroke);
					}
		
				}
				
				// The backing is drawn only when the committed color is translucent; the inner
				// disc at half the radius always shows it opaque.
				if(paint.getAlpha() < 255){
					canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width()/2, alphaPaint);
				}
				
				canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width()/2, paint);
				canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width()/4, fullPaint);
				
				Paint back = new Paint(Paint.ANTI_ALIAS_FLAG);
				back.setColor(LayersManager.background);
				
				// Style preview: a disc in the layer background color, then the demo style traced
				// on a circle at two thirds of that disc's radius.
				Style style = StyleManager.getDemoStyle();
				canvas.drawCircle(styleBounds.centerX(), styleBounds.centerY(), styleBounds.width()/2, back);
				
				PathTracer circ = new PathTracer();
				circ.addCircle(styleBounds.centerX(), styleBounds.centerY(), styleBounds.width()/3, Path.Direction.CCW);
				style.drawPath(canvas, circ);
				
				if(MainView.mode != 2){
					button2.draw(canvas);
				}
			}
		}
	}
	
	/**
	 * Puts a committed color and alpha into the static paints and rebuilds both wheel gradients.
	 * The SHADE middle stop comes from PREF_HUE, not from color; e.g. PREF_HUE 0.25 lands halfway
	 * between yellow and green in trueColors, giving (128, 255, 0).
	 */
	public void update(int color, int alpha){
		Debugger.print("alpha = " + alpha);
		ColorButtonView.alpha = alpha;
		this.color = color;
		
		paint.setColor(color);
		paint.setAlpha(alpha);
		
		fullPaint.setColor(color);
		fullPaint.setAlpha(255);
		
		float[] hsv = {0f, 0f, 0f};
		Color.colorToHSV(color, hsv);
		
		hue = interpColor(trueColors, prefs.getFloat("PREF_HUE", 0f));
		sat = prefs.getFloat("PREF_SATURATION", 1f);
		
		int r = Color.red(hue);
		int g = Color.green(hue);
		int b = Color.blue(hue);
		
		// Saturation pulls each channel toward 127: sat 0.5 turns 255 into 191 and 0 into 63, and
		// sat 0 gives flat grey.
		r = (int)((float)(r-127)*sat + 127);
		g = (int)((float)(g-127)*sat + 127);
		b = (int)((float)(b-127)*sat + 127);
		
		getBright();
		
		colors[0] = Color.argb(255, 255, 255, 255);
		colors[1] = Color.argb(255, r, g, b);
		colors[2] = Color.argb(255, 0, 0, 0);
		
		Shader shader = new SweepGradient(center, height - center, colors, periods);
		shadeWheel.setShader(shader);
		
		fColors[0] = Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
		fColors[1] = Color.argb(0, Color.red(color), Color.green(color), Color.blue(color));
		
		Shader fShader = new SweepGradient(center, height - center, fColors, new float[]{0f, 0.25f});
		fadeWheel.setShader(fShader);
		
	}
	
	/**
	 * Set by onDown when a gesture starts on the swatch or the style circle; onMove and onUp do
	 * nothing for gestures without it.
	 */
	boolean touched;
	/**
	 * True while the finger is inside the wheel's radius; draw shows the wheel and onUp commits a
	 * pick only in that state.
	 */
	private boolean pickShade;
	private boolean stylePressed;
	
	/**
	 * The swatch is tested first, so a point inside both circles counts as the swatch. Returning
	 * false for ACTION_DOWN means Android delivers no more of that gesture to this view.
	 */
	public boolean onDown(int x, int y){
		touched = false;
		
		if(MainView.mode != 2)
		{
			if(bounds.contains(x, y)){
				stylePressed = false;
				touched = true;
				prevX = x;
				prevY = y;
				return true;
			}
			
			if(styleBounds.contains(x, y)){
				stylePressed = true;
				touched = true;
				prevX = x;
				prevY = y;
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Each move is sorted by position: back on the swatch cancels picking, on the style circle
	 * selects it, and elsewhere the angle and distance from the pivot choose between wheel and
	 * eyedropper.
	 */
	public boolean onMove(int x, int y){
		if(touched){
			
			if(bounds.contains(x, y)){
				Container.handler.sendEmptyMessage(24);
				pickShade = false;
				stylePressed = false;
				MainView.eyeDropper = false;
			}
			else if(styleBounds.contains(x, y)){
				pickShade = false;
				stylePressed = true;
				MainView.eyeDropper = false;
			}else if(!bounds.contains(x, y)){
				
				Container.handler.sendEmptyMessage(25);
				
				line.init((width / 10), (height - width / 10), x, y);
				float angle = line.getAngle();
				float mag = line.getLength();
				// Angles from 3π/2 to 2π map to unit 0..1; e.g. 7π/4 gives 0.5, which interpColor
				// turns into colors[1], the hue. The two edge ranges clamp to 0 or 1, and angles
				// in (π/2, π) give a negative unit that interpColor treats as 0.
				float unit = (float)((angle - 3 * Math.PI / 2) / (Math.PI / 2));
				
				if(angle >= 0 && angle <= Math.PI / 2)
					unit = 1;
				else if(angle >= Math.PI && angle <= 3 * Math.PI / 2)
					unit = 0;
				
				if(mag <= oval.height()/2){
					if(MainView.mode == 0 || MainView.mode == 5 || MainView.mode == 7 || MainView.mode == 6){
						
						int temp = interpColor(colors, unit);
						
						// SHADE keeps the committed alpha and takes RGB from the gradient; FADE
						// keeps RGB and sets alpha from 255 at the start edge down to 0 at the
						// end.
						if(wheelMode == SHADE){
							color = Color.argb(alpha, Color.red(temp), Color.green(temp), Color.blue(temp));
							
							newPaint.setColor(color);
							
							newFullPaint.setColor(color);
							newFullPaint.setAlpha(255);
						}
						else{
							color = Color.argb((int)((1 - unit) * 255), Color.red(color), Color.green(color), Color.blue(color));
							
							newPaint.setColor(color);
							
							newFullPaint.setColor(color);
							newFullPaint.setAlpha(255);
						}
						
					}
					pickShade = true;
					stylePressed = false;
					MainView.eyeDropper = false;
				}
				else if (MainView.mode != -1){
					Container.handler.sendEmptyMessage(25);
					
					// The Eyedropper takes parent coordinates, so the view's offset is added; the
					// first move outside the wheel starts it and later moves drag it.
					Point np = new Point(getLeft() + x, getTop() + y);
					if(MainView.eyeDropper == false){
						Eyedropper.init();
						Eyedropper.onDown((int)np.x, (int)np.y);
						
						MainView.eyeDropper = true;
					}
					else{
						Eyedropper.onMove((int)np.x, (int)np.y);
					}
					
					pickShade = false;
					MainView.eyeDropper = true;
					stylePressed = false;
					
					MainView.redraw();
				}
				
				prevX = x;
				prevY = y;
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Message 24 goes out on every release, touched or not; what follows depends on the state
	 * onMove left behind.
	 */
	public boolean onUp(){
		Container.handler.sendEmptyMessage(24);
		
		boolean result = false;
		
		if(touched){
			
			if(pickShade){
				if(MainView.mode == 0 || MainView.mode == 5 || MainView.mode == 7 || MainView.mode == 6){
					// Alpha is read from the picked color, so a FADE pick changes opacity while a
					// SHADE pick keeps it.
					alpha = Color.alpha(color);
					
					paint.setColor(color);
					paint.setAlpha(Color.alpha(color));
					fullPaint.setColor(color);
					fullPaint.setAlpha(255);
					
					PaintManager.color = color;
					PaintManager.alpha = Color.alpha(color);
					PaintManager.paint.setColor(color);
					PaintManager.paint.setAlpha(Color.alpha(color));
					PaintManager.create();
					
					BrushManager.saveBrushSettings(BrushManager.type);
					
					// Brush types 1 and 11 refresh the strict, stroke and text managers instead of
					// rebuilding the brush and symmetry.
					if(BrushManager.brush.type == 1 || BrushManager.brush.type == 11){
						StrictManager.refresh();
						StrokeManager.refresh();
						
						TextManager.refresh();
					}
					else{
						BrushManager.create();
						Symmetry.init();
					}
					
					getBright();
					
					SharedPreferences.Editor edit = prefs.edit();
					edit.putFloat("PREF_BRIGHT", 1 - bright);
					// Stored as a 0..1 fraction that init scales back by 255; 128 is saved as
					// 0.502 and read back as 128.
					edit.putFloat("PREF_ALPHA", alpha / 255f);
					edit.putInt("PREF_COLOR", color);
					
					edit.commit();
					
					// A non-empty selection is recolored with the new paint, then the layers are
					// redrawn.
					if(!Selection.isEmpty()){
						Selection.changeColor(PaintManager.color, PaintManager.alpha);
						LayersManager.redrawAndShowDialog();
					}
					
				}
				
				pickShade = false;
			}
			else if(MainView.eyeDropper){
				Eyedropper.onUp();
				
				// Takes whatever color and alpha PaintManager holds after Eyedropper.onUp, and
				// copies them into this view's paints and the brush.
				color = PaintManager.color;
				alpha = PaintManager.alpha;
				paint.setColor(color);
				paint.setAlpha(alpha);
				fullPaint.setColor(color);
				fullPaint.setAlpha(255);
				
				PaintManager.paint.setColor(color);
				PaintManager.paint.setAlpha(alpha);
				
				BrushManager.create();
				
				Symmetry.init();
				
				float[] hsv = new float[3];
				HSLColor.fromRGB(color, hsv);
				
				SharedPreferences.Editor edit = prefs.edit();
				edit.putFloat("PREF_HUE", hsv[0]);
				edit.putFloat("PREF_SATURATION", hsv[1]);
				
				getBright();
				
				edit.putFloat("PREF_BRIGHT", bright);
				
				edit.commit();
				
				// Rebuilds the wheel gradients around the sampled color.
				update(color, alpha);
				
				MainView.eyeDropper = false;
				
				MainView.redraw();
			}
			else if(stylePressed){
				Container.handler.sendEmptyMessage(23);
			}
			else{
				if(MainView.mode != -1 && (MainView.mode == 0 || MainView.mode == 5 || MainView.mode == 7 || MainView.mode == 6)){
					Container.handler.sendEmptyMessage(98);
				}
			}
			
			touched = false;
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Linear blend rounded to the nearest int; e.g. ave(0, 255, 0.5) = round(127.5) = 128.
	 */
	private int ave(int s, int e, float p){
	    return Math.round(p * (e - s)) + s;
	}
	
	/**
	 * Samples a color list spread evenly over unit 0..1 by blending all four channels of the two
	 * neighbouring entries. A unit outside (0, 1) returns an end entry, which also keeps i + 1 in
	 * range.
	 */
	private int interpColor(int colors[], float unit) {
	    if (unit <= 0) {
	      return colors[0];
	    }
	    if (unit >= 1) {
	      return colors[colors.length - 1];
	    }
	    
	    // E.g. with 3 colors, unit 0.75 gives p 1.5: i is 1 and the fraction 0.5, halfway between
	    // colors[1] and colors[2].
	    float p = unit * (colors.length - 1);
	    int i = (int)p;
	    p -= i;

	    // now p is just the fractional part [0...1) and i is the index
	    int c0 = colors[i];
	    int c1 = colors[i+1];
	    int a = ave(Color.alpha(c0), Color.alpha(c1), p);
	    int r = ave(Color.red(c0), Color.red(c1), p);
	    int g = ave(Color.green(c0), Color.green(c1), p);
	    int b = ave(Color.blue(c0), Color.blue(c1), p);

	    return Color.argb(a, r, g, b);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		
		width = getWidth();
		height = getHeight();
		
		init();
		
		invalidate();
	}
	
	@Override
	public synchronized boolean onTouchEvent(MotionEvent event){
		if(button != null){
			float x = event.getX();
			float y = event.getY();
			
			boolean result = false;
			
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				result = onDown((int)x, (int)y);
				break;
			case MotionEvent.ACTION_MOVE:
				result = onMove((int)x, (int)y);
				break;
			case MotionEvent.ACTION_UP:
				result = onUp();
				break;
			}
			
			invalidate();
			
			return result;
		}
		else{
			return false;
		}
	}
}
