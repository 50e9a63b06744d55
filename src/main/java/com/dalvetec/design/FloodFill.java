/*
 * Performs a scanline flood fill over an ARGB pixel snapshot. floodFill seeds LinearFill at the
 * start point, and LinearFill grows a horizontal run of matching pixels, marks them in
 * pixelsChecked and queues the run. floodFill then scans the rows above and below each queued run
 * to seed further runs until the queue is empty. CheckPixel decides each match from the start
 * colour, the tolerance and checkType, and the region found is read back as the boolean mask from
 * getChangedPixels.
 */
package com.dalvetec.design;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import custom.utils.Debugger;

import java.util.LinkedList;
import java.util.Queue;

public class FloodFill {

    /**
     * Values of checkType for CheckPixel: per-channel difference, Euclidean RGB distance, or hue
     * angle.
     */
    public static final int ABS = 0;
    public static final int AVERAGE = 0;
    public static final int EUCLIDEAN = 1;
    public static final int HUE = 2;

    protected Bitmap image = null;
    /**
     * Held in the units of the active check (channel steps, RGB distance or hue degrees);
     * setTolerance and getTolerance convert from and to 0-255.
     */
    protected int tolerance = 20;
    protected int width = 0;
    protected int height = 0;
    protected int[] pixels = null;
    protected int fillColor = 0;
    /**
     * Target colour as [alpha, red, green, blue]; alpha 0 makes floodFill take the colour from the
     * seed pixel and makes CheckPixel match near-transparent pixels.
     */
    protected int[] startColor = new int[4];
    protected float[] startHSV = {0, 0, 0};
    /**
     * One flag per pixel at index width * y + x, set for each pixel that joins a run.
     */
    protected boolean[] pixelsChecked;
    protected Queue<FloodFillRange> ranges;
    private float fillHue;
    private float[] hsv = new float[3];
    private boolean preserveAlpha = true;
    private boolean preserveShading = false;
    private int checkType = 0;

    /**
     * Works on a private ARGB_8888 copy, so the passed bitmap is not touched; with no target
     * colour set, floodFill takes it from the seed pixel.
     */
    public FloodFill(Bitmap img) {
        copyImage(img);
    }

    /**
     * Keeps a reference to img itself and fixes the target colour up front.
     */
    public FloodFill(Bitmap img, int targetColor, int newColor) {
        useImage(img);
        setFillColor(newColor);
        setTargetColor(targetColor);
    }

    public void setTargetColor(int targetColor) {
        startColor[0] = Color.alpha(targetColor);
        startColor[1] = Color.red(targetColor);
        startColor[2] = Color.green(targetColor);
        startColor[3] = Color.blue(targetColor);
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
        // Hue cached for the shading-preserving mode of getNewColor.
        fillHue = hsv[0];
    }

    /**
     * Converts the stored tolerance back to the 0-255 scale. In Euclidean mode, stored 34 gives
     * sqrt(34²/3) = 19.6, returned as 19. Hue mode maps degrees to 0-255, and per-channel mode
     * returns the stored value.
     */
    public int getTolerance() {
        if (checkType == 1)
            return (int) Math.sqrt(Math.pow(tolerance, 2) / 3);
        else if (checkType == 2)
            return (int) (tolerance * (255.0f / 360));
        else
            return tolerance;
    }

    /**
     * Converts a 0-255 value into stored units. Euclidean mode stores the length of a step of that
     * size on all three channels: 20 gives sqrt(1200) = 34.6, kept as 34. Hue mode scales to
     * degrees, so 255 gives 360.
     */
    public void setTolerance(int value) {
        if (checkType == 1)
            tolerance = (int) Math.sqrt(Math.pow(value, 2) + Math.pow(value, 2) + Math.pow(value, 2));
        else if (checkType == 2)
            tolerance = (int) (value * (360.0f / 255));
        else
            tolerance = value;
    }

    public Bitmap getImage() {
        return image;
    }

