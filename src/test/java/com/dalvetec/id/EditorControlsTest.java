/*
 * Robolectric tests that drive the editor through EditorDriver as a user would. Each test opens a
 * fresh editor from Gallery's New, sends clicks, key events, finger, pen and stylus hover events,
 * and checks the static state in LayersManager, PaintManager and Camera or the dialogs shown.
 * Settings are changed on a DesignPreferencesActivity built from the intent the options' SETTINGS
 * pick started. The settings result is then handed back and the editor paused and resumed before
 * the changed behaviour is checked.
 */
package com.dalvetec.id;

import static com.dalvetec.id.EditorDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.dalvetec.design.Camera;
import com.dalvetec.design.DesignMainControls;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.PaintManager;
import com.dalvetec.design.Stroke;
import com.dalvetec.design.settings.DesignPreferencesActivity;
import com.dalvetec.design.settings.DesignPreferencesActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Help from the editor, hardware keys, stylus buttons and gestures as the settings set them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorControlsTest {

	/**
	 * Waiting here keeps a worker thread started by one test from touching the static editor state
	 * that the next test reads.
	 */
	@After
	public void endThreads() throws Exception {
		EditorDriver.endThreads();
	}

	/** The first start shows the welcome help once, over the new project's canvas dialog; the options' HELP shows it again. */
	@Test
	public void helpOnFirstStartAndFromOptions() throws Exception {
		// start(true) stores the tutorial preference as unseen, so the welcome help opens
		// alongside the new-canvas dialog, which still holds its size toggle.
		DesignMain main = start(true);
		assertTrue(dialog().findViewById(R.id.size_toggle) != null);
		assertTrue(texts(shown(R.id.help_linear)).contains("Welcome to Infinite Design!"));
		// The default true means a missing entry would fail this check, so the help must have
		// stored false itself.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean(DesignMain.PREF_TUTORIAL, true));

		// Both dialogs are dismissed first; after the HELP pick, dialog() returns the new help
		// dialog because it is the latest one shown.
		dialog().dismiss();
		shown(R.id.help_linear).dismiss();
		click(main, R.id.options_button);
		pick("HELP");
		assertTrue(dialog().isShowing());
		assertTrue(texts().contains("Welcome to Infinite Design!"));
		// Help writes in dark greys, on a light page.
		View page = dialog().findViewById(R.id.help_linear);
		// The pixel 2 px inside the help page's top-left corner is read from a fresh render of the
		// dialog window; a red channel above 200 counts as light.
		int[] at = new int[2];
		page.getLocationInWindow(at);
		assertTrue(Color.red(show(dialog().getWindow().getDecorView()).getPixel(at[0] + 2, at[1] + 2)) > 200);
	}

	/** Volume keys move through the layers; the express-key codes change brush size, opacity, layer and undo. */
	@Test
	public void volumeKeysAndExpressKeyCodes() throws Exception {
		// The first stroke goes on layer 0; the new layer then gets index 1 and is selected.
		DesignMain main = open();
		stroke(main, 50, 60, 120, 160);
		click(main, R.id.layer_open_btn);
		main.findViewById(R.id.new_layer_button).performClick();
		settle();
		assertEquals(1, LayersManager.selected);
		key(main, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(0, LayersManager.selected);
		key(main, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(1, LayersManager.selected);

		// A DesignMainControls built outside the activity acts on the same static layer and paint
		// state, so each mode constant can be checked without changing the setting.
		DesignMainControls keys = new DesignMainControls();
		keys.handleVolumeDown(DesignMainControls.VOLUME_LAYERS);
		settle();
		assertEquals(0, LayersManager.selected);
		// Size mode adds 5 to the width and opacity mode takes 16 from the alpha; the next stroke
		// carries both, e.g. width 10 and alpha 255 draw at 15 and 239.
		float width = PaintManager.width;
		keys.handleVolumeUp(DesignMainControls.VOLUME_SIZE);
		settle();
		assertEquals(width + 5, PaintManager.width, 0);
		int alpha = PaintManager.alpha;
		keys.handleVolumeDown(DesignMainControls.VOLUME_OPACITY);
		settle();
		assertEquals(alpha - 16, PaintManager.alpha);
		Stroke s = stroke(main, 200, 260, 280, 300);
		assertEquals(width + 5, s.attributes.style.getSize(), 0);
		assertEquals(alpha - 16, (int) s.getAlpha());
		// Layer 0 is selected again and holds the first stroke and s; undo takes back s, leaving
		// one.
		keys.handleVolumeDown(DesignMainControls.VOLUME_UNDO);
		settle();
		assertEquals(1, LayersManager.getSelected().strokes.size());
	}

	/** Set to size in the settings, volume down makes the brush smaller instead of changing the layer. */
	@Test
	public void volumeKeysFollowTheSetting() throws Exception {
		DesignMain main = open();
		click(main, R.id.options_button);
		pick("SETTINGS");
		// The started preferences activity is only recorded, so it is built here from that intent.
		Intent settingsIntent = shadowOf(main).getNextStartedActivity();
		PreferenceActivity settings = Robolectric.buildActivity(DesignPreferencesActivity.class, settingsIntent).setup().get();
		// Item 3 of the PREF_VOLUME_MODE list is the choice that the width check below shows to be
		// size.
		DesignPreferencesActivityTest.click(DesignPreferencesActivityTest.open(settings, 2), "PREF_VOLUME_MODE");
		pick(3);
		// The cancelled result, then pause and resume, is what the editor sees on coming back from
		// the settings; the key is pressed only after that.
		shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
		controller.pause().resume();
		float width = PaintManager.width;
		// Size mode takes 5 from the width on volume down, the mirror of volume up's +5.
		key(main, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(width - 5, PaintManager.width, 0);
	}

	/** Set in the settings, the finger is turned off, a long press flips the drawing, a double tap fits it, and the stylus buttons toggle the bars and open the colours. */
	@Test
	public void gesturesAndStylusButtonsFollowTheSettings() throws Exception {
		DesignMain main = open();
		View canvas = main.findViewById(R.id.main_view);
		// Stroke a spans x 50 to 120 and y 60 to 160 before the long press flips it.
		Stroke a = stroke(main, 50, 60, 120, 160);

		click(main, R.id.options_button);
		pick("SETTINGS");
		Intent settingsIntent = shadowOf(main).getNextStartedActivity();
		PreferenceActivity settings = Robolectric.buildActivity(DesignPreferencesActivity.class, settingsIntent).setup().get();
		PreferenceFragment hardware = DesignPreferencesActivityTest.open(settings, 2);
		// The checks below show these picks as: finger off, long press flips, one stylus button
		// toggles the bars, the other opens the colours; double-tap zoom is a toggle clicked once.
		DesignPreferencesActivityTest.click(hardware, "PREF_FINGER_MODE");
		pick(5);
		DesignPreferencesActivityTest.click(hardware, "PREF_LONGPRESS_MODE");
		pick(2);
		DesignPreferencesActivityTest.click(hardware, "PREF_STYLUS_BUTTON_1");
		pick(1);
		DesignPreferencesActivityTest.click(hardware, "PREF_STYLUS_BUTTON_2");
		pick(1);
		DesignPreferencesActivityTest.click(hardware, "PREF_DOUBLE_TAP_ZOOM");
		shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
		controller.pause().resume();
		settle();

		// drag, a pen to the editor, still adds a second stroke; fingerDrag marks its pointer as a
		// finger and must add none.
		drag(canvas, 40, 300, 200, 320);
		assertEquals(2, LayersManager.getSelected().strokes.size());
		fingerDrag(canvas, 40, 350, 200, 380);
		assertEquals(2, LayersManager.getSelected().strokes.size());

		// A 700 ms hold flips the drawing about the press's x: a's x range 50..120 mirrors around
		// 160 to 200..270, with y unchanged.
		press(canvas, 160, 250, 700);
		assertRect(new RectF(200, 60, 270, 160), a.getBounds());

		// Two taps 150 ms apart at one point form the double tap.
		long t = SystemClock.uptimeMillis();
		canvas.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 1, 100, 250, 0, 0));
		canvas.dispatchTouchEvent(touch(t + 50, MotionEvent.ACTION_UP, 1, 100, 250, 0, 0));
		canvas.dispatchTouchEvent(touch(t + 150, MotionEvent.ACTION_DOWN, 1, 100, 250, 0, 0));
		canvas.dispatchTouchEvent(touch(t + 200, MotionEvent.ACTION_UP, 1, 100, 250, 0, 0));
		settle();
		// The fit is checked by mapping the selected layer's bounds through the camera matrix to
		// the screen; their centre must land within 1 px of the screen's centre.
		RectF all = new RectF();
		LayersManager.getSelected().computeBounds(all, false);
		Camera.globalMatrix.mapRect(all);
		assertEquals(Camera.w / 2f, all.centerX(), 1);
		assertEquals(Camera.h / 2f, all.centerY(), 1);

		View top = main.findViewById(R.id.top_bar);
		// Each stylus button is pressed in one hover move and cleared in the next. Only a change
		// from the saved bar visibility is asserted, not a fixed value.
		int bar = top.getVisibility();
		hover(canvas, MotionEvent.ACTION_HOVER_ENTER, 0);
		hover(canvas, MotionEvent.ACTION_HOVER_MOVE, MotionEvent.BUTTON_SECONDARY);
		hover(canvas, MotionEvent.ACTION_HOVER_MOVE, 0);
		assertNotEquals(bar, top.getVisibility());
		// The tertiary button opens the colour dialog, recognised by its Hue label.
		hover(canvas, MotionEvent.ACTION_HOVER_MOVE, MotionEvent.BUTTON_TERTIARY);
		hover(canvas, MotionEvent.ACTION_HOVER_MOVE, 0);
		assertTrue(dialog().isShowing());
		assertTrue(texts().contains("Hue"));
	}

	/**
	 * Same 10-step path and timing as drag, but built with touch() so the pointer's tool type is a
	 * finger.
	 */
	private static void fingerDrag(View v, float x0, float y0, float x1, float y1) throws Exception {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 1, x0, y0, 0, 0));
		for (int i = 1; i <= 10; i++) {
			// Step i of 10 lies i tenths along the line, e.g. from (40, 350) to (200, 380), step 5
			// is at (120, 365).
			v.dispatchTouchEvent(touch(t + i * 10, MotionEvent.ACTION_MOVE, 1, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0, 0));
		}
		v.dispatchTouchEvent(touch(t + 120, MotionEvent.ACTION_UP, 1, x1, y1, 0, 0));
		settle();
	}

	/**
	 * Builds a one-pointer stylus hover event at (100, 250) with the given button state. Hover
	 * events go through dispatchGenericMotionEvent, not the touch path.
	 */
	private static void hover(View v, int action, int buttons) throws Exception {
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties() };
		props[0].toolType = MotionEvent.TOOL_TYPE_STYLUS;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
		coords[0].x = 100;
		coords[0].y = 250;
		long t = SystemClock.uptimeMillis();
		v.dispatchGenericMotionEvent(MotionEvent.obtain(t, t, action, 1, props, coords, 0, buttons, 1, 1, 0, 0, InputDevice.SOURCE_STYLUS, 0));
		settle();
	}
}
