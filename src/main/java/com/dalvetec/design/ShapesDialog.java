/*
 * Shows a modal picker of shapes sorted into folders, then hands the tapped shape to the shape
 * editor. show() rebuilds the folder list on every call: fixed folders from hard-coded id lists,
 * plus a folder of user-made shapes loaded from the "Paths" files. It then picks a folder to
 * display, using the saved preference, then the current brush type, then the first folder. Static
 * fields carry state between show(), setGrid() and the listeners, so setGrid() needs show() to
 * have run first for context and the grid. ResourceBean also reads and writes itself as big-endian
 * ints with a length-prefixed location.
 */
package com.dalvetec.design;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvetec.design.views.FullDialog;
import com.dalvetec.design.views.ShapeEditDialog;
import com.dalvetec.id.R;
import com.dalvetec.infinitestudio.Strings;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class ShapesDialog {

	/**
	 * Assigned late in show(), after the listeners are attached; the folder button's handler only
	 * uses it once show() has returned.
	 */
	static SharedPreferences prefs;
	private static final String PREF_LAST_FOLDER_2 = "PREF_LAST_FOLDER_2";
	/**
	 * Set by show(); setGrid() writes its adapter here, so calling setGrid() before any show()
	 * throws a NullPointerException.
	 */
	static GridView listViewImages;
	private static Handler handler;

	private static final int UPDATE = 0;
	static Context context;
	static Activity activity;
	static ListBeanAdapter adapter;
	/**
	 * Backing list of the grid; click positions index straight into it, and setGrid() replaces it
	 * with a fresh copy.
	 */
	static List<Object> beanList;

	/**
	 * Cleared and refilled by getFolders() on each show(), in the order Alphanumeric, Geometry,
	 * Arrows, Comic, Designer, then Created.
	 */
	static List<BrushFolder> folders = new LinkedList<BrushFolder>();
	private static BrushFolder selected = null;

	private static final String GEOMETRY = "Geometry";
	private static final String ARROWS = "Arrows";
	private static final String COMIC = "Comic";
	private static final String DESIGNER = "Designer";
	private static final String CREATED = "Created";
	private static final String ALPHANUMERIC = "Alphanumeric";

	private static final int BRUSH_FOLDER_VERSION = 0;
	/**
	 * Static, so it survives between calls to show(); show() overwrites it, possibly with null,
	 * when the saved folder is found.
	 */
	protected static ResourceBean selectedBean;

	public static void show(final Activity owner, View view, final DialogInterface.OnDismissListener listener) {
		context = owner.getBaseContext();
		activity = owner;
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(owner);

		dialogBuilder.setView(view);
		dialogBuilder.setCancelable(true);
		dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		dialogBuilder.setPositiveButton("+ Create Shape", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	Container.handler.sendEmptyMessage(5); 
	        	dialog.dismiss();
	        }
	    });
		final AlertDialog alert = dialogBuilder.create();
		alert.setOnDismissListener(listener);
		alert.show();

		// Built with the no-argument Handler constructor, so messages are handled on the thread
		// that called show().
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case UPDATE:
					setGrid(selected);
					break;
				}
			}
		};

		View items = view;

		final Button foldersButton = (Button) items.findViewById(R.id.folders);
		foldersButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Names are taken from folders in order, so the clicked item index maps straight
				// back to folders.get(item).
				CharSequence[] items = new CharSequence[folders.size()];
				for (int i = 0; i < folders.size(); i++)
					items[i] = folders.get(i).name;
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(Strings.get(R.string.options));
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						BrushFolder folder = folders.get(item);
						foldersButton.setText("" + folder.name);
						setGrid(folder);
						// The saved name is what the next show() looks up to reopen this folder.
						prefs.edit().putString(PREF_LAST_FOLDER_2, folder.name).commit();
					}
				});
				AlertDialog folderDialog = builder.create();
				folderDialog.show();
			}
		});

		listViewImages = (GridView) items.findViewById(R.id.grid);
		listViewImages.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				// Returning false for DEFAULT beans leaves the long press unconsumed; only CUSTOM
				// beans offer deletion.
				final ResourceBean bean = (ResourceBean) beanList.get(position);
				if (bean.type != ResourceBean.CUSTOM)
					return false;
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(owner);
					builder.setMessage("Would you like to delete this Shape?");
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Removes the file named by the bean's location from the "Paths"
							// directory before the in-memory lists are updated.
							FileManager.delete("Paths", bean.loc);
							// beanList is a separate list built by setGrid, so the bean is also
							// removed from the folder lists it came from.
							beanList.remove(position);
							for (BrushFolder f : folders) f.getBrushes().remove(bean);
							// A new adapter over the same list is installed instead of notifying
							// the old one.
							adapter = new ListBeanAdapter(context, beanList);
							listViewImages.setAdapter(adapter);
						}
					});
					builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
					builder.show();
				}
				return true;
			}
		});
		listViewImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				ResourceBean bean = (ResourceBean) beanList.get(position);
				// CUSTOM beans never set brushId, so they are checked with the default id 0.
				if (PathManager.isShapeLocked(bean.brushId)) {
					FullDialog.show(owner);
				} else {
					selectedBean = bean;
					// A non-null loc marks a custom shape whose outline is already in bean.path,
					// so that same object becomes the shared path. Built-in shapes are instead
					// loaded by id, and the shape location is cleared.
					if (bean.loc != null) {
						PathManager.path = bean.path;
						BrushManager.shapePath = bean.loc;
					} else {
						PathManager.setPathFromId(activity, bean.brushId);
						BrushManager.shapePath = "";
					}
					ShapeEditDialog.show(owner, PathManager.path);
					// Dismissing runs the caller's OnDismissListener, as a Cancel does.
					alert.dismiss();
					listViewImages.invalidateViews();
				}
			}
		});

		// Must come before the lookups below, because it clears and rebuilds the folders they
		// search.
		getFolders(items);

		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to Alphanumeric when nothing is stored. The button shows the saved name even if
		// no folder with that name exists now, unless the fallback below picks another folder.
		String lastFolderName = prefs.getString(PREF_LAST_FOLDER_2, ALPHANUMERIC);
		if (lastFolderName != null)
			foldersButton.setText(lastFolderName);

		// Exact name match against the saved folder name.
		BrushFolder found = null;
		for (BrushFolder folder : folders)
			if (folder.name.compareTo(lastFolderName) == 0) {
				found = folder;
				break;
			}

		// Looks only at DEFAULT beans whose id equals the current brush type. selectedBean is
		// assigned even when nothing matches, which triggers the fallback below.
		ResourceBean beanFound = null;
		if (found != null) {
			for (ResourceBean b : found.brushes) {
				if (b.type != ResourceBean.DEFAULT)
					continue;
				if (BrushManager.type == b.brushId) {
					beanFound = b;
					break;
				}
			}
			selectedBean = beanFound;
			selected = found;
		}

		// Fallback: searches every folder for the current brush type and shows that folder's name
		// on the button. getCurrentFolder() finds a folder because the bean was taken from one.
		if (selectedBean == null) {
			ResourceBean bean = getCurrentBean();
			if (bean != null) {
				selectedBean = bean;
				selected = getCurrentFolder(bean);
				foldersButton.setText(selected.name);
			}
		}

		// BrushFolder has no equals(), so a selected folder left over from an earlier show() is
		// not in the rebuilt list and indexOf gives -1. The name table below then maps it, e.g. an
		// old "Arrows" resolves to 2.
		int index = 0;
		if (selected != null)
			index = folders.indexOf(selected);
		else
			selected = folders.get(0);

		// A name outside the table keeps -1, and no grid is set. "Created" maps to 5, and when
		// that folder was not added (size 5) the check below resets it to 0.
		if (index == -1) {
			if (selected.name.compareTo(ALPHANUMERIC) == 0)
				index = 0;
			else if (selected.name.compareTo(GEOMETRY) == 0)
				index = 1;
			else if (selected.name.compareTo(ARROWS) == 0)
				index = 2;
			else if (selected.name.compareTo(COMIC) == 0)
				index = 3;
			else if (selected.name.compareTo(DESIGNER) == 0)
				index = 4;
			else if (selected.name.compareTo(CREATED) == 0)
				index = 5;
		}
		if (index >= folders.size())
			index = 0;
		if (index >= 0 && index < folders.size())
			setGrid(folders.get(index));
	}

	/**
	 * Returns the first DEFAULT bean, in folder order, whose id equals BrushManager.type. Returns
	 * null when the type is none of the fixed ids.
	 */
	private static ResourceBean getCurrentBean() {
		for (BrushFolder f : folders)
			for (ResourceBean b : f.brushes) {
				if (b.type != ResourceBean.DEFAULT)
					continue;
				if (BrushManager.type == b.brushId)
					return b;
			}
		return null;
	}
	
	/**
	 * contains() relies on equals(), which ResourceBean does not override, so this matches by
	 * identity.
	 */
	private static BrushFolder getCurrentFolder(ResourceBean b) {
		for (BrushFolder f : folders)
			if(f.brushes.contains(b))
				return f;
		return null;
	}

	private static final String MILITARY = "Military";
	private static final String TRAVEL = "Travel";
	private static final String METRO = "Metro";
	private static final String MISC = "Miscellaneous";

	/**
	 * Returns a new list holding every folder except one named Miscellaneous; the folder objects
	 * themselves are shared, not copied.
	 */
	private static List<BrushFolder> getCustomFolders() {
		List<BrushFolder> customFolders = new LinkedList<BrushFolder>();
		for (BrushFolder folder : folders)
			if (folder.name.compareTo(MISC) == 0)
				continue;
			else
				customFolders.add(folder);
		return customFolders;
	}

	/**
	 * A named, ordered list of beans in which add() drops beans that contains() already considers
	 * present.
	 */
	static class BrushFolder {
		String name;
		private List<ResourceBean> brushes = new LinkedList<ShapesDialog.ResourceBean>();

		public BrushFolder(String name) {
			this.name = name;
		}

		public List<ResourceBean> getBrushes() {
			return brushes;
		}

		public void add(ResourceBean bean) {
			if (!contains(bean))
				brushes.add(bean);
		}

		/**
		 * Identical objects match first. Beans of different types never match. DEFAULT beans match
		 * on brushId, e.g. a second bean with id 2003 is not added again. CUSTOM beans match on
		 * location text, and a null location never matches.
		 */
		private boolean contains(ResourceBean bean) {
			for (ResourceBean brush : brushes)
				if (brush == bean)
					return true;
				else if (bean.type != brush.type)
					continue;
				else if (bean.type == ResourceBean.DEFAULT ? (brush.brushId == bean.brushId) : (brush.loc != null && bean.loc != null && brush.getFullLocation().compareTo(bean.getFullLocation()) == 0))
					return true;
			return false;
		}
	}

	/**
	 * Appends the five fixed folders in a fixed order. The Created folder is added only when the
	 * file listing is not null, even if it holds no files.
	 */
	private static void getFolders(View view) {
		folders.clear();

		BrushFolder abcFolder = new BrushFolder(ALPHANUMERIC);
		List<Integer> A2Z = new LinkedList<Integer>();
		A2Z.add(500);
		A2Z.add(501);
		A2Z.add(502);
		A2Z.add(503);
		A2Z.add(504);
		A2Z.add(505);
		A2Z.add(506);
		A2Z.add(507);
		A2Z.add(508);
		A2Z.add(509);
		A2Z.add(510);
		A2Z.add(511);
		A2Z.add(512);
		A2Z.add(513);
		A2Z.add(514);
		A2Z.add(515);
		A2Z.add(516);
		A2Z.add(517);
		A2Z.add(518);
		A2Z.add(519);
		A2Z.add(520);
		A2Z.add(521);
		A2Z.add(522);
		A2Z.add(523);
		A2Z.add(524);
		A2Z.add(525);
		A2Z.add(526);
		A2Z.add(527);
		A2Z.add(528);
		A2Z.add(529);
		A2Z.add(530);
		A2Z.add(531);
		A2Z.add(532);
		A2Z.add(533);
		A2Z.add(534);
		A2Z.add(535);
		A2Z.add(536);
		A2Z.add(537);
		A2Z.add(538);
		A2Z.add(539);
		A2Z.add(540);
		A2Z.add(541);
		A2Z.add(542);
		A2Z.add(543);
		A2Z.add(544);
		A2Z.add(545);
		A2Z.add(546);
		A2Z.add(547);
		A2Z.add(548);
		A2Z.add(549);
		A2Z.add(550);
		A2Z.add(551);
		A2Z.add(552);
		A2Z.add(553);
		A2Z.add(554);
		A2Z.add(555);
		A2Z.add(556);
		A2Z.add(557);
		A2Z.add(558);
		A2Z.add(559);
		A2Z.add(560);
		A2Z.add(561);
		// Each id becomes a DEFAULT bean with no path loaded; its image comes from PathManager by
		// id.
		for (Integer fileId : A2Z) {
			ResourceBean bean = new ResourceBean(ResourceBean.DEFAULT);
			bean.brushId = fileId;
			abcFolder.add(bean);
		}
		folders.add(abcFolder);

		BrushFolder geometryFolder = new BrushFolder(GEOMETRY);
		List<Integer> geometry = new LinkedList<Integer>();
		geometry.add(2000);
		geometry.add(2001);
		geometry.add(2002);
		geometry.add(2003);
		geometry.add(2004);
		geometry.add(2005);
		geometry.add(2006);
		geometry.add(2007);
		geometry.add(2008);
		geometry.add(2009);
		geometry.add(2010);
		geometry.add(2011);
		geometry.add(2012);
		geometry.add(2013);
		geometry.add(2014);
		geometry.add(2015);
		geometry.add(2016);
		geometry.add(2017);
		for (Integer fileId : geometry) {
			ResourceBean bean = new ResourceBean(ResourceBean.DEFAULT);
			bean.brushId = fileId;
			geometryFolder.add(bean);
		}
		folders.add(geometryFolder);

		BrushFolder arrowsFolder = new BrushFolder(ARROWS);
		List<Integer> arrows = new LinkedList<Integer>();
		arrows.add(1000);
		arrows.add(1001);
		arrows.add(1002);
		arrows.add(1003);
		arrows.add(1004);
		arrows.add(1005);
		arrows.add(1006);
		arrows.add(1007);
		arrows.add(1008);
		arrows.add(1009);
		arrows.add(1010);
		arrows.add(1011);
		arrows.add(1012);
		arrows.add(1013);
		arrows.add(1014);
		arrows.add(1015);
		arrows.add(1016);
		arrows.add(1017);
		arrows.add(1018);
		for (Integer fileId : arrows) {
			ResourceBean bean = new ResourceBean(ResourceBean.DEFAULT);
			bean.brushId = fileId;
			arrowsFolder.add(bean);
		}
		folders.add(arrowsFolder);

		BrushFolder comicFolder = new BrushFolder(COMIC);
		List<Integer> comic = new LinkedList<Integer>();
		comic.add(1500);
		comic.add(1501);
		comic.add(1502);
		comic.add(1503);
		comic.add(1504);
		comic.add(1505);
		comic.add(1506);
		comic.add(1507);
		comic.add(1508);
		comic.add(1509);
		comic.add(1510);
		comic.add(1511);
		comic.add(1512);
		comic.add(1513);
		comic.add(1514);
		comic.add(1515);
		comic.add(1516);
		comic.add(1517);
		comic.add(1518);
		comic.add(1519);
		comic.add(1520);
		comic.add(1521);
		comic.add(1522);
		comic.add(1523);
		comic.add(1524);
		for (Integer fileId : comic) {
			ResourceBean bean = new ResourceBean(ResourceBean.DEFAULT);
			bean.brushId = fileId;
			comicFolder.add(bean);
		}
		folders.add(comicFolder);

		BrushFolder designerFolder = new BrushFolder(DESIGNER);
		List<Integer> designer = new LinkedList<Integer>();
		designer.add(2500);
		designer.add(2501);
		designer.add(2502);
		designer.add(2503);
		designer.add(2504);
		designer.add(2505);
		designer.add(2506);
		designer.add(2507);
		designer.add(2508);
		designer.add(2509);
		designer.add(2510);
		designer.add(2511);
		designer.add(2512);
		designer.add(2513);
		designer.add(2514);
		designer.add(2515);
		designer.add(2516);
		designer.add(2517);
		designer.add(2518);
		designer.add(2519);
		designer.add(2520);
		designer.add(2521);
		designer.add(2522);
		designer.add(2523);
		designer.add(2524);
		designer.add(2525);
		designer.add(2526);
		designer.add(2527);
		designer.add(2528);
		designer.add(2529);
		designer.add(2530);
		designer.add(2531);
		designer.add(2532);
		designer.add(2533);
		designer.add(2534);
		designer.add(2535);
		designer.add(2536);
		designer.add(2537);
		designer.add(2538);
		designer.add(2539);
		designer.add(2540);
		designer.add(2541);
		designer.add(2542);
		designer.add(2543);
		designer.add(2544);
		designer.add(2545);
		designer.add(2546);
		designer.add(2547);
		designer.add(2548);
		designer.add(2549);
		designer.add(2550);
		designer.add(2551);
		designer.add(2552);
		designer.add(2553);
		designer.add(2554);
		designer.add(2555);
		designer.add(2556);
		designer.add(2557);
		designer.add(2558);
		designer.add(2559);
		designer.add(2560);
		designer.add(2561);
		designer.add(2562);
		designer.add(2563);
		designer.add(2564);
		designer.add(2565);
		designer.add(2566);
		designer.add(2567);
		designer.add(2568);
		designer.add(2569);
		designer.add(2570);
		designer.add(2571);
		designer.add(2572);
		designer.add(2573);
		designer.add(2574);
		designer.add(2575);
		designer.add(2576);
		designer.add(2577);
		designer.add(2578);
		designer.add(2579);
		designer.add(2580);
		designer.add(2581);
		designer.add(2582);
		designer.add(2583);
		designer.add(2584);
		designer.add(2585);
		designer.add(2586);
		designer.add(2587);
		designer.add(2588);
		designer.add(2589);
		designer.add(2590);
		designer.add(2591);
		designer.add(2592);
		designer.add(2593);
		designer.add(2594);
		designer.add(2595);
		designer.add(2596);
		for (Integer fileId : designer) {
			ResourceBean bean = new ResourceBean(ResourceBean.DEFAULT);
			bean.brushId = fileId;
			designerFolder.add(bean);
		}
		folders.add(designerFolder);

		BrushFolder createdFolder = new BrushFolder(CREATED);
		// Names ending in ".path" or ".shape" are sorted into two lists and others are ignored.
		// All ".path" shapes therefore come before all ".shape" shapes, whatever the listing
		// order.
		String[] files = FileManager.getFiles("Paths", false);
		if (files != null) {
			List<String> pathFiles = new LinkedList<String>();
			List<String> shapeFiles = new LinkedList<String>();
			for (String name : files)
				if (name.endsWith(".path"))
					pathFiles.add(name);
				else if (name.endsWith(".shape"))
					shapeFiles.add(name);
			for (String name : pathFiles) {
				ResourceBean bean = new ResourceBean(ResourceBean.CUSTOM);
				bean.loc = name;
				try {
					// Loads the file's outline into the bean's own path object, which loadHead()
					// and the editor later use.
					PathTracer.load(activity, bean.path, bean.loc);
				} catch (IOException e) {
					// A shape that fails to load is left out.
					e.printStackTrace();
					continue;
				}
				createdFolder.add(bean);
			}
			for (String name : shapeFiles) {
				ResourceBean bean = new ResourceBean(ResourceBean.CUSTOM);
				bean.loc = name;
				try {
					// Same as above, but ".shape" files go through a different loader.
					PathTracer.loadShape(activity, bean.path, bean.loc);
				} catch (IOException e) {
					e.printStackTrace();
					continue;
				}
				createdFolder.add(bean);
			}
			folders.add(createdFolder);
		}
	}
	
	/**
	 * Copies the folder's beans into a new list, so grid edits change the folder only through the
	 * explicit removal in the delete handler.
	 */
	static void setGrid(BrushFolder folder) {
		List<Object> beans = new LinkedList<Object>();
		for (ResourceBean bean : folder.getBrushes())
			beans.add(bean);
		beanList = beans;
		adapter = new ListBeanAdapter(context, beans);
		listViewImages.setAdapter(adapter);
	}

	/**
	 * A DEFAULT bean is identified by brushId. A CUSTOM bean is identified by loc, and its outline
	 * is held in path.
	 */
	static class ResourceBean {
		public static final int DEFAULT = 0;
		public static final int CUSTOM = 1;
		int type = DEFAULT;

		// DEFAULT
		private int brushId;

		// CUSTOM
		String loc;

		public String getFullLocation() {
			return loc;
		}

		/**
		 * A null loc delegates to PathManager by id. Otherwise the outline is copied, scaled so
		 * its larger side becomes 100, and centred on (50,50). E.g. bounds 50x20 give scale 2, so
		 * 100x40. If the scaled centre is (60,30), the shift is (-10,20). The shift is truncated
		 * to whole pixels.
		 */
		public Bitmap loadHead() {
			Bitmap bitmap;
			if (loc == null)
				bitmap = PathManager.loadHead(activity, brushId);
			else {
				bitmap = Bitmap.createBitmap((int) (100), (int) (100), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				PathTracer temp = new PathTracer();
				temp.set(path);
				RectF rect = new RectF();
				temp.computeBounds(rect, true);
				float scale = 100 / Math.max(rect.width(), rect.height());
				Matrix matrix = new Matrix();
				matrix.setScale(scale, scale);
				temp.transform(matrix);
				temp.computeBounds(rect, true);
				int dx = (int) (100 / 2f - rect.centerX());
				int dy = (int) (100 / 2f - rect.centerY());
				temp.translate(dx, dy);
				// The default Paint fills in black; only anti-aliasing is turned on.
				canvas.drawPath(temp, new Paint(Paint.ANTI_ALIAS_FLAG));
			}
			return bitmap;
		}

		private boolean exists() {
			return true;
		}

		// Reads a bean in the format written by save(): type, then brush id or length-prefixed location.
		public static ResourceBean load(BufferedInputStream buf) throws IOException {
			ResourceBean bean;
			int i;
			// Each int is four bytes read into a ByteBuffer, big-endian by default, matching what
			// save() writes. E.g. a CUSTOM bean at "a.path" reads 00 00 00 01, then length 6, then
			// six bytes.
			ByteBuffer buffer = ByteBuffer.wrap(new byte[4]);
			int r = buf.read();
			buffer.put((byte) r);
			// The stream ending at the first byte of any field yields null; this is how a reader
			// detects the end of a sequence of saved beans.
			if (r == -1) return null;
			for (i = 1; i < 4; i++)
				buffer.put((byte) buf.read());
			buffer.rewind();
			int type = buffer.getInt();
			bean = new ResourceBean(type);
			if (type == ResourceBean.DEFAULT) {
				buffer = ByteBuffer.wrap(new byte[4]);
				r = buf.read();
				buffer.put((byte) r);
				if (r == -1) return null;
				for (i = 1; i < 4; i++)
					buffer.put((byte) buf.read());
				buffer.rewind();
				bean.brushId = buffer.getInt();
			} else {
				buffer = ByteBuffer.wrap(new byte[4]);
				r = buf.read();
				buffer.put((byte) r);
				if (r == -1) return null;
				for (i = 1; i < 4; i++)
					buffer.put((byte) buf.read());
				buffer.rewind();
				int size = buffer.getInt();
				// A zero or negative length yields null instead of an empty location.
				if (size <= 0) return null;

				buffer = ByteBuffer.wrap(new byte[size]);
				r = buf.read();
				buffer.put((byte) r);
				if (r == -1) return null;
				for (i = 1; i < size; i++)
					buffer.put((byte) buf.read());
				buffer.rewind();
				// Decoded with the platform default charset, the same one save() uses in
				// getBytes().
				bean.loc = new String(buffer.array());
			}
			if (!bean.exists())
				bean = null;
			return bean;
		}

		/**
		 * Writes the type, then either the brush id or the location's byte length followed by its
		 * bytes; load() reads exactly this layout back.
		 */
		public void save(FileOutputStream fo) throws IOException {
			if (exists()) {
				fo.write(ByteBuffer.allocate(4).putInt(type).array());
				if (type == ResourceBean.DEFAULT)
					fo.write(ByteBuffer.allocate(4).putInt(brushId).array());
				else {
					byte[] bytes = loc.getBytes();
					fo.write(ByteBuffer.allocate(4).putInt(bytes.length).array());
					fo.write(bytes);
				}
			}
		}

		/**
		 * Each bean gets its own empty path; only CUSTOM beans have it filled, by getFolders().
		 */
		public PathTracer path = new PathTracer();

		public ResourceBean(int type) {
			this.type = type;
		}
	}

	/**
	 * Renders each bean as a 128x128 white tile with its thumbnail and a lock overlay.
	 */
	static class ListBeanAdapter extends BaseAdapter {

		public List<Object> listImages;
		private LayoutInflater inflater = null;
		private Context context;

		public ListBeanAdapter(Context context, List<Object> files) {
			this.context = context;
			listImages = files;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return listImages.size();
		}

		@Override
		public Object getItem(int position) {
			return listImages.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids shift whenever beans are removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder; 
			View vi = convertView;
			// Inflated rows are reused through the tag. The lock overlay is still looked up on
			// every call.
			if (convertView == null) {
				vi = inflater.inflate(R.layout.head_view, null);
				holder = new ViewHolder();
				holder.imgViewImage = (ImageView) vi.findViewById(R.id.project_preview);
				vi.setTag(holder);
			} else
				holder = (ViewHolder) vi.getTag();

			ResourceBean imageBean = (ResourceBean) listImages.get(position);

			ImageView lockView = (ImageView) vi.findViewById(R.id.lock_over);
			// Visibility is set in both branches, so a reused row never keeps the previous bean's
			// lock state.
			if(PathManager.isShapeLocked(imageBean.brushId))
				lockView.setVisibility(View.VISIBLE);
			else lockView.setVisibility(View.GONE);
			
			vi.setBackgroundResource(R.drawable.border_button);
			holder.imgViewImage.setTag(imageBean.loc);

			// A new tile is drawn on every getView() call, including rendering the bean's
			// thumbnail again.
			Bitmap bitmap = Bitmap.createBitmap((int) (128), (int) (128), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.WHITE);
			Bitmap thumb = imageBean.loadHead();

			if (thumb != null) {
				// The thumbnail is scaled so its larger side is 120, then shifted so its
				// bottom-right corner sits 4px inside the tile's. A 100x100 thumb becomes 120x120
				// at (4,4). A 100x50 thumb becomes 120x60 at (4,64), so it sits along the bottom.
				float s = 120 / (float) Math.max(thumb.getWidth(), thumb.getHeight());
				Matrix matrix = new Matrix();
				matrix.setScale(s, s);
				matrix.postTranslate(128 - 4 - thumb.getWidth() * s, 128 - 4 - thumb.getHeight() * s);
				canvas.drawBitmap(thumb, matrix, null);
			}
			holder.imgViewImage.setImageBitmap(bitmap);
			return vi;

		}

		public class ViewHolder {
			public TextView txtViewTitle;
			public ImageView imgViewImage;
		}
	}

}
