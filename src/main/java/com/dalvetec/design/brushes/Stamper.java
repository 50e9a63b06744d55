/*
 * Places a copy of a stored shape layer as a stamp that touch gestures size, move and turn. A
 * touch-down fixes the anchor where the shape's origin lands. Each move rebuilds the preview layer
 * from the untouched shape by scaling, then translating to the anchor, then rotating about it. In
 * multi-touch mode a second finger drags the anchor and the first sets the turn, while
 * single-touch mode hands two-finger gestures to Hand. On release the preview is mapped back
 * through the camera's reverse matrix into a stroke, and destroy clears the gesture state.
 */
package com.dalvetec.design.brushes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import com.dalvetec.design.Attributes;
import com.dalvetec.design.BrushManager;
import com.dalvetec.design.Camera;
import com.dalvetec.design.Layer;
import com.dalvetec.design.PathTracer;
import com.dalvetec.design.Stroke;
import com.dalvetec.design.views.StrokePreview;

import custom.utils.Line;
import custom.utils.Point;

import java.io.BufferedWriter;
import java.io.IOException;

public class Stamper extends Brush {
	/**
	 * Scratch matrix shared by onMove, onMultiMove and drawCursor; each set call replaces its
	 * contents, so every transform applies one step.
	 */
	Matrix matrix = new Matrix();
	
	public static final int MULTI_TOUCH_MODE = 1;
	public static final int SINGLE_TOUCH_MODE = 0;
	
	/**
	 * Preview layer holding the placed stamp in screen space; while it is empty nothing is drawn
	 * and no stroke is made.
	 */
	Layer temp = new Layer(0);
	int mode;
	boolean skewable, flipable, respectAngle, respectScale;
	boolean prevFlip, prevSkew, prevRespectAngle, prevRespectScale;
	int prevMode, prevPath;
	
	Line line = new Line(0,0,0,0);
	/**
	 * Working copy of the source shape; each gesture frame starts from it so transforms never pile
	 * up.
	 */
	Layer myPath = new Layer(0);
	float tX, tY, sX, sY, pAngle, prevAngle, startAngle, pTX, pTY, prevTX, prevTY, pW, pH;
	
	Path bounds = new Path();
	private Layer origPath;
	
	public Stamper(Layer path, int mode, boolean skewable, boolean flipable, boolean respectAngle, boolean respectScale, int anchor){
		origPath = path;
		type = 6;
		myPath.set(path);
		this.mode = mode;
		this.skewable = skewable;
		this.flipable = flipable;
		this.respectAngle = respectAngle;
		this.respectScale = respectScale;
		if(respectAngle){
			startAngle = angle;
		}
		RectF rect = new RectF();
		myPath.computeBounds(rect, false);
		bounds.addRect(rect, Path.Direction.CCW);
		this.anchor = 0;
		
		// Unscaled width and height are the divisors that turn finger distance into scale factors.
		pW = rect.width();
		pH = rect.height();
		
		cPaint.setColor(Color.LTGRAY);
		cPaint.setDither(true);
		DashPathEffect de = new DashPathEffect(new float[]{5, 5, 5, 5}, 1);
		cPaint.setPathEffect(de);
		cPaint.setStyle(Paint.Style.STROKE);
		cPaint.setStrokeJoin(Paint.Join.ROUND);
		cPaint.setStrokeCap(Paint.Cap.ROUND);
		cPaint.setStrokeWidth(2);
	}

	public void onDown(float x, float y) {
		Point me = new Point(x, y);
		x = me.x;
		y = me.y;
		
		tX = x;
		tY = y;
		if(respectAngle) matrix.setRotate((float)Math.toDegrees(angle), tX, tY);
		prevX = x;
		prevY = y;
		// Records the finger angle and current turn so onMove can rotate by the change since this
		// touch.
		if(mode == SINGLE_TOUCH_MODE){
			Line me2 = new Line(tX, tY, x, y);
			pAngle = me2.getAngle();
			prevAngle = angle;
		}
	}

