/*
 * Places a text string on the canvas along a movable line. One finger drags the line, and two
 * fingers rotate and scale it with angle snapping, updating the shared text size in TextManager as
 * they go. draw renders the text at the line's start, rotated to the line's angle. onUp does not
 * return a stroke: it hands both a screen-space and a canvas-space Stroke to TextManager. redraw
 * rebuilds the same line and path from saved Attributes, and save and createFromString write and
 * read the text, path and line endpoints as one 'a'-separated record.
 */
package com.dalvetec.design.brushes;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;

import com.dalvetec.design.Attributes;
import com.dalvetec.design.BrushManager;
import com.dalvetec.design.Camera;
import com.dalvetec.design.Container;
import com.dalvetec.design.PaintManager;
import com.dalvetec.design.PathTracer;
import com.dalvetec.design.Stroke;
import com.dalvetec.design.Style;
import com.dalvetec.design.StyleManager;
import com.dalvetec.design.TextManager;
import com.dalvetec.design.views.StrokePreview;

import custom.utils.Line;
import custom.utils.Point;

import java.io.BufferedWriter;
import java.io.IOException;

public class Text extends Brush{
	
	public String text;
	private boolean multi;
	Line line = new Line(0,0,0,0);//line that can be moved to position size and angle
	/**
	 * downLine is the text line and dLine the finger pair captured when a two-finger gesture
	 * starts; onMultiMove maps from these snapshots each time, not from the previous event.
	 */
	private Line downLine, dLine;
	/**
	 * Text size at the start of the two-finger gesture; the new size is this value times the
	 * line's length ratio.
	 */
	private float downSize;
	
	public Text(String text, Style style){
		type = 11;
		this.text = text;
		this.style = style;
		this.attributes.image = text;
		this.attributes.style.set(style);
		// The default line runs horizontally from the screen center for a quarter of the screen
		// width, e.g. on a 1080-wide screen from x 540 to 810.
		Point a = new Point(Camera.screen_w/2,Camera.screen_h/2);
		Point b = new Point(Camera.screen_w/2+Camera.screen_w/4,Camera.screen_h/2);
		line = new Line(a,b);
	}

	@Override
	public void onDown(float x, float y) {
		multi = false;
		TextManager.clear();
		prevX = x;
		prevY = y;
	}

	@Override
	public void onMove(float x, float y) {
		// While a two-finger gesture is active, one-finger moves are ignored; multi is reset on
		// the next onDown or onUp.
		if(multi)return;
		float dx = x - prevX;
		float dy = y - prevY;
		// Both endpoints move by the finger delta, so length and angle are kept.
		line = new Line(line.x1+dx,line.y1+dy,line.x2+dx,line.y2+dy);
		prevX = x;
		prevY = y;
	}

	@Override
	public Stroke onUp() {
		// Both strokes are left in TextManager and null is returned. The path they use is the one
		// that draw last built.
		TextManager.normalStroke = getNormalStroke();
		TextManager.stroke = getStroke();
		multi = false;
		return null;
	}

	@Override
	public void onMultiDown(float ax, float ay, float bx, float by) {
		multi = true;
		downLine = new Line(line.x1,line.y1,line.x2,line.y2);
		dLine = new Line(ax,ay,bx,by);
		downSize = TextManager.size;
	}

