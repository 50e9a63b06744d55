/*
 * Hosts the drawing surface: a SurfaceView whose RenderThread repaints it, and whose touch handler
 * sends each gesture to the tool picked by the static mode. Touch events come in on onTouchEvent,
 * are split into one-finger and two-finger actions, and go to Desk, Hand, LayerSplitter,
 * Transformer, PerceptionTransformer, PaintBucket or Eyedropper. Most flags are static (mode,
 * drawCanvas, touch, eyeDropper, fill, split), so other code can switch tools or ask for a repaint
 * by setting them. resume must run before changeMode, because it supplies mHandler. The render
 * thread starts in resume or in surfaceCreated, whichever finds the other half ready, and stops in
 * pause or surfaceDestroyed.
 */
package com.drabelio.sketch.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.drabelio.sketch.Camera;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.Desk;
import com.drabelio.sketch.Eyedropper;
import com.drabelio.sketch.GuideLines;
import com.drabelio.sketch.ImageManager;
import com.drabelio.sketch.LayersManager;
import com.drabelio.sketch.Pointer;
import com.drabelio.sketch.Pressure;
import com.drabelio.sketch.TextManager;
import com.drabelio.sketch.brushes.Hand;
import com.drabelio.sketch.brushes.LayerSplitter;
import com.drabelio.sketch.brushes.PaintBucket;
import com.drabelio.sketch.brushes.PerceptionTransformer;
import com.drabelio.sketch.brushes.Transformer;

import custom.utils.Debugger;
import custom.utils.Point;

import java.util.Timer;
import java.util.TimerTask;

public class MainView extends SurfaceView implements SurfaceHolder.Callback {

	public static final int			MODE_ERASE 		= -1;
	public static final int			MODE_DRAW 		= 0;
	public static final int			MODE_HAND 		= 1;
	public static final int 		MODE_LAYERS 	= 2;
	public static final int			MODE_IMAGE 		= 3;
	public static final int			MODE_PERCEPTION	= 4;
	public static final int			MODE_TEXT 		= 5;
	public static final int			MODE_SHAPE 		= 6;
	public static final int			MODE_EDIT 		= 7;
	/**
	 * Repaint request read by the render thread, which clears it when it draws; onTouchEvent,
	 * changeMode, redraw and onDraw's first pass set it.
	 */
	public static boolean drawCanvas = true;
	public static boolean split = false;
	public static int mode = MODE_DRAW;
	public boolean transform;

	public static final int TOUCH_SIZE = 10;

	public static boolean	longPress = true;

	//EYEDROPPER
	public static boolean	eyeDropper;
	public static boolean fill;

	/**
	 * Master gate for input: while false, onTouchEvent drops every event but still returns true.
	 * showProgress, dismissProgress and the surface callbacks toggle it, and the first onDraw
	 * turns it on.
	 */
	public static boolean touch;
	public static boolean doubleTapZoom;
	/**
	 * True for 200 ms after a finger lifts with doubleTapZoom on; a second lift inside that window
	 * triggers Camera.doubleTap.
	 */
	private boolean doubleTap;
	private static boolean lockButtons;

	/**
	 * Two slots for tracking fingers; any pointer whose id is not finger1's is written into
	 * finger2, so a third finger overwrites the second slot.
	 */
	private Pointer			finger1 = new Pointer(0);
	private Pointer			finger2 = new Pointer(1);
	private boolean			draw = true;
	/**
	 * Where the last plain single-finger down landed, used as the start point for the TOUCH_SIZE
	 * drag test in ACTION_MOVE.
	 */
	int 					downX, downY;
	/**
	 * Both timers are replaced by a new Timer after each cancel, since a cancelled java.util.Timer
	 * cannot schedule new tasks.
	 */
	private Timer			doubleTapTimer = new Timer();
	private Timer			longTimer = new Timer();
	private boolean 		touching;

	private SharedPreferences prefs;

	//DRAWING STUFF
	private int 			w, h;
	Desk desk;
	private SurfaceHolder	mHolder;
	/**
	 * hasSurface tells resume whether it may start the thread at once; needsMeasurement makes the
	 * next onDraw build the Desk; loadImage asks surfaceCreated to call loadBitmap once.
	 */
	public boolean			hasSurface, needsMeasurement, loadImage;

