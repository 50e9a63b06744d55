package com.dalvetec.infinitestudio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Receives the dock event (Intent.ACTION_DOCK_EVENT). When the device is put in any dock and
 * PREF_DOCK is on, it opens the app at the class getRootClass names.
 */
public abstract class DockListener extends BroadcastReceiver {

	public static final String PREF_DOCK = "PREF_DOCK";

	/**
	 * The activity started when the device is docked.
	 */
	public abstract Class getRootClass();

	@Override
	public void onReceive(Context context, Intent intent) {
		int state = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED);
		if (state == Intent.EXTRA_DOCK_STATE_UNDOCKED) return;
		if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_DOCK, false)) return;

		// A receiver has no task of its own, so the activity needs a new one.
		Intent start = new Intent(context, getRootClass());
		start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(start);
	}
}
