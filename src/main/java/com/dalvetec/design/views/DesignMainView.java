/*
 * Runs the drawing surface. Every touch goes first to a gesture detector. Finger double taps and
 * long presses can fit the view, mirror all layers, or start editing. All other input goes to
 * handleTouchEvent, which sends down, move, up and two-finger events to one tool. The tool is
 * picked first by the static flags fill, eyedropper and transformStrokes, and then by the static
 * mode. onDraw draws the desk and the overlay of the current mode. The static touch flag blocks
 * all input until the first onDraw has created the desk, or until surfaceCreated or
 * dismissProgress sets it. Results go back to the rest of the app as numbered messages on
 * Container.handler.
 */
package com.dalvetec.design.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.dalvetec.design.BrushManager;
import com.dalvetec.design.Camera;
import com.dalvetec.design.Container;
import com.dalvetec.design.Desk;
import com.dalvetec.design.Eyedropper;
import com.dalvetec.design.GuideLines;
import com.dalvetec.design.ImageManager;
import com.dalvetec.design.Layer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.Pointer;
import com.dalvetec.design.Pressure;
import com.dalvetec.design.TextManager;
import com.dalvetec.design.brushes.Eraser;
import com.dalvetec.design.brushes.FatFinger;
import com.dalvetec.design.brushes.Hand;
import com.dalvetec.design.brushes.LayerSplitter;
import com.dalvetec.design.brushes.MultiSelector;
import com.dalvetec.design.brushes.ObjectMover;
import com.dalvetec.design.brushes.PaintBucket;
import com.dalvetec.design.brushes.PathTransformer;
import com.dalvetec.design.brushes.PerceptionTransformer;
import com.dalvetec.design.brushes.Symmetry;
import com.dalvetec.design.brushes.Transformer;

import custom.utils.Debugger;
import custom.utils.Point;