	public void onMove(float x, float y) {
		Point me = new Point(x, y);
		x = me.x;
		y = me.y;

		// A fresh copy on each move keeps the preview built from the original shape.
		Layer temp2 = new Layer(0);
		temp2.set(myPath);
		matrix.reset();
		if(mode == MULTI_TOUCH_MODE){
			if(skewable){
				// Skewing lets each axis follow its own offset: 30 px right with pW 15 gives sX 2.
				sX = (x - prevX)/pW;
				sY = (y - prevY)/pH;
			}else{
				if(respectScale){
					// Uniform scale from distance to anchor over width: a finger 100 px away with
					// pW 50 gives 2 on both axes.
					Line myLine = new Line(tX, tY, x, y);
					float myL = myLine.getLength();
					sX = myL/pW;
					sY = myL/pW;
				}else{
					// The larger offset drives both axes; with dx 40, dy -10, pW 20, pH 10 this
					// gives sX 2 and sY -4, a 40 by 40 box flipped upward.
					if(Math.abs(x-prevX) > Math.abs(y-prevY)){
						sX = (x - prevX)/pW;
						if(y - prevY < 0 && (sX > 0) ){
							 sY = -(x - prevX)/pH;
						}else{
							sY = (x - prevX)/pH;
						}
					}else{
						sY = (y - prevY)/pW;
						if(x - prevX < 0 && (sY > 0) ){
							 sX = -(y - prevY)/pW;
						}else{
							sX = (y - prevY)/pW;
						}
					}
				}
			}
			// Without flipping, negative factors are made positive so the stamp is never mirrored.
			if(!flipable){
				if(sX < 0){
					sX = -sX;
				}
				if(sY < 0){
					sY = -sY;
				}
			}
		}else{
			Line myLine = new Line(tX, tY, x, y);
			float myL = myLine.getLength();
			sX = myL/pW;
			sY = myL/pW;
			
			// Rotation follows the change in finger angle around the anchor, added to the turn at
			// touch-down.
			float diff = myLine.getAngle() - pAngle;
			angle = prevAngle + diff;
		}
		
//				stamp
		matrix.reset();
		matrix.setScale(sX, sY);
		temp2.transform(matrix, false, sX);
		
		matrix.setTranslate(tX, tY);
		
		temp2.transform(matrix, false, 1);
		
		matrix.setRotate((float)Math.toDegrees(angle), tX, tY);
		
		temp2.transform(matrix, false, 1);
		
		temp = temp2;
		
		path = temp.getPath(temp);
		
	}

	/**
	 * The stroke is taken before destroy, which empties the preview.
	 */
	public Stroke onUp() {
		Stroke s = getStroke();
		destroy();
		return s;
	}

	public void onMultiDown(float x1, float y1, float x2, float y2) {
		if(mode == MULTI_TOUCH_MODE){
			// Stores the first finger's angle from the anchor, the anchor and the second finger's
			// start as references for onMultiMove.
			line.init(tX, tY, x1, y1);
			pAngle = line.getAngle();
			prevAngle = angle;
			prevTX = tX;
			prevTY = tY;
			pTX = x2;
			pTY = y2;
		}else{
			// Single-touch mode drops its preview and forwards the gesture to Hand.
			destroy();
			Hand.onMultiDown(x1, y1, x2, y2);
		}
	}

