/*
 * Opens the shapes dialog from the shape preview. Each click inflates a new shape dialog layout
 * and hands it to ShapesDialog.show with a dismiss listener that rebuilds this same brush settings
 * bar.
 */
package com.dalvetec.design.views;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.dalvetec.design.ShapesDialog;
import com.dalvetec.id.R;

class ShapeClickListener implements View.OnClickListener {
	private final Activity activity;
	private final ViewGroup brushSettingsBar;

	ShapeClickListener(Activity activity, ViewGroup brushSettingsBar) {
		this.activity = activity;
		this.brushSettingsBar = brushSettingsBar;
	}

	@Override
	public void onClick(View v) {
		View v2 = activity.getLayoutInflater().inflate(R.layout.shape_dialog,
				null);
		ShapesDialog.show(activity, v2, new ShapeDismissListener(this,
				activity, brushSettingsBar));

	}
}
