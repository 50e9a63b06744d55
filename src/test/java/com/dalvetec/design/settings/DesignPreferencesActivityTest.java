/*
 * Drives the settings activity under Robolectric as a user would. Headers are clicked in the
 * activity's list view, and the section that appears is taken from the fragment manager; rows are
 * clicked in that fragment's own list. One test checks the header titles and the fragment class
 * each header shows. One starts the editor, opens the settings from its options dialog, changes
 * several settings, and checks the static fields the editor holds after the activity result. One
 * opens the development section's two dialogs and reads their texts.
 */
package com.dalvetec.design.settings;

import static com.dalvetec.id.EditorDriver.pick;
import static com.dalvetec.id.EditorDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalvetec.design.ColorButtonView;
import com.dalvetec.design.Container;
import com.dalvetec.design.GuideLines;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.brushes.Hand;
import com.dalvetec.design.brushes.Shape;
import com.dalvetec.design.views.DesignMainView;
import com.dalvetec.id.DesignMain;
import com.dalvetec.id.Gallery;
import com.dalvetec.infinitestudio.settings.PreferencesActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings screen as the editor opens it: its headers open their sections, a changed setting
 * is what the app reads back, and the development rows open the feature dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class DesignPreferencesActivityTest {

	/**
	 * Runs after every test, failed ones included, to end the threads EditorDriver tracks.
	 */
	@After
	public void endThreads() throws Exception {
		com.dalvetec.id.EditorDriver.endThreads();
	}

	@Test
	public void headersOpenTheirSections() {
		// setup() takes the activity through create, start and resume, so the header list exists
		// before its adapter is read.
		PreferenceActivity settings = Robolectric.buildActivity(DesignPreferencesActivity.class).setup().get();
		ListAdapter headers = settings.getListView().getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < headers.getCount(); i++) {
			// Each adapter item is a PreferenceActivity.Header, and its title is resolved against
			// the activity's resources, so a title given as a resource id reads as text.
			titles.add(((PreferenceActivity.Header) headers.getItem(i)).getTitle(settings.getResources()).toString());
		}
		assertEquals("[General, Workflow, Interface, Language, Wacom setup, Development]", titles.toString());

		// Each section header shows its fragment, and that fragment loads; the Wacom header starts
		// its own screen.
		Class<?>[] fragments = {PreferencesActivity.Section.class, PreferencesActivity.Section.class,
				DesignPreferencesInterface.class, PreferencesActivity.Section.class, null, DesignPreferencesDevelopment.class};
		// keys runs parallel to fragments: index i pairs a header with one preference its section
		// must contain. The nulls at index 4 mark the header that starts an activity instead of
		// showing a fragment.
		String[] keys = {"PREF_DOCK", "PREF_PEN_MODE", "PREF_STYLUS_BUTTON_2", "PREF_FORCE_ENGLISH", null, "PREF_FUTURE"};
		for (int i = 0; i < fragments.length; i++) {
			PreferenceFragment section = open(settings, i);
			if (fragments[i] == null) {
				// getNextStartedActivity takes the intent queued by this header's click off the
				// queue.
				assertEquals(DesignWacomSetup.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
				continue;
			}
			assertEquals(fragments[i], section.getClass());
			// The key doubles as the failure message, so a failure names the preference that could
			// not be found.
			assertTrue(keys[i], section.findPreference(keys[i]) != null);
		}
	}

	@Test
	public void changedSettingsAreReadBack() throws Exception {
		// The editor opens the settings from its options dialog and rereads them on return.
		Gallery gallery = Robolectric.buildActivity(Gallery.class).setup().get();
		LayersManager.loadType = 3;
		// The gallery is only the context for the intent the editor is built from, which carries
		// the from_pm extra.
		DesignMain editor = Robolectric.buildActivity(DesignMain.class, new Intent(gallery, DesignMain.class).putExtra("from_pm", true)).setup().get();
		Container.handler.sendEmptyMessage(69);
		// sendEmptyMessage only queues the message; idling the main looper runs the handler before
		// pick(5).
		ShadowLooper.idleMainLooper();
		pick(5);
		// This one intent builds the settings activity and is later passed back to receiveResult
		// as the request the editor made.
		Intent settingsIntent = shadowOf(editor).getNextStartedActivity();
		PreferenceActivity settings = Robolectric.buildActivity(DesignPreferencesActivity.class, settingsIntent).setup().get();
		PreferenceFragment workflow = open(settings, 1);
		click(workflow, "PREF_SNAP_ON");
		click(workflow, "PREF_SNAP_ROTATE");
		click(workflow, "PREF_ROTATE_CANVAS");
		// pick(1) chooses the wheel list's second entry, which stores the value "1" checked at the
		// end.
		click(workflow, "PREF_WHEEL_MODE");
		pick(1);
		click(open(settings, 2), "PREF_DOUBLE_TAP_ZOOM");
		// The result is RESULT_CANCELED with no data, and the asserts expect the editor to apply
		// the new settings anyway.
		shadowOf(editor).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
		assertFalse(GuideLines.snap);
		assertFalse(Shape.snapRotate);
		assertTrue(Hand.allowRotate);
		assertEquals(DesignMainView.DOUBLE_TAP_FIT, DesignMainView.doubleTapMode);
		// The wheel list stores an int, which the colour button reads with getInt.
		ColorButtonView.wheelMode = 0;
		new ColorButtonView(editor, null).init();
		assertEquals(1, ColorButtonView.wheelMode);

		// Opened again, the list shows the stored choice.
		settings = Robolectric.buildActivity(DesignPreferencesActivity.class, settingsIntent).setup().get();
		// A fresh activity reads the stored value again, so this checks what was saved, not the
		// first activity's state.
		ListPreference wheel = (ListPreference) open(settings, 1).findPreference("PREF_WHEEL_MODE");
		assertEquals("1", wheel.getValue());
		assertEquals("Change opacity", wheel.getSummary().toString());
	}

	@Test
	public void developmentRowsShowTheFeatureDialogs() throws Exception {
		PreferenceActivity settings = Robolectric.buildActivity(DesignPreferencesActivity.class).setup().get();
		PreferenceFragment development = open(settings, 5);
		click(development, "PREF_CHANGES");
		List<String> texts = texts();
		assertEquals("What's new", texts.get(0));
		assertEquals("Version 2.5.3:", texts.get(1));
		assertEquals("Version 2.5:", texts.get(7));
		assertEquals("Change 19 in version 2.5.", texts.get(26));

		click(development, "PREF_FUTURE");
		texts = texts();
		assertEquals("Coming soon", texts.get(0));
		assertEquals("Planned feature 1.", texts.get(1));
		assertEquals("Close", texts.get(14));
	}

	/** Clicks header i of the settings list and returns the section it shows. */
	public static PreferenceFragment open(PreferenceActivity settings, int i) {
		// A null view is passed, with i as both position and id. Idling the main looper lets the
		// fragment transaction commit before the fragment manager is read.
		settings.getListView().performItemClick(null, i, i);
		ShadowLooper.idleMainLooper();
		List<android.app.Fragment> shown = settings.getFragmentManager().getFragments();
		// The newest fragment is last, so it is the one the click showed. With no fragment
		// attached, the result is null.
		return shown.isEmpty() ? null : (PreferenceFragment) shown.get(shown.size() - 1);
	}

	/** Taps the row of key as a user does. */
	public static void click(PreferenceFragment fragment, String key) {
		// Each adapter item is compared by identity with the preference for key, so the click
		// lands on that row's position whatever the row order.
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == fragment.findPreference(key)) {
				list.performItemClick(null, i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		fail("no row " + key);
	}
}
