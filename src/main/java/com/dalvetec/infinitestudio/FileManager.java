package com.dalvetec.infinitestudio;

import android.content.Context;

/**
 * The library's file settings: which app uses it and under which folder name.
 */
public class FileManager {

	public static Context context;

	/**
	 * Name of the app's folder, e.g. "Design".
	 */
	public static String appName;

	public static void init(Context context, String appName) {
		FileManager.context = context;
		FileManager.appName = appName;
	}
}
