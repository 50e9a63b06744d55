/*
 * Lists the design projects stored under FileManager.DESIGN_PROJECTS, shows them as a swipe pager
 * and as a thumbnail grid, and starts the DesignMain editor for new or existing projects. A new
 * project starts blank or from an image picked through the system gallery, the camera, a web
 * search or a file chooser; the pick returns through onActivityResult, which sets static fields on
 * LayersManager and ImageManager before DesignMain is started. Opening, exporting, duplicating,
 * uploading and deleting are Project methods; open and export load on a worker thread, filling the
 * static Camera, LayersManager and GridView state through loadProject or loadProject2, and export
 * reports back through mHandler on the main thread. The static projects list and pages count feed
 * the pager, the grid and every ProjectFragment, so getProjects must run and both adapters be
 * rebuilt whenever the project directories change.
 */
package com.dalvetec.id;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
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
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dalvetec.design.ActionManager;
import com.dalvetec.design.BrushManager;
import com.dalvetec.design.Camera;
import com.dalvetec.design.Container;
import com.dalvetec.design.DesignImageSearch;
import com.dalvetec.design.DesignNewFeaturesDialog;
import com.dalvetec.design.DesignOnlineGallery;
import com.dalvetec.design.FileManager;
import com.dalvetec.design.FontManager;
import com.dalvetec.design.GuideLines;
import com.dalvetec.design.ImageManager;
import com.dalvetec.design.Layer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.MenuOption;
import com.dalvetec.design.PaintManager;
import com.dalvetec.design.Stroke;
import com.dalvetec.design.StrokeListString;
import com.dalvetec.design.StrokeString;
import com.dalvetec.design.Swatch;
import com.dalvetec.design.SwatchManager;
import com.dalvetec.design.brushes.FatFinger;
import com.dalvetec.design.brushes.Hand;
import com.dalvetec.design.brushes.LazyFinger;
import com.dalvetec.design.brushes.Shape;
import com.dalvetec.design.brushes.TangentGuide;
import com.dalvetec.design.views.FullDialog;
import com.dalvetec.infinitestudio.MainView;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.color.ColorPickerManager;
import com.dalvetec.infinitestudio.image.ImageCache;
import com.dalvetec.infinitestudio.image.ImageFetcher;
import com.dalvetec.infinitestudio.image.RecyclingImageView;
import custom.utils.Debugger;
import custom.utils.HttpFileUploader;
import custom.utils.HttpUtil;
import custom.utils.UsefulMethods;

import custom.utils.SVG;
import custom.utils.SVGParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Launcher screen for projects; much of its work consists of writing static fields of other
 * classes (Camera, LayersManager, StitchingService, DesignMain) that the editor and the export
 * service read later, so the order of assignments before each startActivity or startService call
 * matters.
 */
public class Gallery extends FragmentActivity
{
    
    /**
     * Directory name handed to ImageCache.ImageCacheParams for the grid thumbnail cache.
     */
    private static final String CACHE_DIR = "thumbs";

    /**
     * Set by Project.export just before LAUNCH_EXPORT is posted, so the handler knows which
     * project's location and file to pass to launchExportDialog.
     */
    private Project selectedProject = null;

    /**
     * Message codes for mHandler; REFRESH is 0, which is the value onResume sends with
     * sendEmptyMessage(0).
     */
    public static final int LAUNCH_EXPORT = 1;
    
    public static final int NAVIGATE_TO_FULLSCREEN = 2;

    public static final int REFRESH = 0;

    /**
     * Public key constant; no code in this class reads or writes it.
     */
    public static final String PROGRESS_KEY = "progress";
    
    /**
     * Boolean extra put on every Intent that starts DesignMain from this screen.
     */
    public static final String FROM_PM = "from_pm";
    /**
     * Preference flag for the one-time new-features dialog; it defaults to true and is set to
     * false right after the dialog is shown in onCreate.
     */
    public static final String PREF_FEATURES = "PREF_FEATURES_3";
    /**
     * Persists whether the grid (true, the default) or the pager is shown; written by the grid
     * button and read at the end of onCreate.
     */
    public static final String PREF_SHOW_PROJECT_GRID = "PREF_SHOW_PROJECT_GRID";
    
    /**
     * Default shared preferences, also handed to DesignMain.prefs; used here to carry FILE_PATH
     * and PREF_PROJECT_NAME across activity launches.
     */
    private SharedPreferences prefs;
    
    /**
     * Request codes for startActivityForResult; onActivityResult branches on them, and all except
     * RETURNING_FROM_SETTINGS and RETURNING_FROM_MAIN are acted on only for a non-zero result
     * code.
     */
    public static final int RETURNING_FROM_GALLERY = 10;
    public static final int RETURNING_FROM_CAMERA = 11;
    public static final int RETURNING_FROM_FILE_MANAGER = 12;
    public static final int RETURNING_FROM_SETTINGS = 9;
    public static final int RETURNING_FROM_MAIN = 99;
    public static final int RETURNING_FROM_WEB_SEARCH = 13;

    /**
     * Static so the static ProjectFragment can index into it by page; rebuilt in place by
     * getProjects, which clears and refills the same list object.
     */
    static List<Project> projects = new LinkedList<Project>();

    /**
     * Kept equal to projects.size() by getProjects and returned by ProjectPagerAdapter.getCount,
     * so the pager shows one page per project.
     */
    private static int pages = 0; // number of projects
    
    /**
     * Set in onCreate so code without a Context, such as RetrieveImagesTask on its worker thread,
     * can load the icon drawable.
     */
    public static Resources res;
    
    /**
     * Created on the main thread in onCreate; worker threads and dialogs post REFRESH,
     * LAUNCH_EXPORT and NAVIGATE_TO_FULLSCREEN to it so the UI work runs on the main thread.
     */
    private Handler mHandler;

