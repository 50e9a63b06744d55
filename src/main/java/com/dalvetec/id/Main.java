package com.dalvetec.id;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import com.drabelio.sketch.Stroke;
import com.drabelio.sketch.views.MainView;

import google.analytics.easytracker.TrackedActivity;

/**
 * Main activity holding the sketch view, its tool bars and the integer codes other classes use to
 * reach it. It also receives sensor events, though sensorManager stays null until assigned.
 */
public class Main extends TrackedActivity implements SensorEventListener {
	public static final String TOAST_MODE_KEY = "mode";
	public static final String PROGRESS_KEY = "progress";
	private static final int SETTINGS = 0;
	
	private SensorManager sensorManager = null;
	/**
	 * Preference file name and key names. Renaming any of them leaves values already stored under
	 * the old name unreachable.
	 */
	private static final String ACCOUNT_PREFS_NAME = "prefs";
	private static final String ACCESS_KEY_NAME = "ACCESS_KEY";
	private static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";
	
	private boolean vibrateOn;
	private EditText textSize;
	
	private boolean fromProjectManager;
	private boolean searchLongPressed;
	boolean progress = false;
	
	private LinearLayout linearContainer, leftBar, layerBar;
	private RelativeLayout topBar;
	private TableLayout textBar;
	
	private MainView view;
	
	// Preference keys
	public static final String PREF_PROJECT_NAME = "PREF_PROJECT_NAME";
	/**
	 * Stored values are found only by this exact string, so changing the key makes earlier saved
	 * values read as unset.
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
	
	protected boolean returnToPainter;
	protected boolean showLayers;
	private boolean menuLongPressed;
	private boolean backLongPressed;
	
	private int size;
	private TextView zoom;
	
	public boolean needsSaving;
	
	ProgressBar pr;
	private ProgressDialog progressBar, pd;
	/**
	 * Static, so all instances share this one value, and it outlives any single activity while the
	 * process runs.
	 */
	public static int progressBarStatus = 0;
	
	private Button options;
	
	private Handler mHandler;
	private SharedPreferences prefs;
	
	/**
	 * Request codes. Their values overlap the handler tags below (9, 10, 11, 12), so the two sets
	 * stay apart only as long as they travel by different routes.
	 */
	public static final int LOAD_LAST_PROJECT = 6;
	public static final int RETURNING_IMAGE_FOR_BACKGROUND = 9;
	public static final int RETURNING_IMAGE_FROM_CAMERA = 11;
	public static final int RETURNING_IMAGE_FROM_GALLERY = 10;
	public static final int RETURNING_IMAGE_FROM_WEB_SEARCH = 12;

	/**
	 * Static, so the current project and file names are shared process-wide rather than held per
	 * activity instance.
	 */
	public static String projectName;
	public static String fileName;
	
	/**
	 * Static and null until set, so readers must handle the null case.
	 */
	public static Stroke changePictureStroke = null;

	public static boolean lock = false;
	public static boolean amazon = false;
	
	private Resources res;
	
	
	// Tags for handler messages
	public static final int TOAST_MODE = 7;

	/**
	 * Every tag needs a value no other tag uses, or a handler cannot tell the messages apart. The
	 * numbering has gaps, so check the whole list before adding one.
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
	 * Button codes share one number space with the tags above. A new code must be unused in both
	 * lists.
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
	
	/**
	 * Starts at 0, which is MENU_MAIN. Holds one of the MENU_ values below, 0 to 7.
	 */
	int menuMode=0;
	
	private static final int MENU_MAIN=0;
	private static final int MENU_CORRECTIONS=1;
	private static final int MENU_NAVIGATION=2;
	private static final int MENU_LAYERS=3;
	private static final int MENU_EDITOR=4;
	private static final int MENU_GUIDES=5;
	private static final int MENU_SHAPES=6;
	private static final int MENU_TEXT=7;


}
