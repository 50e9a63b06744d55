/*
 * Acts as a cutting brush: an inner FreePoly traces an outline that is registered as the only
 * temporary clip on each touch event, and on release the outline becomes a stroke whose redraw
 * clears pixels. Two-finger gestures go to Hand instead of cutting. Strokes are saved as a -3
 * marker, softness, path and the stored brush's own output.
 */
package com.dalvetec.design.brushes;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;

import com.dalvetec.design.Attributes;
import com.dalvetec.design.BrushManager;
import com.dalvetec.design.ClipManager;
import com.dalvetec.design.PathTracer;
import com.dalvetec.design.Stroke;
import com.dalvetec.design.StyleManager;
import com.dalvetec.design.views.StrokePreview;

import java.io.BufferedWriter;
import java.io.IOException;

public class Knife extends Brush {

    /**
     * Shared by every Knife; its value at release is copied into each new stroke's attributes.
     */
    public static int softness;

    /**
     * Touch-down point, used by onUp to shift the path by the distance from start to last move.
     */
    float downX, downY;

    /**
     * Does the tracing; the constructor ignores its argument and always builds this from the mock
     * knife style.
     */
    private Brush simple;

    public Knife(Brush brush){
        type = -1;
        simple = new FreePoly(StyleManager.getMockKnifeStyle(), smooth, true);
    }

    public void onDown(float x, float y) {
        destroy();
        prevX = x;
        prevY = y;

        downX = x;
        downY = y;

        // Temps are cleared before and re-added after each forwarded event, so only the current
        // outline stays registered.
        ClipManager.clearTemps();

        simple.onDown(x, y);
        ClipManager.addTemp(simple.path);

        draw = true;
    }

    public void onMove(float x, float y) {
        ClipManager.clearTemps();

        simple.onMove(x, y);
        ClipManager.addTemp(simple.path);

        prevX = x;
        prevY = y;
    }

    public Stroke onUp() {
        ClipManager.clearTemps();

        // When the inner FreePoly returns null, no cut is made and its path is left registered as
        // a temp clip.
        Stroke stroke = getStroke();

        if(stroke != null) {
            stroke.brush = copy();
            stroke.attributes.softness = softness;
            // Replay uses an erase-style Simple brush, not the traced FreePoly.
            stroke.attributes.brush = new Simple(StyleManager.getEraseStyle(), true);

            if(stroke.brush.type == 6) {
                stroke.attributes.brush = new Simple(StyleManager.getEraseStyle(), true);
            }
            else if(stroke.brush.type == 8 && BrushManager.anchor == 1){
                stroke.attributes.path.translate(downX - prevX, downY - prevY);
            }

            stroke.attributes.style = StyleManager.getKnifeStyle();
        } else {
            ClipManager.addTemp(simple.path);
        }

        draw = false;

        return stroke;
    }

    public void onMultiDown(float x1, float y1, float x2, float y2) {
        Hand.onMultiDown(x1, y1, x2, y2);
    }

    public void onMultiMove(float x1, float y1, float x2, float y2) {
        Hand.onMultiMove(x1, y1, x2, y2);
    }

    public void onMultiUp() {
        Hand.onMultiUp();
        draw = true;
    }

    public void draw(Canvas canvas){
        canvas.save();
        simple.draw(canvas);
        canvas.restore();
    }

    public void redraw(Canvas canvas, Attributes attributes){
        Brush brush = attributes.brush;
        // Forcing CLEAR onto the stored style makes the delegated redraw erase what it covers; the
        // clip is popped afterwards.
        attributes.style.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        brush.redraw(canvas, attributes);
        ClipManager.popClip();
    }

    public void drawCursor(Canvas canvas, float x, float y){}

    public Brush copy(){
        Brush copy = new Knife(new FreePoly(StyleManager.style, true, true));
        return copy;
    }
    public void destroy(){}

    public Stroke getStroke(){
        return simple.onUp();
    }

    public void setupDialog(View v, StrokePreview preview) {
        return;
    }

    public String toString() {
        return "-1";
    }


    public void createFromString(String string) {
        // Expects softness and path text split by 'a'; a missing part throws
        // ArrayIndexOutOfBoundsException, a non-number NumberFormatException.
        String[] contents = string.split("a");
        attributes.softness = Integer.parseInt(contents[0]);

        path = PathTracer.createPathFromString(contents[1]);
        attributes.path.set(path);
    }

    public void save(BufferedWriter buf, Attributes attrs) throws IOException {
        // Order must match createFromString: softness, 'a', path; the stored brush follows after
        // 's'.
        buf.write(Integer.toString(-3));//0
        buf.write("b");
        buf.write(Integer.toString(attrs.softness));//1
        buf.write("a");
        attrs.path.save(buf);//2
        buf.write("s");
        attrs.brush.save(buf, attrs);
    }

    @Override
    public void transform(Matrix m) {
        simple.transform(m);
    }

}
