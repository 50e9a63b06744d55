/*
 * Runs the drawing screen. onCreate wires every toolbar button so that it posts an integer code to
 * one Handler, and publishes that Handler in Container.handler so other classes can post the same
 * codes. The handler's switch changes the static brush, mode, selection and layer state kept in
 * BrushManager, DesignMainView, LayersManager, Symmetry and Selection, and then usually posts code
 * 4 so the bars show the new state. Code 6 performs the first load, from a shared image, a fresh
 * canvas or LayersManager.load on a background thread. onPause saves while needsSaving is set,
 * onActivityResult turns a picked, captured or searched image into an Image brush or into a
 * stroke's new image, and the hardware keys move between layers, toggle the bars or open the exit
 * menu. The options menu leads to saving, export through StitchingService or the nested
 * CreatePSDTask, the painter export and uploads, and FloodFillThread runs bucket fills off the
 * main thread.
 */
package com.dalvetec.id;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.dalvetec.design.Action;
import com.dalvetec.design.ActionManager;
import com.dalvetec.design.BrushManager;
import com.dalvetec.design.Camera;
import com.dalvetec.design.ColorButtonView;
import com.dalvetec.design.Container;
import com.dalvetec.design.DesignImageSearch;
import com.dalvetec.design.DesignMainControls;
import com.dalvetec.design.FileManager;
import com.dalvetec.design.FloodFill;
import com.dalvetec.design.FontManager;
import com.dalvetec.design.GuideLines;
import com.dalvetec.design.Help;
import com.dalvetec.design.ImageManager;
import com.dalvetec.design.Layer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.MenuOption;
import com.dalvetec.design.OnBrushChangedListener;
import com.dalvetec.design.PaintManager;
import com.dalvetec.design.PaintTracer;
import com.dalvetec.design.PathCreator;
import com.dalvetec.design.PathManager;
import com.dalvetec.design.PathTracer;
import com.dalvetec.design.Pressure;
import com.dalvetec.design.Selection;
import com.dalvetec.design.SizeButtonView;
import com.dalvetec.design.StrictManager;
import com.dalvetec.design.Stroke;
import com.dalvetec.design.StrokeManager;
import com.dalvetec.design.Style;
import com.dalvetec.design.StyleManager;
import com.dalvetec.design.TextManager;
import com.dalvetec.design.brushes.Brush;
import com.dalvetec.design.brushes.BrushEditor;
import com.dalvetec.design.brushes.CircleGuide;
import com.dalvetec.design.brushes.CurveGuide;
import com.dalvetec.design.brushes.Eraser;
import com.dalvetec.design.brushes.FatFinger;
import com.dalvetec.design.brushes.Hand;
import com.dalvetec.design.brushes.Image;
import com.dalvetec.design.brushes.Knife;
import com.dalvetec.design.brushes.LazyFinger;
import com.dalvetec.design.brushes.LineGuide;
import com.dalvetec.design.brushes.MultiSelector;
import com.dalvetec.design.brushes.ObjectMover;
import com.dalvetec.design.brushes.PaintBucket;
import com.dalvetec.design.brushes.PathEditor;
import com.dalvetec.design.brushes.PathMover;
import com.dalvetec.design.brushes.PathTransformer;
import com.dalvetec.design.brushes.Pen;
import com.dalvetec.design.brushes.PerceptionTransformer;
import com.dalvetec.design.brushes.Shape;
import com.dalvetec.design.brushes.Symmetry;
import com.dalvetec.design.brushes.TangentGuide;
import com.dalvetec.design.brushes.Text;
import com.dalvetec.design.brushes.TouchFilter;
import com.dalvetec.design.settings.DesignPreferencesActivity;
import com.dalvetec.design.views.ArcMenu;
import com.dalvetec.design.views.BackgroundColorButton;
import com.dalvetec.design.views.BrushDialog;
import com.dalvetec.design.views.BrushPicker;
import com.dalvetec.design.views.ColorsDialog;
import com.dalvetec.design.views.CustomShapeDialog;
import com.dalvetec.design.views.CustomStampDialog;
import com.dalvetec.design.views.DesignMainView;
import com.dalvetec.design.views.DesignProjects;
import com.dalvetec.design.views.FullDialog;
import com.dalvetec.design.views.GridView;
import com.dalvetec.design.views.InspireDialog;
import com.dalvetec.design.views.MultiMenuButton;
import com.dalvetec.design.views.PaintDialog;
import com.dalvetec.design.views.PainterProjects;
import com.dalvetec.design.views.PolygonDialog;
import com.dalvetec.design.views.Popup;
import com.dalvetec.design.views.SymmetryDialog;
import com.dalvetec.infinitestudio.Strings;

import custom.utils.Debugger;
import custom.utils.HttpFileUploader;
import custom.utils.HttpUtil;
import custom.utils.Line;
import custom.utils.Point;
import custom.utils.UsefulMethods;

import google.analytics.easytracker.TrackedActivity;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

/**
 * The main drawing screen. It wires the toolbars and menus, and sends every action through one
 * Handler whose message codes are shared with other classes via Container.handler.
 * It holds the sketch view, handles hardware keys and, while resumed, feeds accelerometer tilt to
 * FatFinger. It hosts the save, upload, fill, canvas setup, image-size, export and painter-export
 * dialogs; the canvas ones read and write the static canvas state in LayersManager and Camera.
 */
public class DesignMain extends TrackedActivity implements SensorEventListener {
	/**
	 * Bundle key under which a TOAST_MODE (7) message carries the mode to name. Case 7 reads the
	 * literal "mode", so the constant and that literal must stay equal.
	 */
	public static final String TOAST_MODE_KEY = "mode";
	/**
	 * Bundle key for the optional message text of codes 27 and 28. When the key is absent, code 27
	 * leaves the new dialog without a message and code 28 keeps the current one.
	 */
	public static final String PROGRESS_KEY = "progress";
	/**
	 * Request code for the settings screen. options() starts that screen with the literal 0, and
	 * onActivityResult answers 0 by calling updateFromPreferences.
	 */
	private static final int SETTINGS = 0;
	
	/**
	 * Set in onCreate. onResume and onStop test it for null before they register or unregister the
	 * accelerometer listener.
	 */
	private SensorManager sensorManager = null;
	private static final String ACCOUNT_PREFS_NAME = "prefs";
	private static final String ACCESS_KEY_NAME = "ACCESS_KEY";
	private static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";
	
	/**
	 * Gates the vibration of code 3. It is read in onCreate and again by updateFromPreferences, so
	 * a change made in settings applies once the settings screen returns.
	 */
	private boolean vibrateOn;
	/**
	 * The text bar's size field. It is kept as a field so code 107 can write the current
	 * TextManager.size into it, which fires sizeWatcher and stores the same value again.
	 */
	private EditText textSize;
	/**
	 * The watchers last attached by setupTextBar. Each call removes them before it attaches new
	 * ones, so repeated code-95 messages do not pile up listeners that all write TextManager.
	 */
	private TextWatcher textWatcher, sizeWatcher;
	
	/**
	 * Read from the "from_pm" extra of the launching intent. When true, case 6 ignores any other
	 * extras, and the exit menus end with setResult instead of starting Gallery.
	 */
	private boolean fromProjectManager;
	/**
	 * Cleared when the search key goes down and set when it is held long enough for
	 * onKeyLongPress.
	 */
	private boolean searchLongPressed;
	/**
	 * Whether the progress overlay is showing. Codes 8 and 9 test it, so a repeated message
	 * neither shows the overlay twice nor dismisses it twice.
	 */
	boolean progress = false;
	
	private LinearLayout linearContainer, leftBar, layerBar;
	private RelativeLayout topBar;
	private TableLayout textBar;
	
	/**
	 * The drawing surface. onCreate and onResume hand it mHandler through resume, and onDestroy
	 * calls destroyAll before dropping the reference.
	 */
	private DesignMainView view;
	
	// Preference keys
	public static final String PREF_PROJECT_NAME = "PREF_PROJECT_NAME";
	/**
	 * Case 6 clears this key after the first start, so the welcome help shows only once. onCreate
	 * and case 6 use the literal string rather than this constant.
	 */
	public static final String PREF_TUTORIAL = "PREF_TUTORIAL_10";
	public static final String PREF_EDIT_TUTORIAL = "PREF_EDIT_TUTORIAL";
	public static final String PREF_LAYER_TUTORIAL = "PREF_LAYER_TUTORIAL";
	public static final String PREF_GUIDE_TUTORIAL = "PREF_GUIDE_TUTORIAL";
	public static final String PREF_EDIT = "PREF_EDIT";
	public static final String PREF_ERASE = "PREF_ERASE";
	public static final String PREF_FILL = "PREF_FILL";
	public static final String PREF_HAND = "PREF_HAND";
	public static final String PREF_LAST_ERASER = "PREF_LAST_ERASER";
	public static final String PREF_MOVE = "PREF_MOVE";
	public static final String PREF_PEN = "PREF_PEN";
	public static final String PREF_SHAPE = "PREF_SHAPE";
	
	/**
	 * Set to true by case 6 when the activity is launched with extras whose action is not
	 * ACTION_SEND.
	 */
	protected boolean returnToPainter;
	/**
	 * Case 20 rebuilds and shows the layer bar only while this is true. It is set by code 58, by
	 * the volume keys and by codes 514 and 515, and cleared wherever the bar is closed.
	 */
	protected boolean showLayers;
	/**
	 * These flags let onKeyUp skip the short-press action after onKeyLongPress has already acted
	 * on the same key.
	 */
	private boolean menuLongPressed;
	private boolean backLongPressed;
	
	/**
	 * Shared by the export dialogs. Each dialog sets it from the canvas size, its seek bar
	 * rewrites it as progress + 10, and the Save button copies it into StitchingService.size.
	 */
	private int size;//image size when saving
	/**
	 * Label filled by code 93 with Camera.getZoomText() and hidden by code 94.
	 */
	private TextView zoom;
	
	/**
	 * onPause saves the project only while this is set. Code 6 sets it on most load paths, and the
	 * "Exit" entries clear it so that leaving discards the changes.
	 */
	public boolean needsSaving;
	
	/**
	 * Spinner shown by code 8 and hidden by code 9, together with the view's own progress display.
	 */
	ProgressBar pr;
	/**
	 * progressBar is the determinate dialog of codes 27 to 29 and is null while none is open. pd
	 * is the loading dialog shown in onCreate and dismissed by case 6.
	 */
	private ProgressDialog progressBar, pd;
	public static int progressBarStatus = 0;
	
	private Button options;
	
	/**
	 * Created near the end of onCreate. The listeners built before it read the field only when
	 * they are clicked, and by then it has been assigned.
	 */
	private Handler mHandler;
	/**
	 * The default shared preferences. Static, so Gallery can fill it and BrushDialog and
	 * SizeButtonView can read brush presets through it.
	 */
	public static SharedPreferences prefs;
	
	/**
	 * Request codes for startActivityForResult. The calls and onActivityResult use the literals
	 * 10, 11 and 12, so changing one of these constants alone changes nothing.
	 */
	public static final int LOAD_LAST_PROJECT = 6;
	public static final int RETURNING_IMAGE_FOR_BACKGROUND = 9;
	public static final int RETURNING_IMAGE_FROM_CAMERA = 11;
	public static final int RETURNING_IMAGE_FROM_GALLERY = 10;
	public static final int RETURNING_IMAGE_FROM_WEB_SEARCH = 12;

	/**
	 * Folder name under DESIGN_PROJECTS for saveProject and limitRecoveries. It is read from
	 * PREF_PROJECT_NAME, replaced by Gallery.getNewProjectName() for a shared image and set to
	 * null for other external launches; the exit menus skip saving while it is null.
	 */
	public static String projectName;
	public static String fileName;
	
	/**
	 * Static and null until set, so readers must handle the null case.
	 * When this is set before a picker is launched, the picked image replaces this stroke's image
	 * and an undo action is added, instead of switching to the image brush. It is cleared after
	 * use.
	 */
	public static Stroke changePictureStroke = null;

	/**
	 * When set, code 2 also hides the top, left and text bars, and the export entry of the options
	 * menu opens launchFreeExportDialog.
	 */
	public static boolean lock = false;
	/**
	 * Selects the import menu without the camera entry, and chooses which store page is opened
	 * when none of the four target packages is installed for the painter export.
	 */
	public static boolean amazon = false;
	
	private Resources res;
	
	
	// Tags for handler messages
	public static final int TOAST_MODE = 7;

	/**
	 * Codes handled by mHandler. The switch and the senders use the numeric literals, so each
	 * constant must match its case. A code without a case, such as 1, 12, 68, 80, 81, 91 or 92,
	 * falls through the switch and does nothing.
	 */
	public static final int CLOSE = 0;
	public static final int HIDE_ACTION_BAR = 2;
	public static final int LIGHT_VIBRATE = 3;
	public static final int UPDATE_BUTTONS = 4;
	public static final int LAUNCH_PATH_CREATOR = 5;
	public static final int LAUNCH_REDRAW = 8;
	public static final int DISMISS_REDRAW = 9;
	public static final int SHOW_ERROR_UPLOADING = 10;
	public static final int SHOW_SUCCESS_UPLOADING = 11;
	public static final int UPDATE_GLOBAL = 12;
	public static final int SHOW_LAYER_BAR = 20;
	public static final int UPDATE_LAYER_BAR = 21;
	public static final int GET_IMAGE = 22;
	public static final int LAUNCH_PAINT_DIALOG = 23;
	public static final int SHOW_MENU_BUTTON = 24;
	public static final int HIDE_MENU_BUTTON = 25;
	public static final int LAUNCH_GOOGLE_SEARCH = 26;
	public static final int LAUNCH_SAVE_DIALOG = 27;
	public static final int UPDATE_SAVE_DIALOG = 28;
	public static final int DISMISS_SAVE_DIALOG = 29;
	public static final int START_JAJA = 30;
	public static final int STOP_JAJA = 31;

	/**
	 * Codes posted by the toolbar buttons and menus. A few values are shared by name: REDO_PRESSED
	 * is 56 and LAYERS_PRESSED is 58, the codes case 56 and case 58 handle.
	 */
	public static final int UNDO_PRESSED = 51;
	public static final int REDO_PRESSED = 56;
	public static final int MENU_PRESSED = 50;
	public static final int ERASER_PRESSED = 52;
	public static final int CLEAR_PRESSED = 53;
	public static final int KNIFE_PRESSED = 54;
	public static final int EDIT_PRESSED = 62;
	public static final int HAND_PRESSED = 61;
	public static final int IMAGE_PRESSED = 60;
	public static final int SYM_PRESSED = 59;
	public static final int LAYERS_PRESSED = 58;
	public static final int BRUSH_OPS_PRESSED = 57;
	public static final int FULLSCREEN_PRESSED = 79;
	public static final int ZOOM_IN_PRESSED = 80;
	public static final int ZOOM_OUT_PRESSED = 81;	
	public static final int EDIT_ADD_PRESSED = 82;
	public static final int EDIT_SUB_PRESSED = 83;
	public static final int EDIT_CLEAR_PRESSED = 84;
	public static final int EDIT_OPTIONS_PRESSED = 85;
	public static final int EDIT_MULTI_PRESSED = 86;
	public static final int EDIT_SINGLE_PRESSED = 87;
	
	public static final int PAINT_PRESSED = 66;
	public static final int SHAPES_PRESSED = 63;
	public static final int CIRCLE_GUIDE_PRESSED = 65;
	public static final int LINE_GUIDE_PRESSED = 64;
	
	
	public static final int TEXT_PRESSED = 67;
	public static final int HELP_PRESSED = 68;
	public static final int SAVE_PRESSED = 69;
	public static final int SNAP_ENDS_PRESSED = 70;
	public static final int SNAP_POINTS_PRESSED = 71;
	public static final int SNAP_PATHS_PRESSED = 72;
	public static final int SHAPES_LINE_PRESSED = 73;
	public static final int SHAPES_RECT_PRESSED = 74;
	public static final int SHAPES_ROUND_RECT_PRESSED = 75;
	public static final int SHAPES_ELLIPSE_PRESSED = 76;
	
	public static final int SHAPES_POLYGON_PRESSED = 77;
	public static final int SHAPES_CUSTOM_PRESSED = 78;
	public static final int SHOW_CUSTOM_SHAPES = 88;
	public static final int REFRESH_PRESSED = 89;
	public static final int INVALIDATE = 90;
	public static final int SHOW_TOP_BAR = 91;
	public static final int HIDE_TOP_BAR = 92;
	public static final int SHOW_ZOOM = 93;
	public static final int HIDE_ZOOM = 94;
	public static final int SHOW_TEXT_BAR = 95;
	public static final int HIDE_TEXT_BAR = 96;
	public static final int SHOW_NEW_DIALOG = 97;
	public static final int LAUNCH_COLOR_WHEEL = 98;
	public static final int UPDATE_COLOR_BUTTON = 99;
	public static final int FORCE_EYEDROPPER = 105;
	public static final int LAUNCH_FILL_DIALOG = 106;
	public static final int UPDATE_TEXT_SIZE = 107;
	public static final int SAVE_SHAPE_PRESSED = 108;
	public static final int UPDATE_SIZE_BUTTON = 109;
	
	int menuMode=0;

	/**
	 * The edit bar's add (0) or subtract (1) switch. The design MultiSelector has no such mode; only
	 * the switch image follows it.
	 */
	private int selectMode = 0;
	
	private static final int MENU_MAIN=0;
	private static final int MENU_CORRECTIONS=1;
	private static final int MENU_NAVIGATION=2;
	private static final int MENU_LAYERS=3;
	private static final int MENU_EDITOR=4;
	private static final int MENU_GUIDES=5;
	private static final int MENU_SHAPES=6;
	private static final int MENU_TEXT=7;

	/**
	 * Builds the screen in a fixed order: preferences and static managers first, then the
	 * orientation request and the loading dialog, then every view and listener, then mHandler, and
	 * last Container.handler, view.resume and updateFromPreferences. The listeners only post
	 * codes, so none of them needs the Handler before it exists. Creating the Handler after
	 * view.resume would hand the view a null handler.
	 */
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Strings.init(this);
		
		Intent i = getIntent();
		// getIntent() is checked for null; without the extra the flag stays false.
		if(i!=null)fromProjectManager = i.getBooleanExtra("from_pm", false);
		
		// Assigned before anything reads it. The MultiMenuButtons below receive this instance, and
		// the static readers named on the field use it as well.
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The project to open or save. It stays null when the preference was never written, and
		// the exit menus then skip saving.
		projectName = prefs.getString("PREF_PROJECT_NAME", null);

		FileManager.init(this);
		// Pressure input starts switched off. SizeButtonView can turn Pressure.on on later, and
		// codes 30 and 31 then save it with the brush settings.
		Pressure.init(1, 1);
		Pressure.on = false;
		FontManager.init(this.getAssets());
		Typeface.createFromAsset(getAssets(), "ARIAL.TTF");
		// The text brush starts with the bundled Arial asset. The font picker in setupTextBar can
		// replace it with any .ttf asset.
		TextManager.font = "ARIAL.TTF";

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// Screen size in pixels. The canvas-size dialogs centre the bounds rectangle on it, and
		// the export dialogs use it for the size label when the canvas has no bounds.
		Camera.screen_w = width;
		Camera.screen_h = height;
		// Default orientation when none is stored: landscape (2) when the display is wider than
		// tall, otherwise portrait (1). A 1280 x 800 display gives 2.
		int o = (width > height) ? 2 : 1;
		LayersManager.orientation = prefs.getInt("PREF_ORIENTATION", o);
		// Each branch requests an orientation only when it differs from the current request.
		// updateFromPreferences repeats the same mapping after settings change.
		switch (LayersManager.orientation) {
		case 0:// Use Phone's Orientation
			if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			break;
		case 1:// Port
			if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case 2:// Land
			if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		}
		
		// Loading dialog that cannot be cancelled. Each branch of case 6, or the background loader
		// it starts, dismisses it.
		pd = ProgressDialog.show(this, "Loading", "Loading Project", true, false);
		
		// Must come before every findViewById below, because they all look up views in this
		// layout.
		setContentView(R.layout.main);
		
		/** The shared resources object to retrieve objects from */
		res = getResources();
		/** GET ALL VIEWS */
		final Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		pr = (ProgressBar) findViewById(R.id.progressImage);
		view = (DesignMainView) findViewById(R.id.main_view);
		zoom = (TextView) findViewById(R.id.zoom_text);
		textBar = (TableLayout) findViewById(R.id.text_bar);

		// True until the tutorial has been shown once; case 6 then shows it over the normal load.
		final boolean starting = prefs.getBoolean("PREF_TUTORIAL_10", true);
		vibrateOn = prefs.getBoolean("PREF_VIBRATE_ON", true);
		
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Registered at the fastest rate here. onResume registers the same listener again at the
		// normal rate, and onStop removes it.
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
		
		// ImageManager reads images through this resolver. onActivityResult assigns it again
		// before each image import.
		ImageManager.contentResolver = getContentResolver();

		// buttons
		final ColorButtonView colorBtn = (ColorButtonView) findViewById(R.id.colors_button);
		final SizeButtonView sizeBtn = (SizeButtonView) findViewById(R.id.brushes_button);

		layerBar = (LinearLayout) findViewById(R.id.layer_bar);

