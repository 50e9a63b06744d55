/*
 * Overrides the two dialog factories of PreferencesDevelopment so the development screen shows
 * design-specific new- and planned-features dialogs, with a new instance on every call.
 */
package com.dalvetec.design.settings;

import com.dalvetec.design.DesignNewFeaturesDialog;
import com.dalvetec.design.DesignPlannedFeaturesDialog;
import com.dalvetec.infinitestudio.NewFeaturesDialog;
import com.dalvetec.infinitestudio.PlannedFeaturesDialog;
import com.dalvetec.infinitestudio.settings.PreferencesDevelopment;

public class DesignPreferencesDevelopment extends PreferencesDevelopment {
	@Override
	public NewFeaturesDialog getNewFeaturesDialog(){
		NewFeaturesDialog dialog = new DesignNewFeaturesDialog();
		return dialog;
	}
	
	@Override
	public PlannedFeaturesDialog getPlannedFeaturesDialog(){
		PlannedFeaturesDialog dialog = new DesignPlannedFeaturesDialog();
		return dialog;
	}
}
