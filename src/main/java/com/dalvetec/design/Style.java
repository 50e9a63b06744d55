package com.dalvetec.design;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;

import custom.utils.EPSUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * The drawing style of one stroke: a fill paint and an outline (stroke) paint, drawn in the order
 * given by one of the StyleManager order constants, and the laws that derive the outline from the
 * fill. Both paints always exist; order decides which are drawn.
 */
public class Style {

	public PaintTracer fill;
	public PaintTracer stroke;
	
	public int order = StyleManager.FILL_NO_STROKE;
	
	//main width, and outline width (a multiple of size when strokeSizeIsRelative)
	public float size = 1;
	public float strokeSize = 1;
	
	//outline colour law: alpha,red,green,blue or alpha,hue,sat,val offsets from the fill colour when
	//strokeColorIsRelative, else the absolute alpha,red,green,blue
	public float[] colorDist = {0, 0, 0, 0};
	public boolean strokeColorIsRelative;
	public boolean strokeSizeIsRelative;
	//StyleManager.RGB or HSV, how relative offsets are read
	private int colorLaw;
	
	//Paints keep only their effect code, so the settings they were built with are kept here: the
	//main effect, and the outline's own one in the fill-and-stroke orders (see effectOf).
	private PaintManager.Effect mainEffect;
	private PaintManager.Effect strokeEffect;
	
	//the shadow shown under a stroke while it is being drawn
	private static final float LIVE_SHADOW_RADIUS = 3;
	private static final float LIVE_SHADOW_OFFSET = 2;
	private static final int LIVE_SHADOW_COLOR = 0x66000000;
	
	//effect lengths of a preview style are held to this
	private static final float MAX_PREVIEW_EFFECT = 10;
	
	private static final String NL = System.getProperty("line.separator");
	
	/**
	 * The laws and effects start from the current StyleManager and PaintManager settings, because
	 * StyleManager.create builds the shared style with new Style() and then sets only the paints,
	 * sizes, colorDist and order.
	 */
	public Style(){
		fill = new PaintTracer(Paint.ANTI_ALIAS_FLAG);
		fill.setStyle(Paint.Style.FILL);
		stroke = new PaintTracer(Paint.ANTI_ALIAS_FLAG);
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setStrokeWidth(size);
		strokeColorIsRelative = StyleManager.strokeColorIsRelative;
		strokeSizeIsRelative = StyleManager.strokeSizeIsRelative;
		colorLaw = StyleManager.colorLaw;
		mainEffect = PaintManager.mainEffect;
		strokeEffect = PaintManager.effect;
	}
	
	/**
	 * A one-paint style: stroke-only for a STROKE paint, fill-only otherwise. The paint is copied,
	 * so later changes to it don't reach the style. size is its stroke width.
	 */
	public Style(PaintTracer paint){
		this();
		if(paint.getStyle() == Paint.Style.STROKE){
			order = StyleManager.STROKE_NO_FILL;
			stroke.set(paint);
		}else{
			order = StyleManager.FILL_NO_STROKE;
			fill.set(paint);
		}
		size = paint.getStrokeWidth();
		strokeSize = size;
	}
	