		ScrollView scroll = (ScrollView) findViewById(R.id.layer_scroll);
		// Hides the layer list's scroll bar.
		scroll.setVerticalScrollBarEnabled(false);
		linearContainer = (LinearLayout) findViewById(R.id.layer_container);
		Button layerCloseButton = (Button) findViewById(R.id.layer_close_btn);
		layerCloseButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Closing the layer bar also clears showLayers, so a later code 20 does not bring
				// it back.
				layerBar.setVisibility(View.GONE);
				showLayers = false;
			}
		});
		final View strokesPanel = findViewById(R.id.strokes_panel);
		findViewById(R.id.strokes_open_btn).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Opens or closes the objects panel; case 19 fills it.
				strokesPanel.setVisibility((strokesPanel.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
				// The panel is flipped first, so case 19 sees the new visibility: it fills the
				// panel when it has just opened and does nothing when it has just closed.
				mHandler.sendEmptyMessage(19);
			}
		});
		Button layerOpenButton = (Button) findViewById(R.id.layer_open_btn);
		layerOpenButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Code 58 restores a normal brush, sets showLayers and asks case 20 to fill the
				// layer bar.
				mHandler.sendEmptyMessage(58);
			}
		});

		topBar = (RelativeLayout) findViewById(R.id.top_bar);
		leftBar = (LinearLayout) findViewById(R.id.left_bar);

		Button bottomMenu = (Button) findViewById(R.id.bottom_menu);
		bottomMenu.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Code 50 flips the top and left bars.
				mHandler.sendEmptyMessage(50);
			}
		});
		Button bottomUndo = (Button) findViewById(R.id.bottom_undo);
		bottomUndo.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Code 51 undoes, but only while the undo stack is not empty.
				mHandler.sendEmptyMessage(51);
			}
		});
		Button bottomRedo = (Button) findViewById(R.id.bottom_redo);
		bottomRedo.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Code 56 redoes, but only while the redo stack is not empty.
				mHandler.sendEmptyMessage(56);
			}
		});

		// Each MenuItem gives the button an off and an on image and an active() test built from
		// DesignMainView.mode and the type of Symmetry.brush. The eraser has type -3 and the knife
		// -1, both in mode -1.
		final MultiMenuButton eraser = (MultiMenuButton) findViewById(R.id.eraser);
		eraser.setItems(findViewById(R.id.eraser_alt_bar), new MultiMenuButton.MenuItem[] {
		/** Eraser */
		new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.eraser_alt_1), R.drawable.eraser, R.drawable.eraser_on) {

			@Override
			public void onClick() {
				mHandler.sendEmptyMessage(52);
			}

			@Override
			public boolean active() {
				return DesignMainView.mode == -1 && Symmetry.brush != null && Symmetry.brush.type == -3;
			}
			
		/** Knife */}, new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.eraser_alt_2), R.drawable.knife, R.drawable.knife_on) {

			@Override
			public void onClick() {
				mHandler.sendEmptyMessage(54);
			}

			@Override
			public boolean active() {
				return DesignMainView.mode == -1 && Symmetry.brush != null && Symmetry.brush.type == -1;
			}
			
		/** Clear */}, new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.eraser_alt_3), R.drawable.clear, R.drawable.clear) {

			@Override
			public void onClick() {
				mHandler.sendEmptyMessage(53);
			}

			@Override
			public boolean active() {
				// Clear is an action, not a tool, so it is never reported as active.
				return false;
			}
			
		}}, 2, prefs, "PREF_ERASE");

		/** Mover */

		final MultiMenuButton move = (MultiMenuButton) findViewById(R.id.move);
		move.setItems(findViewById(R.id.move_alt_bar), new MultiMenuButton.MenuItem[] {
		/** Object Mover */
		new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.move_alt_1), R.drawable.move_object, R.drawable.move_object_on) {

			@Override
			public void onClick() {
				// Tapping this while the object mover (type 41) is active goes back to drawing.
				// Otherwise a normal current brush is kept in prevBrush, so code 66 can restore it
				// later.
				if (Symmetry.brush != null && Symmetry.brush.type == 41) {
					mHandler.sendEmptyMessage(66);
				} else {
					if (BrushManager.normalBrush(BrushManager.brush.type))
						BrushManager.prevBrush = BrushManager.brush;
					BrushManager.brush = new Eraser(BrushManager.brush.copy(), BrushManager.eraserUseCurrent);
					BrushManager.brush = new ObjectMover();
					// Every brush change in this file is followed by Symmetry.init(). The active()
					// tests and case 4 read Symmetry.brush, not BrushManager.brush.
					Symmetry.init();
				}
			}

			@Override
			public boolean active() {
				return Symmetry.brush != null && Symmetry.brush.type == 41;
			}
			
		/** Path Mover */}, new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.move_alt_2), R.drawable.move, R.drawable.move_on) {

			@Override
			public void onClick() {
				// The transform toggle is ignored while DesignMainView.touch is false. Turning it off
				// returns to drawing; turning it on switches to layers mode.
				if (DesignMainView.touch) {
					view.transform = !view.transform;
					layerBar.setVisibility(View.GONE);
					showLayers = false;

					if (!view.transform) {
						mHandler.sendEmptyMessage(66);
					} else
						view.changeMode(2);

					DesignMainView.split = false;
				}
			}

			@Override
			public boolean active() {
				// The path mover counts as active only in layers mode (2) with the view's
				// transform flag set.
				return DesignMainView.mode == 2 && view.transform;
			}
			
		}}, 2, prefs, "PREF_MOVE");

		/** Shape Button */
		final MultiMenuButton shapes = (MultiMenuButton) findViewById(R.id.shapes);
		shapes.setItems(findViewById(R.id.shapes_alt_bar), new MultiMenuButton.MenuItem[] {
		/** Line */
		new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.shapes_alt_1), R.drawable.line, R.drawable.line_on) {

			@Override
			public void onClick() {
				// prevBrush is cleared so code 66 keeps the current type instead of restoring an
				// older brush. The codes are queued in order, so 66 returns to drawing before 73
				// builds the line shape.
				BrushManager.prevBrush = null;
				mHandler.sendEmptyMessage(66);
				mHandler.sendEmptyMessage(73);
			}

			@Override
			public boolean active() {
				// Shape.shapeType tells the shape items apart while all of them use brush type 8:
				// 4 line, 0 rectangle, 2 circle, 5 custom path.
				return DesignMainView.mode == 0 && Symmetry.brush != null && Symmetry.brush.type == 8 && Shape.shapeType == 4;
			}
			
		/** Rect */}, new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.shapes_alt_2), R.drawable.rect, R.drawable.rect_on) {

			@Override
			public void onClick() {
				BrushManager.prevBrush = null;
				mHandler.sendEmptyMessage(66);
				// Code 74 builds the rectangle shape; the circle item sends 76 and the shapes item
				// 78.
				mHandler.sendEmptyMessage(74);
			}

			@Override
			public boolean active() {
				return DesignMainView.mode == 0 && Symmetry.brush != null && Symmetry.brush.type == 8 && Shape.shapeType == 0;
			}
			
		/** Circle */}, new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.shapes_alt_3), R.drawable.circle, R.drawable.circle_on) {

			@Override
			public void onClick() {
				BrushManager.prevBrush = null;
				mHandler.sendEmptyMessage(66);
				mHandler.sendEmptyMessage(76);
			}

			@Override
			public boolean active() {
				return DesignMainView.mode == 0 && Symmetry.brush != null && Symmetry.brush.type == 8 && Shape.shapeType == 2;
			}
			
		/** Shapes */}, new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.shapes_alt_4), R.drawable.shapes, R.drawable.shapes_on) {

			@Override
			public void onClick() {
				BrushManager.prevBrush = null;
				mHandler.sendEmptyMessage(66);
				mHandler.sendEmptyMessage(78);
			}

			@Override
			public boolean active() {
				return DesignMainView.mode == 0 && Symmetry.brush != null && Symmetry.brush.type == 8 && Shape.shapeType == 5;
			}
			
		/** Shape Warp */}, new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.shapes_alt_5), R.drawable.shape_warp, R.drawable.shape_warp_on) {

			@Override
			public void onClick() {
				BrushManager.prevBrush = null;
				mHandler.sendEmptyMessage(66);
				// Code 66 was only queued, so these lines run first. When 66 is handled, prevBrush
				// is null, so it keeps BrushManager.type 15 and builds the brush again from it.
				// Code 88 then asks for the shape the brush repeats.
				BrushManager.type = 15;
				PaintManager.create();
				BrushManager.create();
				Symmetry.init();
				mHandler.sendEmptyMessage(88);
			}

			@Override
			public boolean active() {
				return DesignMainView.mode == 0 && Symmetry.brush != null && Symmetry.brush.type == 15;
			}
			
		/** Shape Rolls */}, new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.shapes_alt_6), R.drawable.shape_roll, R.drawable.shape_roll_on) {

			@Override
			public void onClick() {
				BrushManager.prevBrush = null;
				mHandler.sendEmptyMessage(66);
				// Same sequence as the warp item, with type 12.
				BrushManager.type = 12;
				PaintManager.create();
				BrushManager.create();
				Symmetry.init();
				mHandler.sendEmptyMessage(88);
			}

			@Override
			public boolean active() {
				return DesignMainView.mode == 0 && Symmetry.brush != null && Symmetry.brush.type == 12;
			}
			
		/** Spray Shape */}, new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.shapes_alt_7), R.drawable.shape_spray, R.drawable.shape_spray_on) {

			@Override
			public void onClick() {
				BrushManager.prevBrush = null;
				mHandler.sendEmptyMessage(66);
				// Same sequence as the warp item, with type 18.
				BrushManager.type = 18;
				PaintManager.create();
				BrushManager.create();
				Symmetry.init();
				mHandler.sendEmptyMessage(88);
			}

			@Override
			public boolean active() {
				return DesignMainView.mode == 0 && Symmetry.brush != null && Symmetry.brush.type == 18;
			}
			
		}}, 2, prefs, "PREF_SHAPE");

		final MultiMenuButton brushes = (MultiMenuButton) findViewById(R.id.brushes);
		brushes.setItems(findViewById(R.id.brushes_alt_bar), new MultiMenuButton.MenuItem[] {
		/** Pen Round */
		new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.brushes_alt_1), R.drawable.pen_round, R.drawable.pen_round_on) {

			@Override
			public void onClick() {
				BrushManager.prevBrush = null;
				mHandler.sendEmptyMessage(66);
				// The round pen sets type 106, while its active() compares the type the built
				// brush reports with 0.
				BrushManager.type = 106;
				PaintManager.create();
				BrushManager.create();
				Symmetry.init();
			}

			@Override
			public boolean active() {
				return DesignMainView.mode == 0 && Symmetry.brush != null && Symmetry.brush.type == 0;
			}
			
		/** Pen Square */}, new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.brushes_alt_2), R.drawable.pen_square, R.drawable.pen_square_on) {

			@Override
			public void onClick() {
				BrushManager.prevBrush = null;
				mHandler.sendEmptyMessage(66);
				// Same sequence as the round pen, with type 102.
				BrushManager.type = 102;
				if (BrushManager.type == 15 || BrushManager.type == 12 || BrushManager.type == 18)
					Container.handler.sendEmptyMessage(88);
				if (BrushManager.type == 1)
					BrushManager.strictSmooth = true;
				if (BrushManager.type == 16) {
					BrushManager.strictSmooth = false;
					BrushManager.type = 1;
				}
				PaintManager.create();
				BrushManager.create();
				Symmetry.init();
			}

			@Override
			public boolean active() {
				return DesignMainView.mode == 0 && Symmetry.brush != null && Symmetry.brush.type == 0;
			}
			
			/** Pen Slant */
		}, new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.brushes_alt_3), R.drawable.pen_slant, R.drawable.pen_slant_on) {

			@Override
			public void onClick() {
				BrushManager.prevBrush = null;
				mHandler.sendEmptyMessage(66);
				// The slant, sharp and soft items all use the same active() test, on brush type 4.
				BrushManager.type = 103;
				PaintManager.create();
				BrushManager.create();
				Symmetry.init();
			}

			@Override
			public boolean active() {
				return DesignMainView.mode == 0 && Symmetry.brush != null && Symmetry.brush.type == 4;
			}
			
			/** Pen Sharp */
		}, new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.brushes_alt_4), R.drawable.pen_sharp, R.drawable.pen_sharp_on) {

			@Override
			public void onClick() {
				BrushManager.prevBrush = null;
				mHandler.sendEmptyMessage(66);
				BrushManager.type = 104;
				PaintManager.create();
				BrushManager.create();
				Symmetry.init();
			}

			@Override
			public boolean active() {
				return DesignMainView.mode == 0 && Symmetry.brush != null && Symmetry.brush.type == 4;
			}
			
			/** Pen Soft */
		}, new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.brushes_alt_5), R.drawable.pen_soft, R.drawable.pen_soft_on) {

			@Override
			public void onClick() {
				BrushManager.prevBrush = null;
				mHandler.sendEmptyMessage(66);
				BrushManager.type = 105;
				PaintManager.create();
				BrushManager.create();
				Symmetry.init();
			}

			@Override
			public boolean active() {
				return DesignMainView.mode == 0 && Symmetry.brush != null && Symmetry.brush.type == 4;
			}
			
		}}, 2, prefs, "PREF_PEN");

		final MultiMenuButton selector = (MultiMenuButton) findViewById(R.id.selector);
		selector.setItems(findViewById(R.id.selector_alt_bar), new MultiMenuButton.MenuItem[] {
		/** Normal Selector */
		new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.selector_alt_1), R.drawable.selector, R.drawable.selector_on) {

			@Override
			public void onClick() {
				// The codes run in order: 62 switches to the selector and mode 7, then 87 turns
				// multi-selection off. The multi item sends 86 instead.
				mHandler.sendEmptyMessage(62);
				mHandler.sendEmptyMessage(87);
			}

			@Override
			public boolean active() {
				return DesignMainView.mode == 7 && !MultiSelector.multi;
			}
			
		/** MultiSelector */}, new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.selector_alt_2), R.drawable.multi_selector, R.drawable.multi_selector_on) {

			@Override
			public void onClick() {
				mHandler.sendEmptyMessage(62);
				mHandler.sendEmptyMessage(86);
			}

			@Override
			public boolean active() {
				return DesignMainView.mode == 7 && MultiSelector.multi;
			}
			
		}}, 2, prefs, "PREF_EDIT");

		/** Image */
		final ImageButton images = (ImageButton) findViewById(R.id.image);
		images.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// The image button is a toggle: in image mode (3) it returns to drawing, otherwise
				// code 60 opens the import choices.
				if (DesignMainView.mode == 3)
					mHandler.sendEmptyMessage(66);
				else
					mHandler.sendEmptyMessage(60);
			}
		});

		/** Text */
		final ImageButton text = (ImageButton) findViewById(R.id.text);
		text.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// The same toggle for text mode (5) and code 67.
				if (DesignMainView.mode == 5)
					mHandler.sendEmptyMessage(66);
				else
					mHandler.sendEmptyMessage(67);
			}
		});

		/** Options */
		options = (Button) findViewById(R.id.options_button);
		options.setOnClickListener(new OnClickListener() {
			public void onClick(final View arg0) {
				mHandler.sendEmptyMessage(69);
			}
		});
		final ImageButton grid = (ImageButton) findViewById(R.id.grid);
		grid.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Only the snap flag flips here. Case 4 swaps the grid icon the next time the bars
				// refresh.
				GridView.snap = !GridView.snap;
				DesignMainView.redraw();
			}
		});

		/** Bucket Options */
		final MultiMenuButton bucket = (MultiMenuButton) findViewById(R.id.bucket);
		bucket.setItems(findViewById(R.id.bucket_alt_bar), new MultiMenuButton.MenuItem[] {
		/** Paint Bucket */
		new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.bucket_alt_1), R.drawable.bucket, R.drawable.bucket_on) {

			@Override
			public void onClick() {
				// Toggles fill mode. The bucket item stays active while the flag is set, and codes
				// 61 and 66 clear it.
				DesignMainView.fill = !DesignMainView.fill;
				PaintBucket.init();
				mHandler.sendEmptyMessage(4);
			}

			@Override
			public boolean active() {
				return DesignMainView.fill;
			}
			
		/** Free Polygon */}, new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.bucket_alt_2), R.drawable.free_poly, R.drawable.free_poly_on) {

			@Override
			public void onClick() {
				mHandler.sendEmptyMessage(66);
				// Free polygon is brush type 2. Code 66 is only queued, so it runs after this
				// brush is built and, with prevBrush unchanged, may restore an earlier brush.
				BrushManager.type = 2;
				PaintManager.create();
				BrushManager.create();
				Symmetry.init();
			}

			@Override
			public boolean active() {
				return DesignMainView.mode == 0 && Symmetry.brush != null && Symmetry.brush.type == 2;
			}
		}}, 2, prefs, "PREF_FILL");

		/** Pen */
		final ImageButton pen = (ImageButton) findViewById(R.id.pen);
		pen.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				BrushManager.prevBrush = null;
				mHandler.sendEmptyMessage(66);
				// The plain pen is brush type 1. Case 4 shows its on image only for that type in
				// draw mode.
				BrushManager.type = 1;
				PaintManager.create();
				BrushManager.create();
				Symmetry.init();
			}
		});

		/** Hand */
		final MultiMenuButton hand = (MultiMenuButton) findViewById(R.id.hand);
		hand.setItems(findViewById(R.id.hand_alt_bar), new MultiMenuButton.MenuItem[] {
		/** Hand */
		new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.hand_alt_1), R.drawable.hand, R.drawable.hand_on) {

			@Override
			public void onClick() {
				// Hand.mode picks the gesture: 0 pan, 3 zoom out, 2 zoom in, 1 rotate. Tapping the
				// item that is already active returns to drawing. Any other item sets its mode,
				// and code 61 enters hand mode.
				if (DesignMainView.mode == 1 && Hand.mode == 0) {
					mHandler.sendEmptyMessage(66);
				} else {
					Hand.mode = 0;
					mHandler.sendEmptyMessage(61);
				}
			}

			@Override
			public boolean active() {
				return DesignMainView.mode == 1 && Hand.mode == 0;
			}
			
		/** Zoom Out */}, new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.hand_alt_2), R.drawable.zoom_out, R.drawable.zoom_out_on) {

			@Override
			public void onClick() {
				if (DesignMainView.mode == 1 && Hand.mode == 3) {
					mHandler.sendEmptyMessage(66);
				} else {
					Hand.mode = 3;
					mHandler.sendEmptyMessage(61);
				}
			}

			@Override
			public boolean active() {
				return DesignMainView.mode == 1 && Hand.mode == 3;
			}
			
		/** Zoom In */}, new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.hand_alt_3), R.drawable.zoom_in, R.drawable.zoom_in_on) {

			@Override
			public void onClick() {
				if (DesignMainView.mode == 1 && Hand.mode == 2) {
					mHandler.sendEmptyMessage(66);
				} else {
					Hand.mode = 2;
					mHandler.sendEmptyMessage(61);
				}
			}

			@Override
			public boolean active() {
				return DesignMainView.mode == 1 && Hand.mode == 2;
			}
			
		/** Rotate */}, new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.hand_alt_4), R.drawable.rotate, R.drawable.rotate_on) {

			@Override
			public void onClick() {
				if (DesignMainView.mode == 1 && Hand.mode == 1) {
					mHandler.sendEmptyMessage(66);
				} else {
					Hand.mode = 1;
					mHandler.sendEmptyMessage(61);
				}
			}

			@Override
			public boolean active() {
				return DesignMainView.mode == 1 && Hand.mode == 1;
			}
			
		}}, 2, prefs, "PREF_HAND");

		/** Bounds */

		final Button boundsButton = (Button) findViewById(R.id.bounds_button);
		boundsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Opens the canvas-size and grid dialog; case 4 keeps this button's text in step
				// with LayersManager.bounds.
				launchImageSizeDialog();
			}
		});
		/** Guides */
		final ImageButton topGuides = (ImageButton) findViewById(R.id.top_guides);
		topGuides.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// The popup is inflated anew on each tap, so the on images below show the guides'
				// state at that moment.
				final View v = getLayoutInflater().inflate(R.layout.guides, null);
				final Popup popup = new Popup(DesignMain.this, v);
				popup.setPopStyle(1);
				popup.show(topGuides);
				final Button line = (Button) v.findViewById(R.id.line_guide);
				line.setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						// Each choice posts its code and closes the popup. Cases 64 and 65 keep at
						// most one of the line, circle and curve guides active.
						mHandler.sendEmptyMessage(64);
						popup.dismiss();
					}
				});
				if (LineGuide.active)
					line.setBackgroundResource(R.drawable.line_guide_on);
				final Button circle = (Button) v.findViewById(R.id.circle_guide);
				circle.setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						mHandler.sendEmptyMessage(65);
						popup.dismiss();
					}
				});
				if (CircleGuide.active)
					circle.setBackgroundResource(R.drawable.circle_guide_on);
			}
		});
		final ImageButton topSym = (ImageButton) findViewById(R.id.top_sym);
		topSym.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				mHandler.sendEmptyMessage(59);
			}
		});
		final ImageButton fullscreen = (ImageButton) findViewById(R.id.hand_fullscreen);
		fullscreen.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				mHandler.sendEmptyMessage(79);
			}
		});
		final ImageButton brushSettings = (ImageButton) findViewById(R.id.sketch_settings);
		brushSettings.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				mHandler.sendEmptyMessage(57);
			}
		});

		final ImageButton penSmooth = (ImageButton) findViewById(R.id.pen_smooth);
		penSmooth.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Only the flag flips; case 4 then shows the smooth or sharp icon.
				Pen.smooth = !Pen.smooth;
				mHandler.sendEmptyMessage(4);
			}
		});

		/** Other */
		final ImageButton other = (ImageButton) findViewById(R.id.other);
		other.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				View v = null;
				// The options popup depends on the tool: snapping options for the pen (type 1),
				// shape options for shapes (type 8), and in edit mode (7) code 85 opens the
				// selection menu instead. Any other tool shows nothing.
				if (DesignMainView.mode == 0 && Symmetry.brush != null) {
					if (Symmetry.brush.type == 1) {
						v = getLayoutInflater().inflate(R.layout.snapping, null);

						final TableRow snap1row = (TableRow) v.findViewById(R.id.snap_1_row);
						final TableRow snap2row = (TableRow) v.findViewById(R.id.snap_2_row);
						final TableRow snap3row = (TableRow) v.findViewById(R.id.snap_3_row);
						final TableRow considerSpinnerRow = (TableRow) v.findViewById(R.id.snap_4_row);

						final ToggleButton snapOn = (ToggleButton) v.findViewById(R.id.checkbox_0);
						// The listener is attached before setChecked, so a true GuideLines.snap
						// fires it and shows the rows. CompoundButton calls it only when the
						// checked state actually changes.
						snapOn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
								GuideLines.snap = arg1;
								if (GuideLines.snap) {
									snap1row.setVisibility(View.VISIBLE);
									snap2row.setVisibility(View.VISIBLE);
									snap3row.setVisibility(View.VISIBLE);
									considerSpinnerRow.setVisibility(View.VISIBLE);
								} else {
									snap1row.setVisibility(View.GONE);
									snap2row.setVisibility(View.GONE);
									snap3row.setVisibility(View.GONE);
									considerSpinnerRow.setVisibility(View.GONE);
								}
							}
						});
						snapOn.setChecked(GuideLines.snap);

						// These toggles get their state before their listeners exist, so setting
						// them does not write GuideLines back.
						final ToggleButton snap1 = (ToggleButton) v.findViewById(R.id.checkbox_1);
						snap1.setChecked(GuideLines.snapToEnds);
						final ToggleButton snap2 = (ToggleButton) v.findViewById(R.id.checkbox_2);
						snap2.setChecked(GuideLines.snapToPoints);
						final ToggleButton snap3 = (ToggleButton) v.findViewById(R.id.checkbox_3);
						snap3.setChecked(GuideLines.snapToPaths);

						final Spinner considerSpinner = (Spinner) v.findViewById(R.id.spinner);

						snap1.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
								GuideLines.snapToEnds = arg1;
							}
						});
						snap2.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
								GuideLines.snapToPoints = arg1;
							}
						});
						snap3.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
								GuideLines.snapToPaths = arg1;
							}
						});

						ArrayAdapter<CharSequence> considerAdapter = ArrayAdapter.createFromResource(DesignMain.this, R.array.consider_layers, android.R.layout.simple_spinner_item);
						considerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						considerSpinner.setAdapter(considerAdapter);
						// GuideLines.consider stores the spinner position, an index into the
						// consider_layers array.
						considerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
								GuideLines.consider = arg2;
							}

							@Override
							public void onNothingSelected(AdapterView<?> arg0) {
							}
						});
						considerSpinner.setSelection(GuideLines.consider);

					} else if (Symmetry.brush.type == 8) {
						v = getLayoutInflater().inflate(R.layout.shape_ops, null);

						final ToggleButton snap1 = (ToggleButton) v.findViewById(R.id.checkbox_0);
						// The first toggle is checked when Shape.skewable is false, and its
						// listener writes back the inverse.
						snap1.setChecked(!Shape.skewable);
						final ToggleButton snap2 = (ToggleButton) v.findViewById(R.id.checkbox_1);
						snap2.setChecked(Shape.align);

						snap1.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
								Shape.skewable = !arg1;
							}
						});
						snap2.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
								Shape.align = arg1;
							}
						});

					}
				} else if (DesignMainView.mode == 7)
					mHandler.sendEmptyMessage(85);
				if (v != null) {
					final Popup popup = new Popup(DesignMain.this, v);
					popup.setPopStyle(1);
					popup.show(other);
				}
			}
		});

		final ImageButton shapesAnchor = (ImageButton) findViewById(R.id.shapes_anchor);
		shapesAnchor.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Flips the anchor between 0 and 1 and rebuilds the brush with it. Case 4 shows
				// anchor 1 as top-left and 0 as centre.
				Shape.anchor = (Shape.anchor == 0) ? 1 : 0;
				BrushManager.create();
				Symmetry.init();
				mHandler.sendEmptyMessage(4);
			}
		});

		/** EDIT STUFF */
		final Button editClear = (Button) findViewById(R.id.edit_clear);
		editClear.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Clears the selection and redraws, with the same effect as code 84.
				Selection.clear();
				DesignMainView.redraw();
			}
		});
		final ImageView editAddSub = (ImageView) findViewById(R.id.edit_add_sub);
		editAddSub.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Switches selectMode between 0 and 1; case 4 shows the matching add or subtract
				// image.
				selectMode = (selectMode == 0) ? 1 : 0;
				mHandler.sendEmptyMessage(4);
			}
		});

		final TextView modeText = (TextView) findViewById(R.id.mode_text);

		// Runs once before the Handler exists. Code 95 runs it again each time the text bar opens.
		setupTextBar();

		// Created here on the main thread, so every case runs there. Container.handler shares it
		// with other classes at the end of onCreate.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:// finish
					// finish() still passes through onPause, which saves the project if
					// needsSaving is set.
					finish();
					break;
				case 2:// hide menus
					ArcMenu.show = false;
					// Top, left and text bars are hidden only while DesignMain.lock is set. The layer
					// bar is always closed.
					if (DesignMain.lock) {
						topBar.setVisibility(View.GONE);
						leftBar.setVisibility(View.GONE);
						textBar.setVisibility(View.GONE);
					}
					layerBar.setVisibility(View.GONE);
					showLayers = false;
					break;
				case 3:// vibrate
					// Vibrates for 50 ms. Many cases send code 3 first as touch feedback, and the
					// PREF_VIBRATE_ON setting turns it off.
					if (vibrateOn)
						vibrator.vibrate(50);
					break;
				case 4:// refresh the tool bars
					// The top bar is refreshed only while it is visible; otherwise only the
					// options button is hidden.
					if (topBar.getVisibility() == View.VISIBLE) {
						options.setVisibility(View.VISIBLE);

						// The text bar shows only in text mode (5); in any other mode code 96
						// hides it.
						if (DesignMainView.mode != 5)
							mHandler.sendEmptyMessage(96);
						else
							textBar.setVisibility(View.VISIBLE);

						boundsButton.setVisibility(View.VISIBLE);
						final View sketchOptions = findViewById(R.id.sketch_options);
						final View penOptions = findViewById(R.id.pen_options);
						final View editOptions = findViewById(R.id.edit_options);
						final View shapeOptions = findViewById(R.id.shape_options);
						final View symGuide = findViewById(R.id.sym_guide);

						other.setVisibility(View.GONE);
						sketchOptions.setVisibility(View.GONE);
						penOptions.setVisibility(View.GONE);
						shapeOptions.setVisibility(View.GONE);
						symGuide.setVisibility(View.GONE);
						editOptions.setVisibility(View.GONE);

						// Each group is first hidden above, so at most one option group besides the
						// brush settings is visible for the current mode and brush.
						if (DesignMainView.mode == 0) {
							symGuide.setVisibility(View.VISIBLE);
							if (Symmetry.brush != null) {
								if (Symmetry.brush.type == 1) {
									if (Pen.smooth)
										penSmooth.setImageResource(R.drawable.smooth);
									else
										penSmooth.setImageResource(R.drawable.sharp);
									penOptions.setVisibility(View.VISIBLE);
									other.setVisibility(View.VISIBLE);
								} else if (Symmetry.brush.type == 8) {
									if (Shape.anchor == 1)
										shapesAnchor.setImageResource(R.drawable.anchor_topleft);
									else
										shapesAnchor.setImageResource(R.drawable.anchor_center);
									shapeOptions.setVisibility(View.VISIBLE);
									other.setVisibility(View.VISIBLE);
								}
								sketchOptions.setVisibility(View.VISIBLE);
							}
						} else if (DesignMainView.mode == -1)
							symGuide.setVisibility(View.VISIBLE);
						else if (DesignMainView.mode == 7) {
							// Edit mode hides the bounds button and shows the edit options. The
							// add or subtract image follows selectMode.
							Selection.refresh();
							if (selectMode == 0)
								editAddSub.setImageResource(R.drawable.switch_add);
							else
								editAddSub.setImageResource(R.drawable.switch_sub);
							boundsButton.setVisibility(View.GONE);
							editOptions.setVisibility(View.VISIBLE);
							other.setVisibility(View.VISIBLE);
						}

						// Shows the fixed canvas size, for example "800 x 600" for an 800 by 600
						// bounds rectangle, or "No Bounds" for an infinite canvas.
						if (LayersManager.bounds == null) {
							boundsButton.setText("No Bounds");
						} else {
							boundsButton.setText("" + LayersManager.bounds.width() + " x " + LayersManager.bounds.height());
						}

						// Guides
						if (GridView.grid) {
							if (GridView.snap)
								grid.setImageResource(R.drawable.grid_on);
							else
								grid.setImageResource(R.drawable.grid);
							grid.setVisibility(View.VISIBLE);
						} else {
							grid.setVisibility(View.GONE);
						}
						if (CircleGuide.active || LineGuide.active)
							topGuides.setImageResource(R.drawable.guides_on);
						else
							topGuides.setImageResource(R.drawable.guides);

						// Symmetry
						if (Symmetry.type != 0)
							topSym.setImageResource(R.drawable.sym_on);
						else
							topSym.setImageResource(R.drawable.sym);

					} else {
						options.setVisibility(View.GONE);
					}
					// The multi-menu buttons refresh their main image through updateMainItem. The
					// plain pen, image and text buttons get their on images here from the mode and
					// brush type.
					if (leftBar.getVisibility() == View.VISIBLE) {
						move.updateMainItem();
						brushes.updateMainItem();
						if (DesignMainView.mode == 5)
							text.setImageResource(R.drawable.text_on);
						else
							text.setImageResource(R.drawable.text);
						eraser.updateMainItem();
						selector.updateMainItem();

						if (DesignMainView.mode == 3)
							images.setImageResource(R.drawable.images_on);
						else
							images.setImageResource(R.drawable.images);

						shapes.updateMainItem();
						bucket.updateMainItem();
						hand.updateMainItem();

						if (DesignMainView.mode == 0 && Symmetry.brush != null && Symmetry.brush.type == 1)
							pen.setImageResource(R.drawable.pen_on);
						else
							pen.setImageResource(R.drawable.pen);
					}
					break;
				case 5:// path creator
					// Shows the path editor. The finished path becomes the custom shape, and the
					// user is then offered to save it by name.
					PathCreator.show(DesignMain.this, new PathCreator.OnPathCreatedListener() {
						public void pathCreated(PathTracer path) {
							if (PathManager.path == null)
								PathManager.path = new PathTracer();
							// The created path is copied into PathManager.path, which is created
							// first when absent. Shape type 5 then makes the shape brush use it.
							PathManager.path.set(path);
							Shape.shapeType = 5;
							BrushManager.create();
							Symmetry.init();

							mHandler.sendEmptyMessage(4);
							AlertDialog.Builder alert = new AlertDialog.Builder(DesignMain.this);

							alert.setMessage("Would you like to save this path for later reuse?");
							alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									AlertDialog.Builder alert = new AlertDialog.Builder(DesignMain.this);
									final EditText input = new EditText(DesignMain.this);
									alert.setView(input);
									alert.setMessage("Enter a Name:");
									alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											// The name is trimmed. shapePath is set only when the
											// save succeeds, and a failed save shows a toast
											// instead.
											String value = input.getText().toString().trim();
											try {
												PathTracer.save(DesignMain.this, PathManager.path, value);
												BrushManager.shapePath = value;
											} catch (IOException e) {
												e.printStackTrace();
												Toast.makeText(DesignMain.this, "The path could not be saved.", Toast.LENGTH_LONG).show();
											}
										}
									});
									alert.setCancelable(false);
									alert.show();
								}
							});
							alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							});
							alert.show();
						}
					});
					break;
				case 6:// initial load; the very first start shows the welcome help over it
					if(starting){
						// The flag is committed before the help opens, so the help shows only on
						// the first start even if the load below fails.
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("PREF_TUTORIAL_10", false);
						editor.commit();
						Help.show(DesignMain.this, 0);
					}
					{
						Debugger.print("not starting");

						Intent intent = getIntent();
						Bundle extras = intent.getExtras();

						// Extras are used only on a launch that did not come from the project
						// manager. A launch from the project manager, or one without extras, goes
						// to the project-load branch below.
						if (!fromProjectManager && extras != null && !extras.isEmpty()) {
							String action = intent.getAction();
							if (Intent.ACTION_SEND.equals(action)) {
								// A shared image clears the canvas, becomes the background image
								// and starts a new project name.
								if (extras.containsKey(Intent.EXTRA_STREAM)) {
									try {
										view.reset();
										Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
										ContentResolver cr = getContentResolver();
										InputStream is = (InputStream) cr.openInputStream(uri);
										if (is == null) {
											// When the resolver gives no stream, the file path is
											// looked up through getPath and the file is opened
											// directly.
											String filePath = getPath(uri);
											is = new FileInputStream(new File(filePath));
										}
										Bitmap myImage;
										try {
											myImage = BitmapFactory.decodeStream(is);
										} finally {
											is.close();
										}
										String fileName = "imported";
										String fileType = ".png";
										Bitmap.CompressFormat compressor = Bitmap.CompressFormat.PNG;
										ByteArrayOutputStream bytes = new ByteArrayOutputStream();
										// The image is re-encoded as PNG at quality 100 and saved
										// as imported.png in the Extra folder before it becomes
										// the background image.
										myImage.compress(compressor, 100, bytes);
										LayersManager.addBackgroundImage(FileManager.save("Extra", fileName + fileType, bytes.toByteArray()));
										
										progress = false;
										projectName = Gallery.getNewProjectName();
										pd.dismiss();
										// This break leaves case 6 entirely. The brush click,
										// Camera.fullscreen() and the needsSaving assignment at
										// the end of the case do not run on this path.
										break;
									} catch (Exception e) {
										// On failure the case goes on below: needsSaving is set
										// and the first brush is built as on a normal start.
										pd.dismiss();
										progress = false;
										projectName = Gallery.getNewProjectName();
										Toast.makeText(DesignMain.this, "The shared image could not be loaded.", Toast.LENGTH_LONG).show();
										needsSaving = true;
									}
								} else if (extras.containsKey(Intent.EXTRA_TEXT)) {
									// Shared text is not imported. The dialog is dismissed and the
									// break skips the rest of case 6, as for a shared image.
									pd.dismiss();
									needsSaving = true;
									break;
								}
							} else {
								// Any other action with extras starts from an empty canvas with no
								// project name.
								view.reset();
								LayersManager.setBackground();
								returnToPainter = true;
								progress = false;
								projectName = null;
								needsSaving = true;
								pd.dismiss();
							}
						} else if (savedInstanceState == null || LayersManager.getNumberOfAllPaths() == 0) {
							// A fresh start, or a restored state with no paths, loads the last
							// project on a new thread. The loader dismisses the dialog when it is
							// done, while the lines after this block run at once without waiting
							// for it.
							Runnable runner = new Runnable() {
								public void run() {
									LayersManager.load();
									needsSaving = true;
									pd.dismiss();
								}
							};
							Thread thread = new Thread(runner);
							thread.start();
						} else {
							// A restored state that still has paths keeps them and only closes the
							// dialog.
							pd.dismiss();
						}
							
						needsSaving = true;
					}
					// Runs the onClick of the item the brushes button reports as selected. Like
					// the pen items above, it sets BrushManager.type and builds the first brush.
					brushes.getSelected().onClick();
					Camera.fullscreen();
					progress = false;
					break;
				case 7: {// show the mode name
					// Mode codes map to banner names: -1 erase, 0 draw, 1 hand, 2 layers, 3 image,
					// 4 perspective, 5 text, 6 shape, 7 edit. Any other value keeps the previous
					// text.
					final int m = msg.getData().getInt("mode");
					switch (m) {
					case -1:
						modeText.setText("ERASE MODE");
						break;
					case 0:
						modeText.setText("DRAW MODE");
						break;
					case 1:
						modeText.setText("HAND MODE");
						break;
					case 2:
						modeText.setText("LAYERS MODE");
						break;
					case 3:
						modeText.setText("IMAGE MODE");
						break;
					case 4:
						modeText.setText("PERSPECTIVE MODE");
						break;
					case 5:
						modeText.setText("TEXT MODE");
						break;
					case 6:
						modeText.setText("SHAPE MODE");
						break;
					case 7:
						modeText.setText("EDIT MODE");
						break;
					}
					// The label fades in over 2 s. The end listener then starts a 1 s fade out,
					// after which the label is removed from the layout.
					Animation fadeIn = new AlphaAnimation(0, 1);
					fadeIn.setDuration(2000);
					final Animation fadeOut = new AlphaAnimation(1, 0);
					fadeOut.setDuration(1000);
					fadeIn.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation animation) {
							modeText.setVisibility(View.VISIBLE);
						}

						public void onAnimationRepeat(Animation animation) {
						}

						public void onAnimationEnd(Animation animation) {
							modeText.startAnimation(fadeOut);
						}

					});
					fadeOut.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation animation) {
							modeText.setVisibility(View.VISIBLE);
						}

						public void onAnimationRepeat(Animation animation) {
						}

						public void onAnimationEnd(Animation animation) {
							modeText.setVisibility(View.GONE);
						}

					});
					modeText.startAnimation(fadeIn);

					break;
				}
				case 8:// show progress
					if (!progress) {
						view.showProgress();
						pr.setVisibility(View.VISIBLE);
						progress = true;
					}
					// The view is redrawn whether or not the overlay changed.
					DesignMainView.redraw();
					break;
				case 9:// hide progress
					if (progress) {
						pr.setVisibility(View.GONE);
						view.dismissProgress();
						progress = false;
					}
					DesignMainView.redraw();
					break;
				case 10:// error
					Toast.makeText(DesignMain.this, "There was an unexpected error. Please try again.", Toast.LENGTH_LONG).show();
					break;
				case 11:// upload success
					Toast.makeText(DesignMain.this, "Thank you. Your upload was a success.", Toast.LENGTH_LONG).show();
					break;
				case 19:// rebuild the objects panel
					// One row per stroke of the selected layer, the last stroke at the top. Sent
					// when a stroke's options dialog closes.
					if (strokesPanel.getVisibility() == View.VISIBLE) {
						LinearLayout strokesContainer = (LinearLayout) findViewById(R.id.strokes_container);
						strokesContainer.removeAllViews();
						List<Stroke> layerStrokes = LayersManager.getSelected().strokes;
						for (int i = layerStrokes.size() - 1; i >= 0; i--)
							strokesContainer.addView(layerStrokes.get(i).getView(DesignMain.this, getLayoutInflater(), strokesContainer.getWidth()));
					}
					break;
				case 20:// rebuild the layer bar
					if (showLayers) {
						layerBar.setVisibility(View.VISIBLE);
						linearContainer.removeAllViews();
						// Rows are added from the last layer down, so the top layer is shown
						// first. With three layers the rows show indices 2, 1 and 0.
						for (int i = LayersManager.layers.size() - 1; i >= 0; i--)
							linearContainer.addView(getLayerThumb(LayersManager.layers.get(i), i, LayersManager.selected, LayersManager.layers.size()));
						final BackgroundColorButton backgroundButton = (BackgroundColorButton) findViewById(R.id.background_button);
						// The background button's colour and listener are set again on every
						// rebuild.
						backgroundButton.color = LayersManager.background;
						backgroundButton.setOnClickListener(new OnClickListener() {
							public void onClick(View arg0) {
								if (DesignMainView.touch) {
									// The colour dialog edits LayersManager.background directly.
									// getAlpha reports 255 and opacity changes are ignored, so the
									// background stays opaque.
									ColorsDialog.show(DesignMain.this, 1, new ColorsDialog.OnColorsChangeListener() {
										@Override
										public void colorChanged(int color) {
											LayersManager.background = color;
											backgroundButton.color = LayersManager.background;
											backgroundButton.postInvalidate();
											DesignMainView.redraw();
										}

										@Override
										public void opacityChanged(int alpha) {
										}

										@Override
										public void onDismiss() {
										}

										@Override
										public void setColor(int color) {
											LayersManager.background = color;
										}

										@Override
										public void setAlpha(int alpha) {
										}

										@Override
										public int getColor() {
											return LayersManager.background;
										}

										@Override
										public int getAlpha() {
											return 255;
										}
									});
								}
							}
						});
					}
					break;
				case 21:// invalidate layers
					mHandler.sendEmptyMessage(20);
					break;
				case 22: {// import options
					// Without external storage only the gallery (request 10) and stamps are
					// offered.
					if (!FileManager.hasSD) {
						CharSequence[] items = { "GALLERY", "STAMPS" };
						AlertDialog.Builder builder = new AlertDialog.Builder(DesignMain.this);
						builder.setTitle("Other Options");
						builder.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								switch (item) {
								case 0:
									Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
									startActivityForResult(intent, 10);
									break;
								case 1:
									CustomStampDialog.show(DesignMain.this);
									break;
								}
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					} else {
						// With the amazon flag the camera entry is left out, so web search is
						// index 2 here and index 3 in the other list. Each list has its own
						// switch.
						if (amazon) {
							CharSequence[] items = { "GALLERY", "STAMPS", "WEB SEARCH", "DESIGN PROJECT", "PAINTER PROJECT" };
							AlertDialog.Builder builder = new AlertDialog.Builder(DesignMain.this);
							builder.setTitle("Other Options");
							builder.setItems(items, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									switch (item) {
									case 0:
										Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
										startActivityForResult(intent, 10);
										break;
									case 1:
										CustomStampDialog.show(DesignMain.this);
										break;
									case 2:
										// The launch intent appears twice. The copy inside the
										// catch serves the second package and ends with break; the
										// copy after the catch serves the first package. When
										// neither package resolves, af stays null and only the
										// dialog is shown.
										PackageManager pm = DesignMain.this.getPackageManager();
										ActivityInfo af = null;
										ComponentName cn = new ComponentName("com.dalvetec.inspirestream", "com.dalvetec.inspirestream.Main");
										try {
											af = pm.getActivityInfo(cn, 0);
										} catch (PackageManager.NameNotFoundException e) {
											cn = new ComponentName("com.dalvetec.inspirestreamfree", "com.dalvetec.inspirestreamfree.Main");
											try {
												af = pm.getActivityInfo(cn, 0);
											} catch (PackageManager.NameNotFoundException e2) {
												Container.handler = mHandler;
												InspireDialog.show(DesignMain.this, 1);
											}

											Intent inspire = new Intent(Intent.ACTION_MAIN, null);
											if (af != null) {
												inspire.putExtra("icon", ((BitmapDrawable) res.getDrawable(R.drawable.icon)).getBitmap());
												String directory = FileManager.getExtraDirectory();
												inspire.putExtra("file_dir", directory);
												String filename = FileManager.getDateTimeString();
												inspire.putExtra("search_request", "");
												inspire.putExtra("file_name", filename);
												inspire.putExtra("file_type", Bitmap.CompressFormat.JPEG.name());
												// FILE_PATH is committed before the activity starts,
												// because onActivityResult reads it for request 12
												// to find the image.
												prefs.edit().putString("FILE_PATH", directory + File.separator + filename).commit();
												inspire.putExtra(Intent.EXTRA_TEXT, "search");
												inspire.setComponent(cn);
												inspire.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
												startActivityForResult(inspire, 12);
												break;
											}
										}
										Intent inspire = new Intent(Intent.ACTION_MAIN, null);
										if (af != null) {
											inspire.putExtra("icon", ((BitmapDrawable) res.getDrawable(R.drawable.icon)).getBitmap());
											String directory = FileManager.getExtraDirectory();
											inspire.putExtra("file_dir", directory);
											String filename = FileManager.getDateTimeString();
											inspire.putExtra("search_request", "");
											inspire.putExtra("file_name", filename);
											inspire.putExtra("file_type", Bitmap.CompressFormat.JPEG.name());
											prefs.edit().putString("FILE_PATH", directory + File.separator + filename).commit();
											inspire.putExtra(Intent.EXTRA_TEXT, "search");
											inspire.setComponent(cn);
											inspire.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
											startActivityForResult(inspire, 12);
										}
										break;
									case 3:
										DesignProjects.show(DesignMain.this);
										break;
									case 4:
										PainterProjects.show(DesignMain.this);
										break;
									}
								}
							});
							AlertDialog alert = builder.create();
							alert.show();
						} else {
							CharSequence[] items2 = { "GALLERY", "CAMERA", "STAMPS", "WEB SEARCH", "DESIGN PROJECT", "PAINTER PROJECT" };
							AlertDialog.Builder builder2 = new AlertDialog.Builder(DesignMain.this);
							builder2.setTitle("Import Options");
							builder2.setItems(items2, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									switch (item) {
									case 0:
										Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
										startActivityForResult(intent, 10);
										break;
									case 1:
										// The camera writes to the file named in EXTRA_OUTPUT. The
										// same path is stored in FILE_PATH, because
										// onActivityResult for request 11 reads the path from
										// there and not from the result intent.
										String extra = FileManager.getExtraPath();
										prefs.edit().putString("FILE_PATH", extra).commit();
										Intent intent1 = new Intent("android.media.action.IMAGE_CAPTURE");
										intent1.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(extra)));
										startActivityForResult(intent1, 11);
										break;
									case 2:
										CustomStampDialog.show(DesignMain.this);
										break;
									case 3:
										PackageManager pm = DesignMain.this.getPackageManager();
										ActivityInfo af = null;
										ComponentName cn = new ComponentName("com.dalvetec.inspirestream", "com.dalvetec.inspirestream.Main");
										try {
											af = pm.getActivityInfo(cn, 0);
										} catch (PackageManager.NameNotFoundException e) {
											cn = new ComponentName("com.dalvetec.inspirestreamfree", "com.dalvetec.inspirestreamfree.Main");
											try {
												af = pm.getActivityInfo(cn, 0);
											} catch (PackageManager.NameNotFoundException e2) {
												Container.handler = mHandler;
												InspireDialog.show(DesignMain.this, 1);
											}

											Intent inspire = new Intent(Intent.ACTION_MAIN, null);
											if (af != null) {
												inspire.putExtra("icon", ((BitmapDrawable) res.getDrawable(R.drawable.icon)).getBitmap());
												String directory = FileManager.getExtraDirectory();
												inspire.putExtra("file_dir", directory);
												String filename = FileManager.getDateTimeString();
												inspire.putExtra("search_request", "");
												inspire.putExtra("file_name", filename);
												inspire.putExtra("file_type", Bitmap.CompressFormat.JPEG.name());
												prefs.edit().putString("FILE_PATH", directory + File.separator + filename).commit();
												inspire.putExtra(Intent.EXTRA_TEXT, "search");
												inspire.setComponent(cn);
												inspire.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
												startActivityForResult(inspire, 12);
												break;
											}
										}
										Intent inspire = new Intent(Intent.ACTION_MAIN, null);
										if (af != null) {
											inspire.putExtra("icon", ((BitmapDrawable) res.getDrawable(R.drawable.icon)).getBitmap());
											String directory = FileManager.getExtraDirectory();
											inspire.putExtra("file_dir", directory);
											String filename = FileManager.getDateTimeString();
											inspire.putExtra("search_request", "");
											inspire.putExtra("file_name", filename);
											inspire.putExtra("file_type", Bitmap.CompressFormat.JPEG.name());
											prefs.edit().putString("FILE_PATH", directory + File.separator + filename).commit();
											inspire.putExtra(Intent.EXTRA_TEXT, "search");
											inspire.setComponent(cn);
											inspire.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
											startActivityForResult(inspire, 12);
										}
										break;
									case 4:
										DesignProjects.show(DesignMain.this);
										break;
									case 5:
										PainterProjects.show(DesignMain.this);
										break;
									}
								}
							});
							AlertDialog alert2 = builder2.create();
							alert2.show();
						}
					}
					break;
				}
				case 23:// paint dialog
					// Vibrates, then opens the paint dialog. When it closes, the paint is rebuilt
					// and saved under the current brush type.
					mHandler.sendEmptyMessage(3);
					PaintDialog.show(DesignMain.this, new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface arg0) {
							PaintManager.create();
							BrushManager.saveBrushSettings(BrushManager.type);
							// Types 1 and 11 keep their brush instance and only refresh the
							// stroke, strict and text managers. Every other type is rebuilt and
							// passed to Symmetry again.
							if (BrushManager.brush.type == 1 || BrushManager.brush.type == 11) {
								StrictManager.refresh();
								StrokeManager.refresh();
								TextManager.refresh();
							} else {
								BrushManager.create();
								Symmetry.init();
							}
							// A non-empty selection takes the new style and is redrawn.
							if (!Selection.isEmpty()) {
								Selection.changeStyle(StyleManager.style);
								LayersManager.redrawAndShowDialog();
							}
						}
					});
					break;
				case 24:
					ArcMenu.visible = true;
					break;
				case 25:
					ArcMenu.visible = false;
					break;
				case 26: {// web image search
					Intent inspire = new Intent(DesignMain.this, DesignImageSearch.class);
					// FILE_PATH is set to the file the search activity is expected to write;
					// request 12 reads it back.
					prefs.edit().putString("FILE_PATH", FileManager.getExtraPath()).commit();
					startActivityForResult(inspire, 12);
					break;
				}
				case 27: {// prepare progress dialog
					// A horizontal dialog with a range of 0 to 100 that cannot be cancelled. It is
					// kept in progressBar until code 29.
					progressBar = new ProgressDialog(DesignMain.this);
					progressBar.setCancelable(false);
					Bundle dat = msg.getData();
					String s = dat.getString("progress");
					if (s != null)
						progressBar.setMessage(s);
					progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressBar.setProgress(0);
					progressBar.setMax(100);
					progressBar.show();
					break;
				}
				case 28:// set progress
					if (progressBar != null) {
						Bundle data = msg.getData();
						String message = data.getString("progress");
						if (message != null)
							progressBar.setMessage(message);
						// arg1 is the percentage: a code-28 message with arg1 45 moves the bar to
						// 45 of 100. Messages that arrive while no dialog is open are ignored.
						progressBar.setProgress(msg.arg1);
					}
					break;
				case 29:// dismiss progress dialog
					if (progressBar != null) {
						progressBar.dismiss();
						// Nulled on dismiss, so a late code 28 finds no dialog and does nothing.
						progressBar = null;
					}
					DesignMainView.redraw();
					break;
				// SizeButtonView has already switched Pressure.on. The setting is saved with the
				// brush's other settings.
				case 30:// pressure on
				case 31:// pressure off
					BrushManager.saveBrushSettings(BrushManager.type);
					Toast.makeText(DesignMain.this, Pressure.on ? "Pressure On" : "Pressure Off", Toast.LENGTH_SHORT).show();
					mHandler.sendEmptyMessage(109);
					break;
				case 50:// toggle the bars
					// Code 4 is queued, so it runs after the visibility flips below and refreshes
					// the bars in their new state.
					mHandler.sendEmptyMessage(4);
					if (topBar.getVisibility() == View.VISIBLE)
						topBar.setVisibility(View.GONE);
					else
						topBar.setVisibility(View.VISIBLE);
					if (leftBar.getVisibility() == View.VISIBLE)
						leftBar.setVisibility(View.GONE);
					else
						leftBar.setVisibility(View.VISIBLE);
					break;
				case 51:// undo
					// The vibration comes only when there is something to undo.
					if (!ActionManager.undosIsEmpty()) {
						mHandler.sendEmptyMessage(3);
						ActionManager.undo();
						Selection.refresh();
					}
					break;
				case 52:// eraser
					// Nothing happens when the eraser is already current or the selected layer is
					// empty, but the bars are refreshed either way. The eraser wraps a copy of the
					// current brush and uses the current settings as BrushManager.eraserUseCurrent
					// says.
					if (BrushManager.brush.type != -3 && !LayersManager.selectedIsEmpty()) {
						mHandler.sendEmptyMessage(3);
						if (DesignMainView.mode != -1)
							view.changeMode(-1);
						if (BrushManager.brush.type != -1) {
							if (BrushManager.normalBrush(BrushManager.brush.type))
								BrushManager.prevBrush = BrushManager.brush;
							BrushManager.brush = new Eraser(BrushManager.brush.copy(), BrushManager.eraserUseCurrent);
						} else
							BrushManager.brush = new Eraser(BrushManager.prevBrush.copy(), BrushManager.eraserUseCurrent);
						Symmetry.init();
						Eraser.softness = 0;
					}
					mHandler.sendEmptyMessage(4);
					break;
				case 53:// clear
					clear();
					break;
				// The knife is entered from any tool. When the source brush has type 0, 5, 6 or
				// 13, BrushManager.getBrush(2) is wrapped instead of a copy of it.
				case 54: {// knife
					if (DesignMainView.mode != -1)
						view.changeMode(-1);
					if (BrushManager.brush.type != -3) {
						if (BrushManager.normalBrush(BrushManager.brush.type))
							BrushManager.prevBrush = BrushManager.brush;
						Brush brush = BrushManager.prevBrush.copy();
						if (brush.type == 0 || brush.type == 5 || brush.type == 6 || brush.type == 13)
							brush = BrushManager.getBrush(2);
						BrushManager.brush = new Knife(brush);
					} else {
						// While the eraser (type -3) is current, prevBrush is not replaced, and
						// the knife wraps a copy of it.
						Brush brush = BrushManager.prevBrush.copy();
						if (brush.type == 0 || brush.type == 5 || brush.type == 6 || brush.type == 13)
							brush = BrushManager.getBrush(2);
						BrushManager.brush = new Knife(brush);
					}
					Symmetry.init();
					Eraser.softness = 0;
					mHandler.sendEmptyMessage(4);
					break;
				}
				case 56:// redo
					if (!ActionManager.redosIsEmpty()) {
						mHandler.sendEmptyMessage(3);
						ActionManager.redo();
						Selection.refresh();
					}
					break;
				case 57:// brush settings
					// resetBrush first returns to a normal brush, so the settings dialog edits
					// that brush. BrushDialog fills the inflated group, which is then shown in a
					// plain AlertDialog.
					resetBrush();
					ViewGroup brushSettings = (ViewGroup) getLayoutInflater().inflate(R.layout.brush_dialog, null);
					BrushDialog.show(DesignMain.this, BrushManager.brush, brushSettings);
					new AlertDialog.Builder(DesignMain.this).setView(brushSettings).show();
					mHandler.sendEmptyMessage(4);
					break;
				case 58:// show layers
					resetBrush();
					mHandler.sendEmptyMessage(4);
					showLayers = true;
					Container.handler.sendEmptyMessage(20);
					// The layer tutorial flag is cleared the first time, without showing any help
					// here.
					if (prefs.getBoolean("PREF_LAYER_TUTORIAL", true)) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("PREF_LAYER_TUTORIAL", false);
						editor.commit();
					}
					mHandler.sendEmptyMessage(4);
					break;
				case 59:// symmetry dialog
					if (DesignMainView.touch) {
						mHandler.sendEmptyMessage(3);
						SymmetryDialog symmetryDialog = new SymmetryDialog(DesignMain.this);
						symmetryDialog.show();
						symmetryDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface arg0) {
								mHandler.sendEmptyMessage(4);
							}
						});
					}
					break;
				case 60:// images
					if (DesignMainView.touch) {
						mHandler.sendEmptyMessage(3);
						// Leaving image mode commits the image through ImageManager.set() and
						// returns to the previous brush. Entering it keeps a normal brush in
						// prevBrush and shows the import choices of code 22.
						if (DesignMainView.mode == 3) {
							view.changeMode(0);
							ImageManager.set();
							resetBrush();
						} else {
							if (BrushManager.normalBrush(BrushManager.brush.type))
								BrushManager.prevBrush = BrushManager.brush;
							mHandler.sendEmptyMessage(22);
						}
						mHandler.sendEmptyMessage(4);
					}
					break;
				case 61:// hand
					// Hand mode also turns off fill and the layer transform and clears the
					// selection.
					view.changeMode(1);
					DesignMainView.fill = false;
					view.transform = false;
					Selection.clear();
					mHandler.sendEmptyMessage(4);
					break;
				case 62:// selector
					// The selector replaces the brush with a MultiSelector. A normal brush is kept
					// in prevBrush so code 66 can bring it back.
					resetBrush();
					if (BrushManager.normalBrush(BrushManager.brush.type))
						BrushManager.prevBrush = BrushManager.brush;
					BrushManager.brush = new MultiSelector();
					Symmetry.init();
					view.changeMode(7);
					mHandler.sendEmptyMessage(4);
					break;
				case 63:
					resetBrush();
					// Code 63 switches to shape mode (6) with the current brush kept in prevBrush.
					if (BrushManager.normalBrush(BrushManager.brush.type))
						BrushManager.prevBrush = BrushManager.brush;
					view.changeMode(6);
					mHandler.sendEmptyMessage(4);
					break;
				case 64:// line guide
					// The line guide toggles. Turning it on switches the circle and curve guides
					// off, so at most one guide is active.
					if (LineGuide.active) {
						LineGuide.active = false;
					} else {
						LineGuide.init();
						CircleGuide.active = false;
						CurveGuide.active = false;
					}
					mHandler.sendEmptyMessage(4);
					DesignMainView.redraw();
					break;
				case 65:// circle guide
					if (CircleGuide.active) {
						CircleGuide.active = false;
					} else {
						CircleGuide.init();
						LineGuide.active = false;
						CurveGuide.active = false;
					}
					mHandler.sendEmptyMessage(4);
					DesignMainView.redraw();
					break;
				case 66:// back to drawing
					// Mode changes are ignored while DesignMainView.touch is false. The toolbar refresh
					// below still runs.
					if (DesignMainView.touch) {
						mHandler.sendEmptyMessage(3);
						DesignMainView.fill = false;
						view.transform = false;
						// Leaving a mode commits its pending object: image mode sets the image,
						// text mode sets the text and hides the text bar, and perspective mode
						// ends the perspective transform.
						if (DesignMainView.mode == 3) {
							ImageManager.set();
						} else if (DesignMainView.mode == 5) {
							TextManager.set();
							mHandler.sendEmptyMessage(96);
						} else if (DesignMainView.mode == 4) {
							PerceptionTransformer.destroy();
						}
						// Strokes being placed (after a paste) are set where the frame left them.
						if (DesignMainView.transformStrokes) {
							PathTransformer.applyMatrix();
							DesignMainView.transformStrokes = false;
						}
						Selection.clear();
						// Settings are saved under the current type before prevBrush replaces the
						// brush.
						BrushManager.saveBrushSettings(BrushManager.type);
						if (BrushManager.prevBrush != null) {
							BrushManager.brush = BrushManager.prevBrush;
							BrushManager.type = BrushManager.brush.type;
						}
						// prevBrush is cleared so a later tool does not restore a stale brush.
						BrushManager.prevBrush = null;
						BrushManager.create();
						Symmetry.init();
						view.changeMode(0);
					}
					mHandler.sendEmptyMessage(4);
					break;
				case 67:// text
					if (DesignMainView.touch) {
						mHandler.sendEmptyMessage(3);
						// Text is a toggle. Entering it keeps the brush in prevBrush, switches the
						// style to fill without stroke, starts an empty Text brush, turns symmetry
						// off and clears the selection, managers and guides.
						if (DesignMainView.mode == 5) {
							view.changeMode(0);
							TextManager.set();
							resetBrush();
						} else {
							if (BrushManager.normalBrush(BrushManager.brush.type))
								BrushManager.prevBrush = BrushManager.brush;
							StyleManager.order = StyleManager.FILL_NO_STROKE;
							PaintManager.create();
							if (BrushManager.normalBrush(BrushManager.brush.type))
								BrushManager.prevBrush = BrushManager.brush;
							BrushManager.brush = new Text("", StyleManager.style);
							Symmetry.type = 0;
							Selection.clear();
							StrictManager.clear();
							StrokeManager.clear();
							Symmetry.init();
							GuideLines.clear();
							// The cast relies on Symmetry.init() having made Symmetry.brush the
							// Text created above, so init must run first.
							TextManager.init("", (Text) Symmetry.brush);
							view.changeMode(5);
						}
						// Text size is a quarter of the smaller camera side divided by the global
						// zoom. For Camera.w 1280, Camera.h 800 and a zoom of 2, min(320, 200) / 2
						// gives 100.
						TextManager.size = (int) (Math.min(Camera.w / 4, Camera.h / 4) / Camera.getGlobalZoom());
						mHandler.sendEmptyMessage(4);
						mHandler.sendEmptyMessage(95);
					}
					break;
				case 69:// options
					options();
					break;
				case 70:
					mHandler.sendEmptyMessage(3);
					// Codes 70, 71 and 72 each flip one snapping target and refresh the bars and
					// the view.
					GuideLines.snapToEnds = !GuideLines.snapToEnds;
					mHandler.sendEmptyMessage(4);
					DesignMainView.redraw();
					break;
				case 71:
					mHandler.sendEmptyMessage(3);
					GuideLines.snapToPoints = !GuideLines.snapToPoints;
					mHandler.sendEmptyMessage(4);
					DesignMainView.redraw();
					break;
				case 72:
					mHandler.sendEmptyMessage(3);
					GuideLines.snapToPaths = !GuideLines.snapToPaths;
					mHandler.sendEmptyMessage(4);
					DesignMainView.redraw();
					break;
				case 73:// line shape
					mHandler.sendEmptyMessage(3);
					// Each built-in shape names itself in shapePath, sets its path, skew and
					// anchor, saves the settings of the old type and switches to the shape brush,
					// type 8. Line and rounded rectangle clear PathManager.path.
					BrushManager.shapePath = "LINE";
					PathManager.path = null;
					Shape.skewable = true;
					Shape.anchor = 1;
					Shape.shapeType = 4;
					BrushManager.saveBrushSettings(BrushManager.type);
					BrushManager.type = 8;
					BrushManager.create();
					Symmetry.init();
					mHandler.sendEmptyMessage(4);
					break;
				case 74:// rectangle shape
					mHandler.sendEmptyMessage(3);
					BrushManager.shapePath = "RECTANGLE";
					// The rectangle builds path 2 and the circle path 1 through
					// PathManager.constructAndSetPath.
					PathManager.constructAndSetPath(2);
					Shape.shapeType = 0;
					Shape.skewable = true;
					Shape.anchor = 1;
					BrushManager.saveBrushSettings(BrushManager.type);
					BrushManager.type = 8;
					BrushManager.create();
					Symmetry.init();
					mHandler.sendEmptyMessage(4);
					break;
				case 75:// rounded rectangle shape
					mHandler.sendEmptyMessage(3);
					BrushManager.shapePath = "ROUNDED RECTANGLE";
					PathManager.path = null;
					Shape.skewable = true;
					Shape.anchor = 1;
					Shape.shapeType = 1;
					BrushManager.saveBrushSettings(BrushManager.type);
					BrushManager.type = 8;
					BrushManager.create();
					Symmetry.init();
					mHandler.sendEmptyMessage(4);
					break;
				case 76:// circle shape
					mHandler.sendEmptyMessage(3);
					BrushManager.shapePath = "CIRCLE";
					PathManager.constructAndSetPath(1);
					Shape.shapeType = 2;
					Shape.skewable = true;
					Shape.anchor = 0;
					BrushManager.saveBrushSettings(BrushManager.type);
					BrushManager.type = 8;
					BrushManager.create();
					Symmetry.init();
					mHandler.sendEmptyMessage(4);
					break;
				case 77:// polygon shape
					mHandler.sendEmptyMessage(3);
					// The polygon turns skew off and centres the anchor; PolygonDialog sets the
					// rest.
					Shape.skewable = false;
					Shape.anchor = 0;
					BrushManager.saveBrushSettings(BrushManager.type);
					new PolygonDialog(DesignMain.this).show();
					break;
				case 78:// custom shape
					mHandler.sendEmptyMessage(3);
					Shape.skewable = false;
					Shape.anchor = 0;
					BrushManager.saveBrushSettings(BrushManager.type);
					// When the dialog closes, the chosen path becomes shape type 5 on the shape
					// brush. The bars are refreshed through Container.handler.
					CustomShapeDialog.show(DesignMain.this, new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface arg0) {
							Shape.shapeType = 5;
							BrushManager.type = 8;
							BrushManager.create();
							Symmetry.init();
							Container.handler.sendEmptyMessage(4);
						}
					});
					break;
				case 79:// fit to screen
					// Fits the paths to the screen and clears the double-tap flag.
					LayersManager.setToFullScreen(false);
					DesignMainView.redraw();
					Camera.doubleTapped = false;
					break;
				case 82:
					selectMode = 0;
					break;
				case 83:
					selectMode = 1;
					break;
				case 84:
					Selection.clear();
					DesignMainView.redraw();
					break;
				case 85: {// edit options of the selection
					final List<Stroke> prevStrokes = new LinkedList<Stroke>();
					// Snapshot of the selection as the dialog opens. The second listener removes
					// these strokes, so only the ones selected since are moved.
					for (Stroke st : Selection.strokes)
						prevStrokes.add(st);
					// The listeners are, in order, move the selection, move only strokes added since
					// the dialog opened, edit the selection as a path or a single stroke, and
					// simplify it.
					final List<Selection.Option> selectionOptions = Selection.getOptions(new OnClickListener() {
						public void onClick(View v) {
							if (!Selection.isEmpty()) {
								mHandler.sendEmptyMessage(3);
								if (BrushManager.normalBrush(BrushManager.brush.type))
									BrushManager.prevBrush = BrushManager.brush;
								BrushManager.brush = new PathMover();
								Symmetry.init();
								mHandler.sendEmptyMessage(4);
								DesignMainView.redraw();
							}
						}
					}, new OnClickListener() {
						public void onClick(View v) {
							if (!Selection.isEmpty()) {
								for (Stroke stroke : prevStrokes) {
									Selection.strokes.remove(stroke);
								}
								Selection.createAllPaths();
								mHandler.sendEmptyMessage(3);
								if (BrushManager.normalBrush(BrushManager.brush.type))
									BrushManager.prevBrush = BrushManager.brush;
								BrushManager.brush = new PathMover();
								Symmetry.init();
								mHandler.sendEmptyMessage(4);
								DesignMainView.redraw();
							}
						}
					}, new OnClickListener() {
						public void onClick(View arg0) {
							if (!Selection.isEmpty()) {
								mHandler.sendEmptyMessage(3);
								if (BrushManager.normalBrush(BrushManager.brush.type))
									BrushManager.prevBrush = BrushManager.brush;
								if (Selection.isEditPath()) {
									Debugger.print("Edit path");
									BrushManager.brush = new PathEditor(Selection.getStrokes());
								} else
									BrushManager.brush = new BrushEditor(Selection.getStroke());
								Symmetry.init();
								mHandler.sendEmptyMessage(4);
								DesignMainView.redraw();
							}
						}
					}, new OnClickListener() {
						public void onClick(View arg0) {
							// Offered for a single brush stroke only.
							Stroke stroke = Selection.getStroke();
							stroke.launchSimplifyDialog(stroke, getLayoutInflater(), DesignMain.this);
						}
					});
					CharSequence[] items = new CharSequence[selectionOptions.size()];
					for (int i = 0; i < items.length; i++)
						items[i] = selectionOptions.get(i).name;
					// An empty option list means nothing is selected: a toast is shown and no
					// dialog.
					if (items.length == 0) {
						Toast.makeText(DesignMain.this, "No strokes are selected.", Toast.LENGTH_LONG).show();
						break;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(DesignMain.this);
					builder.setTitle("Edit Options");
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// The tapped index matches the position in selectionOptions, because
							// the names were copied in the same order.
							selectionOptions.get(item).click();
						}
					});
					builder.create().show();
					break;
				}
				case 86:
					MultiSelector.multi = true;
					break;
				case 87:
					MultiSelector.multi = false;
					break;
				case 88:// custom shapes dialog
					// When the dialog closes, shape type 5 is set and the brush is rebuilt. Unlike
					// code 78, BrushManager.type is kept, so the warp, roll and spray brushes (15,
					// 12, 18) keep their own type.
					CustomShapeDialog.show(DesignMain.this, new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface arg0) {
							Shape.shapeType = 5;
							BrushManager.create();
							Symmetry.init();
						}
					});
					break;
				case 89: {// reset global zoom
					AlertDialog.Builder alert7 = new AlertDialog.Builder(DesignMain.this);
					alert7.setMessage("Would you like to reset the Global Zoom?");
					alert7.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							mHandler.sendEmptyMessage(3);
							// A confirmed reset sets the size multiplier back to 1.0, rebuilds the
							// paint and brush and saves them.
							BrushManager.sizeMul = 1.0F;
							PaintManager.create();
							BrushManager.saveBrushSettings(BrushManager.type);
							BrushManager.create();
							Symmetry.init();
							mHandler.sendEmptyMessage(12);
							mHandler.sendEmptyMessage(4);
						}
					});
					alert7.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
					alert7.show();
					break;
				}
				case 90:// redraw the view; DesignMainView.redraw() sends this code
					// DesignMainView.redraw() posts this code, so invalidate() always runs on the
					// main thread.
					view.invalidate();
					break;
				case 93:// show zoom
					// Shows the current zoom text; code 94 hides it.
					zoom.setText(Camera.getZoomText());
					zoom.setVisibility(View.VISIBLE);
					break;
				case 94:// hide zoom
					zoom.setVisibility(View.GONE);
					break;
				case 95:// show text bar
					// setupTextBar resets TextManager.text and rewires the bar before it becomes
					// visible.
					setupTextBar();
					textBar.setVisibility(View.VISIBLE);
					break;
				case 96:// hide text bar
					textBar.setVisibility(View.GONE);
					break;
				case 97:
					launchNewDialog();
					break;
				case 98:// color dialog
					Container.handler.sendEmptyMessage(3);
					// Colour dialog for the brush. Each change rebuilds the paint, saves the
					// brush, updates the colour button and recolours any selection.
					ColorsDialog.show(DesignMain.this, 0, new ColorsDialog.OnColorsChangeListener() {
						@Override
						public void colorChanged(int color) {
							PaintManager.color = color;
							PaintManager.paint.setColor(color);
							// Paint.setColor also replaces the alpha with the colour's own, so the
							// saved PaintManager.alpha is applied again afterwards.
							PaintManager.paint.setAlpha(PaintManager.alpha);
							PaintManager.create();
							BrushManager.saveBrushSettings(BrushManager.type);
							if (BrushManager.brush.type == 1 || BrushManager.brush.type == 11) {
								StrictManager.refresh();
								StrokeManager.refresh();
								TextManager.refresh();
							} else {
								BrushManager.create();
								Symmetry.init();
							}

							// The colour button keeps two paints: one with the chosen alpha and
							// one that is always fully opaque.
							ColorButtonView.paint.setAlpha(PaintManager.alpha);
							ColorButtonView.paint.setColor(color);
							ColorButtonView.fullPaint.setColor(color);
							ColorButtonView.fullPaint.setAlpha(255);

							DesignMainView.redraw();
							colorBtn.update(color, PaintManager.alpha);
							// A non-empty selection takes the new colour with the current alpha
							// and is redrawn.
							if (!Selection.isEmpty()) {
								Selection.changeColor(PaintManager.color, PaintManager.alpha);
								LayersManager.redrawAndShowDialog();
							}
						}

						@Override
						public void opacityChanged(int alpha) {
							// An opacity change follows the colour path but keeps the colour. The
							// alpha is applied to both the paint and any selection.
							PaintManager.alpha = alpha;
							PaintManager.paint.setAlpha(alpha);
							PaintManager.create();
							BrushManager.saveBrushSettings(BrushManager.type);
							if (BrushManager.brush.type == 1 || BrushManager.brush.type == 11) {
								StrictManager.refresh();
								StrokeManager.refresh();
								TextManager.refresh();
							} else {
								BrushManager.create();
								Symmetry.init();
							}

							DesignMainView.redraw();
							colorBtn.update(PaintManager.color, PaintManager.alpha);
							if (!Selection.isEmpty()) {
								Selection.changeColor(PaintManager.color, alpha);
								LayersManager.redrawAndShowDialog();
							}
						}

						@Override
						public void onDismiss() {
						}

						@Override
						public void setColor(int color) {
							// setColor and setAlpha only store the value, without rebuilding the
							// paint or the brush.
							PaintManager.color = color;
						}

						@Override
						public void setAlpha(int alpha) {
							PaintManager.alpha = alpha;
						}

						@Override
						public int getColor() {
							return PaintManager.color;
						}

						@Override
						public int getAlpha() {
							return PaintManager.alpha;
						}
					});
					break;
				case 99:// update color button
					colorBtn.update(PaintManager.color, PaintManager.alpha);
					break;
				case 100: {// size button tapped: pick a brush
					// Code 100, posted by the size button, opens the brush picker. The picked
					// brush is built as the pen items build theirs.
					final BrushPicker picker = new BrushPicker(DesignMain.this);
					picker.setOnBrushChangedListener(new OnBrushChangedListener() {
						@Override
						public void brushChanged() {
							// BrushPicker has set BrushManager.type; the brush is built as the
							// tool bar buttons do.
							picker.dismiss();
							BrushManager.prevBrush = null;
							mHandler.sendEmptyMessage(66);
							PaintManager.create();
							BrushManager.create();
							Symmetry.init();
							// Shape brushes then ask for their shape, as their tool bar buttons do.
							if (BrushManager.type == 15 || BrushManager.type == 12 || BrushManager.type == 18)
								mHandler.sendEmptyMessage(88);
						}
					});
					picker.show();
					break;
				}
				case 105:// eyedropper
					view.forceEyedropper();
					break;
				case 106:
					launchFillDialog();
					break;
				case 107:// text size
					// Only a visible text bar is updated. Setting the field fires sizeWatcher,
					// which writes the same size back to TextManager.
					if (textBar.getVisibility() == View.VISIBLE)
						textSize.setText("" + (int) (TextManager.size));
					break;
				case 108: {// save selection options
					CharSequence[] items8 = { "SAVE AS SHAPE", "SAVE AS STAMP" };
					AlertDialog.Builder builder8 = new AlertDialog.Builder(DesignMain.this);
					builder8.setTitle("Save Options");
					builder8.setItems(items8, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							switch (item) {
							case 0:// SHAPE
								AlertDialog.Builder alert7 = new AlertDialog.Builder(DesignMain.this);
								final EditText input7 = new EditText(DesignMain.this);
								alert7.setView(input7);
								alert7.setMessage("Enter a Shape Name:");
								alert7.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// The name is trimmed and used as given, even when it is
										// empty. The save runs on a new thread, and its dialog is
										// dismissed when the save returns.
										String value = input7.getText().toString().trim();
										final String pathName = value;
										final ProgressDialog pd = ProgressDialog.show(DesignMain.this, "Saving...", "Saving as Shape", true, false);
										Runnable runner = new Runnable() {
											public void run() {
												Selection.saveAsShape(DesignMain.this, pathName);
												pd.dismiss();
											}
										};
										Thread thread = new Thread(runner);
										thread.start();
									}
								});
								alert7.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}
								});
								alert7.setCancelable(true);

								alert7.show();
								break;
							case 1:// STAMP
								AlertDialog.Builder alert4 = new AlertDialog.Builder(DesignMain.this);
								final EditText input4 = new EditText(DesignMain.this);
								alert4.setView(input4);

								alert4.setMessage("Enter a Stamp Name:");
								alert4.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										String value = input4.getText().toString().trim();
										final String pathName = value;
										final ProgressDialog pd = ProgressDialog.show(DesignMain.this, "Saving...", "Saving as Stamp", true, false);
										Runnable runner = new Runnable() {
											public void run() {
												Selection.saveAsStamp(DesignMain.this, pathName);
												pd.dismiss();
											}
										};
										Thread thread = new Thread(runner);
										thread.start();
									}
								});
								alert4.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}
								});

								alert4.setCancelable(true);
								alert4.show();
								break;
							}
						}
					});
					AlertDialog alert8 = builder8.create();
					alert8.show();
					break;
				}
				case 109:// redraw the size button
					sizeBtn.invalidate();
					break;
				// Volume key codes from DesignMainControls, in up/down pairs: 510/511 brush size,
				// 512/513 opacity, 514/515 the selected layer.
				case 510:// bigger brush
				case 511:// smaller brush
					// The width moves in steps of 5 within 1 to 100: 98 + 5 gives 100, and 3 - 5
					// gives 1.
					PaintManager.width = Math.max(1, Math.min(100, PaintManager.width + ((msg.what == 510) ? 5 : -5)));
					PaintManager.paint.setStrokeWidth(PaintManager.width);
					refreshBrush();
					if (!Selection.isEmpty()) {
						Selection.changeSize(PaintManager.width);
						LayersManager.redrawAndShowDialog();
					}
					mHandler.sendEmptyMessage(109);
					break;
				case 512:// more opaque
				case 513:// more transparent
					// The alpha moves in steps of 16 within 0 to 255: 250 + 16 gives 255, and 10 -
					// 16 gives 0.
					PaintManager.alpha = Math.max(0, Math.min(255, PaintManager.alpha + ((msg.what == 512) ? 16 : -16)));
					PaintManager.paint.setAlpha(PaintManager.alpha);
					refreshBrush();
					if (!Selection.isEmpty()) {
						Selection.changeColor(PaintManager.color, PaintManager.alpha);
						LayersManager.redrawAndShowDialog();
					}
					mHandler.sendEmptyMessage(99);
					break;
				case 514:// layer above
				case 515:// layer below
					// The selection moves one layer and stops at either end, and the toast shows a
					// 1-based position. With three layers and layer 1 selected, 514 selects layer
					// 2 and shows "Layer 3 of 3".
					if (msg.what == 514 && LayersManager.selected < LayersManager.layers.size() - 1)
						LayersManager.selected++;
					else if (msg.what == 515 && LayersManager.selected > 0)
						LayersManager.selected--;
					Toast.makeText(DesignMain.this, "Layer " + (LayersManager.selected + 1) + " of " + LayersManager.layers.size(), Toast.LENGTH_SHORT).show();
					showLayers = true;
					mHandler.sendEmptyMessage(20);
					LayersManager.redrawAndShowDialog();
					break;
				}
			}

			// Builds the row for one layer; the selected layer gets the move, options and new-layer buttons
			private View getLayerThumb(final Layer layer, final int i, int selected, final int size) {
				LinearLayout item;
				// A row for an unselected layer has only a thumbnail, an opacity bar and a
				// visibility button.
				if (i != selected) {
					item = (LinearLayout) getLayoutInflater().inflate(R.layout.layer_thumb_naked, null);
					final ImageView iv = (ImageView) item.findViewById(R.id.layer_thumb_image);
					iv.setImageBitmap(LayersManager.getLayerThumb(i));
					iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
					iv.setPadding(10, 10, 10, 10);
					final int index = i;
					iv.setBackgroundColor(Color.rgb(100, 100, 100));
					iv.setOnClickListener(new OnClickListener() {
						// Tapping the thumbnail selects that layer and rebuilds the bar so this
						// row gets the full set of buttons.
						public void onClick(View v) {
							LayersManager.selected = index;
							LayersManager.redraw();
							Container.handler.sendEmptyMessage(20);
						}
					});

					final SeekBar opacityBar = (SeekBar) item.findViewById(R.id.layer_thumb_opacity);
					opacityBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

						public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
						}

						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						public void onStopTrackingTouch(SeekBar seekBar) {
							// The opacity is written only when the drag ends, as progress / 100. A
							// bar left at 75 gives 0.75.
							layer.opacity = (float) seekBar.getProgress() / 100;
							DesignMainView.redraw();
							LayersManager.redraw();
							mHandler.sendEmptyMessage(20);
						}
					});
					// The listener acts only in onStopTrackingTouch, so setting the progress here
					// does not write the opacity.
					opacityBar.setProgress((int) (layer.opacity * 100));
					final Button vis = (Button) item.findViewById(R.id.vis_small_button);

					vis.setOnClickListener(new OnClickListener() {
						public void onClick(View arg0) {
							// Visibility is not recorded for undo. Code 21 rebuilds the bar, so
							// the eye icon and the enabled state of the opacity bar follow.
							layer.visible = !layer.visible;
							LayersManager.redraw();

							mHandler.sendEmptyMessage(4);
							mHandler.sendEmptyMessage(21);
						}
					});
					vis.setBackgroundResource((layer.visible) ? R.drawable.eye_small : R.drawable.no_eye_small);

					opacityBar.setEnabled(layer.visible);
				} else {
					// The selected layer's row has the move, options and new-layer buttons.
					item = (LinearLayout) getLayoutInflater().inflate(R.layout.layer_thumb, null);
					final ImageView iv = (ImageView) item.findViewById(R.id.layer_thumb_image);
					iv.setImageBitmap(LayersManager.getLayerThumb(i));
					iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
					iv.setPadding(10, 10, 10, 10);
					iv.setBackgroundColor(Color.rgb(255, 155, 0));

					final Button upButton = (Button) item.findViewById(R.id.layer_thumb_button_1);
					upButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if (DesignMainView.touch) {
								DesignMainView.split = false;
								view.transform = false;

								final int selected = LayersManager.selected;
								final int size = LayersManager.layers.size();

								// Moving up swaps the layer with the one above it. With layer 1 of
								// three selected, remove(1) then add(2) puts it last, and selected
								// becomes 2.
								if (selected < size - 1) {
									mHandler.sendEmptyMessage(3);
									LayersManager.layers.add(selected + 1, LayersManager.layers.remove(selected));
									LayersManager.selected++;
									LayersManager.redraw();
									mHandler.sendEmptyMessage(4);
									// The action captures the index before the move. Undo removes
									// from selected + 1 and puts the layer back at selected.
									ActionManager.add(new Action() {

										@Override
										public void redo() {
											LayersManager.layers.add(selected + 1, LayersManager.layers.remove(selected));
											LayersManager.selected++;
											LayersManager.redraw();
										}

										@Override
										public void undo() {
											LayersManager.layers.add(selected, LayersManager.layers.remove(selected + 1));
											LayersManager.selected--;
											LayersManager.redraw();

										}

									});

									Container.handler.sendEmptyMessage(20);
								}
							}
						}
					});
					// The top layer gets the no_up image.
					upButton.setBackgroundResource((i == size - 1) ? (R.drawable.no_up) : (R.drawable.up));

					final Button opsButton = (Button) item.findViewById(R.id.layer_thumb_button_2);
					opsButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if (DesignMainView.touch) {
								mHandler.sendEmptyMessage(3);

								// The positions in this list are the case numbers of the switch
								// below.
								CharSequence[] items = { "DUPLICATE", "MERGE DOWN", "SPLIT", "FLIP HORIZONTAL", "FLIP VERTICAL", "TRANSFORM", "PERSPECTIVE", "DELETE" };
								AlertDialog.Builder builder = new AlertDialog.Builder(DesignMain.this);
								builder.setTitle("Layer Options");
								builder.setItems(items, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int item) {
										switch (item) {
										case 0:// DUPLICATE
											DesignMainView.split = false;
											view.transform = false;

											mHandler.sendEmptyMessage(3);
											LayersManager.duplicateSelected();
											mHandler.sendEmptyMessage(4);
											break;
										case 1:// MERGE DOWN
											// Merge down needs a layer below the selected one, so
											// it does nothing for layer 0.
											DesignMainView.touch = true;
											DesignMainView.split = false;
											view.transform = false;

											int selected = LayersManager.selected;
											if (selected > 0) {
												mHandler.sendEmptyMessage(3);
												LayersManager.mergeSelectedDown();
											}
											mHandler.sendEmptyMessage(4);
											break;
										case 2:// SPLIT
											// Split is offered only when the layer has more than
											// one path. It flips the split flag, switches to
											// layers mode and closes the bar.
											if (LayersManager.getNumberOfPaths() > 1) {
												mHandler.sendEmptyMessage(3);
												DesignMainView.split = (DesignMainView.split) ? false : true;
												view.transform = false;
												
												mHandler.sendEmptyMessage(4);
												view.changeMode(2);
												layerBar.setVisibility(View.GONE);
												showLayers = false;
											}
											break;
										case 3:// FLIP HORIZONTAL
											mHandler.sendEmptyMessage(3);
											DesignMainView.split = false;
											view.transform = false;
											
											LayersManager.flipHorizontal();
											mHandler.sendEmptyMessage(4);
											break;
										case 4:// FLIP VERTICAL
											mHandler.sendEmptyMessage(3);
											DesignMainView.split = false;
											view.transform = false;
											
											LayersManager.flipVertical();
											mHandler.sendEmptyMessage(4);
											break;
										case 5:// TRANSFORM
											if (DesignMainView.touch) {
												mHandler.sendEmptyMessage(3);
												
												// Flips the layer transform, closes the bar and
												// switches to layers mode, where the transform
												// applies.
												view.transform = (view.transform) ? false : true;
												layerBar.setVisibility(View.GONE);
												showLayers = false;

												view.changeMode(2);
												DesignMainView.split = false;
												mHandler.sendEmptyMessage(4);
											}
											break;
										case 6:// PERSPECTIVE
											mHandler.sendEmptyMessage(3);
											// Perspective is a toggle: outside mode 4 it starts a
											// perspective transform on the selected layer, and in
											// mode 4 it ends it and returns to layers mode.
											if (DesignMainView.mode != 4) {
												PerceptionTransformer.init(LayersManager.getSelected());
												view.changeMode(4);
												layerBar.setVisibility(View.GONE);
												showLayers = false;
											} else {
												Container.handler.sendEmptyMessage(21);
												PerceptionTransformer.destroy();
												view.changeMode(2);
											}
											DesignMainView.split = false;
											view.transform = false;
											mHandler.sendEmptyMessage(4);
											break;
										case 7:// DELETE
											mHandler.sendEmptyMessage(3);
											
											DesignMainView.split = false;
											view.transform = false;

											// Deleting asks for confirmation only when more layers
											// remain. Deleting the last layer opens the
											// clear-canvas dialog instead.
											if (LayersManager.layers.size() > 1) {
												AlertDialog.Builder alert = new AlertDialog.Builder(DesignMain.this);
												alert.setMessage("Are you sure you want to delete this layer?");
												alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														final int selected = LayersManager.selected;
														final Layer deletedLayer = LayersManager.getSelected();
														LayersManager.layers.remove(selected);
														// The selection is clamped to the new last index.
														// Deleting layer 2 of three leaves two layers and
														// selects layer 1.
														if (LayersManager.selected > LayersManager.layers.size() - 1)
															LayersManager.selected = LayersManager.layers.size() - 1;
														LayersManager.redraw();

														ActionManager.add(new Action() {
															@Override
															public void redo() {
																LayersManager.layers.remove(selected);
																if (LayersManager.selected > LayersManager.layers.size() - 1)
																	LayersManager.selected = LayersManager.layers.size() - 1;
																LayersManager.redraw();
															}

															@Override
															public void undo() {
																// Undo puts the removed Layer object back at its old
																// index and selects it.
																LayersManager.layers.add(selected, deletedLayer);
																LayersManager.selected = selected;
																LayersManager.redraw();
															}

														});

														Container.handler.sendEmptyMessage(20);
													}
												});
												alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														dialog.dismiss();
													}
												});
												alert.show();
											} else {
												clear();
											}

											mHandler.sendEmptyMessage(4);
											break;
										}
									}
								});
								AlertDialog alert = builder.create();
								alert.show();
							}
						}
					});

					final Button downButton = (Button) item.findViewById(R.id.layer_thumb_button_3);
					downButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							// Moving down swaps the layer with the one below it. With layer 2
							// selected, remove(2) then add(1) selects 1. It also sets
							// DesignMainView.touch to true.
							DesignMainView.touch = true;
							DesignMainView.split = false;
							view.transform = false;

							final int selected = LayersManager.selected;
							if (selected > 0) {
								mHandler.sendEmptyMessage(3);
								LayersManager.layers.add(selected - 1, LayersManager.layers.remove(selected));
								LayersManager.selected--;
								LayersManager.redraw();
								mHandler.sendEmptyMessage(4);

								ActionManager.add(new Action() {

									@Override
									public void redo() {
										LayersManager.layers.add(selected - 1, LayersManager.layers.remove(selected));
										LayersManager.selected--;
										LayersManager.redraw();
									}

									@Override
									public void undo() {
										// Undo raises the selection first, so it removes from
										// selected - 1 and puts the layer back at selected.
										LayersManager.selected++;
										LayersManager.layers.add(selected, LayersManager.layers.remove(selected - 1));
										LayersManager.redraw();

									}

								});

								Container.handler.sendEmptyMessage(20);
							}
						}
					});
					
					downButton.setBackgroundResource((i == 0) ? (R.drawable.no_down) : (R.drawable.down));

					final Button newButton = (Button) item.findViewById(R.id.new_layer_button);
					newButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if (DesignMainView.touch) {
								mHandler.sendEmptyMessage(3);
								mHandler.sendEmptyMessage(3);
								DesignMainView.split = false;
								view.transform = false;

								final int selected = LayersManager.selected;
								// A new layer goes directly above the selected one, with the next
								// id, and becomes the selected layer. Undo lowers the id again and
								// removes it.
								LayersManager.layers.add(selected + 1, new Layer(LayersManager.id));
								LayersManager.id++;
								LayersManager.selected++;

								ActionManager.add(new Action() {

									@Override
									public void redo() {
										LayersManager.layers.add(selected + 1, new Layer(LayersManager.id));
										LayersManager.id++;
										LayersManager.selected = selected + 1;
									}

									@Override
									public void undo() {
										LayersManager.id--;
										LayersManager.selected = selected;
										LayersManager.layers.remove(selected + 1);
									}

								});

								mHandler.sendEmptyMessage(4);
								Container.handler.sendEmptyMessage(20);
								LayersManager.redraw();
							}
						}
					});

					final Button newButton2 = (Button) item.findViewById(R.id.new_layer_button2);
					newButton2.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if (DesignMainView.touch) {
								mHandler.sendEmptyMessage(3);
								mHandler.sendEmptyMessage(3);
								DesignMainView.split = false;
								view.transform = false;

								final int selected = LayersManager.selected;
								// The new layer is inserted at the selected index and pushes the
								// current layer up. The index does not change, so the new layer is
								// now the selected one: with layer 1 selected, the new layer takes
								// index 1 and the old one moves to 2.
								LayersManager.layers.add(selected, new Layer(LayersManager.id));
								LayersManager.id++;

								ActionManager.add(new Action() {

									@Override
									public void redo() {
										LayersManager.layers.add(selected, new Layer(LayersManager.id));
										LayersManager.id++;
									}

									@Override
									public void undo() {
										LayersManager.id--;
										LayersManager.selected = selected;
										LayersManager.layers.remove(selected);
									}

								});

								mHandler.sendEmptyMessage(4);
								Container.handler.sendEmptyMessage(20);
							}
						}
					});

				}
				return item;
			}
		};
		// Other classes post their codes through Container.handler from here on, until onDestroy
		// clears it.
		Container.handler = mHandler;
		Container.res = res;

		// A saved state is given to the view before resume. Both paths hand it the Handler.
		if (savedInstanceState == null) {
			view.resume(mHandler);
		} else {
			view.restoreState(savedInstanceState);
			view.resume(mHandler);
		}

		DesignMainView.redraw();
		// Runs last, and also hides the options button and the top and left bars.
		updateFromPreferences();
	}
	
	/**
	 * Resets the text bar: it clears TextManager.text, replaces the watchers and listeners and
	 * shows the current font and size. Every control writes TextManager and then refreshes and
	 * redraws, so the text on the canvas follows each edit.
	 */
	private void setupTextBar() {
		TextManager.text = "";
		EditText textEdit = (EditText) findViewById(R.id.text_edit);
		if (textWatcher != null) textEdit.removeTextChangedListener(textWatcher);
		textEdit.addTextChangedListener(textWatcher = new TextWatcher() {
			
			@Override
			public void afterTextChanged(Editable s) {
				TextManager.text = s.toString();
				TextManager.refresh();
				DesignMainView.redraw();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		// Setting the field fires the new watcher, so TextManager.text ends up as "Text", not the
		// empty string assigned above.
		textEdit.setText("Text");
		final TextView textFont = (TextView) findViewById(R.id.text_font_button);
		textFont.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The font list holds every asset whose name ends in .ttf, whatever its case. If
				// listing the assets throws, no dialog is shown.
				String[] filelist;
				try {
					AssetManager assets = getAssets();
					filelist = assets.list("");
					final List<String> fonts = new LinkedList<String>();
					for (String f : filelist) {
						if (f.toLowerCase().endsWith(".ttf")) {
							fonts.add(f);
						}
					}
					String[] items = new String[fonts.size()];
					for (int i = 0; i < items.length; i++) {
						// Every row shows the same sample, drawn in the typeface of the font at
						// that position by getView below.
						items[i] = "AaBbCc";
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(DesignMain.this);
					builder.setTitle("Fonts");
					ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(DesignMain.this, R.layout.font_menu_item,
							items) {
						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
							View result = super.getView(position, convertView, parent);
							TextView textView = (TextView) result;
							Typeface typeface = FontManager.getTypeFace(fonts.get(position));
							textView.setTypeface(typeface);
							textView.setText("AaBbCc");
							return result;
						}
					};
					DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							TextManager.font = fonts.get(which);
							TextManager.refresh();
							DesignMainView.redraw();
							// The font button itself is redrawn in the chosen font and the current
							// style.
							textFont.setTypeface(FontManager.getTypeFace(TextManager.font), TextManager.getStyle());
						}
					};
					builder.setAdapter(arrayAdapter, onClickListener);
					AlertDialog alert = builder.create();
					alert.show();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		});
		textFont.setTypeface(FontManager.getTypeFace(TextManager.font), TextManager.getStyle());
		
		textSize = (EditText) findViewById(R.id.text_size_edit);
		if (sizeWatcher != null) textSize.removeTextChangedListener(sizeWatcher);
		textSize.addTextChangedListener(sizeWatcher = new TextWatcher() {
			
			@Override
			public void afterTextChanged(Editable s) {
				// Text that does not parse, an empty field or a negative number gives the size 12:
				// "abc" and "-5" both give 12, while "0" stays 0.
				int textS = 12;
				try {
					textS = Integer.valueOf(textSize.getText().toString());
				} catch (NumberFormatException e) {
				}
				if (textS < 0) textS = 12;
				TextManager.size = textS;
				TextManager.refresh();
				DesignMainView.redraw();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		// Setting the field fires sizeWatcher, so TextManager.size is written back through the
		// parse above.
		textSize.setText(String.valueOf((int) TextManager.size));
		
		final Button textBold = (Button) findViewById(R.id.text_bold_button);
		textBold.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Bold and italic toggle their flags and swap the button image to match.
				TextManager.bold = !TextManager.bold;
				textBold.setBackgroundResource(TextManager.bold ? R.drawable.bold_on : R.drawable.bold);
				TextManager.refresh();
				DesignMainView.redraw();
			}
		});
		final Button textItalics = (Button) findViewById(R.id.text_italics_button);
		textItalics.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextManager.italic = !TextManager.italic;
				textItalics.setBackgroundResource(TextManager.italic ? R.drawable.italics_on : R.drawable.italics);
				TextManager.refresh();
				DesignMainView.redraw();
			}
		});
		
		final Button textLeft = (Button) findViewById(R.id.text_left_button);
		final Button textCenter = (Button) findViewById(R.id.text_center_button);
		final Button textRight = (Button) findViewById(R.id.text_right_button);
		
		// alignment: 0 = left, 1 = center, 2 = right
		textLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextManager.align = 0;
				textLeft.setBackgroundResource(R.drawable.left_on);
				textCenter.setBackgroundResource(R.drawable.center);
				textRight.setBackgroundResource(R.drawable.right);
				TextManager.refresh();
				DesignMainView.redraw();
			}
		});
		textCenter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextManager.align = 1;
				textLeft.setBackgroundResource(R.drawable.left);
				textCenter.setBackgroundResource(R.drawable.center_on);
				textRight.setBackgroundResource(R.drawable.right);
				TextManager.refresh();
				DesignMainView.redraw();
			}
		});
		textRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextManager.align = 2;
				textLeft.setBackgroundResource(R.drawable.left);
				textCenter.setBackgroundResource(R.drawable.center);
				textRight.setBackgroundResource(R.drawable.right_on);
				TextManager.refresh();
				DesignMainView.redraw();
			}
		});
	}
	
	/**
	 * Returns from a special tool to the brush kept in prevBrush. It does so only when prevBrush
	 * is set and the current brush is not a normal one. The settings of the current type are saved
	 * either way.
	 */
	protected void resetBrush() {
		BrushManager.saveBrushSettings(BrushManager.type);
		if (BrushManager.prevBrush != null && !BrushManager.normalBrush(BrushManager.brush.type)) {
			// The brush is rebuilt from the saved type, so it gets its stored settings rather than
			// the prevBrush instance. prevBrush itself is left as it is.
			BrushManager.type = BrushManager.prevBrush.type;
			PaintManager.create();
			BrushManager.create();
			DesignMainView.redraw();
			Symmetry.init();
			Selection.clear();
			// Pending image and text objects are committed before the mode goes back to drawing.
			ImageManager.set();
			TextManager.set();
			if (DesignMainView.mode != 0) {
				view.changeMode(0);
			}
		}
	}
	
	/**
	 * Rebuilds the paint, saves the brush settings and applies them to the current brush, as
	 * SizeButtonView does after a size change: the knife and the eraser wrap the rebuilt brush
	 * again.
	 */
	private void refreshBrush() {
		PaintManager.create();
		BrushManager.saveBrushSettings(BrushManager.type);
		if (BrushManager.brush.type == 1 || BrushManager.brush.type == 11) {
			StrictManager.refresh();
			StrokeManager.refresh();
			TextManager.refresh();
		} else {
			// The type is taken before create() replaces the brush, so a knife or an eraser can
			// wrap the rebuilt brush again.
			int type = BrushManager.brush.type;
			BrushManager.create();
			if (type == -1) {
				BrushManager.brush = new Knife(BrushManager.brush.copy());
			} else if (type == -3) {
				// A rebuilt eraser wraps the new brush with the current-brush setting on, then
				// reloads its own settings from prefs.
				BrushManager.brush = new Eraser(BrushManager.brush.copy(), true);
				BrushManager.brush.load(prefs);
			}
			Symmetry.init();
		}
		DesignMainView.redraw();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The view gets the Handler again on every resume, and the accelerometer is registered
		// again at the normal rate.
		view.resume(mHandler);
		if(sensorManager!=null)sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		DesignMainView.redraw();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The flag is cleared before saving and set again when the save throws, so it is retried
		// on the next pause. The project is only written when there is at least one path. The thumbnail is
		// saved even after an IOException.
		if (needsSaving) {
			needsSaving = false;
			try {
				if (LayersManager.getNumberOfAllPaths() > 0) {
					LayersManager.saveProject(projectName, false);
					limitRecoveries();
					String filename = "preview_" + projectName;
				}
			} catch (IOException e) {
				e.printStackTrace();
				needsSaving = true;
				Toast.makeText(DesignMain.this, "The project could not be saved.", Toast.LENGTH_LONG).show();
			}
			LayersManager.saveLastThumb();
		}
		// The view is paused only after the save above, so it is still live while the project is
		// written.
		view.pause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Stopping removes the listener that onCreate and onResume registered.
		if(sensorManager!=null)sensorManager.unregisterListener(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the cached files, the view's resources and the static canvases and bitmaps, so no
		// static field keeps this activity's drawing memory. Container.handler and Container.res
		// are cleared as well.
		FileManager.clearCache();
		view.destroyAll();
		Container.handler = null;
		Container.res = null;
		view = null;
		LayersManager.fCanvas = null;
		LayersManager.mCanvas = null;
		LayersManager.tCanvas = null;
		LayersManager.image = null;
		LayersManager.fader = null;
		LayersManager.temp = null;
		LayersManager.tempSmall = null;
		System.runFinalization();
		System.gc();
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// With a saved state, view.restoreState runs both in onCreate and here.
		view.restoreState(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The view writes its own state into the same bundle that onCreate and
		// onRestoreInstanceState later pass back.
		view.saveState(outState);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 0 is the settings screen, 11 the camera, 12 an image search and 10 the gallery
		// picker. Any other code is ignored.
		switch (requestCode) {
			case 0:
				updateFromPreferences();
				break;
			case 11://intentional fall through
			case 12:
				// A cancelled capture or search changes nothing. Otherwise the image path is read
				// from FILE_PATH, which was stored before the activity was started.
				if (resultCode == RESULT_CANCELED) return;
				String f = prefs.getString("FILE_PATH", null);
				if (f != null) {
					Debugger.print("f = " + f);
					ImageManager.contentResolver = getContentResolver();
					// While changePictureStroke is set, the image replaces that stroke's image
					// with an undo action, instead of starting the image brush.
					if (changePictureStroke != null) {
						String lastImage = changePictureStroke.attributes.image;
						final Stroke stroke = changePictureStroke;
						changePictureStroke.attributes.image = f;
						LayersManager.redrawAndShowDialog();
						ActionManager.add(new Action() {
							@Override
							public void undo() {
								stroke.attributes.image = lastImage;
								LayersManager.redrawAndShowDialog();
							}
							
							@Override
							public void redo() {
								stroke.attributes.image = f;
								LayersManager.redrawAndShowDialog();
							}
						});
						changePictureStroke = null;
					} else {
						// A normal brush is kept in prevBrush so leaving image mode restores it.
						if (BrushManager.normalBrush(BrushManager.brush.type)) {
							BrushManager.prevBrush = BrushManager.brush;
						}
						BrushManager.brush = new Image(f);
						Symmetry.type = 0;
						Selection.clear();
						StrictManager.clear();
						StrokeManager.clear();
						Symmetry.init();
						GuideLines.clear();
						// The cast relies on Symmetry.init() having made Symmetry.brush the Image
						// created above.
						ImageManager.init(f, (Image) Symmetry.brush);
						view.loadBitmap();
					}
				}
				break;
			case 10:
				if (resultCode == RESULT_CANCELED) return;
				// The gallery returns a content Uri, which getPath turns into a file path through
				// the media store.
				Uri targetUri = data.getData();
				ContentResolver contentResolver = getContentResolver();
				ImageManager.contentResolver = contentResolver;
				if (BrushManager.brush != null) {
					// prevBrush is kept even when the picked image only changes a stroke.
					if(BrushManager.normalBrush(BrushManager.brush.type)){
						BrushManager.prevBrush = BrushManager.brush;
					}
				}
				final String imageLocation = getPath(targetUri);
				if (changePictureStroke != null) {
					final String lastImage = changePictureStroke.attributes.image;
					final Stroke stroke = changePictureStroke;
					changePictureStroke.attributes.image = imageLocation;
					LayersManager.redrawAndShowDialog();
					ActionManager.add(new Action() {
						@Override
						public void undo() {
							stroke.attributes.image = lastImage;
							LayersManager.redrawAndShowDialog();
						}
						
						@Override
						public void redo() {
							stroke.attributes.image = imageLocation;
							LayersManager.redrawAndShowDialog();
						}
					});
					changePictureStroke = null;
				} else {
					BrushManager.brush = new Image(imageLocation);
					Symmetry.type = 0;
					GuideLines.clear();
					Selection.clear();
					StrictManager.clear();
					StrokeManager.clear();
					Symmetry.init();
					ImageManager.init(imageLocation, (Image) Symmetry.brush);
					view.loadBitmap();
				}
				break;
			
			default:
				break;
		}
		
	}
	
	protected void addOptionsToPopup(LinearLayout linear, List<MenuOption> options) {
		// Replaces every child of the layout with one inflated button per option, in list order.
		// Each button calls onClicked on its option.
		linear.removeAllViews();
		for (final MenuOption option : options) {
			Button b = (Button) getLayoutInflater().inflate(R.layout.option, null);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					option.onClicked();
				}
			});
			b.setText(option.name);
			linear.addView(b);
		}
	}
	
	/**
	 * Copies the settings from prefs into the static fields of the guide, finger, filter, shape
	 * and layer classes and applies the orientation. The defaults used when a key is missing are
	 * given inline: snap distance 100, snap gravity 50, fat finger 50, lazy radius 10, touch
	 * filter 5, align distance 10.
	 */
	private void updateFromPreferences() {
		Strings.init(this);
		vibrateOn = prefs.getBoolean("PREF_VIBRATE_ON", true);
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
		// The double-tap setting is a boolean stored as one of the two DesignMainView double-tap
		// modes.
		DesignMainView.doubleTapMode = prefs.getBoolean("PREF_DOUBLE_TAP_ZOOM", false) ? DesignMainView.DOUBLE_TAP_FIT : DesignMainView.DOUBLE_TAP_NONE;
		Hand.allowRotate = prefs.getBoolean("PREF_ROTATE_CANVAS", false);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		int defaultOrientation = width > height ? 2 : 1;
		
		// 0 = unspecified, 1 = portrait, 2 = landscape
		switch (prefs.getInt("PREF_ORIENTATION", defaultOrientation)) {
			case 2:
				if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				break;
			case 1:
				if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				break;
			case 0:
				if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
				break;
			default:
				break;
		}
		
		LayersManager.filterImages = prefs.getBoolean("PREF_FILTER_ON", false);
		Shape.align = prefs.getBoolean("PREF_ALIGN_ON", true);
		Shape.snapDist = prefs.getInt("PREF_ALIGN_DISTANCE", 10);
		Shape.skewable = prefs.getBoolean("PREF_SKEWABLE", true);
		Shape.snapRotate = prefs.getBoolean("PREF_SNAP_ROTATE", true);
		
		int size = 600;
		// The canvas size preference defaults to 600.
		LayersManager.size = prefs.getInt("PREF_SIZE", size);
		
		Debugger.print("size = " + size);
		
		// Every reload, including the one after settings close, starts with the bars hidden.
		options.setVisibility(View.GONE);
		topBar.setVisibility(View.GONE);
		leftBar.setVisibility(View.GONE);
	}
	
	/**
	 * Looks up the media store's DATA column for the Uri and returns the first row's value. When
	 * the query gives no cursor it falls back to uri.getPath(), which is the file's own path for a
	 * file Uri.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		String path = null;
		if (cursor != null) {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(column_index);
		} else {
			path = uri.getPath();
		}
		return path;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key press posts code 4 first, so the bars refresh before the key is handled.
		boolean result = false;
		Container.handler.sendEmptyMessage(4);
		switch(keyCode){
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				// Volume keys are consumed on the way down so the system volume does not change.
				// Their actions run in onKeyUp.
				result = true;
				break;
			case KeyEvent.KEYCODE_MENU:
				// startTracking is what makes the platform call onKeyLongPress for this key. The
				// flag is reset for the new press.
				event.startTracking();
				menuLongPressed = false;
				result = true;
				break;
			case KeyEvent.KEYCODE_SEARCH:
				event.startTracking();
				searchLongPressed = false;
				result = true;
				break;
			case KeyEvent.KEYCODE_BACK:
				event.startTracking();
				backLongPressed = false;
				result = true;
				break;
		}
		if(!result){
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// Back held long leaves at once, without the exit menu. Menu held long only marks the
		// press so onKeyUp skips its action. Search held long fits the paths to the screen on a
		// new thread under a progress dialog.
		boolean result = false;
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				backLongPressed = true;
				finish();
				result = true;
				break;
			case KeyEvent.KEYCODE_MENU:
				menuLongPressed = true;
				result = true;
				break;
			case KeyEvent.KEYCODE_SEARCH:
				mHandler.sendEmptyMessage(3);
				searchLongPressed = true;
				final ProgressDialog pd = ProgressDialog.show(this, "Calculating...", "Fitting Paths to Screen", true, false);
				
				Runnable runner = new Runnable() {
					@Override
					public void run() {
						LayersManager.setToFullScreen(false);
						pd.dismiss();
					}
				};
				Thread thread = new Thread(runner);
				thread.start();
				result = true;
				break;
		}
		if(!result){
			result = super.onKeyLongPress(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Volume and back act on release. The long-press flags stop a release from repeating what
		// onKeyLongPress already did.
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			if (!menuLongPressed) {
				if (DesignMainView.touch) {
					// A short menu press toggles the bars through code 50, but only while
					// DesignMainView.touch is set.
					Container.handler.sendEmptyMessage(50);
				}
			} else {
				menuLongPressed = false;
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			// The setting's other modes post their message; the layers mode (the default) moves
			// the layer here.
			if (DesignMainView.volumeMode != DesignMainView.VOLUME_LAYERS) {
				new DesignMainControls().handleVolumeUp(DesignMainView.volumeMode);
				return true;
			}
			// In layers mode the volume key selects the next layer up, stopping at the top. It
			// then shows the layer bar and redraws.
			if (LayersManager.selected < (LayersManager.layers.size() - 1)) {
				LayersManager.selected++;
				Toast.makeText(this, "Moved Up a layer.", 0).show();
			} else {
				Toast.makeText(this, "At Top Layer.", 0).show();
			}

			showLayers = true;
			Container.handler.sendEmptyMessage(20);
			LayersManager.redrawAndShowDialog();
			return true;

		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// The same as volume up, one layer down, stopping at layer 0.
			if (DesignMainView.volumeMode != DesignMainView.VOLUME_LAYERS) {
				new DesignMainControls().handleVolumeDown(DesignMainView.volumeMode);
				return true;
			}
			if (LayersManager.selected > 0) {
				LayersManager.selected--;
				Toast.makeText(this, "Moved Down a Layer.", 0).show();
			} else {
				Toast.makeText(this, "At Bottom Layer.", 0).show();
			}

			showLayers = true;
			Container.handler.sendEmptyMessage(20);
			LayersManager.redrawAndShowDialog();
			return true;

		case KeyEvent.KEYCODE_SEARCH:
			return true;

		case KeyEvent.KEYCODE_BACK:
			if (!backLongPressed) {
				// Back first closes the layer bar, then the arc menu, and only then offers the
				// exit menu.
				if (layerBar.getVisibility() == View.VISIBLE) {
					layerBar.setVisibility(View.GONE);
				} else {
					if (ArcMenu.show) {
						ArcMenu.show = false;
					} else {
						final CharSequence[] items = { "Return to Project Manager", "Save and Exit", "Exit" };

						AlertDialog.Builder builder = new AlertDialog.Builder(DesignMain.this);
						builder.setTitle("Options");
						builder.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								switch (item) {
								case 0:

									final ProgressDialog progressBar2 = new ProgressDialog(DesignMain.this);
									progressBar2.setCancelable(false);
									progressBar2.setMessage("Saving Project...");
									progressBar2.setIndeterminate(true);
									progressBar2.show();
									Runnable runner2 = new Runnable() {

										@Override
										public void run() {

											// Saving is skipped while projectName is null, and
											// only a project with paths is written. A failed save
											// is printed and the exit goes on.
											if (projectName != null) {

												try {
													if (LayersManager.getNumberOfAllPaths() > 0) {
														LayersManager.saveProject(projectName, true);
														limitRecoveries();
														needsSaving = false;

														String name = "preview_" + projectName;
													}
												} catch (IOException e) {
													e.printStackTrace();
												}
												LayersManager.saveLastThumb();
											}
											progressBar2.dismiss();

											// From the project manager this activity returns
											// RESULT_OK. Otherwise a new Gallery starts
											// with NEW_TASK and CLEAR_TASK, which replaces the
											// current task.
											if (fromProjectManager) {
												setResult(RESULT_OK);
												mHandler.sendEmptyMessage(0);
											} else {
												Intent i = new Intent(DesignMain.this, Gallery.class);
												i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
												startActivity(i);
											}

										}
									};
									Thread thread2 = new Thread(runner2);
									thread2.start();

									break;
								case 1:

									final ProgressDialog progressBar = new ProgressDialog(DesignMain.this);
									progressBar.setCancelable(false);
									progressBar.setMessage("Saving Project...");
									progressBar.setIndeterminate(true);
									progressBar.show();
									Runnable runner = new Runnable() {

										@Override
										public void run() {

											if (projectName != null) {

												try {
													if (LayersManager.getNumberOfAllPaths() > 0) {
														LayersManager.saveProject(projectName, true);
														limitRecoveries();
														needsSaving = false;

														String name = "preview_" + projectName;
													}
												} catch (IOException e) {
													e.printStackTrace();
												}
												LayersManager.saveLastThumb();
											}

											if (fromProjectManager)
												setResult(RESULT_CANCELED);

											Debugger.print("from project manager = " + fromProjectManager);

											progressBar.dismiss();
											mHandler.sendEmptyMessage(0);

										}
									};
									Thread thread = new Thread(runner);
									thread.start();
									break;
								case 2:
									// "Exit" clears needsSaving, so the onPause that follows
									// finish() does not save.
									needsSaving = false;
									if (fromProjectManager)
										setResult(RESULT_CANCELED);
									mHandler.sendEmptyMessage(0);
									break;
								}
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
			} else {
				backLongPressed = false;
			}
			break;

		default:
			// Any other key redraws the view and is left to the platform.
			DesignMainView.redraw();
			return super.onKeyUp(keyCode, event);
		}

		return true;
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {		
	}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		// The x and y gravity components give FatFinger.ang, the tilt direction used by the
		// fat-finger offset.
		if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			float aX = sensorEvent.values[0];
			float aY = sensorEvent.values[1];

			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight();

			Line line = null;

			if (width < height) // height portrait
			{
				// In portrait the vector is (aX, -aY). In landscape the axes swap to (-aY, -aX),
				// so the angle keeps to the screen's axes when the display turns.
				line = new Line(0, 0, aX, -aY);
			} else // width portrait
			{
				line = new Line(0, 0, -aY, -aX);
			}

			FatFinger.ang = line.getAngle();
		}

	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Returns a constant non-null object; none of the activity's state is carried across the
		// change.
		return 1;
	}

	/**
	 * The options menu, in entry order: save, export, painter export, upload, help, settings,
	 * exit. Each entry is handled by the case with the same index.
	 */
	private void options() {
		mHandler.sendEmptyMessage(3);
		final CharSequence[] items = { "SAVE PROJECT", "EXPORT", "EXPORT TO PAINTER", "UPLOAD TO ONLINE GALLERY", "HELP", "SETTINGS", "EXIT" };

		AlertDialog.Builder builder = new AlertDialog.Builder(DesignMain.this);
		builder.setTitle("Save Options");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0: {

					final ProgressDialog progressBar = new ProgressDialog(DesignMain.this);
					progressBar.setCancelable(false);
					progressBar.setMessage("Saving Project...");
					progressBar.setIndeterminate(true);
					progressBar.show();
					Runnable runner = new Runnable() {

						@Override
						public void run() {
							try {
								// Unlike the exit menus, this save does not check projectName, and
								// it leaves needsSaving as it was.
								if (LayersManager.getNumberOfAllPaths() > 0) {
									LayersManager.saveProject(projectName, false);
									limitRecoveries();

									String name = "preview_" + projectName;
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
							LayersManager.saveLastThumb();
							progressBar.dismiss();
						}
					};
					Thread thread = new Thread(runner);
					thread.start();
				}
					break;
				case 1:
					// The export entry opens the free export dialog while lock is set.
					if (DesignMain.lock) {
						launchFreeExportDialog(projectName);
					} else {
						DesignMain.this.launchExportDialog(projectName);
					}
					break;
				case 2: {
					boolean installed = false;

					PackageManager pm = DesignMain.this.getPackageManager();

					// Look for an installed Painter edition, otherwise send the user to the store
					ComponentName cname = new ComponentName("com.dalvetec.painternote", "com.dalvetec.painternote.Main");
					// The four components are tried in order, and cname ends as the first one that
					// resolves. When none resolves, a store page is opened and nothing is
					// exported.
					ActivityInfo aInfo = null;
					try {
						aInfo = pm.getActivityInfo(cname, 0);
					} catch (PackageManager.NameNotFoundException e1) {

						cname = new ComponentName("com.dalvetec.painter", "com.dalvetec.painter.Main");

						try {
							aInfo = pm.getActivityInfo(cname, 0);
						} catch (PackageManager.NameNotFoundException e2) {
							cname = new ComponentName("com.dalvetec.painterfull", "com.dalvetec.painterfull.Main");

							try {
								aInfo = pm.getActivityInfo(cname, 0);
							} catch (PackageManager.NameNotFoundException e3) {
								cname = new ComponentName("com.dalvetec.painterfree", "com.dalvetec.painterfree.Main");

								try {
									aInfo = pm.getActivityInfo(cname, 0);
								} catch (PackageManager.NameNotFoundException e4) {
									if (DesignMain.amazon) {
										Intent goToAppstore = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.dalvetec.painterfull"));
										goToAppstore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										DesignMain.this.startActivity(goToAppstore);
									} else {
										Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dalvetec.painterfree"));
										DesignMain.this.startActivity(i);
									}
								}
								if (aInfo != null) {
									installed = true;
								}

							}
							if (aInfo != null) {
								installed = true;
							}
						}
						if (aInfo != null) {
							installed = true;
						}
					}
					if (aInfo != null) {
						installed = true;
					}

					if (installed) {
						try {

							// The project is exported before the target activity is started, so
							// that activity can find the export when it opens.
							LayersManager.exportToPainter(DesignMain.this);

							Intent newIntent = new Intent(Intent.ACTION_MAIN, null);

							if (aInfo != null) {
								newIntent.putExtra("test", 1);
								newIntent.setComponent(cname);
								DesignMain.this.startActivity(newIntent);
							}

						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}

					break;
				}
				case 3:
					Bitmap myImage;
					// With bounds, the preview image is uploaded. Without bounds, the whole canvas
					// is drawn into LayersManager.image and uploaded.
					if (LayersManager.bounds != null) {
						myImage = LayersManager.getImagePreview();
						// The preview is taken first because the image and canvas are then
						// replaced by a blank ARGB_8888 bitmap of Camera.w by
						// Camera.h, which the redraw at the end of this case paints again.
						LayersManager.image = Bitmap.createBitmap(Camera.w, Camera.h, Bitmap.Config.ARGB_8888);
						LayersManager.mCanvas = new Canvas(LayersManager.image);
					} else {
						LayersManager.draw(true);
						myImage = LayersManager.image;
					}
					String fileName = "upload";
					String fileType = ".jpg";

					Bitmap.CompressFormat compressor = Bitmap.CompressFormat.JPEG;

					ByteArrayOutputStream bytes = new ByteArrayOutputStream();

					// The image is sent as JPEG at quality 100 through the upload.jpg file saved
					// in the Extra folder.
					myImage.compress(compressor, 100, bytes);

					String filePath = FileManager.save("Extra", fileName + fileType, bytes.toByteArray());

					PackageManager pm1 = DesignMain.this.getPackageManager();

					// The upload activity is looked for in the first package and then the second.
					// When neither resolves, InspireDialog is shown and no intent is sent.
					ComponentName cname1 = new ComponentName("com.dalvetec.inspirestream", "com.dalvetec.inspirestream.Upload");

					ActivityInfo aInfo1 = null;
					Intent newIntent;
					try {
						aInfo1 = pm1.getActivityInfo(cname1, 0);

					} catch (PackageManager.NameNotFoundException e1) {

						cname1 = new ComponentName("com.dalvetec.inspirestreamfree", "com.dalvetec.inspirestreamfree.Upload");

						try {
							aInfo1 = pm1.getActivityInfo(cname1, 0);
						} catch (android.content.pm.PackageManager.NameNotFoundException e2) {
							InspireDialog.show(DesignMain.this, 2);
						}

						// When only the free upload app is found, the intent is sent here, the
						// canvas is redrawn and the case ends.
						newIntent = new Intent(Intent.ACTION_SEND, null);

						if (aInfo1 != null) {

							newIntent.setType("image/jpeg");

							File file = new File(filePath);

							Uri uri = Uri.fromFile(file);

							newIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);

							newIntent.setComponent(cname1);

							newIntent.putExtra(Intent.EXTRA_TEXT, "Infinite Painter");

							newIntent.setFlags(0x00008000);
							DesignMain.this.startActivity(newIntent);
							LayersManager.redraw();
							break;

						}
					}

					newIntent = new Intent(Intent.ACTION_SEND, null);

					if (aInfo1 != null) {

						newIntent.setType("image/jpeg");

						File file = new File(filePath);

						Uri uri = Uri.fromFile(file);

						newIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);

						newIntent.setComponent(cname1);

						newIntent.putExtra(Intent.EXTRA_TEXT, "Infinite Painter");

						newIntent.setFlags(0x00008000);
						DesignMain.this.startActivity(newIntent);

					}

					// The canvas is redrawn after the upload intent has been sent, which repaints
					// the image the preview branch replaced.
					LayersManager.redraw();
					break;
				case 4:
					Help.show(DesignMain.this, Help.WELCOME);
					break;
				case 5:
					// Settings
					Intent settings = new Intent(DesignMain.this, DesignPreferencesActivity.class);
					// Request 0 makes onActivityResult reload the preferences when settings close.
					DesignMain.this.startActivityForResult(settings, 0);

					break;
				case 6:
					// The same three exits as the back key's menu.
					final CharSequence[] items = { "Return to Project Manager", "Save and Exit", "Exit" };

					AlertDialog.Builder builder = new AlertDialog.Builder(DesignMain.this);
					builder.setTitle("Options");
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							switch (item) {
							case 0:

								final ProgressDialog progressBar2 = new ProgressDialog(DesignMain.this);
								progressBar2.setCancelable(false);
								progressBar2.setMessage("Saving Project...");
								progressBar2.setIndeterminate(true);
								progressBar2.show();
								Runnable runner2 = new Runnable() {

									@Override
									public void run() {

										if (projectName != null) {

											try {
												if (LayersManager.getNumberOfAllPaths() > 0) {
													LayersManager.saveProject(projectName, true);
													limitRecoveries();
													needsSaving = false;

													String name = "preview_" + projectName;
												}
											} catch (IOException e) {
												e.printStackTrace();
											}
											LayersManager.saveLastThumb();
										}
										progressBar2.dismiss();

										if (fromProjectManager) {
											setResult(RESULT_OK);
											mHandler.sendEmptyMessage(0);
										} else {
											Intent i = new Intent(DesignMain.this, Gallery.class);
											i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
											startActivity(i);
										}

									}
								};
								Thread thread2 = new Thread(runner2);
								thread2.start();

								break;
							case 1:

								final ProgressDialog progressBar = new ProgressDialog(DesignMain.this);
								progressBar.setCancelable(false);
								progressBar.setMessage("Saving Project...");
								progressBar.setIndeterminate(true);
								progressBar.show();
								Runnable runner = new Runnable() {

									@Override
									public void run() {

										if (projectName != null) {

											try {
												if (LayersManager.getNumberOfAllPaths() > 0) {
													LayersManager.saveProject(projectName, true);
													limitRecoveries();
													needsSaving = false;

													String name = "preview_" + projectName;
												}
											} catch (IOException e) {
												e.printStackTrace();
											}
											LayersManager.saveLastThumb();
										}

										if (fromProjectManager)
											setResult(RESULT_CANCELED);

										Debugger.print("from project manager = " + fromProjectManager);

										progressBar.dismiss();
										mHandler.sendEmptyMessage(0);

									}
								};
								Thread thread = new Thread(runner);
								thread.start();
								break;
							case 2:
								needsSaving = false;
								if (fromProjectManager)
									setResult(RESULT_CANCELED);
								mHandler.sendEmptyMessage(0);
								break;
							}
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
					break;
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

	// Keeps only the first five recovery files of the current project
	private void limitRecoveries() {
		// Files not ending in .design are never counted or deleted. With eight .design files, the
		// entries at indices 5, 6 and 7 are removed. Which files survive depends on the order
		// getEntries returns them in.
		String[] files1 = FileManager.getEntries(FileManager.DESIGN_PROJECTS + File.separator + projectName, false);

		LinkedList<String> files = new LinkedList<String>();
		for (String s : files1) {
			if (s.endsWith(".design")) {
				files.add(s);
			}
		}

		if (files.size() > 5) {
			for (int i = 5; i < files.size(); i++) {
				FileManager.delete(FileManager.DESIGN_PROJECTS + File.separator + projectName, files.get(i));
			}
		}
	}

	/**
	 * Asks for a fill colour and tolerance, then runs FloodFillThread on LayersManager.image from
	 * PaintBucket's point while a progress dialog shows.
	 */
	public void launchFillDialog() {
		AlertDialog.Builder fillDialog = new AlertDialog.Builder(DesignMain.this);
		TableLayout items = (TableLayout) DesignMain.this.getLayoutInflater().inflate(R.layout.fill, null);

		// The fill colour starts as the brush colour made fully opaque: 0x80FF0000 becomes
		// 0xFFFF0000.
		PaintBucket.fillColor = Color.argb(255, Color.red(PaintManager.color), Color.green(PaintManager.color), Color.blue(PaintManager.color));

		final Button colorButton = (Button) items.findViewById(R.id.color_btn);
		colorButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Colour dialog mode 4. Opacity is ignored and getAlpha reports 0; closing the
				// dialog paints the button in the chosen colour.
				ColorsDialog.show(DesignMain.this, 4, new ColorsDialog.OnColorsChangeListener() {

					@Override
					public void opacityChanged(int progress) {

					}

					@Override
					public void colorChanged(int color) {
						PaintBucket.fillColor = color;
					}

					@Override
					public void onDismiss() {
						DesignMainView.redraw();
						colorButton.setBackgroundColor(PaintBucket.fillColor);
					}

					@Override
					public void setColor(int color) {
						PaintBucket.fillColor = color;

					}

					@Override
					public void setAlpha(int alpha) {

					}

					@Override
					public int getColor() {
						return PaintBucket.fillColor;
					}

					@Override
					public int getAlpha() {
						return 0;
					}

				});
			}
		});

		colorButton.setBackgroundColor(PaintBucket.fillColor);

		final TextView seekVal = (TextView) items.findViewById(R.id.tolerance_value);

		SeekBar seek = (SeekBar) items.findViewById(R.id.tolerance_seek);

		// Tolerance ranges from 0 to 255. Setting the progress after the listener fires it, so the
		// label shows the current value as soon as the dialog opens.
		seek.setMax(255);
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar sb) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar sb) {
			}

			@Override
			public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
				PaintBucket.tolerance = progress;
				seekVal.setText("" + PaintBucket.tolerance);
			}
		});

		seek.setProgress(PaintBucket.tolerance);

		fillDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				final ProgressDialog pd = new ProgressDialog(DesignMain.this);
				pd.setMessage("Filling area with paint...");
				pd.show();

				Runnable runner = new Runnable() {

					@Override
					public void run() {
					}
				};

				// The fill starts at PaintBucket's point and replaces pixels near
				// PaintBucket.color with the chosen colour, within the tolerance.
				Point pt = PaintBucket.getPoint();
				int targetColor = PaintBucket.color;
				int newColor = PaintBucket.fillColor;

				// PaintBucket.style gets a fill-only paint in the chosen colour, for the path that
				// addFillPath later builds from the filled pixels.
				PaintTracer paint = new PaintTracer(1);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(PaintBucket.fillColor);
				Style style = new Style(paint);
				PaintBucket.style.set(style);

				// The fill runs on its own thread, and the thread dismisses the progress dialog
				// when it is done.
				FloodFillThread fillThread = new FloodFillThread(pd, runner, LayersManager.image, pt, targetColor, newColor, PaintBucket.tolerance);

				fillThread.start();

				dialog.dismiss();
			}
		});
		fillDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		fillDialog.setView(items);
		fillDialog.setCancelable(true);
		fillDialog.show();

	}

	/**
	 * Sets the canvas size of a new drawing. When the toggle is off, the bounds are removed and
	 * the canvas is infinite.
	 */
	public void launchNewDialog()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		TableLayout items = (TableLayout) getLayoutInflater().inflate(R.layout.new_project, null);
		
		// Without bounds the size fields start at twice the camera size, ready for when the toggle
		// is turned on.
		if(LayersManager.bounds == null)
		{
			LayersManager.imageW = Camera.w * 2;
			LayersManager.imageH = Camera.h * 2;
		}
		
		final EditText width = (EditText) items.findViewById(R.id.width_edit);
		final EditText height = (EditText) items.findViewById(R.id.height_edit);
		if(LayersManager.bounds != null)
		{
			width.setEnabled(true);
			height.setEnabled(true);
			width.setText(""+LayersManager.imageW);
			height.setText(""+LayersManager.imageH);
		}
		else
		{
			width.setEnabled(false);
			height.setEnabled(false);
			width.setText("Infinity");
			height.setText("Infinity");
		}
		final ToggleButton defineSize = (ToggleButton) items.findViewById(R.id.size_toggle);
		defineSize.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean checked)
			{
				if(checked)
				{
					width.setEnabled(true);
					height.setEnabled(true);
					width.setText(""+LayersManager.imageW);
					height.setText(""+LayersManager.imageH);
				}
				else
				{
					width.setEnabled(false);
					height.setEnabled(false);
					width.setText("Infinity");
					height.setText("Infinity");
				}
			}
		});
		// The toggle shows whether bounds exist. When that turns it on, its listener fills the
		// fields with the current size.
		defineSize.setChecked((LayersManager.bounds == null) ? false : true);
		
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				boolean create = defineSize.isChecked();
				int w = 100, h = 100;
				try
				{
					// A field that does not parse keeps the default 100. When only the height
					// fails, the width is still taken. The "Infinity" text parses only while the
					// toggle is off, and then the size is not used.
					w = Integer.valueOf(width.getText().toString());
					h = Integer.valueOf(height.getText().toString());
				}
				catch(NumberFormatException e)
				{
					
				}
				// Width and height are kept between 1 and 10000.
				if(w < 1) w = 1;
				if(h < 1) h = 1;
				if(w > 10000) w = 10000;
				if(h > 10000) h = 10000;
				
				if(create)
				{
					LayersManager.imageW = w;
					LayersManager.imageH = h;
					// The bounds are centred on the screen: on 1280 x 800 a 1000 x 600 canvas
					// gives Rect(140, 100, 1140, 700). Halving an odd size loses a pixel, so 1001
					// gives a 1000-wide rectangle.
					int cx = Camera.screen_w/2;
					int cy = Camera.screen_h/2;
					int iw = LayersManager.imageW/2;
					int ih = LayersManager.imageH/2;
					LayersManager.bounds = new Rect(cx - iw, cy - ih, cx + iw, cy + ih);
				}
				else
				{
					LayersManager.bounds = null;
				}
				
				LayersManager.redrawAndShowDialog();
				dialog.dismiss();
			}
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
			}
		});
		alert.setView(items);
		alert.setCancelable(true);
		alert.show();
	}
	
	/**
	 * The same size controls as launchNewDialog, plus the grid toggle and cell size.
	 */
	public void launchImageSizeDialog()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		TableLayout items = (TableLayout) getLayoutInflater().inflate(R.layout.image_size, null);
		
		if(LayersManager.bounds == null)
		{
			// Without bounds, LayersManager.setRelativeSize() sets imageW and imageH first, so the
			// toggle shows a usable size.
			LayersManager.setRelativeSize();
		}
		
		final EditText width = (EditText) items.findViewById(R.id.width_edit);
		final EditText height = (EditText) items.findViewById(R.id.height_edit);
		if(LayersManager.bounds != null)
		{
			width.setEnabled(true);
			height.setEnabled(true);
			width.setText(""+LayersManager.imageW);
			height.setText(""+LayersManager.imageH);
		}
		else
		{
			width.setEnabled(false);
			height.setEnabled(false);
			width.setText("Infinity");
			height.setText("Infinity");
		}
		final ToggleButton defineSize = (ToggleButton) items.findViewById(R.id.size_toggle);
		defineSize.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean checked)
			{
				if(checked)
				{
					width.setEnabled(true);
					height.setEnabled(true);
					width.setText(""+LayersManager.imageW);
					height.setText(""+LayersManager.imageH);
				}
				else
				{
					width.setEnabled(false);
					height.setEnabled(false);
					width.setText("Infinity");
					height.setText("Infinity");
				}
			}
		});
		defineSize.setChecked((LayersManager.bounds == null) ? false : true);
		
		final ToggleButton showGrid = (ToggleButton) items.findViewById(R.id.grid_toggle);
		// The grid fields start from GridView's current cell size, shown as whole numbers.
		showGrid.setChecked(GridView.grid);
		final EditText cellWidth = (EditText) items.findViewById(R.id.grid_width_edit);
		cellWidth.setText(""+(int) GridView.cellWidth);
		final EditText cellHeight = (EditText) items.findViewById(R.id.grid_height_edit);
		cellHeight.setText(""+(int) GridView.cellHeight);
		
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				boolean create = defineSize.isChecked();
				int w = 100, h = 100;
				try
				{
					w = Integer.valueOf(width.getText().toString());
					h = Integer.valueOf(height.getText().toString());
				}
				catch(NumberFormatException e)
				{
					
				}
				if(w < 1) w = 1;
				if(h < 1) h = 1;
				if(w > 10000) w = 10000;
				if(h > 10000) h = 10000;
				
				if(create)
				{
					LayersManager.imageW = w;
					LayersManager.imageH = h;
					int cx = Camera.screen_w/2;
					int cy = Camera.screen_h/2;
					int iw = LayersManager.imageW/2;
					int ih = LayersManager.imageH/2;
					LayersManager.bounds = new Rect(cx - iw, cy - ih, cx + iw, cy + ih);
				}
				else
				{
					LayersManager.bounds = null;
				}
				
				GridView.grid = showGrid.isChecked();
				
				// A cell size that does not parse, or a negative one, gives 100; "0" is kept as 0.
				int cellW = 100, cellH = 100;
				try
				{
					cellW = Integer.valueOf(cellWidth.getText().toString());
					cellH = Integer.valueOf(cellHeight.getText().toString());
				}
				catch(NumberFormatException e)
				{
					
				}
				if(cellW < 0) cellW = 100;
				if(cellH < 0) cellH = 100;
				GridView.cellWidth = cellW;
				GridView.cellHeight = cellH;
				
				boolean grid = GridView.grid;
				
				LayersManager.redrawAndShowDialog();
				dialog.dismiss();
			}
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
			}
		});
		alert.setView(items);
		alert.setCancelable(true);
		alert.show();
	}
	
	/**
	 * Collects a name, format, size and background choice, then hands them to StitchingService, or
	 * to CreatePSDTask for format index 3.
	 */
	private void launchExportDialog(String projectName)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		TableLayout items = (TableLayout) getLayoutInflater().inflate(R.layout.export, null);

		final EditText nameEdit = (EditText) items.findViewById(R.id.edit_name);
		nameEdit.setText(getNewImageName(".png",false));

		final TableRow backRow = (TableRow) items.findViewById(R.id.back_row);
		final TableRow sizeTextRow = (TableRow) items.findViewById(R.id.size_text_row);
		final TableRow sizeSeekRow = (TableRow) items.findViewById(R.id.size_seek_row);
		
		final ToggleButton backToggle = (ToggleButton) items.findViewById(R.id.back_toggle);
		
		// The default export size is the longer side of the bounds, or of the camera when there
		// are no bounds.
		if(LayersManager.bounds != null)
			size = Math.max(LayersManager.imageW, LayersManager.imageH);
		else
			size = Math.max(Camera.w, Camera.h);
		final TextView sizeSeekVal = (TextView) items.findViewById(R.id.size_seek_value);
		SeekBar sizeSeek = (SeekBar) items.findViewById(R.id.size_seek);
		// The seek bar ranges from 0 to 9990 and maps to sizes 10 to 10000.
		sizeSeek.setMax(9990);
		sizeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar arg0)
			{
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar arg0)
			{
				
			}
			
			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2)
			{
				// The label puts the longer side at the chosen size and gives the shorter side
				// from UsefulMethods.getAdjustedValue.
				size = arg1 + 10;
				if(LayersManager.bounds != null)
				{
					if(LayersManager.imageW > LayersManager.imageH)
						sizeSeekVal.setText(size + " x " + UsefulMethods.getAdjustedValue(LayersManager.imageW, size, LayersManager.imageH));
					else
						sizeSeekVal.setText(UsefulMethods.getAdjustedValue(LayersManager.imageH, size, LayersManager.imageW) + " x " + size);
				}
				else
				{
					if(Camera.screen_w > Camera.screen_h)
						sizeSeekVal.setText(size + " x " + UsefulMethods.getAdjustedValue(Camera.screen_w, size, Camera.screen_h));
					else
						sizeSeekVal.setText(UsefulMethods.getAdjustedValue(Camera.screen_h, size, Camera.screen_w) + " x " + size);
				}
			}
		});
		// The initial progress fires the listener, so the label shows the default size at once.
		sizeSeek.setProgress(size-10);
		
		Spinner typeSpinner = (Spinner) items.findViewById(R.id.type_spinner);
		ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter.createFromResource(this, R.array.image_save_types, android.R.layout.simple_spinner_item);
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(typeAdapter);
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
				
			}
			
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				// The spinner position is the StitchingService image type.
				StitchingService.imageType = arg2;
				// A name that still starts with "Untitled" is regenerated with the new type's
				// suffix; a name the user typed is kept.
				if(nameEdit.getText().toString().startsWith("Untitled"))
					nameEdit.setText(getNewImageName(StitchingService.getSuffix(),false));
				// Type 0 shows the size and background rows, type 3 only the background row, and
				// every other type neither.
				if(arg2 == 0)
				{
					sizeTextRow.setVisibility(TableRow.VISIBLE);
					sizeSeekRow.setVisibility(TableRow.VISIBLE);
					backRow.setVisibility(TableRow.VISIBLE);
				}
				else if(arg2 == 3)
				{
					sizeTextRow.setVisibility(TableRow.GONE);
					sizeSeekRow.setVisibility(TableRow.GONE);
					backRow.setVisibility(TableRow.VISIBLE);
				}
				else
				{
					sizeTextRow.setVisibility(TableRow.GONE);
					sizeSeekRow.setVisibility(TableRow.GONE);
					backRow.setVisibility(TableRow.GONE);
				}
			}
		});
		typeSpinner.setSelection(0);
		
		alert.setView(items);
		alert.setPositiveButton("Save", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				String name = nameEdit.getText().toString();
				// StitchingService reads these static fields when it starts. They are set before
				// startService, and Container.handler is set so the service's progress codes reach
				// this activity.
				Container.handler = mHandler;
				StitchingService.progressContext = DesignMain.this;
				StitchingService.saveName = StitchingService.setName(name);
				StitchingService.keepBack = backToggle.isChecked();
				StitchingService.size = size;
				if(StitchingService.imageType == 3)
				{
					new CreatePSDTask().execute();
				}
				else
					startService(new Intent(DesignMain.this, StitchingService.class));
				dialog.dismiss();
			}
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
			}
		});
		alert.setCancelable(true);
		alert.show();
		
	}

	/**
	 * Exports the layers as tiles at the chosen size on a new thread, under a horizontal progress
	 * dialog, then starts the project manager of the first of four packages that resolves.
	 */
	private void launchPainterDialog()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		TableLayout items = (TableLayout) getLayoutInflater().inflate(R.layout.export_painter, null);
		
		final ToggleButton layersToggle = (ToggleButton) items.findViewById(R.id.layers_toggle);
		
		if(LayersManager.bounds != null)
			size = Math.max(LayersManager.imageW, LayersManager.imageH);
		else
			size = Math.max(Camera.w, Camera.h);
		final TextView sizeSeekVal = (TextView) items.findViewById(R.id.size_seek_value);
		SeekBar sizeSeek = (SeekBar) items.findViewById(R.id.size_seek);
		sizeSeek.setMax(9990);
		sizeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar arg0)
			{
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar arg0)
			{
				
			}
			
			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2)
			{
				size = arg1 + 10;
				if(LayersManager.bounds != null)
				{
					if(LayersManager.imageW > LayersManager.imageH)
						sizeSeekVal.setText(size + " x " + UsefulMethods.getAdjustedValue(LayersManager.imageW, size, LayersManager.imageH));
					else
						sizeSeekVal.setText(UsefulMethods.getAdjustedValue(LayersManager.imageH, size, LayersManager.imageW) + " x " + size);
				}
				else
				{
					if(Camera.screen_w > Camera.screen_h)
						sizeSeekVal.setText(size + " x " + UsefulMethods.getAdjustedValue(Camera.screen_w, size, Camera.screen_h));
					else
						sizeSeekVal.setText(UsefulMethods.getAdjustedValue(Camera.screen_h, size, Camera.screen_w) + " x " + size);
				}
			}
		});
		sizeSeek.setProgress(size-10);
		
		alert.setView(items);
		
		alert.setPositiveButton("Export", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
				final ProgressDialog pdialog = new ProgressDialog(DesignMain.this);
				pdialog.setMessage("Creating tiles from paths...");
				pdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				pdialog.setIndeterminate(false);
				pdialog.setProgress(0);
				pdialog.setCancelable(false);
				pdialog.show();
				
				Runnable runner5 = new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							// The layers toggle is passed to exportToPainterHD together with the
							// size and the progress dialog, which the export advances.
							LayersManager.exportToPainterHD(pdialog, size, layersToggle.isChecked());
							pdialog.dismiss();
							// start their app
							PackageManager pm = getPackageManager();
							ActivityInfo af = null;
							// The four components are tried in the same order as in options().
							// When none resolves, a store page is opened instead.
							ComponentName cn2 =  new ComponentName("com.dalvetec.painternote", "com.dalvetec.painternote.ProjectManager");
							try
							{
								af = pm.getActivityInfo(cn2,0);
							}
							catch (PackageManager.NameNotFoundException ex)
							{
								cn2 =  new ComponentName("com.dalvetec.painter", "com.dalvetec.painter.ProjectManager");
								try
								{
									af = pm.getActivityInfo(cn2,0);
								}
								catch (PackageManager.NameNotFoundException ex2)
								{
									cn2 =  new ComponentName("com.dalvetec.painterfull", "com.dalvetec.painterfull.ProjectManager");
									try
									{
										af = pm.getActivityInfo(cn2,0);
									}
									catch (PackageManager.NameNotFoundException ex3)
									{
										cn2 =  new ComponentName("com.dalvetec.painterfree", "com.dalvetec.painterfree.ProjectManager");
										try
										{
											af = pm.getActivityInfo(cn2,0);
										}
										catch (PackageManager.NameNotFoundException ex4)
										{
											if (amazon)
											{
												Intent goToAppstore = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.dalvetec.painterfull"));
												goToAppstore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												startActivity(goToAppstore);
											}
											else
											{
												Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.dalvetec.painterfree"));
												startActivity(i);
											}
										}
										Intent intent2 = new Intent(Intent.ACTION_MAIN, null);
										if (af!=null)
										{
											intent2.putExtra("test", 1);
											intent2.setComponent(cn2);
											startActivity(intent2);
										}
									}
									Intent intent2 = new Intent(Intent.ACTION_MAIN, null);
									if (af!=null)
									{
										intent2.putExtra("test", 1);
										intent2.setComponent(cn2);
										startActivity(intent2);
									}
								}
								Intent intent2 = new Intent(Intent.ACTION_MAIN, null);
								if (af!=null)
								{
									intent2.putExtra("test", 1);
									intent2.setComponent(cn2);
									startActivity(intent2);
								}
							}
		
							Intent intent2 = new Intent(Intent.ACTION_MAIN, null);
							if (af!=null)
							{
								intent2.putExtra("test", 1);
								intent2.setComponent(cn2);
								startActivity(intent2);
							}
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
						pdialog.dismiss();
					}
				};
				
				Thread thread5 = new Thread(runner5);
				thread5.start();
			}
		});
		
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
			}
		});
		
		alert.setCancelable(true);
		alert.show();
		
	}
			
	/**
	 * The export dialog of the locked version: only format 1 can be chosen.
	 */
	private void launchFreeExportDialog(final String fileType){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		TableLayout items = (TableLayout)getLayoutInflater().inflate(R.layout.export, null);
		final EditText nameEdit = (EditText)items.findViewById(R.id.edit_name);
		nameEdit.setText(getNewImageName(".png", false));
		final TableRow backRow = (TableRow)items.findViewById(R.id.back_row);
		final TableRow sizeTextRow = (TableRow)items.findViewById(R.id.size_text_row);
		final TableRow sizeSeekRow = (TableRow)items.findViewById(R.id.size_seek_row);
		final ToggleButton backToggle = (ToggleButton)items.findViewById(R.id.back_toggle);
		if(LayersManager.bounds != null){
			size = Math.max(LayersManager.imageW, LayersManager.imageH);
		}else {
			size = Math.max(Camera.w, Camera.h);
		}
		final TextView sizeSeekVal = (TextView)items.findViewById(R.id.size_seek_value);
		SeekBar sizeSeek = (SeekBar)items.findViewById(R.id.size_seek);
		sizeSeek.setMax(9990);
		sizeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				size = progress + 10;
				if(LayersManager.bounds != null){
					if(LayersManager.imageW > LayersManager.imageH){
						sizeSeekVal.setText(size + " x " + UsefulMethods.getAdjustedValue(LayersManager.imageW, size, LayersManager.imageH));
					}else {
						sizeSeekVal.setText(UsefulMethods.getAdjustedValue(LayersManager.imageH, size, LayersManager.imageW) + " x " + size);
					}
				}else {
					if(Camera.screen_w > Camera.screen_h){
						sizeSeekVal.setText(size + " x " + UsefulMethods.getAdjustedValue(Camera.screen_w, size, Camera.screen_h));
					}else {
						sizeSeekVal.setText(UsefulMethods.getAdjustedValue(Camera.screen_h, size, Camera.screen_w) + " x " + size);
					}
				}
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}});
		sizeSeek.setProgress(size - 10);
		
		final Spinner typeSpinner = (Spinner)items.findViewById(R.id.type_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.image_save_types, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(adapter);
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int frmt, long arg3) {
				// any type other than index 1 shows the full-version dialog
				if (frmt != 1) {
					FullDialog.show(DesignMain.this);
					typeSpinner.setSelection(1);
				}
				// The image type is always 1 whatever was tapped, so the Save button never starts
				// CreatePSDTask.
				StitchingService.imageType = 1;
				if (nameEdit.getText().toString().startsWith("Untitled")) {
					nameEdit.setText(getNewImageName(
							StitchingService.getSuffix(), false));
				}
				if (frmt == 0) {
					sizeTextRow.setVisibility(View.VISIBLE);
					sizeSeekRow.setVisibility(View.VISIBLE);
					backRow.setVisibility(View.VISIBLE);
				} else if (frmt == 3) {
					sizeTextRow.setVisibility(View.GONE);
					sizeSeekRow.setVisibility(View.GONE);
					backRow.setVisibility(View.VISIBLE);
				} else {
					sizeTextRow.setVisibility(View.GONE);
					sizeSeekRow.setVisibility(View.GONE);
					backRow.setVisibility(View.GONE);
				}
			}
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		typeSpinner.setSelection(0);
		
		alert.setView(items);
		
		alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String name = nameEdit.getText().toString();
				Container.handler = mHandler;
				StitchingService.progressContext = DesignMain.this;
				StitchingService.saveName = StitchingService.setName(name);
				StitchingService.keepBack = backToggle.isChecked();
				StitchingService.size = size;
				
				if(StitchingService.imageType == 3){
					new CreatePSDTask().execute();
				}else {
					startService(new Intent(DesignMain.this, StitchingService.class));
				}
				dialog.dismiss();
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				dialog.dismiss();
			}
		});
		alert.setCancelable(true);
		alert.show();
	}
	
	/**
	 * Returns the first name, "Untitled", "Untitled1", "Untitled2" and so on, that has no file
	 * with the given suffix. With Untitled.png and Untitled1.png present, ".png" gives
	 * "Untitled2".
	 */
	private CharSequence getNewImageName(String frmt, boolean withFormat){
		int i = 0;
		//get file name
		boolean nameFound = false;
		String fName = "";
		while(!nameFound){
			String name = "Untitled" + (i == 0 ? "" : i);
			String fileName = name + frmt;
			// SVG names are checked in the SVG folder and all others in Paintings. With withFormat
			// false the name comes back without its suffix.
			boolean svg = (frmt.compareTo(".svg") == 0);
			if(!FileManager.fileExists(svg ? "SVG" : "Paintings", fileName)){
				fName = (withFormat ? fileName : name);
				break;
			}
			i++;
		}
		return fName;
	}
	
	/**
	 * Asks whether to clear the canvas and lets the user keep the layers, symmetry or guides. It
	 * does nothing while DesignMainView.touch is false.
	 */
	protected void clear() {
		if(DesignMainView.touch){
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
	
			alert.setMessage("Would you like to clear the canvas?");
			
			TableLayout items = (TableLayout)getLayoutInflater().inflate(R.layout.clear, null);
			
			// All three toggles start checked, so a plain "Yes" clears layers, symmetry and
			// guides.
			boolean clearLayers = true;
			boolean clearSymmetry = true;
			boolean clearGuides = true;
			
			final ToggleButton layersToggle = (ToggleButton)items.findViewById(R.id.checkbox_1);
			layersToggle.setChecked(clearLayers);
			final ToggleButton symmetryToggle = (ToggleButton)items.findViewById(R.id.checkbox_3);
			symmetryToggle.setChecked(clearSymmetry);
			final ToggleButton guidesToggle = (ToggleButton)items.findViewById(R.id.checkbox_4);
			guidesToggle.setChecked(clearGuides);
			
			alert.setView(items);
			alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					
					// The stored image Uri is emptied whatever is cleared.
					ImageManager.imageUri = "";
					
					// In erase mode the brush kept in prevBrush replaces the eraser before the
					// mode returns to drawing.
					if(DesignMainView.mode == -1){
						BrushManager.brush = BrushManager.prevBrush;
						Symmetry.init();
					}
					if(DesignMainView.mode != 0)view.changeMode(0);
						
					if(guidesToggle.isChecked())
						GuideLines.clear();
					if(symmetryToggle.isChecked()){
						Symmetry.type = 0;
						Symmetry.init();
					}
					if(layersToggle.isChecked()){
						// Clearing the layers also destroys the undo history, so the clear itself
						// cannot be undone.
						ActionManager.destroy();
						view.reset();

					}
					
					Selection.clear();
					// The camera goes back to no pan, zoom 1 and no rotation whatever the toggles
					// say.
					Camera.tx = 0;
					Camera.ty = 0;
					Camera.zoom = 1;
					Camera.deg = 0;
					
					// Code 2 closes the menus and the layer bar.
					mHandler.sendEmptyMessage(2);
					
					dialog.dismiss();
				}
			});
			alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			alert.setCancelable(true);
			alert.show();
		}
	}
	
	private void nullButtons(){
	}
	
	/**
	 * Draws the whole canvas, encodes it as JPEG at quality 100 and uploads it under the given
	 * name on a new thread. Codes 8 and 9 show and hide the progress overlay around it.
	 */
	public void uploadImageToServer(final String fName) {
		// An empty name is sent as "-".
		final String name = fName.length() == 0 ? "-" : fName;
		Container.handler.sendEmptyMessage(8);
		Runnable runner = new Runnable() {
			public synchronized void run() {
				try {
					LayersManager.draw(true);
					Bitmap myImage = LayersManager.image;
					Bitmap.CompressFormat compressor = Bitmap.CompressFormat.JPEG;
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					myImage.compress(compressor, 100, bytes);
					String myserver = "http://www.uploads.example/uploader.php";
					HttpFileUploader htfu = new HttpFileUploader(myserver, "", "");
					htfu.doStart(new ByteArrayInputStream(bytes.toByteArray()), name);
					// Code 11 reports success; any exception sends code 10 instead.
					Container.handler.sendEmptyMessage(11);
				} catch (Exception e) {
					Container.handler.sendEmptyMessage(10);
			        Debugger.print("Error Reading" + "file", e.toString());
				}
		    	// Code 9 always runs, so the overlay closes after both success and failure.
		    	Container.handler.sendEmptyMessage(9);
			}
		};
		Thread thread = new Thread(runner);
		thread.start();
	}
		
	/**
	 * Builds a PSD by uploading the background and each layer as PNG files in one multipart POST.
	 * The server's answer names the PSD, and the task then offers an email with a link to it.
	 * Progress runs from 0 to 50 while the layers are prepared, then 60 and 100 through the upload
	 * and the response.
	 */
	private class CreatePSDTask extends AsyncTask<Object,Integer,Void>{
		
		/**
		 * Stages reported to pHandler, which changes the dialog's message to match.
		 */
		private final static int PREPARING_LAYER = 0;
		private final static int UPLOADING_LAYERS = 1;
		private final static int GENERATING_PSD = 2;
		private final static int DOWNLOADING_PSD = 3;
		
		private ProgressDialog dialog;
		Handler pHandler;
		
		/**
		 * FORM_TARGET_URL receives the upload. Its response body is a file name that is appended
		 * to PSD_TARGET_URL to form the link.
		 */
		String FORM_TARGET_URL = "http://www.uploads.example/painter/psd/psd_creator.php";
		String PSD_TARGET_URL = "http://www.uploads.example/painter/psd/";
		/**
		 * Separator between the multipart fields; it must match the boundary declared in the
		 * Content-Type header.
		 */
		String HTTP_FIELD_BOUNDARY = "==================================";
		
		/**
		 * Runs on the main thread, so the dialog and pHandler are created there and pHandler's
		 * messages are handled on the main thread.
		 */
		protected void onPreExecute() {
			dialog = new ProgressDialog(DesignMain.this);
			dialog.setMessage("Preparing...");
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setIndeterminate(false);
            dialog.setProgress(0);
			dialog.setCancelable(false);
			dialog.show();
			
			pHandler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case PREPARING_LAYER:
						int progress = msg.arg1;
						dialog.setMessage("Preparing layer " + progress + "...");
						break;
					case UPLOADING_LAYERS:
						dialog.setMessage("Sending layers...");
						break;
					case GENERATING_PSD:
						dialog.setMessage("Generating PSD...");
						break;
					case DOWNLOADING_PSD:
						dialog.setMessage("Downloading PSD...");
						break;
					default:
						break;
					}
				}
			};
		}
		
		protected Void doInBackground(Object... objects) {
			List<String> files = new LinkedList<String>();
			Bitmap myImage;
			Bitmap.CompressFormat compressor;
			ByteArrayOutputStream l_bos;
			
			// With the background kept, it goes first in the upload list, as a PNG named
			// "background" in the Extra folder.
			if(StitchingService.keepBack){
				LayersManager.drawBackgroundToTemp();
				myImage = LayersManager.temp;
				String fName = "background";
				String frmt = "";
				compressor = Bitmap.CompressFormat.PNG;
				l_bos = new ByteArrayOutputStream();
				myImage.compress(compressor, 100, l_bos);
				
				files.add(FileManager.save("Extra", fName + frmt, l_bos.toByteArray()));
			}
			
			int size = LayersManager.layers.size();
			// Each layer is drawn into LayersManager.temp and saved as a PNG named layer0, layer1
			// and so on. With three layers the progress goes 12, 25 and 37, then 50 once the loop
			// ends.
			for(int i = 0; i < size ; i++){
				// preparing the layers covers the first half of the progress bar
				publishProgress((int)((((float)(i+1) / (size + 1)) * 50)));
				
				Message msg = pHandler.obtainMessage(PREPARING_LAYER);
				msg.arg1 = i+1;
				pHandler.sendMessage(msg);
				LayersManager.drawLayerToTemp(i);
				myImage = LayersManager.temp;
				String fName = "layer" + i;
				String frmt = "";
				compressor = Bitmap.CompressFormat.PNG;
				l_bos = new ByteArrayOutputStream();
				myImage.compress(compressor, 100, l_bos);
				
				files.add(FileManager.save("Extra", fName + frmt, l_bos.toByteArray()));
			}
			publishProgress(50);
			
			try {
				// Files are copied to the request in chunks of at most 1 MB.
				int maxBufferSize = 1024*1024;
				
				URL url = new URL(FORM_TARGET_URL);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+HTTP_FIELD_BOUNDARY);
				DataOutputStream dataOS = new DataOutputStream(conn.getOutputStream());
				// The "submit" field is written before the files.
				dataOS.writeBytes(HttpUtil.getRequestParameter(HTTP_FIELD_BOUNDARY,"submit","submit"));
				
				for(int i = 0 ; i < files.size() ; i++){
					
					pHandler.sendEmptyMessage(UPLOADING_LAYERS);
					Debugger.print(files.get(i));
					File fileToUpload = new File(files.get(i));
					
					// multipart header of the file part
					dataOS.writeBytes("--"+HTTP_FIELD_BOUNDARY+"\r\n" +
									  "Content-Disposition: form-data; name=\"upload[]\"; filename=\"" + fileToUpload.getAbsoluteFile() + "\";\r\n" +
									  "Content-Type: image/png\r\n" +
									  "\r\n");
					FileInputStream fileInputStream = new FileInputStream(fileToUpload);
					try {
					// Reads at most the bytes that available() reports, up to 1 MB. For a 2.5 MB
					// file the reads return 1 MB, 1 MB and 0.5 MB. Then available() is 0, the
					// requested length is 0 and read returns 0, which ends the loop.
					int bytesAvailable = fileInputStream.available();
					int bufferSize = Math.min(bytesAvailable, maxBufferSize);
					byte[] buffer = new byte[bufferSize];
					
					// Read file
					int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
					
					while(bytesRead > 0){
						dataOS.write(buffer, 0, bytesRead);
						bytesAvailable = fileInputStream.available();
						bufferSize = Math.min(bytesAvailable, maxBufferSize);
						bytesRead = fileInputStream.read(buffer, 0, bufferSize);
					}
					} finally {
						fileInputStream.close();
					}
					
					// Each part ends with a CRLF before the next boundary.
					dataOS.writeBytes("\r\n");
				}
				
				// The closing boundary carries a trailing "--" and ends the form.
				dataOS.writeBytes("--" + HTTP_FIELD_BOUNDARY + "--\r\n");
				dataOS.writeBytes("\r\n");
				
				publishProgress(60);
				
				pHandler.sendEmptyMessage(GENERATING_PSD);
				// Reading the response code sends the request. Any code other than 200 is logged,
				// posts code 10 and ends the task.
				int responseCode = conn.getResponseCode();
				if(responseCode != 200){
					Log.i("LOG",String.format("Received the response code %d from the URL %s", responseCode, url));
					mHandler.sendEmptyMessage(10);
					return null;
				}
				publishProgress(100);
				pHandler.sendEmptyMessage(DOWNLOADING_PSD);
				InputStream is = conn.getInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] byteChunk = new byte[1024];
				int n;
				// The whole body is read into memory and decoded as the PSD's file name.
				while((n = is.read(byteChunk)) != -1){
					baos.write(byteChunk, 0, n);
				}
				byte[] bytesReceived = baos.toByteArray();
				baos.close();
				is.close();
				String psdURL = new String(bytesReceived);
				conn.disconnect();
			
				Debugger.print(psdURL);
				
				psdURL = PSD_TARGET_URL + psdURL;
				
				SpannableStringBuilder html=new SpannableStringBuilder();
				
				html.append("This PSD was created in Infinite Design. Click the url to download it: ");
				
				int start=html.length();
				
				html.append(psdURL);
				
				int end=html.length();
				
				// The link is the appended URL, made clickable with a URLSpan in the mail text.
				html.setSpan(new URLSpan(psdURL), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				// The mail has no recipient and goes through a chooser.
				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Infinite Design PSD");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, html);
				startActivity(Intent.createChooser(emailIntent, "Select application"));
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// An I/O failure posts code 10, which shows the error toast.
				mHandler.sendEmptyMessage(10);
			}
			
			return null;
		}
		
		protected void onProgressUpdate(Integer... progress){
			// Receives the values passed to publishProgress and moves the horizontal dialog bar.
			dialog.setProgress(progress[0]);
		}
		
		protected void onPostExecute(Void result) {
			try {
				// Exceptions from dismissing the dialog are ignored.
				dialog.dismiss();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Fills one area of a bitmap on its own thread and records the changed pixels as a
	 * paint-bucket path. When it is done, the progress dialog is dismissed and the callback runs.
	 */
	public class FloodFillThread extends Thread {
		Bitmap mBitmap;
		Point mPoint;
		int mTargetColor;
		int mNewColor;
		ProgressDialog mProgressDialog;
		Runnable mCallback;
		int mTolerance;
		public FloodFillThread(ProgressDialog progressDialog, Runnable callback, Bitmap bitmap, Point pt, int targetColor, int newColor, int tolerance) {
			Debugger.print("!!!!!!!!!!!!  alpha = " + Color.alpha(targetColor));
			mBitmap = bitmap;
			mPoint = pt;
			mTargetColor = targetColor;
			mNewColor = newColor;
			mProgressDialog = progressDialog;
			mCallback = callback;
			mTolerance = tolerance;
		}
		/**
		 * FloodFill replaces the colour around the point within the tolerance. getChangedPixels
		 * returns one flag per pixel, which addFillPath turns into a path over the bitmap's width
		 * and height.
		 */
		public void run() {
			FloodFill filler = new FloodFill(mBitmap, mTargetColor, mNewColor);
			filler.setTolerance(mTolerance);
			filler.floodFill((int)mPoint.x, (int)mPoint.y);
			Debugger.print("DONE!!!!!!");
			boolean[] pixelsChanged = filler.getChangedPixels();
			PaintBucket.addFillPath(pixelsChanged, mBitmap.getWidth(), mBitmap.getHeight(), 1);
			// The dialog is not touched from this thread. Posting to handler moves the dismiss and
			// the callback to the thread that built this object.
			handler.sendEmptyMessage(0);
		}

        /**
         * Created with the object, which launchFillDialog builds on the main thread, so its
         * messages are handled there.
         */
        private Handler handler = new Handler() {
		    public void handleMessage(Message msg) {
		        Debugger.print("!!!!!!!!!!!! "+" bahhhh " +" !!!!!!!!!!!!!!!!!!!! ");
				mProgressDialog.dismiss();
				mCallback.run();
		    }
		};

	}
}
