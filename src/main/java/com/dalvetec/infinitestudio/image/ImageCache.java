package com.dalvetec.infinitestudio.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

import java.io.File;

/**
 * Decoded images in memory (an LruCache sized in kilobytes) and downloaded files on disk, both
 * keyed by the image's path or address.
 */
public class ImageCache {

	private static final String TAG = "ImageCache";

	private final LruCache<String, Bitmap> memoryCache;
	private final File diskCacheDir;

	public static class ImageCacheParams {
		File diskCacheDir;
		int memCacheSize = 5 * 1024;

		/**
		 * The disk cache is the folder uniqueName in the app's cache directory.
		 */
		public ImageCacheParams(Context context, String uniqueName) {
			diskCacheDir = new File(context.getCacheDir(), uniqueName);
		}

		/**
		 * Sizes the memory cache as a share of the app's maximum heap, e.g. 0.25f for a quarter.
		 */
		public void setMemCacheSizePercent(float percent) {
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}

	private ImageCache(ImageCacheParams params) {
		diskCacheDir = params.diskCacheDir;
		memoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
	}

	/**
	 * The cache kept by a retained fragment of fragmentManager, made on first use, so it outlives
	 * the activity being recreated on a rotation.
	 */
	static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams params) {
		RetainFragment fragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
		if (fragment == null) {
			fragment = new RetainFragment();
			fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
		}
		if (fragment.cache == null) {
			fragment.cache = new ImageCache(params);
		}
		return fragment.cache;
	}

	Bitmap getBitmapFromMemCache(String key) {
		return memoryCache.get(key);
	}

	void addBitmapToMemCache(String key, Bitmap bitmap) {
		memoryCache.put(key, bitmap);
	}

	/**
	 * Where a download of key is stored. The folder is created if missing.
	 */
	File getDiskCacheFile(String key) {
		diskCacheDir.mkdirs();
		return new File(diskCacheDir, String.valueOf(key.hashCode()));
	}

	/**
	 * Drops key from memory and disk, so the next load reads the image again.
	 */
	void remove(String key) {
		memoryCache.remove(key);
		new File(diskCacheDir, String.valueOf(key.hashCode())).delete();
	}

	void clearCache() {
		memoryCache.evictAll();
		File[] files = diskCacheDir.listFiles();
		if (files != null) {
			for (File file : files) file.delete();
		}
	}

	/**
	 * Holds the cache across activity recreation.
	 */
	public static class RetainFragment extends Fragment {
		ImageCache cache;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
	}
}
