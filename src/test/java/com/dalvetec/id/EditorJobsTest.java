package com.dalvetec.id;

import static com.dalvetec.id.EditorDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.widget.GridView;

import com.dalvetec.design.FileManager;
import com.dalvetec.design.LayersManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The editor's first jobs, reached from Gallery as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorJobsTest {

	private static int strokes() {
		return LayersManager.getSelected().strokes.size();
	}

	@Test
	public void g2_newBlankProjectOpensEditor() throws Exception {
		LayersManager.bounds = new Rect(0, 0, 800, 600); // left by the project opened before
		DesignMain main = start(false);
		assertTrue(dialog().isShowing() && dialog().findViewById(R.id.size_toggle) != null);
		button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.findViewById(R.id.main_view).isShown());
		assertEquals(1, LayersManager.layers.size());
		assertEquals(0, LayersManager.getNumberOfAllPaths());
		assertEquals(null, LayersManager.bounds);
	}

	@Test
	public void e1_e16_strokeLandsInLayer_undoRedo() throws Exception {
		DesignMain main = open();
		stroke(main, 100, 100, 300, 250);
		assertEquals(1, strokes());
		assertEquals(new RectF(100, 100, 300, 250), LayersManager.getSelected().strokes.get(0).getBounds());
		click(main, R.id.bottom_undo);
		assertEquals(0, strokes());
		click(main, R.id.bottom_redo);
		assertEquals(1, strokes());
	}

	@Test
	public void e21_g6_backSavesAndGalleryReopens() throws Exception {
		DesignMain main = open();
		RectF drawn = stroke(main, 100, 100, 300, 250).getBounds();
		String name = DesignMain.projectName;
		LayersManager.background = 0xFF3366CC; // as the background colour dialog sets it
		key(main, KeyEvent.KEYCODE_BACK);
		pick(0); // Return to Project Manager
		assertTrue(await(() -> main.isFinishing()));
		assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
		shadowOf(gallery.get()).receiveResult(main.getIntent(), shadowOf(main).getResultCode(), shadowOf(main).getResultIntent());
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
