package com.dalvetec.infinitestudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
		ScrollView scroll = new ScrollView(activity);
		LinearLayout linear = new LinearLayout(activity);
		linear.setOrientation(LinearLayout.VERTICAL);
		linear.setGravity(Gravity.CENTER_HORIZONTAL);
		scroll.addView(linear);
		addItems(activity, linear);

		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setView(scroll);
		alert.setCancelable(true);
		alert.setNegativeButton(Strings.get(R.string.close), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		alert.show();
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
