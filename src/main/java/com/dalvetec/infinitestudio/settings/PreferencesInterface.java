package com.dalvetec.infinitestudio.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.dalvetec.id.R;

/**
 * The interface section: how the screen, the hardware keys, gestures and the stylus buttons work.
 */
public abstract class PreferencesInterface extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_hardware);
		addPreferencesFromResource(R.xml.preferences_stylus);
		PreferencesActivity.bindIntLists(getPreferenceScreen());
		addPreferencesToInterface();
	}

	/**
	 * Runs once the section's preferences are loaded, for the app's own additions and bindings.
	 */
	public abstract void addPreferencesToInterface();
}
