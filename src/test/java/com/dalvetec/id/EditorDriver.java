package com.dalvetec.id;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.dalvetec.design.LayersManager;
import com.dalvetec.design.Stroke;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Drives the editor as a user does: opened from Gallery's New, touched, its dialogs answered. */
class EditorDriver {

	/** Gallery's New button, entry "blank", then the editor's first frame and its new-canvas dialog answered with an unbounded canvas. */
	static DesignMain open() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("PREF_TUTORIAL_10", false).commit();
		Gallery gallery = Robolectric.buildActivity(Gallery.class).setup().get();
		gallery.findViewById(R.id.new_button).performClick();
		ShadowLooper.idleMainLooper();
		pick(0);
		Intent started = shadowOf(gallery).getNextStartedActivity();
		assertEquals(DesignMain.class.getName(), started.getComponent().getClassName());
		DesignMain main = Robolectric.buildActivity(DesignMain.class, started).setup().get();
		show(main);
		AlertDialog size = dialog();
		((ToggleButton) size.findViewById(R.id.size_toggle)).setChecked(false);
		button(DialogInterface.BUTTON_POSITIVE);
		return main;
	}

	/** Draws the window as the screen would and lets the editor's messages and worker threads run. */
	static void show(Activity activity) throws Exception {
		View decor = activity.getWindow().getDecorView();
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		settle();
	}

	static void settle() throws Exception {
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Picks item i of the latest list dialog. */
	static void pick(int i) throws Exception {
		ListView list = dialog().getListView();
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		settle();
	}

	/** Picks the item named name of the latest list dialog. */
	static void pick(String name) throws Exception {
		ListView list = dialog().getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				pick(i);
				return;
			}
		}
		throw new AssertionError(name + " not offered");
	}

	static void button(int which) throws Exception {
		dialog().getButton(which).performClick();
		settle();
	}

	static void click(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		settle();
	}

	/** One finger down at the first point, through the others, up at the last. */
	static void path(View v, float... xy) throws Exception {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for (int i = 2; i < xy.length; i += 2) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + xy.length * 10, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
		settle();
	}

	static void drag(View v, float x0, float y0, float x1, float y1) throws Exception {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
		settle();
	}

	/** Two fingers on a horizontal line through (cx, cy), spread from d0 to d1 apart; up is left to the caller when lift is false. */
	static void pinch(View v, float cx, float cy, float d0, float d1, boolean lift) throws Exception {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 1, cx - d0 / 2, cy, 0, 0));
		v.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx - d0 / 2, cy, cx + d0 / 2, cy));
		for (int i = 1; i <= 10; i++) {
			float d = d0 + (d1 - d0) * i / 10;
			v.dispatchTouchEvent(touch(t + i * 10, MotionEvent.ACTION_MOVE, 2, cx - d / 2, cy, cx + d / 2, cy));
		}
		settle();
		if (!lift) return;
		v.dispatchTouchEvent(touch(t + 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx - d1 / 2, cy, cx + d1 / 2, cy));
		v.dispatchTouchEvent(touch(t + 130, MotionEvent.ACTION_UP, 1, cx - d1 / 2, cy, 0, 0));
		settle();
	}

	private static MotionEvent touch(long t, int action, int n, float x0, float y0, float x1, float y1) {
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

	static RectF bounds(Stroke s) {
		return s.getBounds();
	}
}
