package com.dalvetec.infinitestudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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
		ScrollView scroll = new ScrollView(activity);
		LinearLayout linear = new LinearLayout(activity);
		linear.setOrientation(LinearLayout.VERTICAL);
		linear.setGravity(Gravity.CENTER_HORIZONTAL);
		scroll.addView(linear);
		addItems(activity, linear);

		AlertDialog.Builder features = new AlertDialog.Builder(activity);
		features.setTitle(getTitle());
		features.setView(scroll);
		features.setNegativeButton(Strings.get(R.string.close), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		features.show();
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
