/*
 * Turns a stream of pointer samples into one smoothed stroke pressure value, kept in static
 * fields. onDown resets the state and starts a path at the touch point. Each onMove computes a
 * target in one of two ways: from the pointer's reported pressure, scaled against recent readings,
 * or from drawing speed measured along the growing path. It then moves the shared pressure value
 * part of the way toward that target. onUp keeps the last value, so calls must run onDown, then
 * onMove, then onUp for one stroke at a time.
 */
package com.drabelio.sketch;

import android.graphics.Path;
import android.graphics.PathMeasure;

import custom.utils.Debugger;
import custom.utils.Line;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Pressure {
	
	public static final int NONE = 0;
	public static final int FADE = 1;
	
	public static final int SCREEN = 1;
	
	public static final int SIZE = 0;
	/**
	 * SPEED and BOTH both equal 2, so the default type BOTH takes the speed branch of onMove.
	 */
	public static final int SPEED = 2;
	public static final int BOTH = 2;
	
	public static int type = BOTH;
	public static float intensity = 1;
	public static int mode = SIZE;
	public static int mul = 1;
	public static float amp = 1;

	public static boolean hasPressure;
	public static float pressure;
	public static float speed;
	private static int lastTime;
	public static long then;
	private static float prevPressure;

	private static boolean testPressure = true;
	private static int count = 0;
	
	private static Path path = new Path();
	public static float prevLength;
	private static Pointer pointer;
	
	public static float buffer = 2.0f;
	

	public static void init(int type, float intensity) {
		
		Pressure.type = type;
		Pressure.intensity = intensity;
		
	}
	
	public static int prevX, prevY;
	static public boolean on;
	private static List<Float> prevReadings = new LinkedList<Float>();
	
	public static void onDown(Pointer p) {
		
		speed = 0;
		then = System.currentTimeMillis();
		prevLength = 0;
		// With pressure on, a stroke starts from 0 and ramps up through the smoothing step in
		// onMove; otherwise it starts from 1.
		prevPressure = on ? 0 : 1;
		
		pointer = p;
		pressure = !on ? 1 : 0;

		prevX = (int)p.x;
		prevY = (int)p.y;
		
		path = new Path();
		path.moveTo(p.x, p.y);
		
	}
	
	public static void onMove(Pointer p) {
		
		// While testing screen pressure, more than 10 moves that report 0 switch type to SPEED for
		// good; the first non-zero reading ends the test.
		if (on && testPressure && type == SCREEN) {
			if (p.pressure == 0) {
				count++;
				if (count > 10) {
					type = SPEED;
					testPressure = false;
				}
			} else {
				testPressure = false;
			}
		}
		
		Line line = new Line(prevX, prevY, p.x, p.y);
		
		if (type == SCREEN) {
			
			float real = p.pressure;
			
			prevReadings.add(real);
			// Keeps at most the 200 latest readings as the history used for scaling.
			if (prevReadings.size() > 200)
				prevReadings.remove(0);
			
			// Scales the reading between the mean of the 10 lowest and the 5 highest readings: min
			// 0.2, max 0.6 and reading 0.5 give 0.3 / 0.4 = 0.75, kept within 0.25 to 1.5.
			if (prevReadings.size() >= 10) {
				List<Float> list = new LinkedList<Float>();
				for (float f : prevReadings) {
					list.add(f);
				}
				Collections.sort(list);
				float minCount = 0;
				for (int i = 0; i < 10; i++) {
					minCount += list.get(i);
				}
				minCount /= 10;
				float maxCount = 0;
				for (int i = list.size() - 1; i >= list.size() - 5; i--) {
					maxCount += list.get(i);
				}
				maxCount /= 5;
				
				float range = real - minCount;
				range /= maxCount - minCount;
				
				if (range < 0.25f) {
					range = 0.25f;
				} else if (range > 1.5f)
					range = 1.5f;
				
				Debugger.print("min = " + minCount);
				Debugger.print("max = " + maxCount);

				// The scaled value replaces the raw reading only when max exceeds min, so a flat
				// history leaves it unchanged.
				if (maxCount > minCount)
					p.pressure = range;
			}
			
			pressure = (on) ? (float)Math.pow(p.pressure, amp) * mul : 1;
			if (pressure < 0.1f) pressure = 0.1f;
			if (pressure > 1.4f) pressure = 1.4f;
			
		} else if (type == SPEED) {
			path.lineTo(p.x, p.y);
			float length = new PathMeasure(path, false).getLength();
			
			float one = 10f;
			
			float difference = length - prevLength;
			
			// Speed is sampled only after at least 10 more pixels of path; 20 pixels in 10 ms
			// gives (2)^2 = 4, which is then clamped to 1.5.
			if (difference > one) {
				
				long now = System.currentTimeMillis();
				int time = (int)(now - then);
				speed = (float)Math.pow(difference / time, 2);
				then = now;
				prevLength = length;
				
			}
			
			pressure = speed;
			if (pressure < 0.25f) pressure = 0.25f;
			if (pressure > 1.5f) pressure = 1.5f;
			
		}
		
		// Moves 1/buffer of the way to the target: with buffer 2, from 0 toward 1 gives 0.5, then
		// 0.75.
		float difference = pressure - prevPressure;
		difference /= buffer;
		pressure = prevPressure + difference;
		prevPressure = pressure;

		prevX = (int)p.x;
		prevY = (int)p.y;
		
	}
	
	public static void onUp() {
		
		speed = 0;
		lastTime = 0;
		// Carries the final value over as the start of smoothing for the next stroke.
		prevPressure = pressure;
		
	}
	
}