	public void onMultiMove(float x1, float y1, float x2, float y2) {
		if(mode == MULTI_TOUCH_MODE){
//					size
			temp.set(myPath);
			matrix.reset();
			matrix.setScale(sX, sY);
			
			temp.transform(matrix, false, sX);
//					translate
			tX = prevTX + x2 - pTX;
			tY = prevTY + y2 - pTY;
			
			matrix.setTranslate(tX, tY);
			
			temp.transform(matrix, false, 1);
//					rotate
			line.init(tX, tY, x1, y1);
			float diff = line.getAngle() - pAngle;
			// With respectAngle set, the turn keeps its current value.
			if(!respectAngle) angle = prevAngle + diff;
			matrix.setRotate((float)Math.toDegrees(angle), tX, tY);
			
			temp.transform(matrix, false, 1);
			
			path = temp.getPath(temp);
		}else{
			Hand.onMultiMove(x1, y1, x2, y2);
		}
	}

	public void onMultiUp() {
		if(mode == MULTI_TOUCH_MODE){
			
		}else{
			Hand.onMultiUp();
		}
	}

	public void draw(Canvas canvas) {
		if(!temp.isEmpty()) temp.drawNormal(canvas);
		
	}
	
	public void redraw(Canvas canvas, Attributes attributes) {
//		it's layer based, so we're assuming the layer holds just this stamp
		attributes.layer.drawStamp();
	}
	
	Paint cPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public void drawCursor(Canvas canvas, float x, float y) {
		
		// The outline is the shape's original bounding rectangle, given the stamp's scale, move
		// and turn, then the camera matrix.
		PathTracer myPath = new PathTracer();
		myPath.set(bounds);
		
		matrix.reset();
		matrix.setScale(sX, sY);
		
		myPath.transform(matrix);
		
		matrix.setTranslate(tX, tY);
		
		myPath.transform(matrix);
		
		matrix.setRotate((float)Math.toDegrees(angle), tX, tY);
		
		myPath.transform(matrix);
		
		canvas.drawPath(Camera.applyMatrix(myPath), cPaint);
	}

	public void setupDialog(View v, StrokePreview preview) {
	}
	
	public Brush copy(){
		return new Stamper(myPath, mode, skewable, flipable, respectAngle, respectScale, anchor);
	}

	/**
	 * Clears gesture state and attributes so the next touch starts a new stamp at angle zero.
	 */
	public void destroy() {
		tX = 0;
		tY = 0;
		prevTX = 0;
		prevTY = 0;
		pTX = 0;
		pTY = 0;
		sX = 0;
		sY = 0;
		temp.clear();
		matrix.reset();
		attributes.reset();
		angle = 0;
	}
	
	private int anchor;
	public Stroke getStroke(){
		Stroke s = null;
		// Returns null when nothing was stamped.
		if (!temp.isEmpty()) {
			Attributes attributes = this.attributes.copy();
			Layer layer = new Layer(0);
			layer.set(temp);
			// Maps the screen-space copy back through the camera's reverse matrix.
			layer.transform(Camera.getReverseMatrix(), false, 1.0f/BrushManager.sizeMul);
			attributes.layer = layer;
			PathTracer path = temp.getPath(layer);
			attributes.path = Camera.applyReverseMatrix(path);
			s = new Stroke(copy(), attributes);
		}
		return s;
	}
	
	public String toString(){
		return "6";
	}
	public void createFromString(String str){
		// Restores only the layer; redraw replays the stamp from it.
		attributes.layer = Layer.createLayerFromString(str);
	}
	@Override
	public void save(BufferedWriter buf, Attributes attributes) throws IOException {
		// Writes type code 6, the letter b, then the layer, matching toString and the
		// constructor's type.
		buf.write(Integer.toString(6));
		buf.write("b");
		attributes.layer.save(buf);
	}
	
	@Override
	public void transform(Matrix matrix){
		super.transform(matrix);
		// Resets the shape from the constructor's layer, forces single-touch mode and rebuilds
		// bounds; rewind drops the old rectangle so only one remains.
		myPath.set(origPath);
		mode = 0;
		RectF rect = new RectF();
		myPath.computeBounds(rect, false);
		bounds.rewind();
		bounds.addRect(rect, Path.Direction.CCW);
		this.anchor = 0;
		
		pW = rect.width();
		pH = rect.height();
	}
}