	/**
	 * Parses the text block written by save(FileWriter): the "STYLE: " header line given here,
	 * then lines read up to and including END-STYLE (or end of input), nothing after it. Lines are
	 * matched by prefix; a line that fails to parse is dropped and its fields keep their values.
	 */
	public Style(String line, BufferedReader reader) throws IOException{
		this();
		mainEffect = null;
		strokeEffect = null;
		String[] parts = line.split("STYLE: ");
		if(parts.length > 1){
			String[] args = parts[1].trim().split(" ");
			if(args.length > 5){
				try{
					int o = Integer.parseInt(args[0].trim());
					float s = Float.parseFloat(args[1].trim());
					float ss = Float.parseFloat(args[2].trim());
					int law = Integer.parseInt(args[5].trim());
					order = o;
					size = s;
					strokeSize = ss;
					strokeColorIsRelative = Boolean.parseBoolean(args[3].trim());
					strokeSizeIsRelative = Boolean.parseBoolean(args[4].trim());
					colorLaw = law;
				}catch(Exception e){
				}
			}
		}
		while(true){
			String l = reader.readLine();
			if(l == null || l.startsWith("END-STYLE")) break;
			try{
				if(l.startsWith("STYLE_COLOR_DIST: ")){
					String[] args = l.substring("STYLE_COLOR_DIST: ".length()).trim().split(" ");
					if(args.length > 3){
						float[] d = new float[4];
						for(int i = 0; i < 4; i++) d[i] = Float.parseFloat(args[i].trim());
						colorDist = d;
					}
				}else if(l.startsWith("STYLE_FILL: ")){
					parsePaint(fill, l.substring("STYLE_FILL: ".length()));
				}else if(l.startsWith("STYLE_STROKE: ")){
					parsePaint(stroke, l.substring("STYLE_STROKE: ".length()));
				}else if(l.startsWith("STYLE_EFFECT: ")){
					String[] args = l.substring("STYLE_EFFECT: ".length()).trim().split(" ");
					if(args.length > 12){
						float[] v = new float[12];
						for(int i = 0; i < 12; i++) v[i] = Float.parseFloat(args[i + 1].trim());
						PaintManager.Effect e = new PaintManager.Effect((int) v[0], (int) v[1], v[2],
								new float[]{v[3], v[4], v[5]}, v[6], v[7], v[8], v[9], v[10], v[11]);
						if(e.special == 0) e = null;
						if(Integer.parseInt(args[0].trim()) == 0) mainEffect = e;
						else strokeEffect = e;
					}
				}
			}catch(Exception e){
			}
		}
		applyEffects();
	}
	
	//"<color> <width> <style> <cap> <join> <special>", all ints but width
	private static void parsePaint(PaintTracer p, String s){
		String[] args = s.trim().split(" ");
		if(args.length < 6) return;
		int color = Integer.parseInt(args[0].trim());
		float width = Float.parseFloat(args[1].trim());
		int style = Integer.parseInt(args[2].trim());
		int cap = Integer.parseInt(args[3].trim());
		int join = Integer.parseInt(args[4].trim());
		int special = Integer.parseInt(args[5].trim());
		setPaint(p, color, width, style, cap, join, special);
	}
	
	/**
	 * Fill-only is order 0; every other order draws the outline.
	 */
	public boolean hasFill(){
		return order == StyleManager.FILL_NO_STROKE
				|| order == StyleManager.FILL_THEN_STROKE
				|| order == StyleManager.STROKE_THEN_FILL;
	}
	
	public boolean hasStroke(){
		return order != StyleManager.FILL_NO_STROKE;
	}
	
	/**
	 * The paints in drawing order. STROKE_THEN_STROKE draws as STROKE_NO_FILL, the way
	 * StyleManager builds it.
	 */
	private PaintTracer[] getPaints(){
		switch(order){
		case StyleManager.FILL_NO_STROKE:
			return new PaintTracer[]{fill};
		case StyleManager.FILL_THEN_STROKE:
			return new PaintTracer[]{fill, stroke};
		case StyleManager.STROKE_THEN_FILL:
			return new PaintTracer[]{stroke, fill};
		default:
			return new PaintTracer[]{stroke};
		}
	}
	
	//the paint that carries the style's colour, size and text width
	private PaintTracer main(){
		return hasFill() ? fill : stroke;
	}
	
	/**
	 * Deep copy of other into this style's own paints. Effects are immutable and shared.
	 */
	public void set(Style other){
		fill.set(other.fill);
		stroke.set(other.stroke);
		order = other.order;
		size = other.size;
		strokeSize = other.strokeSize;
		colorDist = other.colorDist.clone();
		strokeColorIsRelative = other.strokeColorIsRelative;
		strokeSizeIsRelative = other.strokeSizeIsRelative;
		colorLaw = other.colorLaw;
		mainEffect = other.mainEffect;
		strokeEffect = other.strokeEffect;
	}
	
	public void drawPath(Canvas canvas, PathTracer path){
		for(PaintTracer p : getPaints()) canvas.drawPath(path, p);
	}
	
	/**
	 * Draws at the origin; the caller translates and rotates the canvas to the baseline.
	 */
	public void drawText(Canvas canvas, String text){
		for(PaintTracer p : getPaints()) canvas.drawText(text, 0, 0, p);
	}
	
