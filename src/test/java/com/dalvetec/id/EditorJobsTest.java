package com.dalvetec.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.dalvetec.design.FileManager;
import com.dalvetec.design.LayersManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** The editor's first jobs, reached from Gallery as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorJobsTest {

	@Before
	public void warmUp() {
		NativeGraphics.warmUp();
	}


	private ActivityController<Gallery> gallery;
	private Intent started;

	/**
	 * Starts Gallery, presses New and picks "blank", then answers the editor's canvas dialog with
	 * Ok. The user has seen the editor's tutorial (its first start shows that instead of loading).
	 */
	private DesignMain newBlankProject() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(DesignMain.PREF_TUTORIAL, false).commit();
		gallery = Robolectric.buildActivity(Gallery.class).setup();
		gallery.get().findViewById(R.id.new_button).performClick();
		pick(0);
		DesignMain main = editor();
		AlertDialog canvas = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(canvas.isShowing() && canvas.findViewById(R.id.size_toggle) != null);
		canvas.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		return main;
	}

	/** Picks item i of the list dialog on screen. */
	private static void pick(int i) {
		ShadowLooper.idleMainLooper();
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		list.performItemClick(list.getChildAt(i), i, i);
	}

	/** Starts the editor with the intent Gallery started, as Android would, and shows its first frame. */
	private DesignMain editor() throws Exception {
		started = null;
		for (int i = 0; i < 200 && started == null; i++) {
			settle();
			started = shadowOf(gallery.get()).getNextStartedActivity();
		}
		assertEquals(DesignMain.class.getName(), started.getComponent().getClassName());
		gallery.pause().stop();
		DesignMain main = Robolectric.buildActivity(DesignMain.class, started).setup().get();
		View decor = main.getWindow().getDecorView();
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		for (int i = 0; i < 200 && loading(); i++) settle();
		return main;
	}

	/** True while a progress dialog ("Loading Project", "Saving Project...") is on screen. */
	private static boolean loading() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog && d.isShowing()) return true;
		}
		return false;
	}

	/** Runs the main thread's messages and gives the app's worker threads time to post theirs. */
	private static void settle() throws InterruptedException {
		ShadowLooper.idleMainLooper();
		Thread.sleep(20);
		ShadowLooper.idleMainLooper();
	}

	private static void drag(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
		ShadowLooper.idleMainLooper();
	}

	private static int strokes() {
		return LayersManager.getSelected().strokes.size();
	}

	@Test
	public void g2_newBlankProjectOpensEditor() throws Exception {
		LayersManager.bounds = new Rect(0, 0, 800, 600); // left by the project opened before
		DesignMain main = newBlankProject();
		assertTrue(main.findViewById(R.id.main_view).isShown());
		assertEquals(1, LayersManager.layers.size());
		assertEquals(0, LayersManager.getNumberOfAllPaths());
		assertEquals(null, LayersManager.bounds);
	}

	@Test
	public void e1_e16_strokeLandsInLayer_undoRedo() throws Exception {
		DesignMain main = newBlankProject();
		drag(main.findViewById(R.id.main_view), 100, 100, 300, 250);
		assertEquals(1, strokes());
		assertEquals(new RectF(100, 100, 300, 250), LayersManager.getSelected().strokes.get(0).getBounds());
		main.findViewById(R.id.bottom_undo).performClick();
		settle();
		assertEquals(0, strokes());
		main.findViewById(R.id.bottom_redo).performClick();
		settle();
		assertEquals(1, strokes());
	}

	@Test
	public void e21_g6_backSavesAndGalleryReopens() throws Exception {
		DesignMain main = newBlankProject();
		drag(main.findViewById(R.id.main_view), 100, 100, 300, 250);
		RectF drawn = LayersManager.getSelected().strokes.get(0).getBounds();
		String name = DesignMain.projectName;
		LayersManager.background = 0xFF3366CC; // as the background colour dialog sets it
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		pick(0); // Return to Project Manager
		for (int i = 0; i < 200 && !main.isFinishing(); i++) settle();
		assertTrue(main.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
		shadowOf(gallery.get()).receiveResult(started, shadowOf(main).getResultCode(), shadowOf(main).getResultIntent());
		gallery.restart().start().resume();
		settle();
		String preview = FileManager.getFilePath(FileManager.DESIGN_PROJECTS + File.separator + name, "preview");
		assertEquals(preview, Gallery.projects.get(0).getPreviewLocation());
		assertNotNull(BitmapFactory.decodeFile(preview + "_thumb"));
		GridView grid = (GridView) gallery.get().findViewById(R.id.grid);
		grid.performItemClick(null, 0, 0);
		pick(0); // Open
		editor();
		assertEquals(name, DesignMain.projectName);
		assertEquals(0xFF3366CC, LayersManager.background);
		assertEquals(1, strokes());
		assertEquals(drawn, LayersManager.getSelected().strokes.get(0).getBounds());
	}
}