    /**
     * Sets up shared static state first (strings, screen size, preferences, file and font
     * managers), then builds the project list, the thumbnail fetcher, the buttons, the pager and
     * the grid, and finally handles an incoming share and restores the grid or pager view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must be set before any menu option or RetrieveImagesTask calls res.getDrawable.
        res = getResources();
        
        // Strings.get is used by every dialog and menu below, so initialisation comes before them.
        Strings.init(this);

        ImageManager.contentResolver = this.getContentResolver();

        // Full display size in pixels; with a 1080 x 1920 screen both Camera.screen_* and
        // Camera.w/h become 1080 and 1920.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        Camera.screen_w = width;
        Camera.screen_h = height;

        // Camera.w and Camera.h start equal to the screen size; open and the export save button
        // reset them to it again before loading.
        Camera.w = width;
        Camera.h = height;
        
        // The application context is used so the preferences object is not tied to this activity
        // instance.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        DesignMain.prefs = prefs;

        // Both FileManager classes are initialised before getProjects, which lists directories
        // through FileManager.DESIGN_PROJECTS.
        FileManager.init(this);
        com.dalvetec.infinitestudio.FileManager.init(this, "Design");
        FontManager.init(getAssets());
        
        setContentView(R.layout.gallery);

        // Fills the static projects list and pages before either adapter is created, since both
        // read them.
        getProjects();
        
        // Target thumbnail edge and gap in pixels; the grid layout listener divides the grid width
        // by their sum to get the column count.
        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        mImageThumbSpacing =
            getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);

        ImageCache.ImageCacheParams cacheParams =
            new ImageCache.ImageCacheParams(this, CACHE_DIR);

        // The cache may use a quarter of the app's memory for decoded thumbnails.
        cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25%
                                                   // of app memory
        mImageFetcher = new ImageFetcher(this, mImageThumbSize);
        // Placeholder drawable shown while a thumbnail is being loaded.
        mImageFetcher.setLoadingImage(R.drawable.indent);
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
        // Cached thumbnails are cleared on each creation, so previews regenerated on disk are
        // picked up again.
        mImageFetcher.clearCache();

        // Get a new project
        final Button newButton = (Button) findViewById(R.id.new_button);
        // Each button pops in with its own start offset (300 ms here, 200 ms for duplicate and
        // export), so they appear in a short sequence.
        Animation popIn = AnimationUtils.loadAnimation(this, R.anim.pop_in);
        popIn.setStartOffset(300);
        newButton.startAnimation(popIn);
        setPressAction(newButton, 0.8f);
        
        newButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v)
            {
                // Each MenuOption carries a display name and an order number, and its onClicked
                // starts the matching flow.
                List<MenuOption> options = new LinkedList<MenuOption>();
                
                // Blank canvas: no bounds are set and a fresh numbered project directory is
                // reserved before DesignMain is started.
                options.add(new MenuOption(Strings.get(R.string.blank),0){
                    public void onClicked()
                    {
                        // use blank canvas
                        LayersManager.loadType = 3;
                        LayersManager.bounds = null;
                        Gallery.this.setProjectName(Gallery.getNewProjectName());
                        Intent i = new Intent(Gallery.this, DesignMain.class);
                        i.putExtra(FROM_PM, true);
                        startActivityForResult(i, RETURNING_FROM_MAIN);
                    }
                });
                
                // System image picker; the planned output path is saved as FILE_PATH first so
                // onActivityResult can fall back to it when the picker returns no URI.
                options.add(new MenuOption(Strings.get(R.string.gallery),1){
                    public void onClicked()
                    {
                        // make image the background
                        String extra = FileManager.getExtraPath();
                        // commit() writes synchronously, so the value is stored before the picker
                        // activity is started.
                        prefs.edit().putString("FILE_PATH", extra).commit();
                        Intent galleryIntent = new Intent();  
                        galleryIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(extra)));
                        galleryIntent.setType("image/*"); //allow for all image types  
                        // intent type to filter application based on your requirement  
                        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);  
                        startActivityForResult(galleryIntent, RETURNING_FROM_GALLERY);  
                    }
                });
                if (!DesignMain.amazon){
                // Camera capture writes to the EXTRA_OUTPUT file, so onActivityResult reads the
                // image from the stored FILE_PATH rather than from the result Intent.
                options.add(new MenuOption(Strings.get(R.string.camera),2){
                    public void onClicked()
                    {
                        // take a photo with the camera and make it the background
                        String extra = FileManager.getExtraPath();
                        prefs.edit().putString("FILE_PATH", extra).commit();
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(extra)));
                        startActivityForResult(cameraIntent, RETURNING_FROM_CAMERA);  
                    }
                });
                }
                
                // Web search tries an external search activity under a first package name, then a
                // second one, and falls back to the in-app DesignImageSearch screen when neither
                // is installed.
                options.add(new MenuOption(Strings.get(R.string.web_search),3){
                    public void onClicked()
                    {
                        //make image the background via web search
                        prefs.edit().putString("FILE_PATH", FileManager.getExtraPath()).commit();

                        // getActivityInfo throws NameNotFoundException when the component is not
                        // installed; that exception is what selects the next fallback.
                        PackageManager pm = getPackageManager();
                        ComponentName componentName = new ComponentName("com.dalvetec.inspirestream", "com.dalvetec.inspirestream.Main");
                        ActivityInfo af = null;
                        try {
                            af = pm.getActivityInfo(componentName, 0);
                        } catch (PackageManager.NameNotFoundException e) 
                        {
                         // Reached only when the first component is missing; the second package
                         // name is tried next.
                         componentName = new ComponentName("com.dalvetec.inspirestreamfree", "com.dalvetec.inspirestreamfree.Main");  
                         try 
                         {
                          af = pm.getActivityInfo(componentName, 0);
                         } 
                         catch (PackageManager.NameNotFoundException e1) 
                         {
                            // Neither external component exists, so the built-in search is
                            // started; af stays null, so neither external launch below runs.
                            prefs.edit().putString("FILE_PATH", FileManager.getExtraPath()).commit();
                            Intent imageSearchIntent = new Intent(Gallery.this, DesignImageSearch.class);
                            startActivityForResult(imageSearchIntent, RETURNING_FROM_WEB_SEARCH);
                         }
                         
                         // Second component found: the external activity gets the icon, the target
                         // directory, a date-time file name and JPEG as file type, and FILE_PATH
                         // is set to directory plus file name so onActivityResult can load the
                         // saved image.
                         Intent inspireIntent = new Intent("android.intent.action.MAIN", null);  
                         if (af != null) 
                         {
                             inspireIntent.putExtra("icon", ((BitmapDrawable) res.getDrawable(R.drawable.icon)).getBitmap());
                             String directory = FileManager.getExtraDirectory();
                             inspireIntent.putExtra("file_dir", directory);
                             String filename = FileManager.getDateTimeString();
                             inspireIntent.putExtra("search_request", "");
                             inspireIntent.putExtra("file_name", filename);
                             inspireIntent.putExtra("file_type", Bitmap.CompressFormat.JPEG.name());
                             prefs.edit().putString("FILE_PATH", directory + File.separator + filename).commit();
                             inspireIntent.putExtra("android.intent.extra.TEXT", "search");
                             
                             inspireIntent.setComponent(componentName);
                             inspireIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);  
                             startActivityForResult(inspireIntent, RETURNING_FROM_WEB_SEARCH);  
                             // Returns so the shared launch code after the catch block does not
                             // run a second time.
                             return;
                         }
                         
                        } 
                        
                        // Reached when the first component was found (af set and no exception), or
                        // after the built-in search fallback, where af is null and nothing is
                        // launched here.
                        Intent inspireIntent = new Intent("android.intent.action.MAIN", null);  
                        if (af != null) 
                        {
                            inspireIntent.putExtra("icon", ((BitmapDrawable) res.getDrawable(R.drawable.icon)).getBitmap());
                            String directory = FileManager.getExtraDirectory();
                            inspireIntent.putExtra("file_dir", directory);
                            String filename = FileManager.getDateTimeString();
                            inspireIntent.putExtra("search_request", "");
                            inspireIntent.putExtra("file_name", filename);
                            inspireIntent.putExtra("file_type", Bitmap.CompressFormat.JPEG.name());
                            prefs.edit().putString("FILE_PATH", directory + File.separator + filename).commit();
                            inspireIntent.putExtra("android.intent.extra.TEXT", "search");
                            
                            inspireIntent.setComponent(componentName);
                            inspireIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);  
                            startActivityForResult(inspireIntent, RETURNING_FROM_WEB_SEARCH);  
                        }
                    }
                });
                
                // Opens any file through the system file chooser; onActivityResult then dispatches
                // on the file suffix (png, jpg, jpeg or svg).
                options.add(new MenuOption(Strings.get(R.string.import_file),4){
                    public void onClicked()
                    {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("file/*");
                        startActivityForResult(intent, RETURNING_FROM_FILE_MANAGER);
                    }
                });
                

                // Sorts by MenuOption's own ordering; itemNames is filled after sorting, so the
                // dialog index maps straight to options.get(item).
                Collections.sort(options);
                String[] itemNames = new String[options.size()];
                for (int i=0;i<itemNames.length;i++)
                {
                    itemNames[i] = options.get(i).name;
                }
                
                // A plain list dialog; choosing an entry runs that option's onClicked.
                AlertDialog.Builder builder = new AlertDialog.Builder(Gallery.this);
                builder.setTitle(Strings.get(R.string.options));
                builder.setItems(itemNames, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int item)
                    {
                        options.get(item).onClicked();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                
                
            }});


        // Duplicate a project
        duplicateButton = (Button) findViewById(R.id.duplicate_button);
        // Duplicate, export and delete act on the project shown in the pager; getSelectedProject
        // returns null when the list is empty, so they do nothing then.
        Animation popInDuplicate = AnimationUtils.loadAnimation(this, R.anim.pop_in);
        popInDuplicate.setStartOffset(200);
        duplicateButton.startAnimation(popInDuplicate);
        duplicateButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v)
            {
                Project project = getSelectedProject();
                if (project != null) {
                    project.duplicate();
                }
            }
        });
        setPressAction(duplicateButton, 0.8f);
        
        // Export loads the project on a worker thread before the export dialog is shown; see
        // Project.export.
        exportButton = (Button) findViewById(R.id.export_button);
        Animation popInExport = AnimationUtils.loadAnimation(this, R.anim.pop_in);
        popInExport.setStartOffset(200);
        exportButton.startAnimation(popInExport);
        exportButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v)
            {
            	Project project = getSelectedProject();
                if (project != null) {
                    project.export();
                }
            }
        });
        setPressAction(exportButton, 0.8f);
        
        // Delete asks for confirmation first; see Project.delete.
        deleteButton = (Button) findViewById(R.id.delete_button);
        Animation popInDelete = AnimationUtils.loadAnimation(this, R.anim.pop_in);
        popInDelete.setStartOffset(300);
        deleteButton.startAnimation(popInDelete);
        deleteButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v)
            {
            	Project project = getSelectedProject();
                if (project != null) {
                    project.delete();
                }
            }
        });
        setPressAction(deleteButton, 0.8f);

		// Runs RetrieveImagesTask, which opens an external viewer if one is installed or the
		// in-app online gallery otherwise.
		final Button onlineButton = (Button) findViewById(R.id.online_btn);
		onlineButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				new RetrieveImagesTask().execute();
			}});
		setPressAction(onlineButton, 0.8f);

        // The result of this lookup is not kept.
        findViewById(R.id.gallery_options);

        // The pager adapter is created with the support FragmentManager; it reads the static pages
        // count and builds one ProjectFragment per page.
        projectPagerAdapter = new ProjectPagerAdapter(getSupportFragmentManager());

        projectPager = (ViewPager) findViewById(R.id.project_pager);
        projectPager.setAdapter(projectPagerAdapter);

        // GridAdapter holds a reference to the static projects list itself, so a clear and refill
        // in getProjects shows through it once the adapter is notified or replaced.
        gridAdapter = new GridAdapter(Gallery.this, projects);
        grid = (GridView) findViewById(R.id.grid);
        grid.setAdapter(gridAdapter);
        // Tapping a grid cell opens the option list for that project; position matches the index
        // in projects.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
            {
                projects.get(position).options();
            }
        });
        // Pausing the fetcher during a fling keeps scrolling smooth; any other scroll state
        // resumes loading.
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Pause fetcher to ensure smoother scrolling when flinging
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    mImageFetcher.setPauseWork(true);
                } else {
                    mImageFetcher.setPauseWork(false);
                }
            }

			@Override
			public void onScroll(AbsListView absListView,
					int firstVisibleItem,
					int visibleItemCount,
					int totalItemCount) {}
        });
        
        // This listener is used to get the final width of the GridView and then calculate the
        // number of columns and the width of each column. The column width is used to set the height
        // of each view so we get nice square thumbnails.
        grid.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    // Runs on each global layout, but only until a column count has been set; once
                    // getNumColumns is non-zero the block is skipped. For a 1080 px wide grid with
                    // 100 px thumbnails and 8 px spacing, 1080 / 108 gives 10 columns and a column
                    // width of 1080 / 10 - 8 = 100 px, which becomes the cell height so cells are
                    // square.
                    @Override
                    public void onGlobalLayout() {
                        if (gridAdapter.getNumColumns() == 0) {
                            // Integer division happens first, so the division by 1f and Math.floor
                            // do not change the result.
                            final int numColumns = (int) Math.floor(
                                    grid.getWidth() / (mImageThumbSize + mImageThumbSpacing)/1f);
                            // A zero width during an early layout pass gives zero columns; nothing
                            // is set then and the listener tries again on the next layout.
                            if (numColumns > 0) {
                                final int columnWidth =
                                        (grid.getWidth() / numColumns) - mImageThumbSpacing;
                                gridAdapter.setNumColumns(numColumns);
                                gridAdapter.setItemHeight(columnWidth);
                            }
                        }
                    }
                });
        
        // Toggles between grid and pager and stores the choice, so the next onCreate restores the
        // same view.
        gridButton = (Button) findViewById(R.id.grid_btn);
        gridButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v)
            {
                if (grid.getVisibility() == View.VISIBLE) {
                    hideGrid();
                    prefs.edit().putBoolean(PREF_SHOW_PROJECT_GRID, false).commit();
                }
                else {
                    showGrid();
                    prefs.edit().putBoolean(PREF_SHOW_PROJECT_GRID, true).commit();
                }
            }
        });
        setPressAction(gridButton, 0.8f);
        
        projectPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int childIndex) {
            }
        });

        // Starts the pager on the first project, which is the most recently modified one after
        // getProjects sorts the list.
        projectPager.setCurrentItem(0);
        
        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        fadeIn.setStartOffset(100);
        projectPager.startAnimation(fadeIn);
        
        // Runs on the main thread; worker threads and dialogs send it REFRESH, LAUNCH_EXPORT and
        // NAVIGATE_TO_FULLSCREEN.
        mHandler = new Handler() {
            private ProgressDialog progressBar;

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                
                // Rereads the project directories and replaces both adapters, since both counts
                // may have changed; the previous page is restored if it still exists.
                case REFRESH:
                    int page = projectPager.getCurrentItem();
                    getProjects();
                    gridAdapter = new GridAdapter(Gallery.this, projects);
                    grid.setAdapter(gridAdapter);
                    projectPagerAdapter =
                            new ProjectPagerAdapter(getSupportFragmentManager());
                    projectPager.setAdapter(projectPagerAdapter);
                    // After a deletion the old page can be past the end: with 5 projects on page
                    // 4, deleting one leaves pages = 4, so 4 < 4 fails and page 3 is shown.
                    if (page < pages){
                        projectPager.setCurrentItem(page);
                    } else {
                        page--;
                        projectPager.setCurrentItem(page);
                    }
                    break;
                    
                case LAUNCH_EXPORT:
                    
                    // selectedProject is set by Project.export right before it sends this message.
                    if (selectedProject != null) launchExportDialog(selectedProject.loc,selectedProject.file);
                    
                    
                    break;
                    
                // Fades the grid out and switches to the pager, so the selected project is shown
                // full size.
                case NAVIGATE_TO_FULLSCREEN:
                    Animation fadeOut = AnimationUtils.loadAnimation(Gallery.this, R.anim.fade_out_long);
                    fadeOut.setDuration(400);
                    grid.startAnimation(fadeOut);
                    hideGrid();
                    break;
                }
                    
            }
        };
        
        // Shown only on the first start: the flag defaults to true and is committed as false right
        // after the dialog is shown.
        if (prefs.getBoolean(PREF_FEATURES, true)){
            new DesignNewFeaturesDialog().show(this);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(PREF_FEATURES, false);
            edit.commit();
        }
        
        // Tool settings are copied into static fields before any project is opened; handleShareIn
        // may start DesignMain right away.
        updateFromPreferences();
        handleShareIn();
        
        // The grid is the default view; the stored flag is false only after the user has switched
        // to the pager.
        if (prefs.getBoolean(PREF_SHOW_PROJECT_GRID, true)){
            showGrid();
        } else {
            hideGrid();
        }
        
    }
    
    /**
     * Grid mode hides the pager and its per-project buttons; the grid button then gets the pager
     * icon to offer the switch back.
     */
    private void showGrid()
    {
        projectPager.setVisibility(View.GONE);
        duplicateButton.setVisibility(View.GONE);
        exportButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        grid.setVisibility(View.VISIBLE);
        gridButton.setBackgroundResource(R.drawable.pager_button);
    }
    
    /**
     * Pager mode is the mirror of showGrid: per-project buttons visible, grid gone, grid icon on
     * the toggle.
     */
    private void hideGrid()
    {
        projectPager.setVisibility(View.VISIBLE);
        duplicateButton.setVisibility(View.VISIBLE);
        exportButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        grid.setVisibility(View.GONE);
        gridButton.setBackgroundResource(R.drawable.grid_button);
    }
    
    ViewPager projectPager;
    ProjectPagerAdapter projectPagerAdapter;
    private GridAdapter gridAdapter;
    private GridView grid;
    private Button exportButton;
    private Button duplicateButton;
    /**
     * Export size in pixels along the longer side; set when the export dialog opens, changed by
     * its seek bar and copied to StitchingService.size on save.
     */
    private int size;
    private Button deleteButton;
    private ImageFetcher mImageFetcher;
    private int mImageThumbSize;
    private int mImageThumbSpacing;
    private Button gridButton;
    protected float downMag;
    
    /**
     * Copies stored tool preferences into static fields of the drawing tools; runs in onCreate and
     * again when the settings screen returns. Each default applies when the key is absent, e.g. a
     * lazy-finger radius of 10 and an align snap distance of 10.
     */
    private void updateFromPreferences()
    {
		// Strings is initialised again so a language change made in settings takes effect.
		Strings.init(this);

		ColorPickerManager.type = prefs.getInt("PREF_COLOR_PICKER_TYPE", 2);
		
        GuideLines.snap = prefs.getBoolean("PREF_SNAP_ON", true);
        
        FatFinger.active = prefs.getBoolean("PREF_FAT_ACTIVE", false);
        FatFinger.fatMag = prefs.getInt("PREF_FAT_MAG", 50);
        FatFinger.angleOffset = prefs.getInt("PREF_FAT_ANGLE", 0);

        LazyFinger.active = prefs.getBoolean("PREF_LAZY_ACTIVE", false);
        LazyFinger.radius = prefs.getInt("PREF_LAZY_MAG", 10);
        
        TangentGuide.active = prefs.getBoolean("PREF_TANGENT_ACTIVE", false);
        
        Hand.allowRotate = prefs.getBoolean("PREF_ROTATE_CANVAS", false);
        
        Shape.align = prefs.getBoolean("PREF_ALIGN_ON", true);
        Shape.snapDist = prefs.getInt("PREF_ALIGN_DISTANCE", 10);
        Shape.skewable = prefs.getBoolean("PREF_SKEWABLE", true);
        Shape.snapRotate = prefs.getBoolean("PREF_SNAP_ROTATE", true);
    }
    
