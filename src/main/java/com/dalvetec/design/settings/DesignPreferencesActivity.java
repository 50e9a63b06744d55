/*
 * Design-specific PreferencesActivity that gives the base class this module's pieces: the
 * development fragment class name, the new- and planned-features dialogs, and the Wacom setup
 * class. loadDevelopmentLegacyPreferences passes dialogs from its own getters to a static loader
 * reached through DesignPreferencesDevelopment.
 */
package com.dalvetec.design.settings;

import com.dalvetec.design.DesignNewFeaturesDialog;
import com.dalvetec.design.DesignPlannedFeaturesDialog;
import com.dalvetec.infinitestudio.NewFeaturesDialog;
import com.dalvetec.infinitestudio.PlannedFeaturesDialog;
import com.dalvetec.infinitestudio.settings.PreferencesActivity;

public class DesignPreferencesActivity extends PreferencesActivity {
	@Override
	public void loadDevelopmentLegacyPreferences() {
		// Each call builds fresh dialog instances through the overridden getters below.
		DesignPreferencesDevelopment.loadLegacyPreferences(this, getNewFeaturesDialog(), getPlannedFeaturesDialog());
	}

	@Override
	public String getDevelopmentFragmentLocationString() {
		// This is a plain string, not a class reference, so moving or renaming
		// DesignPreferencesDevelopment means updating this literal by hand.
		return "com.dalvetec.design.settings.DesignPreferencesDevelopment";
	}
	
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
	
	@Override
	public Class getWacomSetupClass(){
		return DesignWacomSetup.class;
	}
}
