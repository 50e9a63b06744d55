/*
 * Dialog that lists ten brush slots as StrokeViews, ordered by Collections.sort over
 * ComparableIndex pairs of slot and usage count. Counts are kept in default SharedPreferences
 * under "PREF_BRUSH_COUNT_" plus the slot. Picking a brush stores the slot's count plus one, sets
 * BrushManager.type to the slot's brush type, and notifies the listener if one is set.
 */
package com.dalvetec.design.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.dalvetec.design.BrushManager;
import com.dalvetec.design.ComparableIndex;
import com.dalvetec.design.ImageManager;
import com.dalvetec.design.OnBrushChangedListener;
import com.dalvetec.id.R;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class BrushPicker extends AlertDialog{

	private Context context;
	private SharedPreferences prefs;
	private OnBrushChangedListener listener = null;
	
	public BrushPicker(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// The fullscreen flag is added before setContentView inflates the layout.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.brush_picker);
		
		LinearLayout brushes = (LinearLayout) findViewById(R.id.stroke_layout);
		
		loadScroller(brushes);
	}
	
	public void setOnBrushChangedListener(OnBrushChangedListener listener){
		this.listener = listener;
	}
	
	private void loadScroller(LinearLayout scroller){
		
		// The layout is cleared first, so repeated loading does not duplicate brush views.
		scroller.removeAllViews();
		
		List<ComparableIndex> brushes = new LinkedList<ComparableIndex>();
		
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Slots 0 through 9, ten in all; a count never saved reads as 0.
		for(int i = 0; i <= 9; i++){
			brushes.add(new ComparableIndex(i, prefs.getInt("PREF_BRUSH_COUNT_" + i, 0)));
		}
		Collections.sort(brushes);
		
		for(int i = 0; i < brushes.size(); i++){
			addBrushView(brushes.get(i), scroller);
		}
	}
	
	private void addBrushView(final ComparableIndex index, LinearLayout scroller){
		final int id;
		// maps the picker slot to its brush type
		switch(index.index){
			// For example, slot 0 shows type 1 and slot 1 shows type 0. The default branch gives
			// type 0 for any slot outside 0–9.
			case 0: id = 1; break;
			case 1: id = 0; break;
			case 2: id = 2; break;
			case 3: id = 4; break;
			case 4: id = 14; break;
			case 5: id = 12; break;
			case 6: id = 15; break;
			case 7: id = 16; break;
			case 8: id = 17; break;
			case 9: id = 18; break;
			default: id = 0;
		}
		StrokeView strokeView = new StrokeView(context, ImageManager.getDrawableId(id));
		strokeView.setOnBrushChangedListener(new OnBrushChangedListener(){
			@Override
			public void brushChanged(){
				SharedPreferences.Editor edit = prefs.edit();
				// This writes the count read when the list was built plus one. index.value itself
				// is not updated, so a new order appears only after loadScroller runs again.
				edit.putInt("PREF_BRUSH_COUNT_" + index.index, index.value + 1);
				edit.commit();
				
				BrushManager.type = id;
				// The listener is optional and stays null until setOnBrushChangedListener is
				// called.
				if(listener!=null){
					listener.brushChanged();
				}
			}
		});
		strokeView.setBackgroundDrawable(context.getResources().getDrawable(android.R.drawable.alert_light_frame));
		scroller.addView(strokeView);
	}
	
}
