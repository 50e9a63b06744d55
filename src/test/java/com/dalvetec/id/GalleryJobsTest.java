package com.dalvetec.id;

import static com.dalvetec.id.EditorDriver.await;
import static com.dalvetec.id.EditorDriver.endThreads;
import static com.dalvetec.id.EditorDriver.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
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

import org.junit.After;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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

	@Before
	public void warmUp() {
		NativeGraphics.warmUp();
	}

	/** Lets the background work a test started (thumbnails, exports) end before the next one. */
	@After
	public void settle() throws Exception {
		endThreads();
	}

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

	/** A picture file of w by h pixels of color. */
	public static File image(File file, int w, int h, int color, Bitmap.CompressFormat format) throws Exception {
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

	/** The view of the pager's page i. */
	static View page(Gallery gallery, int i) {
		ViewPager pager = gallery.findViewById(R.id.project_pager);
		android.support.v4.app.Fragment fragment = (android.support.v4.app.Fragment) gallery.projectPagerAdapter.instantiateItem(pager, i);
		gallery.projectPagerAdapter.finishUpdate(pager);
		return fragment.getView();
	}

	static AlertDialog latestAlert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void listsProjectsAsGridOrPagerAndViewsOne() throws Exception {
		FileManager.init(RuntimeEnvironment.getApplication());
		File older = project("0", Color.WHITE, null);
		File newer = project("1", Color.WHITE, null);
		image(new File(newer, "preview"), 8, 8, Color.GREEN, Bitmap.CompressFormat.PNG);
		// a month older: more apart than an int of milliseconds holds
		new File(older, "project.design2").setLastModified(System.currentTimeMillis() - 30L * 24 * 3600000);

		// The first start shows what's new, once
		Gallery gallery = start();
		assertEquals("What's new", shadowOf(latestAlert()).getTitle().toString());
		latestAlert().dismiss();

		GridView grid = gallery.findViewById(R.id.grid);
		ViewPager pager = gallery.findViewById(R.id.project_pager);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(View.GONE, pager.getVisibility());
		assertEquals(2, grid.getAdapter().getCount());
		// the newest project's preview shows as its thumbnail
		await(() -> {
			ImageView thumb = (ImageView) grid.getChildAt(0);
			Bitmap shown = thumb == null ? null : ((BitmapDrawable) thumb.getDrawable()).getBitmap();
			return shown != null && shown.getPixel(0, 0) == Color.GREEN;
		});

		// the toggle shows the pager with the project buttons, and is remembered
		gallery.findViewById(R.id.grid_btn).performClick();
		assertEquals(View.GONE, grid.getVisibility());
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.export_button).getVisibility());
		// at 320 dp each project button's label fits on one line
		await(() -> gallery.findViewById(R.id.export_button).getWidth() > 0);
		for (int id : new int[] {R.id.new_button, R.id.duplicate_button, R.id.export_button, R.id.delete_button})
			assertEquals(1, ((Button) gallery.findViewById(id)).getLineCount());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(gallery).getBoolean(Gallery.PREF_SHOW_PROJECT_GRID, true));
		gallery.findViewById(R.id.grid_btn).performClick();
		assertEquals(View.VISIBLE, grid.getVisibility());

		// a grid item's View shows that project full screen in the pager: the newest is first
		grid.performItemClick(null, 0, 0);
		pick("View");
		assertEquals(View.GONE, grid.getVisibility());
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertEquals(0, pager.getCurrentItem());
		View page = page(gallery, 0);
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
		pick("Gallery");
		Intent pick = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		String first = assertNewImageProject(gallery, photo.getPath(), 120, 80);

		// camera: the photo is written where the intent asks
		gallery.findViewById(R.id.new_button).performClick();
		pick("Camera");
		Intent camera = shadowOf(gallery).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File shot = image(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 60, 90, Color.BLUE, Bitmap.CompressFormat.JPEG);
		shadowOf(gallery).receiveResult(camera, Activity.RESULT_OK, new Intent());
		assertTrue(!first.equals(assertNewImageProject(gallery, shot.getPath(), 60, 90)));

		// Imported png; an .svg; anything else is refused
		File png = image(new File(extra, "drawing.png"), 50, 40, Color.RED, Bitmap.CompressFormat.PNG);
		importFile(gallery, png);
		assertNewImageProject(gallery, png.getPath(), 50, 40);
		File svg = new File(extra, "shape.svg");
		write(svg, SVGViewerTest.SVG_TEXT);
		importFile(gallery, svg);
		assertNewProject(gallery, LayersManager.SVG);
		// the png's bounds are not carried over: the editor offers an unbounded canvas
		assertNull(LayersManager.bounds);
		assertEquals(Color.RED, LayersManager.svg.layers.get(0).strokes.get(0).attributes.style.fill.getColor());
		File text = new File(extra, "notes.txt");
		write(text, "text");
		importFile(gallery, text);
		assertNull(shadowOf(gallery).getNextStartedActivity());
		assertEquals("Unsupported file format", ShadowToast.getTextOfLatestToast());

		// an image shared in from another app
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
		assertEquals(Gallery.class.getName(), gallery.getPackageManager().queryIntentActivities(send, 0).get(0).activityInfo.name);
		Gallery shared = Robolectric.buildActivity(Gallery.class, send).setup().get();
		assertNewImageProject(shared, photo.getPath(), 120, 80);
	}

	static void importFile(Gallery gallery, File file) throws Exception {
		gallery.findViewById(R.id.new_button).performClick();
		pick("Import file");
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

	@Test
	public void opensDuplicatesAndDeletesProjects() throws Exception {
		FileManager.init(RuntimeEnvironment.getApplication());
		project("0", Color.BLUE, "200 100");
		oldProject("1", "old.design");
		new File(FileManager.getFilePath(FileManager.DESIGN_PROJECTS + "/1", "old.design")).setLastModified(System.currentTimeMillis() - 3600000);
		ActivityController<Gallery> controller = Robolectric.buildActivity(Gallery.class).setup();
		Gallery gallery = controller.get();
		gallery.findViewById(R.id.grid_btn).performClick();
		ViewPager pager = gallery.findViewById(R.id.project_pager);

		// A tap on the page opens the text project in the editor
		page(gallery, 0).findViewById(R.id.image_view).performClick();
		Intent editor = await(() -> shadowOf(gallery).getNextStartedActivity());
		assertEquals(DesignMain.class.getName(), editor.getComponent().getClassName());
		assertEquals("0", DesignMain.projectName);
		assertEquals(200, LayersManager.bounds.width());
		assertEquals(1, LayersManager.layers.get(0).strokes.size());

		// an old binary project is converted to a new text project first, then opened
		GridView grid = gallery.findViewById(R.id.grid);
		gallery.findViewById(R.id.grid_btn).performClick();
		grid.performItemClick(null, 1, 1);
		pick("Open");
		await(() -> shadowOf(gallery).getNextStartedActivity());
		String converted = DesignMain.projectName;
		assertEquals("2", converted);
		assertTrue(FileManager.fileExists(FileManager.DESIGN_PROJECTS + "/" + converted, "project.design2"));
		assertEquals(1, LayersManager.layers.get(0).strokes.size());
		assertEquals(Color.RED, LayersManager.layers.get(0).strokes.get(0).attributes.style.fill.getColor());

		// back from the editor the list is reread: the converted project is listed too
		controller.pause().stop();
		shadowOf(gallery).receiveResult(editor, Activity.RESULT_OK, null);
		controller.restart().start().resume();
		ShadowLooper.idleMainLooper();
		assertEquals(3, grid.getAdapter().getCount());
		gallery.findViewById(R.id.grid_btn).performClick();

		// Duplicate copies the pager's project ("0", after the newer "2") into a new folder
		pager.setCurrentItem(1);
		gallery.findViewById(R.id.duplicate_button).performClick();
		assertEquals(4, grid.getAdapter().getCount());
		assertTrue(FileManager.fileExists(FileManager.DESIGN_PROJECTS + "/3/Strokes", "0_0"));

		// Delete asks first; No keeps the project, Yes removes its folder
		gallery.findViewById(R.id.delete_button).performClick();
		assertEquals(gallery.getString(R.string.delete_project), shadowOf(latestAlert()).getMessage().toString());
		latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(4, grid.getAdapter().getCount());
		File deleted = new File(gallery.getSelectedProject().getPreviewLocation()).getParentFile();
		gallery.findViewById(R.id.delete_button).performClick();
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(3, grid.getAdapter().getCount());
		assertFalse(deleted.exists());
	}

	/** An old binary .design project (version 1) with one layer holding the red rectangle, or copies of it filled with fills, bottom first. */
	static void oldProject(String dir, String file, int... fills) throws Exception {
		Layer layer = new Layer(0);
		for (int fill : fills.length == 0 ? new int[] {Color.RED} : fills) {
			java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.StringReader(RED_RECT));
			com.dalvetec.design.Stroke stroke = new com.dalvetec.design.Stroke(null, null);
			stroke.load(reader.readLine(), reader);
			stroke.attributes.style.fill.setColor(fill);
			layer.strokes.add(stroke);
		}
		try (FileOutputStream out = new FileOutputStream(FileManager.getFilePath(FileManager.DESIGN_PROJECTS + "/" + dir, file))) {
			java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(32);
			header.putInt(1).putFloat(0).putFloat(0).putFloat(0).putFloat(0).putFloat(1).putInt(Color.WHITE).putInt(1);
			out.write(header.array());
			layer.save(out);
			out.write(java.nio.ByteBuffer.allocate(4).putInt(0).array());
		}
	}

	/** An old project's strokes keep their stacking order when it is converted and opened. */
	@Test
	public void convertedOldProjectKeepsItsStackingOrder() throws Exception {
		FileManager.init(RuntimeEnvironment.getApplication());
		List<Integer> fills = new ArrayList<Integer>();
		for (int i = 1; i <= 12; i++) fills.add(Color.rgb(0, 0, i * 20));
		oldProject("0", "old.design", fills.stream().mapToInt(Integer::intValue).toArray());
		Gallery gallery = start();
		((GridView) gallery.findViewById(R.id.grid)).performItemClick(null, 0, 0);
		pick("Open");
		await(() -> shadowOf(gallery).getNextStartedActivity());
		List<Integer> opened = new ArrayList<Integer>();
		for (com.dalvetec.design.Stroke stroke : LayersManager.layers.get(0).strokes) opened.add(stroke.attributes.style.fill.getColor());
		assertEquals(fills, opened);
	}

	@Test
	public void exportsProjectsAsPngJpegAndSvg() throws Exception {
		FileManager.init(RuntimeEnvironment.getApplication());
		project("0", Color.BLUE, "200 100");
		oldProject("1", "old.design");
		new File(FileManager.getFilePath(FileManager.DESIGN_PROJECTS + "/1", "old.design")).setLastModified(System.currentTimeMillis() - 3600000);
		Gallery gallery = start();
		gallery.findViewById(R.id.grid_btn).performClick();

		// PNG at 400 px on the longer side, over the project's background
		Bitmap png = BitmapFactory.decodeFile(export(gallery, StitchingService.PNG, "picture", 400, true));
		assertEquals(400, png.getWidth());
		assertEquals(200, png.getHeight());
		assertEquals(Color.BLUE, png.getPixel(5, 5));
		assertEquals(Color.RED, png.getPixel(160, 90));
		// and without it the background stays clear
		png = BitmapFactory.decodeFile(export(gallery, StitchingService.PNG, "clear", 200, false));
		assertEquals(Color.TRANSPARENT, png.getPixel(5, 5));
		assertEquals(Color.RED, png.getPixel(80, 45));

		// JPEG at the canvas size
		Bitmap jpeg = BitmapFactory.decodeFile(export(gallery, StitchingService.JPEG, "photo", 0, false));
		assertEquals(200, jpeg.getWidth());
		assertNear(Color.BLUE, jpeg.getPixel(5, 5));
		assertNear(Color.RED, jpeg.getPixel(80, 45));

		// SVG: the background and the rectangle
		String svg = new String(Files.readAllBytes(new File(export(gallery, StitchingService.SVG, "vector", 0, false)).toPath()));
		assertTrue(svg, svg.contains("fill=\"rgb(0,0,255)\"/>") && svg.contains("fill: rgb(255,0,0)")
				&& svg.contains("d=\"M 100.0 200.0 L 180.0 200.0 L 180.0 260.0 L 100.0 260.0 Z\""));

		// an old binary project exports its drawing too (no bounds: the screen, 320 x 470, at 400 px)
		((ViewPager) gallery.findViewById(R.id.project_pager)).setCurrentItem(1);
		png = BitmapFactory.decodeFile(export(gallery, StitchingService.PNG, "old", 400, true));
		assertEquals(400, png.getHeight());
		assertEquals(Color.WHITE, png.getPixel(50, 50));
		assertEquals(Color.RED, png.getPixel(120, 195));

		// while DesignMain.lock is set, only JPEG can be chosen: another type offers the full version
		DesignMain.lock = true;
		try {
			gallery.findViewById(R.id.export_button).performClick();
			Spinner types = await(() -> exportDialog()).findViewById(R.id.type_spinner);
			types.setSelection(StitchingService.SVG);
			ShadowLooper.idleMainLooper();
			assertEquals(StitchingService.JPEG, types.getSelectedItemPosition());
			assertEquals("Get Full Version", latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		} finally {
			DesignMain.lock = false;
		}
	}

	static AlertDialog exportDialog() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(R.id.type_spinner) != null) return (AlertDialog) d;
		}
		return null;
	}

	static void assertNear(int expected, int actual) {
		assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 16
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 16 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 16);
	}

	/** Exports the pager's project through the export dialog and StitchingService; gives the file the share prompt names and shares. */
	static String export(Gallery gallery, int type, String name, int size, boolean keepBack) throws Exception {
		gallery.findViewById(R.id.export_button).performClick();
		AlertDialog dialog = await(() -> exportDialog());
		((Spinner) dialog.findViewById(R.id.type_spinner)).setSelection(type);
		ShadowLooper.idleMainLooper();
		((EditText) dialog.findViewById(R.id.edit_name)).setText(name);
		((SeekBar) dialog.findViewById(R.id.size_seek)).setProgress(size - 10);
		((ToggleButton) dialog.findViewById(R.id.back_toggle)).setChecked(keepBack);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(StitchingService.class, service).create().startCommand(0, 1);
		String prompt = await(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			String m = d instanceof AlertDialog && d.isShowing() && shadowOf((AlertDialog) d).getMessage() != null ? shadowOf((AlertDialog) d).getMessage().toString() : "";
			return m.startsWith("Your painting has been saved to ") ? m : null;
		});
		String path = prompt.substring("Your painting has been saved to ".length(), prompt.indexOf(". Would you like"));
		// Yes shares that file
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent share = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(new File(path)), share.getParcelableExtra(Intent.EXTRA_STREAM));
		return path;
	}
}