public class DesignMainView extends View implements GestureDetector.OnGestureListener,
	    GestureDetector.OnDoubleTapListener {

    /**
     * These flags are shared with other classes. transformStrokes sends input to PathTransformer
     * before the mode switch is even checked. split and transform choose LayerSplitter or
     * Transformer, in that order, only while mode is MODE_LAYERS. changeMode clears both whenever
     * another mode is chosen.
     */
    public static boolean transformStrokes, transform, split = false;
    
    /**
     * Both flags take precedence over mode in handleTouchEvent. eyedropper is cleared again on
     * ACTION_UP, so the picker lasts for a single stroke. fill is not cleared anywhere in this
     * class.
     */
    public static boolean eyedropper, fill;

    /**
     * mode holds one of these codes. MODE_ERASE is also entered for the length of a single stroke
     * by eraserDown, and eraserUp or eraserCancel set mode back to MODE_DRAW.
     */
    public static final int MODE_ERASE = -1;
    public static final int MODE_DRAW = 0;
    public static final int MODE_HAND = 1;
    public static final int MODE_LAYERS = 2;
    public static final int MODE_IMAGE = 3;
    public static final int MODE_PERCEPTION = 4;
    public static final int MODE_TEXT = 5;
    public static final int MODE_SHAPE = 6;
    public static final int MODE_EDIT = 7;

    /**
     * onDraw and handleTouchEvent read this value. It is written by changeMode, by the edit
     * branches of onDoubleTap and onLongPress, and by the eraser helpers.
     */
    public static int mode = MODE_DRAW;

    /**
     * The hover listener sets this on the event where the secondary button is first pressed. It is
     * cleared on the next hover event that carries no new press, and that same event may send
     * message 50.
     */
    public static boolean button1Pressed= false;
    /**
     * This follows whether the tertiary button is held. At ACTION_DOWN it is copied into
     * altPressed, which routes the whole stroke through the alt helpers.
     */
    public static boolean button2Pressed= false;
    public static boolean hovering = false;

    public static final int META_FINGER= 0;
    public static final int META_PEN = 1;
    public static final int META_ERASER = 2;

    /**
     * Both flags are fixed at ACTION_DOWN from the tool type of the first pointer. Every later
     * move and the final up of that stroke follow them, and the next ACTION_DOWN resets them.
     */
    private boolean usingFinger;
    private boolean usingEraser;

    /**
     * The value comes from PREF_FINGER_MODE and decides what a finger touch does in MODE_DRAW,
     * MODE_EDIT and MODE_SHAPE. FINGER_DISABLE has no branch in the finger helpers, so such a
     * touch reaches no tool.
     */
    public static int fingerMode = 0;
    public static final int FINGER_NONE = 0;
    public static final int FINGER_MOVE = 1;
    public static final int FINGER_ERASE = 2;
    public static final int FINGER_PICKER = 3;
    public static final int FINGER_TRANSLATE = 4;
    public static final int FINGER_DISABLE = 5;

    /**
     * updateFromPreferences loads this with VOLUME_LAYERS as the default. This class only writes
     * it.
     */
    public static int volumeMode = 0;
    public static final int VOLUME_NONE = 0;
    public static final int VOLUME_UNDO = 1;
    public static final int VOLUME_LAYERS = 2;
    public static final int VOLUME_SIZE = 3;
    public static final int VOLUME_OPACITY = 4;

    public static int expressKeysMode= 0;

    /**
     * Chooses the behaviour of the alt helpers and whether a secondary-button press while hovering
     * sends message 50.
     */
    public static int stylusButton1 = 0;
    public static final int STYLUS_1_NONE = 0;
    public static final int STYLUS_1_MENUS = 1;

    /**
     * With STYLUS_2_COLORS, releasing the tertiary button while the stylus hovers sends message
     * 98.
     */
    public static int stylusButton2= 0;
    public static final int STYLUS_2_NONE = 0;
    public static final int STYLUS_2_COLORS = 1;

    /**
     * Chooses what onDoubleTap does for finger touches. updateFromPreferences does not set it.
     */
    public static int doubleTapMode = 0;
    public static final int DOUBLE_TAP_NONE = 0;
    public static final int DOUBLE_TAP_FIT = 1;
    public static final int DOUBLE_TAP_FLIP = 2;
    public static final int DOUBLE_TAP_EDIT = 3;

    /**
     * Chooses what onLongPress does for finger touches. The value is loaded from
     * PREF_LONGPRESS_MODE.
     */
    public static int longPressMode = 0;
    public static final int LONGPRESS_NONE = 0;
    public static final int LONGPRESS_FIT = 1;
    public static final int LONGPRESS_FLIP = 2;
    public static final int LONGPRESS_EDIT = 3;

    /**
     * Holds the button state of the previous hover or touch event. Both streams update it, so a
     * press is reported only once across them. For example, with old 0 and new BUTTON_SECONDARY,
     * actionButton is BUTTON_SECONDARY; the next event with the same state gives 0.
     */
    private int oldButtonState; //api 14

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // A temporary Pointer is filled from the first pointer only to learn the tool type. Stylus
        // double taps do nothing.
        Pointer pointer = new Pointer(0);
        pointer.update(e, 0);
        if(pointer.isFinger()) {
            Point point;
            switch(doubleTapMode) {
                case DOUBLE_TAP_FIT:
                    FatFinger.destroy();
                    point= new Point((int) e.getX(), (int) e.getY());
                    // Camera.doubleTap receives screen coordinates, unlike the flip branch, which
                    // first converts to canvas space.
                    Camera.doubleTap((int) point.x, (int) point.y);
                    break;
                case DOUBLE_TAP_FLIP:
                    FatFinger.destroy();
                    point= new Point((int) e.getX(), (int) e.getY());
                    // The tap is mapped into canvas space so the mirror axis runs through the
                    // tapped spot on the drawing. setScale(-1, 1, px, py) gives x' = 2*px - x. For
                    // example, with px 100, x 130 becomes 70, while y is unchanged.
                    point.transform(Camera.getReverseMatrix());
                    Matrix matrix = new Matrix();
                    matrix.setScale(-1, 1, point.x, point.y);
                    // The same matrix is applied to every layer, so the whole picture mirrors as
                    // one.
                    for(Layer layer: LayersManager.layers)
                        layer.transform(matrix, false, 1);
                    LayersManager.redrawAndShowDialog();
                    break;
                case DOUBLE_TAP_EDIT:
                    // A fresh MultiSelector with multi cleared gets a down and up at the tap
                    // point. Then mode becomes MODE_EDIT and message 4 is sent.
                    MultiSelector.multi = false;MultiSelector om = new MultiSelector();
                    om.onDown((int)e.getX(), (int) e.getY());
                    om.onUp();
                    mode = MODE_EDIT;
                    Container.handler.sendEmptyMessage(4);
                    break;
            }
        }
        // Returning true makes the detector report the second tap's down as handled. onTouchEvent
        // then returns early, and handleTouchEvent never sees that ACTION_DOWN.
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning false keeps the detector from claiming ordinary downs, so onTouchEvent still
        // passes them to handleTouchEvent.
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Runs the same three actions as onDoubleTap, chosen by longPressMode. It is reached only
     * after handleTouchEvent has already received the stroke's down.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        // While Symmetry.longpressing is set, long presses are left to that class.
        if(Symmetry.longpressing) return;
        Pointer pointer = new Pointer(0);
        pointer.update(e, 0);
        if(pointer.isFinger()) {
            Point point;
            switch(longPressMode) {
                case LONGPRESS_FIT:
                    FatFinger.destroy();
                    point= new Point((int) e.getX(), (int) e.getY());
                    Camera.doubleTap((int) point.x, (int) point.y);
                    break;
                case LONGPRESS_FLIP:
                    FatFinger.destroy();
                    point= new Point((int) e.getX(), (int) e.getY());
                    point.transform(Camera.getReverseMatrix());
                    Matrix matrix = new Matrix();
                    matrix.setScale(-1, 1, point.x, point.y);
                    for(Layer layer: LayersManager.layers)
                        layer.transform(matrix, false, 1);
                    LayersManager.redrawAndShowDialog();
                    break;
                case LONGPRESS_EDIT:
                    MultiSelector.multi = false;MultiSelector om = new MultiSelector();
                    om.onDown((int)e.getX(), (int) e.getY());
                    om.onUp();
                    mode = MODE_EDIT;
                    Container.handler.sendEmptyMessage(4);
                    break;
            }
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    public static final float MIN_DISTANCE = 4;
    public static final int TOUCH_SIZE = 10;
    private float distance;
    /**
     * handleTouchEvent matches pointer ids against finger1.id only. Any other id is written into
     * finger2, so a third finger overwrites the second one's position.
     */
    private Pointer finger1 = new Pointer(0);
    private Pointer finger2 = new Pointer(1);
    /**
     * Cached once. The hover listener and getButtonState need API 14, so both are skipped on older
     * releases.
     */
    private int androidVersion= Build.VERSION.SDK_INT;

    /**
     * Created on the first onDraw, and set to null again by destroyAll. The desk calls in
     * handleTouchEvent are null-checked for that reason.
     */
    Desk desk;
    /**
     * True while a stylus hovers and no button was held when the hover began. Hover exit and any
     * touch clear it. Button releases send their messages only while it is true.
     */
    private boolean floating= false;
    private float hoverX, hoverY;
    private Paint floatPaint= new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint floatPaint2= new Paint(Paint.ANTI_ALIAS_FLAG);

    private Context mContext;
    private Resources res;

    /**
     * initGameView sets this. The first onDraw clears it after building the desk, and that frame
     * draws nothing.
     */
    public boolean needsMeasurement;
    /**
     * surfaceCreated consumes this once by calling loadBitmap.
     */
    public boolean loadImage;

    @SuppressLint("NewApi")
	public DesignMainView(Context context, AttributeSet set) {
        super(context, set);

        mContext= context;

        // Reads the preferences before the listeners exist, so the first touch already sees the
        // stored modes.
        initGameView();

        floatPaint.setStyle(Paint.Style.STROKE);
        floatPaint.setStrokeWidth(4);
        floatPaint.setAlpha(255);
        floatPaint.setColor(Color.DKGRAY);

        floatPaint2.setStyle(Paint.Style.STROKE);
        floatPaint2.setStrokeWidth(8);
        floatPaint2.setAlpha(255);
        floatPaint2.setColor(Color.DKGRAY);

        if(androidVersion>= 14) {
	        setOnHoverListener(new OnHoverListener() {
	            @SuppressLint("NewApi")
				@Override
	            public boolean onHover(View v, MotionEvent event) {
	                // actionButton keeps only the bits that were not down in the previous event,
	                // so a held button counts as a press once.
	                int newButtonState = event.getButtonState();
	                int actionButton = newButtonState & ~oldButtonState;
	                oldButtonState =newButtonState;
	                // The secondary button is checked by press edge, not by level. Message 50
	                // therefore goes out on the first hover event after the press that brings no
	                // new press, even while the button is still held.
	                if((actionButton& MotionEvent.BUTTON_SECONDARY)!= 0) {
	                    button1Pressed = true;
	                } else {
	                    if(button1Pressed && floating) {
	                        switch(stylusButton1) {
	                            case STYLUS_1_MENUS:
	                                Container.handler.sendEmptyMessage(50);
	                                break;
	                        }
	                    }
	                    button1Pressed = false;
	                }
	
	                // The tertiary button is checked by level. button2Pressed stays true while it
	                // is held, and message 98 is sent on the first hover event after release.
	                if((newButtonState& MotionEvent.BUTTON_TERTIARY)!= 0) {
	                    button2Pressed = true;
	                } else {
	                    if(button2Pressed && floating) {
	                        switch(stylusButton2) {
	                            case STYLUS_2_COLORS:
	                            	Container.handler.sendEmptyMessage(98);
	                                break;
	                        }
	                    }
	                    button2Pressed = false;
	                }
	
	                int action = event.getAction();
	                switch (action) {
	                    case MotionEvent.ACTION_HOVER_ENTER:
	                        hovering = true;
	                        // A hover that starts with a button already held does not set
	                        // floating, so releasing that button sends no message.
	                        if(!button1Pressed && !button2Pressed)
	                            floating= true;
	                        break;
	                    case MotionEvent.ACTION_HOVER_EXIT:
	                        hovering = false;
	                        floating= false;
	                        break;
	                }
	                // Redraws on every hover event. Returning false leaves the event unconsumed.
	                DesignMainView.this.postInvalidate();
	                return false;
	            }
	        });
    	}

        // onTouchEvent needs the detector to be non-null, so it is created in the constructor.
        // Passing this as the listener for both callbacks wires onDoubleTap and onLongPress.
        mDetector = new GestureDetectorCompat(context, this);
        //using a class that implements OnDoubleTapListener
        mDetector.setOnDoubleTapListener(this);
    }
    
    /**
     * Called from the constructor. It arms the first-frame setup in onDraw and loads the input
     * modes.
     */
    protected void initGameView() {

        needsMeasurement= true;

        setFocusable(true);
        
        res= getResources();

        updateFromPreferences();

    }

    /**
     * Re-reads the input modes so that changes made in the settings take effect when the view
     * returns.
     */
    public void resume(Handler h) {
    	updateFromPreferences();
    }
    
    public void pause() {
    }
    
    /**
     * Returns the given bundle unchanged. No view state is added.
     */
    public Bundle saveState(Bundle map) {
        return map;
    }

    public synchronized void restoreState(Bundle savedState) {
    }

    private int w, h;

    @Override
    public void onDraw(Canvas canvas) {

        // The size is read again on every frame and written into Camera's screen and canvas sizes,
        // which are the same here. A resize is therefore picked up on the next frame.
        w= getWidth();
        h= getHeight();

        Camera.screen_w = w;
        Camera.screen_h = h;

        Camera.canvas_w = w;
        Camera.canvas_h = h;

        // Hand, GuideLines and the Desk are set up on the first frame, when the view has its size.
        // Message 6 is sent if a handler exists, and touch is enabled; nothing is drawn until the
        // next frame.
        if(needsMeasurement) {
            Hand.init();
            GuideLines.init();
            desk= new Desk(getContext());
            if(Container.handler!= null)
            	Container.handler.sendEmptyMessage(6);
            needsMeasurement= false;
            touch = true;
        } else {

            // The save count starts at 1. restoreToCount(1) below brings it back to that state
            // however many saves the desk or overlays left behind.
            canvas.save();

            desk.draw(canvas);
            
            if(mode== MODE_PERCEPTION)
                PerceptionTransformer.draw(canvas);
            if(mode== MODE_IMAGE)
                ImageManager.draw(canvas);
            if(mode== MODE_TEXT)
                TextManager.draw(canvas);

            GuideLines.draw(canvas);

            // The overlays drawn after this point use the canvas exactly as it was before
            // desk.draw.
            canvas.restoreToCount(1);

            if(mode== MODE_HAND)
                Hand.draw(canvas);

            if(eyedropper)
                Eyedropper.draw(canvas);

            if(fill)
                PaintBucket.draw(canvas);

            if(transformStrokes)
                PathTransformer.draw(canvas);
            
        }

    }
    private GestureDetectorCompat mDetector; 


    /**
     * The detector sees every event first. If it reports the event handled, handleTouchEvent is
     * skipped for it. The method always returns true so the view keeps receiving the rest of the
     * gesture.
     */
    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {
        if(mDetector.onTouchEvent(event)) {
            return true;
        } else {
            handleTouchEvent(event);
        }
        return true;
    }

    /**
     * Fixed at ACTION_DOWN from button2Pressed, so the whole stroke stays on the alt path even if
     * the button is released partway through.
     */
    private boolean altPressed;
    /**
     * Records where a plain stroke began, taken at ACTION_DOWN before Pressure and the tools get
     * the point.
     */
    float downX, downY;

    @SuppressLint("NewApi")
	public void handleTouchEvent(MotionEvent event) {
        // While touch is false (before the first frame, during progress, after surfaceDestroyed),
        // every event is dropped.
        if(touch) {
            floating= false;

            if(androidVersion>= 14) {
                int newButtonState = event.getButtonState();
                int actionButton = newButtonState & ~oldButtonState;
                oldButtonState =newButtonState;
                // The secondary button is checked by press edge and the tertiary by level, as in
                // the hover listener, but no messages are sent here.
                if((actionButton& MotionEvent.BUTTON_SECONDARY)!= 0) {
                    button1Pressed = true;
                } else {
                    button1Pressed = false;
                }
                if((newButtonState& MotionEvent.BUTTON_TERTIARY)!= 0) {
                    button2Pressed = true;
                } else {
                    button2Pressed = false;
                }
            }

            int pcount = event.getPointerCount();

            // The outer loop refreshes each pointer in turn, but every pass reads the same action.
            // The single-pointer move path runs only for pid 0. The two-pointer move path runs on
            // i 1, after both fingers have been updated, so it fires once per event.
            for(int i= 0;i< pcount;i++) {
                int action= event.getAction();
                // The pointer index sits in the action's high byte. For a second finger going
                // down, action is 0x0105, which gives index 1 and a masked action of
                // ACTION_POINTER_DOWN.
                int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                int maskedAction = action & MotionEvent.ACTION_MASK;

                int pid = event.getPointerId(i);

                Pointer pointer;
                // Any pointer other than finger1 is routed to finger2.
                if(pid== finger1.id)
                    pointer= finger1;
                else
                    pointer= finger2;
                pointer.update(event, i);
                // Taken from finger1, which is already current when i is 0. These values go to the
                // eraser and finger down helpers.
                float x= finger1.x, y= finger1.y;
                // A masked action above ACTION_OUTSIDE covers ACTION_POINTER_DOWN and
                // ACTION_POINTER_UP. The i == pointerIndex check makes them run once, on the
                // pointer that changed; other passes fall to the else branch, where these actions
                // match no case.
                if(maskedAction> MotionEvent.ACTION_OUTSIDE && i== pointerIndex) { //secondary pointer going down or up
                    switch (maskedAction) {
                        case MotionEvent.ACTION_POINTER_DOWN:
                            float x1= finger1.x, y1= finger1.y, x2= finger2.x, y2= finger2.y;
                            // A finger-eraser stroke is abandoned so the two-finger gesture starts
                            // with draw mode and the normal brush restored.
                            if(usingFinger && fingerMode== FINGER_ERASE) {
                                eraserCancel();
                            }
                            Debugger.print("multi_down");
                            // Both finger positions are mapped through Camera's reverse initial
                            // matrix before the multi-down handlers get them.
                            Point point = new Point(x1, y1);
                            point.transform(Camera.getReverseInitialMatrix());
                            x1=point.x; y1=point.y;
                            
                            point = new Point(x2, y2);
                            point.transform(Camera.getReverseInitialMatrix());
                            x2=point.x; y2=point.y;
                            
                            // transformStrokes wins over every mode, as in the single-pointer
                            // paths. MODE_PERCEPTION has no two-finger handling.
                            if(transformStrokes) {
                                PathTransformer.onMultiDown(x1, y1, x2, y2);
                            } else switch(mode) {
                                case MODE_DRAW:
                                case MODE_ERASE:
                                case MODE_IMAGE:
                                case MODE_TEXT:
                                case MODE_EDIT:
                                case MODE_SHAPE:
                                    if(desk!= null)
                                    desk.onMultiDown(x1, y1, x2, y2);
                                    break;
                                case MODE_HAND:
                                    Hand.onMultiDown(x1, y1, x2, y2);
                                    break;
                                case MODE_LAYERS:
                                    if(split)
                                        LayerSplitter.onMultiDown(x1, y1, x2, y2);
                                    else if(transform)
                                        Transformer.onMultiDown(x1, y1, x2, y2);
                                    else
                                        Hand.onMultiDown(x1, y1, x2, y2);
                                    break;
                            }
                            break;
                        case MotionEvent.ACTION_POINTER_UP:

                            if(transformStrokes) {
                                PathTransformer.onMultiUp();
                            } else switch(mode) {
                                case MODE_DRAW:
                                case MODE_ERASE:
                                case MODE_SHAPE:
                                case MODE_IMAGE:
                                case MODE_TEXT:
                                case MODE_EDIT:
                                    if(desk!= null)
                                    desk.onMultiUp();
                                    // Message 94 follows a two-finger release in the desk and hand
                                    // modes. It is not sent for split, transform or
                                    // transformStrokes.
                                    Container.handler.sendEmptyMessage(94);
                                    break;
                                case MODE_HAND:
                                    Hand.onMultiUp();
                                    Container.handler.sendEmptyMessage(94);
                                    break;
                                case MODE_LAYERS:
                                    if(split)
                                        LayerSplitter.onUp();
                                    else if(transform)
                                        Transformer.onMultiUp();
                                    else {
                                        Hand.onMultiUp();
                                        Container.handler.sendEmptyMessage(94);
                                    }
                                    break;
                            }
                            invalidate();
                            break;
                    }
                } else {
                    switch (maskedAction) {
                        case MotionEvent.ACTION_DOWN:
                            // Screen coordinates of finger1, kept for the FatFinger calls in the
                            // alt, finger and eraser helpers.
                            Point point = new Point(finger1.x, finger1.y);
                            usingFinger= false;
                            usingEraser= false;
                            altPressed= false;
                            // Precedence on down is alt, then fill, then transformStrokes, then
                            // eyedropper, then mode. On up and move the order differs (fill,
                            // eyedropper, transformStrokes, alt, then eraser and finger), so a
                            // flag set during down can redirect the rest of the stroke.
                            altPressed= button2Pressed;
                            if(altPressed) {
                                altDown(pointer.x, pointer.y, point);
                            } else if(fill) {
                                PaintBucket.onDown(pointer.x, pointer.y);
                            } else if(transformStrokes) {
                                PathTransformer.onDown(pointer.x, pointer.y);
                            } else if(eyedropper) {
                                Eyedropper.onDown(pointer.x, pointer.y);
                            } else {
                                Debugger.print("down");
                                downX= pointer.x;
                                downY= pointer.y;
                                Pressure.onDown(pointer);
                                switch(mode) {
                                    case MODE_DRAW:
                                    case MODE_EDIT:
                    	            case MODE_SHAPE:
                                    	Container.handler.sendEmptyMessage(2);
                                        // In the drawing modes the tool type picks the route: the
                                        // eraser end of a stylus, a finger, or otherwise the desk
                                        // as a pen.
                                        if(pointer.isEraser()) {
                                            eraserDown(x, y, point);
                                            usingEraser= true;
                                        } else if(pointer.isFinger()) {
                                            fingerDown(x, y, point);
                                            usingFinger= true;
                                        } else { //no element, so must be pen
                                            if(desk!= null)
                                            desk.onDown(pointer.x, pointer.y);
                                        }
                                        break;
                                    case MODE_ERASE:
                                        if(desk!= null)
                                        desk.onDown(pointer.x, pointer.y);
                                        break;
                                    case MODE_HAND:
                                        Hand.onDown(pointer.x, pointer.y);
                                        break;
                                    case MODE_LAYERS:
                                        if(split)
                                            LayerSplitter.onDown(pointer.x, pointer.y);
                                        else if(transform)
                                            Transformer.onDown(pointer.x, pointer.y);
                                        else
                                            Hand.onDown(pointer.x, pointer.y);
                                        break;
                                    case MODE_IMAGE:
                                    case MODE_TEXT:
                                        if(desk!= null)
                                        desk.onDown(pointer.x, pointer.y);
                                        break;
                                    case MODE_PERCEPTION:
                                        PerceptionTransformer.onDown(pointer.x, pointer.y);
                                        break;
                                }
                            }
                            // Sent after every single-pointer down, whichever branch handled it.
                            Container.handler.sendEmptyMessage(2);
                            break;
                        case MotionEvent.ACTION_UP:
                    	    
                            if(fill) {
                                PaintBucket.onUp();
                            } else if(eyedropper) {
                                Eyedropper.onUp();
                                // Cleared here so the picker lasts one stroke. This branch runs
                                // before the alt and finger checks, so picker strokes started by
                                // altDown or fingerDown also end here.
                                eyedropper= false;
                                invalidate();
                            } else if(transformStrokes) {
                                PathTransformer.onUp();
                            } else if(altPressed) {
                                altUp();
                            } else if (usingEraser) {
                                eraserUp();
                            } else if (usingFinger) {
                                fingerUp();
                            } else {
                                Pressure.onUp();
                                switch (mode) {
                                    case MODE_DRAW:
                                    case MODE_EDIT:
                    	            case MODE_SHAPE:
                                        if(desk!= null)
                                        desk.onUp();
                                        break;
                                    case MODE_ERASE:
                                        if(desk!= null)
                                        desk.onUp();
                                        break;
                                    case MODE_HAND:
                                        Hand.onUp();
                                        break;
                                    case MODE_LAYERS:
                                        if(split)
                                            LayerSplitter.onUp();
                                        else if(transform)
                                            Transformer.onUp();
                                        else
                                            Hand.onUp();
                                        break;
                                    case MODE_IMAGE:
                                    case MODE_TEXT:
                                        if(desk!= null)
                                        desk.onUp();
                                        break;
                                    case MODE_PERCEPTION:
                                        PerceptionTransformer.onUp();
                                        break;
                                }
                                // These flags are reset only on this plain path. After an alt,
                                // eraser or finger stroke they stay set until the next ACTION_DOWN
                                // resets them.
                                usingEraser= false;
                                usingFinger= false;
                                altPressed= false;
                            }
                            
                            invalidate();
                            // Message 4 follows every up, and the null check tolerates a missing
                            // handler.
                            if(Container.handler!= null)
                            Container.handler.sendEmptyMessage(4);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            Debugger.print("move");
                            // Pointer id 0 is the only one that can move alone. A single remaining
                            // finger with any other id is ignored by this path.
                            if (pcount== 1 && pid== 0) {
                                    // Sample a few points from the history to also handle fast motions.
                                    int size = event.getHistorySize();
                                    int skip = 1;
                                    if (size>3) {
                                    	skip = size/3+1;
                                    }
                                    for (int j = 0; j < size+1; j+= skip) {
                                        // The final pass always satisfies j+skip > size, so the
                                        // current position is dispatched exactly once and last.
                                        // With no history (size 0) it is the only sample.
                                        if (j+skip>size) {
                                            //last move
                                            pointer.update(event, i);
                                        } else {
                                            pointer.updateFromHistory(event, i, j);
                                        }
                                        // Rebuilt on each sample so the FatFinger-based helpers
                                        // get finger1's updated screen position.
                                        point = new Point(finger1.x, finger1.y);
                                        if(fill) {
                                            PaintBucket.onMove(pointer.x, pointer.y);
                                        } else if(transformStrokes) {
                                            PathTransformer.onMove(pointer.x, pointer.y);
                                        } else if(eyedropper) {
                                            Eyedropper.onMove(pointer.x, pointer.y);
                                        } else if(altPressed) {
                                            altMove(pointer.x, pointer.y, point);
                                        } else if(usingEraser) {
                                            eraserMove(pointer.x, pointer.y, point);
                                        } else if(usingFinger) {
                                            fingerMove(pointer.x, pointer.y, point);
                                        } else {
                                            Pressure.onMove(pointer);
                                            switch(mode) {
                                                case MODE_DRAW:
                                                case MODE_ERASE:
                                                case MODE_EDIT:
                                	            case MODE_SHAPE:
                                                    if(desk!= null)
                                                    desk.onMove(pointer.x, pointer.y);
                                                    break;
                                                case MODE_LAYERS:
                                                    if(split)
                                                        LayerSplitter.onMove(pointer.x, pointer.y);
                                                    else if(transform) {
                                                        // The layers are redrawn after each sample, so the
                                                        // transform is visible while moving.
                                                        Transformer.onMove(LayersManager.getSelected(), pointer.x, pointer.y);LayersManager.redraw();
                                                    } else
                                                        Hand.onMove(pointer.x, pointer.y);
                                                    break;
                                                case MODE_HAND:
                                                    Hand.onMove(pointer.x, pointer.y);
                                                    break;
                                                case MODE_IMAGE:
                                                case MODE_TEXT:
                                                    if(desk!= null)
                                                    desk.onMove(pointer.x, pointer.y);
                                                    break;
                                                case MODE_PERCEPTION:
                                                    PerceptionTransformer.onMove(pointer.x, pointer.y);
                                                    break;
                                            }
                                        }
                                    }
                            } else if (pcount== 2 && i== 1) {
                                float x1= finger1.x, y1= finger1.y, x2= finger2.x,
                                        y2= finger2.y;
                                if(transformStrokes) {
                                    PathTransformer.onMultiMove(x1, y1, x2, y2);
                                } else {
                                    Pressure.onMove(finger1);
                                    switch (mode) {
                                        case MODE_DRAW:
                                        case MODE_ERASE:
                                        case MODE_EDIT:
                        	            case MODE_SHAPE:
                                            if(desk!= null)
                                            desk.onMultiMove(x1, y1, x2, y2);
                                            break;
                                        case MODE_LAYERS:
                                            if(split)
                                                LayerSplitter.onMultiMove(x1, y1, x2, y2);
                                            else if(transform) {
                                                Transformer.onMultiMove(LayersManager.getSelected(), x1, y1, x2, y2);LayersManager.redraw();
                                            } else
                                                Hand.onMultiMove(x1, y1, x2, y2);
                                            break;
                                        case MODE_HAND:
                                            Hand.onMultiMove(x1, y1, x2, y2);
                                            break;
                                        case MODE_IMAGE:
                                        case MODE_TEXT:
                                            if(desk!= null)
                                            desk.onMultiMove(x1, y1, x2, y2);
                                            break;
                                    }
                                }
                            }
                            invalidate();
                            break;
                    }
                }
            }
        }
    }

    /**
     * The alt path is chosen by the tertiary button but shaped by stylusButton1. STYLUS_1_NONE
     * feeds FatFinger the screen point.
     */
    private void altDown(float x, float y, Point point) {
        switch(stylusButton1) {
            case STYLUS_1_NONE:
                FatFinger.onDown(point.x, point.y);
                break;
            case STYLUS_1_MENUS:
                // Setting eyedropper means later moves and the up take the eyedropper branches in
                // handleTouchEvent, which come before the alt checks.
                eyedropper= true;
                Eyedropper.init();
                Eyedropper.onDown(x, y);
                break;
        }
    }

    private void altMove(float x, float y, Point point) {
        switch(stylusButton1) {
            case STYLUS_1_NONE:
                FatFinger.onMove(point.x, point.y);
                break;
            case STYLUS_1_MENUS:
                Eyedropper.onMove(x, y);
                break;
        }
    }

    private void altUp() {
        switch(stylusButton1) {
            case STYLUS_1_NONE:
                FatFinger.onUp();
                break;
            case STYLUS_1_MENUS:
                Eyedropper.onUp();
                eyedropper= false;
                break;
        }
    }

    /**
     * Runs only in MODE_DRAW, MODE_EDIT and MODE_SHAPE. FINGER_MOVE swaps in an ObjectMover brush
     * for one stroke, and fingerUp restores it through BrushManager.create. FINGER_PICKER sets
     * eyedropper, so the stroke then runs through the eyedropper branches.
     */
    private void fingerDown(float x, float y, Point point) {
        switch(fingerMode) {

            case FINGER_MOVE:
                BrushManager.brush= new ObjectMover();
                Symmetry.init();
                FatFinger.onDown(point.x, point.y);
                break;
            case FINGER_NONE:
                FatFinger.onDown(point.x, point.y);
                break;
            case FINGER_ERASE:
                eraserDown(x, y, point);
                break;
            case FINGER_PICKER:
                eyedropper= true;
                Eyedropper.init();
                Eyedropper.onDown(x, y);
                break;
            case FINGER_TRANSLATE:
                Hand.onDown(x, y);
                break;

        }
    }

    /**
     * FINGER_NONE and FINGER_MOVE both drive FatFinger. The brush chosen at down decides what the
     * movement does.
     */
    private void fingerMove(float x, float y, Point point) {
        switch(fingerMode) {
            case FINGER_NONE:
            case FINGER_MOVE:
                FatFinger.onMove(point.x, point.y);
                break;
            case FINGER_ERASE:
                eraserMove(x, y, point);
                break;
            case FINGER_PICKER:
                Eyedropper.onMove(x, y);
                break;
            case FINGER_TRANSLATE:
                Hand.onMove(x, y);
                break;
        }
    }

    /**
     * Undoes what fingerDown set up for the same fingerMode. This assumes fingerMode did not
     * change during the stroke.
     */
    private void fingerUp() {
        switch(fingerMode) {
            case FINGER_NONE:
                FatFinger.onUp();
                break;
            case FINGER_MOVE:
                FatFinger.onUp();
                BrushManager.create();
                Symmetry.init();
                break;
            case FINGER_ERASE:
                eraserUp();
                break;
            case FINGER_PICKER:
                Eyedropper.onUp();
                eyedropper= false;
                break;
            case FINGER_TRANSLATE:
                Hand.onUp();
                break;
        }
    }

    /**
     * The current brush type is wrapped in an Eraser, and Symmetry is re-initialised after the
     * swap. Moves then go only to FatFinger through eraserMove.
     */
    private void eraserDown(float x, float y, Point point) {
        mode = MODE_ERASE;
        BrushManager.brush = new Eraser(BrushManager.getBrush(BrushManager.type),
                true);
        Symmetry.init();
        FatFinger.onDown(point.x, point.y);
    }

    private void eraserMove(float x, float y, Point point) {
        FatFinger.onMove(point.x, point.y);
    }

    /**
     * Always sets MODE_DRAW, whatever mode the stroke began in (MODE_EDIT or MODE_SHAPE as well),
     * and rebuilds the normal brush.
     */
    private void eraserUp() {
    	
        FatFinger.onUp();
        
        mode = MODE_DRAW;
        BrushManager.create();
        Symmetry.init();
        
    }

    /**
     * Does the same as eraserUp but skips FatFinger.onUp, for a stroke that a second finger
     * interrupts.
     */
    private void eraserCancel() {
        mode = MODE_DRAW;
        BrushManager.create();
        Symmetry.init();
    }

    /** Callback invoked when the Surface has been created and is ready to be
     *  used.
     */
    public void surfaceCreated(SurfaceHolder holder) {
    	// A pending image load runs once here, and then input is enabled.
    	if(loadImage) {
            loadBitmap();
    		loadImage= false;
    	}
        touch = true;

    }

    /** Callback invoked when the Surface has been destroyed.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Input stays blocked until surfaceCreated or dismissProgress sets touch again.
        pause();
    	touch = false;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
    	
    }

    /**
     * changeMode also clears the layer flags and Hand.mode before message 4 is sent.
     */
    public void loadBitmap() {
    	changeMode(MODE_IMAGE);
        Container.handler.sendEmptyMessage(4);
    }

    private SharedPreferences prefs;
    
    /**
     * SharedPreferences.getInt throws ClassCastException if a key holds a non-int value. The
     * defaults apply only when a key is absent.
     */
    public void updateFromPreferences() {

        Context context = getContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The settings' lists store these as ints (PreferencesActivity.bindIntLists).
        volumeMode = prefs.getInt("PREF_VOLUME_MODE", VOLUME_LAYERS);
        fingerMode = prefs.getInt("PREF_FINGER_MODE", FINGER_NONE);
        longPressMode = prefs.getInt("PREF_LONGPRESS_MODE", LONGPRESS_NONE);
        stylusButton1 = prefs.getInt("PREF_STYLUS_BUTTON_1", STYLUS_1_NONE);
        stylusButton2 = prefs.getInt("PREF_STYLUS_BUTTON_2", STYLUS_2_NONE);

    }
    
    /**
     * After this, the null checks in handleTouchEvent skip every desk call.
     */
    public void destroyAll() {
        desk= null;
    }

    public void prepareAll() {
    }

    /**
     * Leaving MODE_LAYERS clears transform and split, and leaving MODE_HAND resets Hand.mode to 0.
     * fill, eyedropper and transformStrokes are left as they are.
     */
    public void changeMode(int newMode) {
        int oldMode = mode;
        mode= newMode;

        if(newMode!= MODE_LAYERS) {
            transform = false;
            split = false;
        }
        if(newMode!= MODE_HAND) {
            Hand.mode= 0;
        }
    }
    
    /**
     * Static gate for handleTouchEvent. It is false until the first frame or surfaceCreated, and
     * showProgress and surfaceDestroyed turn it off.
     */
    public static boolean touch = false;
    
    public void showProgress() {
        touch = false;
    }
    
    public void dismissProgress() {
        touch = true;
    }

    /**
     * Resets the desk and clears split. transform is left unchanged.
     */
    public void reset() {
        Desk.reset();
        split= false;
    }

    /**
     * Static, so other classes can ask for a redraw through message 90. Nothing happens while
     * Container.handler is null.
     */
    public static void redraw() {
        if(Container.handler!= null)
            Container.handler.sendEmptyMessage(90);
    }
    
    /**
     * Arms the picker for the next down. The down still goes to alt, fill or transformStrokes
     * first if one of them applies.
     */
    public void forceEyedropper() {
    	Eyedropper.init();
    	eyedropper=true;
    	redraw();
    }
    
}
