package com.dalvetec.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalvetec.design.LayersManager;
import com.dalvetec.design.PaintManager;
import com.dalvetec.design.Selection;
import com.dalvetec.design.Stroke;
import com.dalvetec.design.StyleManager;
import com.dalvetec.design.views.DesignMainView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/** Drives the editor as a user does: opened from Gallery's New, touched, its dialogs answered. */
public class EditorDriver {

	/** The editor and the Gallery start() started last, to take them through their life cycles. */
	static ActivityController<DesignMain> controller;
	static ActivityController<Gallery> gallery;

	/** Gallery's New button, entry "blank", then the editor's first frame and its new-canvas dialog answered with an unbounded canvas. */
	static DesignMain open() throws Exception {
		DesignMain main = start(false);
		((ToggleButton) dialog().findViewById(R.id.size_toggle)).setChecked(false);
		button(DialogInterface.BUTTON_POSITIVE);
		return main;
	}

	/** Gallery's New button, entry "blank", then the editor's first frame (the welcome help on a first start); its new-canvas dialog is left open. */
	static DesignMain start(boolean firstStart) throws Exception {
		newProject(firstStart);
		pick(0);
		return editor();
	}

	/** Starts Gallery (the editor's first start when firstStart) and taps its New button. */
	static void newProject(boolean firstStart) throws Exception {
		NativeGraphics.warmUp();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(DesignMain.PREF_TUTORIAL, firstStart).commit();
		gallery = Robolectric.buildActivity(Gallery.class).setup();
		gallery.get().findViewById(R.id.new_button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Starts the editor with the intent Gallery started, as Android would (Gallery stops); shows its first frame and waits while it loads. */
	static DesignMain editor() throws Exception {
		Intent started = await(() -> shadowOf(gallery.get()).getNextStartedActivity());
		assertEquals(DesignMain.class.getName(), started.getComponent().getClassName());
		gallery.pause().stop();
		return editor(started);
	}

	static DesignMain editor(Intent started) throws Exception {
		// The editor's tool state lives in statics that outlive an activity; a new process starts them so.
		StyleManager.order = StyleManager.STROKE_NO_FILL;
		PaintManager.special = 0;
		PaintManager.special2 = 0;
		Selection.paste.clear();
		DesignMainView.transformStrokes = false;
		DesignMainView.mode = DesignMainView.MODE_DRAW;
		controller = Robolectric.buildActivity(DesignMain.class, started).setup();
		show(controller.get().getWindow().getDecorView());
		await(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		return controller.get();
	}

	/** Waits until the app's own threads and its AsyncTasks have ended, so that none runs on into the next test. */
	public static void endThreads() throws Exception {
		await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Thread-"))
				&& ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
	}

	/** Runs the main looper until check gives a value other than null or false (the app works on threads of its own too); returns that value. */
	static <T> T await(Callable<T> check) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			ShadowLooper.idleMainLooper();
			T value = check.call();
			if (value != null && !Boolean.FALSE.equals(value)) return value;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/** Draws the view as the screen would and lets the editor's messages and worker threads run; returns what it drew. */
	static Bitmap show(View view) throws Exception {
		Bitmap shown = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shown));
		settle();
		return shown;
	}

	/** Runs the editor's pending messages and lets its worker threads end, as a user waits for them; the clock moves on past a double tap. */
	static void settle() throws Exception {
		ShadowSystemClock.advanceBy(Duration.ofMillis(400));
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		endThreads();
	}

	@SuppressWarnings("unchecked")
	static <T extends Dialog> T dialog() {
		return (T) ShadowDialog.getLatestDialog();
	}

	/** The showing dialog that holds the view id, under the latest one or not. */
	static Dialog shown(int id) {
		return ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.findViewById(id) != null).findFirst().get();
	}

	static void close(Dialog dialog) throws Exception {
		dialog.dismiss();
		settle();
	}

	/** The content of the popup the editor opened last. */
	static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** The first text field of the latest dialog. */
	static EditText field() {
		return find(dialog().getWindow().getDecorView(), EditText.class);
	}

	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The texts the latest dialog shows. */
	public static java.util.List<String> texts() {
		return texts(dialog());
	}

