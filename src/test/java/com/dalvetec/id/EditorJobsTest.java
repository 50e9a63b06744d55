/*
 * Robolectric tests that drive the editor from the Gallery screen through EditorDriver's static
 * helpers: a new blank project, a picture imported on the editor's first start, a stroke with undo
 * and redo, and a save on back that Gallery then reopens. The tests read and set static state in
 * LayersManager, Camera and DesignMain directly. Native graphics mode lets them read real pixels
 * from the rendered canvas.
 */
package com.dalvetec.id;

import static com.dalvetec.id.EditorDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;

import com.dalvetec.design.Camera;
import com.dalvetec.design.FileManager;
import com.dalvetec.design.LayersManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The editor's first jobs, reached from Gallery as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorJobsTest {

	@After
	public void endThreads() throws Exception {
		EditorDriver.endThreads();
	}

	/**
	 * Counts only the strokes of the layer LayersManager.getSelected returns; strokes on other
	 * layers are not counted.
	 */
	private static int strokes() {
		return LayersManager.getSelected().strokes.size();
	}

	@Test
	public void newBlankProjectOpensEditor() throws Exception {
		// A non-null bounds is set first, so the null check at the end shows that a blank project
		// clears it rather than it never having been set.
		LayersManager.bounds = new Rect(0, 0, 800, 600); // left by the project opened before
		DesignMain main = start(false);
		// The new-project dialog must be up and carry the size toggle before its positive button
		// is pressed.
		assertTrue(dialog().isShowing() && dialog().findViewById(R.id.size_toggle) != null);
		button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.findViewById(R.id.main_view).isShown());
		// A blank project has exactly one layer, no paths and no fixed bounds.
		assertEquals(1, LayersManager.layers.size());
		assertEquals(0, LayersManager.getNumberOfAllPaths());
		assertEquals(null, LayersManager.bounds);
	}

	/** On the editor's first start: the welcome help shows and the picked picture fills its canvas; fit shows it whole and centred. */
	@Test
	public void pictureFillsItsCanvasOnFirstStart() throws Exception {
		newProject(true);
		// a 400 x 300 picture: a 60 px green frame around red
		Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		// eraseColor fills the whole bitmap green; the clip then limits drawColor to the 280 x 200
		// rect from (60, 60) to (340, 240), leaving a 60 px green border.
		picture.eraseColor(Color.GREEN);
		Canvas inside = new Canvas(picture);
		inside.clipRect(60, 60, 340, 240);
		inside.drawColor(Color.RED);
		File file = new File(FileManager.getExtraDirectory(), "framed.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Gallery starts a picker intent; the test takes it from the shadow and answers it with
		// RESULT_OK and the PNG's file Uri, as a picker would.
		pick("Gallery");
		Intent picker = shadowOf(gallery.get()).getNextStartedActivity();
		shadowOf(gallery.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		DesignMain main = editor();
		// The welcome help is closed before the hand bar is used.
		close(shown(R.id.help_linear));

		// the hand bar's fit shows it whole, centred in the editor's full screen
		click(main, R.id.hand_alt_1);
		click(main, R.id.hand_fullscreen);
		View canvas = main.findViewById(R.id.main_view);
		assertEquals(470, canvas.getHeight());
		Bitmap shown = show(canvas);
		// LayersManager.bounds is in drawing coordinates; mapping a copy through
		// Camera.globalMatrix gives where the picture sits on screen, checked against the canvas
		// centre within 1 px.
		RectF frame = new RectF(LayersManager.bounds);
		Camera.globalMatrix.mapRect(frame);
		assertEquals(canvas.getWidth() / 2f, frame.centerX(), 1);
		assertEquals(canvas.getHeight() / 2f, frame.centerY(), 1);
		// Points 3 px inside the mapped corners fall in the green frame, and the centre falls in
		// the red area.
		assertEquals(Color.GREEN, shown.getPixel((int) frame.left + 3, (int) frame.top + 3));
		assertEquals(Color.GREEN, shown.getPixel((int) frame.right - 3, (int) frame.bottom - 3));
		assertEquals(Color.RED, shown.getPixel((int) frame.centerX(), (int) frame.centerY()));
	}

	@Test
	public void strokeLandsInLayer_undoRedo() throws Exception {
		DesignMain main = open();
		stroke(main, 100, 100, 300, 250);
		assertEquals(1, strokes());
		// The bounds equal the drag's two corners exactly.
		assertEquals(new RectF(100, 100, 300, 250), LayersManager.getSelected().strokes.get(0).getBounds());
		click(main, R.id.bottom_undo);
		assertEquals(0, strokes());
		click(main, R.id.bottom_redo);
		assertEquals(1, strokes());
	}

	@Test
	public void backSavesAndGalleryReopens() throws Exception {
		DesignMain main = open();
		RectF drawn = stroke(main, 100, 100, 300, 250).getBounds();
		String name = DesignMain.projectName;
		// The background must survive the save and the reopen checked at the end.
		LayersManager.background = 0xFF3366CC; // as the background colour dialog sets it
		key(main, KeyEvent.KEYCODE_BACK);
		pick(0); // Return to Project Manager
		// The first entry of the back menu must end the editor before its result is read.
		assertTrue(await(() -> main.isFinishing()));
		assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
		// The editor's result code and intent are handed to Gallery through its shadow before
		// Gallery is restarted.
		shadowOf(gallery.get()).receiveResult(main.getIntent(), shadowOf(main).getResultCode(), shadowOf(main).getResultIntent());
		gallery.restart().start().resume();
		settle();
		// The preview path is built from the project's folder and the name "preview"; its
		// thumbnail is the same path with "_thumb" added, and it must decode.
		String preview = FileManager.getFilePath(FileManager.DESIGN_PROJECTS + File.separator + name, "preview");
		assertEquals(preview, Gallery.projects.get(0).getPreviewLocation());
		assertNotNull(BitmapFactory.decodeFile(preview + "_thumb"));
		GridView grid = (GridView) gallery.get().findViewById(R.id.grid);
		// Position 0 is the project just saved, as the preview check on Gallery.projects.get(0)
		// shows.
		grid.performItemClick(null, 0, 0);
		pick(0); // Open
		editor();
		// The reopened project must keep its name, background colour and the stroke's bounds.
		assertEquals(name, DesignMain.projectName);
		assertEquals(0xFF3366CC, LayersManager.background);
		assertEquals(1, strokes());
		assertEquals(drawn, LayersManager.getSelected().strokes.get(0).getBounds());
	}
}
