/*
 * Checks, under native graphics, that an image/svg+xml view intent resolves to SVGViewer, that the
 * viewer renders the file at its declared 100 by 50 size, and that its button starts DesignMain
 * with the parsed SVG held for loading. Camera's size is zeroed first and stale LayersManager
 * bounds are planted before the click, so the hand-off must work without Gallery's set-up and must
 * drop what an earlier project left. EditorDriver.editor then opens the editor on the started
 * intent.
 */
package com.dalvetec.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.dalvetec.design.Camera;
import com.dalvetec.design.FileManager;
import com.dalvetec.design.LayersManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * An .svg opened from another app: the viewer shows it and opens it in the editor as a new project.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SVGViewerTest {

	@After
	public void endThreads() throws Exception {
		EditorDriver.endThreads();
	}

	static final String SVG_TEXT = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100\" height=\"50\">"
			+ "<rect x=\"10\" y=\"10\" width=\"30\" height=\"20\" fill=\"#ff0000\"/></svg>";

	@Test
	public void showsAnSvgAndOpensItAsANewProject() throws Exception {
		// Warmed up on the test thread before any app code starts a background thread that would
		// otherwise be the first to touch the native buffer classes.
		NativeGraphics.warmUp();
		// a process that Gallery has not run in
		Camera.w = 0;
		Camera.h = 0;
		FileManager.init(RuntimeEnvironment.getApplication());
		File file = new File(FileManager.getExtraDirectory(), "shape.svg");
		GalleryJobsTest.write(file, SVG_TEXT);
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "image/svg+xml");
		// The manifest's intent filters must resolve this data and type to SVGViewer as the first
		// match.
		assertEquals(SVGViewer.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(view, 0).get(0).activityInfo.name);

		SVGViewer viewer = Robolectric.buildActivity(SVGViewer.class, view).setup().get();
		Bitmap shown = ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.svg_image)).getDrawable()).getBitmap();
		assertEquals(100, shown.getWidth());
		assertEquals(50, shown.getHeight());
		// (20, 20) lies inside the rect's (10, 10) to (40, 30), so it is red; (5, 5) is outside
		// it, where nothing is drawn.
		assertEquals(Color.RED, shown.getPixel(20, 20));
		assertEquals(Color.TRANSPARENT, shown.getPixel(5, 5));

		// a project opened before left its canvas bounds behind
		LayersManager.bounds = new Rect(0, 0, 200, 100);
		// The click sets LayersManager up for an SVG load: load type SVG, bounds cleared, the
		// parsed SVG held, and a new project named in the preferences.
		viewer.findViewById(R.id.button).performClick();
		Intent editor = shadowOf(viewer).getNextStartedActivity();
		assertEquals(DesignMain.class.getName(), editor.getComponent().getClassName());
		assertEquals(LayersManager.SVG, LayersManager.loadType);
		assertNull(LayersManager.bounds);
		assertEquals(Color.RED, LayersManager.svg.layers.get(0).strokes.get(0).attributes.style.fill.getColor());
		String name = android.preference.PreferenceManager.getDefaultSharedPreferences(viewer).getString("PREF_PROJECT_NAME", null);
		// The project folder exists but is still empty, so list() gives an empty array, not null.
		assertEquals(0, new File(FileManager.getFilePath(FileManager.DESIGN_PROJECTS, name)).list().length);

		// Opening the editor turns the held SVG into layers, so the rect's red fill reaches the
		// first stroke of the first layer.
		EditorDriver.editor(editor);
		assertEquals(Color.RED, LayersManager.layers.get(0).strokes.get(0).attributes.style.fill.getColor());
	}
}
