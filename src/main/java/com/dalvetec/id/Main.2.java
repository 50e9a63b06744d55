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
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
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

import com.drabelio.popup.Popup;
import com.drabelio.sketch.Action;
import com.drabelio.sketch.ActionManager;
import com.drabelio.sketch.BrushManager;
import com.drabelio.sketch.Camera;
import com.drabelio.sketch.ColorButton;
import com.drabelio.sketch.ColorButtonView;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.FileManager;
import com.drabelio.sketch.FontManager;
import com.drabelio.sketch.GuideLines;
import com.drabelio.sketch.Help;
import com.drabelio.sketch.ImageManager;
import com.drabelio.sketch.Layer;
import com.drabelio.sketch.LayersManager;
import com.drabelio.sketch.PaintManager;
import com.drabelio.sketch.PathCreator;
import com.drabelio.sketch.PathManager;
import com.drabelio.sketch.PathTracer;
import com.drabelio.sketch.Pressure;
import com.drabelio.sketch.Selection;
import com.drabelio.sketch.SizeButtonView;
import com.drabelio.sketch.StrictManager;
import com.drabelio.sketch.Strings;
import com.drabelio.sketch.Stroke;
import com.drabelio.sketch.StrokeManager;
import com.drabelio.sketch.StyleManager;
import com.drabelio.sketch.TextManager;
import com.drabelio.sketch.brushes.Brush;
import com.drabelio.sketch.brushes.BrushEditor;
import com.drabelio.sketch.brushes.CircleGuide;
import com.drabelio.sketch.brushes.CurveGuide;
import com.drabelio.sketch.brushes.Eraser;
import com.drabelio.sketch.brushes.Hand;
import com.drabelio.sketch.brushes.Knife;
import com.drabelio.sketch.brushes.LineGuide;
import com.drabelio.sketch.brushes.MultiSelector;
import com.drabelio.sketch.brushes.ObjectMover;
import com.drabelio.sketch.brushes.PaintBucket;
import com.drabelio.sketch.brushes.PathEditor;
import com.drabelio.sketch.brushes.PathMover;
import com.drabelio.sketch.brushes.Pen;
import com.drabelio.sketch.brushes.PerceptionTransformer;
import com.drabelio.sketch.brushes.Shape;
import com.drabelio.sketch.brushes.Symmetry;
import com.drabelio.sketch.brushes.Text;
import com.drabelio.sketch.views.ArcMenu;
import com.drabelio.sketch.views.BackgroundColorButton;
import com.drabelio.sketch.views.BrushDialog;
import com.drabelio.sketch.views.ColorsDialog;
import com.drabelio.sketch.views.CustomShapeDialog;
import com.drabelio.sketch.views.CustomStampDialog;
import com.drabelio.sketch.views.DesignProjects;
import com.drabelio.sketch.views.InspireDialog;
import com.drabelio.sketch.views.MainView;
import com.drabelio.sketch.views.MultiMenuButton;
import com.drabelio.sketch.views.PaintDialog;
import com.drabelio.sketch.views.PainterProjects;
import com.drabelio.sketch.views.PolygonDialog;
import com.drabelio.sketch.views.SymmetryDialog;

import custom.utils.Debugger;

import google.analytics.easytracker.TrackedActivity;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * The main drawing screen. It wires the toolbars and menus, and sends every action through one
 * Handler whose message codes are shared with other classes via Container.handler.
 */
public class Main extends TrackedActivity implements SensorEventListener {

	private MainView view;
	private TextView zoom;
	private TableLayout textBar;
	private EditText textSize;

	private RelativeLayout topBar;
	private LinearLayout leftBar;
	private LinearLayout layerBar;
	private LinearLayout linearContainer;

	/**
	 * While set, hiding the menus (case 2) also hides the top, left and text bars.
	 */
	public static boolean lock = false;
	public static String fileName;
	private Resources res;
	private SharedPreferences prefs;
	private Handler mHandler;
	private Button options;
	protected boolean showLayers;
	
	protected boolean returnToPainter;
	
	public static String projectName;
	public boolean needsSaving;
	
	private int size;
	private boolean vibrateOn;
	
	private SensorManager sensorManager = null;

	/**
	 * Selects the import menu without the camera entry.
	 */
	public static boolean amazon = false;

	private ProgressDialog pd;
	private boolean fromProjectManager;
	private ProgressDialog progressBar;
	ProgressBar pr;
	/**
	 * True while the in-view progress indicator is shown.
	 */
	boolean progress = false;

	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Strings.init(this);
		
		Intent i = getIntent();
		// Set when launched from the project manager; case 6 then skips the share and import
		// handling.
		if(i!=null)fromProjectManager = i.getBooleanExtra("from_pm", false);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// May be null when no project has been stored yet.
		projectName = prefs.getString("PREF_PROJECT_NAME", null);