	//CONTEXT
	private Context 		mContext;
	private RenderThread	_thread;

	//RESOURCES
	private Resources 		res;
	//END RESOURCES

	//Handlers
	private Handler 		mHandler;
	//End Handlers

	protected void initGameView() {
		mHolder = getHolder();
		mHolder.addCallback(this);
		needsMeasurement = true;
		setFocusable(true);
		res = this.getResources();
		hasSurface = false;
		updateFromPreferences();
	}

	public MainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initGameView();
	}

	/**
	 * A thread is built only when none exists, so repeated resume calls reuse the running one; it
	 * starts here only if the surface already exists, else surfaceCreated starts it.
	 */
	public void resume(Handler handler) {
		mHandler = handler;
		if (_thread == null) {
			// recreate the new thread
			_thread = new RenderThread(mHolder, mContext, mHandler);
			if (hasSurface == true) {
				_thread.start();
			}
		}
		updateFromPreferences();
	}

	public Bundle saveState(Bundle map) {
		return map;
	}

	public synchronized void restoreState(Bundle savedState) {
	}

	public void pause() {
		if (_thread != null) {
			// Blocks until run sees done and returns, so once pause returns no frame is being
			// drawn; clearing _thread lets the next resume build a fresh Thread, since a finished
			// Thread cannot be restarted.
			_thread.requestExitAndWait();
			_thread = null;
		}
	}

	/**
	 * Background loop that locks the holder's canvas, calls the view's onDraw, then posts the
	 * frame. It paces itself against prevTime, and sumTime sums the time it has spent waiting.
	 */
	@SuppressLint("WrongCall")
	class RenderThread extends Thread {
		private volatile boolean done;
		private SurfaceHolder mSurfaceHolder;
		private Handler mHandler;
		private Context mContext;

		private boolean postMessage;

		private long prevTime = -1;
		private int sumTime;
		/**
		 * Frame budgets in milliseconds: about 33.3 ms (30 fps) before a frame may post, and 25 ms
		 * spent sleeping before the busy-wait takes over.
		 */
		private final float FPS			= 1000f/30f;
		private final float SLEEP_RANGE	= 1000f/40f;
		public RenderThread(SurfaceHolder surfaceHolder, Context context, Handler handler) {
			mSurfaceHolder = surfaceHolder;
			mHandler = handler;
			mContext = context;
			done = false;
		}

		@Override
		@SuppressLint("WrongCall")
		public void run() {
			Canvas canvas;
			int dt;
			while (done == false) {
				long time = System.currentTimeMillis();
				if (prevTime == -1) prevTime = time;
				
				dt = (int) (time - prevTime);

				// While sumTime is under 1000 and less than 80 ms has passed since prevTime, the
				// pass is treated as active: pending draws are dropped, prevTime stays put, and
				// the line at the end of the loop re-arms drawCanvas. The first pass with dt of 80
				// or more moves prevTime on, adds dt to sumTime, and lets the re-armed frame draw,
				// so during the first second frames come about every 80 ms. After that every pass
				// is treated as idle, and drawing happens only on request.
				boolean activeEvent = sumTime < 1000 && dt < 80;
				if (!activeEvent) {
					prevTime = time;
					sumTime += dt;
				} else {
					drawCanvas = false;
					touching = false;
				}
				
				if (drawCanvas || touching) {
					drawCanvas = false;

					//sleep in 5ms steps while less than 25ms has passed
					while (dt < SLEEP_RANGE) {
						 try { sleep(5); } catch (InterruptedException e) { e.printStackTrace(); }
						time = System.currentTimeMillis();
						dt = (int) (time - prevTime);
					}
					
					//while less than 33.3333ms has passed
					while (dt < FPS) {
						time = System.currentTimeMillis();
						dt = (int) (time - prevTime);
					}

					// prevTime moves forward only when a canvas was locked and posted; if
					// lockCanvas returns null, drawCanvas is set again so the next pass retries.
					final long t = time;
					canvas = mHolder.lockCanvas();
					if (canvas != null) {
						onDraw(canvas);
						mHolder.unlockCanvasAndPost(canvas);
						prevTime = t;
					} else drawCanvas = true;
				}

				//guarentee that idle events will occur outside active events
				if (sumTime < 1000) drawCanvas = true;
				
			}
		}

		/**
		 * Sets the volatile done flag that run checks once per pass, then joins; an interrupt
		 * while waiting is ignored and the call simply returns.
		 */
		public void requestExitAndWait() {
			done = true;
			try { join(); } catch (InterruptedException ex) { }
		}

		public void onWindowResize(int w, int h) { }
	}

	/**
	 * Runs on the render thread. The first call (needsMeasurement) only builds Hand, GuideLines
	 * and a new Desk, sends message 6 and enables touch; after that each call draws the desk and
	 * the overlays for the current mode.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		w = getWidth();
		h = getHeight();
		
		// Screen, canvas and image sizes in Camera are all set to the view's current size on every
		// frame.
		Camera.screen_w = w;
		Camera.screen_h = h;
		Camera.canvas_w = w;
		Camera.canvas_h = h;
		Camera.image_w = w;
		Camera.image_h = h;

		if (needsMeasurement) {
			Hand.init();
			GuideLines.init();
			desk = new Desk(getContext());
			drawCanvas = true;
			Container.handler.sendEmptyMessage(6);
			needsMeasurement = false;
			touch = true;
		} else {
			Container.handler.sendEmptyMessage(4);
			canvas.save();

			// Same lock as onTouchEvent, so a gesture never changes desk or tool state halfway
			// through a frame.
			synchronized (mHolder) {
				desk.draw(canvas);
				if (mode == MODE_PERCEPTION) 	PerceptionTransformer.draw(canvas);
				if (mode == MODE_IMAGE) 	ImageManager.draw(canvas);
				if (mode == MODE_TEXT) 		TextManager.draw(canvas);
				GuideLines.draw(canvas);
			}
			// Unwinds every save made during the locked block, so the Hand, Eyedropper and
			// PaintBucket overlays draw in the canvas's base state.
			canvas.restoreToCount(1);

			if (mode == MODE_HAND) 	Hand.draw(canvas);
			if (eyeDropper) 		Eyedropper.draw(canvas);
			if (fill) 				PaintBucket.draw(canvas);

		}
	}

	//update variables from shared prefs
	public void updateFromPreferences() {
		Context context = getContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Reads PREF_HIDE_BUTTONS into lockButtons, defaulting to true when the key is absent.
		lockButtons = prefs.getBoolean("PREF_HIDE_BUTTONS", true);
	}

	public void destroyAll() {
		desk = null;
	}

	public void prepareAll() {
	}

	private int getAdjustedValue(int oldA, int newA, int oldB) {
		// Scales oldB by newA/oldA using integer maths, for example oldA 200, newA 300, oldB 50
		// gives 15000/200 = 75. Results are truncated, and oldA of 0 throws ArithmeticException.
		return (newA * oldB) / oldA;
	}

	//RANDOM NUMBERS
	private double rand(float low, float high) {
		// Since Math.random is in [0,1), the result lies in [low, high).
		return (low + (Math.random() * (high-low)));
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,	int height) {
		if (this._thread != null) {
			this._thread.onWindowResize(width, height);
		}
	}

	//dispatch touch events to the active tool
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The whole event is handled under mHolder's lock, so it never runs while the render
		// thread is drawing the desk.
		if (touch) {
			synchronized (mHolder) {
				final int touches = event.getPointerCount();
				for (int i = 0; i < touches; i++) {
					final int action = event.getAction();
					// index is the pointer that changed in a POINTER_DOWN or POINTER_UP; maction
					// is the action without that pointer bit.
					final int index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					final int maction = action & MotionEvent.ACTION_MASK;
					final int id = event.getPointerId(i);

					Pointer current = id==finger1.id ? finger1 : finger2;
					current.update(event, i);
					int x = (int) finger1.x, y = (int) finger1.y;

					// Actions above 4 (such as POINTER_DOWN and POINTER_UP) are handled only on
					// the pass for the pointer that changed. On other passes they fall to the else
					// branch, where no case matches them.
					if (maction > 4 && i == index) {
						switch (maction) {
						//MULTI TOUCH EVENTS
						case MotionEvent.ACTION_POINTER_DOWN:
							if (i==index) {
							x = (int) finger1.x; y = (int) finger1.y;
							int x2 = (int) finger2.x, y2 = (int) finger2.y;
							doubleTap = false;
							// A second finger ends any pending double-tap or long-press state.
							doubleTapTimer.cancel();
							doubleTapTimer.purge();
							doubleTapTimer = new Timer();
							longTimer.cancel();
							longTimer.purge();
							longTimer = new Timer();
							Debugger.print("multi_down");

							Point p = new Point(x, y);
							// Both finger points are mapped through Camera's reverse initial
							// matrix before going to the tools, unlike single-finger events, which
							// pass raw coordinates.
							p.transform(Camera.getReverseInitialMatrix());
							x = (int) p.x; y=(int) p.y;
							p = new Point(x2, y2);
							p.transform(Camera.getReverseInitialMatrix());
							x2 = (int) p.x; y2=(int) p.y;


							switch (mode) {
							case MODE_DRAW:
							case MODE_ERASE:
							case MODE_IMAGE:
							case MODE_TEXT: 
							case MODE_SHAPE:
							case MODE_EDIT:
								if (desk != null) desk.onMultiDown(x, y, x2, y2); break;
							case MODE_HAND:Hand.onMultiDown(x, y, x2, y2); break;
							case MODE_LAYERS:
								if (split) LayerSplitter.onMultiDown(x, y, x2, y2);
								else if (transform) Transformer.onMultiDown(x, y, x2, y2);
								else Hand.onMultiDown(x, y, x2, y2);
								break;
							}
						}break;

						//MULTI TOUCH EVENTS
						case MotionEvent.ACTION_POINTER_UP:
							Debugger.print("multi_up");
							draw = true;
							switch (mode) {
							case MODE_SHAPE:
							case MODE_EDIT:
							case MODE_DRAW:
							case MODE_ERASE:
							case MODE_IMAGE:
							// Sends message 94 after the desk or hand gesture ends; the
							// LayerSplitter and Transformer paths do not send it.
							case MODE_TEXT: if (desk != null) desk.onMultiUp(); Container.handler.sendEmptyMessage(94); break;
							case MODE_HAND:Hand.onMultiUp(); 
							Container.handler.sendEmptyMessage(94);
							break;
							case MODE_LAYERS:
								if (split) LayerSplitter.onUp();
								else if (transform) Transformer.onMultiUp();
								else  {
									Hand.onMultiUp();
									Container.handler.sendEmptyMessage(94);
								}
								break;
							}
							drawCanvas = true;
							break;
						}
					} else {
						switch (maction) {
						//SINGLE TOUCH/MOUSE EVENTS
						case MotionEvent.ACTION_DOWN:
							touching = true;
							// Fill and eyedropper take priority over the current mode; in those
							// cases the mode tool gets no down and Pressure is not started.
							if (fill) 		PaintBucket.onDown((int) current.x, (int) current.y);
							else if (eyeDropper) 	Eyedropper.onDown((int) current.x, (int) current.y);
							else {
								Debugger.print("down");
								longPress = true;
								downX = (int) current.x;
								downY = (int) current.y;

								Pressure.onDown(current);
								switch (mode) {
								case MODE_HAND:Hand.onDown((int) current.x, (int) current.y); break;
								case MODE_PERCEPTION:PerceptionTransformer.onDown((int) current.x, (int) current.y); break;
								case MODE_SHAPE:
								case MODE_EDIT:
								case MODE_DRAW:
									Container.handler.sendEmptyMessage(2);
									if (desk != null) desk.onDown((int) current.x, (int) current.y); break;
								case MODE_ERASE:
									draw = false;
									if (desk != null) desk.onDown((int) current.x, (int) current.y); break;
								case MODE_IMAGE:
									if (desk != null) desk.onDown((int) current.x, (int) current.y); break;
								case MODE_TEXT: 
									if (desk != null) desk.onDown((int) current.x, (int) current.y); break;
								case MODE_LAYERS:
									if (split) LayerSplitter.onDown((int) current.x, (int) current.y);
									else if (transform) Transformer.onDown((int) current.x, (int) current.y);
									else Hand.onDown((int) current.x, (int) current.y);
									draw = false;
									break;
								}
							}
							Container.handler.sendEmptyMessage(2);
							break;

						case MotionEvent.ACTION_MOVE:
							Debugger.print("move");

							// Single-finger moves are followed only for pointer id 0; the loop
							// runs once, using the event's current position and not its history.
							if (touches == 1 && id == 0) {
								final int historySize = event.getHistorySize();
								for (int h = 0; h < 1; h++) {
									if (h==0) current.update(event, i);
									else current.updateFromHistory(event, i, h);

									float dx = current.x, dy = current.y;
									// Straight-line distance from the down point, for example down
									// (100,100) and now (106,108) gives exactly 10, which is not
									// above TOUCH_SIZE, so the timers and double-tap stay armed.
									float dist = (float) Math.sqrt(Math.pow((int) dx - downX, 2) + Math.pow((int) dy - downY, 2));
									if (dist > TOUCH_SIZE) {
										longTimer.cancel();
										longTimer.purge();
										longTimer = new Timer();
										doubleTap = false;
										doubleTapTimer.cancel();
										doubleTapTimer.purge();
										doubleTapTimer = new Timer();
									}

									if (fill) PaintBucket.onMove((int) current.x, (int) current.y);
									else if (eyeDropper) Eyedropper.onMove((int) current.x, (int) current.y);
									else {
										draw = false;
										Pressure.onMove(current);
										switch (mode) {
										case MODE_IMAGE:
										case MODE_TEXT: 
										case MODE_SHAPE:
										case MODE_EDIT:
										case MODE_DRAW:if (desk != null) desk.onMove((int) current.x, (int) current.y); break;
										case MODE_PERCEPTION:PerceptionTransformer.onMove((int) current.x, (int) current.y); break;
										case MODE_HAND: 
											Hand.onMove((int) current.x, (int) current.y);
											break;
										case MODE_ERASE:if (desk != null) desk.onMove((int) current.x, (int) current.y); break;
										case MODE_LAYERS: 
											if (split) LayerSplitter.onMove((int) current.x, (int) current.y); 
											else if (transform) { Transformer.onMove(LayersManager.getSelected(), (int) current.x, (int) current.y); LayersManager.redraw(); }
											else Hand.onMove((int) current.x, (int) current.y);
											break;
										}
									}
								}
							} else if (touches == 2 && i == 1) {
								// Two-finger moves are handled once per event, on the pass for the
								// second pointer, using both stored finger positions.
								Debugger.print("multi_move");
								x = (int) finger1.x; y = (int) finger1.y;
								int x2 = (int) finger2.x, y2 = (int) finger2.y;
								Pressure.onMove(finger1);
								switch (mode) {
								case MODE_IMAGE:
								case MODE_TEXT: 
								case MODE_SHAPE:
								case MODE_EDIT:
								case MODE_DRAW:
									if (desk != null) desk.onMultiMove(x, y, x2, y2); Container.handler.sendEmptyMessage(93); break;
								case MODE_HAND: 
									Hand.onMultiMove(x, y, x2, y2);
									Container.handler.sendEmptyMessage(93);
									break;
								case MODE_ERASE: 
									if (desk != null) desk.onMultiMove(x, y, x2, y2); Container.handler.sendEmptyMessage(93); break;
								case MODE_LAYERS: 
									if (split) LayerSplitter.onMultiMove(x, y, x2, y2); 
									else if (transform) { Transformer.onMultiMove(LayersManager.getSelected(), x, y, x2, y2); LayersManager.redraw(); }
									else {Hand.onMultiMove(x, y, x2, y2); Container.handler.sendEmptyMessage(93);}
									break;
								}
							}
							break;

							//SINGLE TOUCH/MOUSE EVENTS
						case MotionEvent.ACTION_UP:
							draw = true;
							Debugger.print("up");
							// doubleTap is still true only if an earlier lift happened within the
							// last 200 ms, so this lift completes a double tap and zooms at its
							// point.
							if (doubleTap && doubleTapZoom) {
								doubleTap = false;
								doubleTapTimer.cancel();
								doubleTapTimer.purge();
								doubleTapTimer = new Timer();
								Camera.doubleTap((int) current.x, (int) current.y);
							}
							longTimer.cancel();
							longTimer.purge();
							longTimer = new Timer();
							// Fill and eyedropper lifts return before the double-tap window below
							// is re-armed; the eyedropper also turns itself off after one pick.
							if (fill) {
								PaintBucket.onUp();
								break;
							}
							if (eyeDropper) {
								Eyedropper.onUp();
								eyeDropper = false;
								invalidate();
								break;
							}
							Pressure.onUp();
							switch (mode) {
							case MODE_SHAPE:
							case MODE_EDIT:
							case MODE_DRAW:if (desk != null) desk.onUp(); break;
							case MODE_ERASE:if (desk != null) desk.onUp(); break;
							case MODE_IMAGE:
							case MODE_TEXT: if (desk != null) desk.onUp(); break;
							case MODE_HAND:Hand.onUp(); break;
							case MODE_PERCEPTION:PerceptionTransformer.onUp(); break;
							case MODE_LAYERS:
								if (split) LayerSplitter.onUp();
								else if (transform) Transformer.onUp();
								else Hand.onUp(); break;
							}

							drawCanvas = true;

							touching = false;
							// Opens a new 200 ms double-tap window whose timer task closes it,
							// unless the next lift arrives first.
							if (doubleTapZoom) {
								doubleTap = true;
								doubleTapTimer.schedule(new TimerTask() {
									@Override
									public void run() {
										doubleTap = false;
									}
								}, 200);
							}
							break;
						}
					}
				}
				// Every handled event asks for a repaint and is consumed.
				drawCanvas = true;
				return true;
			}
		} else return true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Starts a thread that resume created while no surface existed, then runs any image load
		// requested through loadImage.
		hasSurface = true;
		if (this._thread != null) {
			this._thread.start();
		}
		if (loadImage) {
			loadBitmap();
			loadImage = false;
		}
		touch = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stopping the thread here means no frame tries to lock a canvas after the surface is
		// gone.
		hasSurface = false;
		pause();
		touch = false;
	}

	public void loadBitmap() {
		// Switches to MODE_IMAGE (3) and sends message 4.
		changeMode(3);
		Container.handler.sendEmptyMessage(4);
	}
	/**
	 * Posts message 7 carrying the new mode under "mode" to the handler from resume, then updates
	 * the static mode. Leaving MODE_LAYERS clears transform and split, and leaving MODE_HAND
	 * resets Hand.mode to 0.
	 */
	public void changeMode(int newMode) {
		Message message = mHandler.obtainMessage(7);
		Bundle bundle = new Bundle();
		bundle.putInt("mode", newMode);

		message.setData(bundle);
		mHandler.sendMessage(message);
		int oldMode = mode;
		mode = newMode;
		drawCanvas = true;
		if (newMode != MODE_LAYERS) {transform = false; split = false;}
		if (newMode != MODE_HAND) Hand.mode = 0;
	}

	public void showProgress() {
		touch = false;
	}
	public void dismissProgress() {
		touch = true;
	}
	public void reset() {
		Desk.reset();
		split = false;
	}
	/**
	 * Requests a frame now and again one second later through a one-shot Timer that cancels itself
	 * after firing.
	 */
	public static void redraw() {

		drawCanvas = true;
		final Timer t = new Timer();
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				drawCanvas = true;
				t.cancel();
			}
		}, 1000);
	}
	/**
	 * Initialises the eyedropper and routes the next touch to it ahead of the current mode until
	 * the finger lifts.
	 */
	public void forceEyedropper() {
		Eyedropper.init();
		eyeDropper = true;
		redraw();
	}
}
