package com.dalvetec.id;

import static com.dalvetec.id.EditorDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalvetec.design.DesignImageSearch;
import com.dalvetec.design.DesignOnlineGallery;
import com.dalvetec.design.FileManager;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.brushes.Image;
import com.dalvetec.design.BrushManager;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;

/**
 * The jobs that go through the online server: its stand-in (stubs/server), which the run starts
 * and to which the run's hosts file points the app's server names.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineServerTest {

	@After
	public void endThreads() throws Exception {
		EditorDriver.endThreads();
	}

	@Before
	public void warmUp() {
		NativeGraphics.warmUp();
	}


	static final String NL = System.getProperty("line.separator");

	@Test
	public void newProjectFromWebSearch() throws Exception {
		Gallery gallery = Robolectric.buildActivity(Gallery.class).setup().get();
		gallery.findViewById(R.id.new_button).performClick();
		pick(3); // Blank, Gallery, Camera, Web search, Import
		ShadowActivity.IntentForResult search = shadowOf(gallery).getNextStartedActivityForResult();
		assertEquals(DesignImageSearch.class.getName(), search.intent.getComponent().getClassName());
		assertEquals(Gallery.RETURNING_FROM_WEB_SEARCH, search.requestCode);
		searchAndPick(search.intent, "red");

		shadowOf(gallery).receiveResult(search.intent, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult editor = shadowOf(gallery).getNextStartedActivityForResult();
		assertEquals(DesignMain.class.getName(), editor.intent.getComponent().getClassName());
		// The picked image, as the server has it, is the new project's image.
		String file = prefs(gallery).getString("FILE_PATH", null);
		assertArrayEquals(download("http://ajax.googleapis.com/images/red-circle.png"), Files.readAllBytes(new File(file).toPath()));
		prefs(gallery).edit().putBoolean(DesignMain.PREF_TUTORIAL, false).commit();
		editor(editor.intent);
		assertEquals(64, LayersManager.imageW);
		assertEquals(file, LayersManager.layers.get(0).strokes.get(0).attributes.image);
	}

	@Test
	public void exportAsPsdFromGallery() throws Exception {
		project(3);
		// a picture that an earlier new project was made from stays where the pickers put it
		Files.write(new File(FileManager.getExtraPath()).toPath(), new byte[] {1});
		Gallery gallery = Robolectric.buildActivity(Gallery.class).setup().get();
		((GridView) gallery.findViewById(R.id.grid)).performItemClick(null, 0, 0);
		pick(3); // Export
		Dialog export = await(() -> dialog().findViewById(R.id.type_spinner) != null ? dialog() : null);
		((Spinner) export.findViewById(R.id.type_spinner)).setSelection(3); // PSD
		ShadowLooper.idleMainLooper();
		((AlertDialog) export).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		button(DialogInterface.BUTTON_POSITIVE); // go online
		assertPsdMailed(gallery, "http://www.studio.example/painter/psd/", 3);
	}

	@Test
	public void uploadToOnlineGalleryThenBrowseIt() throws Exception {
		File folder = project(1);
		Bitmap preview = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		preview.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(new File(folder, "preview"))) {
			preview.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		int before = list().length();
		Gallery gallery = Robolectric.buildActivity(Gallery.class).setup().get();
		((GridView) gallery.findViewById(R.id.grid)).performItemClick(null, 0, 0);
		pick(4); // Upload to online gallery
		button(DialogInterface.BUTTON_POSITIVE);
		await(() -> ShadowToast.getLatestToast() != null);
		// The server holds the project's image, newest first.
		JSONArray uploads = list();
		assertEquals(before + 1, uploads.length());
		byte[] sent = download(uploads.getJSONObject(0).getString("url"));
		Bitmap held = BitmapFactory.decodeByteArray(sent, 0, sent.length);
		assertEquals(20, held.getWidth());
		int pixel = held.getPixel(10, 5); // JPEG: near the blue sent
		assertTrue(Color.blue(pixel) > 240 && Color.red(pixel) < 15 && Color.green(pixel) < 15);

		// The online gallery shows what the server lists.
		gallery.findViewById(R.id.online_btn).performClick();
		Intent browse = await(() -> shadowOf(gallery).getNextStartedActivity());
		assertEquals(DesignOnlineGallery.class.getName(), browse.getComponent().getClassName());
		Activity online = Robolectric.buildActivity(DesignOnlineGallery.class, browse).setup().get();
		GridView grid = find(online.getWindow().getDecorView(), GridView.class);
		await(() -> grid.getAdapter().getCount() > 0);
		JSONArray listed = list();
		assertEquals(listed.length(), grid.getAdapter().getCount());
		for (int i = 0; i < listed.length(); i++) {
			assertEquals(listed.getJSONObject(i).getString("url"), grid.getAdapter().getItem(i));
		}
	}

	@Test
	public void editorInspireDialogUploadsAndSearches() throws Exception {
		DesignMain editor = open();
		// upload: Options, Upload to online gallery, then the name the server files it under
		click(editor, R.id.options_button);
		pick(3);
		button(DialogInterface.BUTTON_NEGATIVE); // No Thanks: upload here
		String title = "inspired " + System.nanoTime();
		field().setText(title);
		button(DialogInterface.BUTTON_POSITIVE);
		await(() -> list().toString().contains("\"name\":\"" + title + "\""));

		// search: Images, Web search, then the picked image is the image to place
		click(editor, R.id.image);
		pick(3); // Gallery, Camera, Stamps, Web search
		button(DialogInterface.BUTTON_NEGATIVE);
		ShadowActivity.IntentForResult search = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(DesignImageSearch.class.getName(), search.intent.getComponent().getClassName());
		searchAndPick(search.intent, "blue");
		shadowOf(editor).receiveResult(search.intent, Activity.RESULT_OK, null);
		assertEquals(FileManager.getExtraPath(), ((Image) BrushManager.brush).attributes.image);
		assertEquals(64, LayersManager.tempSmall.getWidth());
	}

	@Test
	public void exportAsPsdFromEditor() throws Exception {
		DesignMain editor = open();
		click(editor, R.id.options_button);
		pick(1); // Export
		AlertDialog export = dialog();
		((Spinner) export.findViewById(R.id.type_spinner)).setSelection(3); // PSD
		ShadowLooper.idleMainLooper();
		((ToggleButton) export.findViewById(R.id.back_toggle)).setChecked(true);
		export.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the background, then each layer
		assertPsdMailed(editor, "http://www.uploads.example/painter/psd/", 1 + LayersManager.layers.size());
	}

	@Test
	public void onlineGalleryTellsWhenTheServerIsDown() throws Exception {
		// The app's requests go through a proxy at a port where nothing listens, as if the
		// server were down; the app's addresses stay as they are.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		try {
			Activity online = Robolectric.buildActivity(DesignOnlineGallery.class).setup().get();
			TextView status = find(online.getWindow().getDecorView(), TextView.class);
			await(() -> status.getText().toString().equals("The online gallery could not be reached"));
			assertEquals(0, find(online.getWindow().getDecorView(), GridView.class).getAdapter().getCount());
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	/** Waits for the mail that offers the server's PSD; checks that file: a PSD of layers layers. */
	static void assertPsdMailed(Activity activity, String base, int layers) throws Exception {
		Intent chooser = await(() -> shadowOf(activity).getNextStartedActivity());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		String text = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(text, text.contains(base));
		String link = text.substring(text.indexOf(base));
		assertTrue(link, link.length() > base.length());
		ByteBuffer psd = ByteBuffer.wrap(download(link));
		assertEquals("8BPS", new String(psd.array(), 0, 4, "US-ASCII"));
		// header (26 bytes), then the colour mode data and image resources sections, each
		// behind its length; then the layer and mask section's length, the layer info's length and
		// the layer count (negative when the first alpha channel holds the merged transparency)
		int at = 26;
		at += 4 + psd.getInt(at);
		at += 4 + psd.getInt(at);
		assertEquals(layers, Math.abs(psd.getShort(at + 8)));
	}

	/** A text project with layers empty layers, in folder "1" under Design Projects. */
	static File project(int layers) throws Exception {
		FileManager.init(RuntimeEnvironment.getApplication());
		File folder = new File(FileManager.getFilePath(FileManager.DESIGN_PROJECTS, "1"));
		folder.mkdirs();
		StringBuilder text = new StringBuilder("BOUNDS: 40 30" + NL);
		for (int i = 0; i < layers; i++) text.append("LAYER: true 1.0" + NL + "END-LAYER" + NL);
		try (FileWriter w = new FileWriter(new File(folder, "project.design2"))) {
			w.write(text.toString());
		}
		return folder;
	}

	/** Searches for words in the image search that intent starts, and picks the first image. */
	static void searchAndPick(Intent intent, String words) throws Exception {
		Activity searcher = Robolectric.buildActivity(DesignImageSearch.class, intent).setup().get();
		View root = searcher.getWindow().getDecorView();
		find(root, EditText.class).setText(words);
		find(root, Button.class).performClick();
		GridView grid = find(root, GridView.class);
		await(() -> grid.getAdapter().getCount() == 1);
		grid.performItemClick(null, 0, 0);
		await(() -> searcher.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(searcher).getResultCode());
	}

	/** What the server's listImages.php lists, newest first. */
	static JSONArray list() throws Exception {
		return new JSONArray(new String(download("http://www.studio.example/listImages.php"), "UTF-8"));
	}

	static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	static byte[] download(String address) throws Exception {
		InputStream in = new URL(address).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}
}
