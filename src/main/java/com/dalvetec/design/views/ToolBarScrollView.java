package com.dalvetec.design.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * The left tool bar's scroller. It is as wide as its widest row, a tool with its alternatives
 * open, so a touch beside a shorter row goes on to the panels and bars under it.
 */
public class ToolBarScrollView extends ScrollView {

	public ToolBarScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			ViewGroup bar = (ViewGroup) getChildAt(0);
			float y = event.getY() + getScrollY();
			for (int i = 0; i < bar.getChildCount(); i++) {
				View row = bar.getChildAt(i);
				if (y >= row.getTop() && y < row.getBottom() && event.getX() >= row.getRight())
					return false;
			}
		}
		return super.dispatchTouchEvent(event);
	}
}
