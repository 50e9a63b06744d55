/*
 * Parses a "layer_position" name and orders such names numerically by layer, then by position, so
 * "3_10" sorts after "3_2". A parse failure leaves that field and any later one at -1.
 */
package com.dalvetec.design;

public class StrokeString implements Comparable<StrokeString>{

	public String loc = null;
	public int layer = -1;
	public int position = -1;
	
	public StrokeString(String loc){
		this.loc = loc;
		String ss[] = loc.split("_");
		if(ss.length >= 2){
			try{
				layer = Integer.parseInt(ss[0]);
				position = Integer.parseInt(ss[1]);
			}catch(Exception ex){}
		}
	}
	
	@Override
	public int compareTo(StrokeString another) {
		if(another.layer == layer){
			return position - another.position;
		}
		return layer - another.layer;
	}
	
}
