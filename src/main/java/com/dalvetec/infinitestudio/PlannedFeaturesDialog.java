package com.dalvetec.infinitestudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalvetec.id.R;

/**
 * The "coming soon" dialog. Subclasses list the planned features in addItems.
 */
public abstract class PlannedFeaturesDialog {

	public abstract void addItems(Context context, LinearLayout linear);

	/**
	 * Builds the list and shows it in a scrolling dialog with a Close button. Call on the UI thread.
	 */
	public void show(Activity activity) {
		ScrollView scroll = new ScrollView(activity);
		LinearLayout linear = new LinearLayout(activity);
		linear.setOrientation(LinearLayout.VERTICAL);
		linear.setGravity(Gravity.CENTER_HORIZONTAL);
		scroll.addView(linear);
		addItems(activity, linear);

		AlertDialog.Builder planned = new AlertDialog.Builder(activity);
		planned.setTitle(Strings.get(R.string.pref_future_title));
		planned.setView(scroll);
		planned.setNegativeButton(Strings.get(R.string.close), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		planned.show();
	}

	protected void addTextItem(Context context, LinearLayout linear, String text) {
		TextView desc = new TextView(context);
		desc.setText(text);
		desc.setPadding(20, 20, 20, 20);
		desc.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
		linear.addView(desc);
	}
}
