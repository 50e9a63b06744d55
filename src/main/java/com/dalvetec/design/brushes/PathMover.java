/*
 * Moves, scales and rotates the current selection with one or two fingers. Each gesture keeps two
 * parallel sets of state: screen-space values, named with a trailing 2, build matrices for a live
 * preview through Selection.transform. Values mapped through the camera's reverse matrix build
 * matrix and reverseMatrix, which onUp commits with Selection.applyTransform. onDown or
 * onMultiDown must start a gesture, since they record the starting points and camera values that
 * later moves are measured from. draw reads matrix to outline the moved selection with guide
 * lines.
 */
package com.dalvetec.design.brushes;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.dalvetec.design.Attributes;
import com.dalvetec.design.Camera;
import com.dalvetec.design.GuideLines;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.Selection;
import com.dalvetec.design.Stroke;

import custom.utils.Line;
import custom.utils.Point;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;

public class PathMover extends Brush {

    /**
     * Last touch position in world space and the translation built up from it; the fields ending
     * in 2 hold the same in screen space.
     */
    private float ptx;
    private float pty;
    private float tX;
    private float tY;
    private float ptx2;
    private float pty2;
    private float tX2;
    private float tY2;

    /**
     * Set by onMultiDown so single-finger moves during a two-finger gesture are ignored; cleared
     * by the next onDown or onUp.
     */
    private boolean multi;

    /**
     * Camera zoom and finger span when the two-finger gesture began, used in the scale factor
     * prevZoom + (span - startSpan) / span.
     */
    private float prevZoom;
    private float zoom;
    private float pZoom;

    private float prevZoom2;
    private float pZoom2;

    /**
     * Angles of the finger line when the two-finger gesture began; rotation is measured as the
     * change from these.
     */
    private float prevAngle;
    private float prevAngle2;
    private float na;

    private Line transform = new Line(0, 0, 0, 0);
    private Line transform2 = new Line(0, 0, 0, 0);
    private float prevTX;
    private float prevTY;
    private float prevTX2;
    private float prevTY2;
    // Threshold for input angle change in radians to trigger a rotation.
    private final float R_THRESHOLD = (float) (Math.PI / 10);
    // Whether an angle stroke has been engaged
    private boolean rotate;

    /**
     * World-space transform that onUp commits, with reverseMatrix as its inverse.
     */
    Matrix matrix = new Matrix();
    private Matrix reverseMatrix = new Matrix();

    /**
     * Brush type 41.
     */
    public PathMover() {
        type = 41;
    }

    @Override
    public void onDown(float x1, float y1) {
        multi = false;
        ptx2 = x1;
        pty2 = y1;

        // Translations start from the camera's current offset, so both matrices translate by that
        // offset plus finger travel.
        tX2 = Camera.tx;
        tY2 = Camera.ty;

        // Be sure to factor out global scaling
        Point xy = new Point(x1, y1);
        xy.transform(Camera.getReverseMatrix());
        x1 = xy.x;
        y1 = xy.y;

        ptx = x1;
        pty = y1;
        tX = Camera.tx;
        tY = Camera.ty;

        // Starts from identity, so a tap without movement commits no change.
        matrix.reset();
        reverseMatrix.reset();
    }

    @Override
    public void onMove(float x1, float y1) {

        if (multi) return;

        // Try to do relative motion
        tX2 += x1 - ptx2;
        // Adds only the change since the last event; touches at x 100 then 130 with Camera.tx 0
        // give tX2 = 30.
        tY2 += y1 - pty2;
        ptx2 = x1;
        pty2 = y1;

        // Be sure to factor out global scaling
        Point xy = new Point(x1, y1);
        xy.transform(Camera.getReverseMatrix());
        x1 = xy.x;
        y1 = xy.y;

        tX += x1 - ptx;
        tY += y1 - pty;
        ptx = x1;
        pty = y1;

        // The committed transform is a pure translation and its inverse the opposite translation.
        matrix.reset();
        matrix.setTranslate(tX, tY);
        reverseMatrix.reset();
        reverseMatrix.setTranslate(-tX, -tY);

        // The preview uses the screen-space translation.
        Matrix m = new Matrix();
        m.setTranslate(tX2, tY2);
        Selection.transform(m, index);
    }

    @Override
    public Stroke onUp() {
        multi = false;
        Selection.applyTransform(matrix, reverseMatrix, index);
        LayersManager.redraw();
        return null;
    }