	public float measureText(String text){
		return main().measureText(text);
	}
	
	/**
	 * Applies the text settings to both paints. align: 0 left, 2 right, anything else centre.
	 */
	public void setTextAttributes(Typeface typeface, float size, int align, float scaleX, float skewX,
			boolean bold, boolean italic){
		int style = bold && italic ? Typeface.BOLD_ITALIC : bold ? Typeface.BOLD : italic ? Typeface.ITALIC : Typeface.NORMAL;
		Typeface face = Typeface.create(typeface, style);
		Paint.Align a = align == 0 ? Paint.Align.LEFT : align == 2 ? Paint.Align.RIGHT : Paint.Align.CENTER;
		for(PaintTracer p : new PaintTracer[]{fill, stroke}){
			p.setTypeface(face);
			p.setTextSize(size);
			p.setTextAlign(a);
			p.setTextScaleX(scaleX);
			p.setTextSkewX(skewX);
		}
	}
	
	/**
	 * Draws a preview tile over the whole canvas: a closed leaf when the style fills, an open wave
	 * when it only strokes, with widths and effects held small enough for the tile.
	 */
	public void drawThumb(Canvas canvas){
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		Style t = new Style();
		t.set(this);
		float max = Math.min(w, h) / 10f;
		for(PaintTracer p : new PaintTracer[]{t.fill, t.stroke}){
			if(p.getStrokeWidth() > max) p.setStrokeWidth(max);
		}
		t.clampEffects();
		
		PathTracer path = new PathTracer();
		path.moveTo(-.4f * w, 0);
		if(t.hasFill()){
			path.quadTo(-.2f * w, -.4f * h, 0, -.1f * h);
			path.quadTo(.2f * w, .2f * h, .4f * w, 0);
			path.quadTo(.2f * w, .4f * h, 0, .1f * h);
			path.quadTo(-.2f * w, -.2f * h, -.4f * w, 0);
			path.close();
		}else{
			path.quadTo(-.2f * w, -.4f * h, 0, 0);
			path.quadTo(.2f * w, .4f * h, .4f * w, 0);
		}
		canvas.save();
		canvas.translate(w / 2f, h / 2f);
		t.drawPath(canvas, path);
		canvas.restore();
	}
	
	/**
	 * Hit test: (x, y) lies in the area filled by a fill paint, or within the outline's width of
	 * the path for a stroke paint.
	 */
	public boolean contains(float x, float y, PathTracer path){
		return getArea(path, 2).contains((int) x, (int) y);
	}
	
	/**
	 * True when the stroke drawn along strokePath touches the lasso area. lasso is the region of
	 * lassoPath and lassoBounds its bounds; lassoMeasure is not needed here. After a bounds
	 * pre-test the covered areas are intersected, and points along strokePath are tested too, so
	 * hairlines with no area still count.
	 */
	public boolean contains(Region lasso, PathTracer lassoPath, PathMeasure lassoMeasure,
			PathTracer strokePath, RectF lassoBounds){
		RectF bounds = new RectF();
		strokePath.computeBounds(bounds, false);
		float hw = hasStroke() ? stroke.getStrokeWidth() / 2 : 0;
		bounds.inset(-hw - 1, -hw - 1);
		if(!RectF.intersects(bounds, lassoBounds)) return false;
		
		Region area = getArea(strokePath, 1);
		if(area.op(lasso, Region.Op.INTERSECT)) return true;
		
		float[] pos = new float[2];
		PathMeasure pm = new PathMeasure(strokePath, false);
		do{
			float length = pm.getLength();
			for(float d = 0; d <= length; d++){
				pm.getPosTan(d, pos, null);
				if(lasso.contains((int) pos[0], (int) pos[1])) return true;
			}
		}while(pm.nextContour());
		return false;
	}
	
