/*
 * Robolectric tests of the editor's export and import paths, each starting from a fresh editor
 * opened by EditorDriver. Exports go through the options dialog to a started StitchingService that
 * Robolectric only records, so export builds and runs that service itself. The written file is
 * then read back as a bitmap or as text. Imports first write project files with project(), or a
 * saved project folder, under the app's project directories. They then pick the project in the
 * image button's grid and check the image stroke placed on the selected layer.
 */
package com.dalvetec.id;

import static com.dalvetec.id.EditorDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.dalvetec.design.Camera;
import com.dalvetec.design.FileManager;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.Stroke;
import com.dalvetec.design.views.DesignMainView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Exports from the editor's options and imports of other projects' pictures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorExportTest {

	/**
	 * Waiting here keeps an export or import still running from writing into the next test's
	 * state.
	 */
	@After
	public void endThreads() throws Exception {
		EditorDriver.endThreads();
	}

	/** The options button's EXPORT, the type picked in its dialog, the size set unless 0, Save, then the started StitchingService run as Android would. */
	private static File export(DesignMain main, int type, String name, int size) throws Exception {
		click(main, R.id.options_button);
		pick("EXPORT");
		((Spinner) dialog().findViewById(R.id.type_spinner)).setSelection(type);
		settle();
		// The seek bar's size starts at 10, so progress is size - 10: a size of 800 is progress
		// 790.
		if (size > 0)
			((SeekBar) dialog().findViewById(R.id.size_seek)).setProgress(size - 10);
		field().setText(name);
		button(DialogInterface.BUTTON_POSITIVE);
		// The recorded intent must name StitchingService; the service is then created and given
		// one start command.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(StitchingService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(StitchingService.class, started).create().startCommand(0, 1);
		// Settled twice before the file is opened, giving the service's work and the messages it
		// posts two rounds to finish.
		settle();
		settle();
		// SVG exports go in the SVG folder and all other types in Paintings, named name plus the
		// service's suffix.
		return new File(FileManager.getFilePath(type == StitchingService.SVG ? "SVG" : "Paintings", name + StitchingService.getSuffix()));
	}

	/** PNG and JPEG hold the drawing's pixels, SVG its path; the share prompt follows. */
	@Test
	public void exportsPngJpegAndSvg() throws Exception {
		DesignMain main = open();
		// A horizontal line at y 100 from x 40 to 280, with its middle at x 160.
		stroke(main, 40, 100, 280, 100);

		Bitmap png = BitmapFactory.decodeFile(export(main, StitchingService.PNG, "line", 0).getPath());
		assertNotNull(png);
		// Row 100 of the layer image is scaled to the PNG's height, e.g. a 1000-tall image and a
		// 500-tall PNG give row 50.
		assertTrue(Color.red(png.getPixel(png.getWidth() / 2, png.getHeight() * 100 / LayersManager.image.getHeight())) > 200);
		// After the export, the share prompt is the latest dialog and is still open.
		assertTrue(((android.app.AlertDialog) dialog()).isShowing());

		// a size above the screen's scales the drawing by size over the shorter side, in tiles
		float scale = 800f / Math.min(Camera.w, Camera.h);
		png = BitmapFactory.decodeFile(export(main, StitchingService.PNG, "big", 800).getPath());
		assertTrue(Color.red(png.getPixel((int) (160 * scale), (int) (100 * scale))) > 200);

		// a half-clear layer above the selected one is drawn once
		click(main, R.id.layer_open_btn);
		// Layer 1, the new one, gets a second line at y 200; its opacity field is then set to 0.5
		// directly.
		ViewGroup bar = (ViewGroup) main.findViewById(R.id.layer_container);
		bar.getChildAt(0).findViewById(R.id.new_layer_button).performClick();
		settle();
		stroke(main, 40, 200, 280, 200);
		LayersManager.layers.get(1).opacity = 0.5f;
		bar.getChildAt(1).findViewById(R.id.layer_thumb_image).performClick();
		settle();
		Bitmap jpeg = BitmapFactory.decodeFile(export(main, StitchingService.JPEG, "line", 0).getPath());
		assertEquals(LayersManager.image.getWidth(), jpeg.getWidth());
		// The JPEG keeps the layer image's width; on row 200, scaled as above, green must lie
		// within 30 of 128, about half of 255.
		assertEquals(128, Color.green(jpeg.getPixel(jpeg.getWidth() / 2, jpeg.getHeight() * 200 / LayersManager.image.getHeight())), 30);

		String svg = new String(Files.readAllBytes(export(main, StitchingService.SVG, "line", 0).toPath()), StandardCharsets.UTF_8);
		// The SVG is read as UTF-8 text and needs only a path element.
		assertTrue(svg.contains("<path"));
	}

	/** EXPORT TO PAINTER writes the picture for the painter and starts the installed painter; without one it opens its store page. */
	@Test
	public void exportToPainterStartsThePainter() throws Exception {
		// With no painter installed, EXPORT TO PAINTER opens the page given by this data string.
		DesignMain main = open();
		stroke(main, 40, 100, 280, 100);
		click(main, R.id.options_button);
		pick("EXPORT TO PAINTER");
		assertEquals("market://details?id=com.dalvetec.painterfree", shadowOf(main).getNextStartedActivity().getDataString());

		ComponentName painter = new ComponentName("com.dalvetec.painterfree", "com.dalvetec.painterfree.Main");
		// Once the painter's activity is registered with the package manager, the same pick starts
		// it, passing the extra test = 1, and writes export.paint under Projects.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(painter);
		click(main, R.id.options_button);
		pick("EXPORT TO PAINTER");
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(painter, started.getComponent());
		assertEquals(1, started.getIntExtra("test", 0));
		assertTrue(FileManager.fileExists("Projects", "export.paint"));
	}

	/** A project file of the old design format or of the painter: version, thumbnail, preview. */
	private static void project(String dir, String name, int version) throws Exception {
		// A 40 by 30 all-blue PNG follows a 4-byte big-endian version, written twice, each copy
		// preceded by its own 4-byte length.
		Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		// The folder named by dir is made inside its parent first, so FileOutputStream can open
		// the file in it.
		FileManager.createDirectory(new File(dir).getParent(), new File(dir).getName());
		try (FileOutputStream out = new FileOutputStream(FileManager.getFilePath(dir, name))) {
			out.write(ByteBuffer.allocate(4).putInt(version).array());
			for (int i = 0; i < 2; i++) {
				out.write(ByteBuffer.allocate(4).putInt(png.size()).array());
				out.write(png.toByteArray());
			}
		}
	}

	/** A project the app saves (a folder with project.design2 and its preview) is listed beside an old one and placed from its preview. */
	@Test
	public void importsASavedProjectFromItsPreview() throws Exception {
		DesignMain main = open();
		// One old-format project and one saved folder, so the grid must list exactly 2 items.
		project(FileManager.DESIGN_PROJECTS + File.separator + "old", "1.design", 5);
		String saved = FileManager.DESIGN_PROJECTS + File.separator + "saved";
		// The saved folder gets a one-byte project.design2 and a 60 by 50 green PNG as both
		// preview and preview_thumb.
		FileManager.save(saved, "project.design2", new byte[] { 5 });
		Bitmap preview = Bitmap.createBitmap(60, 50, Bitmap.Config.ARGB_8888);
		preview.eraseColor(Color.GREEN);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		preview.compress(Bitmap.CompressFormat.PNG, 100, png);
		FileManager.save(saved, "preview", png.toByteArray());
		FileManager.save(saved, "preview_thumb", png.toByteArray());
		click(main, R.id.image);
		pick("DESIGN PROJECT");
		GridView grid = (GridView) dialog().findViewById(R.id.grid);
		assertEquals(2, grid.getAdapter().getCount());
		// The grid order is not fixed, so the saved project's item is found by the tag on its
		// preview view.
		int i = "saved".equals(grid.getAdapter().getView(0, null, grid).findViewById(R.id.project_preview).getTag()) ? 0 : 1;
		grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
		settle();
		// The image button is clicked again after the image is placed, before stroke 0 is read.
		click(main, R.id.image);
		Stroke image = LayersManager.getSelected().strokes.get(0);
		// Brush type 10 marks the image stroke. Its image attribute is a file path, decoded to
		// check the full 60-pixel width and green at the centre (30, 25).
		assertEquals(10, image.brush.type);
		Bitmap placed = BitmapFactory.decodeFile(image.attributes.image);
		assertEquals(60, placed.getWidth());
		assertEquals(Color.GREEN, placed.getPixel(30, 25));
	}

	/** The images button imports another design project's or a painter project's picture, placed as an image stroke. */
	@Test
	public void importsOtherProjectsPictures() throws Exception {
		DesignMain main = open();
		// One design project and one painter project, each holding a 40 by 30 blue picture.
		project(FileManager.DESIGN_PROJECTS + File.separator + "old", "1.design", 5);
		project(FileManager.PAINTER_PROJECTS + File.separator + "painting", "a.painter", 3);
		String[] kinds = { "DESIGN PROJECT", "PAINTER PROJECT" };
		// Each pass adds one image stroke to the selected layer: after pass k there are k + 1, and
		// the new one is at index k.
		for (int k = 0; k < kinds.length; k++) {
			click(main, R.id.image);
			pick(kinds[k]);
			GridView grid = (GridView) dialog().findViewById(R.id.grid);
			grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
			settle();
			// Picking a grid item switches the editor to image mode before the image button is
			// clicked again.
			assertEquals(DesignMainView.MODE_IMAGE, DesignMainView.mode);
			click(main, R.id.image);
			assertEquals(k + 1, LayersManager.getSelected().strokes.size());
			Stroke image = LayersManager.getSelected().strokes.get(k);
			assertEquals(10, image.brush.type);
		}
	}
}
