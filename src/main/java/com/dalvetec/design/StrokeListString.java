package com.dalvetec.design;

public class StrokeListString implements Comparable<StrokeListString>{

	public String loc = null;
	public int layer = -1;
	public int position = -1;
	public int position2 = -1;
	
	/**
	 * loc looks like "layer_position_position2", e.g. "2_5_1" or Stroke.saveToCache's
	 * "2_5_1.stroke". Fewer than three parts leaves all three at -1. A non-number leaves that
	 * field and the later ones at -1.
	 */
	public StrokeListString(String loc){
		this.loc = loc;
		String ss[] = loc.split("_");
		if(ss.length >= 3){
			try{
				layer = Integer.parseInt(ss[0]);
				position = Integer.parseInt(ss[1]);
				position2 = Integer.parseInt(ss[2].replace(".stroke", ""));
			}catch(Exception ex){}
		}
	}
	
	@Override
	public int compareTo(StrokeListString another) {
		if(another.layer == layer){
			if(another.position == position){
				return position2 - another.position2;
			}
			return position - another.position;
		}
		return layer - another.layer;
	}
	
}
