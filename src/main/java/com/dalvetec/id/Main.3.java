package com.dalvetec.id;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.drabelio.sketch.Action;
import com.drabelio.sketch.ActionManager;
import com.drabelio.sketch.BrushManager;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.FileManager;
import com.drabelio.sketch.FontManager;
import com.drabelio.sketch.GuideLines;
import com.drabelio.sketch.ImageManager;
import com.drabelio.sketch.LayersManager;
import com.drabelio.sketch.MenuOption;
import com.drabelio.sketch.PaintManager;
import com.drabelio.sketch.Selection;
import com.drabelio.sketch.StrictManager;
import com.drabelio.sketch.Strings;
import com.drabelio.sketch.Stroke;
import com.drabelio.sketch.StrokeManager;
import com.drabelio.sketch.TextManager;
import com.drabelio.sketch.brushes.FatFinger;
import com.drabelio.sketch.brushes.Hand;
import com.drabelio.sketch.brushes.Image;
import com.drabelio.sketch.brushes.LazyFinger;
import com.drabelio.sketch.brushes.Shape;
import com.drabelio.sketch.brushes.Symmetry;
import com.drabelio.sketch.brushes.TangentGuide;
import com.drabelio.sketch.brushes.TouchFilter;
import com.drabelio.sketch.views.MainView;

import custom.utils.Debugger;

import google.analytics.easytracker.TrackedActivity;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * The main drawing activity. It is also registered for accelerometer events while resumed.
 */
public class Main extends TrackedActivity implements SensorEventListener {
	
	private Handler mHandler;
	
	private boolean menuLongPressed;
	private boolean backLongPressed;
	private boolean searchLongPressed;
	
	private SensorManager sensorManager = null;
	
	private EditText textSize;
	
