/*
 * Keeps the sketchbook's view state in static fields. There is a live gesture transform
 * (translation, zoom, rotation about a pivot, horizontal mirror) and an accumulated globalMatrix
 * that live transforms get folded into. Gesture code sets the live values through update, which
 * limitMatrix clamps and snaps. Drawing then calls applyMatrix(Canvas), and touches are mapped
 * back through the inverse steps. applyMatrixToPaths and navigateTo bake a transform into
 * globalMatrix, Symmetry and GuideLines and reset the live fields to identity. Several getters
 * recover zoom, rotation and translation of globalMatrix by mapping two x-axis points 200000 units
 * apart.
 */
package com.dalvetec.infinitestudio.sketchbook;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.color.PaintManager;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.PathTracer;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.brushes.BrushManager;

import java.text.DecimalFormat;

public class Camera {

    public static float W_RATIO = 0;
    public static float H_RATIO = 0;

    public static final float TEST_SCREEN_W = 854;
    public static final float TEST_SCREEN_H = 480;

    /**
     * Content size that center, fullscreen and getPaddedMatrix fit inside screen_w by screen_h;
     * those methods divide by or subtract these, so they need real sizes first.
     */
    public static int w = 0;
    public static int h = 0;

    public static int screen_w = 0;
    public static int screen_h = 0;

    /**
     * Live transform: a point is first moved by (tx, ty), then scaled by zoom (x also times
     * mirror) and rotated by deg, both about (px, py).
     */
    public static float zoom = 1;
    public static float tx = 0;
    public static float ty = 0;
    public static float deg = 0;
    public static float px = 0;
    public static float py = 0;

    /**
     * Snapshot taken by the first doubleTap and restored by the second.
     */
    public static float prevZoom = 1;
    public static float prevTx = 0;
    public static float prevTy = 0;
    public static float prevDeg = 0;
    public static float prevPx = 0;
    public static float prevPy = 0;

    /**
     * Position recorded by center; limitMatrix snaps translation back to it when zoom is exactly 1
     * and within 20 pixels.
     */
    public static float startZoom = 1;
    public static float startX = 0;
    public static float startY = 0;

    public static float globalZoom = 1;
    public static float globalTX = 0;
    public static float globalTY = 0;
    public static float globalDeg = 0;

    /**
     * Accumulates every transform baked in by applyMatrixToPaths and navigateTo, each applied
     * after the earlier ones through postConcat.
     */
    public static Matrix globalMatrix = new Matrix();

    /**
     * Toggled by doubleTap; update clears it, so a gesture after a first tap makes the next tap
     * save a fresh snapshot instead of restoring.
     */
    public static boolean doubleTapped = false;

    /**
     * Fit zoom set by fullscreen; limitMatrix uses it both as the reference for the lower zoom
     * bound and as a snap target.
     */
    public static float fullZoom = 1;

    /**
     * Multiplies the x scale; -1 mirrors horizontally and changes the rotation sign in
     * getReverseMatrix.
     */
    public static int mirror = 1;

    /**
     * When false, limitMatrix forces deg to 0 and the matrices skip their rotation step.
     */
    public static boolean rotate = true;

    /**
     * Clamps first so the drawn view obeys the limits, then replaces the canvas matrix. Example
     * with pivot (0,0), tx 10, zoom 2: point (5,5) becomes (15,15), then (30,30).
     */
    public static void applyMatrix(Canvas canvas){
        limitMatrix();
        Matrix matrix = new Matrix();
        matrix.setTranslate(tx, ty);
        matrix.postScale(mirror * zoom, zoom, px, py);
        if(rotate){
            matrix.postRotate(deg, px, py);
        }
        canvas.setMatrix(matrix);
        if(Float.isNaN(zoom)){
            zoom = 1;
        }
    }