	/**
	 * The region covered by drawing path, with outline widths multiplied by widen. Each paint's
	 * area is a separate region joined by union, so opposite windings can't cancel.
	 */
	private Region getArea(PathTracer path, float widen){
		Region area = new Region();
		for(PaintTracer p : getPaints()){
			Paint paint = new Paint(p);
			paint.setStrokeWidth(p.getStrokeWidth() * widen);
			Path shape = new Path();
			paint.getFillPath(path, shape);
			RectF r = new RectF();
			shape.computeBounds(r, false);
			Rect clip = new Rect();
			r.roundOut(clip);
			clip.inset(-1, -1);
			Region region = new Region();
			region.setPath(shape, new Region(clip));
			area.op(region, Region.Op.UNION);
		}
		return area;
	}
	
	/**
	 * Scales size, the paints' widths, text sizes and effect lengths. strokeSize scales only when
	 * absolute; a relative one is a multiple of size already.
	 */
	public void transform(float scale){
		size *= scale;
		if(!strokeSizeIsRelative) strokeSize *= scale;
		for(PaintTracer p : new PaintTracer[]{fill, stroke}){
			p.setStrokeWidth(p.getStrokeWidth() * scale);
			p.setTextSize(p.getTextSize() * scale);
		}
		if(mainEffect != null) mainEffect = mainEffect.scale(scale);
		if(strokeEffect != null) strokeEffect = strokeEffect.scale(scale);
		applyEffects();
	}
	
	/**
	 * Sets the main colour, alpha included. A relative outline of a fill style follows it.
	 */
	public void setColor(int color){
		main().setColor(color);
		followFill();
	}
	
	public void setAlpha(int alpha){
		main().setAlpha(alpha);
		followFill();
	}
	
	public int getColor(){
		return main().getColor();
	}
	
	public int getAlpha(){
		return main().getAlpha();
	}
	
	/**
	 * Sets the main width the way StyleManager.create does from PaintManager.width: an absolute
	 * strokeSize takes the same value, and the outline of a fill style gets its width by law.
	 */
	public void setSize(float size){
		this.size = size;
		if(!strokeSizeIsRelative) strokeSize = size;
		fill.setStrokeWidth(size);
		if(hasFill()) stroke.setStrokeWidth(getStrokeWidthByLaw());
		else stroke.setStrokeWidth(size);
	}
	
	public float getSize(){
		return size;
	}
	
	//re-derives the outline colour after the fill colour changed
	private void followFill(){
		if(hasFill() && hasStroke() && strokeColorIsRelative){
			stroke.setColor(getColorByLaw(fill.getColor()));
		}
	}
	
	/**
	 * Gives paint the outline colour and width from the laws: colorDist added to the base colour
	 * in RGB or HSV (hue wraps, the rest clamps) when strokeColorIsRelative, else colorDist as the
	 * ARGB colour; and strokeSize, times size when strokeSizeIsRelative. The base colour is the
	 * paint's own, which StyleManager has just set from the live paint. This style's own outline
	 * in a fill style takes the fill colour instead, so applying the laws to it again (as
	 * StyleManager.setStrokeColor does) doesn't add the offsets twice.
	 */
	public void applyLawsToStroke(PaintTracer paint){
		int base = paint == stroke && hasFill() ? fill.getColor() : paint.getColor();
		paint.setColor(getColorByLaw(base));
		paint.setStrokeWidth(getStrokeWidthByLaw());
	}
	
	private float getStrokeWidthByLaw(){
		return strokeSizeIsRelative ? size * strokeSize : strokeSize;
	}
	
	private int getColorByLaw(int base){
		if(!strokeColorIsRelative){
			return Color.argb(clamp(colorDist[0]), clamp(colorDist[1]), clamp(colorDist[2]), clamp(colorDist[3]));
		}
		int a = clamp(Color.alpha(base) + colorDist[0]);
		if(colorLaw == StyleManager.RGB){
			return Color.argb(a, clamp(Color.red(base) + colorDist[1]),
					clamp(Color.green(base) + colorDist[2]), clamp(Color.blue(base) + colorDist[3]));
		}
		int c = ColorUtils.transformColor(base, colorDist[1], colorDist[2], colorDist[3]);
		return Color.argb(a, Color.red(c), Color.green(c), Color.blue(c));
	}
	
	private static int clamp(float v){
		return (int) Math.max(0, Math.min(255, v));
	}
	
	/**
	 * Adds the colours of the drawn paints, alpha included.
	 */
	public void populateSwatch(Swatch swatch){
		for(PaintTracer p : getPaints()) swatch.add(p.getColor());
	}
	
