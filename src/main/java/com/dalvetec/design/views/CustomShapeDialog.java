/*
 * Shows the shapes saved in the "Paths" storage folder as a grid of thumbnails. The user can open
 * one in ShapeEditDialog, delete one with a long press, or ask for a new shape. show() resets the
 * static state, builds the dialog and wires its listeners, then calls getShapes. getShapes loads
 * each .path and .shape file into a ShapeBean and hands the beans to ListShapeAdapter, which
 * renders the thumbnails. The static list and shapeList hold the same beans in the same order, so
 * one grid position indexes both.
 */
package com.dalvetec.design.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvetec.design.BrushManager;
import com.dalvetec.design.Container;
import com.dalvetec.design.FileManager;
import com.dalvetec.design.PathManager;
import com.dalvetec.design.PathTracer;
import com.dalvetec.id.R;

import custom.utils.Debugger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Dialog that allows user to select a custom shape to use or create a new one.
 */
public class CustomShapeDialog {

	/**
	 * Host of the latest show(); getShapes passes it to PathTracer when loading files and to the
	 * adapter.
	 */
	private static Activity activity;

	/**
	 * Beans in grid order; the click and delete handlers use it to find the bean at a grid
	 * position.
	 */
	static ArrayList<Object> list = null;

	static GridView listViewImages;
	static ListShapeAdapter adapter;
	
	/**
	 * Same beans as list; getShapes replaces it with the list given to the adapter, and a delete
	 * removes the same index from both.
	 */
	static List<Object> shapeList;

	static {
		list = new ArrayList<Object>();
		shapeList = new LinkedList<Object>();
	}