    /**
     * With fullZoom below 1, zoom stays at least 0.6 times fullZoom and snaps to 1 inside
     * 0.95–1.1. Otherwise the floor is 0.25 and it snaps to fullZoom inside fullZoom-0.05 to
     * fullZoom+0.1; for example, fullZoom 2 turns 2.08 into 2. The cap is always 10.
     */
    private static void limitMatrix(){
        if(fullZoom < 1) {
            if (zoom < 0.6f * fullZoom) {
                zoom = 0.6f * fullZoom;
            }
            if(zoom > 0.95f && zoom < 1.1f){
                zoom = 1;
            }
        }else{
            if(zoom < 0.25f){
                zoom = 0.25f;
            }
            if(zoom > fullZoom - 0.05f && zoom < fullZoom + 0.1f){
                zoom = fullZoom;
            }
        }
        if(zoom > 10){
            zoom = 10;
        }
        if(zoom == 1){
            if(Math.abs(tx - startX) < 20){
                tx = startX;
            }
            if(Math.abs(ty - startY) < 20){
                ty = startY;
            }
        }
        // The absolute remainder makes negative angles snap too: -358 gives 358, above 356, so deg
        // becomes 0, as does 2.5.
        float d = Math.abs(deg % 360);
        if(d < 3 || d > 360 - 4){
            deg = 0;
        }
        if(!rotate){
            deg = 0;
        }
    }

    /**
     * Writes the inverse mapping into a new PathTracer and returns it. The translation is
     * multiplied by zoom before the unscale about the pivot.
     */
    public static PathTracer applyMatrix(PathTracer path){
        Matrix matrix = new Matrix();
        matrix.setTranslate(-tx * zoom, -ty * zoom);
        matrix.postScale(1.0f / (mirror * zoom), 1.0f / zoom, px, py);
        if(rotate){
            matrix.postRotate(-deg, px, py);
        }
        PathTracer dst = new PathTracer();
        path.transform(matrix, dst);
        return dst;
    }

    public static PathTracer applyReverseMatrix(PathTracer path){
        PathTracer dst = new PathTracer();
        path.transform(getReverseGlobalMatrix(), dst);
        return dst;
    }

    /**
     * Leaves deg and the pivot as they are; only translation and zoom change before clamping.
     */
    public static void update(int tx, int ty, float zoom){
        Camera.tx = tx;
        Camera.ty = ty;
        Camera.zoom = zoom;
        limitMatrix();
        doubleTapped = false;
    }

    public static void update(float tx,float ty,float zoom,float deg,float px,float py){
        Camera.tx = tx;
        Camera.ty = ty;
        Camera.zoom = zoom;
        Camera.deg = deg;
        Camera.px = px;
        Camera.py = py;
        limitMatrix();
        doubleTapped = false;
    }

    /**
     * Undoes applyMatrix step by step in reverse order. With pivot (0,0), tx 10, zoom 2: (30,30)
     * is rotated back, unscaled to (15,15), then untranslated to (5,5).
     */
    public static void applyMatrixToTouch(Point p){
        limitMatrix();
        float[] xy = new float[]{p.x,p.y};
        Matrix matrix = new Matrix();
        if(rotate){
            matrix.postRotate(-deg, px, py);
        }
        matrix.postScale(1/(mirror * zoom), 1/zoom, px, py);
        matrix.postTranslate(-tx, -ty);
        matrix.mapPoints(xy);
        p.x = xy[0];
        p.y = xy[1];
    }

    /**
     * The first call saves the view and centers; the second restores the saved view.
     */
    public static void doubleTap(){
        if(doubleTapped){
            doubleTapped = false;
            zoom = prevZoom;
            deg = prevDeg;
            tx = prevTx;
            ty = prevTy;
            deg = prevDeg;
            px = prevPx;
            py = prevPy;
        }else{
            doubleTapped = true;
            prevZoom = zoom;
            prevDeg = deg;
            prevTx = tx;
            prevTy = ty;
            prevDeg = deg;
            prevPx = px;
            prevPy = py;
            center();
        }
    }

    /**
     * Same forward matrix as applyMatrix(Canvas) but without clamping the fields.
     */
    public static Matrix getMatrix(){
        Matrix matrix = new Matrix();
        matrix.setTranslate(tx, ty);
        matrix.postScale(mirror * zoom, zoom, px, py);
        if(rotate){
            matrix.postRotate(deg, px, py);
        }
        return matrix;
    }

