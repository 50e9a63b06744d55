package com.dalvetec.infinitestudio;

import com.dalvetec.infinitestudio.sketchbook.GestureView;

/**
 * Maps hardware keys and touch gestures to the app's actions. Each app supplies a subclass; the
 * int arguments are the mode values that the app's settings store.
 */
public abstract class MainControls {

	/**
	 * Runs the action of mode value for a volume-down (or express key) press.
	 */
	public abstract void handleVolumeDown(int value);

	/**
	 * Runs the action of mode volume for a volume-up press, the counterpart of handleVolumeDown.
	 */
	public abstract void handleVolumeUp(int volume);

	/**
	 * Hooks the gesture listeners of gestureView to handleGestureEvent.
	 */
	public abstract void apply(GestureView gestureView);

	/**
	 * Runs the action of gesture mode event.
	 */
	protected abstract void handleGestureEvent(int event);
}
