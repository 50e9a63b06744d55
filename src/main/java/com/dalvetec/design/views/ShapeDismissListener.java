/*
 * When the shapes dialog closes, rebuilds the brush settings panel in the stored bar by calling
 * BrushDialog.show with the current BrushManager.brush. A shape chosen in the dialog then appears
 * in the panel.
 */
package com.dalvetec.design.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.ViewGroup;

import com.dalvetec.design.BrushManager;

class ShapeDismissListener implements DialogInterface.OnDismissListener {
	private final Activity activity;
	private final ViewGroup brushSettingsBar;
	final ShapeClickListener outer;

	ShapeDismissListener(ShapeClickListener o, Activity activity,
			ViewGroup brushSettingsBar) {
		outer = o;
		this.activity = activity;
		this.brushSettingsBar = brushSettingsBar;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		BrushDialog.show(activity, BrushManager.brush, brushSettingsBar);
	}
}
