/*
 * Edits the control points of the paths held by a fixed list of strokes. A touch picks the nearest
 * movable point on any of those paths, or cuts a path near the touch to make one, and dragging
 * moves that point and rebuilds its path. A tap that stays on a point shows point operations for
 * it through shared StrictLine state. The next gesture can then press a delete button below the
 * point, or a convert button above it that switches the point between an angle and a curve with
 * handles. onDown clears the camera-transformed strokes from StrictManager and onUp re-adds them,
 * so edits work on the world-space paths.
 */
package com.dalvetec.design.brushes;

import android.graphics.Canvas;

import com.dalvetec.design.Attributes;
import com.dalvetec.design.Camera;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.PathTracer;
import com.dalvetec.design.Selection;
import com.dalvetec.design.StrictManager;
import com.dalvetec.design.Stroke;

import custom.utils.Debugger;
import custom.utils.Line;
import custom.utils.Point;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class PathEditor extends Brush {

    /**
     * One path per stroke, taken from each stroke's attributes in the constructor; every hit test
     * and draw in this brush works on these.
     */
    private List<PathTracer> paths = new LinkedList<PathTracer>();

    /**
     * Point being dragged in the current gesture, with the path that owns it and its index among
     * that path's movable points; the index is -1 and the point null when the touch hit nothing.
     */
    private Point adjust;
    private PathTracer adjustPath;
    private int adjustIndex;
    /**
     * Point whose operations are shown. It outlives the gesture so the next touch can hit its
     * delete or convert button; focusIndex is the index convertToCurve returned for it, or -1.
     */
    private Point focus;
    private int focusIndex;
    /**
     * 0 while the converted point is an angle and 1 once dragging has made it a curve; onMove
     * switches between them as the finger leaves or re-enters the 40/zoom circle around focus.
     */
    private int convertState;
    private boolean convertPressed;
    private boolean delPressed;
    /**
     * Whether point operations were visible when this gesture began. onDown hides them at once, so
     * onUp needs this to tell that a tap on the focused point should dismiss them.
     */
    private boolean opsShown;

    /**
     * The strokes passed in, kept so onUp can re-add their camera-transformed forms to
     * StrictManager and copy can build another editor on the same list.
     */
    private List<Stroke> strokes = new LinkedList<Stroke>();

    /**
     * True while the touch began on an existing movable point and the finger has not yet left its
     * 40/zoom circle; onUp treats such a gesture as a tap.
     */
    private boolean inPoint;

    private float downX;
    private float downY;

    /**
     * Sets brush type 42, collects each stroke's path and registers the camera-transformed stroke
     * with StrictManager.
     */
    public PathEditor(List<Stroke> path){
        type = 42;
        paths.clear();
        strokes = path;
        for(Stroke s : path){
            paths.add(s.attributes.path);

            Stroke temp = s;
            temp = Camera.applyMatrixToStroke(temp, true);
            StrictManager.add(temp);
        }
    }

    @Override
    public void onDown(float x1, float y1) {
        // Be sure to factor out global scaling
        Point xy = new Point(x1, y1);
        // The touch arrives in screen coordinates; the reverse camera matrix maps it into the
        // paths' world space, so every distance below is in world units and each threshold is
        // divided by zoom.
        xy.transform(Camera.getReverseMatrix());
        x1 = xy.x;
        y1 = xy.y;

        inPoint = false;
        // The strokes leave StrictManager for the gesture and onUp adds them back after the edits.
        StrictManager.clear();
        prevX = x1;
        prevY = y1;
        downX = x1;
        downY = y1;

        // With operations shown, the touch is first tested against the two buttons, each a 40/zoom
        // circle; convert counts only when the point is convertable. Returning early keeps adjust,
        // adjustPath and showPointOps from the previous gesture, which onMove and onUp rely on.
        if(StrictLine.showPointOps && focus != null){
            Point delPos = getDeletePosition(focus.x, focus.y);
            Point convertPos = getConvertPosition(focus.x, focus.y);

            Debugger.print("delDist = " + dist(delPos.x, delPos.y, x1, y1));

            if(dist(delPos.x, delPos.y, x1, y1) < 40 / Camera.getGlobalZoom()){
                Debugger.print("DELETE PRESSED");
                delPressed = true;
                convertPressed = false;
                return;
            } else if(StrictLine.convertable && dist(convertPos.x, convertPos.y, x1, y1) < 40 / Camera.getGlobalZoom()){
                Debugger.print("CONVERT PRESSED");
                // Pressing convert makes the point an angle first; with convertState 0, onMove
                // turns it into a curve only after the finger leaves the 40/zoom circle around
                // focus.
                path.convertToAngle(focus);

                convertState = 0;
                convertPressed = true;
                delPressed = false;
                focusIndex = -1;
                StrictLine.showPointOps = false;
                return;
            } else {
                delPressed = false;
                convertPressed = false;
            }
        }

        // A touch that misses the buttons hides the operations for this gesture, but focus is kept
        // so onUp can recognise a repeat tap on it.
        opsShown = StrictLine.showPointOps;
        StrictLine.showPointOps = false;
        adjust = null;
        adjustPath = null;
        // The nearest movable point within 40/zoom over all paths wins; at zoom 2 a point must be
        // closer than 20 world units, and ties keep the earlier point because the test is strict.
        float minDist = 40 / Camera.getGlobalZoom();
        adjustIndex = -1;
        for(PathTracer path : paths){
            List<Point> pts = path.getMoveablePoints();

            float dist;

            //sets the specific segment to eventually be moved
            for (int i = 0; i < pts.size(); i++) {
                Point p = pts.get(i);
                dist = dist(p.x, p.y, x1, y1);
                if (dist < minDist) {
                    minDist = dist;
                    adjust = p;
                    adjustIndex = i;
                    adjustPath = path;
                }
            }
        }

        if (adjust == null){
            // No control point hit: try to cut a path near the touch and pick the new point
            minDist = 20 / Camera.getGlobalZoom();
            Point closest = null;
            PathTracer closestPath = null;

            Point xy1 = new Point(x1, y1);
            for(PathTracer path : paths){
                Point p = path.getClosestPoint(xy1, 5);
                if(p != null && dist(p.x, p.y, x1, y1) < minDist){
                    minDist = dist(p.x, p.y, x1, y1);
                    closestPath = path;
                    closest = p;
                }
            }

            if(closestPath != null){
                // Cutting inserts a point at that spot; the same 40/zoom search on that path then
                // picks the nearest movable point, the new one if it is closest, and inPoint stays
                // false so dragging starts at once.
                closestPath.cut(closest, true);

                List<Point> pts = closestPath.getMoveablePoints();
                minDist = 40 / Camera.getGlobalZoom();
                adjustIndex = -1;
                for (int i = 0; i < pts.size(); i++) {
                    Point p = pts.get(i);
                    float dist = dist(p.x, p.y, x1, y1);
                    if (dist < minDist) {
                        minDist = dist;
                        adjust = p;
                        adjustIndex = i;
                        adjustPath = closestPath;
                    }
                }
            }

        } else {
            // Touch began on an existing point: movement is held back until the finger leaves its
            // 40/zoom circle, so a tap does not nudge the point.
            inPoint = true;
        }

    }

    /**
     * cos(-PI/2) is 0 and sin(-PI/2) is -1, so the convert button sits 60/zoom units in -y from
     * the point; at zoom 2 that is 30 world units, a fixed 60 units on screen.
     */
    private Point getConvertPosition(float xx, float yy){
        float spread = 60.0f;
        double dir = -(Math.PI/2);
        return new Point((float) (xx + ((1 / Camera.getGlobalZoom()) * (spread) * Math.cos(dir))),
                (float) (yy + ((1 / Camera.getGlobalZoom()) * (spread) * Math.sin(dir))));
    }

    /**
     * Delete button, mirrored: 60/zoom units in +y from the point.
     */
    private Point getDeletePosition(float xx, float yy){
        float spread = 60.0f;
        double dir = Math.PI/2;
        return new Point((float) (xx + ((1 / Camera.getGlobalZoom()) * (spread) * Math.cos(dir))),
                (float) (yy + ((1 / Camera.getGlobalZoom()) * (spread) * Math.sin(dir))));
    }

    private static float dist(float x1, float y1, float x2, float y2){
        return (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    @Override
    public void onMove(float x1, float y1) {
        // Be sure to factor out global scaling
        Point xy = new Point(x1, y1);
        xy.transform(Camera.getReverseMatrix());
        x1 = xy.x;
        y1 = xy.y;

        // With convertPressed or a delete press, onDown returned early, so adjust and adjustPath
        // here are still those from the tap that focused the point.
        if (adjust != null && adjustPath != null) {

            PathTracer path = adjustPath;

            boolean adjusted = false;

            if(focus != null) {

                if (convertPressed) {

                    // Back inside the circle after becoming a curve: revert to an angle and reset
                    // the state, so leaving again makes a fresh curve.
                    if (convertState == 1 && dist(x1, y1, focus.x, focus.y) < 40 / Camera.getGlobalZoom()) {
                        path.convertToAngle(focus);
                        focusIndex = -1;
                        convertState = 0;
                        return;
                    }


                    // First exit from the circle turns the point into a curve; the returned index
                    // puts its handles at focusIndex+1 and focusIndex-1 among the movable points.
                    if (convertState == 0 && dist(x1, y1, focus.x, focus.y) >= 40 / Camera.getGlobalZoom()) {
                        focusIndex = path.convertToCurve(focus);
                        convertState = 1;
                    }


                    if (focusIndex != -1 && convertState == 1) {
                        // The following handle tracks the finger. The preceding one goes 2*mag
                        // along the angle of the line from that handle to focus; if that angle
                        // points toward focus it lands mirrored through focus, e.g. handle (10,0)
                        // and focus (0,0) give (-10,0). With only the preceding handle, it takes
                        // the finger position.
                        Point[] adjacent = new Point[]{path.getMoveablePoint(focusIndex + 1), path.getMoveablePoint(focusIndex - 1)};

                        if (adjacent[0] != null) {
                            adjacent[0].x = x1;
                            adjacent[0].y = y1;
                        }

                        if (adjacent[1] != null) {
                            if (adjacent[0] == null) {
                                adjacent[1].x = x1;
                                adjacent[1].y = y1;
                            } else {
                                Line af = new Line(adjacent[0], focus);
                                float angle = af.getAngle();
                                float mag = af.getLength();

                                adjacent[1].x = (float) (adjacent[0].x + (2 * mag) * Math.cos(angle));
                                adjacent[1].y = (float) (adjacent[0].y + (2 * mag) * Math.sin(angle));
                            }
                        }

                        path.reconstruct();
                    }

                    // A convert gesture never moves the point itself.
                    return;
                } else if (StrictLine.showPointOps) {
                    // While operations are shown, dragging only updates whether the finger is over
                    // the delete button, found with StrictLine's position helper; onUp deletes
                    // only if the finger lifts there.
                    Point delPos = StrictLine.getDeletePosition(focus.x, focus.y);
                    if (dist(delPos.x, delPos.y, x1, y1) < 40 / Camera.getGlobalZoom()) {
                        delPressed = true;
                        convertPressed = false;
                        return;
                    }

                    delPressed = false;
                    return;
                }
            }

            if(adjust != null){

                // Once the finger leaves the circle, inPoint stays false for the rest of the
                // gesture, so onUp no longer treats it as a tap.
                if(inPoint){
                    float dist = dist(adjust.x, adjust.y, x1, y1);
                    if(dist > (40/Camera.getGlobalZoom())){
                        inPoint = false;
                    } else {
                        return;
                    }
                }

                if (!adjusted) {
                    Point p1 = path.getMoveablePoint(adjustIndex - 2);
                    Point p2 = path.getMoveablePoint(adjustIndex - 1);
                    Point p3 = path.getMoveablePoint(adjustIndex + 1);
                    Point p4 = path.getMoveablePoint(adjustIndex + 2);
                    Line af = null;
                    if (p1 != null && p2 != null) {
                        af = new Line(p1, p2);
                    }
                    Line fb = null;
                    if (p3 != null && p4 != null) {
                        fb = new Line(p3, p4);
                    }

                    Point xy2 = new Point(x1, y1);

                    // Truncates the coordinates toward zero to whole world units, e.g. 12.7
                    // becomes 12 and -3.4 becomes -3.
                    x1 = (int) xy2.x;
                    y1 = (int) xy2.y;
                }

                adjust.x = x1;
                adjust.y = y1;
                // Rebuild the path, then fetch the point at the same index again so later moves
                // act on the point the rebuilt path holds.
                path.reconstruct();

                adjust = path.getMoveablePoint(adjustIndex);


                // Dragging one end exactly onto the other closes the path and moving it off
                // reopens it; the test needs exactly equal coordinates.
                Point start = path.getStartPoint();
                Point end = path.getEndPoint(false);

                if (start.x == end.x && start.y == end.y) {
                    if (!path.isClosed()) {
                        path.close();
                        Debugger.print("Close");
                    }
                } else {
                    if (path.isClosed()) {
                        path.unClose();
                        Debugger.print("UnClose");
                    }
                }
            }
        }
    }

    @Override
    public Stroke onUp() {

        // A tap on a point. Tapping the focused point while its operations showed hides them;
        // otherwise the point becomes the focus, its screen position goes to StrictLine.focusPoint
        // and convertable records whether it can be switched.
        if(inPoint){
            if(opsShown && focus == adjust){
                StrictLine.showPointOps = false;
                StrictLine.focusPoint = null;
                focus = null;
            } else {
                if(StrictLine.showPointOps){
                    StrictLine.showPointOps = true;
                    focus = adjust;
                    Point xy1 = new Point(adjust.x, adjust.y);
                    xy1.transform(Camera.globalMatrix);
                    StrictLine.focusPoint = xy1;
                    StrictLine.convertable = adjustPath.isConvertable(focus);
                } else {
                    StrictLine.showPointOps = true;
                    focus = adjust;
                    Point xy1 = new Point(adjust.x, adjust.y);
                    xy1.transform(Camera.globalMatrix);
                    StrictLine.focusPoint = xy1;
                    StrictLine.convertable = adjustPath.isConvertable(focus);
                }
            }
        } else {
            // A convert gesture ends by hiding the operations, whatever state the point was left
            // in.
            if(convertPressed){
                convertPressed = false;
                StrictLine.showPointOps = false;
                StrictLine.focusPoint = null;
                focus = null;
            } else {
                if(StrictLine.showPointOps){
                    Debugger.print("delpressed");

                    // Deletes only if the finger lifted over the delete button; adjustPath still
                    // names the path of the tap that set focus, because onDown returned before
                    // clearing it.
                    if(delPressed){
                        adjustPath.delete(focus);
                        delPressed = false;
                        StrictLine.showPointOps = false;
                        StrictLine.focusPoint = null;
                        focus = null;
                    }
                }
            }
        }

        // Each gesture ends by rebuilding the selection paths and re-adding the camera-transformed
        // strokes that onDown removed from StrictManager.
        Selection.createAllPaths();

        //apply the matrices again
        for (Stroke s : strokes) {
            Stroke stroke = s;
            stroke = Camera.applyMatrixToStroke(stroke, true);
            //add the transformed path back into the strict manager
            StrictManager.add(stroke);
        }
        LayersManager.redraw();

        return null;
    }

    /**
     * Two-finger gestures go to Hand and leave the edit state untouched.
     */
    @Override
    public void onMultiDown(float x1, float y1, float x2, float y2) {
        Hand.onMultiDown(x1, y1, x2, y2);
    }

    @Override
    public void onMultiMove(float x1, float y1, float x2, float y2) {
        Hand.onMultiMove(x1, y1, x2, y2);
    }

    @Override
    public void onMultiUp() {
        Hand.onMultiUp();
    }

    @Override
    public void draw(Canvas g) {

        // Draws each skeleton in screen space through a new PathTracer set from the path and then
        // transformed by the global camera matrix.
        for(PathTracer p : paths){
            PathTracer pt = new PathTracer();
            pt.set(p);
            pt.transform(Camera.globalMatrix);
            pt.drawSkeleton(g);
        }
    }

    @Override
    public void redraw(Canvas g, Attributes a) {

    }

    @Override
    public Brush copy() {
        // The copy edits the same stroke list and registers those strokes with StrictManager
        // again.
        return new PathEditor(strokes);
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
