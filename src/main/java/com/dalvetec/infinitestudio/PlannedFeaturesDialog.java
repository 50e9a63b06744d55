package com.dalvetec.infinitestudio;

import com.dalvetec.id.R;

/**
 * The "coming soon" dialog: the what's-new dialog under its own title. Subclasses list the planned
 * features in addItems with text items.
 */
public abstract class PlannedFeaturesDialog extends NewFeaturesDialog {

	@Override
	protected String getTitle() {
		return Strings.get(R.string.pref_future_title);
	}
}