    /**
     * Applies the scale before the rotation, in the opposite order to the forward steps. With
     * mirror -1 the reflection reverses the rotation sense, so deg is used instead of -deg.
     */
    public static Matrix getReverseMatrix(){
        Matrix matrix = new Matrix();
        matrix.setScale(1.0f / (mirror * zoom), 1.0f / zoom, px, py);
        if(rotate){
            matrix.postRotate(mirror == -1 ? deg : -deg, px, py);
        }
        matrix.postTranslate(-tx, -ty);
        return matrix;
    }

    /**
     * Moves the pivot's effect into the translation and zeroes the pivot. Example: w 100, zoom 2,
     * px 50 gives nw 200, so tx drops by 0.5 × 100 = 50; the result is truncated to int.
     */
    public static void pivotToTranslate(){
        float nw = w * mirror*zoom;
        float nh = h * zoom;
        tx = (int) (tx - ((px / w) * (nw - w)));
        ty = (int) (ty - ((py / h) * (nh - h)));
        px = 0;
        py = 0;
    }

    /**
     * Offsets use integer division: with an 854x480 screen and 800x400 content, tx is 27 and ty is
     * 40. The zoom finally stored is 1, and that becomes fullZoom and startZoom.
     */
    public static void center(){
        Camera.px = (float)(screen_w / 2);
        Camera.py = (float)(screen_h / 2);
        Camera.zoom = Math.min(w / (float)screen_w, h / (float)screen_h);
        Camera.deg = 0;
        Camera.tx = (screen_w - w) / 2;
        Camera.ty = (screen_h - h) / 2;
        Camera.zoom = 1;
        Camera.fullZoom = Camera.zoom;
        Camera.startX = Camera.tx;
        Camera.startY = Camera.ty;
        Camera.startZoom = Camera.zoom;
    }

    /**
     * Divides by fullZoom, the inverse of the scale in applyInitialMatrix(Point).
     */
    public static void removeInitialMatrix(Canvas canvas){
        canvas.scale(1 / fullZoom, 1 / fullZoom);
    }

    public static void removeInitialMatrix(Point p){
        Matrix matrix = new Matrix();
        matrix.setScale(1 / fullZoom, 1 / fullZoom);
        float[] xy = new float[]{p.x,p.y};
        matrix.mapPoints(xy);
        p.x = xy[0];
        p.y = xy[1];
    }

    /**
     * getInitialMatrix returns an identity matrix, so this concat leaves the canvas mapping
     * unchanged.
     */
    public static void applyInitialMatrix(Canvas canvas){
        canvas.concat(getInitialMatrix());
    }

    public static void applyInitialMatrix(Point p){
        Matrix matrix = new Matrix();
        matrix.setScale(fullZoom, fullZoom);
        float[] xy = new float[]{p.x,p.y};
        matrix.mapPoints(xy);
        p.x = xy[0];
        p.y = xy[1];
    }

    /**
     * Pops the canvas state, so it must pair with a canvas.save() made by the caller; applyMatrix
     * does not save.
     */
    public static void removeMatrix(Canvas canvas){
        canvas.restore();
    }

    public static void applyMatrix(Point p){
        Matrix matrix = new Matrix();
        matrix.setTranslate(tx, ty);
        matrix.postScale(mirror * zoom, zoom, px, py);
        if(rotate){
            matrix.postRotate(deg, px, py);
        }
        float[] xy = new float[]{p.x,p.y};
        matrix.mapPoints(xy);
        p.x = xy[0];
        p.y = xy[1];
    }

    /**
     * Builds the same forward mapping as applyMatrix(Point), taking points from content space to
     * screen space.
     */
    public static void applyReverseMatrixToTouch(Point p){
        float[] xy = new float[]{p.x,p.y};
        Matrix matrix = new Matrix();
        matrix.setTranslate(tx, ty);
        matrix.postScale(mirror * zoom, zoom, px, py);
        if(rotate){
            matrix.postRotate(deg, px, py);
        }
        matrix.mapPoints(xy);
        p.x = xy[0];
        p.y = xy[1];
    }

    public static void applyMatrixToPoint(Point p){
        float[] xy = new float[]{p.x,p.y};
        getMatrix().mapPoints(xy);
        p.x = xy[0];
        p.y = xy[1];
    }

