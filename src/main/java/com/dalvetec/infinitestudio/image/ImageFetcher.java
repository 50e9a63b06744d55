package com.dalvetec.infinitestudio.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Loads images into ImageViews off the UI thread, scaled down to about the image size, through an
 * ImageCache. An image is a file path on the device or an http address, which is downloaded into
 * the disk cache first.
 */
public class ImageFetcher {

	private final Context context;
	private int imageSize;
	private Bitmap loadingBitmap;
	private ImageCache imageCache;
	private boolean pauseWork = false;
	private final Object pauseLock = new Object();

	public ImageFetcher(Context context, int imageSize) {
		this.context = context;
		this.imageSize = imageSize;
	}

	/**
	 * Images decode to at least size pixels on each side, halving while they stay above it.
	 */
	public void setImageSize(int size) {
		imageSize = size;
	}

	/**
	 * Shown while an image is loading.
	 */
	public void setLoadingImage(int drawableId) {
		loadingBitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
	}

	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams params) {
		imageCache = ImageCache.getInstance(fragmentManager, params);
	}

	public void clearCache() {
		if (imageCache != null) imageCache.clearCache();
	}

	/**
	 * Forgets the cached image of data, e.g. after its file was rewritten.
	 */
	public void purge(String data) {
		if (imageCache != null) imageCache.remove(data);
	}

	/**
	 * While paused (e.g. during a fling), loads wait before decoding.
	 */
	public void setPauseWork(boolean pause) {
		synchronized (pauseLock) {
			pauseWork = pause;
			if (!pause) pauseLock.notifyAll();
		}
	}

	/**
	 * Shows data in imageView: a file path when local is true, else an http address. A cached
	 * image shows at once, any other the loading image until it is decoded. If imageView is given
	 * another image before this one is ready, this one is not shown.
	 */
	public void loadImage(String data, ImageView imageView, boolean local) {
		imageView.setTag(data);
		Bitmap bitmap = imageCache == null ? null : imageCache.getBitmapFromMemCache(data);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageBitmap(loadingBitmap);
		new LoadTask(data, imageView, local).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
		private final String data;
		private final ImageView imageView;
		private final boolean local;

		LoadTask(String data, ImageView imageView, boolean local) {
			this.data = data;
			this.imageView = imageView;
			this.local = local;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			synchronized (pauseLock) {
				while (pauseWork) {
					try {
						pauseLock.wait();
					} catch (InterruptedException e) {
						return null;
					}
				}
			}
			try {
				File file = local ? new File(data) : download(data);
				Bitmap bitmap = decode(file.getPath(), imageSize);
				if (bitmap != null && imageCache != null) imageCache.addBitmapToMemCache(data, bitmap);
				return bitmap;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null && data.equals(imageView.getTag())) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * The file of the download of address, fetched unless it is already in the disk cache.
	 */
	private File download(String address) throws IOException {
		File file = imageCache != null ? imageCache.getDiskCacheFile(address)
				: new File(context.getCacheDir(), String.valueOf(address.hashCode()));
		if (file.exists()) return file;

		File part = new File(file.getPath() + ".part");
		save(address, part);
		// Renamed only when complete, so a broken download is never taken for a cached file.
		part.renameTo(file);
		return file;
	}

	/**
	 * Copies what address answers into file. GoogleImageSearch saves the chosen image this way too.
	 */
	public static void save(String address, File file) throws IOException {
		InputStream in = new URL(address).openStream();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
		} finally {
			out.close();
			in.close();
		}
	}

	/**
	 * Decodes path at the largest power-of-two reduction that keeps both sides at least size.
	 */
	private static Bitmap decode(String path, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		if (size > 0) {
			while (options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size) {
				sample *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
