/*
 * Scanline flood fill over an ARGB pixel snapshot of a bitmap: it finds the connected region,
 * starting at a given pixel, whose pixels match a target color within a tolerance, and records
 * that region in a visited mask. floodFill seeds one horizontal span with LinearFill, then takes
 * queued spans one at a time and probes the rows above and below them, so each span can spawn new
 * spans until the queue drains. CheckPixel decides a match with an alpha gate followed by one of
 * several distance tests. The image, target color, tolerance, mask and queue are instance state,
 * so an image must be loaded through a constructor, copyImage or useImage before floodFill.
 */
package com.drabelio.sketch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.util.LinkedList;
import java.util.Queue;

public class FloodFill {	
	public static final int AVERAGE		= 0;
	public static final int EUCLIDEAN	= 1;
	public static final int ABS			= 0;
	public static final int HUE			= 2;
	
    protected Bitmap image = null;
    /**
     * Match threshold in the units of the active test; setTolerance and getTolerance convert
     * between a per-channel value and these units.
     */
    protected int tolerance = 20;
    protected int width = 0;
    protected int height = 0;
    /**
     * Row-major ARGB snapshot of image: pixel (x, y) is at index y * width + x, the same indexing
     * pixelsChecked uses.
     */
    protected int[] pixels = null;
    protected int fillColor = 0;
    /**
     * Target color as alpha, red, green, blue; an alpha of 0 here makes floodFill sample the start
     * pixel instead, and also changes CheckPixel's alpha gate.
     */
    protected int[] startColor = new int[4];
    protected float[] startHSV = new float[] { 0, 0, 0 };
    /**
     * Visited mask, one entry per pixel; after a fill, the true entries are the matched region
     * plus the starting pixel, which is marked without being tested.
     */
    protected boolean[] pixelsChecked;
    protected Queue<FloodFillRange> ranges;
    /**
     * Scratch buffer reused by setTargetColor, setFillColor, getNewColor and CheckPixel; each call
     * overwrites it.
     */
    private float[] hsv = new float[3];
    private float fillHue;
    
    private boolean preserveAlpha = true;
    private boolean preserveShading = false;
    private int checkType = ABS;
    
    
    /**
     * Works on a copy and leaves startColor all zero, so floodFill takes the target color from the
     * start pixel.
     */
    public FloodFill(Bitmap img){
    	copyImage(img);
    }
    
    public FloodFill(Bitmap img, int targetColor, int newColor) {
        useImage(img);
        setFillColor(newColor);
        setTargetColor(targetColor);
    }
    
    public void setTargetColor(int targetColor){
    	startColor[0] = Color.alpha(targetColor);
    	startColor[1] = Color.red(targetColor);
    	startColor[2] = Color.green(targetColor);
    	startColor[3] = Color.blue(targetColor);
    	
    	// The HSV copy serves the HUE test, which compares only the hue angle.
    	Color.colorToHSV(targetColor, hsv);
    	startHSV[0] = hsv[0];
    	startHSV[1] = hsv[1];
    	startHSV[2] = hsv[2];
    }
    
    public int getFillColor() {
        return fillColor;
    }
    
    public void setFillColor(int value) {
        fillColor = value;
        Color.colorToHSV(value, hsv);
        fillHue = hsv[0];
    }
    
    /**
     * Reverses setTolerance, truncating both ways: under EUCLIDEAN, setTolerance(20) stores (int)
     * sqrt(3 * 400) = 34, and this returns (int) sqrt(34 * 34 / 3) = 19.
     */
    public int getTolerance(){
    	if (checkType == EUCLIDEAN){
    		return (int) Math.sqrt( (Math.pow(tolerance, 2) / 3.0) );
    	}
    	if (checkType == HUE){
    		return (int) (tolerance * (255.0f / 360.0f));
    	}
    	return tolerance;
    }
    
    /**
     * Converts a per-channel value into the active test's units: EUCLIDEAN scales by sqrt(3), the
     * RGB distance when every channel differs by value; HUE maps 255 onto 360 degrees, so 20
     * becomes 28.
     */
    public void setTolerance(int value){
    	if (checkType == EUCLIDEAN){
    		tolerance = (int) Math.sqrt(Math.pow(value, 2) + Math.pow(value, 2) + Math.pow(value, 2));
    	}
    	else if (checkType == HUE){
    		tolerance = (int) (value * (360.0f / 255.0f));
    	}else{
    		tolerance = value;
    	}
    }
    