    /**
     * The "####" pattern rounds to a whole number, so zoom 1.234 shows as 123%. The angle part
     * appears only when rotate is on, and deg % 360 keeps a negative sign.
     */
    public static String getZoomText(){
        DecimalFormat df = new DecimalFormat("####");
        return Strings.get(R.string.zoom) + " " + df.format(zoom * 100) + "%" + (rotate ? "   " + Strings.get(R.string.angle) + " " + df.format(deg % 360) + "\u00B0" : "");
    }

    public static void reset(){
        tx = 0;
        ty = 0;
        px = 0;
        py = 0;
        zoom = 1;
        deg = 0;
    }

    /**
     * sw is the factor that makes the height fill the screen, and sh the one for the width. With
     * an 854x480 screen and 1000x500 content, sw is 0.96 and sh is 0.854. Since h × sw equals 480
     * rather than being less, zoom becomes 0.854, the factor that fits both sides. This overrides
     * the fullZoom of 1 that center set.
     */
    public static void fullscreen(){
        center();
        float sw = (float)screen_h / h;
        float sh = (float)screen_w / w;
        if(sw > sh){
            if(h * sw < screen_h) {
                zoom = sw;
            }else{
                zoom = sh;
            }
        }else{
            if(w * sh < screen_w) {
                zoom = sh;
            }else{
                zoom = sw;
            }
        }
        Camera.deg = 0;
        Camera.fullZoom = zoom;
        PaintManager.create();
        BrushManager.create();
        Symmetry.init();
        mirror = 1;
    }

    /**
     * Interpolates from identity at step 0 to the live translation, zoom and rotation at step 1;
     * zoom 3 at step 0.5 scales by 2. Mirror and the rotate flag are ignored.
     */
    public static Matrix getStepMatrix(float step){
        Matrix matrix = new Matrix();
        matrix.setTranslate(tx * step, ty * step);
        matrix.postScale(1 + (zoom - 1) * step, 1 + (zoom - 1) * step, px, py);
        matrix.postRotate(deg * step, px, py);
        return matrix;
    }

    public static void decayMatrix(){
    }

    public static Matrix getPaddedMatrix(){
        Matrix initialMatrix = new Matrix();
        return initialMatrix;
    }

    /**
     * Both fit factors are multiplied by padding, and the height-based one is kept only if the
     * content width still fits. Example: an 854x480 screen, 1000x500 content and padding 0.9 give
     * ih 0.864; 1000 × 0.864 exceeds 854, so iw 0.769 is used.
     */
    public static Matrix getPaddedMatrix(float padding){
        Matrix initialMatrix = new Matrix();
        float iw = ((float)screen_w / w) * padding;
        float ih = ((float)screen_h / h) * padding;
        initialMatrix.setTranslate((screen_w - w) / 2, (screen_h - h) / 2);
        if(w * ih <= screen_w){
            initialMatrix.postScale(ih, ih, px, py);
        }else{
            initialMatrix.postScale(iw, iw, px, py);
        }
        return initialMatrix;
    }

    public static Matrix getReversePaddedMatrix(){
        Matrix initialMatrix = new Matrix();
        return initialMatrix;
    }

    /**
     * Maps the screen's top-left and bottom-right corners back into content space to give the
     * visible area.
     */
    public static RectF getPreview() {
        Point tl = new Point(0, 0);
        Point br = new Point(screen_w, screen_h);

        Matrix matrix = getReverseMatrix();
        tl.transform(matrix);
        br.transform(matrix);

        return new RectF(tl.x, tl.y, br.x, br.y);
    }

    /**
     * Reciprocal of getGlobalZoom: a global scale of 2 maps the segment to length 400000 and
     * returns 0.5.
     */
    public static float getReverseZoom(){
        Point p1 = new Point(-100000, 0);
        Point p2 = new Point(100000, 0);
        p1.transform(globalMatrix);
        p2.transform(globalMatrix);
        Line ab = new Line(p1, p2);

        Point p = ab.getCenter();
        float ttx = -p.x;
        float tty = -p.y;
        float deg = (float) Math.toDegrees(-ab.getAngle());
        float zoom = 200000 / ab.getLength();

        return zoom;
    }

