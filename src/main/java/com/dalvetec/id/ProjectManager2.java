/*
 * Runs the project browser screen. On start it moves loose project files into per-project folders,
 * then wires the buttons, a last-image shortcut and a gallery of project thumbnails. Each user
 * choice sets static load fields on LayersManager and the stored project name, then starts Main
 * for a result. View changes go through mHandler by message code, including the gallery rebuild
 * after background work. Missing thumbnails are queued as LoadAction jobs in loads and rendered on
 * worker threads. Migration, queuing and loading all synchronize on that list, so their steps do
 * not interleave.
 */
package com.dalvetec.id;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drabelio.sketch.Camera;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.FileManager;
import com.drabelio.sketch.GuideLines;
import com.drabelio.sketch.ImageManager;
import com.drabelio.sketch.LayersManager;
import com.drabelio.sketch.Strings;
import com.drabelio.sketch.brushes.FatFinger;
import com.drabelio.sketch.brushes.Hand;
import com.drabelio.sketch.brushes.LazyFinger;
import com.drabelio.sketch.brushes.Shape;
import com.drabelio.sketch.brushes.TangentGuide;
import com.drabelio.sketch.brushes.TouchFilter;
import com.drabelio.sketch.views.InspireDialog;
import com.drabelio.sketch.views.MainView;
import com.drabelio.sketch.views.NewFeaturesDialog;
import com.drabelio.sketch.views.StrokeView;

import custom.utils.Debugger;
import custom.utils.HttpFileUploader;
import custom.utils.SVG;
import custom.utils.SVGParser;

import google.analytics.easytracker.TrackedActivity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Statics set by this screen are read by other classes: Camera screen size, Container handler and
 * resources, the ImageManager content resolver, and the brush and guide settings. They are set
 * before Main is started from here.
 */
public class ProjectManager2 extends TrackedActivity{ 
	
	private SharedPreferences prefs;
	
	/**
	 * Message codes for mHandler. CLOSE, 0, finishes the activity and is also compared against
	 * Main's result code in onActivityResult.
	 */
	public static final int UPDATE_PROJECTS = 1;
	public static final int INIT_VIEW = 2;
	public static final int CLOSE = 0;
	
	public static String file;
	private Gallery projects;
	private Handler mHandler;
	private Resources res;
	private ImageView lastImage;
	
	/**
	 * Preference key that records whether the new-features dialog is still due. It defaults to
	 * true and is set to false once the dialog has been shown.
	 */
	public static final String PREF_FEATURES = "PREF_FEATURES_12";
	/**
	 * Request codes passed to startActivityForResult. onActivityResult dispatches on them.
	 */
	public static final int RETURNING_FROM_SETTINGS = 9;
	public static final int RETURNING_IMAGE_FROM_GALLERY = 10;
	public static final int RETURNING_IMAGE_FROM_CAMERA = 11;
	public static final int RETURNING_IMAGE_FROM_WEB_SEARCH = 12;
	
	/**
	 * Prefix of private preview file names. getPreview appends a project's loc to it. Migration
	 * renames a moved file's PREVIEW_TAG preview to the bare folder name, which is the name
	 * getNewProjectPreview falls back to.
	 */
	public static final String PREVIEW_TAG = "preview_";
	protected boolean scrolling;

	/**
	 * getProjects assigns projectList the same object as list. Duplicate and delete therefore
	 * change the list that the gallery click handler indexes into, which keeps positions aligned
	 * with the adapter's copies.
	 */
	private List<Object> projectList;
	private ListProjectAdapter adapter;
	private ArrayList<Object> list = new ArrayList<Object>();
	
	/**
	 * Progress key and save-dialog message codes. Of these, only DISMISS_SAVE_DIALOG is handled by
	 * this activity's handler.
	 */
	public static final String PROGRESS_KEY = "progress";
	public static final int LAUNCH_SAVE_DIALOG = 100;
	public static final int UPDATE_SAVE_DIALOG = 101;
	public static final int DISMISS_SAVE_DIALOG = 102;
	
	/**
	 * Every Intent that starts Main from here carries this extra and uses RETURNING_FROM_MAIN, so
	 * Main's result comes back to onActivityResult.
	 */
	public static final String FROM_PM = "from_pm";
	public static final int RETURNING_FROM_MAIN = 99;
	
	/**
	 * Deferred preview job keyed by id, which is a project's loc. cache() checks pending ids, so a
	 * loc is queued at most once while its job waits.
	 */
	private abstract class LoadAction{
		String id = "";
		public LoadAction(String id){
			this.id = id;
		}
		public abstract void load();
	}
	/**
	 * Queue of pending preview jobs, and the monitor shared by migration, by queuing in cache()
	 * and by the threads that drain it. Each access sits inside synchronized(loads), and additions
	 * must follow that rule.
	 */
	private List<LoadAction> loads = new LinkedList<LoadAction>();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Strings.init(this);
        
        //This gets exact screen dimensions
		DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// Stored on Camera so ProjectBean.getBitmap can size-check private previews against a
		// quarter of each screen dimension.
		Camera.screen_w = width;
		Camera.screen_h = height;
		
        this.prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // FileManager is initialised here because reorderProjects, called below, reads the
        // Projects folder through it.
        FileManager.init(this);
        setContentView(R.layout.project2);
        res = getResources();
        
        // The handler is created in onCreate on the main thread. Background threads in this class
        // post codes to it instead of touching views directly.
        mHandler = new Handler(){
        	private ProgressDialog progressBar;
			@Override
			public void handleMessage(Message msg){
        		switch(msg.what){
        		// Rebuilds the gallery from fresh ProjectBean copies of projectList and installs a
        		// new adapter rather than notifying the old one. The empty-state text is visible
        		// only when no projects remain.
        		case UPDATE_PROJECTS:
                    projects.setAdapter(null);
            		List<Object> list = new LinkedList<Object>();
                    for(Object o : projectList){
            				ProjectBean po = (ProjectBean)o;
            				ProjectBean pb = new ProjectBean(po.loc, po.file, po.type);
		                    list.add(pb);
                    }
                    adapter = new ListProjectAdapter(ProjectManager2.this, list);
                    projects.setAdapter(adapter);
                    projects.postInvalidate();
                    TextView tv = (TextView)findViewById(R.id.no_projects_text);
                    if(list.isEmpty())tv.setVisibility(View.VISIBLE);
                    else tv.setVisibility(View.GONE);
        			break;
        		case INIT_VIEW:
        			initView();
        			break;
        		case 26:
        			//Opens the built-in web image search
        			prefs.edit().putString("FILE_PATH", FileManager.getExtraPath()).commit();
        			Intent intent4 = new Intent(ProjectManager2.this, GoogleImageSearch.class);
        			startActivityForResult(intent4, RETURNING_IMAGE_FROM_WEB_SEARCH);
        			break;
        		// Shown after a save finishes. It offers to share the saved painting as a JPEG
        		// through the system chooser, using StitchingService.saveName under the Paintings
        		// folder.
        		case DISMISS_SAVE_DIALOG:
					AlertDialog.Builder alert = new AlertDialog.Builder(ProjectManager2.this);
	                alert.setMessage("Your painting has been saved to "+FileManager.getFilePath("Paintings", StitchingService.saveName)+". Would you like to share it?");
	                alert.setPositiveButton("Yes", new AlertDialog.OnClickListener() {
	            	   	public void onClick(DialogInterface dialog, int whichButton) {
	            	   		Intent share = new Intent(Intent.ACTION_SEND); 
	            	   		share.setType("image/jpeg"); 
	            	   		Uri uri = Uri.fromFile(new File(FileManager.getFilePath("Paintings", StitchingService.saveName)));
	            	   		share.putExtra(Intent.EXTRA_STREAM, uri); 
	            	   		startActivity(Intent.createChooser(share, "Share Image"));
	            	   		dialog.dismiss();
	            	   	}
	                });
	                alert.setNegativeButton("No", new AlertDialog.OnClickListener() {
	            	   	public void onClick(DialogInterface dialog, int whichButton) {
	            	   		dialog.dismiss();
	            	   	}
	                });
	                alert.setCancelable(true);
	                alert.show();
        			break;
        		case CLOSE:
        			finish();
        			break;
        		}
        	}
        };
        
