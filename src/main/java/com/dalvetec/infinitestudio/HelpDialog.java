package com.dalvetec.infinitestudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalvetec.id.R;

/**
 * A scrolling help dialog. Subclasses fill it in addItems with titles, pictures and text rows, in
 * the order they are to be read.
 */
public abstract class HelpDialog {

	public abstract void addItems(Context context, LinearLayout linear);

	/**
	 * Builds the item list and shows it with a Close button. Call on the UI thread.
	 */
	public void show(Activity activity) {
		LinearLayout linear = column(activity);
		addItems(activity, linear);
		show(activity, null, linear);
	}

	/**
	 * An empty centred column for addItems (vertical before any item is added, so that items
	 * added without layout params fill its width).
	 */
	static LinearLayout column(Activity activity) {
		LinearLayout linear = new LinearLayout(activity);
		linear.setOrientation(LinearLayout.VERTICAL);
		linear.setGravity(Gravity.CENTER_HORIZONTAL);
		return linear;
	}

	/**
	 * Shows linear in a scrolling dialog with a Close button, under title unless it is null.
	 * NewFeaturesDialog shows its notes this way too.
	 */
	static void show(Activity activity, String title, LinearLayout linear) {
		ScrollView scroll = new ScrollView(activity);
		scroll.addView(linear);
		new AlertDialog.Builder(activity).setTitle(title).setView(scroll).setNegativeButton(Strings.get(R.string.close), null).show();
	}

	/**
	 * Section heading: bold 10 pt dark grey, centred across the full width.
	 */
	protected void addTitleItem(Context context, LinearLayout linear, String text) {
		TextView title = new TextView(context);
		title.setPadding(20, 10, 20, 0);
		title.setText(text);
		title.setTextColor(Color.rgb(60, 60, 60));
		title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 10);
		title.setGravity(Gravity.CENTER);
		title.setTypeface(null, Typeface.BOLD);
		linear.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	protected void addImageItem(Context context, LinearLayout linear, int drawableId) {
		ImageView image = new ImageView(context);
		image.setPadding(20, 5, 20, 0);
		image.setImageResource(drawableId);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		linear.addView(image);
	}

	/**
	 * Body row: 8 pt light grey.
	 */
	protected void addTextItem(Context context, LinearLayout linear, String text) {
		TextView row = new TextView(context);
		row.setPadding(20, 0, 20, 0);
		row.setText(text);
		row.setTextColor(Color.rgb(100, 100, 100));
		row.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
		linear.addView(row);
	}
}