    /**
     * Bakes the live transform (without mirror) into globalMatrix, Symmetry and GuideLines, and
     * scales the paint width by the same zoom. It then resets the live fields so later drawing
     * does not apply the transform twice.
     */
    public static synchronized void applyMatrixToPaths(boolean redraw){
        Matrix matrix = new Matrix();
        matrix.setTranslate(tx, ty);
        matrix.postScale(zoom, zoom, px, py);
        matrix.postRotate(deg, px, py);

        PaintManager.width *= zoom;

        globalMatrix.postConcat(matrix);

        Symmetry.transform(matrix);

        GuideLines.transform(matrix);

        tx = 0;
        ty = 0;
        zoom = 1;
        deg = 0;
        px = 0;
        py = 0;
    }

    /**
     * Applies only translation and zoom about the current pivot. tx, ty and the pivot are not
     * reset here.
     */
    public static synchronized void applyMatrixToPaths(float newTX, float newTY, float newZoom, boolean redraw){
        Matrix matrix = new Matrix();
        matrix.setTranslate(newTX, newTY);
        matrix.postScale(newZoom, newZoom, px, py);

        globalMatrix.postConcat(matrix);

        Camera.zoom = newZoom;

        Symmetry.transform(matrix);

        GuideLines.transform(matrix);

        Camera.zoom = 1;
    }

    private static Matrix getInitialMatrix() {
        Matrix m = new Matrix();
        return m;
    }

    public static Matrix getReverseInitialMatrix() {
        Matrix m = new Matrix();
        return m;
    }

    // Recovers translation, rotation and zoom of the global matrix from two far-apart points on the x axis
    public static void explode(){
        // A pure global scale of 2 maps the points to ±200000, giving zoom 2 and a center at the
        // origin.
        Point p1 = new Point(-100000, 0);
        Point p2 = new Point(100000, 0);
        p1.transform(globalMatrix);
        p2.transform(globalMatrix);
        Line ab = new Line(p1, p2);
        // The midpoint is where the origin lands, and it also becomes the pivot, so zoom and
        // rotation act around it.
        Point p = ab.getCenter();
        float ntx = p.x;
        float nty = p.y;
        float ndeg = (float)Math.toDegrees(ab.getAngle());
        float nzoom = ab.getLength() / 200000;

        Matrix m = new Matrix();
        m.setScale(1/nzoom, 1/nzoom);

        tx = ntx;
        ty = nty;
        px = ntx;
        py = nty;
        zoom = nzoom;
        deg = ndeg;
    }

    /**
     * Returns the live transform to identity, without touching globalMatrix.
     */
    public static void implode(){
        tx = 0;
        ty = 0;
        px = 0;
        py = 0;
        zoom = 1;
        deg = 0;
    }

    /**
     * Builds the inverse in three steps: translate the origin's image back to (0,0), rotate by the
     * negated angle, then scale by the reciprocal length ratio. This two-point method captures
     * only translation, rotation and uniform scale.
     */
    public static Matrix getReverseGlobalMatrix(){
        Point p1 = new Point(-100000, 0);
        Point p2 = new Point(100000, 0);
        p1.transform(globalMatrix);
        p2.transform(globalMatrix);
        Line ab = new Line(p1, p2);
        Point p = ab.getCenter();
        float ntx = -p.x;
        float nty = -p.y;
        float ndeg = (float)Math.toDegrees(-ab.getAngle());
        float nzoom = 200000 / ab.getLength();

        Matrix m = new Matrix();
        m.setTranslate(ntx, nty);
        m.postRotate(ndeg);
        m.postScale(nzoom, nzoom);

        return m;
    }

    /**
     * Ratio of the mapped segment length to the original 200000.
     */
    public static float getGlobalZoom(){
        if(globalMatrix == null){
            return 1;
        }
        Point p1 = new Point(-100000, 0);
        Point p2 = new Point(100000, 0);
        p1.transform(globalMatrix);
        p2.transform(globalMatrix);
        Line ab = new Line(p1, p2);

        return ab.getLength() / 200000;
    }

    public static float getGlobalRotate(){
        Point p1 = new Point(-100000, 0);
        Point p2 = new Point(100000, 0);
        p1.transform(globalMatrix);
        p2.transform(globalMatrix);
        Line ab = new Line(p1, p2);
        return (float)Math.toDegrees(ab.getAngle());
    }

