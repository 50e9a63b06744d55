/*
 * Button that toggles Shape.anchor between 1 (anchor_top_left icon) and 0 (anchor_center icon) and
 * shows the matching icon. A click posts empty message 3 to Container.handler, flips the anchor,
 * refreshes the icon, and then calls BrushManager.create and Symmetry.init.
 */
package com.dalvetec.design.views;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;

import com.dalvetec.design.BrushManager;
import com.dalvetec.design.Container;
import com.dalvetec.design.brushes.Shape;
import com.dalvetec.design.brushes.Symmetry;
import com.dalvetec.id.R;

public class AnchorButton extends Button{
	
	private Resources res;
	
	public AnchorButton(Context context){
		super(context);
		res = getResources();
		
		setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Container.handler.sendEmptyMessage(3);
				click();
				updateBackground();
				BrushManager.create();
				Symmetry.init();
			}
			
		});
		updateBackground();
	}
	
	public static void click(){
		// Only 1 becomes 0; every other value, including 0, becomes 1.
		Shape.anchor = Shape.anchor==1?0:1;
	}
	
	/**
	 * Lets outside code bring the icon back in step after Shape.anchor was changed elsewhere, for
	 * example through the static click().
	 */
	public void update(){
		updateBackground();
	}
	
	private void updateBackground(){
		// For values other than 0 and 1 the background is left unchanged.
		switch(Shape.anchor){
		case 1:
			this.setBackgroundResource(R.drawable.anchor_top_left);
			break;
		case 0:
			this.setBackgroundResource(R.drawable.anchor_center);
			break;
		}
	}
}
