/*
 * Works as a colour picker. While the finger is down, it samples the composite of
 * LayersManager.bottom and LayersManager.image at the touch point and shows that colour in a ring;
 * on release it commits the colour as the paint colour. onDown and onMove update the position and
 * colour, draw renders the ring, and onUp applies the colour and hides the ring.
 */
package com.dalvetec.design;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;

import com.dalvetec.design.brushes.Symmetry;

import custom.utils.Point;

public class Eyedropper {

    private static float x = 0, y = 0;
    private static int w = 100;
    private static Paint newFullPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static int color = 0xFFFFFFFF;

    public static void init() {
        // Ring size follows the larger screen side, capped at 460; at the cap the ring radii are
        // 115 and 57 by integer division.
        w = Math.max(Camera.screen_w, Camera.screen_h);
        if (w > 460) w = 460;
        newFullPaint.setColor(color);
        newFullPaint.setAlpha(255);
        newFullPaint.setStyle(Paint.Style.FILL);

        stroke.setColor(Color.LTGRAY);
        stroke.setDither(true);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeJoin(Paint.Join.ROUND);
        stroke.setStrokeCap(Paint.Cap.ROUND);
        stroke.setStrokeWidth(3);
        stroke.setShadowLayer(2, 1, 1, Color.DKGRAY);

        x = Camera.screen_w / 2;
        y = Camera.screen_h / 2;
    }

    public static void draw(Canvas canvas) {
        newFullPaint.setColor(color);
        Path circ = new Path();
        Point xy = new Point(x, y);
        // The outer circle runs clockwise and the inner one counter-clockwise, so they cancel
        // under the default winding fill and leave a hole, making a ring.
        circ.addCircle(xy.x, xy.y, w / 4, Path.Direction.CW);
        circ.addCircle(xy.x, xy.y, w / 8, Path.Direction.CCW);
        canvas.drawPath(circ, newFullPaint);
        canvas.drawPath(circ, stroke);
        canvas.drawPath(circ, stroke);
    }

    public static void onDown(float X, float Y) {
        Point xy = new Point(X, Y);
        float newX = xy.x;
        float newY = xy.y;
        x = newX;
        y = newY;
        color = getColor(newX, newY);
    }

    public static void onMove(float X, float Y) {
        Point xy = new Point(X, Y);
        float newX = xy.x;
        float newY = xy.y;
        x = newX;
        y = newY;
        color = getColor(newX, newY);
    }

    public static void onUp() {
        PaintManager.color = color;
        PaintManager.create();
        BrushManager.create();
        Symmetry.init();
        Container.handler.sendEmptyMessage(99);
        // Parks the ring at (-w, -w), wholly off screen since its radius is w/4, until the next
        // press.
        x = -w;
        y = -w;
    }

    public static int getColor(float x, float y) {
        // Draws the layers shifted by (-x, -y) into a 1x1 bitmap so pixel (x, y) lands at (0, 0);
        // image is drawn over bottom, giving their composite.
        BitmapDrawable bd = new BitmapDrawable(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        bd.setBounds(0, 0, 1, 1);
        Canvas cd = new Canvas(bd.getBitmap());
        if (LayersManager.bottom != null) cd.drawBitmap(LayersManager.bottom, -x, -y, null);
        cd.drawBitmap(LayersManager.image, -x, -y, null);
        Bitmap bm = bd.getBitmap();
        int c = bm.getPixel(0, 0);
        // Alpha is forced to 255, so a point off both bitmaps stays transparent in the sample and
        // returns opaque black.
        return Color.argb(255, Color.red(c), Color.green(c), Color.blue(c));
    }
}
