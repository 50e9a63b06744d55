/*
 * Holds the drawing symmetry as static state and routes touch events either to the current brush
 * or to moving the guide. The state is the mode in type, a pivot px/py, an axis line, and radial
 * and kaleidoscope settings. A long press on the guide switches from painting to moving it. The
 * handlers convert px/py from canvas to screen space for hit tests, keep the canvas values in
 * ppx/ppy, and restore them before returning. onUp and forceUp commit a finished stroke, or a
 * guide move, as an undoable Action. draw paints the guides and previews the brush at each
 * symmetric copy from getSymmetries; getMatricesFromAttributes rebuilds those matrices from a
 * stroke's saved attributes.
 */
package com.dalvetec.design.brushes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.dalvetec.design.Action;
import com.dalvetec.design.ActionManager;
import com.dalvetec.design.Attributes;
import com.dalvetec.design.BrushManager;
import com.dalvetec.design.Camera;
import com.dalvetec.design.ClipManager;
import com.dalvetec.design.Container;
import com.dalvetec.design.Layer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.StrictManager;
import com.dalvetec.design.Stroke;
import com.dalvetec.design.StrokeManager;

import custom.utils.Line;
import custom.utils.Point;
import custom.utils.UsefulMethods;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Symmetry {

	/**
	 * Mode values stored in type; transform relies on X, Y and ANGULAR being 1, 2 and 3 because
	 * its switch uses those literals.
	 */
	public static final int NONE = 0;
	public static final int X = 1;
	public static final int Y = 2;
	public static final int ANGULAR = 3;
	public static final int RADIAL = 4;
	public static final int KALEIDOSCOPIC = 5;


    /**
     * Angle of the line from the pivot to the second finger when a kaleidoscope rotation starts;
     * onMultiMove adds the change from this value to prevAngle.
     */
    public static float pAngle;

	/**
	 * Current mode, one of the constants above; transform may rewrite it between X, Y and ANGULAR
	 * when the axis is rotated.
	 */
	public static int type = NONE;
    /**
     * Pivot values captured when a long press starts a guide move, used as the undo values in onUp
     * and forceUp.
     */
    private static float oldPX;
    private static float oldPY;
	/**
	 * Pivot of the symmetry in canvas coordinates: py places the horizontal axis for X, px the
	 * vertical axis for Y, and both form the centre for RADIAL and KALEIDOSCOPIC.
	 */
	public static float px, py;
	/**
	 * Copies of px/py kept while the handlers hold screen-space values in px/py; assigning them
	 * back undoes the conversion.
	 */
	public static float ppx, ppy;
	public static float x, y;
    /**
     * Axis for ANGULAR, kept extended from y 0 to y Camera.screen_h; transform also rebuilds it
     * for X and Y before mapping it.
     */
    public static Line symLine = new Line(0, 0, 0, 0);
    public static Line kLine = new Line(0, 0, 0, 0);
    /**
     * Number of radial copies and the total angle in radians they spread over; getSymmetries
     * divides sweep by rCount to get the step.
     */
    public static int rCount;
    public static float sweep;
    private static float prevX2;
    private static float prevY2;
    /**
     * Number of kaleidoscope wedges; getSymmetries yields one rotation and one reflection per
     * plane.
     */
    public static int planes;
    /**
     * Kaleidoscope rotation in radians; prevAngle holds its value when a two-finger rotation
     * starts, so the finger's turn is added to that start value and not to the running one.
     */
    public static float prevAngle;
    public static float angle;

	/**
	 * Last touch point of the first finger; used for the move threshold, angular axis drags and
	 * the radial fan line.
	 */
	public static float prevX;
	public static float prevY;

    public static Brush brush;

	/**
	 * paint draws the dashed light-gray guides; cPaint is a thin dark-gray stroke with a light
	 * shadow.
	 */
	public static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static Paint cPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	/**
	 * When set with type ANGULAR, a one-finger drag redefines symLine instead of painting; onDown
	 * clears it for other modes and onUp clears it when the drag ends.
	 */
	public static boolean drawAngle = false;
	/**
	 * True during a gesture so that draw previews the brush at every symmetric position.
	 */
	public static boolean drawBrushes = false;
	
	/**
	 * Must run before any touch handler, since they call brush with no null check. The dash array
	 * of 5-unit on and off segments with phase 1 gives the guide lines their dashed look.
	 */
	public static void init() {
		
	    brush = BrushManager.brush;
        
        paint.setColor(Color.LTGRAY);
		paint.setDither(true);
		DashPathEffect dash = new DashPathEffect(new float[]{5,5,5,5}, 1);
		paint.setPathEffect(dash);
	    paint.setStyle(Paint.Style.STROKE);
	    paint.setStrokeJoin(Paint.Join.ROUND);
	    paint.setStrokeCap(Paint.Cap.ROUND);
	    paint.setStrokeWidth(2);
	    
	    cPaint.setColor(Color.DKGRAY);
		cPaint.setDither(true);
	    cPaint.setStyle(Paint.Style.STROKE);
	    cPaint.setStrokeJoin(Paint.Join.ROUND);
	    cPaint.setStrokeCap(Paint.Cap.ROUND);
	    cPaint.setStrokeWidth(1);
	    cPaint.setShadowLayer(1, 1, 1, Color.LTGRAY);
	}
	
	/**
	 * Hit tolerance: divided by Camera.zoom when a touch is tested against the guide, but compared
	 * unscaled with the finger's travel in onMove when deciding to cancel a long press.
	 */
	public static final int TOUCH_SIZE = 20;
	/**
	 * Fires the long press. A java.util.Timer cannot schedule again once cancelled, so every
	 * cancel in this class is followed by a new Timer.
	 */
	private static Timer longTimer = new Timer();
	/**
	 * True after a long press on the guide has fired; while set, one- and two-finger moves edit
	 * the guide instead of painting. onUp and onMultiUp reset it.
	 */
	private static boolean adjust;
	public static boolean draw;
	/**
	 * True from the moment a long press is scheduled until it fires or is cancelled.
	 */
	public static boolean longpressing = false;
    /**
     * Where the first finger went down; onMove measures travel from here to decide whether a
     * pending long press is still valid.
     */
    public static float downX;
    public static float downY;
	/**
	 * Starts a one-finger gesture and hands the touch to the brush. If the touch lies on the
	 * current guide, it also schedules an 800 ms long press that switches into guide-adjust mode.
	 * px/py are in screen space only for the hit tests.
	 */
	public static void onDown(float x, float y){
		
		StrictManager.clear();
		
		drawBrushes = true;
		
		prevX = x;
		prevY = y;

        downX = x;
        downY = y;

		ppy = py;
		ppx = px;
		// Canvas to screen: (px + tx) * zoom. Example: px 100, tx 20 and zoom 2 give 240, so with
		// TOUCH_SIZE/zoom = 10 a touch x between 230 and 250 hits a Y axis.
		px = px * Camera.zoom + Camera.tx * Camera.zoom;
		py = py * Camera.zoom + Camera.ty * Camera.zoom;

        if (type != ANGULAR) drawAngle = false;
		// While an angular axis is being drawn, the touch only records prevX/prevY as the axis
		// start; nothing is scheduled and the brush is not told.
		if(!drawAngle){
            if (type == X) {
                if (y < py + TOUCH_SIZE / Camera.zoom && y > py - TOUCH_SIZE / Camera.zoom) {
                    longpressing = true;
                    // The task runs on the timer thread and locks Symmetry.class, the same monitor
                    // as the synchronized static methods, so adjust cannot change in the middle of
                    // onMove or draw. It saves the current axis position as the undo value and
                    // then sends message 3 to Container.handler.
                    longTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            synchronized (Symmetry.class) {
                                longpressing = false;
                                adjust = true;
                                oldPY = py;
                                Container.handler.sendEmptyMessage(3);
                            }
                        }
                    }, 800);
                }
            }else if(type == Y){
                if(x < px+TOUCH_SIZE/Camera.zoom && x > px-TOUCH_SIZE/Camera.zoom){
                    longpressing = true;
                    longTimer.schedule(new TimerTask(){
                        @Override
                        public void run() {
                            synchronized (Symmetry.class) {
                                longpressing = false;
                                adjust = true;
                                oldPX = px;
                                Container.handler.sendEmptyMessage(3);
                            }
                        }}, 800);
                }
            }else if(type == ANGULAR){
                // Perpendicular distance from the touch to the infinite line through symLine:
                // sqrt(|v|² − (u·v)²/|u|²). Example: line (0,0)-(10,0) and touch (3,4) give a 25,
                // dot 30, b 100 and dist sqrt(25 − 9) = 4.
                float x1 = symLine.x1;
                float y1 = symLine.y1;
                float x2 = symLine.x2;
                float y2 = symLine.y2;
                float x3 = x;
                float y3 = y;

                float ux = x2-x1;
                float uy = y2-y1;
                float vx = x3-x1;
                float vy = y3-y1;
                float dot = ux*vx+uy*vy;
                float a = (float)(Math.pow(vx,2)+Math.pow(vy, 2));
                float b = (float)(Math.pow(ux,2)+Math.pow(uy, 2));
                float dist = (float)Math.sqrt(a-Math.pow(dot,2)/b);
                if(dist < TOUCH_SIZE/Camera.zoom){
                    longpressing = true;
                    longTimer.schedule(new TimerTask(){
                        @Override
                        public void run() {
                            synchronized (Symmetry.class) {
                                longpressing = false;
                                adjust = true;
                                oldPY = py;
                                Container.handler.sendEmptyMessage(3);
                            }
                        }}, 800);
                }
            }else if (type == RADIAL) {
                // RADIAL and KALEIDOSCOPIC need the touch inside a square of half-width
                // TOUCH_SIZE/zoom around the converted pivot.
                if (y < py+TOUCH_SIZE/Camera.zoom && y > py-TOUCH_SIZE/Camera.zoom) {
                    if (x < px+TOUCH_SIZE/Camera.zoom && x > px-TOUCH_SIZE/Camera.zoom) {
                        longpressing = true;
                        longTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                synchronized (Symmetry.class) {
                                    longpressing = false;
                                    adjust = true;
                                    oldPX = px;
                                    oldPY = py;
                                    Container.handler.sendEmptyMessage(3);
                                }
                            }
                        }, 800);
                    }
                }
            } else if (type == KALEIDOSCOPIC) {
                if (y < py+TOUCH_SIZE/Camera.zoom && y > py-TOUCH_SIZE/Camera.zoom) {
                    if (x < px+TOUCH_SIZE/Camera.zoom && x > px-TOUCH_SIZE/Camera.zoom) {
                        longpressing = true;
                        longTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                synchronized (Symmetry.class) {
                                    longpressing = false;
                                    adjust = true;
                                    oldPX = px;
                                    oldPY = py;
                                    Container.handler.sendEmptyMessage(3);
                                }
                            }
                        }, 800);
                    }
                }
            } else {
				adjust = false;
			}
			
			// The brush starts painting even when a long press was scheduled; if the press fires,
			// onMove discards that preview with brush.destroy.
			brush.onDown(x, y);
			
			prevX = x;
			prevY = y;
        }
		
		// Undoes the screen-space conversion of the pivot; without it px/py would be scaled and
		// shifted again on every event.
		draw = true;
		py = ppy;
		px = ppx;
	}
	
	/**
	 * One-finger move. It redraws the angular axis being drawn, moves the guide while adjust is
	 * set, or forwards the point to the brush.
	 */
	public synchronized static void onMove(float x, float y){

        // While adjusting, px/py stay in stored form, so the assignments below write the new guide
        // position directly and the final restore is skipped to keep it.
        if (!adjust) {
            ppy = py;
            ppx = px;
            px = px * Camera.zoom + Camera.tx * Camera.zoom;
            py = py * Camera.zoom + Camera.ty * Camera.zoom;
        }
		
		// The axis runs from the drag start to the finger and is then extended to where it meets y
		// 0 and y Camera.screen_h, so it spans the screen.
		if(drawAngle){
			symLine.init(prevX, prevY, x, y);
			float x1 = symLine.getXfromY(0);
	        float y1 = symLine.getYfromX(x1);
	        float x2 = symLine.getXfromY(Camera.screen_h);
	        float y2 = symLine.getYfromX(x2);
	        symLine.init(x1, y1, x2, y2);
	        py = symLine.b;
		}else{
			if(adjust){
				// Discards the stroke the brush began before the long press fired.
				brush.destroy();

                if (type == X) {
                    py = y;
                }else if(type == Y){
                    px = x;
                }else if(type == ANGULAR){
                    // Moves the angular axis by the finger's step since the last event. Example: a
                    // step of (5, −3) shifts both ends by (5, −3), and the line is then
                    // re-extended across the screen.
                    float xi = x - prevX;
                    float yi = y - prevY;
                    Line line = new Line(symLine.x1+xi, symLine.y1+yi, symLine.x2+xi, symLine.y2+yi);
                    symLine = line;
                    float x1 = symLine.getXfromY(0);
                    float y1 = symLine.getYfromX(x1);
                    float x2 = symLine.getXfromY(Camera.screen_h);
                    float y2 = symLine.getYfromX(x2);
                    symLine.init(x1, y1, x2, y2);
                    py = symLine.b;
                } else if (type == RADIAL) {
                    py = y;
                    px = x;
                } else if (type == KALEIDOSCOPIC) {
                    py = y;
                    px = x;
                }
			
			}else{
				// A finger that has moved more than TOUCH_SIZE from the down point is drawing a
				// stroke, not holding a long press, so the pending press is cancelled.
				if((float)Math.sqrt(Math.pow(x-downX, 2)+Math.pow(y-downY, 2)) > TOUCH_SIZE){
					longpressing = false;
					longTimer.cancel();
					longTimer.purge();
					longTimer = new Timer();
				}
				// Points 2 units or less from the last accepted one are skipped; this early return
				// restores px/py itself because it bypasses the restore at the end.
				if(UsefulMethods.dist(prevX, prevY, x, y) > 2){
					prevX = x;
					prevY = y;
					brush.onMove(x, y);
				}else{
					py = ppy;
					px = ppx;
					return;
				}
			}
			
			// On the axis-drawing and adjust paths the reference point advances every event, so
			// each step above is taken from the previous event, not from the down point.
			prevX = x;
			prevY = y;
		}

        if (!adjust) {
            py = ppy;
            px = ppx;
        }
	}
	
	/**
	 * Ends a one-finger gesture. A finished stroke becomes an undoable Action on the selected
	 * layer, a guide move becomes an undoable change of px/py, and an angular-axis drag just ends.
	 */
	public static void onUp(){
		
		longpressing = false;
		longTimer.cancel();
		longTimer.purge();
		longTimer = new Timer();
		
		StrictManager.clear();
		StrokeManager.refresh();
		draw = false;
		drawBrushes = false;
		if(drawAngle){
			drawAngle = false;
		}else{
			if(!adjust){
				// The brush hands back the finished stroke. A stroke missing its brush or
				// attributes is dropped; adjust is already false on this path.
				final Stroke stroke = brush.onUp();

                if (stroke == null || stroke.brush == null || stroke.attributes == null) return;
				// Strokes whose brush type is −3 or −1 are kept only when the selected layer
				// already has content; strokes of any other type are always kept.
				if(!LayersManager.getSelected().isEmpty() || (stroke.brush.type != -3 && stroke.brush.type != -1)){
					stroke.setSymmetry();

					// With symmetry on, brush types 41 and 1 have
					// ActionManager.compressActionsById called with that type before the new
					// action is added.
					if (type != NONE && (brush.type == 41 || brush.type == 1)) {
					    ActionManager.compressActionsById(brush.type == 41 ? 41 : 1);
                    }
					if(brush.type == 1) {
					    StrictManager.destroyUndos();
					}
					
					// The Action captures the stroke, the brush and the layer id, so undo and redo
					// find the layer by id even if the selection or Symmetry.brush changes later.
					final Stroke saveStroke = stroke;
					final Brush brush = Symmetry.brush;
					final int layerId = LayersManager.getSelected().id;

                    // On redo the stroke is re-added to the layer with the captured id. For type
                    // −3 or −1 a Clip or Cut stroke numbered by ClipManager.clipNum is also added,
                    // the saved stroke is tagged with that number, and the counter advances.
                    ActionManager.add(new Action() {
						@Override
						public synchronized void redo() {
							synchronized (LayersManager.layers) {
								for(int i=0; i < LayersManager.layers.size(); i++){
									Layer l = LayersManager.layers.get(i);
									if(l.id == layerId){
										l.addStroke(saveStroke);

										if (brush.type == -3){
							    			Stroke s = new Stroke(new Clip(ClipManager.clipNum), saveStroke.attributes);
											saveStroke.id = ClipManager.clipNum;
											ClipManager.clipNum++;
											
											l.addStroke(Eraser.softness, s);
	                        				LayersManager.redraw();
										}else if (brush.type == -1){
							    			Stroke s = new Stroke(new Cut(ClipManager.clipNum), saveStroke.attributes);
											saveStroke.id = ClipManager.clipNum;
											ClipManager.clipNum++;
											
											l.addStroke(Eraser.softness, s);
	                        				LayersManager.redraw();
										}
										
										break;
									}
									
								}
								
								LayersManager.redrawAndShowDialog();
							}
						}
						// Undo removes the layer's last stroke. For −3 and −1 it then steps
						// clipNum back and removes the first stroke carrying that number, the id
						// redo gave the saved stroke. Nothing is removed from an empty layer.
						@Override
						public void undo() {
							synchronized (LayersManager.layers) {
								for(int i=0; i < LayersManager.layers.size(); i++){
									Layer l = LayersManager.layers.get(i);
									if(l.id == layerId){
										if(!l.isEmpty()){
											l.getStrokes().remove(l.getStrokes().size()-1);
											
											if (brush.type == -3 || brush.type == -1){
												ClipManager.clipNum--;
												
												List<Stroke> strokes = l.getStrokes();
												for(int j=0; j < strokes.size(); j++){
													if(strokes.get(j).id == ClipManager.clipNum){
														strokes.remove(j);
														break;
													}
												}
											}
										}
									}
								}
								LayersManager.redrawAndShowDialog();
							}
						}
					});
					
					// The stroke is applied to the selected layer here; the Action's redo mirrors
					// these steps, including the clip numbering, by layer id.
					LayersManager.getSelected().add(saveStroke);
					
					// For −3 and −1 the saved stroke takes the current clipNum as its id, and a
					// Clip or Cut stroke with the same number is added with Eraser.softness; undo
					// depends on this pairing.
					if (brush.type == -3){
		    			Stroke s = new Stroke(new Clip(ClipManager.clipNum), saveStroke.attributes);
						saveStroke.id = ClipManager.clipNum;
						ClipManager.clipNum++;
						
						LayersManager.getSelected().addStroke(Eraser.softness, s);
                        LayersManager.redraw();
					}else if (brush.type == -1){
		    			Stroke s = new Stroke(new Cut(ClipManager.clipNum), saveStroke.attributes);
						saveStroke.id = ClipManager.clipNum;
						ClipManager.clipNum++;
						
						LayersManager.getSelected().addStroke(Eraser.softness, s);
                        LayersManager.redraw();
					}
					
				}
			}else{
				// A guide move: the action keeps the new position (temp1, temp3) for redo and the
				// one saved when the long press fired (temp2, temp4) for undo.
				if(type == X){
					final float temp1 = py;
					final float temp2 = oldPY;
					ActionManager.add(new Action() {
						@Override
						public void redo() {
							py = temp1;
						}
						@Override
						public void undo() {
							py = temp2;
						}
					});
				}else if(type == Y){
					final float temp1 = px;
					final float temp2 = oldPX;
					ActionManager.add(new Action() {
						@Override
						public void redo() {
							px = temp1;
						}
						@Override
						public void undo() {
							px = temp2;
						}
					});
                } else if (type == RADIAL) {
                    final float temp1 = py;
                    final float temp2 = oldPY;
                    final float temp3 = px;
                    final float temp4 = oldPX;
                    ActionManager.add(new Action() {
                        @Override
                        public void redo() {
                            py = temp1;
                            px = temp3;
                        }
                        @Override
                        public void undo() {
                            py = temp2;
                            px = temp4;
                        }
                    });
                } else if (type == KALEIDOSCOPIC) {
                    final float temp1 = py;
                    final float temp2 = oldPY;
                    final float temp3 = px;
                    final float temp4 = oldPX;
                    ActionManager.add(new Action() {
                        @Override
                        public void redo() {
                            py = temp1;
                            px = temp3;
                        }
                        @Override
                        public void undo() {
                            py = temp2;
                            px = temp4;
                        }
                    });
                }
			}
		}
		// Guide-adjust mode ends with the gesture; the early return above is only reached when
		// adjust is already false.
		adjust = false;
	}
	
	private static boolean drawFan;
	/**
	 * Second finger down, which cancels any pending long press. When not adjusting, both points go
	 * to the brush for two-finger painting; in adjust mode it prepares the guide for a two-finger
	 * edit instead.
	 */
	public static void onMultiDown(float x1, float y1, float x2, float y2){
		
		longpressing = false;
		longTimer.cancel();
		longTimer.purge();
		longTimer = new Timer();
		
		StrictManager.clear();
		ppy = py;
		ppx = px;
		px = px * Camera.zoom + Camera.tx * Camera.zoom;
		py = py * Camera.zoom + Camera.ty * Camera.zoom;
		
		// The test is true exactly when adjust is false.
		if((type != ANGULAR && type != RADIAL && type != KALEIDOSCOPIC && !adjust) || !adjust){
			drawBrushes = true;
			
			prevX = x1;
			prevY = y1;
			
			prevX2 = x2;
			prevY2 = y2;
			
			if(type != ANGULAR) drawAngle = false;
			
			if(!drawAngle){
				adjust = false;
				brush.onMultiDown(x1, y1, x2, y2);
			}
			
			draw = true;
			py = ppy;
			px = ppx;
		}else{
            // ANGULAR and RADIAL drop the brush preview, and RADIAL also turns on the fan of
            // spokes in draw. KALEIDOSCOPIC records the start angle from the screen-space pivot to
            // the second finger and the rotation at that moment.
            if(type == ANGULAR && adjust){
                brush.destroy();
            } else if(type == RADIAL && adjust){
                brush.destroy();
                drawFan = true;
            }else if(type == KALEIDOSCOPIC && adjust){
                brush.destroy();
                Line pLine = new Line(px, py, x2, y2);
                pAngle = pLine.getAngle();
                prevAngle = angle;
            }
		}

        py = ppy;
        px = ppx;

		prevX2 = x2;
		prevY2 = y2;
	}
	
	/**
	 * Two-finger move. In adjust mode it sets the angular axis through both fingers, the radial
	 * sweep from their distance, or the kaleidoscope rotation from the second finger's turn about
	 * the pivot. Otherwise both points go to the brush.
	 */
	public static void onMultiMove(float x1, float y1, float x2, float y2){

        ppy = py;
        ppx = px;
        px = px * Camera.zoom + Camera.tx * Camera.zoom;
        py = py * Camera.zoom + Camera.ty * Camera.zoom;

		if(adjust && type == ANGULAR){
			symLine.init(x1, y1, x2, y2);

			float x1s = symLine.getXfromY(0);
        	float y1s = symLine.getYfromX(x1s);
        	float x2s = symLine.getXfromY(Camera.screen_h);
        	float y2s = symLine.getYfromX(x2s);

        	symLine.init(x1s, y1s, x2s, y2s);
		}else if(adjust && type == RADIAL){
            // The sweep shrinks as the fingers spread: the length L is floored at 200, multiplied
            // by (L/200)^(L/200), and sweep = 400/L·π. Example: L 200 gives 2π, a full turn; L 400
            // becomes 400·4 = 1600, giving a sweep of π/4.
            Line line = new Line(x1, y1, x2, y2);
            float length = line.getLength();
            if(length < 200){
                length = 200;
            }
            length *= Math.pow(length/200, length/200);
            sweep = (float)(400/length*Math.PI);
        }else if(adjust && type == KALEIDOSCOPIC){
            // The change in the pivot-to-second-finger angle since onMultiDown is added to the
            // rotation saved there.
            Line pLine = new Line(px, py, x2, y2);
            float da = pLine.getAngle() - pAngle;
            angle = prevAngle+da;
        } else {
            // Any other case, including adjust in X or Y mode, clears adjust and paints with two
            // fingers.
            adjust = false;
            brush.onMultiMove(x1, y1, x2, y2);
        }

        py = ppy;
        px = ppx;
		
		prevX = x1;
		prevY = y1;
		
		prevX2 = x2;
		prevY2 = y2;
	}
	
	/**
	 * Ends two-finger input: hides the radial fan, leaves adjust mode and tells the brush.
	 */
	public static void onMultiUp(){
		StrictManager.clear();
		drawFan = false;
		adjust = false;
		brush.onMultiUp();
	}
	
	/**
	 * Paints the radial fan while it is being edited, then the guide for the current mode, then
	 * one brush preview per symmetry matrix. px/py are used as stored, without the screen
	 * conversion the handlers apply.
	 */
	public synchronized static void draw(Canvas canvas){
		
		if(drawFan){
			canvas.drawLine(px, py, prevX, prevY, paint);
			Line symLine = new Line(prevX, prevY, px, py);
			
			// Spokes of length 200 start at 1.5π, pointing toward negative y, and step by
			// sweep/rCount. Example: a sweep of 2π with rCount 4 gives spokes every 90°.
			float a = sweep/rCount;
			
			float angle = (float)(Math.PI*1.5);
            float mag = 200;

			for(int i=0; i < rCount; i++){
				float x = (float)(px + mag*Math.cos(a*i+angle));
				float y = (float)(py + mag*Math.sin(a*i+angle));
				
				canvas.drawLine(px, py, x, y, paint);
			}
		}

		if(type == X){
			canvas.drawLine(0, py, Camera.canvas_w, py, paint);
		}else if(type == Y){
			canvas.drawLine(px, 0, px, Camera.canvas_h, paint);
		}else if(type == ANGULAR){
			canvas.drawLine(symLine.x1, symLine.y1, symLine.x2, symLine.y2, paint);
		} else if(type == RADIAL) {
		    canvas.drawLine(px - 10, py, px + 10, py, paint);
		    canvas.drawLine(px, py - 10, px, py + 10, paint);
		    canvas.drawCircle(px, py, 20, paint);
        } else if (type == KALEIDOSCOPIC) {
            // Draws 2·planes rays of length 2·screen_h from the pivot: one every 2π/planes plus
            // one halfway between each pair, all turned by angle. Example: 6 planes give rays
            // every 30°.
            float a = (float)((Math.PI*2)/planes);
            for (int i = 0; i < planes; i++) {
                float x = (float) (px + Camera.screen_h * 2 * Math.cos(i * a + angle));
                float y = (float) (py + Camera.screen_h * 2 * Math.sin(i * a + angle));
                canvas.drawLine(px, py, x, y, paint);
                x = (float) (px + Camera.screen_h * 2 * Math.cos(i * a + a / 2 + angle));
                y = (float) (py + Camera.screen_h * 2 * Math.sin(i * a + a / 2 + angle));
                canvas.drawLine(px, py, x, y, paint);
            }
        }
		
		if(drawBrushes){
			int i = 0;
			// The index lets the brush tell the copies apart, in the order getSymmetries builds
			// them.
			for(Matrix m : Symmetry.getSymmetries(false)){
				brush.drawSymmetry(canvas, m, i);
				i++;
			}
		}
	}
	
	public synchronized static void drawCursor(Canvas canvas, float x, float y){
		
	}
	
	/**
	 * Uses the passed Line object itself as symLine, not a copy. It extends the line between y 0
	 * and y Camera.screen_h and sets py from it.
	 */
	public static void setAngleSymmetry(Line line){
		Symmetry.symLine = line;
		float x1 = symLine.getXfromY(0);
        float y1 = symLine.getYfromX(x1);
        float x2 = symLine.getXfromY(Camera.screen_h);
        float y2 = symLine.getYfromX(x2);
        symLine.init( x1, y1, x2, y2);
        Symmetry.py = Symmetry.symLine.b;
	}
	
	//after applying a transformation to all the layer, the points must be adjusted too
	public synchronized static void transform(Matrix matrix){

		// Maps the brush and the guide through the matrix. RADIAL and KALEIDOSCOPIC only move the
		// pivot, and KALEIDOSCOPIC also turns by Camera.deg. For X, Y and ANGULAR, the axis
		// becomes a line that is mapped and then reclassified by its new angle.
		StrictManager.clear();
		
		if(brush != null){
			brush.transform(matrix);
		}
		
		BrushManager.transform(Camera.zoom);

        if (type != NONE) {
            if (type == RADIAL) {
                float[] points = new float[]{px, py};
                matrix.mapPoints(points);
                px = points[0];
                py = points[1];
            } else if (type == KALEIDOSCOPIC) {
                float[] points = new float[]{px, py};
                matrix.mapPoints(points);
                px = points[0];
                py = points[1];
                angle += Math.toRadians(Camera.deg);
            } else {
                float[] points;
                switch (type) {
                    case 1:
                        // Cases 1 and 2 are X and Y: a horizontal or vertical line through the
                        // pivot across the screen.
                        symLine = new Line(0, py, Camera.screen_w, py);
                        break;
                    case 2:
                        symLine = new Line(px, 0, px, Camera.screen_h);
                        break;
                    case 3:
                        //the angular line is already stored in symLine
                        break;
                }
                points = new float[]{symLine.x1, symLine.y1, symLine.x2, symLine.y2};
                matrix.mapPoints(points);
                Line line = new Line(points[0], points[1], points[2], points[3]);
                // The comparisons are exact, so only a mapped angle of exactly 0, 180, 90 or 270
                // degrees keeps a straight axis, whose coordinate is truncated to a whole number.
                // Example: a horizontal axis rotated 45° becomes ANGULAR along the mapped line.
                float ang = (float) Math.toDegrees(line.getAngle());
                if (ang == 0 || ang == 180) {
                    type = 1;
                    py = (int) line.y1;
                } else if (ang == 90 || ang == 270) {
                    type = 2;
                    px = (int) line.x1;
                } else {
                    type = 3;
                    Symmetry.setAngleSymmetry(line);
                }
            }
        }
	}
	
	/**
	 * Puts the pivot at the screen centre in canvas coordinates, −t + (screen/2)/zoom, truncated.
	 * Example: screen_w 1080, tx −100 and zoom 2 give px 100 + 270 = 370.
	 */
	public static void center(){
		Symmetry.px = (int)(-Camera.tx+(Camera.screen_w/2)*1/Camera.zoom);
		Symmetry.py = (int)(-Camera.ty+(Camera.screen_h/2)*1/Camera.zoom);
	}
	
	/**
	 * Builds the transform for each symmetric copy about the current pivot and axis, with the
	 * identity first for the mirror modes. With transform true, the pivot and axis are first
	 * mapped through Camera.getReverseMatrix and the kaleidoscope ignores the global rotation.
	 */
	public static List<Matrix> getSymmetries(boolean transform){
		List<Matrix> symmetries = new LinkedList<Matrix>();

        float[] vals = new float[6];
        vals[0] = px;
        vals[1] = py;
        vals[2] = symLine.x1;
        vals[3] = symLine.y1;
        vals[4] = symLine.x2;
        vals[5] = symLine.y2;
		if(transform) Camera.getReverseMatrix().mapPoints(vals);
        float tpx = vals[0];
        float tpy = vals[1];
        Line tSymline = new Line(vals[2], vals[3], vals[4], vals[5]);

		if(type == X){
			Matrix m0 = new Matrix();
			symmetries.add(m0);
			Matrix m = new Matrix();
			m.setScale(1, -1, tpx, tpy);
			symmetries.add(m);
		}else if(type == Y){
			Matrix m0 = new Matrix();
			symmetries.add(m0);
			Matrix m = new Matrix();
			m.setScale(-1, 1, tpx, tpy);
			symmetries.add(m);
		}else if(type == ANGULAR){
			Matrix m0 = new Matrix();
			symmetries.add(m0);

			float angle = tSymline.getAngle();
			
			Matrix m = new Matrix();

			//one for quadrilateral
	  		float dist = 1000;
			// The reflection across the axis comes from polyToPoly. The axis ends stay fixed,
			// while points 1000 units off one side of the line map to the matching points on the
			// other side, so the only map fitting all four is the mirror across the line.
			Point a = new Point(tSymline.x1, tSymline.y1);
			Point b = new Point(tSymline.x2, tSymline.y2);
			Point c = new Point((float)(tSymline.x2+dist*Math.cos(angle+Math.PI/2)), (float)(tSymline.y2+dist*Math.sin(angle+Math.PI/2)));
			Point c2 = new Point((float)(tSymline.x2+dist*Math.cos(angle-Math.PI/2)), (float)(tSymline.y2+dist*Math.sin(angle-Math.PI/2)));
			Point d = new Point((float)(tSymline.x1+dist*Math.cos(angle+Math.PI/2)), (float)(tSymline.y1+dist*Math.sin(angle+Math.PI/2)));
			Point d2 = new Point((float)(tSymline.x1+dist*Math.cos(angle-Math.PI/2)), (float)(tSymline.y1+dist*Math.sin(angle-Math.PI/2)));
			
			float[] src = new float[]{a.x,a.y,b.x,b.y,c.x,c.y,d.x,d.y};
			float[] dst = new float[]{a.x,a.y,b.x,b.y,c2.x,c2.y,d2.x,d2.y};
			
			m.setPolyToPoly(src, 0, dst, 0, 4);
			symmetries.add(m);
		} else if (type == RADIAL) {
            // Yields rCount rotations about the pivot when rCount is at least 1: 0, each, … up to
            // rCount/2 steps one way, then the rest the other way. Example: rCount 4 with sweep 2π
            // gives 0°, 90°, 180° and −90°; rCount 5 gives 0, ±each and ±2·each.
            float each = sweep/rCount;
            float angle = 0;
            
            int length = (int)Math.sqrt(Math.pow(prevX-tpx, 2)+Math.pow(prevY-tpy, 2));
            
            for(int i=0; i < rCount/2+1; i++){
            	int index = i;
            	float a = angle + index*each;
            	Matrix m0 = new Matrix();
            	m0.setRotate((float)Math.toDegrees(a), tpx, tpy);
            	symmetries.add(m0);
            }
            
            for(int i=1; i < rCount/2 + (rCount%2==0?0:1); i++){
            	int index = i;
            	float a = angle - index*each;
            	Matrix m0 = new Matrix();
            	m0.setRotate((float)Math.toDegrees(a), tpx, tpy);
            	symmetries.add(m0);
            }
        } else if (type == KALEIDOSCOPIC) {
            // sweepAngle is one wedge. Outside transform mode the screen's global rotation is
            // added to a, and an even count shifts it by a quarter wedge. Example: 6 planes give
            // 60° wedges and a 15° shift.
            float sweepAngle = (float)((Math.PI*2)/planes);
            float a = transform ? 0 : (float)Math.toRadians(Camera.getGlobalRotate());
            if (planes%2==0) a += sweepAngle/4f;
            float b= 0;

            Matrix m0;

            //0 angle
            for(int i=0; i < planes; i++){
                // Adds one rotation per plane about the pivot, i·sweepAngle, starting with angle
                // 0.
                float c = b + i*sweepAngle;
                m0 = new Matrix();
                m0.setRotate((float)Math.toDegrees(c), tpx, tpy);
                symmetries.add(m0);
            }

            Line l = null;
            // With b at 0 the test holds at i 0 whenever planes is positive, so l becomes the ray
            // from the pivot at sweepAngle + a.
            for(int i=0; i < planes+1; i++){
                if(b >= i*sweepAngle-sweepAngle/2 && b < i*sweepAngle+sweepAngle/2){
                    float thirdX = (float)(tpx+1000*Math.cos(sweepAngle+a));
                    float thirdY = (float)(tpy+1000*Math.sin(sweepAngle+a));
                    l = new Line(tpx, tpy, thirdX, thirdY);
                    break;
                }
            }

            //any symmetries going to reflect back into the top wedge
            float sym = sweepAngle/2;

            if(l != null){
                // Each matrix flips across the vertical through the pivot and then rotates by c,
                // which together mirror about a line through the pivot. c advances one wedge per
                // step, giving one mirror per plane and 2·planes matrices in all.
                float reX = l.getAngle()-b+a;

                for(int i=planes; i < planes*2; i++){
                    float c = reX + i*sweepAngle+sym;
                    m0 = new Matrix();
                    m0.setScale(-1, 1, tpx, tpy);
                    m0.postRotate((float)Math.toDegrees(c), tpx, tpy);
                    symmetries.add(m0);
                }
            }
        } else {
			Matrix m1 = new Matrix();
			symmetries.add(m1);
		}
		return symmetries;
	}

    /**
     * Cancels any pending long press and discards the brush's in-progress preview.
     */
    public synchronized static void destroy() {
        longTimer.cancel();
        longTimer.purge();
        longTimer = new Timer();
        brush.destroy();
    }

    /**
     * Rebuilds the matrices a stroke was drawn with from its saved attributes, branch by branch as
     * in getSymmetries. The locals shadow the static fields of the same names, so the live
     * settings are not used. No camera mapping is applied, and the kaleidoscope gets no global
     * rotation.
     */
    public static List<Matrix> getMatricesFromAttributes(Attributes attributes) {
        List<Matrix> symmetries = new LinkedList<Matrix>();

        int type = attributes.symmetry;

        float px = attributes.px;
        float py = attributes.py;
        Line symLine = attributes.symLine;
        int planes = attributes.planes;
        int rCount = attributes.rCount;
        float sweep = attributes.sweep;

        float[] vals = new float[6];
        vals[0] = px;
        vals[1] = py;
        vals[2] = symLine.x1;
        vals[3] = symLine.y1;
        vals[4] = symLine.x2;
        vals[5] = symLine.y2;
        float tpx = vals[0];
        float tpy = vals[1];
        Line tSymline = new Line(vals[2], vals[3], vals[4], vals[5]);

        if(type == X){
            Matrix m0 = new Matrix();
            symmetries.add(m0);
            Matrix m = new Matrix();
            m.setScale(1, -1, tpx, tpy);
            symmetries.add(m);
        }else if(type == Y){
            Matrix m0 = new Matrix();
            symmetries.add(m0);
            Matrix m = new Matrix();
            m.setScale(-1, 1, tpx, tpy);
            symmetries.add(m);
        }else if(type == ANGULAR){
            Matrix m0 = new Matrix();
            symmetries.add(m0);

            float angle = tSymline.getAngle();

            Matrix m = new Matrix();

            //one for quadrilateral
            float dist = 1000;
            Point a = new Point(tSymline.x1, tSymline.y1);
            Point b = new Point(tSymline.x2, tSymline.y2);
            Point c = new Point((float)(tSymline.x2+dist*Math.cos(angle+Math.PI/2)), (float)(tSymline.y2+dist*Math.sin(angle+Math.PI/2)));
            Point c2 = new Point((float)(tSymline.x2+dist*Math.cos(angle-Math.PI/2)), (float)(tSymline.y2+dist*Math.sin(angle-Math.PI/2)));
            Point d = new Point((float)(tSymline.x1+dist*Math.cos(angle+Math.PI/2)), (float)(tSymline.y1+dist*Math.sin(angle+Math.PI/2)));
            Point d2 = new Point((float)(tSymline.x1+dist*Math.cos(angle-Math.PI/2)), (float)(tSymline.y1+dist*Math.sin(angle-Math.PI/2)));

            float[] src = new float[]{a.x,a.y,b.x,b.y,c.x,c.y,d.x,d.y};
            float[] dst = new float[]{a.x,a.y,b.x,b.y,c2.x,c2.y,d2.x,d2.y};

            m.setPolyToPoly(src, 0, dst, 0, 4);
            symmetries.add(m);
        } else if (type == RADIAL) {
            float each = sweep/rCount;
            float angle = 0;

            int length = (int)Math.sqrt(Math.pow(prevX-tpx, 2)+Math.pow(prevY-tpy, 2));

            for(int i=0; i < rCount/2+1; i++){
                int index = i;
                float a = angle + index*each;
                Matrix m0 = new Matrix();
                m0.setRotate((float)Math.toDegrees(a), tpx, tpy);
                symmetries.add(m0);
            }

            for(int i=1; i < rCount/2 + (rCount%2==0?0:1); i++){
                int index = i;
                float a = angle - index*each;
                Matrix m0 = new Matrix();
                m0.setRotate((float)Math.toDegrees(a), tpx, tpy);
                symmetries.add(m0);
            }
        } else if (type == KALEIDOSCOPIC) {
            float sweepAngle = (float)((Math.PI*2)/planes);
            float a = 0;
            if (planes%2==0) a += sweepAngle/4f;
            float b= 0;

            Matrix m0;

            //0 angle
            for(int i=0; i < planes; i++){
                float c = b + i*sweepAngle;
                m0 = new Matrix();
                m0.setRotate((float)Math.toDegrees(c), tpx, tpy);
                symmetries.add(m0);
            }

            Line l = null;
            for(int i=0; i < planes+1; i++){
                if(b >= i*sweepAngle-sweepAngle/2 && b < i*sweepAngle+sweepAngle/2){
                    float thirdX = (float)(tpx+1000*Math.cos(sweepAngle+a));
                    float thirdY = (float)(tpy+1000*Math.sin(sweepAngle+a));
                    l = new Line(tpx, tpy, thirdX, thirdY);
                    break;
                }
            }

            //any symmetries going to reflect back into the top wedge
            float sym = sweepAngle/2;

            if(l != null){
                float reX = l.getAngle()-b+a;

                for(int i=planes; i < planes*2; i++){
                    float c = reX + i*sweepAngle+sym;
                    m0 = new Matrix();
                    m0.setScale(-1, 1, tpx, tpy);
                    m0.postRotate((float)Math.toDegrees(c), tpx, tpy);
                    symmetries.add(m0);
                }
            }
        } else {
            Matrix m1 = new Matrix();
            symmetries.add(m1);
        }
        return symmetries;
    }

    /**
     * Finishes the current gesture without the brush's own end event. The stroke comes from
     * brush.getStroke() and is committed as in onUp, but without the empty-layer check for types
     * −3 and −1 and without the compressActionsById call.
     */
    public static void forceUp(){
        longpressing = false;
        longTimer.cancel();
        longTimer.purge();
        longTimer = new Timer();

        StrictManager.clear();
        StrokeManager.refresh();
        draw = false;
        drawBrushes = false;
        if(drawAngle){
            drawAngle = false;
        }else{
            if(!adjust){
                final Stroke stroke = brush.getStroke();

                if (stroke == null || stroke.brush == null || stroke.attributes == null) return;
                stroke.setSymmetry();

                if (brush.type == 1) {
                    StrictManager.destroyUndos();
                }

                final Stroke saveStroke = stroke;
                final Brush brush = Symmetry.brush;
                final int layerId = LayersManager.getSelected().id;

                ActionManager.add(new Action() {
                    @Override
                    public synchronized void redo() {
                        synchronized (LayersManager.layers) {
                            for(int i=0; i < LayersManager.layers.size(); i++){
                                Layer l = LayersManager.layers.get(i);
                                if(l.id == layerId){
                                    l.addStroke(saveStroke);

                                    if (brush.type == -3){
                                        Stroke s = new Stroke(new Clip(ClipManager.clipNum), saveStroke.attributes);
                                        saveStroke.id = ClipManager.clipNum;
                                        ClipManager.clipNum++;

                                        l.addStroke(Eraser.softness, s);
                                        LayersManager.redraw();
                                    }else if (brush.type == -1){
                                        Stroke s = new Stroke(new Cut(ClipManager.clipNum), saveStroke.attributes);
                                        saveStroke.id = ClipManager.clipNum;
                                        ClipManager.clipNum++;

                                        l.addStroke(Eraser.softness, s);
                                        LayersManager.redraw();
                                    }

                                    break;
                                }

                            }

                            LayersManager.redrawAndShowDialog();
                        }
                    }
                    @Override
                    public void undo() {
                        synchronized (LayersManager.layers) {
                            for(int i=0; i < LayersManager.layers.size(); i++){
                                Layer l = LayersManager.layers.get(i);
                                if(l.id == layerId){
                                    if(!l.isEmpty()){
                                        l.getStrokes().remove(l.getStrokes().size()-1);

                                        if (brush.type == -3 || brush.type == -1){
                                            ClipManager.clipNum--;

                                            List<Stroke> strokes = l.getStrokes();
                                            for(int j=0; j < strokes.size(); j++){
                                                if(strokes.get(j).id == ClipManager.clipNum){
                                                    strokes.remove(j);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            LayersManager.redrawAndShowDialog();
                        }
                    }
                });

                LayersManager.getSelected().add(saveStroke);

                if (brush.type == -3){
                    Stroke s = new Stroke(new Clip(ClipManager.clipNum), saveStroke.attributes);
                    saveStroke.id = ClipManager.clipNum;
                    ClipManager.clipNum++;

                    LayersManager.getSelected().addStroke(Eraser.softness, s);
                    LayersManager.redraw();
                }else if (brush.type == -1){
                    Stroke s = new Stroke(new Cut(ClipManager.clipNum), saveStroke.attributes);
                    saveStroke.id = ClipManager.clipNum;
                    ClipManager.clipNum++;

                    LayersManager.getSelected().addStroke(Eraser.softness, s);
                    LayersManager.redraw();
                }

            }else{
                if(type == X){
                    final float temp1 = py;
                    final float temp2 = oldPY;
                    ActionManager.add(new Action() {
                        @Override
                        public void redo() {
                            py = temp1;
                        }
                        @Override
                        public void undo() {
                            py = temp2;
                        }
                    });
                }else if(type == Y){
                    final float temp1 = px;
                    final float temp2 = oldPX;
                    ActionManager.add(new Action() {
                        @Override
                        public void redo() {
                            px = temp1;
                        }
                        @Override
                        public void undo() {
                            px = temp2;
                        }
                    });
                } else if (type == RADIAL) {
                    final float temp1 = py;
                    final float temp2 = oldPY;
                    final float temp3 = px;
                    final float temp4 = oldPX;
                    ActionManager.add(new Action() {
                        @Override
                        public void redo() {
                            py = temp1;
                            px = temp3;
                        }
                        @Override
                        public void undo() {
                            py = temp2;
                            px = temp4;
                        }
                    });
                } else if (type == KALEIDOSCOPIC) {
                    final float temp1 = py;
                    final float temp2 = oldPY;
                    final float temp3 = px;
                    final float temp4 = oldPX;
                    ActionManager.add(new Action() {
                        @Override
                        public void redo() {
                            py = temp1;
                            px = temp3;
                        }
                        @Override
                        public void undo() {
                            py = temp2;
                            px = temp4;
                        }
                    });
                }
            }
        }
        adjust = false;
    }
}
