package com.dalvetec.id;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Robolectric's native graphics look up the java.nio buffer classes once, from whichever thread
 * first needs them. When that is one of the app's background threads the look-up can fail and
 * abort the JVM, so the host and the tests that start the app's threads make that first call on
 * the main thread.
 */
public final class NativeGraphics {

	public static void warmUp() {
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
	}
}
