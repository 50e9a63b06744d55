/*
 * Gives a plain View two callback slots, one for long presses and one for double taps, each
 * holding a single listener that its setter stores.
 */
package com.dalvetec.infinitestudio.sketchbook;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A view that holds a long-press and a double-tap listener, which MainControls.apply sets.
 */
public class GestureView extends View {

	public interface OnLongpressListener {
		void longpress(MotionEvent event);
	}

	public interface OnDoubleTapListener {
		void doubleTap(MotionEvent event);
	}

	private OnLongpressListener longpressListener;
	private OnDoubleTapListener doubleTapListener;

	public GestureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Each setter replaces any earlier listener, and passing null empties the slot.
	 */
	public void setOnLongpressListener(OnLongpressListener listener) {
		longpressListener = listener;
	}

	public void setOnDoubleTapListener(OnDoubleTapListener listener) {
		doubleTapListener = listener;
	}
}