	@Override
	public void onMultiMove(float ax, float ay, float bx, float by) {
		//map the line from the gesture start onto the current two fingers
		//then get angle, distance and the new size
		Point a = new Point(downLine.x1,downLine.y1);
		Point b = new Point(downLine.x2,downLine.y2);
		Matrix m = new Matrix();
		float[] src = {dLine.x1,dLine.y1,dLine.x2,dLine.y2};
		float[] dst = {ax,ay,bx,by};
		// With two point pairs, the matrix is limited to translation, rotation and uniform scale,
		// so the text line keeps its proportions.
		m.setPolyToPoly(src, 0, dst, 0, 2);
		a.transform(m);
		b.transform(m);
		Line mp = new Line(a,b);
		
		//check if angle within certain bounds and snap to the angle
		float r = mp.getLength();
		float angle = mp.getAngle();
		float deg = (float) Math.toDegrees(angle);
		float snap = 4;
		// An angle within 4 degrees of a multiple of 45 snaps to it. For example, 43 becomes 45
		// and 2 becomes 0, while 40 is left as it is.
		if((deg>360-snap && deg<=360) || (deg<0+snap && deg>=0))deg = 0;
		else if(deg<45+snap && deg>45-snap)deg = 45;
		else if(deg<90+snap && deg>90-snap)deg = 90;
		else if(deg<135+snap && deg>135-snap)deg = 135;
		else if(deg<180+snap && deg>180-snap)deg = 180;
		else if(deg<225+snap && deg>225-snap)deg = 225;
		else if(deg<270+snap && deg>270-snap)deg = 270;
		else if(deg<315+snap && deg>315-snap)deg = 315;
		else if(deg<-45+snap && deg>-45-snap)deg = -45;
		else if(deg<-90+snap && deg>-90-snap)deg = -90;
		else if(deg<-135+snap && deg>-135-snap)deg = -135;
		else if(deg<-180+snap && deg>-180-snap)deg = -180;
		else if(deg<-225+snap && deg>-225-snap)deg = -225;
		else if(deg<-270+snap && deg>-270-snap)deg = -270;
		else if(deg<-315+snap && deg>-315-snap)deg = -315;
		
		// The end point is rebuilt from the start point at the unchanged length r and the snapped
		// angle, so snapping only rotates the line about its start.
		angle = (float) Math.toRadians(deg);
		float nx = (float) (a.x+r*Math.cos(angle));
		float ny = (float) (a.y+r*Math.sin(angle));
		b.x = nx;
		b.y = ny;
		
		line = new Line(a,b);
		// Example: fingers spreading so the line grows from 200 to 300 turn a starting size of 20
		// into 30.
		float scale = line.getLength()/downLine.getLength();
		TextManager.size = downSize*scale;
		
		// The paint is recreated so the new size takes effect, then a message is posted to the UI
		// handler.
		PaintManager.create();
		Container.handler.sendEmptyMessage(107);
	}

	@Override
	public void onMultiUp() {
		
	}

	@Override
	public void draw(Canvas canvas) {
		if(text == null)return;
		
		float lengthUnit = line.getLength()/100f;
		float ang = line.getAngle();
		// attributes.style now refers to this brush's style object, not to a copy.
		attributes.style = style;
		// r is the text's measured width. The path below is the line extended by r at each end
		// along its direction; it is not drawn, but getStroke stores it as the stroke's path.
		float r = style.measureText(text);
		
		path = new PathTracer();
		path.moveTo((float) (line.x1-r*Math.cos(ang)),(float) (line.y1-r*Math.sin(ang)));
		path.lineTo((float) (line.x2+r*Math.cos(ang)),(float) (line.y2+r*Math.sin(ang)));
		canvas.save();
		// The text is drawn in a frame whose origin is the line start and whose x axis follows the
		// line, using the global StyleManager style rather than this brush's style.
		canvas.translate(line.x1,line.y1);
		canvas.rotate((float) Math.toDegrees(line.getAngle()));
		StyleManager.style.drawText(canvas, text);
		canvas.restore();
	}
	
	public void redraw(Canvas canvas, Attributes attributes){
		// The saved attributes' data holds the line endpoints in the order x1, y1, x2, y2.
		if(attributes.image == null)return;
		
		this.text = attributes.image;
		this.style = attributes.style;
		float[] m = attributes.data;
		line = new Line(m[0],m[1],m[2],m[3]);
		
		float lengthUnit = line.getLength()/100f;
		float ang = line.getAngle();
		float r = style.measureText(text);
		// The extended line is appended to the attributes' own path object, which this brush now
		// shares.
		this.path = attributes.path;
		this.path.moveTo((float) (line.x1-r*Math.cos(ang)),(float) (line.y1-r*Math.sin(ang)));
		this.path.lineTo((float) (line.x2+r*Math.cos(ang)),(float) (line.y2+r*Math.sin(ang)));
		// A null canvas restores text, style, line and path without drawing anything.
		if(canvas != null){
			canvas.save();
			canvas.translate(line.x1,line.y1);
			canvas.rotate((float) Math.toDegrees(line.getAngle()));
			style.drawText(canvas, text);
			canvas.restore();
		}
	}