	/**
	 * Each drawn paint whose colour (alpha included) equals from gets to.
	 */
	public void replaceAllColors(int from, int to){
		for(PaintTracer p : getPaints()){
			if(p.getColor() == from) p.setColor(to);
		}
	}
	
	public void setXfermode(PorterDuffXfermode xfermode){
		fill.setXfermode(xfermode);
		stroke.setXfermode(xfermode);
	}
	
	/**
	 * Removes mask filters, shadows and the effect settings from both paints.
	 */
	public void clearEffects(){
		fill.clearEffects();
		stroke.clearEffects();
		mainEffect = null;
		strokeEffect = null;
	}
	
	/**
	 * Holds effect lengths to MAX_PREVIEW_EFFECT, for the small preview style.
	 */
	public void clampEffects(){
		if(mainEffect != null) mainEffect = mainEffect.clamp(MAX_PREVIEW_EFFECT);
		if(strokeEffect != null) strokeEffect = strokeEffect.clamp(MAX_PREVIEW_EFFECT);
		applyEffects();
	}
	
	/**
	 * Puts a soft shadow under the drawn paints while a stroke is live. It replaces a shadow
	 * effect until clearShadowLayer.
	 */
	public void applyShadowLayer(){
		for(PaintTracer p : getPaints()){
			p.setShadowLayer(LIVE_SHADOW_RADIUS, LIVE_SHADOW_OFFSET, LIVE_SHADOW_OFFSET, LIVE_SHADOW_COLOR);
		}
	}
	
	/**
	 * Removes the live shadow and puts back a paint's own shadow effect.
	 */
	public void clearShadowLayer(){
		for(PaintTracer p : new PaintTracer[]{fill, stroke}){
			p.clearShadowLayer();
			PaintManager.Effect e = effectOf(p);
			if(e != null && e.special == 3) e.apply(p);
		}
	}
	
	/**
	 * The effect settings a paint was built with: the outline of the fill-and-stroke orders has
	 * its own (PaintManager.effect), any other paint the main one. null when the paint has none.
	 */
	private PaintManager.Effect effectOf(PaintTracer p){
		if(p.special == 0) return null;
		if(p == stroke && (order == StyleManager.FILL_THEN_STROKE || order == StyleManager.STROKE_THEN_FILL)) {
			return strokeEffect;
		}
		return mainEffect;
	}
	
	//puts each paint's effect back on it, after its settings changed
	private void applyEffects(){
		for(PaintTracer p : new PaintTracer[]{fill, stroke}){
			PaintManager.Effect e = effectOf(p);
			if(e != null) e.apply(p);
		}
	}
	
	private static void setPaint(PaintTracer p, int color, float width, int style, int cap, int join, int special){
		Paint.Style[] styles = Paint.Style.values();
		Paint.Cap[] caps = Paint.Cap.values();
		Paint.Join[] joins = Paint.Join.values();
		p.clearEffects();
		p.setColor(color);
		p.setStrokeWidth(width);
		if(style >= 0 && style < styles.length) p.setStyle(styles[style]);
		if(cap >= 0 && cap < caps.length) p.setStrokeCap(caps[cap]);
		if(join >= 0 && join < joins.length) p.setStrokeJoin(joins[join]);
		p.special = special;
	}
	
	/**
	 * Binary form, big-endian as ByteBuffer writes: int order, float size, float strokeSize, four
	 * floats colorDist, ints strokeColorIsRelative and strokeSizeIsRelative (1 or 0), int colorLaw,
	 * the fill paint and the stroke paint (int color, float width, ints style, cap and join
	 * ordinals, int effect code), then the main effect and the outline effect (int code, and only
	 * when it is not 0: int blur type and ten floats, see saveEffect). Text attributes and the
	 * transfer mode are not saved.
	 */
	public void save(FileOutputStream fo) throws IOException{
		writeInt(fo, order);
		writeFloat(fo, size);
		writeFloat(fo, strokeSize);
		for(int i = 0; i < 4; i++) writeFloat(fo, colorDist[i]);
		writeInt(fo, strokeColorIsRelative ? 1 : 0);
		writeInt(fo, strokeSizeIsRelative ? 1 : 0);
		writeInt(fo, colorLaw);
		savePaint(fo, fill);
		savePaint(fo, stroke);
		saveEffect(fo, mainEffect);
		saveEffect(fo, strokeEffect);
	}
	
