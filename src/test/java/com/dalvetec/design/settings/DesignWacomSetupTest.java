package com.dalvetec.design.settings;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.widget.ListView;

import com.dalvetec.design.Container;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The express-key screen: the action chosen for each key runs through DesignMainControls, which
 * posts the editor's message code to Container.handler.
 */
@RunWith(RobolectricTestRunner.class)
public class DesignWacomSetupTest {

	@Test
	public void expressKeysPostTheChosenAction() {
		final List<Integer> posted = new ArrayList<Integer>();
		Container.handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				posted.add(msg.what);
			}
		};
		PreferenceActivity wacom = Robolectric.buildActivity(DesignWacomSetup.class).setup().get();
		// Nothing chosen yet: the keys are taken and post nothing.
		press(wacom, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals("[]", posted.toString());

		// Key 1 (volume down): undo; key 2 (volume up): increase size.
		click(wacom, "PREF_EXPRESS_KEY_DOWN");
		DesignPreferencesActivityTest.chooseInDialog(1);
		click(wacom, "PREF_EXPRESS_KEY_UP");
		DesignPreferencesActivityTest.chooseInDialog(3);
		press(wacom, KeyEvent.KEYCODE_VOLUME_DOWN);
		press(wacom, KeyEvent.KEYCODE_VOLUME_UP);
		// 51 is the editor's undo, 510 its bigger brush.
		assertEquals("[51, 510]", posted.toString());
	}

	private static void press(PreferenceActivity activity, int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		ShadowLooper.idleMainLooper();
	}

	private static void click(PreferenceActivity activity, String key) {
		ListView list = activity.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == activity.findPreference(key)) {
				list.performItemClick(null, i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no row " + key);
	}
}