    @Override
    public void onMultiDown(float x1, float y1, float x2, float y2) {
        multi = true;

        //2-finger relative motion
        transform2.init(x1, y1, x2, y2);
        // Records the screen-space finger line's angle, span and centre, plus camera zoom and
        // offset, as the baseline for onMultiMove.
        prevAngle2 = transform2.getAngle();
        prevZoom2 = Camera.zoom;
        pZoom2 = transform2.getLength();

        prevTX2 = Camera.tx;
        prevTY2 = Camera.ty;

        Point xy = transform2.getCenter();
        ptx2 = xy.x;
        pty2 = xy.y;

        // Be sure to factor out global scaling
        xy = new Point(x1, y1);
        xy.transform(Camera.getReverseMatrix());
        x1 = xy.x;
        y1 = xy.y;

        xy = new Point(x2, y2);
        xy.transform(Camera.getReverseMatrix());
        x2 = xy.x;
        y2 = xy.y;

        // Same baseline in world space, for the committed matrix.
        transform.init(x1, y1, x2, y2);
        prevAngle = transform.getAngle();
        prevZoom = Camera.zoom;
        pZoom = transform.getLength();

        prevTX = Camera.tx;
        prevTY = Camera.ty;

        Point center = transform.getCenter();
        ptx = center.x;
        pty = center.y;

        rotate = false;
    }

    @Override
    public void onMultiMove(float x1, float y1, float x2, float y2) {
        // Keep one of these transform lines active
        // Try to do relative motion
        transform2.init(x1, y1, x2, y2);
        // Rotation latches on once either finger line turns more than PI/10 (18 degrees) from its
        // start and stays on until the next onMultiDown.
        if(!rotate && Math.abs(transform2.getAngle() - prevAngle2) > R_THRESHOLD) rotate = true;

        if (rotate) {
            Point center = transform2.getCenter();

            // Only apply translation relative to the previous gesture event

            Matrix matrix = new Matrix();
            // Screen-space preview: translate by camera offset plus centre movement, then scale
            // about the current centre; baseline zoom 1, start span 100 and span 200 give 1 +
            // 100/200 = 1.5. This local matrix shadows the field, so the committed transform is
            // untouched.
            matrix.setTranslate(prevTX2 + (center.x - ptx2), prevTY2 + (center.y - pty2));
            // TODO This only scales relative to the zoom on each call to setTranslate
            matrix.postScale(prevZoom2 + (transform2.getLength() - pZoom2) / transform2.getLength(),
                    prevZoom2 + (transform2.getLength() - pZoom2) / transform2.getLength(),
                    center.x, center.y);

            // Rotate
            matrix.postRotate((float) Math.toDegrees(transform2.getAngle() - prevAngle2), center.x, center.y);
            Selection.transform(matrix, index);
        } else {
            // Below the threshold the preview only translates and scales.
            Point center = transform2.getCenter();


            Matrix matrix = new Matrix();
            matrix.setTranslate(prevTX2 + (center.x - ptx2), prevTY2 + (center.y - pty2));
            matrix.postScale(prevZoom2 + (transform2.getLength() - pZoom2) / transform2.getLength(),
                    prevZoom2 + (transform2.getLength() - pZoom2) / transform2.getLength(),
                    center.x, center.y);
            Selection.transform(matrix, index);
        }

        // Keep one of these transform lines active
        // Be sure to factor out global scaling
        Point xy = new Point(x1, y1);
        // World-space version of the same transform, written to the fields for onUp.
        xy.transform(Camera.getReverseMatrix());
        x1 = xy.x;
        y1 = xy.y;

        xy = new Point(x2, y2);
        xy.transform(Camera.getReverseMatrix());
        x2 = xy.x;
        y2 = xy.y;

        transform.init(x1, y1, x2, y2);
        if(!rotate && Math.abs(transform.getAngle() - prevAngle) > R_THRESHOLD) rotate = true;

        if (rotate) {
            Point center = transform.getCenter();

            // Only apply translation relative to the previous gesture event

            matrix.reset();
            matrix.setTranslate(prevTX + (center.x - ptx), prevTY + (center.y - pty));
            // TODO This only scales relative to the zoom on each call to setTranslate
            matrix.postScale(prevZoom + (transform.getLength() - pZoom) / transform.getLength(),
                    prevZoom + (transform.getLength() - pZoom) / transform.getLength(),
                    center.x, center.y);

            // Rotate
            matrix.postRotate((float) Math.toDegrees(transform.getAngle() - prevAngle), center.x, center.y);

            // The inverse undoes the steps in reverse order: rotate back by the angle change,
            // divide by the scale factor about the same centre, then translate back.
            reverseMatrix.reset();
            reverseMatrix.setRotate((float) Math.toDegrees(-(transform.getAngle() - prevAngle)), center.x, center.y);
            reverseMatrix.postScale(1/(prevZoom + (transform.getLength() - pZoom) / transform.getLength()),
                    1/(prevZoom + (transform.getLength() - pZoom) / transform.getLength()), center.x, center.y);
            reverseMatrix.postTranslate(-(prevTX + (center.x - ptx)), -(prevTY + (center.y - pty)));
        } else {
            Point center = transform.getCenter();

            matrix.reset();
            matrix.setTranslate(prevTX + (center.x - ptx), prevTY + (center.y - pty));
            matrix.postScale(prevZoom + (transform.getLength() - pZoom) / transform.getLength(),
                    prevZoom + (transform.getLength() - pZoom) / transform.getLength(), center.x, center.y);

            // Without rotation, the inverse is the reciprocal scale followed by the opposite
            // translation.
            reverseMatrix.reset();
            reverseMatrix.setScale(1/(prevZoom + (transform.getLength() - pZoom) / transform.getLength()),
                    1/(prevZoom + (transform.getLength() - pZoom) / transform.getLength()), center.x, center.y);
            reverseMatrix.postTranslate(-(prevTX + (center.x - ptx)), -(prevTY + (center.y - pty)));
        }
    }

