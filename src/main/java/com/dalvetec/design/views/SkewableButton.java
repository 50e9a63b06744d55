/*
 * Button that toggles the static Shape.skewable flag and shows a lock image matching its state. A
 * click sends message 3 to Container.handler, toggles the flag, updates the image and rebuilds the
 * brush and symmetry.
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

public class SkewableButton extends Button {
	
	private Resources res = getResources();

	public SkewableButton(Context context) {
		super(context);
		
		this.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Container.handler.sendEmptyMessage(3);
				click();
				updateBackground();
				BrushManager.create();
				Symmetry.init();
			}
		});
		
		updateBackground();
	}
	
	/**
	 * Static so other code can toggle the flag without a view; a button then needs update to show
	 * the new state.
	 */
	public static void click(){
		Shape.skewable = Shape.skewable ? false : true;
	}
	
	public void update(){
		updateBackground();
	}
	
	private void updateBackground(){
		if(Shape.skewable){
			setBackgroundResource(R.drawable.lock);
		}else{
			setBackgroundResource(R.drawable.lock_on);
		}
	}

}
