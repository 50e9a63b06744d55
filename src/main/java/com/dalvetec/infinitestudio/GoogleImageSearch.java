/*
 * Searches the web for images matching a typed query, shows their thumbnails in a grid and
 * downloads the tapped one to the path stored in the default preferences under FILE_PATH. The
 * search button runs SearchTask, which fetches and parses the JSON answer off the UI thread and
 * then refills the thumbs and images lists that back the grid's adapter. Tapping a thumbnail runs
 * SaveTask on the image address at the same position; it shows a progress dialog while
 * ImageFetcher saves the file and finishes with RESULT_OK on success. Failures show a toast and
 * leave the activity open.
 */
package com.dalvetec.infinitestudio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalvetec.id.R;
import com.dalvetec.infinitestudio.image.ImageFetcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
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
	/**
	 * The thumbnail and the image address of each result, in the order shown.
	 */
	private final List<String> thumbs = new ArrayList<String>(), images = new ArrayList<String>();
	/**
	 * Kept so that onPostExecute can tell the grid that the shared lists changed.
	 */
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Strings.init(this);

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
				// A blank or all-space query starts no search, so the grid keeps what it shows.
				if (query.length() > 0) new SearchTask().execute(query);
			}
		});
		bar.addView(searchButton);
		root.addView(bar);

		GridView grid = OnlineGallery.thumbGrid(this, thumbs, 100);
		// The grid's adapter reads the thumbs list, so changing that list and calling
		// notifyDataSetChanged redraws the grid.
		adapter = (BaseAdapter) grid.getAdapter();
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The images list is filled in step with thumbs, so the tapped cell's position
				// picks its full-size address.
				new SaveTask().execute(images.get(position));
			}
		});
		root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		setContentView(root);
	}

	private class SearchTask extends AsyncTask<String, Void, List<String[]>> {
		@Override
		protected List<String[]> doInBackground(String... queries) {
			List<String[]> found = new ArrayList<String[]>();
			try {
				// The query is URL-encoded so that spaces and symbols survive, e.g. "red car" is
				// sent as "red+car".
				JSONObject json = new JSONObject(read(SEARCH_URL + URLEncoder.encode(queries[0], "UTF-8")));
				JSONArray array = json.getJSONObject("responseData").getJSONArray("results");
				for (int i = 0; i < array.length(); i++) {
					JSONObject result = array.getJSONObject(i);
					found.add(new String[] {result.getString("tbUrl"), result.getString("unescapedUrl")});
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Null marks a failed request or bad JSON, unlike an empty list, which means the
				// search found nothing.
				return null;
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
			return found;
		}

		@Override
		protected void onPostExecute(List<String[]> found) {
			if (found == null) {
				Toast.makeText(GoogleImageSearch.this, "The search failed", Toast.LENGTH_SHORT).show();
				return;
			}
			// The lists are replaced only here on the UI thread and only after a successful
			// search, so a failed search keeps the previous results.
			thumbs.clear();
			images.clear();
			for (String[] result : found) {
				thumbs.add(result[0]);
				images.add(result[1]);
			}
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
			// With no FILE_PATH set there is nowhere to save, so this reports failure and the user
			// sees the toast.
			String path = PreferenceManager.getDefaultSharedPreferences(GoogleImageSearch.this).getString("FILE_PATH", null);
			if (path == null) return false;
			try {
				ImageFetcher.save(addresses[0], new File(path));
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean saved) {
			// The dialog is dismissed on both outcomes so it never outlives the task.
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
		// readLine drops line breaks, so the text comes back as one joined line; the reader is
		// closed in finally even when reading throws.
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