        // Migration runs before the view is built. initView runs only when INIT_VIEW arrives,
        // which happens after migration completes, or at once when there is nothing to migrate.
        reorderProjects();
        
        // The dialog is shown only while PREF_FEATURES is true. The flag is cleared right after
        // showing, so later launches skip it.
        if(prefs.getBoolean(PREF_FEATURES, true)){
			AlertDialog.Builder features = new AlertDialog.Builder(this);
			features.setCustomTitle(new StrokeView(this, R.drawable.features));
			ScrollView scroll = new ScrollView(this);
			LinearLayout linear = new LinearLayout(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			linear.setLayoutParams(params);
			linear.setOrientation(LinearLayout.VERTICAL);
			linear.setGravity(Gravity.CENTER_HORIZONTAL);
			scroll.addView(linear);
			NewFeaturesDialog.create(this, linear);
			features.setView(scroll);
			features.setNegativeButton("Close", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			features.show();
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean(PREF_FEATURES, false);
			edit.commit();
		}
        
        this.res = getResources();
        // Publishes the handler, resources and content resolver as statics. uploadImageToServer
        // sends codes 8 and 9 through Container.handler.
        Container.handler = this.mHandler;
        ImageManager.contentResolver = getContentResolver();
        Container.res = this.res;
        // Applies stored settings. This may also change the requested screen orientation.
        this.updateFromPreferences();
    }
	
	/**
	 * Guards against a second migration pass. onResume calls reorderProjects while the one started
	 * by onCreate may still be running.
	 */
	private boolean reordering = false;
	/**
	 * Migrates loose files in the Projects folder. Each .design file gets a newly reserved
	 * numbered folder under DESIGN_PROJECTS, is renamed to its last-modified time plus .design,
	 * and has its private preview renamed to the folder name. Each .proj file moves to
	 * OLD_PROJECTS. A completed pass always ends by sending INIT_VIEW, and no other file types are
	 * touched.
	 */
	private void reorderProjects(){
		if(!reordering){
			reordering = true;
			String[] files = FileManager.getFiles2("Projects", false);
			
			List<String> paintFiles = new LinkedList<String>();
			List<String> painterFiles = new LinkedList<String>();
			for(String file : files){
				if(file.endsWith(".design")){
					painterFiles.add(file);
				}else if(file.endsWith(".proj")){
					paintFiles.add(file);
				}
			}
			
			// Nothing to migrate: request the view straight away and release the flag, skipping
			// the progress dialog and thread.
			if(painterFiles.isEmpty() && paintFiles.isEmpty()){
				mHandler.sendEmptyMessage(INIT_VIEW);
				reordering = false;
				return;
			}
			
			// Names are reserved from 0 upward in loop order. Reversing means a listing [a.design,
			// b.design] in an empty folder gives b folder 0 and a folder 1.
			Collections.reverse(painterFiles);
			// A non-cancelable spinner blocks input while files move. The worker thread dismisses
			// it when done.
			final ProgressDialog progressBar = new ProgressDialog(this);
			progressBar.setCancelable(false);
			progressBar.setMessage("Setting up recovery system...");
			progressBar.setIndeterminate(true);

			progressBar.show();
			
			final List<String> painterFiles2 = painterFiles;
			final List<String> paintFiles2 = paintFiles;
			Runnable runner = new Runnable() {
				@Override
				public void run() {
					// Holding loads makes any preview loader wait on the monitor until every file
					// has been moved.
					synchronized(loads){
						for(String p : painterFiles2){
							File f = FileManager.getFileObject("Projects", p);
	        				String dir = getNewProjectName();
							FileManager.createDirectory(FileManager.DESIGN_PROJECTS, dir);
							try {
								// The timestamp is read before the move because the new file name
								// is built from it.
								long modified = f.lastModified();
								FileManager.move("Projects", p, FileManager.DESIGN_PROJECTS+File.separator+dir);
								FileManager.rename(FileManager.DESIGN_PROJECTS+File.separator+dir, p, modified+".design");
								FileManager.privateRename(PREVIEW_TAG+p, dir);
							} catch (IOException e) {
								e.printStackTrace();
							}
	        			}
	        			// Old-format files are only moved. getProjects lists them later from
	        			// OLD_PROJECTS.
	        			for(String p : paintFiles2){
	        				try {
								FileManager.move("Projects", p, FileManager.OLD_PROJECTS);
							} catch (IOException e) {
								e.printStackTrace();
							}
	        			}
	        			progressBar.dismiss();
	        			// INIT_VIEW is posted while the lock is still held, so the loader thread
	        			// started by initView waits on loads until this block exits.
	        			mHandler.sendEmptyMessage(INIT_VIEW);
	        			reordering = false;
	        			return;
					}
				}
			};
			Thread thread = new Thread(runner);
			thread.start();
		}
	}
	
	@Override
	public void onStart(){
		super.onStart();
	}
	
	@Override
    public void onResume() {
        super.onResume();
        // Runs on every resume. Returning from Main or settings therefore re-sends INIT_VIEW,
        // which re-reads projects and the last-image shortcut.
        reorderProjects();
        // StitchingService reports save progress through this context only while this screen is in
        // the foreground. onPause clears it.
        StitchingService.progressContext = this;
    }
    
	@Override
    public void onPause() {
        super.onPause();
        StitchingService.progressContext = null;
    }
    
	@Override
    public void onStop() {
            super.onStop();
    }
    
	@Override
   	public void onDestroy() {
        super.onDestroy();
        // Releases FileManager's cached data when the screen is destroyed.
        FileManager.clearCache();
   	}
    
	@Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
	
	@Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data){
		// Settings and Main results are handled whatever the result code. Image-source requests
		// proceed only when not cancelled. CLOSE is 0, the same value as RESULT_CANCELED, so Main
		// finishing with either value also closes this screen.
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == RETURNING_FROM_SETTINGS){
			this.updateFromPreferences();
		}else if(requestCode == RETURNING_FROM_MAIN){
			if(resultCode==CLOSE){
				finish();
			}
		}else if(resultCode != RESULT_CANCELED){
			if(requestCode == RETURNING_IMAGE_FROM_GALLERY){
				// Gallery picks arrive as a URI and are resolved to a file path. Main then builds
				// a new project from that image (loadType 2) under a freshly reserved name.
				Uri targetUri = data.getData();
				String f = getPath(targetUri);
				LayersManager.loadType = 2;
				ImageManager.imageUri = f;
				ImageManager.contentResolver = getContentResolver();
				this.setProjectName(ProjectManager2.getNewProjectName());
				Intent i = new Intent(this, Main.class);
				i.putExtra(FROM_PM, true);
				startActivityForResult(i, RETURNING_FROM_MAIN);
			}else if(requestCode == RETURNING_IMAGE_FROM_CAMERA){
				// Camera and web-search results are read from FILE_PATH, which was written before
				// those activities started. A missing value skips the launch without a message.
				String f = prefs.getString("FILE_PATH", null);
				if(f!=null){
					LayersManager.loadType = 2;
					ImageManager.imageUri = f;
					ImageManager.contentResolver = getContentResolver();
					this.setProjectName(getNewProjectName());
					Intent i = new Intent(this, Main.class);
					i.putExtra(FROM_PM, true);
					startActivityForResult(i, RETURNING_FROM_MAIN);
				}
			}else if(requestCode == RETURNING_IMAGE_FROM_WEB_SEARCH){
				String f = prefs.getString("FILE_PATH", null);
				if(f!=null){
					LayersManager.loadType = 2;
					ImageManager.imageUri = f;
					ImageManager.contentResolver = getContentResolver();
					this.setProjectName(getNewProjectName());
					Intent i = new Intent(this, Main.class);
					i.putExtra(FROM_PM, true);
					startActivityForResult(i, RETURNING_FROM_MAIN);
				}
			}
		}
	}
	
	private void updateFromPreferences(){
		// Copies stored settings into the static fields used by the drawing code. The defaults
		// here apply when a key has never been saved.
		Strings.init(this);
		GuideLines.snap = prefs.getBoolean("PREF_SNAP_ON", true);
		GuideLines.SNAP_DISTANCE = prefs.getInt("PREF_SNAP_DISTANCE", 100);
		GuideLines.setGravity(prefs.getInt("PREF_SNAP_GRAVITY", 50));
		FatFinger.active = prefs.getBoolean("PREF_FAT_ACTIVE", false);
		FatFinger.fatMag = prefs.getInt("PREF_FAT_MAG", 50);
		FatFinger.angleOffset = prefs.getInt("PREF_FAT_ANGLE", 0);
		LazyFinger.active = prefs.getBoolean("PREF_LAZY_ACTIVE", false);
		LazyFinger.radius = prefs.getInt("PREF_LAZY_MAG", 10);
		TouchFilter.active = prefs.getBoolean("PREF_TOUCH_ACTIVE", false);
		TouchFilter.touchFilter = prefs.getInt("PREF_LAZY_FILTER", 5);
		TangentGuide.active = prefs.getBoolean("PREF_TANGENT_ACTIVE", false);
		MainView.doubleTapZoom = prefs.getBoolean("PREF_DOUBLE_TAP_ZOOM", false);
		Hand.allowRotate = prefs.getBoolean("PREF_HAND_ROTATE", false);
		DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// The default follows the current screen: 800x480 gives 2 (landscape) and 480x800 gives 1
		// (portrait). A stored 0 removes the lock, and any value outside 0 to 2 leaves the current
		// request unchanged.
		int orientation = width > height ? 2 : 1;
		switch(prefs.getInt("PREF_ORIENTATION", orientation)){
		case 0:
			// setRequestedOrientation is called only when the value differs, avoiding a redundant
			// request each time settings are reapplied.
			if(this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED){
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
			break;
		case 1:
			if(this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			break;
		case 2:
			if(this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			break;
		}
		Shape.align = prefs.getBoolean("PREF_ALIGN_ON", true);
		Shape.snapDist = prefs.getInt("PREF_ALIGN_DISTANCE", 10);
		Shape.skewable = prefs.getBoolean("PREF_SKEWABLE", true);
		Shape.snapRotate = prefs.getBoolean("PREF_SNAPE_ROTATE", true);
	}

	//Responsible for getting the full path of the selected image
	public String getPath(Uri uri){
		// Queries the media store's DATA column and reads the first row as the file path. When no
		// cursor comes back, the URI's own path is used, which fits file: URIs.
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
	    if(cursor!=null){
	    	int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    	cursor.moveToFirst();
	    	return cursor.getString(column_index);
	    }else{
	    	return uri.getPath();
	    }
	}
	
	/**
	 * Renders the layers with LayersManager.draw(true), compresses the result to JPEG at quality
	 * 100 and posts it with HttpFileUploader on a worker thread. An empty name is sent as "-".
	 * Code 8 goes to Container.handler before the thread starts and code 9 after the attempt.
	 * Exceptions are caught silently, so 9 is sent even when the upload fails.
	 */
	public void uploadImageToServer(String s){
		final String st = (s.length() == 0)?"-":s;
		Container.handler.sendEmptyMessage(8);
		Runnable runner = new Runnable(){
			public synchronized void run() {
				try{
					LayersManager.draw(true);
	            	Bitmap myImage = LayersManager.image;
	            	Bitmap.CompressFormat compressor = Bitmap.CompressFormat.JPEG;
	            	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	            	myImage.compress(compressor, 100, bytes);
		            
	            	String myserver = "http://www.uploads-host.example/uploader.php";
	            	HttpFileUploader htfu = new HttpFileUploader(myserver,"","");
	            	htfu.doStart(new ByteArrayInputStream(bytes.toByteArray()), st);
				}catch(Exception e){
				}
        		Container.handler.sendEmptyMessage(9);
            }
		};
		Thread thread = new Thread(runner);
		thread.start();
	}
	
	/**
	 * Wires the buttons, sets up the last-image shortcut, fills the project list and starts the
	 * preview loader. It runs on every INIT_VIEW. setOnClickListener replaces earlier listeners,
	 * so repeated runs do not stack handlers.
	 */
	private void initView(){
		Button settingsButton = (Button)findViewById(R.id.settings_button);
		settingsButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(ProjectManager2.this, Preferences.class);
                startActivityForResult(i, RETURNING_FROM_SETTINGS);
            }
        });
        
        Button helpButton = (Button)findViewById(R.id.help_button);
        helpButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
            	Intent i = new Intent(ProjectManager2.this, HelpCenter.class);
                startActivity(i);
            }
        });
        
        Button inspireButton = (Button)findViewById(R.id.inspire_button);
        inspireButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
            	CharSequence[] items = {"GET INSPIRED", "VIEW ONLINE GALLERY"};

            	AlertDialog.Builder builder = new AlertDialog.Builder(ProjectManager2.this);
            	builder.setTitle("Options");
            	builder.setItems(items, new DialogInterface.OnClickListener() {
            	    public void onClick(DialogInterface dialog, int item) {
            	    	// Both options look up the first companion component, then its fallback.
            	    	// If neither resolves, af stays null, nothing is launched, and
            	    	// InspireDialog is shown with mode 0 or 3 after Container.handler is
            	    	// pointed back at this screen's handler.
            	    	PackageManager pm = getPackageManager();
    					ActivityInfo af = null;
    					ComponentName cn2 = new ComponentName("com.dalvetec.inspirestream", "com.dalvetec.inspirestream.Main");
            	        switch(item){
            	        case 0:
            	        	try {
		    					af = pm.getActivityInfo(cn2, 0);
		    				}catch (PackageManager.NameNotFoundException e) {
		    					cn2 = new ComponentName("com.dalvetec.inspirestreamfree", "com.dalvetec.inspirestreamfree.Main");
		    					try {
		    						af = pm.getActivityInfo(cn2, 0);
		    					}catch (PackageManager.NameNotFoundException e1) {
		    						Container.handler = mHandler;
		    						InspireDialog.show(ProjectManager2.this, 0);
		    					}
		    				}
		    				Intent intent3 = new Intent(Intent.ACTION_MAIN, null);
		    				if(af!=null){
		    					intent3.setComponent(cn2);
					            intent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					            startActivity(intent3);
					        }
		    				break;
		    			case 1:
		    				try {
		    					af = pm.getActivityInfo(cn2, 0);
		    				}catch (PackageManager.NameNotFoundException e) {
		    					cn2 = new ComponentName("com.dalvetec.inspirestreamfree", "com.dalvetec.inspirestreamfree.Main");
		    					try {
		    						af = pm.getActivityInfo(cn2, 0);
		    					}catch (PackageManager.NameNotFoundException e1) {
		    						Container.handler = mHandler;
		    						InspireDialog.show(ProjectManager2.this, 3);
		    					}
		    				}
		    				final Intent intent2 = new Intent(Intent.ACTION_MAIN, null);
		    				final ComponentName cn3 = cn2;
		    				if(af!=null){
		    					// The listing is fetched off the main thread. Lines are joined
		    					// without separators and passed whole as the images extra, and the
		    					// activity starts from this worker thread once the read succeeds.
		    					// IO failures only print a stack trace, so nothing opens.
		    					new Thread(new Runnable(){
		    					public void run(){
		    					try{
		    						URL url = new URL("http://www.uploads-host.example/listImages.php");
		            	            URLConnection conn = url.openConnection();
		            	            StringBuilder builder = new StringBuilder();
		                			BufferedReader reader = new BufferedReader( new InputStreamReader( conn.getInputStream() ) );
		                			String string;
		                			while(true){
		                				string = reader.readLine();
		                				if(string == null){
		                					break;
		                				}
		                				builder.append(string);
		                			}
		                			System.out.println("Builder string => " + builder.toString());
		                			String json = builder.toString();
		                			intent2.putExtra("icon", ((BitmapDrawable)res.getDrawable(R.drawable.icon)).getBitmap());
		    						intent2.putExtra("images", json);
		    						intent2.putExtra("title", "Infinite Painter Uploads");
						            intent2.putExtra(Intent.EXTRA_TEXT, "view");
						            intent2.setComponent(cn3);
						            intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						            startActivity(intent2);
		            	        } catch (MalformedURLException e) {
		            	            e.printStackTrace();
		            	        } catch (IOException e) {
		            	            e.printStackTrace();
		            	        }
		    					}
		    					}).start();
					        }
		    				break;
		    			}
            	    }
            	});
            	AlertDialog alert = builder.create();
            	alert.show();
            }
        });
        
        lastImage = (ImageView)findViewById(R.id.last_image);
        lastImage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// loadType 4 asks Main to reopen the last image. The shortcut is hidden below when
				// the private file last is absent or does not decode.
				LayersManager.loadType = 4;
				Intent i = new Intent(ProjectManager2.this, Main.class);
				i.putExtra(FROM_PM, true);
				startActivityForResult(i, RETURNING_FROM_MAIN);
			}
        });
        lastImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Bitmap last = this.getLastImage();
        boolean showLast = true;
        if(last == null){
        	showLast = false;
        	lastImage.setVisibility(View.GONE);
        }else{
        	lastImage.setVisibility(View.VISIBLE);
        	lastImage.setImageBitmap(last);
        }
        
        Button newImage = (Button)findViewById(R.id.new_image);
        newImage.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
            	// Main.amazon selects a menu without a camera entry, so item indexes differ. Web
            	// search is 2 here and 3 in the other menu; SVG import is 3 here and 4 there. Keep
            	// the switch cases in step with the item arrays.
            	if(Main.amazon){
            		CharSequence[] items2 = {"BLANK", "GALLERY", "WEB SEARCH", "SVG"};
	    			AlertDialog.Builder builder2 = new AlertDialog.Builder(ProjectManager2.this);
	    			builder2.setTitle("Project Options");
	    			builder2.setItems(items2, new DialogInterface.OnClickListener() {
	    				private int RETURNING_IMAGE_FROM_WEB;
						public void onClick(DialogInterface dialog, int item) {
	    	    	        switch(item){
	    	    	        case 0:
	    	    	        	// loadType 3 opens a blank canvas under a newly reserved project
	    	    	        	// name.
	    	    	        	LayersManager.loadType = 3;
	    	    	        	setProjectName(getNewProjectName());
					        	Intent i = new Intent(ProjectManager2.this, Main.class);
					        	i.putExtra(FROM_PM, true);
					        	startActivityForResult(i, RETURNING_FROM_MAIN);
								break;
	    	    	        case 1:
					            Intent intent2 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					            startActivityForResult(intent2, RETURNING_IMAGE_FROM_GALLERY);
								break;
	    	    	        case 2:
	    	    	        	// FILE_PATH is first set to a fallback path. When a companion app
	    	    	        	// is found, it is overwritten with the directory plus date-time
	    	    	        	// file name handed to that app. That is where onActivityResult
	    	    	        	// later looks for the image.
	    	    	        	prefs.edit().putString("FILE_PATH", FileManager.getExtraPath()).commit();
	    		    			PackageManager pm = getPackageManager();
	    						ActivityInfo af = null;
	    						ComponentName cn2 = new ComponentName("com.dalvetec.inspirestream", "com.dalvetec.inspirestream.Main");
	    						try {
	    							af = pm.getActivityInfo(cn2, 0);
	    						}catch (PackageManager.NameNotFoundException e) {
	    							cn2 = new ComponentName("com.dalvetec.inspirestreamfree", "com.dalvetec.inspirestreamfree.Main");
	    							try {
	    								af = pm.getActivityInfo(cn2, 0);
	    							}catch (PackageManager.NameNotFoundException e1) {
	    								// Container.handler is pointed at this handler before the
	    								// dialog shows, so messages sent through it reach
	    								// handleMessage here. Code 26 there opens the built-in web
	    								// image search.
	    								Container.handler = mHandler;
	    								InspireDialog.show(ProjectManager2.this, 1);
	    							}
	    						}
	    						Intent intent5 = new Intent(Intent.ACTION_MAIN, null);
	    						if(af!=null){
	    			    			intent5.putExtra("icon", ((BitmapDrawable)res.getDrawable(R.drawable.icon)).getBitmap());
	    			    			String directory = FileManager.getExtraDirectory();
	    			    			intent5.putExtra("file_dir", directory);
	    			    			String filename = FileManager.getDateTimeString();
	    			    			intent5.putExtra("search_request", "");
	    			    			intent5.putExtra("file_name", filename);
	    			    			intent5.putExtra("file_type", Bitmap.CompressFormat.JPEG.name());
	    			    			prefs.edit().putString("FILE_PATH", directory+File.separator+filename).commit();
	    			    			intent5.putExtra(Intent.EXTRA_TEXT, "search");
	    				            intent5.setComponent(cn2);
	    				            intent5.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    				            startActivityForResult(intent5, RETURNING_IMAGE_FROM_WEB_SEARCH);
	    				        }
	    						break;
	    	    	        case 3:
	    	    	        	// Only names ending in .svg are offered. With none, an explanatory
	    	    	        	// message replaces the picker.
	    	    	        	String[] svgFiles = FileManager.getFiles2("SVG", false);
	    			            List<String> validFiles = new LinkedList<String>();
	    			            for(String file : svgFiles){
	    			    			if(file.endsWith(".svg")){
	    				    			validFiles.add(file);
	    		            		}
	    			    		}
	    			            final String[] files = new String[validFiles.size()];
	    			            for(int index=0; index<files.length; index++){
	    			            	files[index] = validFiles.get(index);
	    			            }
	    	    	    		if(files.length==0){
	    	    	    			AlertDialog.Builder builder = new AlertDialog.Builder(ProjectManager2.this);
	    	    				 	builder.setMessage("You do not have any SVG documents. If you would like to import SVG documents, please place them in the SVG folder of the Infinite Design folder.");
	    	    				 	AlertDialog alert = builder.create();
	    	    				 	alert.show();
	    	    	    		}else{
	    	    	    			AlertDialog.Builder builder = new AlertDialog.Builder(ProjectManager2.this);
	    	    	    			builder.setTitle("SVG Files (../Infinite Design/SVG/)");
	    	    	    			builder.setItems(files, new DialogInterface.OnClickListener() {
	    	    	    			    public void onClick(DialogInterface dialog, int item) {
	    	    	    			    	// The chosen file is parsed here and handed to Main
	    	    	    			    	// through LayersManager.svg with loadType 6.
	    	    	    			    	InputStream svgIn = FileManager.getFileInputStream("SVG", files[item]);
	    	    	    			    	SVG svg = SVGParser.getSVGFromInputStream(svgIn);
	    	    	    			    	try{ svgIn.close(); }catch(IOException e){}
				    	    			    LayersManager.svg = svg;
				    	    			    LayersManager.loadType = 6;
				    	    			    setProjectName(getNewProjectName());
								        	Intent i = new Intent(ProjectManager2.this, Main.class);
								        	i.putExtra(FROM_PM, true);
								        	startActivityForResult(i, RETURNING_FROM_MAIN);
			    	    	    	        }
	    	    	    			});
	    	    				 	AlertDialog alert = builder.create();
	    	    				 	alert.show();
	    	    	    		}
	    	    	    		break;
	    	    	        }
	    	            }
	    			});
	    			AlertDialog alert2 = builder2.create();
	    			alert2.show();
            	}else{
		            CharSequence[] items2 = {"BLANK", "GALLERY", "CAMERA", "WEB SEARCH", "IMPORT SVG"};
	    			AlertDialog.Builder builder2 = new AlertDialog.Builder(ProjectManager2.this);
	    			builder2.setTitle("Project Options");
	    			builder2.setItems(items2, new DialogInterface.OnClickListener() {
	    	            public void onClick(DialogInterface dialog, int item) {
	    	    	        switch(item){
	    	    	        case 0:
	    	    	        	LayersManager.loadType = 3;
	    	    	        	setProjectName(getNewProjectName());
					        	Intent i = new Intent(ProjectManager2.this, Main.class);
					        	i.putExtra(FROM_PM, true);
					        	startActivityForResult(i, RETURNING_FROM_MAIN);  
								break;
	    	    	        case 1:
					            Intent intent2 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					            startActivityForResult(intent2, RETURNING_IMAGE_FROM_GALLERY);
								break;
	    	    	        case 2:
	    	    	            // The camera writes its capture to the path saved here.
	    	    	            // onActivityResult reads it back from FILE_PATH.
	    	    	            String extra = FileManager.getExtraPath();
	    			    		prefs.edit().putString("FILE_PATH", extra).commit();
	    					    Intent intent3 = new Intent("android.media.action.IMAGE_CAPTURE");
	    					    intent3.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(extra)));
	    					    startActivityForResult(intent3, RETURNING_IMAGE_FROM_CAMERA);
	    					    break;
	    	    	        case 3:
	    	    	        	prefs.edit().putString("FILE_PATH", FileManager.getExtraPath()).commit();
	    		    			PackageManager pm = getPackageManager();
	    						ActivityInfo af = null;
	    						ComponentName cn2 = new ComponentName("com.dalvetec.inspirestream", "com.dalvetec.inspirestream.Main");
	    						try {
	    							af = pm.getActivityInfo(cn2, 0);
	    						}catch (PackageManager.NameNotFoundException e) {
	    							cn2 = new ComponentName("com.dalvetec.inspirestreamfree", "com.dalvetec.inspirestreamfree.Main");
	    							try {
	    								af = pm.getActivityInfo(cn2, 0);
	    							}catch (PackageManager.NameNotFoundException e1) {
	    								Container.handler = mHandler;
	    								InspireDialog.show(ProjectManager2.this, 1);
	    							}
	    						}
	    						Intent intent5 = new Intent(Intent.ACTION_MAIN, null);
	    						if(af!=null){
	    			    			intent5.putExtra("icon", ((BitmapDrawable)res.getDrawable(R.drawable.icon)).getBitmap());
	    			    			String directory = FileManager.getExtraDirectory();
	    			    			intent5.putExtra("file_dir", directory);
	    			    			String filename = FileManager.getDateTimeString();
	    			    			intent5.putExtra("search_request", "");
	    			    			intent5.putExtra("file_name", filename);
	    			    			intent5.putExtra("file_type", Bitmap.CompressFormat.JPEG.name());
	    			    			prefs.edit().putString("FILE_PATH", directory+File.separator+filename).commit();
	    			    			intent5.putExtra(Intent.EXTRA_TEXT, "search");
	    				            intent5.setComponent(cn2);
	    				            intent5.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    				            startActivityForResult(intent5, RETURNING_IMAGE_FROM_WEB_SEARCH);
	    				        }
	    						break;
	    	    	        case 4:
	    	    	        	String[] svgFiles = FileManager.getFiles2("SVG", false);
	    			            List<String> validFiles = new LinkedList<String>();
	    			            for(String file : svgFiles){
	    			    			if(file.endsWith(".svg")){
	    				    			validFiles.add(file);
	    		            		}
	    			    		}
	    			            final String[] files = new String[validFiles.size()];
	    			            for(int index=0; index<files.length; index++){
	    			            	files[index] = validFiles.get(index);
	    			            }
	    	    	    		if(files.length==0){
	    	    	    			AlertDialog.Builder builder = new AlertDialog.Builder(ProjectManager2.this);
	    	    				 	builder.setMessage("You do not have any SVG documents. If you would like to import SVG documents, please place them in the SVG folder of the Infinite Design folder.");
	    	    				 	AlertDialog alert = builder.create();
	    	    				 	alert.show();
	    	    	    		}else{
	    	    	    			AlertDialog.Builder builder = new AlertDialog.Builder(ProjectManager2.this);
	    	    	    			builder.setTitle("SVG Files (../Infinite Design/SVG/)");
	    	    	    			builder.setItems(files, new DialogInterface.OnClickListener() {
	    	    	    			    public void onClick(DialogInterface dialog, int item) {
	    	    	    			    	InputStream svgIn = FileManager.getFileInputStream("SVG", files[item]);
	    	    	    			    	SVG svg = SVGParser.getSVGFromInputStream(svgIn);
	    	    	    			    	try{ svgIn.close(); }catch(IOException e){}
				    	    			    LayersManager.svg = svg;
				    	    			    LayersManager.loadType = 6;
				    	    			    setProjectName(getNewProjectName());
								        	Intent i = new Intent(ProjectManager2.this, Main.class);
								        	i.putExtra(FROM_PM, true);
								        	startActivityForResult(i, RETURNING_FROM_MAIN);
			    	    	    	        }
	    	    	    			});
	    	    				 	AlertDialog alert = builder.create();
	    	    				 	alert.show();
	    	    	    		}
	    	    	    		break;
	    	    	        }
	    	    	    }
	    			});
	    			AlertDialog alert2 = builder2.create();
	    			alert2.show();
            	}
            }
        });
        
        this.projects = (Gallery)this.findViewById(R.id.grid);
        this.projects.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Positions index into list, the same object as projectList. Duplicates and
				// deletions therefore keep positions aligned with the adapter's copies until the
				// next rebuild.
				ProjectBean bean = (ProjectBean)list.get(arg2);
				bean.launchOptions();
			}
        });
        
        // getProjects queues a preview job through cache() for each project lacking one. The
        // thread below drains that queue.
        this.getProjects();
        this.cleanPreviews();
        
        // Drains the queued preview jobs on a worker thread. Each saved preview posts
        // UPDATE_PROJECTS, so thumbnails appear as they are produced rather than all at the end.
        Runnable runner = new Runnable() {
			@Override
			public void run() {
				synchronized(loads){
					for(LoadAction l : loads){
						l.load();
					}
					loads.clear();
				}
			}
		};
		Thread thread = new Thread(runner);
		thread.start();
		
		// Each hint fades in, stays, then fades out. The last-image hint runs only when that
		// shortcut is visible.
		fadeViewInAndOut(findViewById(R.id.settings_hint));
		fadeViewInAndOut(findViewById(R.id.help_hint));
		fadeViewInAndOut(findViewById(R.id.new_hint));
		if(showLast)fadeViewInAndOut(findViewById(R.id.last_hint));
		fadeViewInAndOut(findViewById(R.id.inspire_hint));
	}
	
	private void cleanPreviews(){
		FileManager.getPrivateFiles();
	}
	
	private void fadeViewInAndOut(final View v){
		// Chains two animations: a 1 s fade-in, then, 5 s after it ends, a 2 s fade-out that sets
		// the view to GONE, about 8 s in all. Visibility is forced to VISIBLE at each start, so a
		// hint hidden by an earlier run shows again.
		Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setDuration(1000);
		final Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setDuration(2000);
		fadeIn.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) {
				v.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				v.postDelayed(new Runnable(){
					@Override
					public void run() {
						v.startAnimation(fadeOut);
					}
				}, 5000);
			}
		});
		fadeOut.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) {
				v.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				v.setVisibility(View.GONE);
			}
		});
		v.startAnimation(fadeIn);
	}
	
	private void getProjects(){
		// Rebuilds list from disk. Each folder under DESIGN_PROJECTS becomes a DESIGN bean whose
		// file is the first entry in that folder, and folders with no files are skipped. Each
		// entry in OLD_PROJECTS then becomes a PROJ bean with a path-style loc and no file. Every
		// bean queues its preview via cache() before UPDATE_PROJECTS redraws the gallery.
		list.clear();
		
		List<String> paintFiles2 = new LinkedList<String>();
		String[] oldFiles = FileManager.getFiles2(FileManager.OLD_PROJECTS, false);
		for(String s : oldFiles){
			paintFiles2.add(FileManager.OLD_PROJECTS+File.separator+s);
		}
		
		List<String> painterFiles2 = new LinkedList<String>();
		List<String> newDirs = FileManager.getDirectories(FileManager.DESIGN_PROJECTS);
		for(String dir : newDirs){
			painterFiles2.add(dir);
		}
		
		for(String p : painterFiles2){
			String f = null;
			String[] files2 = FileManager.getFiles2(FileManager.DESIGN_PROJECTS+File.separator+p, false);
			if(files2.length>0){
				f = files2[0];
			}
			if(f!=null){
				ProjectBean s = new ProjectBean(p, f, 0);
				s.cache();
				list.add(s);
			}
		}
		for(String p : paintFiles2){
			ProjectBean s = new ProjectBean(p, null, 1);
			s.cache();
			list.add(s);
			Debugger.print("Paint2: "+p);
		}
		
		projectList = list;
		mHandler.sendEmptyMessage(UPDATE_PROJECTS);
	}
	
	private Bitmap getLastImage(){
		// Decodes the private last file and redraws it on a same-size canvas over a solid black
		// blurred frame. With w=400 and h=300, bounds (-200,-150,200,150) become
		// (-180,-130,180,130) after the w/20 inset and the blur radius is 20. The canvas moves to
		// the centre and the image is scaled by (400-10)/400 = 0.975. Returns null when the file
		// is missing or does not decode.
		Bitmap b = null;
		FileInputStream fin = FileManager.getPrivateFile("last");
		if(fin != null){
			Bitmap bit = BitmapFactory.decodeStream(fin);
			try{ fin.close(); }catch(IOException e){}
			if(bit != null){
				BitmapDrawable d = new BitmapDrawable(res, bit);
				int w = d.getIntrinsicWidth();
				int h = d.getIntrinsicHeight();
				d.setBounds(-w / 2, -h / 2, w / 2, h / 2);
				b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(b);
				Rect rect = d.getBounds();
				rect.inset(w / 20, w / 20);
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setMaskFilter(new BlurMaskFilter(w / 20, BlurMaskFilter.Blur.SOLID));
				paint.setColor(0xFF000000);
				c.save();
				c.translate(w / 2, h / 2);
				c.drawRect(rect, paint);
				float s = (float)(w - (w / 40)) / (float) w;
				c.scale(s, s);
				d.draw(c);
			}
		}
		return b;
	}
	
	public static Bitmap getNewProjectPreview(String dir, String name) throws IOException{
		// Prefers the thumbnail LayersManager keeps for the project. Otherwise it decodes the
		// private file named after the folder, the name migration gives moved previews. Returns
		// null when neither exists.
		Bitmap bitmap = null;
		if(LayersManager.hasPreview(dir, name)){
			bitmap = LayersManager.loadThumb(dir, name);
		}else if(FileManager.privateExists(dir)){
			FileInputStream in = FileManager.getPrivateFile(dir);
			bitmap = BitmapFactory.decodeStream(in);
			if(in != null) in.close();
		}
		return bitmap;
	}
	
	public static Bitmap getNewProjectPreviewFromTag(String file) throws IOException{
		return null;
	}
	
	public Bitmap getOldProjectPreview(String name){
		return null;
	}
	
	public static String getNewProjectName(){
		// Reserves the smallest free numeric folder name under DESIGN_PROJECTS by creating the
		// folder before returning, so back-to-back calls get distinct names. With 0, 1 and 3
		// present, it creates and returns 2.
		boolean done = false;
		int i=0;
		while(!done){
			String filename = i+"";
			if(!FileManager.fileExists(FileManager.DESIGN_PROJECTS, filename)){
				FileManager.createDirectory(FileManager.DESIGN_PROJECTS, filename);
				return filename;
			}
			i++;
		}
		return "";
	}
	
	
	private void setProjectName(String s){
		// Stores the current project name under PREF_PROJECT_NAME. Deletion compares against it to
		// decide whether to drop the last-image shortcut.
		this.prefs.edit().putString("PREF_PROJECT_NAME", s).commit();
	}
	
    /**
     * Serves the bean copies built in UPDATE_PROJECTS. Rows are recycled through a ViewHolder kept
     * in each view's tag.
     */
    private class ListProjectAdapter extends BaseAdapter{
        private LayoutInflater inflater = null;
        public List<Object> listImages;
        private Context context;
        private Paint paint;
 
        public ListProjectAdapter(Context context, List<Object> files){
        	this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        	this.context = context;
            listImages = files;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
 
        public View getView(int position, View convertView, ViewGroup parent) {
        	View vi = convertView;
        	ViewHolder holder;
                
            if(convertView == null){
	            vi = inflater.inflate(R.layout.project_view, null);
	            holder = new ViewHolder();
                holder.imgViewImage = (ImageView)vi.findViewById(R.id.project_preview);
                vi.setTag(holder);
            }else{
            	holder = (ViewHolder)vi.getTag();
            }
            ProjectBean imageBean = (ProjectBean)listImages.get(position);
            holder.imgViewImage.setTag(imageBean.loc);
            // Each call reloads the thumbnail from storage through getBitmap, then builds a framed
            // copy. Scrolling repeats that work for every row shown.
            Bitmap bit = imageBean.getBitmap();
            if(bit!=null){
	            // The framed image is twice the thumbnail size. A 100x80 thumbnail gives a 200x160
	            // canvas, a blurred rectangle from (10,10) to (190,150) as backdrop, and the
	            // thumbnail scaled by 1.95 to 195x156 at the top left.
	            int bw = bit.getWidth()*2;
	            int bh = bit.getHeight()*2;
	            Bitmap b = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(b);
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));
				Rect rect = new Rect(10, 10, bw-10, bh-10);
				canvas.drawRect(rect, paint);
				paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setFilterBitmap(true);
				Matrix m = new Matrix();
				m.setScale(1.95f, 1.95f);
				canvas.drawBitmap(bit, m, paint);
				holder.imgViewImage.setImageBitmap(b);
			}else{
				// Placeholder until a preview exists. The job queued by cache() later posts
				// UPDATE_PROJECTS, which rebuilds the gallery.
				holder.imgViewImage.setImageResource(R.drawable.needs_preview);
			}
            return vi;
        }

	    public class ViewHolder{
	        public ImageView imgViewImage;
	        public TextView txtViewTitle;
	    }   
    }
    
    /**
     * One gallery entry. For DESIGN, loc is the folder name under DESIGN_PROJECTS and file is the
     * project file inside it. For PROJ, loc is an OLD_PROJECTS path and file is null.
     */
    private class ProjectBean{
    	public static final int DESIGN = 0;
    	public static final int PROJ = 1;
    	
    	private String loc;
    	private String file;
    	private int type;
    	
    	public ProjectBean(String l, String f, int t){
    		this.type = t;
    		this.loc = l;
    		this.file = f;
    	}
    	
    	/**
    	 * DESIGN entries prefer the LayersManager thumbnail, then the private preview. PROJ
    	 * entries use only the private preview.
    	 */
    	public Bitmap getBitmap(){
    		Bitmap bitmap = null;
    		try{
        		if(type==DESIGN){
            		if(LayersManager.hasPreview(this.loc, this.file)){
            			Debugger.print("HAS PREVIEW");
            			bitmap = LayersManager.loadThumb(this.loc, this.file);
            		}else if(FileManager.privateExists(this.getPreview())){
            			// A bounds-only decode checks the stored preview's size first. Java
            			// evaluates screen_w/4*screen_h/4 left to right. On 1280x720 that is
            			// 320*720/4 = 57600 pixels, so a 400x300 preview (120000) is deleted. The
            			// read after the deletion is left to the catch below.
            			BitmapFactory.Options ops = new BitmapFactory.Options();
        				ops.inJustDecodeBounds = true;
                		
        				FileInputStream boundsIn = FileManager.getPrivateFile(this.getPreview());
        				BitmapFactory.decodeStream(boundsIn, null, ops);
        				boundsIn.close();
        				int bw = ops.outWidth;
        				int bh = ops.outHeight;
        				int ideal = (Camera.screen_w/4 * Camera.screen_h/4);
        				if(bw*bh-ideal > 0){
            				FileManager.privateDelete(this.getPreview());
            			}
        				FileInputStream previewIn = FileManager.getPrivateFile(this.getPreview());
        				bitmap = BitmapFactory.decodeStream(previewIn);
        				previewIn.close();
            		}
            	}else{
            		if(FileManager.privateExists(this.getPreview())){
            			FileInputStream previewIn = FileManager.getPrivateFile(this.getPreview());
            			bitmap = BitmapFactory.decodeStream(previewIn);
            			previewIn.close();
            		}
            	}
    		}catch(Exception e){
    			
    		}
    		
    		// Any failure while reading yields null, and the adapter shows the placeholder.
    		return bitmap;
    	}
    	
    	/**
    	 * Queues one preview job for this loc when neither a LayersManager thumbnail nor a private
    	 * preview exists. An already pending job with the same id is enough, so repeated calls add
    	 * nothing. The job saves the preview as PNG under getPreview() and posts UPDATE_PROJECTS.
    	 * A PROJ job whose source returns null stops without posting.
    	 */
    	public void cache(){
    		boolean hasPreview = false;
    		try {
				hasPreview = LayersManager.hasPreview(this.loc, this.file);
			} catch (IOException e) {
				e.printStackTrace();
			}
    		if(!hasPreview){
    			if(!FileManager.privateExists(this.getPreview())){
	    			synchronized(loads){
	    				for(LoadAction l : loads){
	    					if(l.id.equals(this.loc)){
	    						return;
	    					}
	    				}
		    			loads.add(new LoadAction(this.loc){
							@Override
							public void load() {
								try{
		    						if(type==DESIGN){
						    			try{
					    					Bitmap.CompressFormat compressor = Bitmap.CompressFormat.PNG;
						    				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						    			    ProjectManager2.getNewProjectPreview(loc, file).compress(compressor, 100, bytes);
						    			    byte[] byteArray = bytes.toByteArray();
						    			    FileManager.privateSave(getPreview(), byteArray);
					    				}catch(IOException e){}
						    		}else{
						    			Bitmap.CompressFormat compressor = Bitmap.CompressFormat.PNG;
							    	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
							    	    Bitmap b = ProjectManager2.this.getOldProjectPreview(loc);
							    	    if(b == null){
							    	    	return;
							    	    }
							    	    b.compress(compressor, 100, bytes);
							    	    byte[] byteArray = bytes.toByteArray();
							    	    FileManager.privateSave(getPreview(), byteArray);
						    		}
								}catch(Exception e){}
								mHandler.sendEmptyMessage(UPDATE_PROJECTS);
							}
		    			});
	    			}
    			}
    		}
    	}
    	
    	private String getNewLocation(boolean newDir){
    		return newDir?FileManager.DESIGN_PROJECTS+File.separator+this.loc+File.separator+this.file:this.loc;
    	}
    	
    	private String getPreview(){
    		// Private preview name. Loc 3 gives preview_3. For PROJ beans, loc is the OLD_PROJECTS
    		// path, so the name includes that path.
    		return PREVIEW_TAG+this.loc;
    	}
    	
    	public void launchOptions(){
    		// DESIGN entries offer open, duplicate and delete. Old-format entries offer conversion
    		// and delete, each chosen by item position.
    		if(type==DESIGN){
	    		CharSequence[] items2 = {"OPEN", "DUPLICATE", "DELETE"};
	        	AlertDialog.Builder builder2 = new AlertDialog.Builder(ProjectManager2.this);
	        	builder2.setTitle("Project Options");
	        	builder2.setItems(items2, new DialogInterface.OnClickListener() {
	        	    public void onClick(DialogInterface dialog, int item) {
	        	        switch(item){
	        	        case 0:
	        	        	// Open passes the folder through the stored project name and the file
	        	        	// through Main.fileName, with loadType 0.
	        	        	setProjectName(loc);
					    	Main.fileName = file;
					    	LayersManager.loadType = 0;
		        			Intent i = new Intent(ProjectManager2.this, Main.class);
		        			i.putExtra(FROM_PM, true);
				        	startActivityForResult(i, RETURNING_FROM_MAIN);
	        	            break;
	        	        case 1:
	        	        	try {
	    						// Copies the project file into a newly reserved folder and adds
	    						// the copy to projectList. It redraws, then drains the preview
	    						// queue on a worker thread so the copy gets its thumbnail.
	    						String copy = ProjectManager2.getNewProjectName();
	    						FileManager.copy(FileManager.DESIGN_PROJECTS+File.separator+loc, file, FileManager.DESIGN_PROJECTS+File.separator+copy, file);
	    						ProjectBean pb = new ProjectBean(copy, file, DESIGN);
	    						pb.cache();
	    						projectList.add(pb);
	    						mHandler.sendEmptyMessage(UPDATE_PROJECTS);
	    						Runnable runner = new Runnable() {
	    							@Override
	    							public void run() {
	    								synchronized(loads){
	    									for(LoadAction l : loads){
	    										l.load();
	    									}
	    									loads.clear();
	    								}
	    							}
	    						};
	    						Thread thread = new Thread(runner);
	    						thread.start();
	    					} catch (IOException e) {
	    						e.printStackTrace();
	    					}
	        	            break;
	        	        case 2:
	        	        	 AlertDialog.Builder alert = new AlertDialog.Builder(ProjectManager2.this);
	        				 alert.setMessage("Are you sure you want to delete this project?");
	        				 alert.setPositiveButton("Yes", new AlertDialog.OnClickListener() {
	        					 public void onClick(DialogInterface dialog, int whichButton) {
        							 // Deletes the folder and the entry. If this is the current
        							 // project, the stored name, the last-image shortcut and its
        							 // private file are cleared as well. The preview file goes
        							 // last.
        							 FileManager.delete(FileManager.DESIGN_PROJECTS, loc);
	        					     projectList.remove(ProjectBean.this);
	        					     mHandler.sendEmptyMessage(UPDATE_PROJECTS);
	        					     String projectName = prefs.getString("PREF_PROJECT_NAME", null);
	        					     if(projectName!=null && projectName.compareTo(loc)==0){
	        					    	setProjectName(null);
	        					    	lastImage.setVisibility(View.GONE);
	        					    	FileManager.privateDelete("last");
	        					     }
	        					     FileManager.privateDelete(getPreview());
	        					     }
	        				  });
	        				  alert.setNegativeButton("No", new AlertDialog.OnClickListener() {
	        					  public void onClick(DialogInterface dialog, int whichButton) {
	        						  dialog.dismiss();
	        					  }
	        				  });
	        				  alert.show();
	        	        }
	        	    }
	        	});
	        	AlertDialog alert2 = builder2.create();
	        	alert2.show();
    		}else{
    			CharSequence[] items2 = {"CONVERT TO NEW FORMAT", "DELETE"};
	        	AlertDialog.Builder builder2 = new AlertDialog.Builder(ProjectManager2.this);
	        	builder2.setTitle("Project Options");
	        	builder2.setItems(items2, new DialogInterface.OnClickListener() {
	        	    public void onClick(DialogInterface dialog, int item) {
	        	        switch(item){
	        	        case 0:
	        	        	try{
	        	        		// Conversion opens the old project in Main with loadType 1, using
	        	        		// its path-style loc as the project name.
	        	        		setProjectName(loc);
					        	LayersManager.loadType = 1;
					        	Intent i = new Intent(ProjectManager2.this, Main.class);
					        	i.putExtra(FROM_PM, true);
					        	startActivityForResult(i, RETURNING_FROM_MAIN);
	        	        	}catch(Exception e){
	        	        		e.printStackTrace();
	        	        	}
	        	            break;
	        	        case 1:
	        	        	AlertDialog.Builder alert = new AlertDialog.Builder(ProjectManager2.this);
	        				 alert.setMessage("Are you sure you want to delete this project?");
	        				 alert.setPositiveButton("Yes", new AlertDialog.OnClickListener() {
	        					 public void onClick(DialogInterface dialog, int whichButton) {
	        						 // Old projects are deleted from OLD_PROJECTS, using the file
	        						 // name part of loc.
	        						 FileManager.delete(FileManager.OLD_PROJECTS, loc.substring(FileManager.OLD_PROJECTS.length()+1));
		        					 projectList.remove(ProjectBean.this);
		        					 mHandler.sendEmptyMessage(UPDATE_PROJECTS);
		        					 FileManager.privateDelete(getPreview());
	        					 }
	        				  });
	        				  alert.setNegativeButton("No", new AlertDialog.OnClickListener() {
	        					  public void onClick(DialogInterface dialog, int whichButton) {
	        						  dialog.dismiss();
	        					  }
	        				  });
	        				  alert.show();
	        	            break;
	        	        }
	        	    }
	        	});
	        	AlertDialog alert2 = builder2.create();
	        	alert2.show();
    		}
    	}
    }
}
