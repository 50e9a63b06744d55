package custom.utils;

import android.os.Debug;
import android.util.Log;

/**
 * Static debug logging (android.util.Log, tag TAG) and a simple stopwatch.
 */
public class Debugger {
	
	private static final String TAG = "Debugger";
	
	private static long startTime;
	
	public static void print(String s) {
		Log.d(TAG, s);
	}
	
	public static void print(String label, int value) {
		print(label + value);
	}
	
	public static void print(String label, String value) {
		print(label + value);
	}
	
	public static void printBorder() {
		print("----------------------------------------");
	}
	
	public static void startTracking() {
		startTime = System.currentTimeMillis();
	}
	
	/**
	 * Prints the label and the milliseconds since the last startTracking.
	 */
	public static void stopTracking(String label) {
		print(label + " took " + (System.currentTimeMillis() - startTime) + " ms");
	}
	
	/**
	 * Logs the native and the Java heap usage, in KB, under the class's name.
	 */
	public static void logHeap(Class<?> c) {
		Runtime rt = Runtime.getRuntime();
		print(c.getSimpleName() + " native heap: " + (Debug.getNativeHeapAllocatedSize() / 1024)
				+ " KB of " + (Debug.getNativeHeapSize() / 1024) + " KB, java heap: "
				+ ((rt.totalMemory() - rt.freeMemory()) / 1024) + " KB of " + (rt.maxMemory() / 1024) + " KB");
	}
	
}
