/*
 * Draws every registered template onto a canvas, in list order.
 */
package com.dalvetec.design;

import android.graphics.Canvas;

import java.util.LinkedList;
import java.util.List;

public class TemplateContainer {

	static List<Template> templates = new LinkedList<Template>();
	
	public static void draw(Canvas canvas){
		for(Template t : templates) t.draw(canvas);
	}
	
}
