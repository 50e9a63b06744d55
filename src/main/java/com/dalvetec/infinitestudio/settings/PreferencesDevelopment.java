/*
 * Wires the two clickable entries of the development section to the subclass's feature dialogs.
 * onCreate loads the section's XML into this fragment's own screen, while loadLegacyPreferences
 * loads it into a whole settings activity. Both then call bind, which finds the PREF_CHANGES and
 * PREF_FUTURE entries and makes a click show the matching dialog over the activity.
 */
package com.dalvetec.infinitestudio.settings;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.dalvetec.id.R;
import com.dalvetec.infinitestudio.NewFeaturesDialog;
import com.dalvetec.infinitestudio.PlannedFeaturesDialog;

/**
 * The development section: what changed in this version and what is planned. The subclass
 * supplies the two dialogs.
 */
public abstract class PreferencesDevelopment extends PreferenceFragment {

	/**
	 * Keys of the two entries in R.xml.preferences_development; bind finds them by these.
	 */
	public static final String PREF_CHANGES = "PREF_CHANGES";
	public static final String PREF_FUTURE = "PREF_FUTURE";

	public abstract NewFeaturesDialog getNewFeaturesDialog();

	public abstract PlannedFeaturesDialog getPlannedFeaturesDialog();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_development);
		// The dialogs are fetched once here and kept by the listeners.
		bind(getActivity(), getPreferenceScreen(), getNewFeaturesDialog(), getPlannedFeaturesDialog());
	}

	/**
	 * Adds the section to the single settings list of activity (below API 11).
	 */
	public static void loadLegacyPreferences(PreferenceActivity activity, NewFeaturesDialog newFeatures, PlannedFeaturesDialog plannedFeatures) {
		activity.addPreferencesFromResource(R.xml.preferences_development);
		// Here the screen holds every section, so findPreference in bind searches them all for the
		// keys.
		bind(activity, activity.getPreferenceScreen(), newFeatures, plannedFeatures);
	}

	private static void bind(final Activity activity, PreferenceScreen screen, final NewFeaturesDialog newFeatures, final PlannedFeaturesDialog plannedFeatures) {
		// Both keys must be in the loaded XML, since the found preference is used without a null
		// check.
		screen.findPreference(PREF_CHANGES).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				newFeatures.show(activity);
				// True marks the click as handled.
				return true;
			}
		});
		screen.findPreference(PREF_FUTURE).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				plannedFeatures.show(activity);
				return true;
			}
		});
	}
}
