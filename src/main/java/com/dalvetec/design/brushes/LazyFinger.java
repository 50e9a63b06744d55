/*
 * Implements a lazy-brush guide: while active, an anchor trails each finger and moves only once
 * the finger gets far enough away, and TangentGuide is fed the anchor positions instead of the raw
 * touches. While inactive, touches pass straight through. All state is static and shared, so
 * single and multi-touch events update the same anchors, and drawCursor shows a ring, leash line
 * and centre dot using the paints set up by init.
 */
package com.dalvetec.design.brushes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import com.dalvetec.design.Camera;

import custom.utils.Line;

public class LazyFinger {

    /**
     * Set on touch events and cleared on release; drawCursor shows the anchors only while this and
     * active are both true.
     */
    public static boolean draw;
    public static boolean active, prevActive;
    /**
     * Leash length, mostly compared as radius divided by Camera.zoom.
     */
    public static int radius, prevRadius;

    private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG), dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG), dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private static float pX1, pY1, pX2, pY2;
    private static Line l1 = new Line(0, 0, 0, 0), l2 = new Line(0, 0, 0, 0);
    private static boolean multi;

    /**
     * Must run before drawCursor so the paints have their stroke style; dashPaint alternates 5 on
     * and 5 off.
     */
    public static void init(){
        paint.setColor(Color.LTGRAY);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(2);
        paint.setShadowLayer(1, 1, 1, Color.DKGRAY);

        dashPaint.setColor(Color.LTGRAY);
        dashPaint.setDither(true);

        DashPathEffect dash = new DashPathEffect(new float[]{5,5,5,5}, 0);
        dashPaint.setPathEffect(dash);

        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeJoin(Paint.Join.ROUND);
        dashPaint.setStrokeCap(Paint.Cap.ROUND);
        dashPaint.setStrokeWidth(2);
    }

    public static void onDown(float x, float y){

        pX1 = x;
        pY1 = y;
        // A zero-length first line makes drawCursor show the dashed leash until the finger leaves
        // the ring.
        l1.init(x, y, x, y);

        draw = true;

        TangentGuide.onDown(x, y);

        multi = false;
    }

    public static void onMove(float x, float y){
        draw = true;

        if(active){
            l1.init(pX1, pY1, x, y);

            double distToPoint = Math.sqrt(Math.pow(x - pX1, 2) + Math.pow(y - pY1, 2));

            // The anchor stays put unless the finger is at least radius away here and l1 is also
            // at least radius/Camera.zoom long.
            if(distToPoint < radius){
                return;
            }

            float r = l1.getLength();

            if(r < radius * 1f/ Camera.zoom){
                return;
            }

            float a = l1.getAngle();

            // drag the anchor along so it stays one radius behind the finger
            pX1 = (float) (x - (radius * 1f/ Camera.zoom * Math.cos(a)));
            pY1 = (float) (y - (radius * 1f/ Camera.zoom * Math.sin(a)));

            TangentGuide.onMove(pX1, pY1);
        } else {
            // While inactive the anchor tracks the finger exactly, so turning the leash on later
            // starts with no jump.
            TangentGuide.onMove(x, y);
            pX1 = x;
            pY1 = y;
        }

    }

    public static void onUp(){
        draw = false;
        TangentGuide.onUp();
    }

    public static void onMultiDown(float x1, float y1, float x2, float y2){

        draw = true;

        pX1 = x1;
        pY1 = y1;

        pX2 = x2;
        pY2 = y2;

        l1.init(x1, y1, x1, y1);
        l2.init(x2, y2, x2, y2);

        TangentGuide.onMultiDown(x1,y1,x2,y2);
        multi = true;
    }

    public static void onMultiMove(float x1, float y1, float x2, float y2){

        draw = true;

        if(active){
            l1.init(pX1, pY1, x1, y1);
            l2.init(pX2, pY2, x2, y2);

            // Lengths are truncated to ints first, so a finger a fraction past the limit can still
            // count as inside.
            int m1 = (int) l1.getLength();
            int m2 = (int) l2.getLength();

            // Each anchor is tested alone against radius/Camera.zoom, without the raw-radius test
            // used for one finger; anchors that stay inside keep their position but are still sent
            // to TangentGuide.
            if(m1 < radius * 1f/ Camera.zoom && m2 < radius * 1f/ Camera.zoom){
                TangentGuide.onMultiMove(pX1, pY1, pX2, pY2);
                return;
            }

            if(m1 >= radius * 1f/ Camera.zoom && m2 >= radius * 1f/ Camera.zoom){
                float a1 = l1.getAngle();
                pX1 = (float) (x1 - (radius * 1f/ Camera.zoom * Math.cos(a1)));
                pY1 = (float) (y1 - (radius * 1f/ Camera.zoom * Math.sin(a1)));

                float a2 = l2.getAngle();
                pX2 = (float) (x2 - (radius * 1f/ Camera.zoom * Math.cos(a2)));
                pY2 = (float) (y2 - (radius * 1f/ Camera.zoom * Math.sin(a2)));

                TangentGuide.onMultiMove(pX1, pY1, pX2, pY2);
            } else if(m1 >= radius * 1f/ Camera.zoom){
                float a1 = l1.getAngle();
                pX1 = (float) (x1 - (radius * 1f/ Camera.zoom * Math.cos(a1)));
                pY1 = (float) (y1 - (radius * 1f/ Camera.zoom * Math.sin(a1)));

                TangentGuide.onMultiMove(pX1, pY1, pX2, pY2);
            } else if(m2 >= radius * 1f/ Camera.zoom){
                float a2 = l2.getAngle();
                pX2 = (float) (x2 - (radius * 1f/ Camera.zoom * Math.cos(a2)));
                pY2 = (float) (y2 - (radius * 1f/ Camera.zoom * Math.sin(a2)));

                TangentGuide.onMultiMove(pX1, pY1, pX2, pY2);
            }

        } else {
            TangentGuide.onMultiMove(x1, y1, x2, y2);
        }

    }

    public static void onMultiUp(){
        draw = false;
        TangentGuide.onMultiUp();
        multi = false;
    }

    public static void draw(Canvas canvas){
        TangentGuide.draw(canvas);
    }

    public static void drawCursor(Canvas canvas, float x, float y){

        if(draw && active) {

            // Each stored point is mapped to canvas coordinates by dividing by Camera.zoom and
            // subtracting Camera.tx and Camera.ty.
            float xa1 = pX1 / Camera.zoom - Camera.tx;
            float ya1 = pY1 / Camera.zoom - Camera.ty;
            float xb1 = l1.x2 / Camera.zoom - Camera.tx;
            float yb1 = l1.y2 / Camera.zoom - Camera.ty;

            if (radius > 0) {
                float m1 = l1.getLength();

                // Past the limit a solid leash of length radius points from the anchor toward the
                // finger; inside it a dashed line runs to the finger's actual position.
                if (m1 >= radius * 1f / Camera.zoom) {
                    float a = l1.getAngle();
                    xb1 = (float) (xa1 + (radius * Math.cos(a)));
                    yb1 = (float) (ya1 + (radius * Math.sin(a)));

                    canvas.drawLine(xa1, ya1, xb1, yb1, paint);
                } else {
                    canvas.drawLine(xa1, ya1, xb1, yb1, dashPaint);
                }
                // Ring of radius/Camera.zoom around the anchor, then a dot of 5/Camera.zoom at its
                // centre.
                canvas.drawCircle(xa1, ya1, radius * 1f / Camera.zoom, paint);
                canvas.drawCircle(xa1, ya1, 5 / Camera.zoom, paint);
            }

            // The second anchor appears only during a two-finger gesture.
            if (multi && radius > 0) {
                float xa2 = pX2 / Camera.zoom - Camera.tx;
                float ya2 = pY2 / Camera.zoom - Camera.ty;
                float xb2 = l2.x2 / Camera.zoom - Camera.tx;
                float yb2 = l2.y2 / Camera.zoom - Camera.ty;

                float m2 = l2.getLength();

                if (m2 >= radius * 1f / Camera.zoom) {
                    float a = l2.getAngle();
                    xb2 = (float) (xa2 + (radius * Math.cos(a)));
                    yb2 = (float) (ya2 + (radius * Math.sin(a)));

                    canvas.drawLine(xa2, ya2, xb2, yb2, paint);
                } else {
                    canvas.drawLine(xa2, ya2, xb2, yb2, dashPaint);
                }
                canvas.drawCircle(xa2, ya2, radius * 1f / Camera.zoom, paint);
                canvas.drawCircle(xa2, ya2, 5 / Camera.zoom, paint);
            }
        }

        // TangentGuide's cursor is drawn at the first anchor even when the leash is off or radius
        // is zero.
        TangentGuide.drawCursor(canvas, pX1 / Camera.zoom - Camera.tx, pY1 / Camera.zoom - Camera.ty);
    }
}
