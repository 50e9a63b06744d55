/*
 * Draws a circular picker for the side count of a polygon brush and lets a touch commit it. A
 * 140-degree ticked band below the centre maps the touch angle to a fraction in options and to
 * sides = 3 + options * 36. onDraw rotates a marker to the same fraction, and the central disk
 * previews the polygon. Pressing and releasing inside the centre radius copies sides into Shape,
 * rebuilds the brush and symmetry, redraws the design view and notifies the optional handler.
 */
package com.dalvetec.design.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalvetec.design.BrushManager;
import com.dalvetec.design.Container;
import com.dalvetec.design.PathManager;
import com.dalvetec.design.brushes.Shape;
import com.dalvetec.design.brushes.Symmetry;

import custom.utils.Line;
import custom.utils.UsefulMethods;

public class RoundedRectView extends View {

	/**
	 * Values for in: the zone the current press started in.
	 */
	private static final int NONE = -1;
	private static final int CENTER = 0;
	private static final int OPTION = 3;
	private boolean inCenter;
	/**
	 * Static, so all instances share it. It is rewritten in onMeasure and reset to w / 8 on every
	 * draw, and onTouchEvent uses it as the hit radius of the centre button.
	 */
	private static int CENTER_RADIUS = 120;
	int w, h;
	private Handler handler;
	private float r;
	private Paint mColorPaint;
	private Paint mSelectedPaint;
	private Paint mStrokePaint;
	private boolean mTrackingCenter;
	private boolean mHighlightCenter;
	private Paint paint;
	private Paint mShadePaint;
	private Paint blackTextPaint, whiteTextPaint;
	private int sides;
	/**
	 * Fraction along the dial from 0 to 1: 0 gives 3 sides and 1 gives 39. The touch handler keeps
	 * it in step with sides.
	 */
	private float options;
	/**
	 * Largest size the view measures to; onMeasure derives the other side from this pair.
	 */
	final int WIDTH = 1000;
	final int HEIGHT = 1600;
	/**
	 * CLEAR mode punches a transparent disk. onDraw uses it to cut the inner part out of the
	 * shaded band.
	 */
	private Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Line line = new Line(0,0,0,0);
	private int in = NONE;
	private Resources res;

