/*
 * Translates hardware volume keys and touch gestures into editor actions. A volume press posts a
 * fixed message code to Container.handler, chosen by the configured volume mode, and the handler
 * carries out the action. apply() attaches long-press and double-tap listeners to a GestureView;
 * these route into handleGestureEvent using the gesture modes held on DesignMainView. Both gesture
 * actions reset FatFinger and the temp layer before changing the camera and redrawing.
 */
package com.dalvetec.design;

import android.view.MotionEvent;

import com.dalvetec.design.brushes.FatFinger;
import com.dalvetec.design.views.DesignMainView;
import com.dalvetec.infinitestudio.MainControls;
import com.dalvetec.infinitestudio.sketchbook.GestureView;

public class DesignMainControls extends MainControls {
    /**
     * Option values for what a finger touch does; no method in this class reads them.
     */
    public static final int FINGER_NONE = 0;
    public static final int FINGER_MOVE = 1;
    public static final int FINGER_ERASE = 2;
    public static final int FINGER_PICKER = 3;
    public static final int FINGER_TRANSLATE = 4;
    public static final int FINGER_DISABLE = 5;

    public static final int STYLUS_1_NONE = 0;
    public static final int STYLUS_1_MENUS = 1;

    public static final int STYLUS_2_NONE = 0;
    public static final int STYLUS_2_COLORS = 1;

    /**
     * Modes matched by handleVolumeDown and handleVolumeUp.
     */
    public static final int VOLUME_NONE = 0;
    public static final int VOLUME_UNDO = 1;
    public static final int VOLUME_LAYERS = 2;
    public static final int VOLUME_SIZE = 3;
    public static final int VOLUME_OPACITY = 4;

    /**
     * Modes matched by handleGestureEvent; only GESTURE_FIT and GESTURE_FLIP do anything there,
     * and the others are ignored.
     */
    public static final int GESTURE_NONE = 0;
    public static final int GESTURE_FIT = 1;
    public static final int GESTURE_FLIP = 2;
    public static final int GESTURE_EDIT = 3;

    /**
     * Each volume mode posts one fixed message code to Container.handler. VOLUME_NONE and unknown
     * values post nothing. Codes come in down/up pairs with handleVolumeUp: 51/56 (the editor's
     * undo and redo), 515/514, 511/510 and 513/512.
     */
    @Override
    public void handleVolumeDown(int value) {
        switch (value) {
            case VOLUME_UNDO:
                Container.handler.sendEmptyMessage(51);
                break;
            case VOLUME_LAYERS:
                Container.handler.sendEmptyMessage(515);
                break;
            case VOLUME_SIZE:
                Container.handler.sendEmptyMessage(511);
                break;
            case VOLUME_OPACITY:
                Container.handler.sendEmptyMessage(513);
                break;
        }
    }

    /**
     * Posts the partner of the code that handleVolumeDown posts for the same mode, so the two keys
     * act as opposite directions.
     */
    @Override
    public void handleVolumeUp(int volume) {
        switch (volume) {
            case VOLUME_UNDO:
                Container.handler.sendEmptyMessage(56);
                break;
            case VOLUME_LAYERS:
                Container.handler.sendEmptyMessage(514);
                break;
            case VOLUME_SIZE:
                Container.handler.sendEmptyMessage(510);
                break;
            case VOLUME_OPACITY:
                Container.handler.sendEmptyMessage(512);
                break;
        }
    }

    @Override
    public void apply(GestureView gestureView) {
        // The listener reads DesignMainView.longPressMode when the press happens, so a later mode
        // change takes effect without calling apply again.
        gestureView.setOnLongpressListener(new GestureView.OnLongpressListener() {
            @Override
            public void longpress(MotionEvent event) {
                handleGestureEvent(DesignMainView.longPressMode);
            }
        });
        gestureView.setOnDoubleTapListener(new GestureView.OnDoubleTapListener() {
            @Override
            public void doubleTap(MotionEvent event) {
                handleGestureEvent(DesignMainView.doubleTapMode);
            }
        });
    }

    @Override
    protected void handleGestureEvent(int event) {
        switch (event) {
            case GESTURE_FIT:
                // Both cases reset FatFinger and fill the temp bitmap with transparent 0 first, so
                // anything held there is dropped rather than shown under the new camera.
                FatFinger.destroy();
                LayersManager.temp.eraseColor(0);
                Camera.fullscreen();
                DesignMainView.redraw();
                break;
            case GESTURE_FLIP:
                FatFinger.destroy();
                LayersManager.temp.eraseColor(0);
                // Multiplying by -1 toggles the sign, so two flips restore the original
                // orientation.
                Camera.mirror *= -1;
                DesignMainView.redraw();
                break;
        }
    }
}
