/*
 * A Point with a LINE or CURVE type and an id; copy keeps position and type, not id.
 */
package com.dalvetec.design;

import custom.utils.Point;

public class SmartPoint extends Point {
	
	public static final int LINE = 0;
	public static final int CURVE = 1;
	
	public int id;
	public int type = LINE;
	
	public SmartPoint(float x, float y, int type) {
		super(x, y);
		this.type = type;
	}
	
	@Override
	public SmartPoint copy() {
		return new SmartPoint(x, y, type);
	}
	
}
