package com.dalvetec.infinitestudio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalvetec.id.R;
import com.dalvetec.infinitestudio.image.ImageFetcher;
import com.dalvetec.infinitestudio.image.RecyclingImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Searches the web for images and saves the one the user taps to the file named by the
 * preference FILE_PATH, which the caller sets before starting this activity. It then finishes
 * with RESULT_OK; backing out leaves RESULT_CANCELED.
 */
public class GoogleImageSearch extends Activity {

	/**
	 * The image search service. It answers
	 * {"responseData": {"results": [{"tbUrl": thumbnail, "unescapedUrl": image}, ...]}}.
	 */
	private static final String SEARCH_URL = "http://ajax.googleapis.com/ajax/services/search/images?v=1.0&rsz=8&q=";

	private EditText queryEdit;
	private ImageFetcher fetcher;
	private int thumbSize;
	/**
	 * One {thumbnail, image} address pair per result, in the order shown.
	 */
	private final List<String[]> results = new ArrayList<String[]>();
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Strings.init(this);

		thumbSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
		fetcher = new ImageFetcher(this, thumbSize);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		LinearLayout bar = new LinearLayout(this);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		queryEdit = new EditText(this);
		queryEdit.setSingleLine(true);
		queryEdit.setHint("Search images");
		bar.addView(queryEdit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		Button searchButton = new Button(this);
		searchButton.setText(Strings.get(R.string.web_search));
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String query = queryEdit.getText().toString().trim();
				if (query.length() > 0) new SearchTask().execute(query);
			}
		});
		bar.addView(searchButton);
		root.addView(bar);

		GridView grid = new GridView(this);
		grid.setColumnWidth(thumbSize);
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		adapter = new ThumbAdapter();
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				new SaveTask().execute(results.get(position)[1]);
			}
		});
		root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		setContentView(root);
	}

	private class ThumbAdapter extends BaseAdapter {
		public int getCount() {
			return results.size();
		}

		public Object getItem(int position) {
			return results.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = (ImageView) convertView;
			if (imageView == null) {
				imageView = new RecyclingImageView(GoogleImageSearch.this);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, thumbSize));
			}
			fetcher.loadImage(results.get(position)[0], imageView, false);
			return imageView;
		}
	}

	private class SearchTask extends AsyncTask<String, Void, List<String[]>> {
		@Override
		protected List<String[]> doInBackground(String... queries) {
			List<String[]> found = new ArrayList<String[]>();
			try {
				JSONObject json = new JSONObject(read(SEARCH_URL + URLEncoder.encode(queries[0], "UTF-8")));
				JSONArray array = json.getJSONObject("responseData").getJSONArray("results");
				for (int i = 0; i < array.length(); i++) {
					JSONObject result = array.getJSONObject(i);
					found.add(new String[] {result.getString("tbUrl"), result.getString("unescapedUrl")});
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return found;
		}

		@Override
		protected void onPostExecute(List<String[]> found) {
			results.clear();
			results.addAll(found);
			adapter.notifyDataSetChanged();
			if (found.isEmpty()) Toast.makeText(GoogleImageSearch.this, "No images found", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Downloads the chosen image to FILE_PATH and finishes on success.
	 */
	private class SaveTask extends AsyncTask<String, Void, Boolean> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(GoogleImageSearch.this, null, Strings.get(R.string.please_wait));
		}

		@Override
		protected Boolean doInBackground(String... addresses) {
			String path = PreferenceManager.getDefaultSharedPreferences(GoogleImageSearch.this).getString("FILE_PATH", null);
			if (path == null) return false;
			try {
				InputStream in = new URL(addresses[0]).openStream();
				OutputStream out = new FileOutputStream(path);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
				} finally {
					out.close();
					in.close();
				}
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean saved) {
			dialog.dismiss();
			if (saved) {
				setResult(RESULT_OK);
				finish();
			} else {
				Toast.makeText(GoogleImageSearch.this, "The image could not be saved", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * The whole text at address.
	 */
	static String read(String address) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(address).openStream(), "UTF-8"));
		StringBuilder builder = new StringBuilder();
		String line;
		try {
			while ((line = reader.readLine()) != null) builder.append(line);
		} finally {
			reader.close();
		}
		return builder.toString();
	}
}