	public RoundedRectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		res = getResources();
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		sides = Shape.sides;
		// Starts the dial at the current side count, the inverse of sides = 3 + options * 36; for
		// example, 21 sides gives options 0.5.
		options = (Shape.sides - 3) / 36f;
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFCCCCCC);
        paint.setDither(true);
        
        DashPathEffect e = new DashPathEffect(new float[]{5,5,5,5},1);
        paint.setPathEffect(e);
        
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(2);
        
        mColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mColorPaint.setStyle(Paint.Style.FILL);
        mColorPaint.setColor(Color.WHITE);
        
        mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSelectedPaint.setStyle(Paint.Style.FILL);
        mSelectedPaint.setColor(Color.rgb(255, 168, 0));
        
        mShadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mShadePaint.setStyle(Paint.Style.FILL);
        
        mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mStrokePaint.setColor(0xFFCCCCCC);
        mStrokePaint.setDither(true);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        mStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        mStrokePaint.setStrokeWidth(3);
        
        mStrokePaint.setShadowLayer(2, 1, 1, 0xFF444444);
        
        setFocusable(true);
	}
	
	@Override
	protected void onMeasure(int ww, int hh) {
		int w = getDefaultSize(WIDTH,ww);
        int h = getDefaultSize(HEIGHT, hh);
        
        if(h > HEIGHT) h = HEIGHT;
        if(w > WIDTH) w = WIDTH;
        
        // The smaller of the clamped sides is kept as given. The other side and CENTER_RADIUS are
        // derived from it with UsefulMethods.getAdjustedValue against the WIDTH/HEIGHT pair.
        if(w < h){
        	this.w = w;
        	int h2 = (int)UsefulMethods.getAdjustedValue(WIDTH, w, HEIGHT);
        	this.h = h2;
        	CENTER_RADIUS = UsefulMethods.getAdjustedValue(WIDTH, w, CENTER_RADIUS);
        }else{
        	this.h = h;
        	int w2 = (int)UsefulMethods.getAdjustedValue(HEIGHT, h, WIDTH);
        	this.w = w2;
        	CENTER_RADIUS = UsefulMethods.getAdjustedValue(HEIGHT, h, CENTER_RADIUS);
        }
        setMeasuredDimension(this.w,this.h);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// All geometry scales from the measured width. With w = 800 and the fill paint's default
		// stroke width of 0, integer steps give w / 2 * 5 / 8 = 250. So r = 250, the centre hit
		// radius is 100, the cleared disk ends at 300 and the shaded band reaches 400, the view's
		// half width.
		CENTER_RADIUS = w / 8;
		r = w/2 * 5 / 8 - mColorPaint.getStrokeWidth()*.5f;
		
		// Rebuilt on each draw because its text size follows r. drawCenterImage also fills the
		// polygon with it.
		blackTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blackTextPaint.setTextSize(r / 6);
        blackTextPaint.setTextAlign(Paint.Align.CENTER);
        blackTextPaint.setAlpha(140);
        blackTextPaint.setColor(Color.BLACK);
		
        canvas.save();
		canvas.translate(getWidth()/2, getHeight()/2);
		
		// Thin wedge pointing straight down from the cleared disk's edge to the outer edge of the
		// band; rotating the canvas places it on the dial.
		Path marker = new Path();
		marker.moveTo(2, r+w/16);
		marker.lineTo(4, r+w*3/16+5);
		marker.lineTo(-4, r+w*3/16+5);
		marker.lineTo(-2, r+w/16);
		marker.close();
		
		Path path = new Path();
		path.addCircle(0, 0, r+w/16, Path.Direction.CW);
		
		Path outerPath = new Path();
		outerPath.addCircle(0, 0, r+w/16+r/6+r/12, Path.Direction.CCW);
		
		Path textPath = new Path();
		textPath.addCircle(0, 0, r-w/16, Path.Direction.CW);
		
		mShadePaint.setShader(new RadialGradient(0, 0, r + w / 6,
				Color.WHITE, Color.DKGRAY, Shader.TileMode.CLAMP));
		
		
		Path tickPath = new Path();
        // Spokes at 140 / 36 = 3.888 degree steps for i = 1..35; the arc's own stroke draws the
        // band's two edges. Only the part of each spoke outside the later cleared disk stays
        // visible.
        for(int i=1;i<36;i++){
        	tickPath.moveTo(0, 0);
        	tickPath.lineTo((float) ((r+w*3/32) * Math.cos(Math.toRadians(0 + i * 3.88888))), (float) ((r+w*3/32) * Math.sin(Math.toRadians(0 + i * 3.88888))));
        }
        
        canvas.save();
        // After this rotation the band spans 20 to 160 degrees clockwise from the positive x axis,
        // the same range the touch handler clamps to.
        canvas.rotate(20);
        canvas.drawArc(new RectF(-r-w*3/16,-r-w*3/16,r+w*3/16,r+w*3/16),0,140,true,mShadePaint);
        canvas.drawPath(tickPath,mStrokePaint);
        canvas.drawArc(new RectF(-r-w*3/16,-r-w*3/16,r+w*3/16,r+w*3/16),0,140,true,mStrokePaint);
        canvas.restore();
        
        canvas.save();
        // The marker starts at 90 degrees, so this puts it at 20 + (1 - options) * 140. Options 1
        // points at 20, options 0 at 160, and options 0.5 points straight down.
        canvas.rotate(-70+(1-options)*140);
        canvas.drawPath(marker,mStrokePaint);
        canvas.restore();
        
        // Must come after the band and ticks: it clears everything inside r + w / 16, leaving only
        // their outer ring, before the centre disk and rims are drawn over the hole.
        canvas.drawPath(path,clearPaint);
        
        // Centre button, drawn orange while a press on it is held.
        canvas.drawOval(
        		new RectF(-r,-r,r,r),
                mHighlightCenter ? mSelectedPaint : mColorPaint);
        
        canvas.drawCircle(0, 0, r+w/16, mStrokePaint);
        canvas.drawCircle(0, 0, r, mStrokePaint);
        
        drawCenterImage(canvas);
        
        String s = "Rounded Rectangle";
		
		canvas.save();
		// The circle path starts at its rightmost point. Turning the canvas by 90 degrees makes
		// the label begin at the bottom and run clockwise.
		canvas.rotate(90);
		canvas.drawTextOnPath(s, textPath, 0, 0, blackTextPaint);
		canvas.restore();
		
		canvas.restore();
	}
	
	private void drawCenterImage(Canvas canvas){
		// Builds the polygon, then copies the static PathManager.path and scales it so its larger
		// bound equals r. For example, a polygon 2 units wide with r = 250 is scaled by 125. Only
		// scaling is applied, so the polygon keeps its place relative to the origin, which is now
		// the view centre.
		PathManager.constructAndSetPolygon(sides);
		Path path = new Path();
		path.set(PathManager.path);
		RectF rect = new RectF();
		path.computeBounds(rect, false);
		float scale = r / Math.max(rect.width(), rect.height());
		Matrix m = new Matrix();
		m.setScale(scale, scale);

		path.transform(m);
		canvas.drawPath(path, blackTextPaint);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		// Measures the touch from the measured centre (w / 2, h / 2). The angle comes from Line in
		// degrees and is checked against the dial's 10..170 and 20..160 ranges.
		line.init(w/2, h/2, x, y);
		float mag = line.getLength();
		float angle = (float)Math.toDegrees(line.getAngle());
		
		switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        	requestFocus();
        	// Press zones: within CENTER_RADIUS is the centre button. Beyond r + w * 3 / 32, which
        	// is 325 for w = 800, with an angle from 10 to 170, is the dial. A press in neither
        	// zone leaves in at NONE and only causes a redraw.
        	if(mag <= CENTER_RADIUS){
        		in = CENTER;
        		inCenter = true;
        	}else if(mag > r+w*3/32){
        		if(angle >= 10 && angle < 170){
        			in = OPTION;
        		}
        	}
            mTrackingCenter = inCenter;
            if(inCenter){
            mHighlightCenter = true;
            invalidate();
            break;
            }
            // outside the center the touch also updates the option dial
        case MotionEvent.ACTION_MOVE:
            if(mTrackingCenter){
            	if(mHighlightCenter!=inCenter){
            		mHighlightCenter = inCenter;
            		invalidate();
            	}
            }else{
            	if(in == OPTION){
            		// Clamps angles past either end of the dial to the nearer end, then maps
            		// linearly. Angle 90 gives options 1 - 70 / 140 = 0.5 and sides (int)(3 + 18)
            		// = 21; angle 20 gives 39 sides and angle 160 gives 3.
            		if(angle > 160 && angle < 270) angle = 160;
            		if(angle < 20 || angle >= 270) angle = 20;
            		options = 1 - (angle - 20) / 140;
            		sides = (int)(3 + options * 36f);
            	}
            	invalidate();
            }
            break;
        case MotionEvent.ACTION_UP:
        	clearFocus();
            // Commits only a press that began on the centre and ends with inCenter still set. The
            // brush state is rewritten between messages 3 and 4 sent to Container.handler.
            if (mTrackingCenter) {
                if (inCenter) {
                	Container.handler.sendEmptyMessage(3);
    				// The polygon path is built from Shape.sides, so the new count is stored
    				// first.
    				Shape.sides = sides;
    				BrushManager.shapePath = "POLYGON";
    				PathManager.constructAndSetPolygon(Shape.sides);
    				Shape.shapeType = 3;
    				BrushManager.type = 8;
    				BrushManager.create();
    				Symmetry.init();
    				Container.handler.sendEmptyMessage(4);
    				DesignMainView.redraw();
    				
            		if(handler!=null) handler.sendEmptyMessage(0);
                }
                mTrackingCenter = false;
                invalidate();
            }
            // Reset on every release so the next press is classified afresh.
            inCenter = false;
            in = NONE;
            break;
        case MotionEvent.ACTION_CANCEL:
            mTrackingCenter = false;
            mHighlightCenter = false;
            inCenter = false;
            in = NONE;
            invalidate();
            break;
		}
		
		return true;
	}
	
	/**
	 * Optional listener; after a commit it receives an empty message 0.
	 */
	public void setHandler(Handler handler){
		this.handler = handler;
	}

}