	private static void savePaint(FileOutputStream fo, PaintTracer p) throws IOException{
		writeInt(fo, p.getColor());
		writeFloat(fo, p.getStrokeWidth());
		writeInt(fo, p.getStyle().ordinal());
		writeInt(fo, p.getStrokeCap().ordinal());
		writeInt(fo, p.getStrokeJoin().ordinal());
		writeInt(fo, p.special);
	}
	
	//blur type, blur radius, light x y z, ambient, specular, emboss radius, shadow radius, dx, dy
	private static void saveEffect(FileOutputStream fo, PaintManager.Effect e) throws IOException{
		if(e == null){
			writeInt(fo, 0);
			return;
		}
		writeInt(fo, e.special);
		if(e.special == 0) return;
		writeInt(fo, e.blurType);
		writeFloat(fo, e.blurRadius);
		for(int i = 0; i < 3; i++) writeFloat(fo, e.direction[i]);
		writeFloat(fo, e.ambient);
		writeFloat(fo, e.specular);
		writeFloat(fo, e.embossBlurRadius);
		writeFloat(fo, e.shadowRadius);
		writeFloat(fo, e.shadowDX);
		writeFloat(fo, e.shadowDY);
	}
	
	private static void writeInt(FileOutputStream fo, int v) throws IOException{
		fo.write(ByteBuffer.allocate(4).putInt(v).array());
	}
	
	private static void writeFloat(FileOutputStream fo, float v) throws IOException{
		fo.write(ByteBuffer.allocate(4).putFloat(v).array());
	}
	
	/**
	 * Reads exactly the bytes save(FileOutputStream) wrote, through b (4 bytes, big-endian, at
	 * position 0, left at 0). A stream that ends early throws EOFException, leaving the fields
	 * read so far.
	 */
	public void load(InputStream buf, ByteBuffer b) throws IOException{
		order = PathTracer.readInt(buf, b);
		size = readFloat(buf, b);
		strokeSize = readFloat(buf, b);
		float[] d = new float[4];
		for(int i = 0; i < 4; i++) d[i] = readFloat(buf, b);
		colorDist = d;
		strokeColorIsRelative = PathTracer.readInt(buf, b) == 1;
		strokeSizeIsRelative = PathTracer.readInt(buf, b) == 1;
		colorLaw = PathTracer.readInt(buf, b);
		loadPaint(buf, b, fill);
		loadPaint(buf, b, stroke);
		mainEffect = loadEffect(buf, b);
		strokeEffect = loadEffect(buf, b);
		applyEffects();
	}
	
	private static void loadPaint(InputStream buf, ByteBuffer b, PaintTracer p) throws IOException{
		int color = PathTracer.readInt(buf, b);
		float width = readFloat(buf, b);
		int style = PathTracer.readInt(buf, b);
		int cap = PathTracer.readInt(buf, b);
		int join = PathTracer.readInt(buf, b);
		int special = PathTracer.readInt(buf, b);
		setPaint(p, color, width, style, cap, join, special);
	}
	
	private static PaintManager.Effect loadEffect(InputStream buf, ByteBuffer b) throws IOException{
		int special = PathTracer.readInt(buf, b);
		if(special == 0) return null;
		int blurType = PathTracer.readInt(buf, b);
		float[] v = new float[10];
		for(int i = 0; i < 10; i++) v[i] = readFloat(buf, b);
		return new PaintManager.Effect(special, blurType, v[0], new float[]{v[1], v[2], v[3]},
				v[4], v[5], v[6], v[7], v[8], v[9]);
	}
	
	private static float readFloat(InputStream buf, ByteBuffer b) throws IOException{
		return Float.intBitsToFloat(PathTracer.readInt(buf, b));
	}
	
