package com.dalvetec.infinitestudio.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.dalvetec.id.R;
import com.dalvetec.infinitestudio.MainControls;

/**
 * Chooses what the tablet's two express keys do. The keys reach the app as the volume-down and
 * volume-up keys. While this screen is open, pressing one runs its chosen action through
 * getMainControls, so the choice can be tried at once.
 */
public abstract class WacomSetup extends PreferenceActivity {

	public static final String PREF_EXPRESS_KEY_DOWN = "PREF_EXPRESS_KEY_DOWN";
	public static final String PREF_EXPRESS_KEY_UP = "PREF_EXPRESS_KEY_UP";

	private MainControls controls;

	/**
	 * The app's controls that run the key actions.
	 */
	public abstract MainControls getMainControls();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.wacom_express_keys);
		PreferencesActivity.bindIntLists(getPreferenceScreen());
		controls = getMainControls();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				controls.handleVolumeDown(prefs.getInt(PREF_EXPRESS_KEY_DOWN, 0));
				return true;
			case KeyEvent.KEYCODE_VOLUME_UP:
				controls.handleVolumeUp(prefs.getInt(PREF_EXPRESS_KEY_UP, 0));
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
