package com.dalvetec.design.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Small popup window holding one view. It closes on dismiss() or on a touch outside it.
 */
public class Popup {
	private PopupWindow window;
	private int popStyle = 0;

	public Popup(Context context, View view) {
		window = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// Opaque, so that its labels read over the drawing; without a background the window
		// ignores touches outside it.
		window.setBackgroundDrawable(new ColorDrawable(Color.rgb(38, 50, 56)));
		window.setOutsideTouchable(true);
	}

	/**
	 * 1 drops the popup below its anchor; any other value centres it on the anchor's window.
	 */
	public void setPopStyle(int style) {
		popStyle = style;
	}

	public void show(View anchor) {
		if (popStyle == 1) {
			// Moved left as far as it takes to keep it on the window.
			int width = anchor.getRootView().getWidth();
			int[] at = new int[2];
			anchor.getLocationInWindow(at);
			window.getContentView().measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
			window.showAsDropDown(anchor, Math.min(0, width - at[0] - window.getContentView().getMeasuredWidth()), 0);
		} else
			window.showAtLocation(anchor, Gravity.CENTER, 0, 0);
	}

	public void dismiss() {
		window.dismiss();
	}
}
