package com.dalvetec.infinitestudio.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.dalvetec.id.GalleryJobsTest;
import com.dalvetec.id.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * A project thumbnail as the gallery shows it: decoded off the UI thread into its ImageView at
 * about the item size, shown from the cache next time, and read again once purged.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFetcherTest {

	@Test
	public void thumbnailLoadsFromCacheUntilPurged() throws Exception {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ImageFetcher fetcher = new ImageFetcher(activity, 16);
		fetcher.setLoadingImage(R.drawable.indent);
		fetcher.addImageCache(activity.getSupportFragmentManager(), new ImageCache.ImageCacheParams(activity, "thumbs"));
		File thumb = new File(activity.getCacheDir(), "preview_thumb");
		write(thumb, Color.RED);

		ImageView view = new RecyclingImageView(activity);
		fetcher.loadImage(thumb.getPath(), view, true);
		Bitmap loading = bitmap(view);
		Bitmap shown = await(view, loading);
		// 64 px halves while both sides stay at least 16.
		assertEquals(16, shown.getWidth());
		assertEquals(Color.RED, shown.getPixel(8, 8));
		fetcher.loadImage(thumb.getPath(), view, true);
		assertSame(shown, bitmap(view));

		// The project is edited: its thumbnail is rewritten and purged.
		write(thumb, Color.BLUE);
		fetcher.purge(thumb.getPath());
		fetcher.loadImage(thumb.getPath(), view, true);
		assertSame(loading, bitmap(view));
		assertEquals(Color.BLUE, await(view, loading).getPixel(8, 8));

		// A recycled view given another image shows only that one.
		File other = new File(activity.getCacheDir(), "other_thumb");
		write(other, Color.GREEN);
		fetcher.purge(thumb.getPath());
		fetcher.loadImage(thumb.getPath(), view, true);
		fetcher.loadImage(other.getPath(), view, true);
		Thread.sleep(300);
		assertEquals(Color.GREEN, await(view, loading).getPixel(8, 8));
	}

	private static void write(File file, int color) throws Exception {
		GalleryJobsTest.image(file, 64, 64, color, Bitmap.CompressFormat.PNG);
	}

	private static Bitmap bitmap(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	/** Waits for the load in the background and returns what view then shows. */
	private static Bitmap await(ImageView view, Bitmap loading) throws Exception {
		for (int i = 0; i < 200 && bitmap(view) == loading; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		return bitmap(view);
	}
}
