/*
 * Static helpers that set up preference screens. bindWorkflowPreferences localizes the pen-mode
 * checkbox and ties the sweep list to ColorButtonView.wheelMode, saving each pick under
 * "PREF_WHEEL_MODE". bindInterfacePreferences localizes the hide-bottom-buttons checkbox, and the
 * dialog getters return design-specific dialogs. The screen passed in must already hold
 * preferences with these keys, because each findPreference result is cast and used with no null
 * check.
 */
package com.dalvetec.design.settings;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.dalvetec.design.ColorButtonView;
import com.dalvetec.design.DesignNewFeaturesDialog;
import com.dalvetec.design.DesignPlannedFeaturesDialog;
import com.dalvetec.id.R;
import com.dalvetec.infinitestudio.NewFeaturesDialog;
import com.dalvetec.infinitestudio.PlannedFeaturesDialog;
import com.dalvetec.infinitestudio.Strings;

public class DesignPreferences {
	
	public static final String PREF_PEN_MODE = "PREF_PEN_MODE";
	public static final String PREF_HIDE_BOTTOM_BUTTONS = "PREF_HIDE_BOTTOM_BUTTONS";
	public static final String PREF_SNAP_ON = "PREF_SNAP_ON";
	public static final String PREF_SNAP_ROTATE = "PREF_SNAP_ROTATE";
	public static final String PREF_ALIGN_ON = "PREF_ALIGN_ON";
	public static final String PREF_ALIGN_DISTANCE = "PREF_ALIGN_DISTANCE";
	public static final String PREF_SKEWABLE = "PREF_SKEWABLE";
	
	public static void bindWorkflowPreferences(final PreferenceScreen preferenceScreen) {
		
    	CheckBoxPreference penCheck = (CheckBoxPreference) preferenceScreen.findPreference(PREF_PEN_MODE);
    	penCheck.setTitle(Strings.get(R.string.pref_pen_only_mode));
    	// Pen-only mode is turned off on devices below API level 14.
    	if(Build.VERSION.SDK_INT < 14)
    		penCheck.setEnabled(false);
    	
    	final ListPreference sweepList = (ListPreference) preferenceScreen.findPreference("PREF_WHEEL_MODE");
    	// The title indexes the list's current entries by wheelMode, so wheelMode must be a valid
    	// index into whatever entries the list holds at this moment.
    	sweepList.setTitle(Strings.get(R.string.pref_sweep_title) + ": " + sweepList.getEntries()[ColorButtonView.wheelMode]);
    	// These two localized entries are replaced by the sweepArray resource before the method
    	// returns.
    	CharSequence[] entries = {Strings.get(R.string.change_shade), Strings.get(R.string.change_opacity)};
    	sweepList.setEntries(entries);
    	sweepList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// The new value arrives as the entry-value string and is parsed to an int. For
				// example, "1" sets wheelMode to 1, saves 1 and rebuilds the title from
				// entries[1].
				ColorButtonView.wheelMode = Integer.valueOf((String)newValue);
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(preferenceScreen.getContext());
				SharedPreferences.Editor edit = pref.edit();
				edit.putInt("PREF_WHEEL_MODE", ColorButtonView.wheelMode);
				// commit writes synchronously, so the value is stored before the title is rebuilt.
				edit.commit();
				sweepList.setTitle(Strings.get(R.string.pref_sweep_title) + ": " + sweepList.getEntries()[ColorButtonView.wheelMode]);
				return true;
			}});
    	
    	sweepList.setTitle(Strings.get(R.string.pref_sweep_title));
		sweepList.setDialogTitle(Strings.get(R.string.options));
		// Entries and values come from resources last, so the title built below names the entry at
		// wheelMode in sweepArray.
		sweepList.setEntries(R.array.sweepArray);
		sweepList.setEntryValues(R.array.sweepValuesArray);
		sweepList.setTitle(Strings.get(R.string.pref_sweep_title) + ": " + sweepList.getEntries()[ColorButtonView.wheelMode]);
		
	}
	
	public static void bindInterfacePreferences(final PreferenceScreen preferenceScreen) {
		CheckBoxPreference hideBottomButtons = (CheckBoxPreference) preferenceScreen.findPreference(PREF_HIDE_BOTTOM_BUTTONS);
		hideBottomButtons.setTitle(Strings.get(R.string.pref_hide_bottom_buttons));
	}
	
	public static void bindGeneralPreferences(PreferenceScreen preferenceScreen) {
	}
	
	protected static NewFeaturesDialog getNewFeaturesDialog(){
		NewFeaturesDialog dialog = new DesignNewFeaturesDialog();
		return dialog;
	}
	
	protected static PlannedFeaturesDialog getPlannedFeaturesDialog(){
		PlannedFeaturesDialog dialog = new DesignPlannedFeaturesDialog();
		return dialog;
	}
}
