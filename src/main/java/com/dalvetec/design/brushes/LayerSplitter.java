/*
 * Turns a vertical drag into a split point for the selected layers: the screen band from one
 * eighth to seven eighths of the height is cut into equal slots, one per gap between paths, and
 * the slot under the finger is previewed on each change and applied on release.
 */
package com.dalvetec.design.brushes;

import com.dalvetec.design.Camera;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.views.DesignMainView;

public class LayerSplitter {

    static int offset, prevOffset;

    public static void onDown(float x, float y){
        int numberOfPaths = LayersManager.getNumberOfPaths();

        // Needs at least two paths. Example: screen_h 800 and five paths give interval 150; y 400
        // gives temp 300 and offset 3, and the clamps keep offset from 1 to 4.
        int interval = (Camera.screen_h * 3/4) / (numberOfPaths - 1);
        float temp = y - Camera.screen_h / 8;

        if(temp <= 0){
            temp = 1;
        } else if(temp >= Camera.screen_h * 3/4){
            temp = Camera.screen_h * 3/4 - 1;
        }
        offset = (int) ((temp / interval) + 1);

        LayersManager.redrawOffset(offset);

        prevOffset = offset;
    }

    public static void onMove(float x, float y){
        int numberOfPaths = LayersManager.getNumberOfPaths();

        int interval = (Camera.screen_h * 3/4) / (numberOfPaths - 1);
        float temp = y - Camera.screen_h / 8;

        if(temp <= 0){
            temp = 1;
        } else if(temp >= Camera.screen_h * 3/4){
            temp = Camera.screen_h * 3/4 - 1;
        }
        offset = (int) ((temp / interval) + 1);

        if(offset != prevOffset){
            LayersManager.redrawOffset(offset);
        }

        prevOffset = offset;
    }

    public static synchronized void onUp(){
        LayersManager.splitSelected(offset);
        DesignMainView.split = false;
        prevOffset = 0;
    }

    public static void onMultiDown(float x1, float y1, float x2, float y2){}

    public static void onMultiMove(float x1, float y1, float x2, float y2){}

    public static void onMultiUp(){}
}
