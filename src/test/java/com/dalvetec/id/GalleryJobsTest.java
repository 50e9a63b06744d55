package com.dalvetec.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.dalvetec.design.FileManager;
import com.dalvetec.design.ImageManager;
import com.dalvetec.design.Layer;
import com.dalvetec.design.LayersManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * Gallery's jobs as a user runs them from its buttons and dialogs: listing and viewing projects,
 * new projects from images and files, opening, duplicating, deleting and exporting projects.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryJobsTest {

	static final String NL = System.getProperty("line.separator");
	// a red rectangle from (100, 200) to (180, 260), filled and without outline
	static final String RED_RECT = "STROKE: 0 2" + NL + "ATTRIBUTES: " + NL + "PATH: 0" + NL
			+ "M 100.0 200.0" + NL + "L 180.0 200.0" + NL + "L 180.0 260.0" + NL + "L 100.0 260.0" + NL + "Z" + NL
			+ "END-PATH" + NL + "STYLE: 0 1.0 1.0 false false 0" + NL + "STYLE_FILL: -65536 1.0 0 0 0 0" + NL
			+ "END-STYLE" + NL + "END-ATTRIBUTES" + NL + "END-STROKE" + NL;

	/** A text project in its folder under Design Projects, with one layer holding the red rectangle. */
	static File project(String dir, int background, String bounds) throws Exception {
		File folder = new File(FileManager.getFilePath(FileManager.DESIGN_PROJECTS, dir));
		new File(folder, "Strokes").mkdirs();
		write(new File(folder, "project.design2"), "CAMERA: 0.0 0.0 0.0 0.0 1.0 0.0" + NL + "BACKGROUND-COLOR: " + background + NL
				+ (bounds == null ? "" : "BOUNDS: " + bounds + NL) + "LAYER: true 1.0" + NL + "END-LAYER" + NL);
		write(new File(folder, "Strokes/0_0"), RED_RECT);
		return folder;
	}

	static void write(File file, String text) throws Exception {
		try (FileWriter w = new FileWriter(file)) {
			w.write(text);
		}
	}

	static File image(File file, int w, int h, int color, Bitmap.CompressFormat format) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(format, 100, out);
		}
		return file;
	}

	static Gallery start() {
		return Robolectric.buildActivity(Gallery.class).setup().get();
	}

	/** Waits (running the main looper) until check gives a value other than null or false. */
	static <T> T await(Callable<T> check) throws Exception {
		for (int i = 0; i < 400; i++) {
			ShadowLooper.idleMainLooper();
			T value = check.call();
			if (value != null && !Boolean.FALSE.equals(value)) return value;
			Thread.sleep(25);
		}
		throw new AssertionError("timed out");
	}

	static AlertDialog latestAlert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Picks the entry labelled label in the latest list dialog. */
	static void choose(String label) {
		AlertDialog dialog = latestAlert();
		for (int i = 0; i < dialog.getListView().getCount(); i++) {
			if (label.equals(dialog.getListView().getItemAtPosition(i).toString())) {
				shadowOf(dialog).clickOnItem(i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no entry " + label);
	}

	static int pixel(Bitmap bitmap, int x, int y) {
		return bitmap.getPixel(x, y);
	}

	@Test
	public void listsProjectsAsGridOrPagerAndViewsOne() throws Exception {
		FileManager.init(RuntimeEnvironment.getApplication());
		File older = project("0", Color.WHITE, null);
		File newer = project("1", Color.WHITE, null);
		image(new File(newer, "preview"), 8, 8, Color.GREEN, Bitmap.CompressFormat.PNG);
		new File(older, "project.design2").setLastModified(System.currentTimeMillis() - 3600000);

		// G13: the first start shows what's new, once
		Gallery gallery = start();
		assertEquals("What's new", titleOf(ShadowDialog.getLatestDialog()));
		ShadowDialog.getLatestDialog().dismiss();

		GridView grid = gallery.findViewById(R.id.grid);
		ViewPager pager = gallery.findViewById(R.id.project_pager);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(View.GONE, pager.getVisibility());
		assertEquals(2, grid.getAdapter().getCount());

		// the toggle shows the pager with the project buttons, and is remembered
		gallery.findViewById(R.id.grid_btn).performClick();
		assertEquals(View.GONE, grid.getVisibility());
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.export_button).getVisibility());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(gallery).getBoolean(Gallery.PREF_SHOW_PROJECT_GRID, true));
		gallery.findViewById(R.id.grid_btn).performClick();
		assertEquals(View.VISIBLE, grid.getVisibility());

		// a grid item's View shows that project full screen in the pager: the newest is first
		grid.performItemClick(null, 0, 0);
		choose("View");
		assertEquals(View.GONE, grid.getVisibility());
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertEquals(0, pager.getCurrentItem());
		View page = ((android.support.v4.app.Fragment) gallery.projectPagerAdapter.instantiateItem(pager, 0)).getView();
		gallery.projectPagerAdapter.finishUpdate(pager);
		assertEquals(View.GONE, page.findViewById(R.id.text_view).getVisibility());
		ImageView preview = page.findViewById(R.id.image_view);
		assertEquals(Color.GREEN, ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(4, 4));

		// a second start shows no what's new
		Dialog last = ShadowDialog.getLatestDialog();
		start();
		assertTrue(ShadowDialog.getLatestDialog() == last);
	}

	@Test
	public void newProjectsFromImagesAndFiles() throws Exception {
		Gallery gallery = start();
		File extra = new File(FileManager.getExtraDirectory());
		File photo = image(new File(extra, "photo.jpg"), 120, 80, Color.BLUE, Bitmap.CompressFormat.JPEG);

		// gallery pick: the picker hands back the image's uri
		gallery.findViewById(R.id.new_button).performClick();
		choose("Gallery");
		Intent pick = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		String first = assertNewImageProject(gallery, photo.getPath(), 120, 80);

		// camera: the photo is written where the intent asks
		gallery.findViewById(R.id.new_button).performClick();
		choose("Camera");
		Intent camera = shadowOf(gallery).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File shot = image(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 60, 90, Color.BLUE, Bitmap.CompressFormat.JPEG);
		shadowOf(gallery).receiveResult(camera, Activity.RESULT_OK, new Intent());
		assertTrue(!first.equals(assertNewImageProject(gallery, shot.getPath(), 60, 90)));

		// imported png; an .svg (G4); anything else is refused
		File png = image(new File(extra, "drawing.png"), 50, 40, Color.RED, Bitmap.CompressFormat.PNG);
		importFile(gallery, png);
		assertNewImageProject(gallery, png.getPath(), 50, 40);
		File svg = new File(extra, "shape.svg");
		write(svg, SVGViewerTest.SVG_TEXT);
		importFile(gallery, svg);
		assertNewProject(gallery, LayersManager.SVG);
		assertEquals(Color.RED, LayersManager.svg.layers.get(0).strokes.get(0).attributes.style.fill.getColor());
		File text = new File(extra, "notes.txt");
		write(text, "text");
		importFile(gallery, text);
		assertNull(shadowOf(gallery).getNextStartedActivity());
		assertEquals("Unsupported file format", ShadowToast.getTextOfLatestToast());

		// an image shared in from another app
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
		Gallery shared = Robolectric.buildActivity(Gallery.class, send).setup().get();
		assertNewProject(shared, LayersManager.IMAGE);
		assertEquals(photo.getPath(), ImageManager.imageUri);
	}

	static void importFile(Gallery gallery, File file) {
		gallery.findViewById(R.id.new_button).performClick();
		choose("Import file");
		Intent browse = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, browse.getAction());
		shadowOf(gallery).receiveResult(browse, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	/** The editor is started on a new, empty project folder of the given load type; returns its name. */
	static String assertNewProject(Gallery gallery, int loadType) {
		Intent editor = shadowOf(gallery).getNextStartedActivity();
		assertEquals(DesignMain.class.getName(), editor.getComponent().getClassName());
		assertTrue(editor.getBooleanExtra(Gallery.FROM_PM, false));
		assertEquals(loadType, LayersManager.loadType);
		String name = PreferenceManager.getDefaultSharedPreferences(gallery).getString("PREF_PROJECT_NAME", null);
		assertEquals(0, new File(FileManager.getFilePath(FileManager.DESIGN_PROJECTS, name)).list().length);
		return name;
	}

	static String assertNewImageProject(Gallery gallery, String path, int w, int h) {
		String name = assertNewProject(gallery, LayersManager.IMAGE);
		assertEquals(path, ImageManager.imageUri);
		assertEquals(w, LayersManager.bounds.width());
		assertEquals(h, LayersManager.bounds.height());
		return name;
	}

	static String titleOf(Dialog dialog) {
		android.widget.TextView title = dialog.findViewById(android.R.id.title);
		if (title == null) title = dialog.findViewById(dialog.getContext().getResources().getIdentifier("alertTitle", "id", "android"));
		return title.getText().toString();
	}
}