    @Override
    public void onMultiUp() {
    }

    @Override
    public void draw(Canvas g) {

        // Guide lines are drawn only when index is 0.
        if (index != 0) {
            return;
        }

        // Union of the selected strokes' bounds after the pending transform and camera matrix, so
        // in screen coordinates; RectF.union ignores empty rectangles and adopts the first
        // non-empty one.
        RectF rect = new RectF();

        List<Stroke> strokes = Selection.getStrokes();

        for (Stroke s : strokes) {
            Matrix m = new Matrix();
            m.set(matrix);
            m.postConcat(Camera.globalMatrix);
            Stroke ss = Stroke.getTransformedCopy(s, m, false);

            rect.union(ss.getBounds());
        }

        // Nothing is drawn when the bounds have no area, which includes an empty selection.
        if(rect.width() == 0 || rect.height() == 0) return;

        // Extend the bounds' edges across the whole screen as guide lines
        Line top = new Line(rect.left, rect.top, rect.right, rect.top);
        Line right = new Line(rect.right, rect.top, rect.right, rect.bottom);
        Line bottom = new Line(rect.left, rect.bottom, rect.right, rect.bottom);
        Line left = new Line(rect.left, rect.top, rect.left, rect.bottom);

        Line screenTop = new Line(0, 0, Camera.screen_w, 0);
        Line screenRight = new Line(Camera.screen_w, 0, Camera.screen_w, Camera.screen_h);
        Line screenBottom = new Line(0, Camera.screen_h, Camera.screen_w, Camera.screen_h);
        Line screenLeft = new Line(0, 0, 0, Camera.screen_h);

        // Each edge becomes the segment between its crossings with the two screen edges it runs
        // toward.
        top = new Line(top.intersectsAt(screenLeft), top.intersectsAt(screenRight));
        right = new Line(right.intersectsAt(screenTop), right.intersectsAt(screenBottom));
        bottom = new Line(bottom.intersectsAt(screenLeft), bottom.intersectsAt(screenRight));
        left = new Line(left.intersectsAt(screenTop), left.intersectsAt(screenBottom));

        g.drawLine(top.x1, top.y1, top.x2, top.y2, GuideLines.paint);
        g.drawLine(right.x1, right.y1, right.x2, right.y2, GuideLines.paint);
        g.drawLine(bottom.x1, bottom.y1, bottom.x2, bottom.y2, GuideLines.paint);
        g.drawLine(left.x1, left.y1, left.x2, left.y2, GuideLines.paint);
    }

    @Override
    public void redraw(Canvas g, Attributes a) {

    }

    @Override
    public Brush copy() {
        // The copy carries none of the gesture state.
        return new PathMover();
    }

    @Override
    public String toString() {
        return null;
    }

    @Override
    public void createFromString(String s) {

    }

    @Override
    public void save(BufferedWriter buf, Attributes a) throws IOException {

    }

}