    public Bitmap getImage() {
        return image;
    }

    
    public void copyImage(Bitmap img){
        width = img.getWidth();
        height = img.getHeight();
        // Drawing into a fresh ARGB_8888 bitmap gives a separate 32-bit image, so changes to image
        // do not reach the caller's bitmap.
        image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawBitmap(img, 0, 0, null);
        pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
    }
    
    /**
     * Keeps the caller's bitmap itself as image; pixels is still a separate array read at this
     * moment.
     */
    public void useImage(Bitmap img){
        width = img.getWidth();
        height = img.getHeight();
        image = img;
        pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
    }
    
    protected void prepare() {
        // A fresh mask and queue for each fill, so repeated calls on one instance start from an
        // empty visited state.
        pixelsChecked = new boolean[pixels.length];
        ranges = new LinkedList<FloodFillRange>();
    }
    
    public void floodFill(int x, int y) {
        prepare();
        
        // The sampled color stays in startColor for later calls on this instance, unless the
        // sampled alpha is itself 0.
        if (startColor[0] == 0){
        	int startPixel = pixels[(width * y) + x];
        	startColor[0] = Color.alpha(startPixel);
        	startColor[1] = Color.red(startPixel);
        	startColor[2] = Color.green(startPixel);
        	startColor[3] = Color.blue(startPixel);
        }
        
        LinearFill(x, y);
        
        // Spans are handled first in, first out; a pixel is marked in pixelsChecked when first
        // taken, so no pixel is queued twice and the loop ends.
        while (ranges.size() > 0) {
            FloodFillRange range = ranges.remove();
             
            // Both row indices advance in step with i; the upper index is negative on row 0, which
            // is why range.Y > 0 is tested before pixelsChecked is read.
            int downPxIdx = (width * (range.Y + 1)) + range.startX;
            int upPxIdx = (width * (range.Y - 1)) + range.startX;
            int upY = range.Y - 1;
            int downY = range.Y + 1;

            for(int i = range.startX; i <= range.endX; i++) {
                if (range.Y > 0 && (!pixelsChecked[upPxIdx]) && CheckPixel(upPxIdx)) {
                	LinearFill(i, upY);
                }
                if (range.Y < (height - 1) && (!pixelsChecked[downPxIdx]) && CheckPixel(downPxIdx)) {
                	LinearFill(i, downY);
                }
                downPxIdx++;
                upPxIdx++;
            }
        }

    }
 
    /**
     * Extends from (x, y) left, then right, while neighbours are unvisited and match, then queues
     * the covered span. The seed itself is marked without a CheckPixel test; floodFill only passes
     * seeds that already matched, apart from the first.
     */
    protected void LinearFill(int x, int y) {
        int lFillLoc = x;
        int pxIdx = (width * y ) + x;
        do {
            pixelsChecked[pxIdx] = true;
            lFillLoc--;
            pxIdx--;
        }
        while ((lFillLoc >= 0) && (!pixelsChecked[pxIdx]) && CheckPixel(pxIdx));

        // The left loop stops one past the last accepted pixel, or at -1, so step back: matching x
        // = 3..7 from seed 5 leaves lFillLoc at 2, corrected to 3.
        lFillLoc++;
        
        int rFillLoc = x;
        pxIdx = (width * y ) + x;
        do {
            pixelsChecked[pxIdx] = true;
            rFillLoc++;
            pxIdx++;
        }
        while ((rFillLoc < width) && (!pixelsChecked[pxIdx]) && CheckPixel(pxIdx));

        // Same correction on the right: the loop exits at the first rejected column or at width.
        rFillLoc--;
 
        FloodFillRange r = new FloodFillRange(lFillLoc, rFillLoc, y);
        ranges.offer(r);
    }
    
