/*
 * Shows the stamps saved in the "Stamps" storage folder as a grid of thumbnails. The user can make
 * one the active stamp brush or delete one with a long press. show() resets the static state and
 * wires the listeners. getStamps then reads each .stamp file as text into a Layer and each .stamp2
 * file through Layer.loadStamp, wrapping every result in a StampBean for ListStampAdapter. The
 * static list and stampList hold the same beans in the same order, so a grid position indexes
 * both.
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
import com.dalvetec.design.Layer;
import com.dalvetec.design.StampManager;
import com.dalvetec.design.brushes.Symmetry;
import com.dalvetec.id.R;

import custom.utils.Debugger;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CustomStampDialog {

	private static Activity activity;
	/**
	 * Set on every show() before getStamps(), which passes it to loadStamp and to the adapter.
	 */
	static Context context;

	/**
	 * Beans in grid order; the click and delete handlers use it to find the bean at a grid
	 * position.
	 */
	static ArrayList<Object> list = null;

	static GridView listViewImages;
	static ListStampAdapter adapter;
	
	/**
	 * Same beans as list; getStamps replaces it with the list given to the adapter, and a delete
	 * removes the same index from both.
	 */
	static List<Object> stampList;

	static {
		list = new ArrayList<Object>();
		stampList = new LinkedList<Object>();
	}

	/*
	 * Dialog to select/remove a custom stamp
	 */
	public static void show(final Activity host) {
		// The static lists outlive each dialog, so clearing them stops beans from an earlier
		// showing from repeating and shifting positions.
		list.clear();
		stampList.clear();
		adapter = null;
		context = host.getBaseContext();
		activity = host;
		AlertDialog.Builder builder = new AlertDialog.Builder(host);
		LayoutInflater inflater = host.getLayoutInflater();
		LinearLayout items = (LinearLayout) inflater.inflate(R.layout.custom_stamps, null);
		builder.setView(items);
		builder.setCancelable(true);
		builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		builder.setCancelable(true);
		final AlertDialog alert = builder.create();

		listViewImages = (GridView) items.findViewById(R.id.grid);
		listViewImages.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
	        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				AlertDialog.Builder builder = new AlertDialog.Builder(host);
				builder.setMessage("Would you like to delete this Stamp?");
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The file name is read from list before list.remove runs. Both lists then
						// drop the same index, and a new adapter refreshes the grid.
						FileManager.delete("Stamps", ((StampBean) list.get(position)).loc);
						list.remove(position);
						stampList.remove(position);
						adapter = new ListStampAdapter(context, stampList);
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
				// Saves the outgoing brush type's settings before type is overwritten with 6, then
				// makes this stamp current. The brush is rebuilt, Symmetry is reinitialised,
				// message 4 is posted to Container.handler and the dialog closes.
				StampBean imageBean = (StampBean) list.get(position);
				BrushManager.stampPath = imageBean.loc;
				StampManager.layer = imageBean.layer;
				BrushManager.saveBrushSettings(BrushManager.type);
				BrushManager.type = 6;
				BrushManager.create();
				Symmetry.init();
				Container.handler.sendEmptyMessage(4);
				alert.dismiss();
			}
		});

		// Loading happens before show(), so the grid is filled when the dialog appears.
		getStamps(items);

		alert.show();
	}

	private static void getStamps(View view) {
		String[] files = FileManager.getFiles("Stamps", false);
		// A null listing leaves the grid without an adapter and the none_text message visible.
		if(files != null) {
			List<String> stampFiles = new LinkedList<String>();
			List<String> stampFiles2 = new LinkedList<String>();
			for(String file : files) {
				// A name ending in .stamp2 does not end in .stamp, so each file lands in one
				// group; .stamp files come first in the grid.
				if(file.endsWith(".stamp")) {
					stampFiles.add(file);
				} else if(file.endsWith(".stamp2")) {
					stampFiles2.add(file);
				}
			}

			List<Object> stamps = new LinkedList<Object>();
			Debugger.print("files = " + stampFiles.size());
			for(String file : stampFiles) {
				StampBean s = new StampBean();
				s.loc = file;
				Debugger.print("file = " + file);
				FileInputStream fileIn = null;
				BufferedInputStream buf = null;
				try {
					fileIn = FileManager.getFileInputStream("Stamps", s.loc);
					buf = new BufferedInputStream(fileIn);
					// The buffer is sized to the file length when the file is opened, then filled
					// one byte at a time until read returns -1.
					ByteBuffer buffer = ByteBuffer.wrap(new byte[(int) fileIn.getChannel().size()]);
					int read = 0;
					while(read != -1) {
						read = buf.read();
						if(read == -1) break;
						buffer.put((byte)read);
					}
					// The bytes are decoded with the platform default charset before Layer parses
					// them.
					Layer layer = Layer.createLayerFromString(new String(buffer.array()));
					s.layer = layer;
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// The buffered stream is closed first; fileIn is also closed on its own in
					// case buf was never created.
					try {
						if(buf != null) buf.close();
						if(fileIn != null) fileIn.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				stamps.add(s);
				list.add(s);
			}
			for(String file : stampFiles2) {
				StampBean s = new StampBean();
				s.loc = file;
				Debugger.print("file = " + file);
				try {
					// The fresh layer replaces the bean's default only if loadStamp succeeds.
					Layer layer = new Layer(0);
					layer.loadStamp(context, s.loc);
					s.layer = layer;
				} catch (IOException e) {
					e.printStackTrace();
				}
				stamps.add(s);
				list.add(s);
			}
			
			if(!stamps.isEmpty()) {
				TextView text = (TextView) view.findViewById(R.id.none_text);
				text.setVisibility(View.GONE);
			}
			
			stampList = stamps;
			adapter = new ListStampAdapter(context, stamps);
			listViewImages.setAdapter(adapter);
		}
	}

	/**
	 * Pairs a file name in "Stamps" with its Layer; the empty Layer(0) default remains whenever
	 * loading fails.
	 */
	static class StampBean {
		String loc;
		private Layer layer = new Layer(0);

		private StampBean() {
		}

		public Layer getLayer() {
			return layer;
		}
	}

	static class ListStampAdapter extends BaseAdapter {

		public List<Object> listImages;

		private LayoutInflater inflater = null;
		private Context context;
		private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		public ListStampAdapter(Context context, List<Object> files) {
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

			StampBean imageBean = (StampBean) listImages.get(position);
			holder.imgViewImage.setTag(imageBean.getLayer());
			Bitmap bm = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bm);
			canvas.save();
			canvas.drawColor(Color.WHITE);
			// Draws from a copy, so the bean's layer, which becomes StampManager.layer when
			// picked, is never scaled or moved.
			Layer temp = new Layer(0);
			temp.set(imageBean.layer);
			RectF rect = new RectF();
			temp.computeBounds(rect, true);
			// The longer side is scaled to 128 pixels: bounds of 300 by 600 give scale about 0.213
			// and a 64 by 128 stamp.
			float scale = 128f / Math.max(rect.width(), rect.height());
			Matrix m = new Matrix();
			m.setScale(scale, scale);
			// The scale factor is passed along with the matrix here, while the later translation
			// passes 1f.
			temp.transform(m, true, scale);
			temp.computeBounds(rect, true);
			// Bounds are measured again after scaling, then the centre is moved to (64,64): a
			// scaled centre of (30, 100.7) gives dx 34 and dy -36 after int truncation.
			int dx = (int) (64 - rect.centerX());
			int dy = (int) (64 - rect.centerY());
			m = new Matrix();
			m.setTranslate(dx, dy);
			temp.transform(m, true, 1f);
			temp.drawNormal(canvas);
			canvas.restore();
			holder.imgViewImage.setImageBitmap(bm);

			return vi;
		}

		public class ViewHolder {
			public ImageView imgViewImage;
			public TextView txtViewTitle;
		}
	}
}
