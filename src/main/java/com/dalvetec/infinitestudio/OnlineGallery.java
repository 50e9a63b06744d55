/*
 * Shows a status line above a grid of thumbnails of uploaded images. onCreate builds the views,
 * keeps the grid's adapter, and starts ListTask last. ListTask reads and parses the upload list
 * off the UI thread. Its onPostExecute, on the UI thread, either reports failure or an empty list
 * in the status line, or appends the addresses to images and notifies the adapter. images is
 * shared by the adapter and the task and is changed only on the UI thread.
 */
package com.dalvetec.infinitestudio;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvetec.id.R;
import com.dalvetec.infinitestudio.image.ImageFetcher;
import com.dalvetec.infinitestudio.image.RecyclingImageView;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the images users uploaded to the online gallery as a grid of thumbnails.
 */
public class OnlineGallery extends Activity {

	/**
	 * The list of uploads, the same one Gallery saves as uploads.json for the companion app: a
	 * JSON array with one object per image, [{"url": "http://..."}, ...].
	 */
	private static final String LIST_URL = "http://www.studio.example/listImages.php";

	private final List<String> images = new ArrayList<String>();
	private TextView status;
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before the Strings.get call below, which reads the resources this sets.
		Strings.init(this);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		status = new TextView(this);
		status.setGravity(Gravity.CENTER);
		status.setPadding(20, 20, 20, 20);
		status.setText(Strings.get(R.string.please_wait));
		root.addView(status, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// The adapter reads images by reference, so filling that list later and notifying the
		// adapter is enough to show the results.
		GridView grid = thumbGrid(this, images, 120);
		adapter = (BaseAdapter) grid.getAdapter();
		// Height 0 with weight 1 gives the grid all the height left under the status line.
		root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		setContentView(root);

		// Started after setContentView, so status and adapter are set when onPostExecute runs.
		new ListTask().execute();
	}

	/**
	 * A grid of the images at addresses, as cropped thumbnails dp high in columns of about that
	 * width. GoogleImageSearch shows its results in one too.
	 */
	static GridView thumbGrid(final Activity activity, final List<String> addresses, int dp) {
		// dp converted to pixels for the screen density, e.g. 120 dp is 240 px at density 2.0.
		// This one size is the column width, the fetcher's decode target and the cell height.
		final int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, activity.getResources().getDisplayMetrics());
		final ImageFetcher fetcher = new ImageFetcher(activity, size);
		GridView grid = new GridView(activity);
		grid.setColumnWidth(size);
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		grid.setAdapter(new BaseAdapter() {
			public int getCount() {
				return addresses.size();
			}

			public Object getItem(int position) {
				return addresses.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// convertView is a cell this adapter made earlier or null, so only new cells need
				// their scale type and layout params.
				ImageView imageView = (ImageView) convertView;
				if (imageView == null) {
					imageView = new RecyclingImageView(activity);
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
				}
				// false because the addresses are http addresses for the fetcher to download; it
				// tags the view with the address so a recycled cell shows only its latest image.
				fetcher.loadImage(addresses.get(position), imageView, false);
				return imageView;
			}
		});
		return grid;
	}

	/**
	 * Reads the list of uploads; null when it could not be had.
	 */
	private class ListTask extends AsyncTask<Void, Void, List<String>> {
		@Override
		protected List<String> doInBackground(Void... params) {
			try {
				// Each element must be an object with a "url" string; one bad element throws
				// JSONException and drops the whole list.
				JSONArray array = new JSONArray(GoogleImageSearch.read(LIST_URL));
				List<String> found = new ArrayList<String>();
				for (int i = 0; i < array.length(); i++) {
					found.add(array.getJSONObject(i).getString("url"));
				}
				return found;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Null tells onPostExecute that reading or parsing failed, as distinct from an empty
			// list.
			return null;
		}

		@Override
		protected void onPostExecute(List<String> found) {
			if (found == null) {
				status.setText("The online gallery could not be reached");
			} else if (found.isEmpty()) {
				status.setText("No images have been uploaded yet");
			} else {
				status.setVisibility(View.GONE);
				images.addAll(found);
				adapter.notifyDataSetChanged();
			}
		}
	}
}