	private void setupTextBar() {
		TextManager.text = "";
		EditText textEdit = (EditText) findViewById(R.id.text_edit);
		textEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void afterTextChanged(Editable s) {
				TextManager.text = s.toString();
				TextManager.refresh();
				MainView.redraw();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		// The listener is attached first so this setText runs through it, setting TextManager.text
		// to "Text" and redrawing. Swapping the order would leave the text as the empty string set
		// above.
		textEdit.setText("Text");
		final TextView textFont = (TextView) findViewById(R.id.text_font_button);
		textFont.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] filelist;
				try {
					AssetManager assets = getAssets();
					filelist = assets.list("");
					// Only .ttf files at the asset root are listed. The list order must match the
					// dialog rows, because both position and which index into fonts.
					final List<String> fonts = new LinkedList<String>();
					for (String f : filelist) {
						if (f.toLowerCase().endsWith(".ttf")) {
							fonts.add(f);
						}
					}
					// The row strings are only placeholders so the adapter has one row per font.
					// getView sets each row's typeface. With no fonts the dialog has no rows.
					String[] items = new String[fonts.size()];
					for (int i = 0; i < items.length; i++) {
						items[i] = "AaBbCc";
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
					builder.setTitle("Fonts");
					ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(Main.this, R.layout.font_menu_item,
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
							MainView.redraw();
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
		textSize.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void afterTextChanged(Editable s) {
				// An empty field, non-digits or a number too large for int all fall back to 12,
				// and so does a negative value. For example "-5" gives 12 and "" gives 12, but "0"
				// is kept as 0.
				int textS = 12;
				try {
					textS = Integer.valueOf(textSize.getText().toString());
				} catch (NumberFormatException e) {
				}
				if (textS < 0) textS = 12;
				TextManager.size = textS;
				TextManager.refresh();
				MainView.redraw();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		// Like the text field, the size goes through the watcher once it is attached. The int cast
		// drops any fraction before it is shown.
		textSize.setText(String.valueOf((int) TextManager.size));
		
		final Button textBold = (Button) findViewById(R.id.text_bold_button);
		textBold.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextManager.bold = !TextManager.bold;
				textBold.setBackgroundResource(TextManager.bold ? R.drawable.bold_on : R.drawable.bold);
				TextManager.refresh();
				MainView.redraw();
			}
		});
		final Button textItalics = (Button) findViewById(R.id.text_italics_button);
		textItalics.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextManager.italic = !TextManager.italic;
				textItalics.setBackgroundResource(TextManager.italic ? R.drawable.italics_on : R.drawable.italics);
				TextManager.refresh();
				MainView.redraw();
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
				MainView.redraw();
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
				MainView.redraw();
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
				MainView.redraw();
			}
		});
	}
	
	/**
	 * Saves the current brush settings under its type. The previous brush is only restored when
	 * one was recorded and the current brush is not a normal one. Then brush-dependent state is
	 * rebuilt and the view goes back to mode 0.
	 */
	protected void resetBrush() {
		BrushManager.saveBrushSettings(BrushManager.type);
		if (BrushManager.prevBrush != null && !BrushManager.normalBrush(BrushManager.brush.type)) {
			BrushManager.type = BrushManager.prevBrush().type;
			PaintManager.create();
			BrushManager.create();
			MainView.redraw();
			Symmetry.init();
			Selection.clear();
			ImageManager.set();
			TextManager.set();
			if (MainView.mode != 0) {
				view.changeMode(0);
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		view.resume(mHandler);
		// The listener registered here is removed in onStop. Both calls are skipped while
		// sensorManager is null.
		if(sensorManager!=null)sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		MainView.redraw();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The flag is cleared before saving, so a save that throws is not retried on the next
		// pause. The project is only written when there is at least one path. The thumbnail is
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
			}
			LayersManager.saveLastThumb();
		}
		view.pause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if(sensorManager!=null)sensorManager.unregisterListener(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Static references held by Container and LayersManager are dropped so they do not outlive
		// this activity. The view is destroyed before its field is nulled.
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
		view.restoreState(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		view.saveState(outState);
	}
	
	/**
	 * When this is set before a picker is launched, the picked image replaces this stroke's image
	 * and an undo action is added, instead of switching to the image brush. It is cleared after
	 * use.
	 */
	public static Stroke changePictureStroke = null;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 0 reloads preferences. Requests 11 and 12 read the image path from the FILE_PATH
		// preference. Request 10 resolves a picked content Uri.
		switch (requestCode) {
			case 0:
				updateFromPreferences();
				break;
			case 11://intentional fall through
			case 12:
				// A cancelled result returns early, so changePictureStroke stays set for the next
				// result.
				if (resultCode == RESULT_CANCELED) return;
				String f = prefs.getString("FILE_PATH", null);
				if (f != null) {
					Debugger.print("f = " + f);
					ImageManager.contentResolver = getContentResolver();
					if (changePictureStroke != null) {
						String lastImage = changePictureStroke.attributes.image;
						changePictureStroke.attributes.image = f;
						LayersManager.redrawAndShowDialog();
						ActionManager.add(new Action() {
							@Override
							public void undo() {
								changePictureStroke.attributes.image = lastImage;
								LayersManager.redrawAndShowDialog();
							}
							
							@Override
							public void redo() {
								changePictureStroke.attributes.image = f;
								LayersManager.redrawAndShowDialog();
							}
						});
						changePictureStroke = null;
					} else {
						// The brush is only remembered while it is a normal brush. resetBrush then
						// goes back to the last normal brush, not to an earlier image brush.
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
						// Symmetry.init runs first. The cast expects Symmetry.brush to be an Image
						// at this point, or it throws.
						ImageManager.init(f, (Image) Symmetry.brush);
						view.loadBitmap();
					}
				}
				break;
			case 10:
				if (resultCode == RESULT_CANCELED) return;
				Uri targetUri = data.getData();
				ContentResolver contentResolver = getContentResolver();
				ImageManager.contentResolver = contentResolver;
				// In this branch the brush may be null, so it is checked before normalBrush is
				// called.
				if (BrushManager.brush != null) {
					if(BrushManager.normalBrush(BrushManager.brush.type)){
						BrushManager.prevBrush = BrushManager.brush;
					}
				}
				final String imageLocation = getPath(targetUri);
				if (changePictureStroke != null) {
					final String lastImage = changePictureStroke.attributes.image;
					changePictureStroke.attributes.image = imageLocation;
					LayersManager.redrawAndShowDialog();
					ActionManager.add(new Action() {
						@Override
						public void undo() {
							changePictureStroke.attributes.image = lastImage;
							LayersManager.redrawAndShowDialog();
						}
						
						@Override
						public void redo() {
							changePictureStroke.attributes.image = imageLocation;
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
	
	/**
	 * Replaces the popup's contents with one button per option, in list order.
	 */
	protected void addOptionsToPopup(LinearLayout linear, List<MenuOption> options) {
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
		MainView.doubleTapZoom = prefs.getBoolean("PREF_DOUBLE_TAP_ZOOM", false);
		Hand.allowRotate = prefs.getBoolean("PREF_HAND_ROTATE", false);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// The default follows the current display shape. For example 1080x1920 gives 1 (portrait)
		// and 1920x1080 gives 2 (landscape).
		int defaultOrientation = width > height ? 2 : 1;
		
		// 0 = unspecified, 1 = portrait, 2 = landscape
		switch (prefs.getInt("PREF_ORIENTATION", defaultOrientation)) {
			case 2:
				// The orientation is only requested when it differs, since a change can cause a
				// configuration change.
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
		Shape.snapRotate = prefs.getBoolean("PREF_SNAPE_ROTATE", true);
		
		int size = 600;
		// 600 is used when PREF_SIZE was never stored.
		LayersManager.size = prefs.getInt("PREF_SIZE", size);
		
		Debugger.print("size = " + size);
		
		// The option, top and left bars are hidden after every preference reload.
		options.setVisibility(View.GONE);
		topBar.setVisibility(View.GONE);
		leftBar.setVisibility(View.GONE);
	}
	
	/**
	 * Returns the MediaStore DATA column for the Uri. When the query gives no cursor, it falls
	 * back to the Uri's own path.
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
		boolean result = false;
		// Every key-down sends message 4, including keys that are passed on to super.
		Container.handler.sendEmptyMessage(4);
		switch(keyCode){
			// Volume keys are consumed, so they never reach the system volume handling.
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				result = true;
				break;
			case KeyEvent.KEYCODE_MENU:
				// startTracking is needed for onKeyLongPress to be delivered for this key. The
				// long-press flag is reset on each new press.
				event.startTracking();
				menuLongPressed = false;
				result = true;
				break;
			case KeyEvent.KEYCODE_SEARCH:
				event.startTracking();
				searchLongPressed = false;
				result = true;
				break;
			// Back is consumed on key-down, so a short press does not finish the activity; only a
			// long press does.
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
				// The dialog is indeterminate and cannot be cancelled. Fitting runs on a separate
				// thread, which also dismisses the dialog when it is done.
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
	
	public static String projectName;
	
	private SharedPreferences prefs;
	private boolean vibrateOn;
	public boolean needsSaving;
	
	//Core views
	private MainView view;
	
	//UI elements
	private RelativeLayout topBar;
	private Button options;
	private LinearLayout leftBar;
	private ProgressDialog pd;
	private int size;
}