    public void copyImage(Bitmap img) {
        width = img.getWidth();
        height = img.getHeight();
        image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(image).drawBitmap(img, 0, 0, null);
        pixels = new int[width * height];
        // pixels is a snapshot taken here; later edits to image are not seen by CheckPixel.
        image.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    public void useImage(Bitmap img) {
        width = img.getWidth();
        height = img.getHeight();
        // The caller's bitmap becomes image without drawing a copy, while pixels below is still a
        // separate array.
        image = img;
        Debugger.print("width = " + width);
        Debugger.print("height = " + height);
        pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Creates a fresh mask and queue for each fill, so repeated floodFill calls start clean.
     */
    protected void prepare() {
        //prepare for fill
        pixelsChecked = new boolean[pixels.length];
        ranges = new LinkedList<FloodFillRange>();
    }

    public void floodFill(int x, int y) {
        //prepare floodfill
        //---------------------------------------
        prepare();

        //get starting color
        //---------------------------------------
        if (startColor[0] == 0) {
            // The seed colour is read only when the target alpha is 0, and the seed must lie
            // inside the image since the index is not range-checked. After an opaque seed,
            // startColor keeps that colour, so a second floodFill on the same object reuses it.
            int startPixel = pixels[(width * y) + x];
            startColor[0] = Color.alpha(startPixel);
            startColor[1] = Color.red(startPixel);
            startColor[2] = Color.green(startPixel);
            startColor[3] = Color.blue(startPixel);
        }

        //do first fill
        //---------------------------------------
        LinearFill(x, y);

        FloodFillRange range;

        //do queued up fills
        //---------------------------------------
        while (ranges.size() > 0) {
            range = ranges.remove();

            // Indices start beside the run's first pixel and advance with i; the Y checks below
            // keep them from being read for rows outside the image.
            int downPxIdx = (width * (range.Y + 1)) + range.startX;
            int upPxIdx = (width * (range.Y - 1)) + range.startX;
            int upY = range.Y - 1;
            int downY = range.Y + 1;

            for (int i = range.startX; i <= range.endX; i++) {
                //start fill upwards
                if (range.Y > 0 && (!pixelsChecked[upPxIdx]) && CheckPixel(upPxIdx)) {
                    LinearFill(i, upY);
                }

                //start fill downwards
                if (range.Y < (height - 1) && (!pixelsChecked[downPxIdx]) && CheckPixel(downPxIdx)) {
                    LinearFill(i, downY);
                }
                downPxIdx++;
                upPxIdx++;
            }

        }
    }

    /**
     * Extends a run left and right from (x, y); the seed is marked without being tested, so the
     * caller must already have matched it. Example: with seed x = 5 and matches from 3 to 8, the
     * left scan marks 5, 4 and 3, stops at 2, and bumps lFillLoc back to 3. The right scan stops
     * at 9 and sets rFillLoc to 8, so the run 3..8 is queued.
     */
    protected void LinearFill(int x, int y) {
        //find left end of segment
        int lFillLoc = x; //to fill tracker
        int pxIdx = (width * y) + x;

        // The bound test comes first, so at the row's edge the neighbouring row's pixel is never
        // read.
        do {
            pixelsChecked[pxIdx] = true;
            lFillLoc--;//de-increment
            pxIdx--;//de-increment pixel index
        } while (lFillLoc >= 0 && !pixelsChecked[pxIdx] && CheckPixel(pxIdx));

        lFillLoc++;//reincrement to real location

        //find right end of segment
        int rFillLoc = x; //to fill tracker
        pxIdx = (width * y) + x;

        do {
            pixelsChecked[pxIdx] = true;

            rFillLoc++;//increment
            pxIdx++;//increment pixel index
        } while (rFillLoc < width && !pixelsChecked[pxIdx] && CheckPixel(pxIdx));

        rFillLoc--;//de-increment to real location

        //queue range of pixels
        //---------------------------------------
        FloodFillRange r = new FloodFillRange(lFillLoc, rFillLoc, y);
        ranges.offer(r);
    }

    /**
     * Picks the replacement colour: plain fillColor unless preserveAlpha is set. With
     * preserveAlpha, the old alpha is kept (0 becoming 255) with either the fill's RGB or, with
     * preserveShading, the fill hue on the old saturation and value.
     */
    private int getNewColor(int oldColor) {
        int color;

        if (!preserveAlpha && !preserveShading) {
            color = fillColor;
        } else if (preserveAlpha) {
            int alpha = Color.alpha(oldColor);
            if (alpha == 0) alpha = 255;
            if (preserveShading) {
                Color.colorToHSV(oldColor, hsv);
                hsv[0] = fillHue;
                color = Color.HSVToColor(alpha, hsv);
            } else {
                color = Color.argb(alpha, Color.red(fillColor), Color.green(fillColor), Color.blue(fillColor));
            }
        } else {
            // use solid fill color
            color = fillColor;
        }

        return color;
    }

    /**
     * Alpha gates come first: a transparent target matches only pixels with alpha up to 20, and
     * any other target rejects fully transparent pixels. Then, in per-channel mode with tolerance
     * 20 and target red 100, red 119 passes and 120 fails, since the test is strict.
     */
    protected boolean CheckPixel(int px) 
            {
                int pa = Color.alpha(pixels[px]);
                int r, g, b;
                float dr, dg, db;
                float tot;

                if (startColor[0] == 0 && pa > 20)
                    return false;
                else if (startColor[0] > 0 && pa == 0)
                    return false;
                else if (checkType == 0) {
                    r = Color.red(pixels[px]);
                    g = Color.green(pixels[px]);
                    b = Color.blue(pixels[px]);

                    dr = (r - startColor[1]);
                    dg = (g - startColor[2]);
                    db = (b - startColor[3]);

                    return Math.abs(dr) < tolerance && Math.abs(dg) < tolerance && Math.abs(db) < tolerance;

                } else if (checkType == 0) {
                    r = Color.red(pixels[px]);
                    g = Color.green(pixels[px]);
                    b = Color.blue(pixels[px]);

                    dr = (r - startColor[1]);
                    dg = (g - startColor[2]);
                    db = (b - startColor[3]);

                    tot = (dr + dg + db) / 3;

                    return tot < tolerance;

                } else if (checkType == 1) {
                    r = Color.red(pixels[px]);
                    g = Color.green(pixels[px]);
                    b = Color.blue(pixels[px]);

                    dr = (r - startColor[1]);
                    dg = (g - startColor[2]);
                    db = (b - startColor[3]);

                    // A difference of (10, 10, 10) gives about 17.3, within the stored 34 that a
                    // tolerance of 20 produces.
                    tot = (float) Math.sqrt(Math.pow(dr, 2) + Math.pow(dg, 2) + Math.pow(db, 2));

                    return tot < tolerance;

                } else if (checkType == 2) {

                    // Only hue is compared; saturation and value are ignored.
                    Color.colorToHSV(pixels[px], hsv);

                    tot = getDifferenceAngle(startHSV[0], hsv[0]);
                    return tot < tolerance;
                }

                return false;
            }

    /**
     * Wraps the difference into -180..180 before taking its size: 350 and 10 give -340, then 20.
     */
    private float getDifferenceAngle(double angle1, double angle2) {
        double difference = angle2 - angle1;
        while (difference < -180) difference += 360;
        while (difference > 180) difference -= 360;
        return (float) Math.abs(difference);
    }

    private int clamp(int value, int min, int max) {
        if (value < min) value = min;
        if (value > max) value = max;
        return value;
    }

    /**
     * Returns the live mask array, which is null until the first floodFill.
     */
    public boolean[] getChangedPixels() {
        return pixelsChecked;
    }

    /**
     * A run on row Y from startX to endX, both inclusive.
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