    /**
     * The negated midpoint is the offset that returns the origin's image to the origin; a global
     * translation of (30,-10) gives -30 here and 10 from getGlobalTY.
     */
    public static float getGlobalTX(){
        Point p1 = new Point(-100000, 0);
        Point p2 = new Point(100000, 0);
        p1.transform(globalMatrix);
        p2.transform(globalMatrix);
        Line ab = new Line(p1, p2);

        Point p = ab.getCenter();
        return -p.x;
    }

    public static float getGlobalTY(){
        Point p1 = new Point(-100000, 0);
        Point p2 = new Point(100000, 0);
        p1.transform(globalMatrix);
        p2.transform(globalMatrix);
        Line ab = new Line(p1, p2);

        Point p = ab.getCenter();
        return -p.y;
    }

    /**
     * Like applyMatrix(PathTracer), but the scale is about the origin, and mirror and the rotate
     * flag are ignored.
     */
    public static Matrix getCurrentReverseMatrix() {
        Matrix matrix = new Matrix();
        matrix.setTranslate(-tx * zoom, -ty * zoom);
        matrix.postScale(1.0f / zoom, 1.0f / zoom);
        matrix.postRotate(-deg, px, py);
        return matrix;
    }

    /**
     * Skips strokes with zero width or height, whose fit factors would divide by zero. Otherwise
     * it centers the stroke's screen-space bounds and zooms, then bakes the result in and resets
     * the live fields like applyMatrixToPaths.
     */
    public static void navigateTo(Stroke stroke){
        RectF bounds = stroke.getBounds();
        if(bounds.width() != 0 && bounds.height() != 0){
            Point p1 = new Point(bounds.left, bounds.top);
            Point p2 = new Point(bounds.right, bounds.top);
            Point p3 = new Point(bounds.right, bounds.bottom);
            Point p4 = new Point(bounds.left, bounds.bottom);

            p1.transform(globalMatrix);
            p2.transform(globalMatrix);
            p3.transform(globalMatrix);
            p4.transform(globalMatrix);

            // Bounds are taken from all four transformed corners.
            bounds = new RectF(
                    Math.min(Math.min(p1.x, p2.x), Math.min(p3.x, p4.x)),
                    Math.min(Math.min(p1.y, p2.y), Math.min(p3.y, p4.y)),
                    Math.max(Math.max(p1.x, p2.x), Math.max(p3.x, p4.x)),
                    Math.max(Math.max(p1.y, p2.y), Math.max(p3.y, p4.y))
            );

            // Integer division of the screen size gives the target center.
            float ntx = (screen_w / 2) - bounds.centerX();
            float nty = (screen_h / 2) - bounds.centerY();
            float w = bounds.width();
            float h = bounds.height();
            float nzoom;
            // Same fit choice as fullscreen, applied to the stroke bounds.
            float hScale = screen_w / w;
            float vScale = screen_h / h;
            float fullZoom = 1;
            if (hScale > vScale) {
                if (h * hScale < screen_h) {
                    fullZoom = hScale;
                } else {
                    fullZoom = vScale;
                }
            } else {
                if (w * vScale < screen_w) {
                    fullZoom = vScale;
                } else {
                    fullZoom = hScale;
                }
            }
            // Half the fit factor, with anything between 1 and 10 set to 1. A 100x50 stroke on an
            // 854x480 screen fits at 8.54, so nzoom 4.27 becomes 1 and the stroke is only
            // centered. A 4000x2000 stroke fits at 0.2135 and gets about 0.107.
            nzoom = fullZoom * 0.5f;
            if(nzoom < 10 && nzoom > 1) nzoom = 1;
            Matrix m = new Matrix();
            m.setTranslate(ntx, nty);
            // Scales about the screen center, which is where the translation moved the bounds'
            // center.
            m.postScale(nzoom, nzoom, screen_w / 2, screen_h / 2);

            PaintManager.width *= nzoom;

            Camera.zoom = nzoom;

            globalMatrix.postConcat(m);

            Symmetry.transform(m);

            GuideLines.transform(m);

            tx = 0;
            ty = 0;
            zoom = 1;
            deg = 0;
            px = 0;
            py = 0;
        }
    }

}
