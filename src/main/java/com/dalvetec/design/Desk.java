/*
 * Sets up the drawing session and paints the canvas each frame. The constructor initializes the
 * static managers (paint, layers, brushes, symmetry, guides, selection, strokes) in a fixed order.
 * draw() composes the layers under the camera, masks the area outside the document bounds when
 * bounds exist, and paints selection, controls and strokes on top. Touch input is forwarded
 * unchanged to FatFinger, and the static reset() returns shared state to a single fresh layer.
 */
package com.dalvetec.design;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.preference.PreferenceManager;

import com.dalvetec.design.brushes.Eraser;
import com.dalvetec.design.brushes.FatFinger;
import com.dalvetec.design.brushes.LazyFinger;
import com.dalvetec.design.brushes.Symmetry;
import com.dalvetec.design.brushes.TangentGuide;
import com.dalvetec.design.views.DesignMainView;
import com.dalvetec.design.views.GridView;

import custom.utils.Line;
import custom.utils.Point;

public class Desk {

    SharedPreferences prefs;
    /**
     * Dark grey fill, the same 0xFF444444 that draw() clears to, painted around the document
     * bounds.
     */
    Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Desk(Context con) {

        prefs = PreferenceManager.getDefaultSharedPreferences(con);

        PaintManager.init(con);

        int bg = 0xFFFFFFFF;
        // Forces full alpha, so the value passed to LayersManager.init is opaque even if bg is
        // changed to a translucent colour.
        bg = Color.argb(255, Color.red(bg), Color.green(bg), Color.blue(bg));
        LayersManager.init(con, bg);
        Pressure.init(1, 50.0f);
        BrushManager.init(con);

        // Centers the symmetry pivot on the camera before Symmetry.init() runs, so init sees these
        // values.
        Symmetry.py = Camera.h / 2;
        Symmetry.px = Camera.w / 2;
        Symmetry.type = 0;
        Symmetry.init();
        Symmetry.draw = true;
        // Angle-symmetry line from the top-right screen corner to the bottom-left one.
        Symmetry.setAngleSymmetry(new Line(Camera.screen_w, 0, 0, Camera.screen_h));
        TangentGuide.init();
        LazyFinger.init();
        FatFinger.init();
        GuideLines.init();
        Selection.init(con);
        StrokeManager.init();
        backPaint.setColor(0xFF444444);
    }

    public void draw(Canvas canvas) {
        if (LayersManager.bounds != null) {
            canvas.drawColor(0xFF444444);
            // With bounds, this save raises the count to 2 and the clip below is set at that
            // level; the later restoreToCount(2) and restoreToCount(1) rely on the canvas arriving
            // with a save count of 1.
            canvas.save();
            Path bounds = new Path();
            Point topLeft = new Point(LayersManager.bounds.left, LayersManager.bounds.top);
            Point bottomRight = new Point(LayersManager.bounds.right, LayersManager.bounds.bottom);
            Point topRight = new Point(LayersManager.bounds.right, LayersManager.bounds.top);
            Point bottomLeft = new Point(LayersManager.bounds.left, LayersManager.bounds.bottom);
            // Corners are mapped through globalMatrix and then the camera matrix; mapping four
            // corners instead of a rect keeps the shape right when the view is mirrored or not
            // axis-aligned.
            Matrix m = Camera.globalMatrix;
            topLeft.transform(m);
            bottomRight.transform(m);
            bottomLeft.transform(m);
            topRight.transform(m);
            m = Camera.getMatrix();
            topLeft.transform(m);
            bottomRight.transform(m);
            bottomLeft.transform(m);
            topRight.transform(m);
            bounds.moveTo(topLeft.x, topLeft.y);
            bounds.lineTo(topRight.x, topRight.y);
            bounds.lineTo(bottomRight.x, bottomRight.y);
            bounds.lineTo(bottomLeft.x, bottomLeft.y);
            bounds.close();
            canvas.clipPath(bounds);
        }
        // When bounds exist this fill is limited by the clip, so only the document area takes the
        // background colour.
        canvas.drawColor(LayersManager.background);
        canvas.save();
        Camera.applyMatrix(canvas);
        LayersManager.draw(canvas);
        // Drops the camera matrix pushed for layer drawing while keeping the first saved level.
        canvas.restoreToCount(2);

        if (LayersManager.bounds != null) {
            Path bounds = new Path();
            // INVERSE_WINDING fills everything outside the bounds quadrilateral.
            bounds.setFillType(Path.FillType.INVERSE_WINDING);
            Point topLeft = new Point(LayersManager.bounds.left, LayersManager.bounds.top);
            Point bottomRight = new Point(LayersManager.bounds.right, LayersManager.bounds.bottom);
            Point topRight = new Point(LayersManager.bounds.right, LayersManager.bounds.top);
            Point bottomLeft = new Point(LayersManager.bounds.left, LayersManager.bounds.bottom);
            Matrix m = Camera.globalMatrix;
            topLeft.transform(m);
            bottomRight.transform(m);
            bottomLeft.transform(m);
            topRight.transform(m);
            m = Camera.getMatrix();
            topLeft.transform(m);
            bottomRight.transform(m);
            bottomLeft.transform(m);
            topRight.transform(m);
            bounds.moveTo(topLeft.x, topLeft.y);
            bounds.lineTo(topRight.x, topRight.y);
            bounds.lineTo(bottomRight.x, bottomRight.y);
            bounds.lineTo(bottomLeft.x, bottomLeft.y);
            bounds.close();
            canvas.drawPath(bounds, backPaint);
        }

        // Applies the camera matrix again, so selection, controls and strokes draw in the same
        // space as the layers.
        Camera.applyMatrix(canvas);

        Selection.draw(canvas);

        StrictManager.drawControls(canvas);
        StrokeManager.draw(canvas);

        // Returns the canvas to its state before draw(), removing both matrices and any clip.
        canvas.restoreToCount(1);
    }

    /**
     * Single- and multi-touch events pass straight to FatFinger with no transformation.
     */
    public void onDown(float x, float y) {
        FatFinger.onDown(x, y);
    }

    public void onMove(float x, float y) {
        FatFinger.onMove(x, y);
    }

    public void onUp() {
        FatFinger.onUp();
    }

    public void onMultiDown(float x, float y, float x2, float y2) {
        FatFinger.onMultiDown(x, y, x2, y2);
    }

    public void onMultiMove(float x, float y, float x2, float y2) {
        FatFinger.onMultiMove(x, y, x2, y2);
    }

    public void onMultiUp() {
        FatFinger.onMultiUp();
    }

    /**
     * Restores new-document state: brush scale 1, rebuilt paint, brush and symmetry, cleared
     * clips, eraser softness 0, and grid and snap off.
     */
    public static void reset() {
        BrushManager.sizeMul = 1;
        // PaintManager.create runs before BrushManager.create and Symmetry.init, the same order
        // Eyedropper.onUp uses after a colour change.
        PaintManager.create();
        BrushManager.create();
        Symmetry.init();
        ClipManager.clear();
        LayersManager.selected = 0;
        LayersManager.layers.clear();
        // The list is left with exactly one Layer, built with 0 and selected as index 0, while id
        // is set to 1.
        LayersManager.layers.add(new Layer(0));
        LayersManager.id = 1;
        LayersManager.redraw();
        Eraser.softness = 0;
        Camera.doubleTapped = false;
        GridView.grid = false;
        GridView.snap = false;
        DesignMainView.redraw();
    }
}
