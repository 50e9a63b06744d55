/*
 * Keeps per-stroke pressure as static state shared by all callers, so the calls must come in the
 * order onDown, onMove, onUp. onDown resets that state and starts a path at the touch point. Each
 * onMove extends the path and writes a smoothed pressure into the Pointer. In SCREEN or SPEED
 * type, that pressure comes from the screen reading or from drawing speed and is clamped to
 * 0.1..1.4 before smoothing. When pressure is off it stays 1.
 */
package com.dalvetec.design;

import android.graphics.Path;
import android.graphics.PathMeasure;

import custom.utils.Debugger;
import custom.utils.Line;

public class Pressure {
	
	public static boolean on = false;
	public static float pressure;
	public static float speed;
	
	public static int type = 1;
	public static final int SIZE = 0, SCREEN = 1, SPEED = 2;
	
	public static float intensity = 1;
	
	public static int x, y;
	public static boolean hasPressure;
	public static int prevX, prevY;
	public static float prevLength;
	public static long then;
	
	public static int mode = 0, mul = 2, amp = 1;
	public static final int NONE = 0, FADE = 1, BOTH = 2;
	
	public static Pointer prevPointer = new Pointer(0);
	
	private static float prevPressure;
	
	private static boolean testPressure = true;
	private static int count = 0;
	
	private static Path path = new Path();
	
	public static float buffer = 1;
	
	public static void init(int type, float intensity) {
		Pressure.type = type;
		Pressure.intensity = intensity;
	}
	
	public static void onDown(Pointer pointer) {
		
		Pressure.speed = 0;
		Pressure.then = System.currentTimeMillis();
		Pressure.prevLength = 0;
		// With pressure on, a stroke starts at 0 so the smoothing in onMove ramps up from zero;
		// with it off, the stroke starts at 1.
		Pressure.prevPressure = Pressure.on ? 0 : 1;
		Pressure.prevPointer = pointer.copy();
		Pressure.pressure = Pressure.on ? 0 : 1;
		pointer.pressure = Pressure.pressure;
		
		Pressure.prevX = (int) pointer.x;
		Pressure.prevY = (int) pointer.y;
		
		path = new Path();
		path.moveTo(pointer.x, pointer.y);
		
	}
	
	public static void onMove(Pointer pointer) {
		
		// A screen that keeps reporting zero pressure falls back to speed-based pressure
		if(Pressure.on && testPressure && type == SCREEN) {
			if(pointer.pressure == 0) {
				count++;
				// count is not reset in this class, so eleven zero-pressure moves in total switch
				// to SPEED, while the first non-zero reading ends the test for good.
				if(count > 10) {
					Pressure.type = SPEED;
					testPressure = false;
				}
			}
			else {
					testPressure = false;
			}
		}
		
		path.lineTo(pointer.x, pointer.y);
		PathMeasure pm = new PathMeasure(path, false);
		float length = pm.getLength();
		float dl = length - prevLength;
		
		// Speed is re-measured only after more than 100 units of new path length, as length over
		// milliseconds since the last measurement; shorter moves keep the old speed.
		if(dl > 100) {
			long now = System.currentTimeMillis();
			int dt = (int) (now - then);
			Pressure.speed = dl / dt;
			then = now;
			Pressure.prevLength = length;
		}
		
		Line line = new Line(prevX, prevY, pointer.x, pointer.y);
		
		if(type == SCREEN) {
			// With amp 1 and mul 2, a reading of 0.5 gives 1.0, and 0.8 gives 1.6, which is
			// clamped to 1.4.
			Pressure.pressure = Pressure.on ? (float) Math.pow(pointer.pressure, amp) * mul : 1;
			if(Pressure.pressure < 0.1f) Pressure.pressure = 0.1f;
			if(Pressure.pressure > 1.4f) Pressure.pressure = 1.4f;
		}
		else if(type == SPEED) {
			Pressure.pressure = speed;
			if(Pressure.pressure < 0.1f) Pressure.pressure = 0.1f;
			if(Pressure.pressure > 1.4f) Pressure.pressure = 1.4f;
		}
		
		// Smooth the change towards the new pressure
		float dist = pressure - prevPressure;
		// A buffer of 1 takes the new value at once; with buffer 4, previous 0.2 and target 1.0,
		// pressure becomes 0.4.
		dist /= buffer;
		pressure = prevPressure + dist;
		prevPressure = pressure;
		// prevPressure has already stored the smoothed value, so forcing 1 here only changes what
		// the pointer receives.
		if(!Pressure.on) pressure = 1;
		Debugger.print("pressure = " + pressure);
		pointer.pressure = Pressure.pressure;
		
		prevPointer = pointer.copy();
		
		prevX = (int) pointer.x;
		prevY = (int) pointer.y;
		
	}

	private static int lastTime;
	
	public static void onUp() {
		
		Pressure.speed = 0;
		Pressure.lastTime = 0;
		path.rewind();
		Pressure.prevPressure = Pressure.pressure;
		
	}
	
}
