/*
 * An image button fronting a set of MenuItems: a tap runs the selected item's onClick, while a 500
 * ms long press or a drag past the edge named by direction reveals a bar (view) holding the other
 * items. While dragging, the distance past that edge, in button-sized steps, picks an item. On
 * release the choice becomes the button's icon and is saved to SharedPreferences under pref.
 * setItems must run before touches arrive, since items, view and prefs start null.
 */
package com.dalvetec.design.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.dalvetec.id.R;

import custom.utils.Debugger;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MultiMenuButton extends ImageButton{

	private MenuItem[] items;
	private String pref;
	private SharedPreferences prefs;

	private int selected = 0;

	private boolean down = false;
	private Timer longTimer = new Timer();
	private boolean out;
	private int prevSelected;
	private int downX;
	private int downY;
	public static final int LEFT = 0;
	public static final int TOP = 1;
	public static final int RIGHT = 2;
	public static final int BOTTOM = 3;
	private int direction = RIGHT;
	private View view;
	private boolean outted;
	/**
	 * Timer tasks run on the Timer's thread, so the long-press task posts here to change views on
	 * the thread that created the button.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			forceShowAltBar();
			// force marks a bar opened by long press, so the release that follows leaves it open
			// instead of clicking.
			force = true;
			outted = true;
		};
	};
	private boolean force;
	
	public MultiMenuButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public boolean onTouchEvent(MotionEvent event){
		// Converted to parent coordinates so it can be compared with getLeft, getTop, getRight and
		// getBottom.
		int x = (int) (getLeft() + event.getX());
		int y = (int) (getTop() + event.getY());
		int w = getWidth();
		int h = getHeight();
		int s = Math.max(w, h);
		switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				down = true;
				force = false;
				setPressed(true);
				out = false;
				outted = false;
				prevSelected = selected;
				
				// long press opens the menu bar
				longTimer.schedule(new TimerTask(){

					@Override
					public void run() {
						handler.sendEmptyMessage(0);
					}
				}, 500);
				break;
			case MotionEvent.ACTION_UP:
				// A cancelled Timer cannot schedule again, so a new one replaces it each time.
				longTimer.cancel();
				longTimer.purge();
				longTimer = new Timer();
				invalidate();
				// A release after dragging out clicks the chosen item, a plain tap clicks only
				// while the bar is hidden, and a drag that left through another edge clicks
				// nothing.
				if(!force){
					if(out){
						performClick();
					}else if(!outted){
						if(view.getVisibility()==View.GONE){
							performClick();
						}
					}
				}
				out = false;
				outted = false;
				if(!force)view.setVisibility(View.GONE);
				setPressed(false);
				down = false;
				updateMainItem();
				force = false;
				// Saved on every release, even when the selection is unchanged.
				prefs.edit().putInt(pref, selected).commit();
				break;
			case MotionEvent.ACTION_CANCEL:
				longTimer.cancel();
				longTimer.purge();
				longTimer = new Timer();
				setPressed(false);
				down = false;
				updateMainItem();
				break;
			case MotionEvent.ACTION_MOVE:
				boolean mOut = false;
				boolean oOut = false;
				// Holds a step count and shadows the field, which is reached as this.selected
				// below.
				int selected = 0;
				// Each distance is positive only when the point lies beyond that edge.
				float dl = getLeft() - x;
				float dt = getTop() - y;
				float dr = x - getRight();
				float db = y - getBottom();
				Debugger.print("dl = "+dl);
				switch(direction){
					case LEFT:
						mOut = dl>0;
						oOut = (dl>0)||(dt>0)||(db>0);
						selected = (int) (dl / s);
						break;
					case TOP:
						mOut = dt>0;
						oOut = (dl>0)||(dr>0)||(db>0);
						selected = (int) (dt / s);
						break;
					case RIGHT:
						mOut = dr>0;
						oOut = (dl>0)||(dt>0)||(db>0);
						// Example: a 48x40 button gives s = 48; dr = 100 gives 2, so
						// updateSelected(1) picks the second bar item. Any dr from 1 to 47 gives
						// 0, and the resulting -1 is clamped to the first.
						selected = (int) (dr / s);
						break;
					case BOTTOM:
						mOut = db>0;
						oOut = (dl>0)||(dt>0)||(dr>0);
						selected = (int) (db / s);
						break;
				}
				// Leaving through the menu edge shows the bar; leaving through any other edge
				// hides it and restores the previous selection.
				if(mOut){
					longTimer.cancel();
					longTimer.purge();
					longTimer = new Timer();
					out = true;
					showAltBar();
					outted = true;
					force = false;
					setPressed(false);
				}else if(oOut){
					outted = true;
					setPressed(false);
					longTimer.cancel();
					longTimer.purge();
					longTimer = new Timer();
					force = false;
					view.setVisibility(View.GONE);
					this.selected = prevSelected;
				}else if(!force){
					out = false;
					setPressed(true);
					view.setVisibility(View.GONE);
					this.selected = prevSelected;
				}
				if(out){
					updateSelected(selected-1);
				}
				break;
		}
		return true;
	}

	private void showAltBar() {
		for(MenuItem item : items){
			item.button.setVisibility(View.VISIBLE);
		}
		// The current item is left out of the bar, since it is already on the main button.
		items[this.prevSelected].button.setVisibility(View.GONE);
		view.setVisibility(View.VISIBLE);
	}
	
	private void forceShowAltBar() {
		for(MenuItem item : items){
			item.button.setVisibility(View.VISIBLE);
			item.setForce();
		}
		items[this.prevSelected].button.setVisibility(View.GONE);
		view.setVisibility(View.VISIBLE);
	}

	private void updateSelected(int s) {
		List<MenuItem> newItems = new LinkedList<MenuItem>();
		for(int i=0;i<items.length;i++){
			// Bar positions skip prevSelected, so positions are counted among the shown items
			// only.
			if(i!=prevSelected) newItems.add(items[i]);
		}
		if(s<0) s = 0;
		if(s>newItems.size()-1) s = newItems.size()-1;
		for(MenuItem item : items){
			item.setActive(false);
		}
		Debugger.print("selected = "+selected);
		// Maps the bar position back to an index in the full items array.
		selected = indexOf(newItems.get(s));
		getSelected().setActive(true);
	}

	public void updateMainItem() {
		if(items==null) return;
		// The main icon is not changed while a finger is down.
		if(down) return;
		setImageResource(getSelected().getResource());
	}

	private int indexOf(MenuItem menuItem) {
		for(int i=0;i<items.length;i++){
			if(menuItem == items[i]) return i;
		}
		return -1;
	}

	public void setItems(final View view, MenuItem[] menuItems, int direction, final SharedPreferences prefs, final String pref){
		items = menuItems;
		this.direction = direction;
		this.view = view;
		this.prefs = prefs;
		this.pref = pref;
		
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getSelected().onClick();
			}
		});
		
		for(int i=0;i<items.length;i++){
			final int index=i;
			items[i].button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping a bar entry selects it, hides the bar and clicks the main button so
					// the item's onClick runs.
					selected = index;
					view.setVisibility(View.GONE);
					updateMainItem();
					performClick();
					prefs.edit().putInt(pref, selected).commit();
				}
			});
		}
		
		int s = prefs.getInt(pref, 0);
		// A stored index outside the current items falls back to 0.
		if(s<0){
			s = 0;
		}else if(s>=items.length){
			s = 0;
		}
		selected = s;//restore last selected state
		updateMainItem();
	}
	
	public MenuItem getSelected(){
		return items[selected];
	}
	
	/**
	 * Subclasses supply active() and onClick; button is the item's entry in the bar, and id and
	 * activeId are the image resources shown on the main button.
	 */
	public static abstract class MenuItem{

		private ImageButton button;
		private int id;
		private int activeId;

		public MenuItem(ImageButton button, int id, int activeId) {
			this.button = button;
			this.id = id;
			this.activeId = activeId;
		}

		public void setForce() {
			button.setBackgroundResource(R.drawable.single_menu_btn);
		}
		
		public int getResource(){
			// Shows activeId whenever active() is true, otherwise id.
			return active()?activeId:id;
		}
		
		public void setActive(boolean b){
			button.setBackgroundResource(b?R.drawable.single_menu_button_pressed:R.drawable.single_menu_button);
		}
		
		public abstract boolean active();
		public abstract void onClick();
	}

}