	/*
	 * Show the dialog to add/select a custom shape
	 */
	public static void show(final Activity host,
			final DialogInterface.OnDismissListener listener) {
		final Context context = host.getBaseContext();
		// These static lists outlive each dialog, so without clearing, beans from an earlier
		// showing would repeat and shift positions.
		list.clear();
		shapeList.clear();
		adapter = null;
		activity = host;
		AlertDialog.Builder builder = new AlertDialog.Builder(host);
		LayoutInflater inflater = host.getLayoutInflater();
		LinearLayout items = (LinearLayout) inflater.inflate(R.layout.custom_shape, null);
		builder.setView(items);
		builder.setCancelable(true);
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton("+ Create Shape", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The request to create a shape is posted as message 5 on the shared Container
				// handler rather than made by a direct call.
				Container.handler.sendEmptyMessage(5);
				dialog.dismiss();
			}
		});
		final AlertDialog alert = builder.create();

		listViewImages = (GridView) items.findViewById(R.id.grid);
		listViewImages.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
	        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				AlertDialog.Builder builder = new AlertDialog.Builder(host);
				builder.setMessage("Would you like to delete this Shape?");
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The file name is read from list before list.remove runs. Both lists then
						// drop the same index, and a fresh adapter redraws the grid without the
						// shape.
						FileManager.delete("Paths", ((ShapeBean) list.get(position)).loc);
						list.remove(position);
						shapeList.remove(position);
						adapter = new ListShapeAdapter(context, shapeList);
						listViewImages.setAdapter(adapter);
					}
				});
				builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				builder.show();
				return true;
			}
		});
		listViewImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The chosen bean's file name and PathTracer become the current shape in
				// BrushManager and PathManager, the editor gets that same path object, and this
				// dialog closes.
				ShapeBean imageBean = (ShapeBean) list.get(position);
				BrushManager.shapePath = imageBean.loc;
				PathManager.path = imageBean.path;
				ShapeEditDialog.show(host, PathManager.path);
				alert.dismiss();
			}
		});

		// Loading runs after the listeners are attached and before show(), so the grid is filled
		// when the dialog appears.
		getShapes(items);

		// The caller's listener fires on every dismissal, including after a shape is picked or
		// Create Shape is pressed.
		alert.setOnDismissListener(listener);
		alert.show();
	}

	/*
	 * Get shapes from the "Paths" directory
	 */
	private static void getShapes(View view) {
		String[] files = FileManager.getFiles("Paths", false);
		// A null listing leaves the grid without an adapter and the none_text message visible.
		if(files != null) {
			List<String> pathFiles = new LinkedList<String>();
			List<String> shapeFiles = new LinkedList<String>();
			// Files with any other ending are ignored; .path files are loaded first, so they come
			// before .shape files in the grid.
			for(String file : files) {
				if(file.endsWith(".path")) {
					pathFiles.add(file);
				} else if(file.endsWith(".shape")) {
					shapeFiles.add(file);
				}
			}

			List<Object> shapes = new LinkedList<Object>();
			loadDefaultShapes(shapes);
			for(String file : pathFiles) {
				Debugger.print("file = " + file);
				ShapeBean s = new ShapeBean();
				s.loc = file;
				// A file that fails to load is skipped and added to neither list, which keeps list
				// and shapes aligned.
				try {
					PathTracer.load(activity, s.path, s.loc);
				} catch (IOException e) {
					e.printStackTrace();
					continue;
				}
				shapes.add(s);
				list.add(s);
			}
			for(String file : shapeFiles) {
				Debugger.print("file = " + file);
				ShapeBean s = new ShapeBean();
				s.loc = file;
				try {
					PathTracer.loadShape(activity, s.path, s.loc);
				} catch (IOException e) {
					e.printStackTrace();
					continue;
				}
				shapes.add(s);
				list.add(s);
			}
			
			if(!shapes.isEmpty()) {
				TextView text = (TextView) view.findViewById(R.id.none_text);
				text.setVisibility(View.GONE);
			}
			
			shapeList = shapes;
			adapter = new ListShapeAdapter(activity, shapes);
			listViewImages.setAdapter(adapter);
		}
	}

	private static void loadDefaultShapes(List<Object> shapes) {
	}

	/**
	 * Pairs a file name in "Paths" with the PathTracer loaded from it; getPath returns it as a
	 * Path, so PathTracer is a Path subclass.
	 */
	static class ShapeBean {
		String loc;
		private PathTracer path = new PathTracer();

		private ShapeBean() {
		}

		public Path getPath() {
			return path;
		}
	}

	static class ListShapeAdapter extends BaseAdapter {

		public List<Object> listImages;

		private LayoutInflater inflater = null;
		private Context context;
		private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		public ListShapeAdapter(Context context, List<Object> files) {
			this.context = context;
			this.listImages = files;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return listImages.size();
		}

		public Object getItem(int position) {
			return listImages.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a recycled row through its ViewHolder tag, but draws a new 128 by 128 thumbnail
		 * on every call.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			ViewHolder holder;
			if (convertView == null) {
				vi = inflater.inflate(R.layout.listview_row, null);
				holder = new ViewHolder();

				holder.imgViewImage = (ImageView) vi
						.findViewById(R.id.project_preview);

				vi.setTag(holder);
			} else
				holder = (ViewHolder) vi.getTag();

			ShapeBean imageBean = (ShapeBean) listImages.get(position);

			holder.imgViewImage.setTag(imageBean.getPath());
			Bitmap bm = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);
			
			// Works on a copy, so the bean's own path, later handed to the editor, is never scaled
			// or moved.
			PathTracer temp = new PathTracer();
			temp.set(imageBean.path);
			RectF rect = new RectF();
			temp.computeBounds(rect, true);
			// The longer side is scaled to 128 pixels: bounds of 400 by 200 give scale 0.32 and a
			// 128 by 64 shape.
			float scale = 128f / Math.max(rect.width(), rect.height());
			Matrix m = new Matrix();
			m.setScale(scale, scale);
			temp.transform(m);
			temp.computeBounds(rect, true);
			// Bounds are measured again after scaling, then the centre is moved to (64,64): a
			// scaled centre of (80.5, 40) gives dx -16 after int truncation and dy 24.
			int dx = (int) (64 - rect.centerX());
			int dy = (int) (64 - rect.centerY());
			temp.translate(dx, dy);
			canvas.drawPath(temp, paint);
			holder.imgViewImage.setImageBitmap(bm);

			return vi;
		}

		public class ViewHolder {
			public ImageView imgViewImage;
			public TextView txtViewTitle;
		}
	}
}