	/**
	 * Text form, one item a line, read back by the (String, BufferedReader) constructor:
	 * "STYLE: <order> <size> <strokeSize> <strokeColorIsRelative> <strokeSizeIsRelative>
	 * <colorLaw>", "STYLE_COLOR_DIST: <4 floats>", "STYLE_FILL: " and "STYLE_STROKE: " with
	 * "<color> <width> <style> <cap> <join> <effect code>", a "STYLE_EFFECT: <0 main or 1 outline>
	 * <effect code> <blur type> <10 floats as in the binary form>" line for each effect set, then
	 * "END-STYLE".
	 */
	public void save(FileWriter fo) throws IOException{
		fo.write("STYLE: " + order + " " + size + " " + strokeSize + " "
				+ strokeColorIsRelative + " " + strokeSizeIsRelative + " " + colorLaw);
		fo.write(NL);
		fo.write("STYLE_COLOR_DIST: " + colorDist[0] + " " + colorDist[1] + " " + colorDist[2] + " " + colorDist[3]);
		fo.write(NL);
		fo.write("STYLE_FILL: " + paintToString(fill));
		fo.write(NL);
		fo.write("STYLE_STROKE: " + paintToString(stroke));
		fo.write(NL);
		if(mainEffect != null){
			fo.write("STYLE_EFFECT: 0 " + effectToString(mainEffect));
			fo.write(NL);
		}
		if(strokeEffect != null){
			fo.write("STYLE_EFFECT: 1 " + effectToString(strokeEffect));
			fo.write(NL);
		}
		fo.write("END-STYLE");
		fo.write(NL);
	}
	
	private static String paintToString(PaintTracer p){
		return p.getColor() + " " + p.getStrokeWidth() + " " + p.getStyle().ordinal() + " "
				+ p.getStrokeCap().ordinal() + " " + p.getStrokeJoin().ordinal() + " " + p.special;
	}
	
	private static String effectToString(PaintManager.Effect e){
		return e.special + " " + e.blurType + " " + e.blurRadius + " "
				+ e.direction[0] + " " + e.direction[1] + " " + e.direction[2] + " "
				+ e.ambient + " " + e.specular + " " + e.embossBlurRadius + " "
				+ e.shadowRadius + " " + e.shadowDX + " " + e.shadowDY;
	}
	
	/**
	 * Writes one path element per drawn paint, in drawing order, each with that paint's style
	 * declarations.
	 */
	public void toSVG(BufferedWriter buffer, PathTracer path) throws IOException{
		for(PaintTracer p : getPaints()) path.toSVG(p.toSVG(), buffer);
	}
	
	/**
	 * Paints the path PathTracer.toEPS has just written, one operator a line as EPSUtils reads
	 * them: "r g b setrgbcolor" (0..1) and "fill", or for an outline also "w setlinewidth",
	 * "n setlinecap" and "n setlinejoin" (PostScript numbering) before "stroke". A first paint of
	 * two sits between gsave and grestore so the path is still there for the second. Alpha and
	 * effects have no EPS form.
	 */
	public void toEPS(FileWriter fw) throws IOException{
		PaintTracer[] paints = getPaints();
		for(int i = 0; i < paints.length; i++){
			PaintTracer p = paints[i];
			boolean keepPath = i < paints.length - 1;
			if(keepPath) writeLine(fw, "gsave");
			int c = p.getColor();
			writeLine(fw, Color.red(c) / 255f + " " + Color.green(c) / 255f + " " + Color.blue(c) / 255f
					+ " " + EPSUtils.SET_COLOR);
			if(p.getStyle() == Paint.Style.STROKE){
				writeLine(fw, p.getStrokeWidth() + " " + EPSUtils.SET_LINE_WIDTH);
				//Cap BUTT, ROUND, SQUARE and Join MITER, ROUND, BEVEL are PostScript's 0, 1, 2
				writeLine(fw, p.getStrokeCap().ordinal() + " " + EPSUtils.SET_LINE_CAP);
				writeLine(fw, p.getStrokeJoin().ordinal() + " " + EPSUtils.SET_LINE_JOIN);
				writeLine(fw, EPSUtils.STROKE);
			}else{
				writeLine(fw, EPSUtils.FILL);
			}
			if(keepPath) writeLine(fw, "grestore");
		}
	}
	
	private static void writeLine(FileWriter fw, String line) throws IOException{
		fw.write(line);
		fw.write(NL);
	}
}
