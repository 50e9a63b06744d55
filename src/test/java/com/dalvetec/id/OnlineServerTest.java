package com.dalvetec.id;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import com.dalvetec.design.DesignImageSearch;
import com.dalvetec.design.LayersManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * The jobs that go through the online server (its stand-in, stubs/server, which the run starts;
 * the hosts file of the run points the app's server names at it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineServerTest {

	@Test
	public void newProjectFromWebSearch() throws Exception {
		Gallery gallery = Robolectric.buildActivity(Gallery.class).setup().get();
		gallery.findViewById(R.id.new_button).performClick();
		chooseInDialog(3); // Blank, Gallery, Camera, Web search, Import
		ShadowActivity.IntentForResult search = shadowOf(gallery).getNextStartedActivityForResult();
		assertEquals(DesignImageSearch.class.getName(), search.intent.getComponent().getClassName());
		assertEquals(Gallery.RETURNING_FROM_WEB_SEARCH, search.requestCode);

		Activity searcher = Robolectric.buildActivity(DesignImageSearch.class, search.intent).setup().get();
		View root = searcher.getWindow().getDecorView();
		find(root, EditText.class).setText("red");
		find(root, Button.class).performClick();
		final GridView grid = find(root, GridView.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter().getCount() == 1;
			}
		});
		grid.performItemClick(null, 0, 0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return searcher.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(searcher).getResultCode());

		shadowOf(gallery).receiveResult(search.intent, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult editor = shadowOf(gallery).getNextStartedActivityForResult();
		assertEquals(DesignMain.class.getName(), editor.intent.getComponent().getClassName());
		// The picked image, as the server has it, is the new project's image.
		String file = gallery.getSharedPreferences(gallery.getPackageName() + "_preferences", 0).getString("FILE_PATH", null);
		assertArrayEquals(download("http://ajax.googleapis.com/images/red-circle.png"), Files.readAllBytes(new File(file).toPath()));
		frame(Robolectric.buildActivity(DesignMain.class, editor.intent).setup().get());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				System.out.println("DBG layers=" + LayersManager.layers.size() + " sel=" + LayersManager.selected + " stroke=" + com.dalvetec.design.ImageManager.stroke + " w=" + com.dalvetec.design.Camera.screen_w + " t=" + System.currentTimeMillis());
				return LayersManager.layers.size() > 0 && LayersManager.layers.get(0).strokes.size() > 0;
			}
		});
		assertEquals(64, LayersManager.imageW);
		System.out.println("DBG layers=" + LayersManager.layers.size() + " sel=" + LayersManager.selected + " loadType=" + LayersManager.loadType);
		for (com.dalvetec.design.Layer l : LayersManager.layers) System.out.println("DBG layer " + l.id + " strokes=" + l.strokes.size());
		System.out.println("DBG stroke=" + com.dalvetec.design.ImageManager.stroke + " tempSmall=" + LayersManager.tempSmall);
		assertEquals(file, LayersManager.layers.get(0).strokes.get(0).attributes.image);
	}

	/** Picks entry i in the list dialog that is open. */
	static void chooseInDialog(int i) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main looper until done holds: the tasks work on their own threads. */
	static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (done.call()) return;
			if (System.currentTimeMillis() > end) fail("timed out");
			Thread.sleep(20);
		}
	}

	/** Draws the window once, as the screen does: the editor loads its project on its first frame. */
	static void frame(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** The first view of type in view's tree. */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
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
