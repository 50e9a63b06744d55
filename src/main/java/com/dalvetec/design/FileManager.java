package com.dalvetec.design;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * The app's folders on external storage. Every dir argument is a path relative to the root
 * "<external storage>/Infinite Design" (e.g. "Paths", DESIGN_PROJECTS + File.separator + name),
 * or an absolute path such as getExtraPath(). A dir is created when it is missing. Failures give
 * null, not exceptions.
 */
public class FileManager {

	/**
	 * One numbered folder per project: *.design, project.design2, previews and "Strokes".
	 */
	public static final String DESIGN_PROJECTS = "Design Projects";
	/**
	 * One folder per project exported for the painter app: *.painter files and "Tile Cache".
	 */
	public static final String PAINTER_PROJECTS = "Painter Projects";

	public static boolean hasSD;

	private static final String ROOT = "Infinite Design";
	private static File root = new File(Environment.getExternalStorageDirectory(), ROOT);
	private static Context context;

	public static void init(Context context) {
		FileManager.context = context.getApplicationContext();
		hasSD = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		root = new File(Environment.getExternalStorageDirectory(), ROOT);
		root.mkdirs();
	}

	private static File dir(String dir) {
		File d = new File(dir);
		if (!d.isAbsolute())
			d = new File(root, dir);
		d.mkdirs();
		return d;
	}

	/**
	 * The absolute path of dir/name; with name "" the path of dir itself.
	 */
	public static String getFilePath(String dir, String name) {
		return new File(dir(dir), name).getAbsolutePath();
	}

	/**
	 * Also creates dir, so fileExists(dir, "") just makes sure the folder is there.
	 */
	public static boolean fileExists(String dir, String name) {
		return new File(dir(dir), name).exists();
	}

	public static void createDirectory(String dir, String name) {
		new File(dir(dir), name).mkdirs();
	}

	/**
	 * Deletes the file dir/name, or the folder with everything in it; name "" deletes dir.
	 */
	public static void delete(String dir, String name) {
		deleteAll(new File(dir(dir), name));
	}

	private static void deleteAll(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteAll(child);
		file.delete();
	}

	/**
	 * Names of the files (not folders) in dir, in alphabetical order when sort is set.
	 */
	public static String[] getFiles(String dir, boolean sort) {
		List<String> names = new LinkedList<String>();
		File d = dir(dir);
		String[] all = d.list();
		if (all == null)
			return null;
		for (String name : all)
			if (new File(d, name).isFile())
				names.add(name);
		String[] files = names.toArray(new String[names.size()]);
		if (sort)
			Arrays.sort(files);
		return files;
	}

	/**
	 * Names of all entries in dir, folders included, in alphabetical order when sort is set.
	 */
	public static String[] getEntries(String dir, boolean sort) {
		String[] files = dir(dir).list();
		if (files != null && sort)
			Arrays.sort(files);
		return files;
	}

	/**
	 * Names of the folders in dir.
	 */
	public static List<String> getDirectories(String dir) {
		List<String> dirs = new LinkedList<String>();
		File d = dir(dir);
		String[] all = d.list();
		if (all != null)
			for (String name : all)
				if (new File(d, name).isDirectory())
					dirs.add(name);
		return dirs;
	}

	public static FileInputStream getFile(String dir, String name) {
		return getFileInputStream(dir, name);
	}

	public static FileInputStream getFileInputStream(String dir, String name) {
		try {
			return new FileInputStream(new File(dir(dir), name));
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	public static FileOutputStream getFileOutputStream(String dir, String name) {
		try {
			return new FileOutputStream(new File(dir(dir), name));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes bytes to dir/name and returns its absolute path.
	 */
	public static String save(String dir, String name, byte[] bytes) {
		File file = new File(dir(dir), name);
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(bytes);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			closeQuietly(out);
		}
		return file.getAbsolutePath();
	}

	/**
	 * Closes c unless it is null; a failure to close is only logged.
	 */
	public static void closeQuietly(Closeable c) {
		if (c != null)
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	/**
	 * Copies a file, or a folder with everything in it, to target.
	 */
	public static void copyDirectory(File source, File target) throws IOException {
		if (source.isDirectory()) {
			target.mkdirs();
			for (String name : source.list())
				copyDirectory(new File(source, name), new File(target, name));
		} else {
			InputStream in = new FileInputStream(source);
			OutputStream out = null;
			try {
				out = new FileOutputStream(target);
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) > 0)
					out.write(buf, 0, len);
				in.close();
				out.close();
			} finally {
				closeQuietly(in);
				closeQuietly(out);
			}
		}
	}

	/**
	 * Empties "Cache", where the HD export keeps its tiles.
	 */
	public static void clearCache() {
		File[] files = dir("Cache").listFiles();
		if (files != null)
			for (File file : files)
				deleteAll(file);
	}

	/**
	 * Has the media scanner add the file at path, so galleries show it.
	 */
	public static void updateGallery(Context context, String path) {
		if (path == null)
			return;
		MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
	}

	/**
	 * The current time as a file name, e.g. "20240131_235959".
	 */
	public static String getDateTimeString() {
		return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
	}

	/**
	 * Absolute path of the scratch entry "Extra/extra": the file a camera or image search writes
	 * its picture to, and a folder for upload files when passed as a dir.
	 */
	public static String getExtraPath() {
		return new File(dir("Extra"), "extra").getAbsolutePath();
	}

	/**
	 * Absolute path of the "Extra" folder.
	 */
	public static String getExtraDirectory() {
		return dir("Extra").getAbsolutePath();
	}

	// App-private files (Context.openFileOutput), such as the "last" thumbnail.

	public static void privateSave(String name, byte[] bytes) {
		OutputStream out = null;
		try {
			out = context.openFileOutput(name, Context.MODE_PRIVATE);
			out.write(bytes);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(out);
		}
	}

	public static FileInputStream getPrivateFile(String name) {
		try {
			return context.openFileInput(name);
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	public static boolean privateExists(String name) {
		return context.getFileStreamPath(name).exists();
	}

	public static void privateDelete(String name) {
		context.deleteFile(name);
	}

}
