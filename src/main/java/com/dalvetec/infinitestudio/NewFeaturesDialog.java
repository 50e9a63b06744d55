package com.dalvetec.infinitestudio;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvetec.id.R;

/**
 * The "what's new" dialog. Subclasses list the release notes in addItems, newest release first,
 * each release a version heading followed by its text items.
 */
public abstract class NewFeaturesDialog {

	public abstract void addItems(Context context, LinearLayout linear);

	/**
	 * Builds the notes and shows them in a scrolling dialog with a Close button. Call on the UI
	 * thread.
	 */
	public void show(Activity activity) {
		LinearLayout linear = HelpDialog.column(activity);
		addItems(activity, linear);
		HelpDialog.show(activity, getTitle(), linear);
	}

	protected String getTitle() {
		return Strings.get(R.string.pref_changes_title);
	}

	protected void addVersionItem(Context context, LinearLayout linear, String version) {
		TextView desc = new TextView(context);
		desc.setText(version);
		desc.setPadding(20, 20, 20, 20);
		desc.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
		desc.setTypeface(null, Typeface.BOLD);
		linear.addView(desc);
	}

	protected void addTextItem(Context context, LinearLayout linear, String text) {
		TextView desc = new TextView(context);
		desc.setText(text);
		// Padding is in raw pixels, text size in points.
		desc.setPadding(20, 20, 20, 20);
		desc.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
		linear.addView(desc);
	}
}
