/*
 * Places a picture on the drawing as a brush. Its placement is a Line: the first point is the
 * picture's centre, the length divided by 100 is the scale and the angle is the rotation. The file
 * is decoded downsampled into the shared LayersManager.tempSmall. One finger drags the Line, and
 * two fingers move, scale and turn it with angle snapping. Each draw also transforms a rectangle
 * the size of the bitmap into the screen outline `temp`, which the strokes later copy. On
 * finger-up, two strokes go into ImageManager, one in screen coordinates and one mapped back
 * through the Camera. save and createFromString share a quote- and "a"-separated text format.
 */
package com.dalvetec.design.brushes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;

import com.dalvetec.design.Attributes;
import com.dalvetec.design.Camera;
import com.dalvetec.design.FileManager;
import com.dalvetec.design.ImageManager;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.PathTracer;
import com.dalvetec.design.Stroke;

import custom.utils.Debugger;
import custom.utils.Line;
import custom.utils.Point;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class Image extends Brush {

	public static String imageLocation = null;
	
	Matrix matrix = new Matrix();
	/**
	 * Holds the on-screen outline from the last draw; getStroke and getNormalStroke copy it.
	 */
	PathTracer temp = new PathTracer();

	Paint filter = new Paint();
	
	String imageLoc;

	public Image(String imageLocation) {
		Debugger.print("image = "+imageLocation);
		filter.setFilterBitmap(true);
		this.type = 10;
		this.imageLoc = imageLocation;
		attributes.image = this.imageLoc;
		Point move = new Point(Camera.screen_w/2, Camera.screen_h/2);
		// On a 1080 px wide screen the handle lies min(200, 270) = 200 px right of centre, so the
		// starting scale is 2.
		Point rotate = new Point(Camera.screen_w/2+Math.min(200, Camera.screen_w/4), Camera.screen_h/2);
		line = new Line(move, rotate);
		if(imageLoc != null) {
			LayersManager.tempSmall = loadBitmap();
			if(LayersManager.tempSmall != null) {
				float w = LayersManager.tempSmall.getWidth();
				float h = LayersManager.tempSmall.getHeight();
				// A fixed 16-value perception array, the same count that save writes.
				attributes.perception = new float[]{
						0,0,1,0,
						1,1,0,1,
						0,0,1,0,
						1,1,0,1
				};
				matrix.reset();
				temp.reset();
				// A rectangle in bitmap pixels; draw maps it through the placement matrix into
				// temp.
				path.moveTo(0, 0);
				path.lineTo(w, 0);
				path.lineTo(w, h);
				path.lineTo(0, h);
				path.close();
				temp.set(path);
			}
		}
	}
	
	/**
	 * Sizes the picture to its file's pixels, so the picture that starts a project fills its
	 * canvas 1:1 (its bitmap may be decoded smaller).
	 */
	public void fillCanvas() {
		if(LayersManager.tempSmall != null) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imageLoc, opts);
			// A 4000 px wide file decoded 1000 px wide gives a length of 400, so the scale is 4
			// and the picture is drawn 4000 px wide. Setting y2 to y1 also resets the rotation.
			line = new Line(line.x1, line.y1, line.x1 + 100f * opts.outWidth / LayersManager.tempSmall.getWidth(), line.y1);
		}
	}

	@Override
	public void refresh() {
		// Rebuilds the placement from the four stored endpoint values.
		line = new Line(attributes.data[0], attributes.data[1], attributes.data[2], attributes.data[3]);
		Debugger.print("Refresh Data = "+attributes.data[0]+" "+attributes.data[1]+" "+attributes.data[2]+" "+attributes.data[3]);
	}
	
	public Bitmap loadBitmap() {
		Bitmap bitmap = null;
			Debugger.print("Loading from image");
			Debugger.print("image = "+imageLoc);
			try {
				File f = new File(imageLoc); 
				Uri uri = Uri.fromFile(f);

				// The first pass reads only the dimensions, so the sample size can be chosen
				// before any pixels are decoded.
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imageLoc, opts);
				opts.inJustDecodeBounds = false;
				int scale = 1;
				int size = Math.min(opts.outWidth, opts.outHeight);
				// Halves the size until the smaller side fits 0.75 of the smaller screen side. On
				// 1080×1920 the limit is 810, so a 4000×3000 image goes 3000 → 1500 → 750 and gets
				// sample size 4.
				if(size > Math.min(Camera.screen_w*0.75f, Camera.screen_h*0.75f)) {
					scale = 2;
					while(size/scale > Math.min(Camera.screen_w*0.75f, Camera.screen_h*0.75f)) {
						scale*=2;
					}
				}
				opts.inSampleSize = scale;

				// Decodes through the content resolver from a file Uri; finally closes the stream
				// even if decoding throws.
				InputStream in = ImageManager.contentResolver.openInputStream(uri);
				try {
					bitmap = BitmapFactory.decodeStream(in, null, opts);
				} finally {
					FileManager.closeQuietly(in);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		return bitmap;
	}

	/**
	 * Endpoint 1 is the picture's centre, and the endpoint distance divided by 100 is the scale.
	 */
	private Line line = new Line(0, 0, 0, 0);
	@Override
	public void onDown(float x, float y) {
		multi = false;
		// A new touch clears ImageManager's state; onUp fills it again.
		ImageManager.clear();
		prevX = x;
		prevY = y;
	}
	
	boolean multi;
	@Override
	public void onMove(float x, float y) {
		if(!multi) {
			float dx = x-prevX;
			float dy = y-prevY;
			// Moves both endpoints by the same delta, so the scale and angle stay the same. Once a
			// second finger lands, this is skipped until the next onDown.
			line = new Line(line.x1+dx, line.y1+dy, line.x2+dx, line.y2+dy);
			prevX = x;
			prevY = y;
		}
	}
	@Override
	public Stroke onUp() {
		// The strokes go to ImageManager, and this method returns null instead of a stroke.
		ImageManager.normalStroke = getNormalStroke();
		ImageManager.stroke = getStroke();
		multi = false;
		return null;
	}

	private Line downLine, dLine;
	@Override
	public void onMultiDown(float x1, float y1, float x2, float y2) {
		multi = true;
		// Snapshots the placement and the finger positions; each multi-move is measured from
		// these, not from the last move.
		downLine = new Line(line.x1, line.y1, line.x2, line.y2);
		dLine = new Line(x1, y1, x2, y2);
	}
	@Override
	public void onMultiMove(float x1, float y1, float x2, float y2) {
		Point a = new Point(downLine.x1, downLine.y1);
		Point b = new Point(downLine.x2, downLine.y2);
		Matrix m = new Matrix();
		float[] src = new float[] {dLine.x1, dLine.y1, dLine.x2, dLine.y2};
		float[] dst = new float[] {x1, y1, x2, y2};
		// With two point pairs, setPolyToPoly gives a move, uniform scale and rotation that
		// carries the starting finger positions onto the current ones. That transform is then
		// applied to the placement from touch-down.
		m.setPolyToPoly(src, 0, dst, 0, 2);
		a.transform(m);
		b.transform(m);
		
		Line mp = new Line(a,b);
		float r = mp.getLength();
		float angle = mp.getAngle();

		//decide angle
		int deg = (int) Math.toDegrees(angle);
		// Snaps angles to the nearest multiple of 45° when they are within 3 whole degrees, for
		// example 46.7° → 46 → 45 or 358° → 0. Other angles pass through unchanged.
		if((deg > 356 && deg <= 360) || (deg < 4 && deg >= 0))
			deg = 0;
		else if(deg < 49 && deg > 41)
			deg = 45;
		else if(deg < 94 && deg > 86)
			deg = 90;
		else if(deg < 139 && deg > 131)
			deg = 135;
		else if(deg < 184 && deg > 176)
			deg = 180;
		else if(deg < 229 && deg > 221)
			deg = 225;
		else if(deg < 274 && deg > 266)
			deg = 270;
		else if(deg < 319 && deg > 311)
			deg = 315;
		else if(deg < -41 && deg > -49)
			deg = -45;
		else if(deg < -86 && deg > -94)
			deg = -90;
		else if(deg < -131 && deg > -139)
			deg = -135;
		else if(deg < -176 && deg > -184)
			deg = -180;
		else if(deg < -221 && deg > -229)
			deg = -225;
		else if(deg < -266 && deg > -274)
			deg = -270;
		else if(deg < -311 && deg > -319)
			deg = -315;
		
		// The cast to int above truncates, so even unsnapped angles end up in whole degrees.
		float ang = (float)Math.toRadians(deg);
		
		float nx = (float) (a.x+r*Math.cos(ang));
		float ny = (float) (a.y+r*Math.sin(ang));
		
		// The handle is put back at the transformed length along the snapped angle, so only the
		// direction changes.
		b.x = nx;
		b.y = ny;
		
		line = new Line(a,b);
	}
	@Override
	public void onMultiUp() {
		
	}

	@Override
	public void draw(Canvas canvas) {
		if(LayersManager.tempSmall != null) {
			Bitmap image = LayersManager.tempSmall;
			// The bitmap is scaled by length/100, turned about its scaled centre, then moved so
			// that centre lands on the first endpoint.
			float s = line.getLength()/100;
			matrix.reset();
			matrix.setScale(s,s);
			matrix.postRotate((float)Math.toDegrees(line.getAngle()), image.getWidth()*s/2, image.getHeight()*s/2);
			Point move = new Point(line.x1, line.y1);
			matrix.postTranslate(move.x - (image.getWidth()*s/2), move.y - (image.getHeight()*s/2));
			canvas.drawBitmap(image, matrix, filter);
			temp.rewind();
			// Refreshes temp with the on-screen outline; strokes taken before any draw get a stale
			// or empty outline.
			path.transform(matrix, temp);
		}
	}

	
	@Override
	public void redraw(Canvas canvas, Attributes attributes) {
		Debugger.print("LOAINGING IMAGE FOR REDRAW");
		// Reloads the bitmap from the stored file into the shared tempSmall, replacing whatever it
		// held, then draws it at the stored placement.
		this.imageLoc = attributes.image;
		LayersManager.tempSmall = loadBitmap();
		Bitmap image = LayersManager.tempSmall;
		if(image != null) {
			Debugger.print("IMAGE NOT NULL");
			float[] m = attributes.data;
			line = new Line(m[0], m[1], m[2], m[3]);
			Debugger.print("Redraw Data = "+m[0]+" "+m[1]+" "+m[2]+" "+m[3]);
			float s = line.getLength()/100;
			matrix.setScale(s,s);
			matrix.postRotate((float)Math.toDegrees(line.getAngle()), image.getWidth()*s/2, image.getHeight()*s/2);
			matrix.postTranslate(line.x1-(image.getWidth()*s/2), line.y1-(image.getHeight()*s/2));
			canvas.drawBitmap(image, matrix, filter);
		}
	}
	
	
	
	@Override
	public void drawCursor(Canvas canvas, float x, float y) {
		
	}

	@Override
	public Brush copy() {
		// Builds a fresh Image from the same file, which decodes the bitmap into tempSmall again
		// and starts at the default placement; strokes carry their placement in Attributes.
		return new Image(imageLoc);
	}

	@Override
	public void destroy() {
		// Drops the shared bitmap reference and asks for a collection.
		LayersManager.tempSmall = null;
		matrix.reset();
		path.rewind();
		System.gc();
	}

	@Override
	public Stroke getStroke() {
		attributes.image = this.imageLoc;
		PathTracer path = new PathTracer();
		path.set(temp);
		attributes.data = new float[]{line.x1, line.y1, line.x2, line.y2};
		RectF bounds = new RectF();
		path.computeBounds(bounds, false);
		Attributes attributes = this.attributes.copy();
		// The outline and endpoints are mapped through the Camera's reverse matrix, unlike
		// getNormalStroke, which keeps screen coordinates.
		attributes.path = Camera.applyReverseMatrix(path);
		Camera.getReverseMatrix().mapPoints(attributes.data);
		return new Stroke(copy(), attributes);
	}
	
	private Stroke getNormalStroke() {
		attributes.image = this.imageLoc;
		PathTracer path = new PathTracer();
		path.set(temp);
		attributes.data = new float[]{line.x1, line.y1, line.x2, line.y2};
		RectF bounds = new RectF();
		path.computeBounds(bounds, false);
		Attributes attributes = this.attributes.copy();
		attributes.path = path;
		return new Stroke(copy(), attributes);
	}
	
	@Override
	public String toString() {
		// "10" matches the type set in the constructor and the prefix written by save.
		return "10";
	}

	@Override
	public void createFromString(String s) {
		// Splits on the double quote that save puts around the image path: ss[1] is the path,
		// ss[2] holds the path data and numbers separated by "a", and ss[0] is not used.
		String[] ss = s.split(Character.toString((char)34));
		this.imageLoc = ss[1];
		Debugger.print("image = "+imageLoc);
		attributes.image = this.imageLoc;
		String[] ms = ss[2].split("a");
		path = PathTracer.createPathFromString(ms[0]);
		attributes.path = path;
		// With only four numbers after the path, the data is read and the existing perception is
		// kept. Otherwise ms[5] to ms[20] are read as the 16 perception values.
		if(ms.length == 5){
			attributes.data = new float[]{Float.valueOf(ms[1]) ,Float.valueOf(ms[2]) ,Float.valueOf(ms[3]) ,Float.valueOf(ms[4])};
			line = new Line(Float.valueOf(ms[1]) ,Float.valueOf(ms[2]) ,Float.valueOf(ms[3]) ,Float.valueOf(ms[4]));
		} else {
			attributes.data = new float[]{Float.valueOf(ms[1]) ,Float.valueOf(ms[2]) ,Float.valueOf(ms[3]) ,Float.valueOf(ms[4])};
			line = new Line(Float.valueOf(ms[1]) ,Float.valueOf(ms[2]) ,Float.valueOf(ms[3]) ,Float.valueOf(ms[4]));
			attributes.perception = new float[]{Float.valueOf(ms[5]) ,Float.valueOf(ms[6]) ,Float.valueOf(ms[7]) ,Float.valueOf(ms[8]) ,
				Float.valueOf(ms[9]) ,Float.valueOf(ms[10]) ,Float.valueOf(ms[11]) ,Float.valueOf(ms[12]) ,Float.valueOf(ms[13]) ,Float.valueOf(ms[14]) ,
				Float.valueOf(ms[15]) ,Float.valueOf(ms[16]) ,Float.valueOf(ms[17]) ,Float.valueOf(ms[18]) ,Float.valueOf(ms[19]) ,Float.valueOf(ms[20])};
		}
	}

	@Override
	public void save(BufferedWriter buf, Attributes attrs) throws IOException {
		// Writes "10b", the quoted file path, the path data, then four endpoint values and 16
		// perception values, each preceded by "a"; createFromString reads this back.
		buf.write(Integer.toString(10));
		buf.write("b");
		buf.write(new StringBuilder().append(Character.toString((char)34)).append(attrs.image).append(Character.toString((char)34)).toString());
		PathTracer path = attrs.path;
		path.save(buf);
		float[] m = attrs.data;
		buf.write("a"); buf.write(Float.toString(m[0]));
		buf.write("a"); buf.write(Float.toString(m[1]));
		buf.write("a"); buf.write(Float.toString(m[2]));
		buf.write("a"); buf.write(Float.toString(m[3]));
		
		float[] m2 = attrs.perception;
		buf.write("a"); buf.write(Float.toString(m2[0]));
		buf.write("a"); buf.write(Float.toString(m2[1]));
		buf.write("a"); buf.write(Float.toString(m2[2]));
		buf.write("a"); buf.write(Float.toString(m2[3]));
		buf.write("a"); buf.write(Float.toString(m2[4]));
		buf.write("a"); buf.write(Float.toString(m2[5]));
		buf.write("a"); buf.write(Float.toString(m2[6]));
		buf.write("a"); buf.write(Float.toString(m2[7]));
		buf.write("a"); buf.write(Float.toString(m2[8]));
		buf.write("a"); buf.write(Float.toString(m2[9]));
		buf.write("a"); buf.write(Float.toString(m2[10]));
		buf.write("a"); buf.write(Float.toString(m2[11]));
		buf.write("a"); buf.write(Float.toString(m2[12]));
		buf.write("a"); buf.write(Float.toString(m2[13]));
		buf.write("a"); buf.write(Float.toString(m2[14]));
		buf.write("a"); buf.write(Float.toString(m2[15]));
	}

	

}