	@Override
	public void drawCursor(Canvas canvas, float x, float y) {
	}

	@Override
	public Brush copy() {
		// The copy gets its own Style, and its line is reset to the constructor default.
		Style s = new Style();
		s.set(style);
		return new Text(text,s);
	}

	@Override
	public void destroy() {
		path.rewind();
		line = new Line(0,0,0,0);
		System.gc();
	}
	
	public Stroke getStroke() {
		this.attributes.image = text;
		this.attributes.path.set(path);
		this.attributes.style =  StyleManager.style;
		TextManager.applyToAttributes(attributes,false);
		this.attributes.data = new float[]{line.x1,line.y1,line.x2,line.y2};
		// The stored endpoints are mapped from screen into canvas coordinates through the reverse
		// camera matrix, matching the reverse-mapped path below.
		Camera.getReverseMatrix().mapPoints(this.attributes.data);//apply reverse camera matrix

		RectF bounds = new RectF();
		path.computeBounds(bounds, false);
		Attributes attributes = this.attributes.copy();
		// The style is scaled by 1/sizeMul only in the copy, so this brush's own attributes keep
		// their screen-space size.
		attributes.style.transform(1f/BrushManager.sizeMul);
		attributes.path = Camera.applyReverseMatrix(path);
		return new Stroke(copy(), attributes);
	}
	
	/**
	 * Works like getStroke but leaves the endpoints, path and style in screen coordinates.
	 */
	private Stroke getNormalStroke() {
		this.attributes.image = text;
		this.attributes.path.set(path);
		this.attributes.style =  StyleManager.style;
		TextManager.applyToAttributes(attributes,false);
		this.attributes.data = new float[]{line.x1,line.y1,line.x2,line.y2};

		RectF bounds = new RectF();
		path.computeBounds(bounds, false);
		Attributes attributes = this.attributes.copy();
		return new Stroke(copy(), attributes);
	}
	
	@Override
	public void setupDialog(View v, StrokePreview preview) {

	}
	
	public String toString(){
		// Matches the type code 11 set in the constructor and written by save.
		return "11";
	}
	
	public void createFromString(String s){
		//"text"pathdata...floats
		int q1 = s.indexOf('"');
		int q2 = s.lastIndexOf('"');
		text = s.substring(q1+1, q2);
		attributes.image = text;
		String[] ms = s.substring(q2+1).split("a");//get path and points
		path = PathTracer.createPathFromString(ms[0]);
		this.attributes.path = path;
		// Without exactly four coordinates after the path, data and line keep their previous
		// values.
		if(ms.length == 5){
			this.attributes.data = new float[]{Float.valueOf(ms[1]),Float.valueOf(ms[2]),Float.valueOf(ms[3]),Float.valueOf(ms[4])};
			line = new Line(Float.valueOf(ms[1]),Float.valueOf(ms[2]),
					Float.valueOf(ms[3]),Float.valueOf(ms[4]));
		}
	}
	
	public void save(BufferedWriter buf, Attributes attrs) throws IOException{
		// Record layout: the type 11, two b separators, the quoted text, the path data, then x1,
		// y1, x2 and y2, each prefixed with a.
		buf.write(Integer.toString(11));
		buf.write("b");
		buf.write("b");
		buf.write('"'+attrs.image+'"');
		
		attrs.path.save(buf);
		
		float[] m = attrs.data;
		buf.write("a");
		buf.write(Float.toString(m[0]));
		buf.write("a");
		buf.write(Float.toString(m[1]));
		buf.write("a");
		buf.write(Float.toString(m[2]));
		buf.write("a");
		buf.write(Float.toString(m[3]));
	}
	
}
