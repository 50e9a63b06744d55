package com.dalvetec.design;

import android.view.MotionEvent;

/**
 * One touch or stylus pointer as read from a MotionEvent: position, pressure, tilt and tool type.
 * Pressure and the brushes read it; Pressure overwrites pressure with its smoothed value.
 */
public class Pointer {

	public int id;
	public float x, y;
	public float pressure = 1;
	/**
	 * 1 for a pointer held upright or without a tilt axis (a finger), falling to 0 for a stylus
	 * lying flat. TaperedPoly multiplies its calligraphy angle by it.
	 */
	public float tilt = 1;

	private int toolType = MotionEvent.TOOL_TYPE_UNKNOWN;

	public Pointer(int id) {
		this.id = id;
	}

	/**
	 * Reads the current sample of the pointer at pointerIndex.
	 */
	public void update(MotionEvent e, int pointerIndex) {
		id = e.getPointerId(pointerIndex);
		x = e.getX(pointerIndex);
		y = e.getY(pointerIndex);
		pressure = e.getPressure(pointerIndex);
		tilt = (float) Math.cos(e.getAxisValue(MotionEvent.AXIS_TILT, pointerIndex));
		toolType = e.getToolType(pointerIndex);
	}

	/**
	 * Reads the historical sample historyPos of the pointer at pointerIndex.
	 */
	public void updateFromHistory(MotionEvent e, int pointerIndex, int historyPos) {
		id = e.getPointerId(pointerIndex);
		x = e.getHistoricalX(pointerIndex, historyPos);
		y = e.getHistoricalY(pointerIndex, historyPos);
		pressure = e.getHistoricalPressure(pointerIndex, historyPos);
		tilt = (float) Math.cos(e.getHistoricalAxisValue(MotionEvent.AXIS_TILT, pointerIndex, historyPos));
		toolType = e.getToolType(pointerIndex);
	}

	public Pointer copy() {
		Pointer p = new Pointer(id);
		p.x = x;
		p.y = y;
		p.pressure = pressure;
		p.tilt = tilt;
		p.toolType = toolType;
		return p;
	}

	/**
	 * The eraser end of a stylus.
	 */
	public boolean isEraser() {
		return toolType == MotionEvent.TOOL_TYPE_ERASER;
	}

	/**
	 * A finger; a pointer that is neither finger nor eraser draws as a pen.
	 */
	public boolean isFinger() {
		return toolType == MotionEvent.TOOL_TYPE_FINGER;
	}

}
