/*
 * Fills the interface screen by delegating to DesignPreferences.bindInterfacePreferences, which
 * needs the hide-bottom-buttons checkbox to exist on that screen.
 */
package com.dalvetec.design.settings;

import com.dalvetec.infinitestudio.settings.PreferencesInterface;

public class DesignPreferencesInterface extends PreferencesInterface {
	@Override
	public void addPreferencesToInterface(){
		DesignPreferences.bindInterfacePreferences(getPreferenceScreen());
	}
}