		FileManager.init(this);
		Pressure.init(1, 1);
		Pressure.on = false;
		FontManager.init(this.getAssets());
		Typeface.createFromAsset(getAssets(), "ARIAL.TTF");
		TextManager.font = "ARIAL.TTF";

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		Camera.screen_w = width;
		Camera.screen_h = height;
		// By default the canvas follows the current screen shape: 2 (landscape) when wider than
		// tall, else 1 (portrait). A stored PREF_ORIENTATION of 0 leaves it to the device.
		int o = (width > height) ? 2 : 1;
		LayersManager.orientation = prefs.getInt("PREF_ORIENTATION", o);
		switch (LayersManager.orientation) {
		case 0:// Use Phone's Orientation
			// The orientation is requested only when it differs, so there is no redundant request.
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
		
		// Indeterminate and not cancelable; case 6 closes it on its loading paths.
		pd = ProgressDialog.show(this, "Loading", "Loading Project", true, false);
		
		setContentView(R.layout.main);
		
		/** The shared resources object to retrieve objects from */
		res = getResources();
		/** GET ALL VIEWS */
		final Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		pr = (ProgressBar) findViewById(R.id.progressImage);
		view = (MainView) findViewById(R.id.main_view);
		zoom = (TextView) findViewById(R.id.zoom_text);
		textBar = (TableLayout) findViewById(R.id.text_bar);

		// True until the tutorial has been shown once; case 6 uses it to decide between the
		// tutorial and a normal load.
		final boolean starting = prefs.getBoolean("PREF_TUTORIAL_10", true);
		vibrateOn = prefs.getBoolean("PREF_VIBRATE_ON", true);
		
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
		
		ImageManager.contentResolver = getContentResolver();

		// buttons
		final ColorButtonView colorBtn = (ColorButtonView) findViewById(R.id.colors_button);
		final SizeButtonView sizeBtn = (SizeButtonView) findViewById(R.id.brushes_button);

		layerBar = (LinearLayout) findViewById(R.id.layer_bar);

		ScrollView scroll = (ScrollView) findViewById(R.id.layer_scroll);
		scroll.setVerticalScrollBarEnabled(false);
		linearContainer = (LinearLayout) findViewById(R.id.layer_container);
		Button layerCloseButton = (Button) findViewById(R.id.layer_close_btn);
		layerCloseButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				layerBar.setVisibility(View.GONE);
				showLayers = false;
			}
		});
		Button layerOpenButton = (Button) findViewById(R.id.layer_open_btn);
		layerOpenButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mHandler.sendEmptyMessage(58);
			}
		});

		topBar = (RelativeLayout) findViewById(R.id.top_bar);
		leftBar = (LinearLayout) findViewById(R.id.left_bar);

		Button bottomMenu = (Button) findViewById(R.id.bottom_menu);
		bottomMenu.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				mHandler.sendEmptyMessage(50);
			}
		});
		Button bottomUndo = (Button) findViewById(R.id.bottom_undo);
		bottomUndo.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				mHandler.sendEmptyMessage(51);
			}
		});
		Button bottomRedo = (Button) findViewById(R.id.bottom_redo);
		bottomRedo.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				mHandler.sendEmptyMessage(56);
			}
		});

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
				// Active only in erase mode with the eraser brush (type -3); the knife below is
				// type -1.
				return MainView.mode == -1 && Symmetry.brush != null && Symmetry.brush.type == -3;
			}
			
		/** Knife */}, new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.eraser_alt_2), R.drawable.knife, R.drawable.knife_on) {

			@Override
			public void onClick() {
				mHandler.sendEmptyMessage(54);
			}

			@Override
			public boolean active() {
				return MainView.mode == -1 && Symmetry.brush != null && Symmetry.brush.type == -1;
			}
			
		/** Clear */}, new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.eraser_alt_3), R.drawable.clear, R.drawable.clear) {

			@Override
			public void onClick() {
				mHandler.sendEmptyMessage(53);
			}

			@Override
			public boolean active() {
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
				// Pressing the object mover while it is active (type 41) returns to drawing.
				if (Symmetry.brush != null && Symmetry.brush.type == 41) {
					mHandler.sendEmptyMessage(66);
				} else {
					if (BrushManager.normalBrush(BrushManager.brush.type))
						BrushManager.prevBrush = BrushManager.brush;
					BrushManager.brush = new Eraser(BrushManager.brush.copy(), BrushManager.eraserUseCurrent);
					BrushManager.brush = new ObjectMover();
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
				// The transform toggle is ignored while MainView.touch is false. Turning it off
				// returns to drawing; turning it on switches to layers mode.
				if (MainView.touch) {
					view.transform = !view.transform;
					layerBar.setVisibility(View.GONE);
					showLayers = false;

					if (!view.transform) {
						mHandler.sendEmptyMessage(66);
					} else
						view.changeMode(2);

					MainView.split = false;
				}
			}

			@Override
			public boolean active() {
				return MainView.mode == 2 && view.transform;
			}
			
		}}, 2, prefs, "PREF_MOVE");

		/** Shape Button */
		final MultiMenuButton shapes = (MultiMenuButton) findViewById(R.id.shapes);
		shapes.setItems(findViewById(R.id.shapes_alt_bar), new MultiMenuButton.MenuItem[] {
		/** Line */
		new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.shapes_alt_1), R.drawable.line, R.drawable.line_on) {

			@Override
			public void onClick() {
				BrushManager.prevBrush = null;
				mHandler.sendEmptyMessage(66);
				mHandler.sendEmptyMessage(73);
			}

			@Override
			public boolean active() {
				return MainView.mode == 0 && Symmetry.brush != null && Symmetry.brush.type == 8 && Shape.shapeType == 4;
			}
			
		/** Rect */}, new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.shapes_alt_2), R.drawable.rect, R.drawable.rect_on) {

			@Override
			public void onClick() {
				BrushManager.prevBrush = null;
				mHandler.sendEmptyMessage(66);
				mHandler.sendEmptyMessage(74);
			}

			@Override
			public boolean active() {
				return MainView.mode == 0 && Symmetry.brush != null && Symmetry.brush.type == 8 && Shape.shapeType == 0;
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
				return MainView.mode == 0 && Symmetry.brush != null && Symmetry.brush.type == 8 && Shape.shapeType == 2;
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
				return MainView.mode == 0 && Symmetry.brush != null && Symmetry.brush.type == 8 && Shape.shapeType == 5;
			}
			
		/** Shape Warp */}, new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.shapes_alt_5), R.drawable.shape_warp, R.drawable.shape_warp_on) {

			@Override
			public void onClick() {
				BrushManager.prevBrush = null;
				// Case 66 is only queued here. It runs after the synchronous brush setup below, so
				// it sees type 15 and, with prevBrush cleared, rebuilds that same brush rather
				// than restoring an older one.
				mHandler.sendEmptyMessage(66);
				BrushManager.type = 15;
				if (MainView.mode != 0)
					MainView.mode = 0;
				PaintManager.create();
				BrushManager.create();
				Symmetry.init();
				mHandler.sendEmptyMessage(88);
			}

			@Override
			public boolean active() {
				return MainView.mode == 0 && Symmetry.brush != null && Symmetry.brush.type == 15;
			}
			
		/** Shape Rolls */}, new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.shapes_alt_6), R.drawable.shape_roll, R.drawable.shape_roll_on) {

			@Override
			public void onClick() {
				BrushManager.prevBrush = null;
				mHandler.sendEmptyMessage(66);
				BrushManager.type = 12;
				if (MainView.mode != 0)
					MainView.mode = 0;
				PaintManager.create();
				BrushManager.create();
				Symmetry.init();
				mHandler.sendEmptyMessage(88);
			}

			@Override
			public boolean active() {
				return MainView.mode == 0 && Symmetry.brush != null && Symmetry.brush.type == 12;
			}
			
		/** Spray Shape */}, new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.shapes_alt_7), R.drawable.shape_spray, R.drawable.shape_spray_on) {

			@Override
			public void onClick() {
				BrushManager.prevBrush = null;
				mHandler.sendEmptyMessage(66);
				BrushManager.type = 18;
				if (MainView.mode != 0)
					MainView.mode = 0;
				PaintManager.create();
				BrushManager.create();
				Symmetry.init();
				mHandler.sendEmptyMessage(88);
			}

			@Override
			public boolean active() {
				return MainView.mode == 0 && Symmetry.brush != null && Symmetry.brush.type == 18;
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
				BrushManager.type = 106;
				if (MainView.mode != 0)
					MainView.mode = 0;
				PaintManager.create();
				BrushManager.create();
				Symmetry.init();
			}

			@Override
			public boolean active() {
				return MainView.mode == 0 && Symmetry.brush != null && Symmetry.brush.type == 0;
			}
			
		/** Pen Square */}, new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.brushes_alt_2), R.drawable.pen_square, R.drawable.pen_square_on) {

			@Override
			public void onClick() {
				BrushManager.prevBrush = null;
				mHandler.sendEmptyMessage(66);
				BrushManager.type = 102;
				if (BrushManager.type == 15 || BrushManager.type == 12 || BrushManager.type == 18)
					Container.handler.sendEmptyMessage(88);
				if (BrushManager.type == 1)
					BrushManager.strictSmooth = true;
				if (BrushManager.type == 16) {
					BrushManager.strictSmooth = false;
					BrushManager.type = 1;
				}
				if (MainView.mode != 0)
					MainView.mode = 0;
				PaintManager.create();
				BrushManager.create();
				Symmetry.init();
			}

			@Override
			public boolean active() {
				return MainView.mode == 0 && Symmetry.brush != null && Symmetry.brush.type == 0;
			}
			
			/** Pen Slant */
		}, new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.brushes_alt_3), R.drawable.pen_slant, R.drawable.pen_slant_on) {

			@Override
			public void onClick() {
				BrushManager.prevBrush = null;
				mHandler.sendEmptyMessage(66);
				BrushManager.type = 103;
				if (MainView.mode != 0)
					MainView.mode = 0;
				PaintManager.create();
				BrushManager.create();
				Symmetry.init();
			}

			@Override
			public boolean active() {
				return MainView.mode == 0 && Symmetry.brush != null && Symmetry.brush.type == 4;
			}
			
			/** Pen Sharp */
		}, new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.brushes_alt_4), R.drawable.pen_sharp, R.drawable.pen_sharp_on) {

			@Override
			public void onClick() {
				BrushManager.prevBrush = null;
				mHandler.sendEmptyMessage(66);
				BrushManager.type = 104;
				if (MainView.mode != 0)
					MainView.mode = 0;
				PaintManager.create();
				BrushManager.create();
				Symmetry.init();
			}

			@Override
			public boolean active() {
				return MainView.mode == 0 && Symmetry.brush != null && Symmetry.brush.type == 4;
			}
			
			/** Pen Soft */
		}, new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.brushes_alt_5), R.drawable.pen_soft, R.drawable.pen_soft_on) {

			@Override
			public void onClick() {
				BrushManager.prevBrush = null;
				mHandler.sendEmptyMessage(66);
				BrushManager.type = 105;
				if (MainView.mode != 0)
					MainView.mode = 0;
				PaintManager.create();
				BrushManager.create();
				Symmetry.init();
			}

			@Override
			public boolean active() {
				return MainView.mode == 0 && Symmetry.brush != null && Symmetry.brush.type == 4;
			}
			
		}}, 2, prefs, "PREF_PEN");

		final MultiMenuButton selector = (MultiMenuButton) findViewById(R.id.selector);
		selector.setItems(findViewById(R.id.selector_alt_bar), new MultiMenuButton.MenuItem[] {
		/** Normal Selector */
		new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.selector_alt_1), R.drawable.selector, R.drawable.selector_on) {

			@Override
			public void onClick() {
				mHandler.sendEmptyMessage(62);
				mHandler.sendEmptyMessage(87);
			}

			@Override
			public boolean active() {
				return MainView.mode == 7 && !MultiSelector.multi;
			}
			
		/** MultiSelector */}, new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.selector_alt_2), R.drawable.multi_selector, R.drawable.multi_selector_on) {

			@Override
			public void onClick() {
				mHandler.sendEmptyMessage(62);
				mHandler.sendEmptyMessage(86);
			}

			@Override
			public boolean active() {
				return MainView.mode == 7 && MultiSelector.multi;
			}
			
		}}, 2, prefs, "PREF_EDIT");

		/** Image */
		final ImageButton images = (ImageButton) findViewById(R.id.image);
		images.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				if (MainView.mode == 3)
					mHandler.sendEmptyMessage(66);
				else
					mHandler.sendEmptyMessage(60);
			}
		});

		/** Text */
		final ImageButton text = (ImageButton) findViewById(R.id.text);
		text.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				if (MainView.mode == 5)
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
				// Only the grid snapping flag changes here; the button image follows on the next
				// toolbar refresh.
				GuideLines.snapToGrid = !GuideLines.snapToGrid;
				MainView.redraw();
			}
		});

		/** Bucket Options */
		final MultiMenuButton bucket = (MultiMenuButton) findViewById(R.id.bucket);
		bucket.setItems(findViewById(R.id.bucket_alt_bar), new MultiMenuButton.MenuItem[] {
		/** Paint Bucket */
		new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.bucket_alt_1), R.drawable.bucket, R.drawable.bucket_on) {

			@Override
			public void onClick() {
				// Toggles fill mode and reinitializes the bucket before refreshing the toolbars.
				MainView.fill = !MainView.fill;
				PaintBucket.init();
				mHandler.sendEmptyMessage(4);
			}

			@Override
			public boolean active() {
				return MainView.fill;
			}
			
		/** Free Polygon */}, new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.bucket_alt_2), R.drawable.free_poly, R.drawable.free_poly_on) {

			@Override
			public void onClick() {
				mHandler.sendEmptyMessage(66);
				BrushManager.type = 2;
				if (MainView.mode != 0)
					MainView.mode = 0;
				PaintManager.create();
				BrushManager.create();
				Symmetry.init();
			}

			@Override
			public boolean active() {
				return MainView.mode == 0 && Symmetry.brush != null && Symmetry.brush.type == 2;
			}
		}}, 2, prefs, "PREF_FILL");

		/** Pen */
		final ImageButton pen = (ImageButton) findViewById(R.id.pen);
		pen.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				BrushManager.prevBrush = null;
				mHandler.sendEmptyMessage(66);
				BrushManager.type = 1;
				if (MainView.mode != 0)
					MainView.mode = 0;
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
				// Each hand item toggles: pressing the active one returns to drawing, otherwise
				// Hand.mode is set and case 61 enters hand mode.
				if (MainView.mode == 1 && Hand.mode == 0) {
					mHandler.sendEmptyMessage(66);
				} else {
					Hand.mode = 0;
					mHandler.sendEmptyMessage(61);
				}
			}

			@Override
			public boolean active() {
				return MainView.mode == 1 && Hand.mode == 0;
			}
			
		/** Zoom Out */}, new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.hand_alt_2), R.drawable.zoom_out, R.drawable.zoom_out_on) {

			@Override
			public void onClick() {
				if (MainView.mode == 1 && Hand.mode == 3) {
					mHandler.sendEmptyMessage(66);
				} else {
					Hand.mode = 3;
					mHandler.sendEmptyMessage(61);
				}
			}

			@Override
			public boolean active() {
				return MainView.mode == 1 && Hand.mode == 3;
			}
			
		/** Zoom In */}, new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.hand_alt_3), R.drawable.zoom_in, R.drawable.zoom_in_on) {

			@Override
			public void onClick() {
				if (MainView.mode == 1 && Hand.mode == 2) {
					mHandler.sendEmptyMessage(66);
				} else {
					Hand.mode = 2;
					mHandler.sendEmptyMessage(61);
				}
			}

			@Override
			public boolean active() {
				return MainView.mode == 1 && Hand.mode == 2;
			}
			
		/** Rotate */}, new MultiMenuButton.MenuItem((ImageButton) findViewById(R.id.hand_alt_4), R.drawable.rotate, R.drawable.rotate_on) {

			@Override
			public void onClick() {
				if (MainView.mode == 1 && Hand.mode == 1) {
					mHandler.sendEmptyMessage(66);
				} else {
					Hand.mode = 1;
					mHandler.sendEmptyMessage(61);
				}
			}

			@Override
			public boolean active() {
				return MainView.mode == 1 && Hand.mode == 1;
			}
			
		}}, 2, prefs, "PREF_HAND");

		/** Bounds */

		final Button boundsButton = (Button) findViewById(R.id.bounds_button);
		boundsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				launchImageSizeDialog();
			}
		});
		/** Guides */
		final ImageButton topGuides = (ImageButton) findViewById(R.id.top_guides);
		topGuides.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				final View v = getLayoutInflater().inflate(R.layout.guides, null);
				final Popup popup = new Popup(Main.this, v);
				popup.setPopStyle(1);
				popup.show(topGuides);
				final Button line = (Button) v.findViewById(R.id.line_guide);
				line.setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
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
				Pen.smooth = !Pen.smooth;
				mHandler.sendEmptyMessage(4);
			}
		});

		/** Other */
		final ImageButton other = (ImageButton) findViewById(R.id.other);
		other.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				View v = null;
				if (MainView.mode == 0 && Symmetry.brush != null) {
					if (Symmetry.brush.type == 1) {
						v = getLayoutInflater().inflate(R.layout.snapping, null);

						final TableRow snap1row = (TableRow) v.findViewById(R.id.snap_1_row);
						final TableRow snap2row = (TableRow) v.findViewById(R.id.snap_2_row);
						final TableRow snap3row = (TableRow) v.findViewById(R.id.snap_3_row);
						final TableRow considerSpinnerRow = (TableRow) v.findViewById(R.id.snap_4_row);

						final ToggleButton snapOn = (ToggleButton) v.findViewById(R.id.checkbox_0);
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
						// setChecked fires the listener only when the state changes. With snapping
						// off, the rows keep the visibility given by the layout.
						snapOn.setChecked(GuideLines.snap);

						final ToggleButton snap1 = (ToggleButton) v.findViewById(R.id.checkbox_1);
						// These states are set before their listeners are attached, so restoring
						// them does not write back into GuideLines.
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

						ArrayAdapter<CharSequence> considerAdapter = ArrayAdapter.createFromResource(Main.this, R.array.consider_layers, android.R.layout.simple_spinner_item);
						considerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						considerSpinner.setAdapter(considerAdapter);
						considerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
								GuideLines.consider = arg2;
							}

							@Override
							public void onNothingSelected(AdapterView<?> arg0) {
							}
						});
						// Called after the listener is attached, so selecting the stored index
						// writes that same value back to GuideLines.consider.
						considerSpinner.setSelection(GuideLines.consider);

					} else if (Symmetry.brush.type == 8) {
						v = getLayoutInflater().inflate(R.layout.shape_ops, null);

						final ToggleButton snap1 = (ToggleButton) v.findViewById(R.id.checkbox_0);
						// The toggle is inverted: checked means the shape cannot be skewed.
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
				} else if (MainView.mode == 7)
					mHandler.sendEmptyMessage(85);
				if (v != null) {
					final Popup popup = new Popup(Main.this, v);
					popup.setPopStyle(1);
					popup.show(other);
				}
			}
		});

		final ImageButton shapesAnchor = (ImageButton) findViewById(R.id.shapes_anchor);
		shapesAnchor.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// The anchor switches between 0 and 1. The brush is rebuilt so the new anchor
				// takes effect.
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
				Selection.clear();
				MainView.redraw();
			}
		});
		final ImageView editAddSub = (ImageView) findViewById(R.id.edit_add_sub);
		editAddSub.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Switches the multi-selector between mode 0 and 1; case 4 shows the matching add
				// or subtract image.
				MultiSelector.mode = (MultiSelector.mode == 0) ? 1 : 0;
				mHandler.sendEmptyMessage(4);
			}
		});

		final TextView modeText = (TextView) findViewById(R.id.mode_text);

		setupTextBar();

		// The click listeners above read this field when they fire, not when they are created, so
		// it only has to be assigned before onCreate returns. Message codes are dispatched to the
		// cases below; a code with no case is ignored.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:// finish
					finish();
					break;
				case 2:// hide menus
					ArcMenu.show = false;
					// Top, left and text bars are hidden only while Main.lock is set. The layer
					// bar is always closed.
					if (Main.lock) {
						topBar.setVisibility(View.GONE);
						leftBar.setVisibility(View.GONE);
						textBar.setVisibility(View.GONE);
					}
					layerBar.setVisibility(View.GONE);
					showLayers = false;
					break;
				case 3:// vibrate
					// A 50 ms vibration that honors the PREF_VIBRATE_ON setting.
					if (vibrateOn)
						vibrator.vibrate(50);
					break;
				// Rebuilds both toolbars from the current mode and brush. It changes only
				// visibility and images, so it can be sent as often as needed.
				case 4:// refresh the tool bars
					if (topBar.getVisibility() == View.VISIBLE) {
						options.setVisibility(View.VISIBLE);

						// Outside text mode the text bar is hidden through case 96.
						if (MainView.mode != 5)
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

						// Each group is first hidden above, so at most one option group is visible
						// for the current mode and brush.
						if (MainView.mode == 0) {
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
								} else
									sketchOptions.setVisibility(View.VISIBLE);
							}
						} else if (MainView.mode == -1)
							symGuide.setVisibility(View.VISIBLE);
						else if (MainView.mode == 7) {
							Selection.refresh();
							if (MultiSelector.mode == 0)
								editAddSub.setImageResource(R.drawable.switch_add);
							else
								editAddSub.setImageResource(R.drawable.switch_sub);
							boundsButton.setVisibility(View.GONE);
							editOptions.setVisibility(View.VISIBLE);
							other.setVisibility(View.VISIBLE);
						}

						if (LayersManager.bounds == null) {
							boundsButton.setText("No Bounds");
						} else {
							// Shows the bounds size, for example "1024 x 768".
							boundsButton.setText("" + LayersManager.bounds.width() + " x " + LayersManager.bounds.height());
						}

						// Guides
						if (LayersManager.grid) {
							if (GuideLines.snapToGrid)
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
					// The left bar images are refreshed only while the bar is visible.
					if (leftBar.getVisibility() == View.VISIBLE) {
						move.updateMainItem();
						brushes.updateMainItem();
						if (MainView.mode == 5)
							text.setImageResource(R.drawable.text_on);
						else
							text.setImageResource(R.drawable.text);
						eraser.updateMainItem();
						selector.updateMainItem();

						if (MainView.mode == 3)
							images.setImageResource(R.drawable.images_on);
						else
							images.setImageResource(R.drawable.images);

						shapes.updateMainItem();
						bucket.updateMainItem();
						hand.updateMainItem();

						if (MainView.mode == 0 && Symmetry.brush != null && Symmetry.brush.type == 1)
							pen.setImageResource(R.drawable.pen_on);
						else
							pen.setImageResource(R.drawable.pen);
					}
					break;
				case 5:// path creator
					PathCreator.show(Main.this, new PathCreator.OnPathCreatedListener() {
						public void pathCreated(PathTracer path) {
							// The created path is copied into the shared PathManager path, which
							// is created first if there is none yet.
							if (PathManager.path == null)
								PathManager.path = new PathTracer();
							PathManager.path.set(path);
							Shape.shapeType = 5;
							BrushManager.create();
							Symmetry.init();

							mHandler.sendEmptyMessage(4);
							AlertDialog.Builder alert = new AlertDialog.Builder(Main.this);

							alert.setMessage("Would you like to save this path for later reuse?");
							alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									AlertDialog.Builder alert = new AlertDialog.Builder(Main.this);
									final EditText input = new EditText(Main.this);
									alert.setView(input);
									alert.setMessage("Enter a Name:");
									alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											// The name is trimmed before use; the shape path name
											// and the saved file both use it.
											String value = input.getText().toString().trim();
											BrushManager.shapePath = value;
											try {
												PathTracer.save(Main.this, PathManager.path, value);
											} catch (IOException e) {
												e.printStackTrace();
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
				case 6:// initial load
					if(!starting){
						Debugger.print("not starting");

						Intent intent = getIntent();
						Bundle extras = intent.getExtras();

						// Extras from the project manager are ignored here, so that launch goes
						// through the normal load branch instead of the import paths.
						if (!fromProjectManager && extras != null && !extras.isEmpty()) {
							String action = intent.getAction();
							if (Intent.ACTION_SEND.equals(action)) {
								if (extras.containsKey(Intent.EXTRA_STREAM)) {
									try {
										view.reset();
										Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
										ContentResolver cr = getContentResolver();
										InputStream is = (InputStream) cr.openInputStream(uri);
										// When the resolver yields no stream, the URI is turned
										// into a file path and read directly.
										if (is == null) {
											String filePath = getPath(uri);
											is = new FileInputStream(new File(filePath));
										}
										Bitmap myImage = BitmapFactory.decodeStream(is);
										String fileName = "imported";
										String fileType = ".png";
										Bitmap.CompressFormat compressor = Bitmap.CompressFormat.PNG;
										ByteArrayOutputStream bytes = new ByteArrayOutputStream();
										// PNG is lossless, so the quality value 100 has no effect
										// on the output.
										myImage.compress(compressor, 100, bytes);
										LayersManager.addBackgroundImage(FileManager.save("Extra", fileName + fileType, bytes.toByteArray()));
										
										progress = false;
										projectName = ProjectManager.getNewProjectName();
										pd.dismiss();
										// This break leaves the whole switch, not just the try. A
										// successful shared-image import therefore skips the brush
										// selection and Camera.fullscreen() at the end of case 6.
										break;
									} catch (Exception e) {
										pd.dismiss();
										progress = false;
										needsSaving = true;
									}
								} else if (extras.containsKey(Intent.EXTRA_TEXT)) {
									pd.dismiss();
									needsSaving = true;
									// This also leaves case 6 early, skipping the brush selection
									// and Camera.fullscreen() below.
									break;
								}
							} else {
								view.reset();
								LayersManager.setBackground();
								returnToPainter = true;
								progress = false;
								projectName = null;
								needsSaving = true;
								pd.dismiss();
							}
						} else if (savedInstanceState == null || LayersManager.getNumberOfAllPaths() == 0) {
							Runnable runner = new Runnable() {
								// LayersManager.load() runs off the main thread. The loading
								// dialog shown in onCreate stays up until this runnable reaches
								// pd.dismiss().
								public void run() {
									LayersManager.load();
									needsSaving = true;
									pd.dismiss();
								}
							};
							Thread thread = new Thread(runner);
							thread.start();
						} else {
							pd.dismiss();
						}
							
						needsSaving = true;
					} else {
						pd.dismiss();
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("PREF_TUTORIAL_10", false);
						editor.commit();
						Help.show(Main.this, 0);
						needsSaving = true;
					}
					// Runs the currently selected item of the brushes menu, so a drawing brush is
					// set up once loading ends.
					brushes.getSelected().onClick();
					Camera.fullscreen();
					progress = false;
					break;
				// Mode codes: -1 erase, 0 draw, 1 hand, 2 layers, 3 image, 4 perspective, 5 text,
				// 6 shape, 7 edit. Any other value keeps the previous label.
				case 7: {// show the mode name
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
					// The label fades in over 2 seconds, then fades out over 1 second and is
					// hidden at the end.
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
					// The progress flag keeps repeated show or hide messages from toggling the
					// view twice.
					if (!progress) {
						view.showProgress();
						pr.setVisibility(View.VISIBLE);
						progress = true;
					}
					MainView.redraw();
					break;
				case 9:// hide progress
					if (progress) {
						pr.setVisibility(View.GONE);
						view.dismissProgress();
						progress = false;
					}
					MainView.redraw();
					break;
				case 10:// error
					Toast.makeText(Main.this, "There was an unexpected error. Please try again.", Toast.LENGTH_LONG).show();
					break;
				case 11:// upload success
					Toast.makeText(Main.this, "Thank you. Your upload was a success.", Toast.LENGTH_LONG).show();
					break;
				case 20:// rebuild the layer bar
					// The bar is rebuilt only while it is meant to be open; showLayers is set by
					// case 58 before it posts 20.
					if (showLayers) {
						layerBar.setVisibility(View.VISIBLE);
						linearContainer.removeAllViews();
						// Layers are added from the last index down to 0, so the highest index
						// appears at the top of the bar.
						for (int i = LayersManager.layers.size() - 1; i >= 0; i--)
							linearContainer.addView(getLayerThumb(LayersManager.layers.get(i), i, LayersManager.selected, LayersManager.layers.size()));
						final BackgroundColorButton backgroundButton = (BackgroundColorButton) findViewById(R.id.background_button);
						backgroundButton.color = LayersManager.background;
						backgroundButton.setOnClickListener(new OnClickListener() {
							public void onClick(View arg0) {
								if (MainView.touch) {
									ColorsDialog.show(Main.this, 1, new ColorsDialog.OnColorsChangeListener() {
										@Override
										public void colorChanged(int color) {
											LayersManager.background = color;
											backgroundButton.color = LayersManager.background;
											backgroundButton.postInvalidate();
											MainView.redraw();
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
				// Layer changes are handled by rebuilding the whole bar.
				case 21:// invalidate layers
					mHandler.sendEmptyMessage(20);
					break;
				case 22: {// import options
					// Request codes: 10 gallery pick, 11 camera capture, 12 web or inspire search.
					// Without external storage only gallery and stamps are offered.
					if (!FileManager.hasSD) {
						CharSequence[] items = { "GALLERY", "STAMPS" };
						AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
						builder.setTitle("Other Options");
						builder.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								switch (item) {
								case 0:
									Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
									startActivityForResult(intent, 10);
									break;
								case 1:
									CustomStampDialog.show(Main.this);
									break;
								}
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					} else {
						// With the amazon flag set, the menu omits the camera entry, so every item
						// index below is one lower than in the full menu.
						if (amazon) {
							CharSequence[] items = { "GALLERY", "STAMPS", "WEB SEARCH", "DESIGN PROJECT", "PAINTER PROJECT" };
							AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
							builder.setTitle("Other Options");
							builder.setItems(items, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									switch (item) {
									case 0:
										Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
										startActivityForResult(intent, 10);
										break;
									case 1:
										CustomStampDialog.show(Main.this);
										break;
									case 2:
										PackageManager pm = Main.this.getPackageManager();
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
												InspireDialog.show(Main.this, 1);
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
												// FILE_PATH records the directory and file name
												// passed to the launched activity as file_dir and
												// file_name.
												prefs.edit().putString("FILE_PATH", directory + File.separator + filename).commit();
												inspire.putExtra(Intent.EXTRA_TEXT, "search");
												inspire.setComponent(cn);
												inspire.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
												startActivityForResult(inspire, 12);
												// Reached when the paid package is missing but the
												// free one is found. The launch happens here, and
												// this break ends the outer switch so the block
												// below is skipped. If neither package is found, af
												// stays null and neither block launches anything.
												break;
											}
										}
										// Reached only when the first package lookup succeeded
										// without throwing.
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
										DesignProjects.show(Main.this);
										break;
									case 4:
										PainterProjects.show(Main.this);
										break;
									}
								}
							});
							AlertDialog alert = builder.create();
							alert.show();
						} else {
							CharSequence[] items2 = { "GALLERY", "CAMERA", "STAMPS", "WEB SEARCH", "DESIGN PROJECT", "PAINTER PROJECT" };
							AlertDialog.Builder builder2 = new AlertDialog.Builder(Main.this);
							builder2.setTitle("Import Options");
							builder2.setItems(items2, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									switch (item) {
									case 0:
										Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
										startActivityForResult(intent, 10);
										break;
									case 1:
										String extra = FileManager.getExtraPath();
										// FILE_PATH holds the same file that is passed to the
										// camera as EXTRA_OUTPUT.
										prefs.edit().putString("FILE_PATH", extra).commit();
										Intent intent1 = new Intent("android.media.action.IMAGE_CAPTURE");
										intent1.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(extra)));
										startActivityForResult(intent1, 11);
										break;
									case 2:
										CustomStampDialog.show(Main.this);
										break;
									case 3:
										PackageManager pm = Main.this.getPackageManager();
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
												InspireDialog.show(Main.this, 1);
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
												// Same as the branch above: the free package was
												// found, so this break skips the duplicate launch
												// block below.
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
										DesignProjects.show(Main.this);
										break;
									case 5:
										PainterProjects.show(Main.this);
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
					mHandler.sendEmptyMessage(3);
					PaintDialog.show(Main.this, new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface arg0) {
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
							// The new style is applied to the selection as well when something is
							// selected.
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
					Intent inspire = new Intent(Main.this, GoogleImageSearch.class);
					prefs.edit().putString("FILE_PATH", FileManager.getExtraPath()).commit();
					startActivityForResult(inspire, 12);
					break;
				}
				case 27: {// prepare progress dialog
					progressBar = new ProgressDialog(Main.this);
					progressBar.setCancelable(false);
					Bundle dat = msg.getData();
					// The optional "progress" string in the message data becomes the dialog text.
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
						progressBar.setProgress(msg.arg1);
					}
					break;
				// Clearing the reference makes later 28 messages no-ops until a new dialog is
				// prepared.
				case 29:// dismiss progress dialog
					if (progressBar != null) {
						progressBar.dismiss();
						progressBar = null;
					}
					MainView.redraw();
					break;
				case 50:// toggle the bars
					// Case 4 is queued and runs after both bars have been toggled below, so the
					// refresh sees the new visibility.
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
					if (!ActionManager.undosIsEmpty()) {
						mHandler.sendEmptyMessage(3);
						ActionManager.undo();
						Selection.refresh();
					}
					break;
				case 52:// eraser
					// Switching to the eraser only happens when the current brush is not already
					// the eraser and the selected layer has content. The toolbar refresh below
					// runs either way.
					if (BrushManager.brush.type != -3 && !LayersManager.selectedIsEmpty()) {
						mHandler.sendEmptyMessage(3);
						if (MainView.mode != -1)
							view.changeMode(-1);
						// Only normal brushes are kept as the brush to return to. When the knife
						// is active, the eraser wraps the stored previous brush instead of the
						// knife.
						if (BrushManager.brush.type != -1) {
							if (BrushManager.normalBrush(BrushManager.brush.type))
								BrushManager.prevBrush = BrushManager.brush;
							BrushManager.brush = new Eraser(BrushManager.brush.copy(), BrushManager.eraserUseCurrent);
						} else
							BrushManager.brush = new Eraser(BrushManager.prevBrush().copy(), BrushManager.eraserUseCurrent);
						Symmetry.init();
						Eraser.softness = 0;
					}
					mHandler.sendEmptyMessage(4);
					break;
				case 53:// clear
					clear();
					break;
				case 54: {// knife
					if (MainView.mode != -1)
						view.changeMode(-1);
					// Both branches build the knife from the stored previous brush. This one also
					// records the current brush first when it is a normal one.
					if (BrushManager.brush.type != -3) {
						if (BrushManager.normalBrush(BrushManager.brush.type))
							BrushManager.prevBrush = BrushManager.brush;
						Brush brush = BrushManager.prevBrush().copy();
						// Previous brushes of type 0, 5, 6 or 13 are replaced by
						// BrushManager.getBrush(2) before being wrapped by the knife.
						if (brush.type == 0 || brush.type == 5 || brush.type == 6 || brush.type == 13)
							brush = BrushManager.getBrush(2);
						BrushManager.brush = new Knife(brush);
					} else {
						Brush brush = BrushManager.prevBrush().copy();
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
					resetBrush();
					new BrushDialog(Main.this, BrushManager.brush).show();
					mHandler.sendEmptyMessage(4);
					break;
				case 58:// show layers
					resetBrush();
					mHandler.sendEmptyMessage(4);
					showLayers = true;
					Container.handler.sendEmptyMessage(20);
					// The layer tutorial flag is stored as false after the first time the layers
					// are shown.
					if (prefs.getBoolean("PREF_LAYER_TUTORIAL", true)) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("PREF_LAYER_TUTORIAL", false);
						editor.commit();
					}
					mHandler.sendEmptyMessage(4);
					break;
				case 59:// symmetry dialog
					if (MainView.touch) {
						mHandler.sendEmptyMessage(3);
						SymmetryDialog symmetryDialog = new SymmetryDialog(Main.this);
						symmetryDialog.show();
						symmetryDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface arg0) {
								mHandler.sendEmptyMessage(4);
							}
						});
					}
					break;
				case 60:// images
					if (MainView.touch) {
						mHandler.sendEmptyMessage(3);
						// Pressing images while in image mode places the image and returns to
						// drawing. Otherwise the current normal brush is saved and the import menu
						// opens.
						if (MainView.mode == 3) {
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
					view.changeMode(1);
					MainView.fill = false;
					view.transform = false;
					Selection.clear();
					mHandler.sendEmptyMessage(4);
					break;
				case 62:// selector
					resetBrush();
					if (BrushManager.normalBrush(BrushManager.brush.type))
						BrushManager.prevBrush = BrushManager.brush;
					BrushManager.brush = new MultiSelector(0);
					Symmetry.init();
					view.changeMode(7);
					mHandler.sendEmptyMessage(4);
					break;
				case 63:
					resetBrush();
					if (BrushManager.normalBrush(BrushManager.brush.type))
						BrushManager.prevBrush = BrushManager.brush;
					view.changeMode(6);
					mHandler.sendEmptyMessage(4);
					break;
				case 64:// line guide
					if (LineGuide.active) {
						LineGuide.active = false;
					} else {
						LineGuide.init();
						CircleGuide.active = false;
						CurveGuide.active = false;
					}
					mHandler.sendEmptyMessage(4);
					MainView.redraw();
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
					MainView.redraw();
					break;
				case 66:// back to drawing
					// Mode changes are ignored while MainView.touch is false. The toolbar refresh
					// below still runs.
					if (MainView.touch) {
						mHandler.sendEmptyMessage(3);
						MainView.fill = false;
						view.transform = false;
						// Pending edits of the mode being left are finished before switching:
						// images are placed, text is committed and its bar is hidden, and the
						// perspective transformer is torn down.
						if (MainView.mode == 3) {
							ImageManager.set();
						} else if (MainView.mode == 5) {
							TextManager.set();
							mHandler.sendEmptyMessage(96);
						} else if (MainView.mode == 4) {
							PerceptionTransformer.destroy();
						}
						Selection.clear();
						BrushManager.saveBrushSettings(BrushManager.type);
						// Restores the brush saved when a tool such as the eraser, mover or
						// selector was picked. The saved slot is then cleared, so a second return
						// does not restore it again.
						if (BrushManager.prevBrush != null) {
							BrushManager.brush = BrushManager.prevBrush;
							BrushManager.type = BrushManager.brush.type;
						}
						BrushManager.prevBrush = null;
						BrushManager.create();
						Symmetry.init();
						view.changeMode(0);
					}
					mHandler.sendEmptyMessage(4);
					break;
				case 67:// text
					if (MainView.touch) {
						mHandler.sendEmptyMessage(3);
						// Pressing text while in text mode commits the text and returns to drawing
						// mode.
						if (MainView.mode == 5) {
							view.changeMode(0);
							TextManager.set();
							resetBrush();
						} else {
							if (BrushManager.normalBrush(BrushManager.brush.type))
								BrushManager.prevBrush = BrushManager.brush;
							PaintManager.style = 0;
							PaintManager.create();
							if (BrushManager.normalBrush(BrushManager.brush.type))
								BrushManager.prevBrush = BrushManager.brush;
							BrushManager.brush = new Text("", StyleManager.style);
							// Symmetry is turned off for text, and stroke, guide and selection
							// state is cleared before the text brush starts.
							Symmetry.type = 0;
							Selection.clear();
							StrictManager.clear();
							StrokeManager.clear();
							Symmetry.init();
							GuideLines.clear();
							TextManager.init("", (Text) Symmetry.brush);
							view.changeMode(5);
						}
						// The starting text size is a quarter of the smaller image side, divided
						// by the global zoom. An 800×600 image at zoom 2 gives min(200, 150) / 2 =
						// 75.
						TextManager.size = (int) (Math.min(Camera.image_w / 4, Camera.image_h / 4) / Camera.getGlobalZoom());
						mHandler.sendEmptyMessage(4);
						mHandler.sendEmptyMessage(95);
					}
					break;
				case 69:// options
					options();
					break;
				case 70:
					mHandler.sendEmptyMessage(3);
					GuideLines.snapToEnds = !GuideLines.snapToEnds;
					mHandler.sendEmptyMessage(4);
					MainView.redraw();
					break;
				case 71:
					mHandler.sendEmptyMessage(3);
					GuideLines.snapToPoints = !GuideLines.snapToPoints;
					mHandler.sendEmptyMessage(4);
					MainView.redraw();
					break;
				case 72:
					mHandler.sendEmptyMessage(3);
					GuideLines.snapToPaths = !GuideLines.snapToPaths;
					mHandler.sendEmptyMessage(4);
					MainView.redraw();
					break;
				case 73:// line shape
					mHandler.sendEmptyMessage(3);
					BrushManager.shapePath = "LINE";
					// The line shape has no stored path. Rectangle and circle build theirs via
					// constructAndSetPath.
					PathManager.path = null;
					Shape.skewable = true;
					// Anchor 1 draws from the top-left corner and anchor 0 from the center,
					// matching the images chosen in case 4.
					Shape.anchor = 1;
					// Shape type codes used here: 4 line, 0 rectangle, 1 rounded rectangle, 2
					// circle, 5 custom path.
					Shape.shapeType = 4;
					// The settings of the outgoing brush type are saved before the type changes to
					// 8.
					BrushManager.saveBrushSettings(BrushManager.type);
					BrushManager.type = 8;
					BrushManager.create();
					Symmetry.init();
					mHandler.sendEmptyMessage(4);
					break;
				case 74:// rectangle shape
					mHandler.sendEmptyMessage(3);
					BrushManager.shapePath = "RECTANGLE";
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
					// Polygons and custom shapes are not skewable and are anchored at the center.
					Shape.skewable = false;
					Shape.anchor = 0;
					BrushManager.saveBrushSettings(BrushManager.type);
					new PolygonDialog(Main.this).show();
					break;
				case 78:// custom shape
					mHandler.sendEmptyMessage(3);
					Shape.skewable = false;
					Shape.anchor = 0;
					BrushManager.saveBrushSettings(BrushManager.type);
					CustomShapeDialog.show(Main.this, new DialogInterface.OnDismissListener() {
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
					LayersManager.setToFullScreen(false);
					MainView.redraw();
					Camera.doubleTapped = false;
					break;
				case 82:
					MultiSelector.mode = 0;
					break;
				case 83:
					MultiSelector.mode = 1;
					break;
				case 84:
					Selection.clear();
					MainView.redraw();
					break;
				case 85: {// edit options of the selection
					// Snapshot of every stroke selected when the dialog was built. The second
					// option uses it to drop these strokes from the selection.
					final List<Stroke> prevStrokes = new LinkedList<Stroke>();
					for (LinkedList<Stroke> strokes : Selection.strokes) {
						for (Stroke st : strokes)
							prevStrokes.add(st);
					}
					// The three listeners are, in order, move the selection, move only strokes
					// added since the dialog opened, and edit the selection as a path or a single
					// stroke.
					final List<Selection.Option> selectionOptions = Selection.getOptions(new OnClickListener() {
						public void onClick(View v) {
							if (!Selection.isEmpty()) {
								mHandler.sendEmptyMessage(3);
								if (BrushManager.normalBrush(BrushManager.brush.type))
									BrushManager.prevBrush = BrushManager.brush;
								BrushManager.brush = new PathMover();
								Symmetry.init();
								mHandler.sendEmptyMessage(4);
								MainView.redraw();
							}
						}
					}, new OnClickListener() {
						public void onClick(View v) {
							if (!Selection.isEmpty()) {
								for (Stroke stroke : prevStrokes) {
									// Each snapshot stroke is removed from at most one selection
									// list: the first list that contains it.
									for (List<Stroke> strokeList : Selection.strokes) {
										if (strokeList.remove(stroke))
											break;
									}
								}
								Selection.createAllPaths();
								mHandler.sendEmptyMessage(3);
								if (BrushManager.normalBrush(BrushManager.brush.type))
									BrushManager.prevBrush = BrushManager.brush;
								BrushManager.brush = new PathMover();
								Symmetry.init();
								mHandler.sendEmptyMessage(4);
								MainView.redraw();
							}
						}
					}, new OnClickListener() {
						public void onClick(View arg0) {
							if (!Selection.isEmpty()) {
								mHandler.sendEmptyMessage(3);
								if (BrushManager.normalBrush(BrushManager.brush.type))
									BrushManager.prevBrush = BrushManager.brush;
								// Path selections open the path editor over all selected strokes.
								// Otherwise the brush editor gets a single stroke.
								if (Selection.isEditPath()) {
									Debugger.print("Edit path");
									BrushManager.brush = new PathEditor(Selection.getStrokes());
								} else
									BrushManager.brush = new BrushEditor(Selection.getStroke());
								Symmetry.init();
								mHandler.sendEmptyMessage(4);
								MainView.redraw();
							}
						}
					});
					CharSequence[] items = new CharSequence[selectionOptions.size()];
					for (int i = 0; i < items.length; i++)
						items[i] = selectionOptions.get(i).name;
					// With no options there is nothing to choose, so a toast is shown instead of
					// an empty dialog.
					if (items.length == 0) {
						Toast.makeText(Main.this, "No strokes are selected.", Toast.LENGTH_LONG).show();
						break;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
					builder.setTitle("Edit Options");
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// Dialog item positions match the order of selectionOptions.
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
					CustomShapeDialog.show(Main.this, new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface arg0) {
							Shape.shapeType = 5;
							BrushManager.create();
							Symmetry.init();
						}
					});
					break;
				case 89: {// reset global zoom
					AlertDialog.Builder alert7 = new AlertDialog.Builder(Main.this);
					alert7.setMessage("Would you like to reset the Global Zoom?");
					alert7.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							mHandler.sendEmptyMessage(3);
							// Sets the size multiplier back to 1 and rebuilds paint and brush so
							// the change applies at once.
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
				case 90:
					MainView.redraw();
					break;
				case 93:// show zoom
					zoom.setText(Camera.getZoomText());
					zoom.setVisibility(View.VISIBLE);
					break;
				case 94:// hide zoom
					zoom.setVisibility(View.GONE);
					break;
				case 95:// show text bar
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
					ColorsDialog.show(Main.this, 0, new ColorsDialog.OnColorsChangeListener() {
						@Override
						public void colorChanged(int color) {
							PaintManager.color = color;
							PaintManager.paint.setColor(color);
							PaintManager.paint.setAlpha(PaintManager.alpha);
							PaintManager.create();
							BrushManager.saveBrushSettings(BrushManager.type);
							// For brush types 1 and 11 only the stroke, strict and text managers
							// are refreshed. All other types rebuild the brush.
							if (BrushManager.brush.type == 1 || BrushManager.brush.type == 11) {
								StrictManager.refresh();
								StrokeManager.refresh();
								TextManager.refresh();
							} else {
								BrushManager.create();
								Symmetry.init();
							}

							ColorButton.paint.setAlpha(PaintManager.alpha);
							ColorButton.paint.setColor(color);
							ColorButton.fullPaint.setColor(color);
							// fullPaint keeps the color at full opacity while paint carries the
							// chosen alpha.
							ColorButton.fullPaint.setAlpha(255);

							MainView.redraw();
							colorBtn.update(color, PaintManager.alpha);
							if (!Selection.isEmpty()) {
								Selection.changeColor(PaintManager.color, PaintManager.alpha);
								LayersManager.redrawAndShowDialog();
							}
						}

						@Override
						public void opacityChanged(int alpha) {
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

							MainView.redraw();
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
				case 105:// eyedropper
					view.forceEyedropper();
					break;
				case 106:
					launchFillDialog();
					break;
				case 107:// text size
					if (textBar.getVisibility() == View.VISIBLE)
						textSize.setText("" + (int) (TextManager.size));
					break;
				case 108: {// save selection options
					CharSequence[] items8 = { "SAVE AS SHAPE", "SAVE AS STAMP" };
					AlertDialog.Builder builder8 = new AlertDialog.Builder(Main.this);
					builder8.setTitle("Save Options");
					builder8.setItems(items8, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							switch (item) {
							case 0:// SHAPE
								AlertDialog.Builder alert7 = new AlertDialog.Builder(Main.this);
								final EditText input7 = new EditText(Main.this);
								alert7.setView(input7);
								alert7.setMessage("Enter a Shape Name:");
								alert7.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										String value = input7.getText().toString().trim();
										final String pathName = value;
										// The saving dialog closes from the worker thread once the
										// save call returns.
										final ProgressDialog pd = ProgressDialog.show(Main.this, "Saving...", "Saving as Shape", true, false);
										Runnable runner = new Runnable() {
											public void run() {
												Selection.saveAsShape(Main.this, pathName);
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
								AlertDialog.Builder alert4 = new AlertDialog.Builder(Main.this);
								final EditText input4 = new EditText(Main.this);
								alert4.setView(input4);

								alert4.setMessage("Enter a Stamp Name:");
								alert4.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										String value = input4.getText().toString().trim();
										final String pathName = value;
										final ProgressDialog pd = ProgressDialog.show(Main.this, "Saving...", "Saving as Stamp", true, false);
										Runnable runner = new Runnable() {
											public void run() {
												LayersManager.saveAsStamp(Main.this, pathName);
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
				}
			}

			// Builds the row for one layer; the selected layer gets the move, options and new-layer buttons
			private View getLayerThumb(final Layer layer, final int i, int selected, final int size) {
				LinearLayout item;
				// Unselected layers get the compact row with a visibility toggle and opacity
				// slider. The selected layer gets the row with move, options and new-layer
				// buttons.
				if (i != selected) {
					item = (LinearLayout) getLayoutInflater().inflate(R.layout.layer_thumb_naked, null);
					final ImageView iv = (ImageView) item.findViewById(R.id.layer_thumb_image);
					iv.setImageBitmap(LayersManager.getLayerThumb(i));
					iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
					iv.setPadding(10, 10, 10, 10);
					final int index = i;
					iv.setBackgroundColor(Color.rgb(100, 100, 100));
					iv.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							// Tapping an unselected thumbnail selects it and rebuilds the bar, so
							// its row becomes the full one.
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
							// The seek bar runs from 0 to 100 and maps to an opacity of 0 to 1;
							// progress 40 gives 0.4. The change is applied only when the drag
							// ends, not on every step.
							layer.opacity = (float) seekBar.getProgress() / 100;
							MainView.redraw();
							LayersManager.redraw();
							mHandler.sendEmptyMessage(20);
						}
					});
					// Set after the listener is attached. That listener reacts only to the end of
					// a touch, so this call does not write the opacity back.
					opacityBar.setProgress((int) (layer.opacity * 100));
					final Button vis = (Button) item.findViewById(R.id.vis_small_button);

					vis.setOnClickListener(new OnClickListener() {
						public void onClick(View arg0) {
							// Toggling visibility rebuilds the bar through case 21, which also
							// enables or disables the opacity slider.
							layer.visible = !layer.visible;
							LayersManager.redraw();

							mHandler.sendEmptyMessage(4);
							mHandler.sendEmptyMessage(21);
						}
					});
					vis.setBackgroundResource((layer.visible) ? R.drawable.eye_small : R.drawable.no_eye_small);

					// A hidden layer's opacity cannot be changed from the bar.
					opacityBar.setEnabled(layer.visible);
				} else {
					item = (LinearLayout) getLayoutInflater().inflate(R.layout.layer_thumb, null);
					final ImageView iv = (ImageView) item.findViewById(R.id.layer_thumb_image);
					iv.setImageBitmap(LayersManager.getLayerThumb(i));
					iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
					iv.setPadding(10, 10, 10, 10);
					iv.setBackgroundColor(Color.rgb(255, 155, 0));

					final Button upButton = (Button) item.findViewById(R.id.layer_thumb_button_1);
					upButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if (MainView.touch) {
								MainView.split = false;
								view.transform = false;

								final int selected = LayersManager.selected;
								final int size = LayersManager.layers.size();

								if (selected < size - 1) {
									mHandler.sendEmptyMessage(3);
									// Moves the selected layer one step toward the end of the
									// list, which is shown higher in the bar. Example: [A,B,C]
									// with 0 selected becomes [B,A,C] with 1 selected.
									LayersManager.layers.add(selected + 1, LayersManager.layers.remove(selected));
									LayersManager.selected++;
									LayersManager.redraw();
									mHandler.sendEmptyMessage(4);
									// The action captures the index from before the move. Its redo
									// and undo are correct only when the list is in the state it
									// had right after or before this move.
									ActionManager.add(new Action() {

										@Override
										public void redo() {
											LayersManager.layers.add(selected + 1, LayersManager.layers.remove(selected));
											LayersManager.selected++;
											LayersManager.redraw();
										}

										@Override
										public void undo() {
											// Reverses the swap: the layer at selected+1 goes back
											// to selected.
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
					// At the top of the list the up arrow shows its disabled image. The click
					// handler checks the bound itself.
					upButton.setBackgroundResource((i == size - 1) ? (R.drawable.no_up) : (R.drawable.up));

					final Button opsButton = (Button) item.findViewById(R.id.layer_thumb_button_2);
					opsButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if (MainView.touch) {
								mHandler.sendEmptyMessage(3);

								CharSequence[] items = { "DUPLICATE", "MERGE DOWN", "SPLIT", "FLIP HORIZONTAL", "FLIP VERTICAL", "TRANSFORM", "PERSPECTIVE", "DELETE" };
								AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
								builder.setTitle("Layer Options");
								builder.setItems(items, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int item) {
										switch (item) {
										case 0:// DUPLICATE
											MainView.split = false;
											view.transform = false;

											mHandler.sendEmptyMessage(3);
											LayersManager.duplicateSelected();
											mHandler.sendEmptyMessage(4);
											break;
										case 1:// MERGE DOWN
											MainView.touch = true;
											MainView.split = false;
											view.transform = false;

											int selected = LayersManager.selected;
											// Merging needs a layer below, so the bottom layer
											// cannot merge down.
											if (selected > 0) {
												mHandler.sendEmptyMessage(3);
												LayersManager.mergeSelectedDown();
											}
											mHandler.sendEmptyMessage(4);
											break;
										case 2:// SPLIT
											// Splitting is offered only when the selected layer
											// has more than one path.
											if (LayersManager.getNumberOfPaths() > 1) {
												mHandler.sendEmptyMessage(3);
												MainView.split = (MainView.split) ? false : true;
												view.transform = false;
												
												mHandler.sendEmptyMessage(4);
												view.changeMode(2);
												layerBar.setVisibility(View.GONE);
												showLayers = false;
											}
											break;
										case 3:// FLIP HORIZONTAL
											mHandler.sendEmptyMessage(3);
											MainView.split = false;
											view.transform = false;
											
											LayersManager.flipHorizontal();
											mHandler.sendEmptyMessage(4);
											break;
										case 4:// FLIP VERTICAL
											mHandler.sendEmptyMessage(3);
											MainView.split = false;
											view.transform = false;
											
											LayersManager.flipVertical();
											mHandler.sendEmptyMessage(4);
											break;
										case 5:// TRANSFORM
											if (MainView.touch) {
												mHandler.sendEmptyMessage(3);
												
												view.transform = (view.transform) ? false : true;
												layerBar.setVisibility(View.GONE);
												showLayers = false;

												view.changeMode(2);
												MainView.split = false;
												mHandler.sendEmptyMessage(4);
											}
											break;
										case 6:// PERSPECTIVE
											mHandler.sendEmptyMessage(3);
											// Toggles perspective mode: the first use starts the
											// transformer on the selected layer, the second tears
											// it down and returns to layers mode.
											if (MainView.mode != 4) {
												PerceptionTransformer.init(LayersManager.getSelected());
												view.changeMode(4);
												layerBar.setVisibility(View.GONE);
												showLayers = false;
											} else {
												Container.handler.sendEmptyMessage(21);
												PerceptionTransformer.destroy();
												view.changeMode(2);
											}
											MainView.split = false;
											view.transform = false;
											mHandler.sendEmptyMessage(4);
											break;
										case 7:// DELETE
											mHandler.sendEmptyMessage(3);
											
											MainView.split = false;
											view.transform = false;

											// The last remaining layer is never removed; it is
											// cleared instead.
											if (LayersManager.layers.size() > 1) {
												AlertDialog.Builder alert = new AlertDialog.Builder(Main.this);
												alert.setMessage("Are you sure you want to delete this layer?");
												alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														final int selected = LayersManager.selected;
														final Layer deletedLayer = LayersManager.getSelected();
														LayersManager.layers.remove(selected);
														// When the top layer was deleted, selected is
														// clamped to the new last index. Example: three
														// layers with 2 selected leaves two layers with 1
														// selected.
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
																// Undo puts the same Layer object back at its old
																// index and selects it again.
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
							MainView.touch = true;
							MainView.split = false;
							view.transform = false;

							final int selected = LayersManager.selected;
							if (selected > 0) {
								mHandler.sendEmptyMessage(3);
								// Mirror of the up move. [A,B,C] with 2 selected becomes [A,C,B]
								// with 1 selected.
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
										// The index comes from the captured value, so raising
										// selected before the swap does not change which layers
										// move.
										LayersManager.selected++;
										LayersManager.layers.add(selected, LayersManager.layers.remove(selected - 1));
										LayersManager.redraw();

									}

								});

								Container.handler.sendEmptyMessage(20);
							}
						}
					});
					
					// At index 0 the down arrow shows its disabled image. The handler also
					// requires selected > 0.
					downButton.setBackgroundResource((i == 0) ? (R.drawable.no_down) : (R.drawable.down));

					final Button newButton = (Button) item.findViewById(R.id.new_layer_button);
					newButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if (MainView.touch) {
								mHandler.sendEmptyMessage(3);
								mHandler.sendEmptyMessage(3);
								MainView.split = false;
								view.transform = false;

								final int selected = LayersManager.selected;
								// Inserts the new layer directly above the selected one and
								// selects it. LayersManager.id is bumped so the next layer gets a
								// fresh id.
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
										// Decrementing the id gives back the id taken by this
										// layer. Ids stay consecutive only if undos happen in
										// reverse order of creation.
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
							if (MainView.touch) {
								mHandler.sendEmptyMessage(3);
								mHandler.sendEmptyMessage(3);
								MainView.split = false;
								view.transform = false;

								final int selected = LayersManager.selected;
								// Inserting at the selected index pushes the current layer up by
								// one. selected is not changed, so it now points at the new layer
								// below the old one.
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
		// Code that posts through Container.handler (for example 20 for the layer bar and 4 for
		// the toolbars) reaches this same handler. It must be set before any of those posts
		// happen.
		Container.handler = mHandler;
		Container.res = res;

		// On recreation the view state is restored first, so resume starts from the saved state.
		if (savedInstanceState == null) {
			view.resume(mHandler);
		} else {
			view.restoreState(savedInstanceState);
			view.resume(mHandler);
		}

		MainView.redraw();
		updateFromPreferences();
	}

}