	static java.util.List<String> texts(Dialog dialog) {
		java.util.List<String> texts = new java.util.ArrayList<String>();
		texts(dialog.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void texts(View v, java.util.List<String> texts) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), texts);
		}
	}

	static void assertRect(RectF expected, RectF actual) {
		assertEquals(expected.left, actual.left, 0.5);
		assertEquals(expected.top, actual.top, 0.5);
		assertEquals(expected.right, actual.right, 0.5);
		assertEquals(expected.bottom, actual.bottom, 0.5);
	}

	/** Picks item i of the latest list dialog. */
	public static void pick(int i) throws Exception {
		ListView list = ((AlertDialog) dialog()).getListView();
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		settle();
	}

	/** Picks the item named name of the latest list dialog. */
	static void pick(String name) throws Exception {
		ListView list = ((AlertDialog) dialog()).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				pick(i);
				return;
			}
		}
		throw new AssertionError(name + " not offered");
	}

	static void button(int which) throws Exception {
		((AlertDialog) dialog()).getButton(which).performClick();
		settle();
	}

	static void click(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		settle();
	}

	/** A finger's tap on the view as the screen shows it: its bar is scrolled to show it, then the window takes the press at the view's middle and hands it to whatever lies on top there. */
	static void tap(Activity a, int id) throws Exception {
		tap(a, id, 0);
	}

	/** tap, the finger held hold ms (the tool bar's menu buttons time a long press on the wall clock). */
	static void tap(Activity a, int id, long hold) throws Exception {
		View v = a.findViewById(id), window = a.getWindow().getDecorView();
		String name = a.getResources().getResourceEntryName(id);
		assertTrue(name + " shown", v.isShown());
		v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
		settle();
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		assertTrue(name + " on the screen", x >= 0 && y >= 0 && x < window.getWidth() && y < window.getHeight());
		long t = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		if (hold > 0) {
			Thread.sleep(hold);
			settle();
		}
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + hold, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	/** Presses and releases the key. */
	public static void key(Activity a, int code) throws Exception {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		settle();
	}

	/** A pen down at the first point, through the others, up at the last. */
	static void path(View v, float... xy) throws Exception {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for (int i = 2; i < xy.length; i += 2) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + xy.length * 10, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
		settle();
	}

	/** A pen drawn straight from (x0, y0) to (x1, y1). */
	static void drag(View v, float x0, float y0, float x1, float y1) throws Exception {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
		settle();
	}

	/** Two fingers on a horizontal line through (cx, cy), spread from d0 to d1 apart and kept down. */
	static void pinch(View v, float cx, float cy, float d0, float d1) throws Exception {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 1, cx - d0 / 2, cy, 0, 0));
		v.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx - d0 / 2, cy, cx + d0 / 2, cy));
		for (int i = 1; i <= 10; i++) {
			float d = d0 + (d1 - d0) * i / 10;
			v.dispatchTouchEvent(touch(t + i * 10, MotionEvent.ACTION_MOVE, 2, cx - d / 2, cy, cx + d / 2, cy));
		}
		settle();
	}

	/** Lifts the two fingers of pinch, d apart. */
	static void unpinch(View v, float cx, float cy, float d) throws Exception {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx - d / 2, cy, cx + d / 2, cy));
		v.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, 1, cx - d / 2, cy, 0, 0));
		settle();
	}

	/** A finger held on (x, y) for hold ms. */
	static void press(View v, float x, float y, long hold) throws Exception {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 1, x, y, 0, 0));
		ShadowLooper.idleMainLooper(hold, java.util.concurrent.TimeUnit.MILLISECONDS);
		v.dispatchTouchEvent(touch(t + hold, MotionEvent.ACTION_UP, 1, x, y, 0, 0));
		settle();
	}

	/** A finger event; with n 2 the second finger is at (x1, y1). */
	static MotionEvent touch(long t, int action, int n, float x0, float y0, float x1, float y1) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = i == 0 ? x0 : x1;
			coords[i].y = i == 0 ? y0 : y1;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** A stroke drawn with the editor's current brush; returns it. */
	static Stroke stroke(DesignMain main, float x0, float y0, float x1, float y1) throws Exception {
		drag(main.findViewById(R.id.main_view), x0, y0, x1, y1);
		java.util.List<Stroke> strokes = LayersManager.getSelected().strokes;
		return strokes.get(strokes.size() - 1);
	}
}