    /**
     * Handles an ACTION_SEND Intent that carries an image stream: the stream URI is resolved to a
     * file path, a new project is reserved and DesignMain starts with that image. Intents without
     * extras or with only EXTRA_TEXT are ignored.
     */
    private void handleShareIn()
    {
        Intent shareIntent = getIntent();
        //if stream available
        Bundle bundle = shareIntent.getExtras();
        shareIntent.getAction();
        
        // A launch from the home screen has no extras, so nothing happens then.
        if (bundle != null && !bundle.isEmpty())
        {
            
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            String iAction = intent.getAction();
            
            if (Intent.ACTION_SEND.equals(iAction))
            {
                if (extras.containsKey(Intent.EXTRA_STREAM)) {
                    // Get image intent stuff
                    try{
                        // The outer try catches any exception from the whole share flow, including
                        // starting DesignMain, and drops it silently.
                        Uri extraStream = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
                        String image = null;
                        try{
                            // A content URI is resolved through the MediaStore DATA column; a file
                            // URI gives its path directly; any other scheme leaves filePath null.
                            Uri selectedImage = (Uri) bundle.getParcelable(Intent.EXTRA_STREAM);
                            String[] filePathColumn = { MediaStore.Images.Media.DATA };
                            
                            String filePath = null;
                            String scheme = selectedImage.getScheme();


                            if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                                Cursor cursor = this.getContentResolver().query(selectedImage,
                                        filePathColumn, null, null, null);
                                cursor.moveToFirst();
                                int index = cursor.getColumnIndex(filePathColumn[0]);
                                filePath = cursor.getString(index);
                                cursor.close();
                            } else if (scheme.equals(ContentResolver.SCHEME_FILE)) {
                                filePath = selectedImage.getPath();
                            }
                            image = filePath;
                        } catch (Exception e){
                            // A failed lookup gives a null path; the project is still created, and
                            // createBoundsFromImage then falls back to the screen size if no width
                            // or height can be read.
                            image = null;
                        }
                        // The same fields are set as in onActivityResult's image branches:
                        // loadType 2 together with ImageManager.imageUri and LayersManager.bounds.
                        LayersManager.loadType = 2;
                        ImageManager.imageUri = image;
                        createBoundsFromImage(image);
                        
                        // Reserves a new numbered project directory and stores its name as
                        // PREF_PROJECT_NAME, which onActivityResult reads when DesignMain returns.
                        this.setProjectName(Gallery.getNewProjectName());
                        Intent i = new Intent(this, DesignMain.class);
                        i.putExtra(FROM_PM, true);
                        startActivityForResult(i, RETURNING_FROM_MAIN);
                    } catch (Exception e) {
                    }
                } else if (extras.containsKey(Intent.EXTRA_TEXT)) {
                }
            }
        }
    }
    
    public void launchNewDialog()
    {
        
    }
    
    /**
     * Relies on the pager order matching the order of the projects list, which holds because the
     * pager builds its fragments from that same list.
     */
    protected Project getSelectedProject() 
    {
    	if (projects.isEmpty()) return null;
        return projects.get(projectPager.getCurrentItem());
    }
    
    /**
     * Keeps the view visible for two seconds, then fades it from opaque to transparent over 500 ms
     * and sets it to GONE when the animation ends.
     */
    private void fadeOut(final View v)
    {
        final Animation fadeOut = new AlphaAnimation(1, 0);  // fade out from opaque to transparent
        fadeOut.setDuration(500);
        fadeOut.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                v.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {}

            @Override
            public void onAnimationEnd(Animation animation)
            {
                v.setVisibility(View.GONE);
            }
        });
        v.postDelayed(new Runnable(){
            public void run()
            {
                v.startAnimation(fadeOut);
            }
        }, 2000);
    }
    
    /**
     * Rebuilds the static projects list from the project directories: each directory adds a
     * DESIGN_2 entry if it has project.design2 and a DESIGN entry for its first .design file, so a
     * directory holding both yields two entries. The list is then sorted newest first and pages is
     * updated.
     */
    private void getProjects() 
    {
        // clear the stuff before repopulating
        projects.clear();
        // The directory names are copied into a separate list before the loop.
        List<String> projectDirs = new LinkedList<String>();
        List<String> newDirs = FileManager.getDirectories(FileManager.DESIGN_PROJECTS);
        for (String a : newDirs) {
            projectDirs.add(a);
        }
        for (String projectDir : projectDirs) { //for dirs within design_projects here.
            String fileName = "project.design2";
           
            // The new text format uses the fixed name project.design2 inside each project
            // directory.
            if (FileManager.fileExists(FileManager.DESIGN_PROJECTS + File.separator + projectDir, fileName)) 
            {
                Project designProject = new Project(projectDir,fileName,Project.DESIGN_2);
                projects.add(designProject);
            }
            
            
            // Listing is not recursive (false); null entries are skipped.
            String[] files = FileManager.getEntries(FileManager.DESIGN_PROJECTS + File.separator + projectDir, false);
            
            for (String file : files)
            {
                if (file != null && file.endsWith(".design")) 
                {
                    Project project = new Project(projectDir, file,Project.DESIGN);
                    projects.add(project);
                    break; // only the first .design file of a directory is listed
                }
            }
        }
        // Sorts by the project file's last-modified time, newest first: a file saved at time 200
        // comes before one saved at 100. An exception during sorting is ignored and leaves the
        // list order as it stands.
        try{
            Collections.sort(projects, new Comparator<Project>(){
                public int compare(Project a, Project b) {
                    File file1 = new File(FileManager.getFilePath(FileManager.DESIGN_PROJECTS + File.separator + a.loc,
                            a.file));
                    File file2 = new File(FileManager.getFilePath(FileManager.DESIGN_PROJECTS + File.separator + b.loc,
                            b.file));
                    return Long.compare(file2.lastModified(), file1.lastModified());
                }
            });
        } catch (Exception e){
            
        }
        // Must be updated after every rebuild, since ProjectPagerAdapter.getCount returns it.
        pages = projects.size();
    }

    /**
     * Dispatches on the request code: settings reload the tool preferences, the editor's return
     * either finishes the gallery or drops the stale thumbnail, and the image sources start a new
     * project from the returned image. The image branches need a non-zero result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) 
    { 
        super.onActivityResult(requestCode, resultCode, data); 
        // Returning from settings: the tool preferences may have changed.
        if (requestCode == RETURNING_FROM_SETTINGS) 
        { 
            this.updateFromPreferences();
        }
        else if (requestCode == RETURNING_FROM_MAIN)
        {
            // A result code of 0 from DesignMain closes the gallery as well.
            if (resultCode == 0)
            {
                finish();
            } else {
                if (projectPager != null)
                {
                    //refresh project at 0 position
                    String projectName = prefs.getString("PREF_PROJECT_NAME", null);
                    // PREF_PROJECT_NAME names the project last opened or created; its cached
                    // thumbnail is purged so the grid shows the edited drawing.
                    if (projectName != null){
                        // drop the cached thumbnail of the edited project
                        mImageFetcher.purge(
                                FileManager.getFilePath(FileManager.DESIGN_PROJECTS + File.separator + projectName, "preview_thumb"));
                        
                    }
                    // Jumps to the first page, where the newest project sits after the next
                    // refresh.
                    projectPager.setCurrentItem(0);
                }
            }
        } else if (resultCode != 0) {
            // Gallery pick: the returned URI is resolved to a file path; if the picker gave none,
            // the file planned at FILE_PATH is used instead.
            if (requestCode == RETURNING_FROM_GALLERY) 
            {
                // launch the drawing program
                String f = prefs.getString("FILE_PATH", null);
                // FILE_PATH was committed when the gallery option was chosen, so it is present
                // here.
                File temp = new File(f);
                Uri targetUri = data.getData(); 
                File file = null;
                if (targetUri == null || targetUri.toString().length() == 0) {
                    targetUri = Uri.fromFile(temp);
                    file = temp;
                } else {
                    // getPath reads the MediaStore DATA column, or uses the URI's own path when
                    // the query returns no cursor.
                    String selectedImagePath = getPath(targetUri);
                    file = new File(selectedImagePath);
                }
                // loadType 2 with ImageManager.imageUri and LayersManager.bounds is the
                // combination set for every image-based new project in this class.
                LayersManager.loadType = 2;
                ImageManager.imageUri = file.getPath();
                createBoundsFromImage(ImageManager.imageUri);
                this.setProjectName(Gallery.getNewProjectName());
                Intent i = new Intent(this, DesignMain.class);
                i.putExtra(FROM_PM, true);
                startActivityForResult(i, RETURNING_FROM_MAIN);
            }
            else if (requestCode == RETURNING_FROM_CAMERA) 
            {
                // launch the drawing program
                String f = prefs.getString("FILE_PATH", null);
                // Camera and web search write the image themselves to the path stored in
                // FILE_PATH, so that path is loaded here; a missing preference does nothing.
                if (f != null){
                    LayersManager.loadType = 2;
                    ImageManager.imageUri = f;
                    createBoundsFromImage(f);
                    this.setProjectName(Gallery.getNewProjectName());
                    Intent i = new Intent(this, DesignMain.class);
                    i.putExtra(FROM_PM, true);
                    startActivityForResult(i, RETURNING_FROM_MAIN);
                }
            } else if (requestCode == RETURNING_FROM_WEB_SEARCH) {
                // launch the drawing program
                String f = prefs.getString("FILE_PATH", null);
                if (f != null)
                {
                    LayersManager.loadType = 2;
                    ImageManager.imageUri = f;
                    createBoundsFromImage(f);
                    this.setProjectName(Gallery.getNewProjectName());
                    Intent i = new Intent(this, DesignMain.class);
                    i.putExtra(FROM_PM, true);
                    startActivityForResult(i, RETURNING_FROM_MAIN);
                }
            } else if (requestCode == RETURNING_FROM_FILE_MANAGER) {
                Uri targetUri = data.getData(); 
                // getPath may return the MediaStore path or, without a cursor, the URI's own path.
                String f = getPath(targetUri);
                if (f != null)
                {
                    
                    // The suffix is the text after the last dot: "/sdcard/a.b/photo.png" gives
                    // "png". Comparisons are case-sensitive, so "photo.JPG" lands in the
                    // unsupported branch.
                    String[] parts = f.split("\\.");
                    String suffix = parts[parts.length-1];
                    Debugger.print("suffix = " + suffix);
                    // Raster files are handled like gallery images: bounds from the image size and
                    // loadType 2.
                    if (suffix.compareTo("png") == 0 || suffix.compareTo("jpg") == 0 || suffix.compareTo("jpeg") == 0)
                    {//import image
                        ImageManager.imageUri = f;
                        createBoundsFromImage(f);
                        LayersManager.loadType = 2;
                        this.setProjectName(Gallery.getNewProjectName());
                        Intent i = new Intent(Gallery.this, DesignMain.class);
                        i.putExtra(FROM_PM, true);
                        startActivityForResult(i, RETURNING_FROM_MAIN);
                    } else if (suffix.compareTo("svg") == 0) {//import svg
                        // The stream is closed in the finally even when parsing fails; a parse
                        // error shows a toast and no project is started.
                        try{
                            InputStream is = new FileInputStream(f);
                            SVG svg;
                            try {
                                svg = SVGParser.getSVGFromInputStream(is);
                            } finally {
                                is.close();
                            }
                            // SVG import: the parsed SVG goes to LayersManager with loadType 6 and
                            // no bounds, so DesignMain builds the project from the SVG.
                            LayersManager.svg = svg;
                            LayersManager.loadType = 6;
                            LayersManager.bounds = null;
                            this.setProjectName(Gallery.getNewProjectName());
                            Intent i = new Intent(Gallery.this, DesignMain.class);
                            i.putExtra(FROM_PM, true);
                            startActivityForResult(i, RETURNING_FROM_MAIN);
                        } catch (Exception e){
                            e.printStackTrace();
                            Toast.makeText(this, "There was a problem parsing the file.", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Any other suffix is rejected with a toast; no project directory is
                        // reserved in that case.
                        Toast.makeText(this, "Unsupported file format", Toast.LENGTH_LONG).show();
                    }
                }
                
            }
            
        }
    }
    
    /**
     * Sets LayersManager.imageW/imageH to the image's pixel size and LayersManager.bounds to a
     * rectangle of that size centred on the screen. With a 1080 x 1920 screen and an 800 x 600
     * image, bounds become (140, 660, 940, 1260).
     */
    private void createBoundsFromImage(String path)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the header, so no pixel memory is allocated for a large
        // image.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        LayersManager.imageW = options.outWidth;
        LayersManager.imageH = options.outHeight;
        // An unreadable or missing file leaves outWidth/outHeight at 0 or below; the screen size
        // is used instead.
        if (LayersManager.imageW <= 0 || LayersManager.imageH <= 0) {
            LayersManager.imageW = Camera.screen_w;
            LayersManager.imageH = Camera.screen_h;
        }
        // Integer halves: an odd width of 801 gives 400 on each side, so the rectangle is 800
        // wide.
        Rect bounds = new Rect(Camera.screen_w/2 - LayersManager.imageW/2,
                Camera.screen_h/2 - LayersManager.imageH/2,
                Camera.screen_w/2 + LayersManager.imageW/2,
                Camera.screen_h/2 + LayersManager.imageH/2);
        LayersManager.bounds = bounds;
    }
    
    /**
     * Builds the export dialog for an already loaded project: name field, format spinner, size
     * seek bar and keep-background toggle. Save copies the choices into StitchingService statics
     * and either starts StitchingService or, for the PSD entry, runs CreatePSDTask after a
     * confirmation.
     */
    private void launchExportDialog(final String projectName, final String fileName)
    {
        //invoke export
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        
        // The default export size is the longer side of the project bounds, or of the camera view
        // when the project has no bounds.
        if (LayersManager.bounds != null) {
            size = Math.max(LayersManager.imageW, LayersManager.imageH);
        } else {
            size = Math.max(Camera.w, Camera.h);
        }

        // The dialog content comes from the export layout; the rows are looked up so the format
        // spinner can show or hide them.
        final TableLayout exportView = (TableLayout) getLayoutInflater().inflate(R.layout.export, null);
        final EditText nameEdit = (EditText) exportView.findViewById(R.id.edit_name);
        // Proposes the first free untitled name without its suffix.
        nameEdit.setText(getNewImageName((".png"),false));

        final TableRow backRow = (TableRow) exportView.findViewById(R.id.back_row);
        final TableRow sizeTextRow = (TableRow) exportView.findViewById(R.id.size_text_row);
        final TableRow sizeSeekRow = (TableRow) exportView.findViewById(R.id.size_seek_row);

        final ToggleButton backToggle = (ToggleButton) exportView.findViewById(R.id.back_toggle);

        int imageW = Camera.w;
        int imageH = Camera.h;

        if (LayersManager.bounds != null) {
            size = Math.max(LayersManager.imageW, LayersManager.imageH);
        } else {
            size = Math.max(imageW, imageH);
        }
        final TextView sizeSeekVal = (TextView) exportView.findViewById(R.id.size_seek_value);
        SeekBar sizeSeek = (SeekBar) exportView.findViewById(R.id.size_seek);
        // Progress 0..9990 maps to size 10..10000 through size = 10 + progress.
        sizeSeek.setMax(999 * 10);
        // Shows the export size as width x height, keeping the project's aspect ratio; the longer
        // side takes the slider size and UsefulMethods.getAdjustedValue gives the other side.
        sizeSeek
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // how far the seekbar value was from min
                    int mProgress = 0;

                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) 
                    {
                        mProgress = progress;
                        // Slider position 990 gives size 1000 px on the longer side.
                        size = 10 + mProgress;
                        // With bounds the image dimensions give the aspect ratio; without them the
                        // screen dimensions do.
                        if (LayersManager.bounds != null) {
                            if (LayersManager.imageW > LayersManager.imageH) {
                                sizeSeekVal.setText(size + " x " + UsefulMethods.getAdjustedValue(LayersManager.imageW,size,LayersManager.imageH));
                            } else {
                                sizeSeekVal.setText(UsefulMethods.getAdjustedValue(LayersManager.imageH,size,LayersManager.imageW) + " x " + size);
                            }
                        } else {
                            if (Camera.screen_w > Camera.screen_h) {
                                sizeSeekVal.setText(size + " x " + UsefulMethods.getAdjustedValue(Camera.screen_w,size,Camera.screen_h));
                            } else {
                                sizeSeekVal.setText(UsefulMethods.getAdjustedValue(Camera.screen_h,size,Camera.screen_w) + " x " + size);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {}
                });

        // Sets the slider to the default size and, through the listener, fills in the size label;
        // a size of 1920 sets progress 1910.
        sizeSeek.setProgress(size - 10);

        final Spinner typeSpinner = (Spinner) exportView.findViewById(R.id.type_spinner);
        
        // The format list comes from the image_save_types array; the spinner position becomes
        // StitchingService.imageType.
        ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter
                .createFromResource(this, R.array.image_save_types,
                        android.R.layout.simple_spinner_item);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(typeAdapter);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v,
                    int position, long row) {
                // The chosen position is stored at once, so the suffix used for the name below
                // already matches it.
                StitchingService.imageType = position;
                // While DesignMain.lock is set, any choice other than position 1 shows FullDialog
                // and the spinner moves back to position 1.
                if (DesignMain.lock && StitchingService.imageType != 1) {
                    FullDialog.show(Gallery.this);
                    typeSpinner.setSelection(1);
                }
                // Only a name still starting with "Untitled" is replaced with the next free name
                // for the new suffix, so a name the user typed is kept.
                if (nameEdit.getText().toString().startsWith("Untitled")) {
                    nameEdit.setText(getNewImageName(StitchingService
                            .getSuffix(), false));
                }
                // Position 0 needs size and background options; position 3 (the PSD branch on
                // save) keeps only the background toggle; every other position hides all three
                // rows.
                if (position == 0) 
                {
                    sizeTextRow.setVisibility(View.VISIBLE);
                    sizeSeekRow.setVisibility(View.VISIBLE);
                    backRow.setVisibility(View.VISIBLE);
                }
                else if (position == 3) 
                { 
                    // if PSD save layers and background seperately 
                    sizeTextRow.setVisibility(View.GONE);
                    sizeSeekRow.setVisibility(View.GONE);
                    backRow.setVisibility(View.VISIBLE);
                } 
                else 
                {
                    sizeTextRow.setVisibility(View.GONE);
                    sizeSeekRow.setVisibility(View.GONE);
                    backRow.setVisibility(View.GONE);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) 
            {

            }
        });
        // Selecting position 0 runs the listener once, so the rows and imageType start in a
        // consistent state.
        typeSpinner.setSelection(0);

        dialogBuilder.setView(exportView);

        // Copies the dialog choices into StitchingService and resets the shared drawing state
        // before saving starts; all of these assignments must happen before startService or
        // CreatePSDTask reads them.
        dialogBuilder.setPositiveButton(Strings.get(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Container.handler is pointed at this activity's handler so StitchingService can
                // post messages back to this screen.
                String name = nameEdit.getText().toString();

                // Starts StitchingService
                Container.handler = mHandler;
                StitchingService.progressContext = Gallery.this;
                // StitchingService.setName turns the typed name into the save name.
                StitchingService.saveName = StitchingService.setName(name);
                StitchingService.keepBack = backToggle.isChecked();
                StitchingService.size = size;

                // The camera view size is reset to the screen size before LayersManager.init, as
                // Project.open does.
                Camera.w = Camera.screen_w;
                Camera.h = Camera.screen_h;

                // LayersManager is initialised with the background colour read from the project
                // file (MainView.background).
                LayersManager.init(Gallery.this, MainView.background);
                
                DesignMain.projectName = projectName;
                DesignMain.fileName = fileName;
                
                PaintManager.init(Gallery.this);

                // loadType 0 is set before the export runs.
                LayersManager.loadType = 0;
                
                // Position 3 builds the PSD through CreatePSDTask after the user confirms; the
                // other formats are rendered by StitchingService.
                if (StitchingService.imageType == 3) {// if PSD use server
                    AlertDialog.Builder alert = new AlertDialog.Builder(Gallery.this);
                    alert.setMessage(Strings.get(R.string.psd_prompt));

                    alert.setPositiveButton(Strings.get(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    new CreatePSDTask().execute();
                                }
                            });

                    alert.setNegativeButton(Strings.get(R.string.no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    // Canceled.
                                    dialog.dismiss();
                                }
                            });
                    alert.show();
                } else {
                    startService(new Intent(Gallery.this, StitchingService.class));
                }

                // Switches the gallery to the pager view while the export runs.
                mHandler.sendEmptyMessage(NAVIGATE_TO_FULLSCREEN);

                dialog.dismiss();
            }
        });

        dialogBuilder.setNegativeButton(Strings.get(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                dialog.dismiss();
            }
        });

        dialogBuilder.setCancelable(true);
        dialogBuilder.show();
    }
    
    /**
     * Returns the first free name of the form untitled, untitled1, untitled2 and so on, using the
     * untitled string resource, by checking FileManager's "SVG" folder for name + suffix.
     * returnSuffix selects whether the suffix is part of the result.
     */
    private CharSequence getNewImageName(String suffix, boolean returnSuffix)
    {
        boolean done = false;
        int i = 0;
        // The loop ends only through the return inside it, once a free name is found.
        while (!done) {
            String name = Strings.get(R.string.untitled) + (i == 0 ? "" : i);
            String filename = (name + suffix);
            if (suffix.compareTo(".svg") == 0){
            }
            if (!FileManager.fileExists("SVG",filename)) {
                return returnSuffix ? filename : name;
            }
            i++;
        }
        return "";
    }
    
    /**
     * Gives a view a press effect: it shrinks to scaleTo around its centre on touch-down and
     * springs back with an overshoot on release, cancel or a touch outside.
     */
    public static void setPressAction(View view, float scaleTo)
    {
        // Deceleration smooths the shrink; an overshoot tension of 4 makes the release bounce past
        // full size before settling.
        DecelerateInterpolator decelerator = new DecelerateInterpolator();
        OvershootInterpolator overshooter = new OvershootInterpolator(4);
        
        final ScaleAnimation scaleIn = new ScaleAnimation(1, scaleTo, 1, scaleTo,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        scaleIn.setInterpolator(decelerator);
        // fillAfter keeps the view shrunk until the release animation starts.
        scaleIn.setFillAfter(true);
        scaleIn.setDuration(100);
        
        final ScaleAnimation scaleOut = new ScaleAnimation(scaleTo, 1, scaleTo, 1,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        scaleOut.setInterpolator(overshooter);
        // fillBefore applies the shrunk scale at once, so the release starts from scaleTo with no
        // jump.
        scaleOut.setFillBefore(true);
        scaleOut.setDuration(100);
        
        // Replaces any earlier touch listener on the view.
        view.setOnTouchListener(new View.OnTouchListener(){

            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    view.startAnimation(scaleIn);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    view.startAnimation(scaleOut);
                }
                // Returning false leaves the event unconsumed, so click listeners on the same view
                // still fire.
                return false;
            }});
    }

    /**
     * Reserves the lowest unused numeric project directory: with "0" and "1" present it creates
     * "2" and returns "2". The directory is created at once, so two calls in a row return
     * different names.
     */
    public static String getNewProjectName()
    {
        boolean done = false;
        int i = 0;
        // The loop ends only through the return inside it.
        while (!done) {
            String filename = i + "";
            if (!FileManager.fileExists(FileManager.DESIGN_PROJECTS,filename)) {
                FileManager.createDirectory(FileManager.DESIGN_PROJECTS,filename);
                return filename;
            }
            i++;
        }
        return "";
    }
    
    /**
     * Resolves a content URI to a file path through the MediaStore DATA column; without a cursor
     * the URI's own path is returned, which fits file URIs.
     */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        // managedQuery ties the cursor to this activity's lifecycle, so it is not closed here.
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
        return uri.getPath();
    }
    
    /**
     * PREF_PROJECT_NAME is read back in onActivityResult to purge the thumbnail of the project
     * just edited.
     */
    private void setProjectName(String projectName){
        prefs.edit().putString("PREF_PROJECT_NAME", projectName).commit();
    }
    
    /**
     * Each return to the gallery, including the first start, sends REFRESH (0), so projects added
     * or changed in the editor appear.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (mHandler != null) mHandler.sendEmptyMessage(0);
    }
    
    /**
     * Reads the old binary .design format into the static Camera, MainView, LayersManager,
     * GridView and SwatchManager state. Fields are 4-byte big-endian values (ByteBuffer's default
     * order) read one byte at a time; the 4-byte version decides which optional blocks follow. An
     * early end of stream returns at once and leaves the fields read so far in place.
     */
    public void loadProject(String path, String fileName) throws IOException
    {
        // A null path or file name leaves one empty layer with id 0, selected.
        if (path != null && fileName != null) {
            // ".design" is appended unless present, so "drawing" and "drawing.design" open the
            // same file.
            InputStream is = FileManager.getFileInputStream(FileManager.DESIGN_PROJECTS + File.separator + path, fileName + (fileName.endsWith(".design") ? "" : ".design"));
            if (is != null) {
                try {
                // One 4-byte buffer is reused for every field: bytes are put from position 0,
                // rewind lets getInt/getFloat read them, and a second rewind resets the position
                // for the next field.
                ByteBuffer buffer = ByteBuffer.allocate(4);

                int read = is.read();
                buffer.put((byte) read);
                // Only the first byte of each field is checked for end of stream; the remaining
                // bytes are stored as read.
                if (read != -1)
                {
                    for (int i = 1; i < 4; i++) {
                        read = is.read();
                        buffer.put((byte) read);
                    }
                } else {
                    return;
                }
                buffer.rewind();
                // Bytes 00 00 00 05 give version 5.
                int version = buffer.getInt();
                buffer.rewind();
                Debugger.print("version = " + version);
                
                // Version 5 and later store a thumbnail and a preview image, each prefixed by a
                // 4-byte length, ahead of the camera data; both are skipped here.
                if (version >= 5){//skip thumbnail and preview
                    read = is.read();
                    buffer.put((byte) read);
                    if (read != -1)
                    {
                        for (int i = 1; i < 4; i++) {
                            read = is.read();
                            buffer.put((byte) read);
                        }
                    } else {
                        return;
                    }
                    buffer.rewind();
                    int thumbSize = buffer.getInt();
                    buffer.rewind();
                    
                    Debugger.print("thumb size = ", thumbSize);
                    
                    // A negative length ends the load.
                    if (thumbSize < 0) return;
                    
                    is.skip(thumbSize);
                    
                    read = is.read();
                    buffer.put((byte) read);
                    if (read != -1)
                    {
                        for (int i = 1; i < 4; i++) {
                            read = is.read();
                            buffer.put((byte) read);
                        }
                    } else {
                        return;
                    }
                    buffer.rewind();
                    int previewSize = buffer.getInt();
                    buffer.rewind();
                    
                    Debugger.print("preview size = ", previewSize);
                    
                    if (previewSize < 0) return;
                    
                    is.skip(previewSize);
                }

                read = is.read();
                buffer.put((byte) read);
                if (read != -1)
                {
                    for (int i = 1; i < 4; i++) {
                        read = is.read();
                        buffer.put((byte) read);
                    }
                } else {
                    return;
                }
                buffer.rewind();
                // Camera translation, pivot and zoom follow as five floats, then the background
                // colour as an int.
                Camera.tx = buffer.getFloat();
                buffer.rewind();
                Debugger.print("Camera.tx = " + Camera.tx);

                read = is.read();
                buffer.put((byte) read);
                if (read != -1)
                {
                    for (int i = 1; i < 4; i++) {
                        read = is.read();
                        buffer.put((byte) read);
                    }
                } else {
                    return;
                }
                buffer.rewind();
                Camera.ty = buffer.getFloat();
                buffer.rewind();
                Debugger.print("Camera.ty = " + Camera.ty);

                read = is.read();
                buffer.put((byte) read);
                if (read != -1)
                {
                    for (int i = 1; i < 4; i++) {
                        read = is.read();
                        buffer.put((byte) read);
                    }
                } else {
                    return;
                }
                buffer.rewind();
                Camera.px = buffer.getFloat();
                buffer.rewind();
                Debugger.print("Camera.px = " + Camera.px);

                read = is.read();
                buffer.put((byte) read);
                if (read != -1)
                {
                    for (int i = 1; i < 4; i++) {
                        read = is.read();
                        buffer.put((byte) read);
                    }
                } else {
                    return;
                }
                buffer.rewind();
                Camera.py = buffer.getFloat();
                buffer.rewind();
                Debugger.print("Camera.py = " + Camera.py);

                read = is.read();
                buffer.put((byte) read);
                if (read != -1)
                {
                    for (int i = 1; i < 4; i++) {
                        read = is.read();
                        buffer.put((byte) read);
                    }
                } else {
                    return;
                }
                buffer.rewind();
                Camera.zoom = buffer.getFloat();
                buffer.rewind();
                Debugger.print("Camera.zoom = " + Camera.zoom);

                read = is.read();
                buffer.put((byte) read);
                if (read != -1)
                {
                    for (int i = 1; i < 4; i++) {
                        read = is.read();
                        buffer.put((byte) read);
                    }
                } else {
                    return;
                }
                buffer.rewind();
                MainView.background = buffer.getInt();
                buffer.rewind();
                
                // load version 4 stuff
                boolean sizeDefined = false;
                // Version 4 and later store a 2-byte size flag followed by the image width and
                // height; a flag of 1 makes the bounds a rectangle of that size centred on the
                // screen.
                if (version >= 4)
                {
                    read = is.read();
                    buffer.put((byte) read);
                    if (read != -1)
                    {
                        // This loop takes one more byte, so two bytes are read for the short.
                        for (int i = 1; i < 2; i++) {
                            read = is.read();
                            buffer.put((byte) read);
                        }
                    } else {
                        return;
                    }
                    buffer.rewind();
                    short shortVal = buffer.getShort();
                    buffer.rewind();
                    sizeDefined = shortVal == 1;
                    Debugger.print("size defined = " + sizeDefined);

                    read = is.read();
                    buffer.put((byte) read);
                    if (read != -1)
                    {
                        for (int i = 1; i < 4; i++) {
                            read = is.read();
                            buffer.put((byte) read);
                        }
                    } else {
                        return;
                    }
                    buffer.rewind();
                    LayersManager.imageW = buffer.getInt();
                    buffer.rewind();

                    read = is.read();
                    buffer.put((byte) read);
                    if (read != -1)
                    {
                        for (int i = 1; i < 4; i++) {
                            read = is.read();
                            buffer.put((byte) read);
                        }
                    } else {
                        return;
                    }
                    buffer.rewind();
                    LayersManager.imageH = buffer.getInt();
                    buffer.rewind();
                    // With a 1080 x 1920 screen and a 600 x 400 image the bounds become (240, 760,
                    // 840, 1160).
                    if (sizeDefined){
                        int screenCenterX = Camera.screen_w/2;
                        int screenCenterY = Camera.screen_h/2;
                        int left = screenCenterX - LayersManager.imageW/2;
                        int top = screenCenterY - LayersManager.imageH/2;
                        int right = screenCenterX + LayersManager.imageW/2;
                        int bottom = screenCenterY + LayersManager.imageH/2;
                        LayersManager.bounds = new Rect(left, top, right, bottom);
                    } else {
                        LayersManager.bounds = null;
                    }
                } else {
                    // Files before version 4 have no bounds; the image size is set to twice the
                    // camera view size.
                    LayersManager.bounds = null;
                    LayersManager.imageW = Camera.w * 2;
                    LayersManager.imageH = Camera.h * 2;
                }
                
                // Version 2 and later store the grid flag as a short and the cell width and height
                // as ints; older files get the grid off with 100 x 100 cells.
                if (version >= 2)
                {
                    read = is.read();
                    buffer.put((byte) read);
                    if (read != -1)
                    {
                        for (int i = 1; i < 2; i++) {
                            read = is.read();
                            buffer.put((byte) read);
                        }
                    } else {
                        return;
                    }
                    buffer.rewind();
                    short shortVal = buffer.getShort();
                    buffer.rewind();
                    com.dalvetec.design.views.GridView.grid = shortVal == 1;
    
                    read = is.read();
                    buffer.put((byte) read);
                    if (read != -1)
                    {
                        for (int i = 1; i < 4; i++) {
                            read = is.read();
                            buffer.put((byte) read);
                        }
                    } else {
                        return;
                    }
                    buffer.rewind();
                   
                    com.dalvetec.design.views.GridView.cellWidth = buffer.getInt();
    
                    buffer.rewind();
    
                    read = is.read();
                    buffer.put((byte) read);
                    if (read != -1)
                    {
                        for (int i = 1; i < 4; i++) {
                            read = is.read();
                            buffer.put((byte) read);
                        }
                    } else {
                        return;
                    }
                    buffer.rewind();
                   
                    com.dalvetec.design.views.GridView.cellHeight = buffer.getInt();
    
                    buffer.rewind();
                    
                } else {
                    com.dalvetec.design.views.GridView.grid = false;
                    com.dalvetec.design.views.GridView.cellWidth = 100;
                    com.dalvetec.design.views.GridView.cellHeight = 100;
                }
                
                // Version 3 and later carry a swatch, which Swatch.load reads from the same
                // stream; older files keep the current swatch.
                if (version >= 3){
                    
                    Swatch swatch = Swatch.load(is);
                    SwatchManager.setSwatch(swatch);
                    
                } else {
                    
                    SwatchManager.getCurrentSwatch();
                    
                }

                read = is.read();
                buffer.put((byte) read);
                if (read != -1)
                {
                    for (int i = 1; i < 4; i++) {
                        read = is.read();
                        buffer.put((byte) read);
                    }
                } else {
                    return;
                }
                buffer.rewind();
                // The layer count is followed by that many layer records, each read by Layer.load
                // with the file version and the shared buffer.
                int num_layers = buffer.getInt();
                buffer.rewind();
                
                Debugger.print("Number of layers = " + num_layers);
                Debugger.logHeap(LayersManager.class);
                
                List<Layer> layers = new LinkedList<Layer>();
                
                for (int i = 0; i < num_layers; i++) {
                    // Each loaded layer takes the next LayersManager.id, which is advanced after
                    // each one.
                    Layer layer = new Layer(LayersManager.id);
                    layer.load(is, version, buffer);
                    layers.add(layer);
                    LayersManager.id++;
                    Debugger.logHeap(LayersManager.class);
                }
                
                // The layers are read into a separate list first and moved into
                // LayersManager.layers only after all of them have been read.
                LayersManager.layers.clear();
                for (Layer layer : layers)
                {
                    LayersManager.layers.add(layer);
                }
                

                read = is.read();
                buffer.put((byte) read);
                if (read != -1)
                {
                    for (int i = 1; i < 4; i++) {
                        read = is.read();
                        buffer.put((byte) read);
                    }
                } else {
                    return;
                }
                buffer.rewind();
                // The last field is the index of the selected layer.
                LayersManager.selected = buffer.getInt();
                buffer.rewind();

                buffer.clear();
                is.close();
                System.gc();
                Debugger.print("DONE LOADING PROJECT");
                } finally {
                    is.close();
                }

            } else {
                LayersManager.selected = 0;
                LayersManager.layers.add(new Layer(0));
            }
        }
        else
        {
            LayersManager.selected = 0;
            LayersManager.layers.add(new Layer(0));
        }
    }
    
    /**
     * Reads the text project.design2 format line by line: lines starting with # are skipped and
     * each known prefix sets one piece of state. Bounds and grid are reset first, so a file
     * without BOUNDS or GRID lines opens unbounded and without a grid. Afterwards the layers are
     * renumbered and their strokes loaded from the Strokes folder, in the list-file naming when
     * convert is true.
     */
    public void loadProject2(String path, String fileName, boolean convert) throws IOException
    {
        // Cleared here and again after reading, so the layers from the previous project do not
        // stay.
        LayersManager.layers.clear();
        List<Layer> layers = new LinkedList<Layer>();
        
        LayersManager.bounds = null;
        com.dalvetec.design.views.GridView.grid = false;
                
        InputStream is = new FileInputStream(FileManager.getFilePath(FileManager.DESIGN_PROJECTS + File.separator + path, fileName));
        if (is != null)
        {
            // The reader is closed in the finally even if a LAYER or palette line throws.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            try {

            boolean done = false;
            while (!done)
            {
                String line = reader.readLine();
                if (line == null)
                {
                    break;
                }
                if (line.startsWith("#")) continue;
                
                else if (line.startsWith("CAMERA: "))
                {
                    // Splitting "CAMERA: 1.0 2.0 0 0 1.5 90" on the prefix gives ["", "1.0 2.0 0 0
                    // 1.5 90"]; the second part holds tx, ty, px, py, zoom and deg.
                    String[] parts = line.split("CAMERA: ");
                    if (parts.length > 1)
                    {
                        String file = parts[1].trim();
                        String[] parts2 = file.split(" ");
                        // At least six values are required; with fewer the camera keeps its
                        // previous state.
                        if (parts2.length > 5)
                        {
                            String tx = parts2[0].trim();
                            String ty = parts2[1].trim();
                            String px = parts2[2].trim();
                            String py = parts2[3].trim();
                            String zoom = parts2[4].trim();
                            String deg = parts2[5].trim();
                            // Values are assigned one at a time, so a parse error part way keeps
                            // the ones already parsed and drops the rest.
                            try
                            {
                                Camera.tx = Float.parseFloat(tx);
                                Camera.ty = Float.parseFloat(ty);
                                Camera.px = Float.parseFloat(px);
                                Camera.py = Float.parseFloat(py);
                                Camera.zoom = Float.parseFloat(zoom);
                                Camera.deg = Float.parseFloat(deg);
                            }
                            catch (Exception e)
                            {
                                
                            }
                        }
                    }
                }
                else if (line.startsWith("BACKGROUND-COLOR: "))
                {
                    // The background colour is stored as a decimal int; a parse error keeps the
                    // previous value.
                    String[] parts = line.split("BACKGROUND-COLOR: ");
                    if (parts.length > 1)
                    {
                        String file = parts[1].trim();
                        try
                        {
                            MainView.background = Integer.parseInt(file);

                        }
                        catch (Exception e)
                        {
                            
                        }
                    }
                }
                else if (line.startsWith("BOUNDS: "))
                {
                    // "BOUNDS: 800 600" sets imageW 800 and imageH 600 and a rectangle of that
                    // size centred on the screen, as in loadProject.
                    String[] parts = line.split("BOUNDS: ");
                    if (parts.length > 1)
                    {
                        String file = parts[1].trim();
                        String[] parts2 = file.split(" ");
                        if (parts2.length > 1)
                        {
                            String w = parts2[0].trim();
                            String h = parts2[1].trim();
                            try
                            {
                                LayersManager.imageW = Integer.parseInt(w);
                                LayersManager.imageH = Integer.parseInt(h);
                                int screenCenterX = Camera.screen_w/2;
                                int screenCenterY = Camera.screen_h/2;
                                int left = screenCenterX - LayersManager.imageW/2;
                                int top = screenCenterY - LayersManager.imageH/2;
                                int right = screenCenterX + LayersManager.imageW/2;
                                int bottom = screenCenterY + LayersManager.imageH/2;
                                LayersManager.bounds = new Rect(left, top, right, bottom);
                            }
                            catch (Exception e)
                            {
                                
                            }
                        }
                    }
                }
                else if (line.startsWith("GRID: "))
                {
                    // The grid is turned off first and back on only if the line holds enough
                    // values for its mode.
                    com.dalvetec.design.views.GridView.grid = false;
                    String[] parts = line.split("GRID: ");
                    if (parts.length > 1)
                    {
                        String file = parts[1].trim();
                        String[] parts2 = file.split(" ");
                        if (parts2.length > 0)
                        {
                            String type = parts2[0].trim();
                            try
                            {
                                // Mode 0 needs width, height and snap ("GRID: 0 20 30 true" gives
                                // 20 x 30 cells with snapping); modes 1 and 2 need one cell size
                                // and snap ("GRID: 1 25 false"). Other modes leave the grid off.
                                int mode = Integer.parseInt(type);
                                switch (mode){
                                    case 0:
                                        if (parts2.length > 3)
                                        {
                                            com.dalvetec.design.views.GridView.grid = true;
                                            com.dalvetec.design.views.GridView.type = mode;
                                            String w = parts2[1].trim();
                                            String h = parts2[2].trim();
                                            String snapVal = parts2[3].trim();
                                            com.dalvetec.design.views.GridView.cellWidth = Float.parseFloat(w);
                                            com.dalvetec.design.views.GridView.cellHeight = Float.parseFloat(h);
                                            com.dalvetec.design.views.GridView.snap = Boolean.parseBoolean(snapVal);
                                        }
                                        break;
                                        
                                    case 1:
                                        if (parts2.length > 2)
                                        {
                                            com.dalvetec.design.views.GridView.grid = true;
                                            com.dalvetec.design.views.GridView.type = mode;
                                            String cellSizeStr = parts2[1].trim();
                                            String snapVal = parts2[2].trim();
                                            com.dalvetec.design.views.GridView.cellSize = Float.parseFloat(cellSizeStr);
                                            com.dalvetec.design.views.GridView.snap = Boolean.parseBoolean(snapVal);
                                        }
                                        break;
                                        
                                    case 2:
                                        if (parts2.length > 2)
                                        {
                                            com.dalvetec.design.views.GridView.grid = true;
                                            com.dalvetec.design.views.GridView.type = mode;
                                            String cellSizeStr = parts2[1].trim();
                                            String snapVal = parts2[2].trim();
                                            com.dalvetec.design.views.GridView.cellSize = Float.parseFloat(cellSizeStr);
                                            com.dalvetec.design.views.GridView.snap = Boolean.parseBoolean(snapVal);
                                        }
                                        break;
                                    
                                }
                                
                            } catch (Exception e){
                                
                            }
                        }
                    }
                }
                else if (line.startsWith("COLOR-PALETTE: "))
                {
                    // The whole line, prefix included, is handed to the Swatch constructor.
                    Swatch swatch = new Swatch(line);
                    SwatchManager.setSwatch(swatch);
                    
                }
                else if (line.startsWith("LAYER: "))
                {
                    Layer layer = new Layer(0);
                    // Layer.load gets the reader as well, so it can consume the following lines
                    // that belong to the layer.
                    layer.load(line, reader);
                    layers.add(layer);
                }
            }
            } finally {
                reader.close();
            }
        }
        
        LayersManager.layers.clear();
        for (int i=0;i<layers.size();i++){
            Layer layer = layers.get(i);
            // Ids are reassigned 0, 1, 2 in file order; stroke files refer to layers by index.
            layer.id = i;
            LayersManager.layers.add(layer);
        }
        
        // A project just converted by convertAndOpen has stroke files in the list naming, read by
        // loadStrokeLists; other projects use loadStrokes.
        if (convert){
            loadStrokeLists(path);
        } else 
            loadStrokes(path);
    }
    
    /**
     * Reads only the BOUNDS line of a text project so export knows the image size; other lines are
     * ignored, and bounds stay null if there is none.
     */
    public void loadBounds2(String path, String fileName) throws IOException
    {
        LayersManager.bounds = null;
                
        InputStream is = new FileInputStream(FileManager.getFilePath(FileManager.DESIGN_PROJECTS + File.separator + path, fileName));
        if (is != null)
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            boolean done = false;
            while (!done)
            {
                String line = reader.readLine();
                if (line == null)
                {
                    reader.close();
                    break;
                }
                
                else if (line.startsWith("BOUNDS: "))
                {
                    String[] parts = line.split("BOUNDS: ");
                    if (parts.length > 1)
                    {
                        String file = parts[1].trim();
                        String[] parts2 = file.split(" ");
                        if (parts2.length > 1)
                        {
                            String w = parts2[0].trim();
                            String h = parts2[1].trim();
                            try
                            {
                                LayersManager.imageW = Integer.parseInt(w);
                                LayersManager.imageH = Integer.parseInt(h);
                                int screenCenterX = Camera.screen_w/2;
                                int screenCenterY = Camera.screen_h/2;
                                int left = screenCenterX - LayersManager.imageW/2;
                                int top = screenCenterY - LayersManager.imageH/2;
                                int right = screenCenterX + LayersManager.imageW/2;
                                int bottom = screenCenterY + LayersManager.imageH/2;
                                LayersManager.bounds = new Rect(left, top, right, bottom);
                            }
                            catch (Exception e)
                            {
                                
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Loads each stroke file from the project's Strokes folder into the layer named by its file
     * name, in the order StrokeString sorts them.
     */
    private void loadStrokes(String path) throws IOException
    {
        if (path != null) {
            String folder = FileManager.DESIGN_PROJECTS + File.separator + path + File.separator + "Strokes";
            // Listing is not recursive (false).
            String[] files = FileManager.getFiles(folder, false);
            
            List<StrokeString> strokeStrings = new LinkedList<StrokeString>();
            for (String loc : files) {
                StrokeString strokeString = new StrokeString(loc);
                // StrokeString parses the layer and position from the file name; -1 in either
                // means the name could not be used and the file is skipped.
                if (strokeString.layer != -1 && strokeString.position != -1){
                    strokeStrings.add(strokeString);
                }
            }
            
            Collections.sort(strokeStrings);
            
            for (StrokeString strokeString : strokeStrings){
                int layer = strokeString.layer;
                
                // Missing layers are created so the index exists: a stroke for layer 3 with two
                // layers present adds layers 2 and 3, taking new ids from LayersManager.id.
                while (LayersManager.layers.size() <= layer){
                    
                    LayersManager.layers.add(new Layer(LayersManager.id));
                    LayersManager.id++;
                    
                }
                Debugger.print(strokeString.loc);
                
                Layer svgLayer = LayersManager.layers.get(layer);
                
                // One Stroke per file; Stroke.load may read further lines from the reader, so the
                // loop only gets the lines it leaves.
                Stroke stroke = new Stroke(null,null);
                InputStream is = new FileInputStream(FileManager.getFilePath(folder, strokeString.loc));
                if (is != null)
                {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    try {

                    boolean done = false;
                    while (!done)
                    {
                        String line = reader.readLine();
                        if (line == null)
                        {
                            break;
                        }
                        stroke.load(line, reader);
                    }
                    } finally {
                        reader.close();
                    }
                }
                
                // Strokes are added in sorted order, which becomes their drawing order within the
                // layer.
                svgLayer.strokes.add(stroke);
            }
            
        }
    }
    
    /**
     * Same as loadStrokes, but for file names parsed by StrokeListString, which carries a second
     * position; a file is used only when layer, position and position2 are all present.
     */
    private void loadStrokeLists(String path) throws IOException
    {
        if (path != null) {
            String folder = FileManager.DESIGN_PROJECTS + File.separator + path + File.separator + "Strokes";
            String[] files = FileManager.getFiles(folder, false);
            Debugger.print("Stroke files = " + files.length);
            List<StrokeListString> strokeStrings = new LinkedList<StrokeListString>();
            for (String loc : files) {
                StrokeListString strokeString = new StrokeListString(loc);
                if (strokeString.layer != -1 && strokeString.position != -1 && strokeString.position2 != -1){
                    strokeStrings.add(strokeString);
                }
            }
            Debugger.print("Stroke strings = " + strokeStrings.size());
            
            // StrokeListString defines the order, so both positions can decide the stroke order
            // within a layer.
            Collections.sort(strokeStrings);
            
            for (StrokeListString strokeString : strokeStrings){
                int layer = strokeString.layer;
                
                while (LayersManager.layers.size() <= layer){
                    
                    LayersManager.layers.add(new Layer(LayersManager.id));
                    LayersManager.id++;
                    
                }
                
                Layer svgLayer = LayersManager.layers.get(layer);
                
                Stroke stroke = new Stroke(null,null);
                InputStream is = new FileInputStream(FileManager.getFilePath(folder, strokeString.loc));
                if (is != null)
                {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    try {

                    boolean done = false;
                    while (!done)
                    {
                        String line = reader.readLine();
                        if (line == null)
                        {
                            break;
                        }
                        stroke.load(line, reader);
                    }
                    } finally {
                        reader.close();
                    }
                }
                
                svgLayer.strokes.add(stroke);
            }
            
        }
    }
    
    /**
     * One entry in the gallery: a directory under DESIGN_PROJECTS (loc), the project file inside
     * it (file) and its format (type). Its methods run the per-project actions: load, open,
     * export, duplicate, upload and delete.
     */
    class Project {
        /**
         * DESIGN is read by loadProject and turned into DESIGN_2 on open; DESIGN_2 is read by
         * loadProject2.
         */
        public static final int DESIGN = 0;
        public static final int PROJ = 1;
        public static final int DESIGN_2 = 2;
        
        /**
         * Directory name under DESIGN_PROJECTS; convertAndOpen changes it to the newly reserved
         * directory.
         */
        private String loc;
        private String file;
        private int type;
        // Set by convertAndOpen: the stroke files are named layer_list_stroke then.
        private boolean converted;

        /**
         * No file is checked here; getProjects creates entries only for files it found.
         */
        public Project(String l, String f, int type) {
            this.loc = l;
            this.file = f;
            this.type = type;
        }
        
        /**
         * Full path of the "preview" image inside the project directory; GridAdapter writes the
         * file there when it is missing.
         */
        public String getPreviewLocation()
        {
            String preview = FileManager.getFilePath(FileManager.DESIGN_PROJECTS + File.separator + loc, "preview");
            return preview;
        }
        
        /**
         * Shows six actions; the item index in the list matches the case number in the switch, so
         * the two must be changed together.
         */
        public void options()
        {
            final CharSequence[] items = {"Open", "View", "Duplicate", "Export", "Upload to online gallery","Delete"};

            AlertDialog.Builder builder = new AlertDialog.Builder(Gallery.this);
            builder.setTitle(Strings.get(R.string.options));
            builder.setItems(items, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int item)
                {
                    switch (item)
                    {
                    case 0:
                        open();
                        break;
                    case 1:
                        // "View" moves the pager to this project and switches from the grid to the
                        // pager.
                        projectPager.setCurrentItem(projects.indexOf(Project.this), true);
                        mHandler.sendEmptyMessage(NAVIGATE_TO_FULLSCREEN);
                        break;
                    case 2:
                        duplicate();
                        break;
                    case 3:
                        export();
                        break;
                    case 4:
                    	upload();
                    	break;
                    case 5:
                        delete();
                        break;
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            
        }
        
        /**
         * After confirmation the project's preview bitmap is sent through SendImageTask.
         */
        public void upload(){
        	
        	AlertDialog.Builder alert = new AlertDialog.Builder(Gallery.this);
        	alert.setMessage(Strings.get(R.string.upload_prompt));
	    
        	alert.setPositiveButton(Strings.get(R.string.yes), new DialogInterface.OnClickListener(){
        		public void onClick(DialogInterface dialog, int whichButton) 
        		{
        			
        			// getBitmap runs on the main thread here, before the task starts.
        			Bitmap preview = getBitmap();
        			new SendImageTask().execute(preview);
        			
        		}});

	    alert.setNegativeButton(Strings.get(R.string.no), new DialogInterface.OnClickListener(){
        		public void onClick(DialogInterface dialog, int whichButton) 
        		{
	            		dialog.dismiss();
        		}});
	    alert.show();
        }
        
        /**
         * Loads the project and its bounds on a worker thread behind a progress dialog, then asks
         * mHandler to open the export dialog on the main thread.
         */
        public void export()
        {
            final ProgressDialog pd = ProgressDialog.show(Gallery.this, "Loading", "Loading Project", true,
                    false);
            
            final Runnable loader = new Runnable() {
                public void run() 
                {
                    // The full project is loaded so StitchingService or CreatePSDTask can render
                    // its layers.
                    load();

                    // Old binary projects read their bounds through LayersManager.loadBounds, text
                    // projects through loadBounds2.
                    if (type == Project.DESIGN)
                    {
                        try
                        {
                            LayersManager.loadBounds(loc, file);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    } else {
                        try
                        {
                            loadBounds2(loc, file);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    // Applies the current camera matrix to the loaded paths (false is passed)
                    // before rendering.
                    Camera.applyMatrixToPaths(false);

                    // Set before the message is sent, since the LAUNCH_EXPORT handler reads it.
                    selectedProject = Project.this;
                    pd.dismiss();
                    mHandler.sendEmptyMessage(LAUNCH_EXPORT);
                }
            };
            Thread thread = new Thread(loader);
            thread.start();
        }
        
        /**
         * Copies the whole project directory into a new numbered directory, then rereads all
         * projects and rebuilds both adapters. IOExceptions from the copy are only printed.
         */
        public void duplicate()
        {
            try
            {
                // getNewProjectName creates the directory, so the copy goes into an existing,
                // empty folder.
                String copyLoc = getNewProjectName();
                
                File sourceLocation = new File(FileManager.getFilePath(FileManager.DESIGN_PROJECTS + File.separator + loc, ""));
                File targetLocation = new File(FileManager.getFilePath(FileManager.DESIGN_PROJECTS + File.separator + copyLoc, ""));
                FileManager.copyDirectory(sourceLocation, targetLocation);
                
                int index = projectPager.getCurrentItem();
                projects.add(index, new Project(loc, copyLoc, type));
                int page = projectPager.getCurrentItem();
                // getProjects clears and rebuilds the list from disk.
                getProjects();
                gridAdapter = new GridAdapter(Gallery.this, projects);
                grid.setAdapter(gridAdapter);
                projectPagerAdapter = new ProjectPagerAdapter(getSupportFragmentManager());
                projectPager.setAdapter(projectPagerAdapter);
                // Same page handling as the REFRESH case in mHandler.
                if (page < pages){
                    projectPager.setCurrentItem(page);
                } else {
                    page--;
                    projectPager.setCurrentItem(page);
                }
                // Finally scrolls, animated, back to the first page.
                projectPager.setCurrentItem(0,true);
                
                
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Returns the project's preview image or null: old projects use an embedded preview or a
         * private "preview_" file, DESIGN_2 projects their "preview" file, other types the private
         * file. Any exception, such as running out of memory, also gives null.
         */
        public Bitmap getBitmap() 
        {
            Bitmap bitmap = null;
            try {
                if (type == Project.DESIGN) // OLD
                {
                    // An embedded preview takes priority over the private file.
                    if (LayersManager.hasPreview(loc, file))
                    {
                        Debugger.print("HAS PREVIEW");
                        bitmap = LayersManager.loadThumb(loc, file);
                    }
                    else if (FileManager.privateExists(getPreview()))
                    {
                        // Only the header is decoded, to compare the stored size with a
                        // screen-based limit.
                        BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
                        bitmapFactoryOptions.inJustDecodeBounds = true;
                        FileInputStream is = FileManager.getPrivateFile(getPreview());
                        BitmapFactory.decodeStream(is, null,
                                bitmapFactoryOptions);
                        is.close();
                        int bw = bitmapFactoryOptions.outWidth;
                        int bh = bitmapFactoryOptions.outHeight;
                        // Evaluated left to right: on 1080 x 1920, 1080 / 4 = 270, times 1920 =
                        // 518400, divided by 4 gives 129600 pixels. A 400 x 400 preview (160000
                        // pixels) is over the limit and its private file is deleted.
                        int size = Camera.screen_w / 4 * Camera.screen_h / 4;
                        if (bw * bh - size > 0) {
                            FileManager.privateDelete(getPreview());
                        }
                        is = FileManager.getPrivateFile(getPreview());
                        bitmap = BitmapFactory.decodeStream(is);
                        if (is != null) is.close();
                    }
                    
                } else if (type == Project.DESIGN_2){
                    // FileManager.getFile may return null, in which case the bitmap stays null.
                    FileInputStream is = FileManager.getFile(FileManager.DESIGN_PROJECTS + File.separator + loc, "preview");
                    if (is != null){
                        try {
                            bitmap = BitmapFactory.decodeStream(is);
                        } finally {
                            is.close();
                        }
                    }
                } else {
                    if (FileManager.privateExists(getPreview())) {
                        FileInputStream is = FileManager.getPrivateFile(getPreview());
                        bitmap = BitmapFactory.decodeStream(is);
                        is.close();
                    }
                }
            } catch (Exception e) {
                //OOM NUll bitmap etc. 
            }
            return bitmap;

        }
        
        /**
         * Name of the private file for old projects: "preview_" plus the directory name, e.g.
         * "preview_3".
         */
        private String getPreview()
        {
            return "preview_" + loc;
        }

        /**
         * Clears the current editor state and reads this project into the static managers; it is
         * run on worker threads by open and export.
         */
        public void load() 
        {
            // A new identity matrix replaces the previous global camera transform.
            Camera.globalMatrix = new Matrix();
            PaintManager.init(Gallery.this);
            BrushManager.init(Gallery.this);
            
            // Undo history and every layer of the previous project are destroyed before the layer
            // list is replaced.
            ActionManager.destroy();
            for (Layer layer : LayersManager.layers)
            {
                layer.destroy();
            }
            LayersManager.selected = 0;
            LayersManager.layers = new LinkedList<Layer>();
            System.gc();

            try
            {
                // An old binary project not converted first (export) is read as such.
                if (type == Project.DESIGN)
                    loadProject(loc, file);
                else
                    loadProject2(loc, file, converted);
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
            }
            // Stores loc as PREF_PROJECT_NAME, so the thumbnail purge after editing targets this
            // project.
            setProjectName(loc);
            DesignMain.fileName = file;

        }

        /**
         * Loads the project on a worker thread behind a progress dialog and starts DesignMain when
         * done. Old DESIGN projects are first converted into a new DESIGN_2 directory, so load
         * reads the converted copy.
         */
        public void open()
        {

            final ProgressDialog pd = ProgressDialog.show(Gallery.this, "Loading", "Loading Project", true,
                    false);

            // The camera size, LayersManager and PaintManager are reset before loading; -1 is
            // passed to LayersManager.init here, where the export path passes MainView.background.
            final Runnable opener = new Runnable() {
                public void run()
                {

                    // The camera view is reset to the screen size before loading.
                    Camera.w = Camera.screen_w;
                    Camera.h = Camera.screen_h;

                    LayersManager.init(Gallery.this, -1);

                    DesignMain.projectName = loc;
                    DesignMain.fileName = file;
                    
                    PaintManager.init(Gallery.this);
                    
                    // convertAndOpen switches loc, file and type, so the load below takes the
                    // loadProject2 branch.
                    if (type == Project.DESIGN) // OLD
                    {
                        convertAndOpen();
                    }

                    Project.this.load();

                    pd.dismiss();
                    
                    // Set just before DesignMain starts with the loaded state.
                    LayersManager.loadType = 0;
                    Intent i = new Intent(Gallery.this, DesignMain.class);
                    i.putExtra(FROM_PM, true);
                    startActivityForResult(i, RETURNING_FROM_MAIN);
                }
            };
            Thread thread = new Thread(opener);
            thread.start();

        }
        
        /**
         * Converts an old binary project into the text format in a new numbered directory and
         * points this entry at it; the original directory is left in place. On an IOException the
         * fields keep their old values.
         */
        public void convertAndOpen(){
            try
            {
                String newLoc = getNewProjectName();
                DesignMain.projectName = newLoc;
                // LayersManager reads the old project, redraws it and writes it out under newLoc
                // without strokes (second argument true).
                LayersManager.converToNewProject(loc, file);
                LayersManager.redraw();
                LayersManager.saveProjectNoStrokes2(newLoc, true);
                loc = newLoc;
                file = "project.design2";
                type = Project.DESIGN_2;
                // Makes load read the strokes in the list naming through loadStrokeLists.
                converted = true;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Deletes the project directory after confirmation and refreshes both views.
         */
        public void delete()
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(Gallery.this);
            alert.setMessage(Strings.get(R.string.delete_project));
            
            alert.setPositiveButton(Strings.get(R.string.yes), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                    // The cached thumbnail is dropped before the files go, so a later project
                    // reusing this directory name does not show the old picture.
                    mImageFetcher.purge(FileManager.getFilePath(FileManager.DESIGN_PROJECTS + File.separator + loc, "preview_thumb"));
                    FileManager.delete(FileManager.DESIGN_PROJECTS, loc);
                    // The entry is also removed from the list at once; REFRESH then rebuilds
                    // everything from disk on the main thread.
                    projects.remove(Project.this);
                    gridAdapter = new GridAdapter(Gallery.this, projects);
                    grid.setAdapter(gridAdapter);
                    mHandler.sendEmptyMessage(REFRESH);
                }});
            
            alert.setNegativeButton(Strings.get(R.string.no), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                    // Canceled.
                    dialog.dismiss();
                }});
            alert.show();
        }

    }
    
    /**
     * Grid adapter over the shared projects list; each cell shows the project's thumbnail, writing
     * the preview and the thumbnail file on first display if they are missing.
     */
    private class GridAdapter extends BaseAdapter {

        private final Context mContext;
        public List<Project> listImages;
        /**
         * Cell height in pixels, 0 until the layout listener in onCreate calls setItemHeight with
         * the column width.
         */
        private int mItemHeight = 0;
        private int mActionBarHeight = 0;
        /**
         * 0 until set by the layout listener; while it is 0 that listener keeps measuring.
         */
        private int mNumColumns = 0;
        private AbsListView.LayoutParams mImageViewLayoutParams;

        public GridAdapter(Context context, List<Project> files) {
            super();
            mContext = context;
            listImages = files;
            // Cells start with MATCH_PARENT height; setItemHeight replaces these params with a
            // fixed height.
            mImageViewLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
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
            // The position serves as id, which is why hasStableIds can report true.
            return position;
        }
        
        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Returns a square thumbnail cell for one project; files missing on disk are written here,
         * synchronously, before the ImageFetcher loads the thumbnail.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            // Now handle the main ImageView thumbnails
            ImageView imageView;
            // New cells are RecyclingImageView instances cropped to fill the square; recycled
            // cells are reused as they are.
            if (convertView == null) { // if it's not recycled, instantiate and initialize
                imageView = new RecyclingImageView(mContext);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(mImageViewLayoutParams);
            } else { // Otherwise re-use the converted view
                imageView = (ImageView) convertView;
            }

            // Check the height matches our calculated column width
            if (imageView.getLayoutParams().height != mItemHeight) {
                // A recycled cell laid out before the height was known gets the current params.
                imageView.setLayoutParams(mImageViewLayoutParams);
            }
            
            // write the preview and its thumbnail next to the project if they are missing
            Project imageBean = listImages.get(position);
            // The preview is written as a PNG next to the project the first time its cell is
            // shown, from whatever getBitmap returns.
            String preview = imageBean.getPreviewLocation();
            File previewFile = new File(preview);
            if (!previewFile.exists())
            {
                Bitmap bitmap = imageBean.getBitmap();
                
                if (bitmap != null) {
                    String fileName = FileManager.getFilePath(FileManager.DESIGN_PROJECTS + File.separator + imageBean.loc, "preview");
                    Bitmap.CompressFormat compressor = Bitmap.CompressFormat.PNG;
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    bitmap.compress(compressor, 100, bytes);
                    try
                    {
                        FileOutputStream fileOut = new FileOutputStream(fileName);
                        fileOut.write(bytes.toByteArray());
                        fileOut.close();
                    }
                    catch (FileNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                
            }

            // The thumbnail path is the preview path plus "_thumb"; the same path is purged from
            // the cache after editing and deleting.
            String thumb = preview + "_thumb";
            File thumbFile = new File(thumb);
            if (thumbFile.exists())
            {
                
                // Passing the file path lets ImageFetcher decode and scale it off the main thread
                // and cache it under that path.
                mImageFetcher.loadImage(thumb, imageView, true);  
                
            } else {
                
                // The thumbnail file holds the full bitmap as a PNG; ImageFetcher scales it to the
                // cell size when loading.
                Bitmap bitmap = imageBean.getBitmap();
                
                if (bitmap != null) {
                    String fileName = thumb;
                    Bitmap.CompressFormat compressor = Bitmap.CompressFormat.PNG;
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    bitmap.compress(compressor, 100, bytes);
                    try
                    {
                        FileOutputStream fileOut = new FileOutputStream(fileName);
                        fileOut.write(bytes.toByteArray());
                        fileOut.close();
                    }
                    catch (FileNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                
                // Loaded even when no bitmap could be written.
                mImageFetcher.loadImage(thumb, imageView, true); 
                
            }

            return imageView;
        }
        
        /**
         * Sets the item height. Useful for when we know the column width so the height can be set
         * to match.
         *
         * @param height
         */
        public void setItemHeight(int height) {
            // Returns early when unchanged, so repeated layout passes do not rebuild the params or
            // redraw the grid.
            if (height == mItemHeight) {
                return;
            }
            mItemHeight = height;
            mImageViewLayoutParams =
                    new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mItemHeight);
            // The fetcher decodes to the same size as the cells.
            mImageFetcher.setImageSize(height);
            notifyDataSetChanged();
        }

        public void setNumColumns(int numColumns) {
            mNumColumns = numColumns;
        }

        public int getNumColumns() {
            return mNumColumns;
        }
    }

    /**
     * One pager page: shows a project's preview, or a text view when there is none, and opens the
     * project on tap. Static, so it reads the static projects list by the page index passed in its
     * arguments.
     */
    public static class ProjectFragment extends Fragment
    {
        /**
         * Argument key for the page index set by ProjectPagerAdapter.getItem.
         */
        public static final String ARG_OBJECT = "object";
        private View rootView = null;

        @Override
        public View onCreateView(LayoutInflater inflater,
                ViewGroup container, Bundle savedInstanceState)
        {
            rootView = inflater.inflate(R.layout.project_page, container,
                    false);
            Bundle args = getArguments();

            ImageView imageView = (ImageView) rootView.findViewById(R.id.image_view);
            setPressAction(imageView, 0.99f);
            // The index refers to the static list at the time the view is created, which is why
            // the adapter is replaced whenever that list is rebuilt.
            int page = args.getInt(ARG_OBJECT);
            final Project project = projects.get(page);
            // getBitmap runs on the main thread while the page is built.
            Bitmap bitmap = project.getBitmap();
            TextView textView = (TextView) rootView.findViewById(R.id.text_view);
            // The text view is shown only when no preview could be read.
            if (bitmap == null) {
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
            imageView.setImageBitmap(bitmap);

            // Tapping the preview opens the project in the editor.
            imageView.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        project.open();
                        
                    }
            });

            return rootView;          
        }

    }
    
    /**
     * Pager adapter with one ProjectFragment per project; FragmentStatePagerAdapter keeps only the
     * pages near the current one alive and saves the state of the rest.
     */
    public static class ProjectPagerAdapter extends
            FragmentStatePagerAdapter
    {
        public ProjectPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int i)
        {
            // A new fragment is created for each request; only the page index is passed, and the
            // fragment looks up its project itself.
            Fragment fragment = new ProjectFragment();
            Bundle args = new Bundle();
            args.putInt(ProjectFragment.ARG_OBJECT, i);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount()
        {
            // Reads the static pages count, so getProjects must run before a new adapter is
            // created.
            return pages;
        }
    }
    
    /**
     * Renders the background (if kept) and each layer to PNG files, posts them to a server as a
     * multipart form, and offers the returned PSD link through an email share chooser. Progress
     * shows in a horizontal dialog: 0-50 while layers are prepared, 60 after the upload, 100 after
     * a successful response.
     */
    private class CreatePSDTask extends AsyncTask<Object, Integer, Void>{
        
        /**
         * Message codes for pHandler; the handler sets a text for the first three and leaves the
         * dialog message unchanged for DOWNLOADING_PSD.
         */
        private static final int PREPARING_LAYER = 0;
        private static final int UPLOADING_LAYERS = 1;
        private static final int GENERATING_PSD = 2;
        private static final int DOWNLOADING_PSD = 3;

        private ProgressDialog dialog;
        /**
         * Set on a non-200 response or an IOException; onPostExecute then shows an error toast.
         */
        private boolean failed;
        
        /**
         * Created in onPreExecute on the main thread, so messages sent from doInBackground update
         * the dialog's text there.
         */
        Handler pHandler;
        
        /**
         * Multipart boundary placed between form parts.
         */
        String HTTP_FIELD_BOUNDARY = "==================================";
        String FORM_TARGET_URL = "http://www.studio.example/painter/psd/psd_creator.php";
        String PSD_TARGET_URL = "http://www.studio.example/painter/psd/";
        
        /**
         * The dialog cannot be cancelled; it closes only in onPostExecute.
         */
        @Override
        protected void onPreExecute()
        {
            dialog = new ProgressDialog(Gallery.this);
            dialog.setMessage(Strings.get(R.string.preparing) + "...");
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setIndeterminate(false);
            dialog.setProgress(0);
            dialog.setCancelable(false);
            dialog.show();
            
            pHandler = new Handler(){
                
                @Override
                public void handleMessage(Message msg)
                {
                    switch (msg.what) 
                    {
                        case PREPARING_LAYER:
                            int layerNumber = msg.arg1; 
                            dialog.setMessage(Strings.get(R.string.preparing_layer) + layerNumber + "...");
                            break;
                        case UPLOADING_LAYERS:
                            dialog.setMessage(Strings.get(R.string.sending_layers));
                            break;
                        case GENERATING_PSD:
                            dialog.setMessage(Strings.get(R.string.generating_psd));
                            break;
                    }
                }
            };
            
        }
        
        @Override
        protected Void doInBackground(Object... params)
        {
            // Paths of the PNG files to upload, background first if it is kept, then the layers in
            // index order.
            List<String> files = new LinkedList<String>();
            
            Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
            String name;
            String fileType = "";
            int layers = 0;
            int i = 0;
            ByteArrayOutputStream byts = new ByteArrayOutputStream();
            Bitmap myImage;
            
            // When the keep-background toggle was on, the background is drawn to
            // LayersManager.temp and saved as "background".
            if (StitchingService.keepBack)
            {
                LayersManager.drawBackgroundToTemp();
                myImage = LayersManager.temp;
                name = "background";
                fileType = "";

                format = Bitmap.CompressFormat.PNG;
                byts = new ByteArrayOutputStream();
                myImage.compress(format, 100, byts);
                files.add(FileManager
                        .save(FileManager.getExtraDirectory(), name + fileType,
                                byts.toByteArray()));

            }

            // Each layer i is drawn into LayersManager.temp and saved as "layer" + i in the extra
            // directory.
            layers = LayersManager.layers.size();

            for (i = 0; i < layers; i++)
            {
                // With 3 layers progress runs 12, 25, 37, then 50 after the loop: 50 * (i + 1) /
                // (layers + 1), truncated to int.
                publishProgress((int) (50.0f * ((float) (i + 1) / (layers + 1))));
                
                Message msg = pHandler.obtainMessage(PREPARING_LAYER);
                msg.arg1 = i+1;
                pHandler.sendMessage(msg);
                
                LayersManager.drawLayerToTemp(i);

                myImage = LayersManager.temp;
                name = "layer" + i;
                fileType = "";

                format = Bitmap.CompressFormat.PNG;
                byts = new ByteArrayOutputStream();
                myImage.compress(format, 100, byts);
                files.add(FileManager
                        .save(FileManager.getExtraDirectory(), name + fileType,
                                byts.toByteArray()));
            }
            
            publishProgress((int) ((50)));
            
            try
            {
                // Upload chunks are at most 1 MiB.
                int maxBufferSize = 1 * 1024 * 1024;

                URL url = new URL(FORM_TARGET_URL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);

                // The request is a multipart/form-data POST; the boundary in the header must match
                // the one written between the parts.
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + HTTP_FIELD_BOUNDARY);

                DataOutputStream dataOS = new DataOutputStream(conn.getOutputStream());
                // add a text parameter to the request
                dataOS.writeBytes(HttpUtil.getRequestParameter(HTTP_FIELD_BOUNDARY, "submit", "submit"));
                // Each file goes in its own "upload[]" part with image/png content type; the
                // filename field carries the file's absolute path.
                for (int index=0;index<files.size();index++)
                {
                    pHandler.sendEmptyMessage(UPLOADING_LAYERS);
                    String fileStr = files.get(index);
                    Debugger.print(fileStr);
                    File fileToUpload = new File(fileStr);


                    dataOS.writeBytes("--" + HTTP_FIELD_BOUNDARY + "\r\n");
                    dataOS.writeBytes("Content-Disposition: form-data; name=\"upload[]\"; filename=\""+fileToUpload.getAbsoluteFile() + "\";\r\n");
                    dataOS.writeBytes("Content-Type: image/png\r\n");
                    dataOS.writeBytes("\r\n");

                    // The stream is closed in the finally even if writing to the connection fails.
                    FileInputStream fileInputStream = new FileInputStream(fileToUpload);
                    try {

                    // Set max buffer size
                    int bytesAvailable = fileInputStream.available();
                    // Each chunk is sized from available(), capped at 1 MiB.
                    int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    byte[] buffer = new byte[bufferSize];

                    int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                    while (bytesRead > 0)
                    {
                        dataOS.write(buffer, 0, bytesRead);

                        // Read file data into the buffer
                        bytesAvailable = fileInputStream.available();
                        bufferSize = Math.min(bytesAvailable, maxBufferSize);
                        bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                    }
                    } finally {
                        fileInputStream.close();
                    }
                    // The CRLF ends the file data before the next boundary.
                    dataOS.writeBytes("\r\n");

                }

                // terminating boundary
                dataOS.writeBytes("--" + HTTP_FIELD_BOUNDARY + "--\r\n");
                // The final boundary ends with "--", closing the form.
                dataOS.writeBytes("\r\n");
                
                publishProgress((int) ((50 + 10)));
                pHandler.sendEmptyMessage(GENERATING_PSD);
                
                // getResponseCode sends the request and waits for the server to build the PSD.
                int responseCode = conn.getResponseCode();
                
                // Any status other than 200 marks the task as failed and returns without a share.
                if (responseCode != HttpURLConnection.HTTP_OK) 
                {
                    String msg = String.format("Received the response code %d from the URL %s", responseCode, url);
                    Log.i("LOG", msg);
                    failed = true;
                    return null;
                }
                
                // A 200 response means the PSD was created; the body holds its name.
                publishProgress((int) ((50 + 50)));
                pHandler.sendEmptyMessage(DOWNLOADING_PSD);
                
                InputStream is = conn.getInputStream();
                
                int bytesRead;
                byte[] bytes = new byte[1024];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                while((bytesRead = is.read(bytes)) != -1) 
                {
                    baos.write(bytes, 0, bytesRead);
                }
                byte[] bytesReceived = baos.toByteArray();
                baos.close();

                is.close();
                // The response text is appended to the PSD base address to form the download link.
                String response = new String(bytesReceived);
                String psdURL = response;
                
                conn.disconnect();
                
                //email psd to user.
                Debugger.print(psdURL);
                psdURL = PSD_TARGET_URL + psdURL;
                // The link is added as a URLSpan after the explanatory text, so mail clients that
                // keep spans show it as a link.
                SpannableStringBuilder builder = new SpannableStringBuilder();
                builder.append(Strings.get(R.string.psd_info));
                int start = builder.length();
                builder.append(psdURL);
                int end = builder.length();
                builder.setSpan(new URLSpan(psdURL), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // message/rfc822 limits the chooser to email apps; the recipient field is left
                // empty for the user to fill.
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Infinite Design PSD");
                emailIntent.putExtra(Intent.EXTRA_TEXT, builder);
                startActivity(Intent.createChooser(emailIntent, Strings.get(R.string.select_application)));
                
            }
            catch (MalformedURLException e)
            {
                // A malformed address is only printed and does not set failed, so no error toast
                // follows.
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                failed = true;
            }
            
            return null;
        }
        
        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            // Values come from publishProgress in doInBackground and are applied on the main
            // thread.
            dialog.setProgress(progress[0]);
        }
        
        @Override
        protected void onPostExecute(Void result)
        {
            // Dismissing can throw if the activity's window is gone; that is ignored.
            try{
                dialog.dismiss();
            } catch (Exception e){}
            if (failed) Toast.makeText(Gallery.this, "There was an unexpected error. Please try again.", Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Opens the online gallery: if an external viewer app is installed, a JSON list of uploads is
     * downloaded to uploads.json and the viewer is started with it; otherwise, or when the
     * download fails, onPostExecute opens DesignOnlineGallery.
     */
    class RetrieveImagesTask extends AsyncTask<Void, Void, Void> {

        private Exception exception;
        ProgressDialog dialog;
        /**
         * True only when the external viewer was started; onPostExecute reads it to choose the
         * fallback.
         */
        private boolean hasInspire;

        protected void onPreExecute() {
        	super.onPreExecute();
        	// A progress dialog covers the lookup and download, and is dismissed in onPostExecute.
        	dialog = ProgressDialog.show(Gallery.this, null, Strings.get(R.string.please_wait));
        }

        protected Void doInBackground(Void... voids) {
         
            // The viewer is looked up under a first package name, then a second; each name works
            // like the web-search option in onCreate.
            PackageManager pm = getPackageManager();
            ComponentName componentName = new ComponentName("com.dalvetec.inspirestream", "com.dalvetec.inspirestream.Main");
            ActivityInfo af = null;
            // Found at once: the catch block is skipped and the shared code after it does the
            // download and launch.
            try {
                af = pm.getActivityInfo(componentName, 0);
            } 
            catch (PackageManager.NameNotFoundException e2) {
                
                // Only the second name is left; if it is also missing, af stays null and nothing
                // is launched, leaving hasInspire false.
                componentName = new ComponentName("com.dalvetec.inspirestreamfree", "com.dalvetec.inspirestreamfree.Main");  
                try {
                    af = pm.getActivityInfo(componentName, 0);
                } 
                catch (PackageManager.NameNotFoundException e) {
                    //direct to online gallery.
                }
                
                // Second component found: download and launch happen here and return, so the
                // shared code below does not run again.
                Intent inspireIntent = new Intent("android.intent.action.MAIN", null);  
                if (af != null) {
                    try{
                        // The server reply is read line by line and joined without line breaks
                        // into one JSON string.
                        URL u = new URL("http://www.studio.example/listImages.php");
                        
                        URLConnection ucon = u.openConnection();
                        
                        StringBuilder builder = new StringBuilder();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(ucon.getInputStream()));
                        String line = null;
                        while ((line = reader.readLine()) != null)
                        {
                            builder.append(line);
                        }
                        
                        String json = builder.toString();
                        // The list is written to uploads.json under the extra path; the viewer
                        // receives that full path as "images_location".
                        String filepath = "uploads.json";
                        FileManager.fileExists(FileManager.getExtraPath(), filepath);
                        String imageFile = FileManager.getFilePath(FileManager.getExtraPath(), filepath);
                        
                        // The file is created if missing and then overwritten from the start.
                        File file = new File(imageFile);
                        
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        
                        // The FileWriter writes through the FileOutputStream's descriptor; closing
                        // the BufferedWriter and the stream ends the write.
                        FileOutputStream fo = new FileOutputStream(file);
                        
                        FileWriter fw = new FileWriter(fo.getFD());  
                        BufferedWriter bw = new BufferedWriter(fw);  
                        bw.write(json);
                        bw.flush();
                        fw.flush();
                        fo.flush();
                        bw.close();
                        fo.close();
                        reader.close();
                        
                        // The viewer gets the app icon, a title and "view" as its action text.
                        inspireIntent.putExtra("icon", ((BitmapDrawable) res.getDrawable(R.drawable.icon)).getBitmap());
                        inspireIntent.putExtra("images_location", imageFile);
                        inspireIntent.putExtra("title", "Infinite Painter Uploads");
                        inspireIntent.putExtra("android.intent.extra.TEXT", "view");

                        inspireIntent.setComponent(componentName);
                        inspireIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
                        // Set just before startActivity, so an exception during the download
                        // leaves it false and the in-app gallery opens instead.
                        hasInspire = true;
                        startActivity(inspireIntent);
                    } catch (MalformedURLException e){
                        e.printStackTrace();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    // Returns so the shared block below is skipped for the second component.
                    return null;
                }
            }
            
            // Reached when the first component was found, or when neither was and af is null; in
            // that case nothing is launched.
            Intent inspireIntent = new Intent("android.intent.action.MAIN", null);  
            // Same download, write and launch steps as the block above, for the first component.
            if (af != null) {
                try{
                    URL u = new URL("http://www.studio.example/listImages.php");
                    
                    URLConnection ucon = u.openConnection();
                    
                    StringBuilder builder = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(ucon.getInputStream()));
                    String line = null;
                    while ((line = reader.readLine()) != null)
                    {
                        builder.append(line);
                    }
                    
                    System.out.println("Builder string => " + builder.toString());
                    
                    String json = builder.toString();
                    String filepath = "uploads.json";
                    FileManager.fileExists(FileManager.getExtraPath(), filepath);
                    String imageFile = FileManager.getFilePath(FileManager.getExtraPath(), filepath);
                    
                    File file = new File(imageFile);
                    
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    
                    FileOutputStream fo = new FileOutputStream(file);
                    
                    FileWriter fw = new FileWriter(fo.getFD());  
                    BufferedWriter bw = new BufferedWriter(fw);  
                    bw.write(json);
                    bw.flush();
                    fw.flush();
                    fo.flush();
                    bw.close();
                    fo.close();
                    reader.close();
                    inspireIntent.putExtra("icon", ((BitmapDrawable) res.getDrawable(R.drawable.icon)).getBitmap());
                    inspireIntent.putExtra("images_location", imageFile);
                    inspireIntent.putExtra("title", "Infinite Painter Uploads");
                    inspireIntent.putExtra("android.intent.extra.TEXT", "view");

                    inspireIntent.setComponent(componentName);
                    inspireIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
                    hasInspire = true;
                    startActivity(inspireIntent);
                } catch (MalformedURLException e){
                    e.printStackTrace();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            return null;
        }
        
        /**
         * Runs on the main thread after the task: the dialog closes and, unless the external
         * viewer was started, the in-app DesignOnlineGallery opens.
         */
        @Override
        protected void onPostExecute(Void v) {
        	Debugger.print("Closing");
        	dialog.dismiss();
        	if (!hasInspire)
        	{
        		Intent intent4 = new Intent(Gallery.this,DesignOnlineGallery.class);
        		startActivity(intent4);
        	}	
        }
    }
    
    /**
     * Uploads one preview bitmap as a JPEG through HttpFileUploader behind a progress dialog, then
     * shows a confirmation toast.
     */
    class SendImageTask extends AsyncTask<Bitmap, Void, Void> {

        ProgressDialog dialog;

        protected void onPreExecute() {
        	super.onPreExecute();
        	dialog = ProgressDialog.show(Gallery.this, null, Strings.get(R.string.please_wait));
        }

        /**
         * Only the first bitmap argument is used; Project.upload passes exactly one.
         */
        protected Void doInBackground(Bitmap... bitmaps) 
        {
        	Bitmap image = bitmaps[0];
	    	
    	    try
		    {
	    	    Bitmap myImage = image;
		    	
	    	    // JPEG at quality 100; the compressed bytes are held in memory and handed to the
	    	    // uploader as a stream.
	    	    Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
			    ByteArrayOutputStream byts = new ByteArrayOutputStream();
			    myImage.compress(format, 100, byts);

			    String myserver = "http://www.studio.example/uploader.php";
			    // HttpFileUploader gets the server address and two fixed field values; doStart
			    // sends the stream with "-" as its second argument.
			    HttpFileUploader htfu = new HttpFileUploader(myserver,"", "test");
			    htfu.doStart(new ByteArrayInputStream(byts.toByteArray()), "-");
		    }
		    catch(Exception e)
		    {
			    // Any exception is only logged; onPostExecute still shows the submitted toast.
			    Debugger.print("Error Readingfile", e.toString());
		    }
        	
			return null;
        }
        
        @Override
        protected void onPostExecute(Void v) {
        	Debugger.print("Closing");
        	dialog.dismiss();
            
        	// The toast is shown after every run, since doInBackground reports no result.
        	Toast.makeText(Gallery.this, R.string.online_submit_toast, Toast.LENGTH_LONG).show();
        }
    }
    
}
