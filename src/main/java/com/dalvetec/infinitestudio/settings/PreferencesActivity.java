package com.dalvetec.infinitestudio.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import com.dalvetec.id.R;
import com.dalvetec.infinitestudio.NewFeaturesDialog;
import com.dalvetec.infinitestudio.PlannedFeaturesDialog;
import com.dalvetec.infinitestudio.Strings;

import java.util.List;

/**
 * The settings screen. From API 11 it shows the headers of R.xml.preference_headers, each opening
 * its own fragment; below that it shows every section in one list, each under its header. The
 * subclass supplies the app's development fragment, feature dialogs and Wacom setup activity.
 */
public abstract class PreferencesActivity extends PreferenceActivity {

	public static final String PREF_WACOM_SETUP = "PREF_WACOM_SETUP";

	/**
	 * Adds the development section to the single list (below API 11).
	 */
	public abstract void loadDevelopmentLegacyPreferences();

	/**
	 * Class name of the app's PreferencesDevelopment fragment.
	 */
	public abstract String getDevelopmentFragmentLocationString();

	public abstract NewFeaturesDialog getNewFeaturesDialog();

	public abstract PlannedFeaturesDialog getPlannedFeaturesDialog();

	/**
	 * The app's WacomSetup activity.
	 */
	public abstract Class getWacomSetupClass();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The sections read Strings while super.onCreate builds them.
		Strings.init(this);
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			addPreferencesFromResource(R.xml.general_header);
			addPreferencesFromResource(R.xml.preferences_general);
			addPreferencesFromResource(R.xml.workflow_header);
			addPreferencesFromResource(R.xml.preferences_workflow);
			addPreferencesFromResource(R.xml.interface_header);
			addPreferencesFromResource(R.xml.preferences_hardware);
			addPreferencesFromResource(R.xml.preferences_stylus);
			addPreferencesFromResource(R.xml.language_header);
			addPreferencesFromResource(R.xml.preferences_language);
			addPreferencesFromResource(R.xml.wacom_header);
			findPreference(PREF_WACOM_SETUP).setIntent(new Intent(this, getWacomSetupClass()));
			addPreferencesFromResource(R.xml.development_header);
			loadDevelopmentLegacyPreferences();
			bindIntLists(getPreferenceScreen());
		}
	}

	/**
	 * The development header opens getDevelopmentFragmentLocationString and the Wacom header starts
	 * getWacomSetupClass; the other headers name their fragment in the XML.
	 */
	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.preference_headers, target);
		for (Header header : target) {
			if (header.titleRes == R.string.pref_development) {
				header.fragment = getDevelopmentFragmentLocationString();
			} else if (header.titleRes == R.string.pref_wacom_setup) {
				header.intent = new Intent(this, getWacomSetupClass());
			}
		}
	}

	/**
	 * Only this screen's own fragments may be opened through its intent.
	 */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		if (fragmentName.equals(Section.class.getName()) || fragmentName.equals(getDevelopmentFragmentLocationString())) {
			return true;
		}
		try {
			return PreferencesInterface.class.isAssignableFrom(Class.forName(fragmentName));
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Makes every list in group store its value as an int, since the app reads these keys with
	 * getInt. The lists are declared android:persistent="false" so the framework does not store
	 * the String value as well.
	 */
	public static void bindIntLists(PreferenceGroup group) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			if (preference instanceof PreferenceGroup) {
				bindIntLists((PreferenceGroup) preference);
			} else if (preference instanceof ListPreference) {
				final ListPreference list = (ListPreference) preference;
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(list.getContext());
				if (prefs.contains(list.getKey())) {
					list.setValue(String.valueOf(prefs.getInt(list.getKey(), 0)));
				}
				list.setSummary(list.getEntry());
				list.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						prefs.edit().putInt(list.getKey(), Integer.parseInt((String) newValue)).commit();
						list.setSummary(list.getEntries()[list.findIndexOfValue((String) newValue)]);
						return true;
					}
				});
			}
		}
	}

	/**
	 * A settings section whose preferences are the XML files named, comma separated, by the
	 * header's "resource" extra.
	 */
	public static class Section extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			for (String name : getArguments().getString("resource").split(",")) {
				addPreferencesFromResource(getResources().getIdentifier(name.trim(), "xml", getActivity().getPackageName()));
			}
			bindIntLists(getPreferenceScreen());
		}
	}
}