    /**
     * Builds the replacement color for one pixel. With preserveAlpha the old alpha is kept, except
     * that fully transparent pixels get 255 so the fill shows; with preserveShading only the hue
     * is replaced, keeping the old saturation and value.
     */
    private int getNewColor(int oldColor){
    	int fillColor;
    	
    	if (preserveAlpha){
    		int alpha = Color.alpha(oldColor);
    		if (alpha == 0){
    			alpha = 255;
    		}
    		
    		if (preserveShading){
    			Color.colorToHSV(oldColor, hsv);
    			hsv[0] = fillHue;
    			fillColor = Color.HSVToColor(alpha, hsv);
    		}else{
    			fillColor = Color.argb(alpha, Color.red(this.fillColor), Color.green(this.fillColor), Color.blue(this.fillColor));
    		}
    	}else{
    		fillColor = this.fillColor;
    	}
    	
    	return fillColor;
    }
 
    
    /**
     * Alpha gate first: a transparent target only matches pixels with alpha up to 20, and a target
     * with any alpha above 0 never matches fully transparent pixels.
     */
    protected boolean CheckPixel(int px) {
    	int alpha = Color.alpha(pixels[px]);
    	
    	if (startColor[0] == 0 && alpha > 20){
    		return false;
    	}
    	if (startColor[0] > 0 && alpha == 0){
    		return false;
    	}
    	
    	boolean pixelHit;
    	
    	if (checkType == ABS){
	    	int red   = Color.red(pixels[px]);
	        int green = Color.green(pixels[px]);
	        int blue  = Color.blue(pixels[px]);
	        float dr = red   - startColor[1];
	        float dg = green - startColor[2];
	        float db = blue  - startColor[3];
	        
	        // Every channel must differ by strictly less than tolerance: with tolerance 20 and
	        // target red 100, red 119 passes and 120 fails.
	        pixelHit = Math.abs(dr) < tolerance && 
	        		   Math.abs(dg) < tolerance && 
	        		   Math.abs(db) < tolerance;
	    }else if (checkType == AVERAGE){
	    	int red   = Color.red(pixels[px]);
	        int green = Color.green(pixels[px]);
	        int blue  = Color.blue(pixels[px]);
	        float dr = red   - startColor[1];
	        float dg = green - startColor[2];
	        float db = blue  - startColor[3];
	        // Signed differences are averaged, so positive and negative channel offsets can cancel
	        // each other.
	        float dist = (dr + dg + db) / 3;
	        pixelHit = dist < tolerance;
	    }else if (checkType == EUCLIDEAN){
	    	int red   = Color.red(pixels[px]);
	        int green = Color.green(pixels[px]);
	        int blue  = Color.blue(pixels[px]);
	        float dr = red   - startColor[1];
	        float dg = green - startColor[2];
	        float db = blue  - startColor[3];
	        float dist = (float) Math.sqrt(Math.pow(dr, 2) + Math.pow(dg, 2) + Math.pow(db, 2));
	        
	        pixelHit = dist < tolerance;
	    }else if (checkType == HUE){
	    	Color.colorToHSV(pixels[px], hsv);
	        // Only hue counts here; saturation and value are ignored.
	        float dist = getDifferenceAngle(startHSV[0], hsv[0]);
	        pixelHit = dist < tolerance;
	    }else{
	    	pixelHit = false;
	    }
    	
    	return pixelHit;
    }
    
    /**
     * Shortest angular distance in degrees: for 350 and 10, phi = -340 wraps to 20.
     */
    private float getDifferenceAngle(double alpha, double beta) {
        double phi = beta - alpha;
        while (phi < -180) {
        	phi += 360;
        }
        while (phi > 180){
        	phi -= 360;
        }
        
        return (float) Math.abs(phi);
    }
    
    private int clamp(int value, int min, int max){
    	if (value < min){
    		value = min;
    	}
    	if (value > max){
    		value = max;
    	}
    	return value;
    }
    
    /**
     * The visited mask serves as the filled region, indexed y * width + x; null until the first
     * floodFill.
     */
    public boolean[] getChangedPixels(){
    	return pixelsChecked;
    }
    
    /**
     * One horizontal run on row Y, with startX and endX both inclusive.
     */
    protected class FloodFillRange {
        public int startX;
        public int endX;
        public int Y;
        
        public FloodFillRange(int startX, int endX, int y) {
            this.startX = startX;
            this.endX = endX;
            this.Y = y;
        }
    }
}
