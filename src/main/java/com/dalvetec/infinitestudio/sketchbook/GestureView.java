package com.dalvetec.infinitestudio.sketchbook;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A view that reports long presses and double taps on it to its listeners.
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
	private final GestureDetector detector;

	public GestureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Without claiming the down event no later event of the gesture arrives.
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (longpressListener != null) longpressListener.longpress(e);
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (doubleTapListener != null) doubleTapListener.doubleTap(e);
				return true;
			}
		});
	}

	public void setOnLongpressListener(OnLongpressListener listener) {
		longpressListener = listener;
	}

	public void setOnDoubleTapListener(OnDoubleTapListener listener) {
		doubleTapListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}
}
