package com.dalvetec.design.settings;

import static com.dalvetec.id.EditorDriver.key;
import static com.dalvetec.id.EditorDriver.pick;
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
	public void expressKeysPostTheChosenAction() throws Exception {
		final List<Integer> posted = new ArrayList<Integer>();
		Container.handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				posted.add(msg.what);
			}
		};
		PreferenceActivity wacom = Robolectric.buildActivity(DesignWacomSetup.class).setup().get();
		// Nothing chosen yet: the keys are taken and post nothing.
		key(wacom, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals("[]", posted.toString());

		// Key 1 (volume down): undo; key 2 (volume up): increase size.
		click(wacom, "PREF_EXPRESS_KEY_DOWN");
		pick(1);
		click(wacom, "PREF_EXPRESS_KEY_UP");
		pick(3);
		key(wacom, KeyEvent.KEYCODE_VOLUME_DOWN);
		key(wacom, KeyEvent.KEYCODE_VOLUME_UP);
		// 51 is the editor's undo, 510 its bigger brush.
		assertEquals("[51, 510]", posted.toString());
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
