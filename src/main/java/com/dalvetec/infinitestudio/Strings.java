package com.dalvetec.infinitestudio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Static access to the app's string resources, so code without a Context can read them. With
 * PREF_FORCE_ENGLISH set, the English strings are used whatever the device language is.
 */
public class Strings {

	public static final String PREF_FORCE_ENGLISH = "PREF_FORCE_ENGLISH";

	private static Resources resources;

	/**
	 * Must run before the first get. It reads PREF_FORCE_ENGLISH again on each call, so calling it
	 * after the settings change applies the new choice.
	 */
	public static void init(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Resources res = context.getResources();
		if (prefs.getBoolean(PREF_FORCE_ENGLISH, false)) {
			Configuration config = new Configuration(res.getConfiguration());
			config.locale = Locale.ENGLISH;
			res = new Resources(res.getAssets(), res.getDisplayMetrics(), config);
		}
		resources = res;
	}

	/**
	 * The text of the string resource id.
	 */
	public static String get(int id) {
		return resources.getString(id);
	}
}
