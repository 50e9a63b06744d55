/*
 * Holds one touch event as a type code, one or two pointer positions and a pressure; the
 * single-pointer constructor leaves x2 and y2 at zero.
 */
package com.dalvetec.design;

public class TouchEvent {

	public static final int DOWN=0;
	public static final int MOVE=1;
	public static final int UP=2;
	public static final int MULTI_DOWN=3;
	public static final int MULTI_MOVE=4;
	public static final int MULTI_UP=5;
	/**
	 * Both constructors overwrite this default.
	 */
	public int type=DOWN;
	public float x1,y1,x2,y2;
	public float pressure;

	public TouchEvent(int type,float x,float y,float p) {
		this.type=type;
		x1=x;
		y1=y;
		this.pressure=p;
	}
	public TouchEvent(int type,float x1,float y1,float x2,float y2,float p) {
		this.type=type;
		this.x1=x1;
		this.y1=y1;
		this.x2=x2;
		this.y2=y2;
		this.pressure=p;
	}
	public void transform() {
		
	}
	public void save() {
		
	}
	public void load() {
		
	}
}
