package com.dalvetec.id;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.drabelio.sketch.Camera;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.FileManager;
import com.drabelio.sketch.LayersManager;
import com.drabelio.sketch.PaintManager;
import com.drabelio.sketch.PaintTracer;
import com.drabelio.sketch.Style;
import com.drabelio.sketch.brushes.FatFinger;
import com.drabelio.sketch.brushes.PaintBucket;
import com.drabelio.sketch.views.ArcMenu;
import com.drabelio.sketch.views.ColorsDialog;
import com.drabelio.sketch.views.InspireDialog;
import com.drabelio.sketch.views.MainView;

import custom.utils.Debugger;
import custom.utils.Line;
import custom.utils.Point;

import google.analytics.easytracker.TrackedActivity;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

/**
 * Drawing activity that handles hardware keys, feeds accelerometer tilt to FatFinger, and hosts
 * the save, export, upload and fill dialogs.
 */
public class Main extends TrackedActivity implements SensorEventListener {
	
	public static String fileName;

	public static boolean lock = false;
	public static boolean amazon = false;
	
	private ProgressDialog pd = null;

	private boolean backLongPressed = false;
	private boolean menuLongPressed = false;

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			// After a long press the flag is set, so the matching key-up only resets it and does
			// not open the menu.
			if (!menuLongPressed) {
				if (MainView.touch) {
					Container.handler.sendEmptyMessage(50);
				}
			} else {
				menuLongPressed = false;
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			// The selected layer stays within 0 to size-1. Returning true keeps the system volume
			// unchanged.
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
			// The search key is consumed and does nothing.
			return true;

		case KeyEvent.KEYCODE_BACK:
			// Back closes things in order: first the layer bar, then the arc menu, and only then
			// the exit dialog.
			if (!backLongPressed) {
				if (layerBar.getVisibility() == View.VISIBLE) {
					layerBar.setVisibility(View.GONE);
				} else {
					if (ArcMenu.show) {
						ArcMenu.show = false;
					} else {
						final CharSequence[] items = { "Return to Project Manager", "Save and Exit", "Exit" };

						AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
						builder.setTitle("Options");
						builder.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								switch (item) {
								case 0:

									final ProgressDialog progressBar2 = new ProgressDialog(Main.this);
									// Not cancelable, so the dialog stays up until the background
									// save dismisses it.
									progressBar2.setCancelable(false);
									progressBar2.setMessage("Saving Project...");
									progressBar2.setIndeterminate(true);
									progressBar2.show();
									Runnable runner2 = new Runnable() {

										@Override
										public void run() {

											if (projectName != null) {

												try {
													// Only a canvas with at least one path is written,
													// and needsSaving is cleared only after a save
													// without an IOException. The last thumbnail is
													// saved even when nothing was written.
													if (LayersManager.getNumberOfAllPaths() > 0) {
														LayersManager.saveProject(projectName, false);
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
											// RESULT_OK. Otherwise a new ProjectManager starts
											// with NEW_TASK and CLEAR_TASK, which replaces the
											// current task.
											if (fromProjectManager) {
												setResult(RESULT_OK);
												mHandler.sendEmptyMessage(0);
											} else {
												Intent i = new Intent(Main.this, ProjectManager.class);
												i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
												startActivity(i);
											}

										}
									};
									Thread thread2 = new Thread(runner2);
									thread2.start();

									break;
								case 1:

									final ProgressDialog progressBar = new ProgressDialog(Main.this);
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
														LayersManager.saveProject(projectName, false);
														limitRecoveries();
														needsSaving = false;

														String name = "preview_" + projectName;
													}
												} catch (IOException e) {
													e.printStackTrace();
												}
												LayersManager.saveLastThumb();
											}

											// The result is set only when launched from the
											// project manager; either way handler message 0
											// follows once saving is done.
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
									// Exit discards changes: nothing is saved and needsSaving is
									// cleared.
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

		// Other keys trigger a redraw and are passed on unchanged.
		default:
			MainView.redraw();
			return super.onKeyUp(keyCode, event);
		}

		return true;
	}

	private ProgressDialog progressBar;
	private Handler mHandler;

	private int size;
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {		
	}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			float aX = sensorEvent.values[0];
			float aY = sensorEvent.values[1];

			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight();

			Line line = null;

			// The accelerometer X and Y are swapped and negated when the display is wider than it
			// is tall, so FatFinger.ang stays in screen coordinates in both orientations.
			if (width < height) // height portrait
			{
				line = new Line(0, 0, aX, -aY);
			} else // width portrait
			{
				line = new Line(0, 0, -aY, -aX);
			}

			FatFinger.ang = line.getAngle();
		}

	}

	protected boolean showLayers = false;
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Any non-null object works here, so a configuration change can be told apart from a fresh
		// start.
		return 1;
	}

	public boolean needsSaving = false;

	private boolean fromProjectManager;

	public static String projectName;

	private LinearLayout layerBar;

	private Button options;

	private void options() {
		// Handler message 3 is sent before the dialog is built.
		mHandler.sendEmptyMessage(3);
		final CharSequence[] items = { "SAVE PROJECT", "EXPORT", "EXPORT TO PAINTER", "UPLOAD TO ONLINE GALLERY", "HELP", "SETTINGS", "EXIT" };

		AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
		builder.setTitle("Save Options");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0: {

					final ProgressDialog progressBar = new ProgressDialog(Main.this);
					progressBar.setCancelable(false);
					progressBar.setMessage("Saving Project...");
					progressBar.setIndeterminate(true);
					progressBar.show();
					Runnable runner = new Runnable() {

						@Override
						public void run() {
							try {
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
					// When lock is set, the free export dialog is shown instead of the full one.
					if (Main.lock) {
						launchFreeExportDialog(projectName);
					} else {
						Main.this.launchExportDialog(projectName);
					}
					break;
				case 2: {
					boolean installed = false;

					PackageManager pm = Main.this.getPackageManager();

					// Look for an installed Painter edition, otherwise send the user to the store
					ComponentName cname = new ComponentName("com.dalvetec.painternote", "com.dalvetec.painternote.Main");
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
									// The amazon flag chooses which store to open; that branch
									// also adds NEW_TASK.
									if (Main.amazon) {
										Intent goToAppstore = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.dalvetec.painterfull"));
										goToAppstore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										Main.this.startActivity(goToAppstore);
									} else {
										Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dalvetec.painterfree"));
										Main.this.startActivity(i);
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

					// The export runs only when an edition was found, and an IOException during
					// export stops the launch.
					if (installed) {
						try {

							LayersManager.exportToPainter(Main.this);

							Intent newIntent = new Intent(Intent.ACTION_MAIN, null);

							if (aInfo != null) {
								newIntent.putExtra("test", 1);
								newIntent.setComponent(cname);
								Main.this.startActivity(newIntent);
							}

						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}

					break;
				}
				case 3:
					Bitmap myImage;
					if (LayersManager.bounds != null) {
						myImage = LayersManager.getImagePreview();
						// The preview is taken first because the image and canvas are then
						// replaced by a blank ARGB_8888 bitmap of Camera.image_w by
						// Camera.image_h, which the redraw at the end of this case paints again.
						LayersManager.image = Bitmap.createBitmap(Camera.image_w, Camera.image_h, Bitmap.Config.ARGB_8888);
						LayersManager.mCanvas = new Canvas(LayersManager.image);
					} else {
						LayersManager.draw(true);
						myImage = LayersManager.image;
					}
					String fileName = "upload";
					String fileType = ".jpg";

					Bitmap.CompressFormat compressor = Bitmap.CompressFormat.JPEG;

					ByteArrayOutputStream bytes = new ByteArrayOutputStream();

					// JPEG at quality 100, stored as upload.jpg under the Extra folder; the
					// returned path feeds the share intent.
					myImage.compress(compressor, 100, bytes);

					String filePath = com.drabelio.sketch.FileManager.save("Extra", fileName + fileType, bytes.toByteArray());

					PackageManager pm1 = Main.this.getPackageManager();

					ComponentName cname1 = new ComponentName("com.dalvetec.inspirestream", "com.dalvetec.inspirestream.Upload");

					ActivityInfo aInfo1 = null;
					Intent newIntent;
					// The paid upload app is tried first, then the free one. If both are missing,
					// InspireDialog is shown instead.
					try {
						aInfo1 = pm1.getActivityInfo(cname1, 0);

					} catch (PackageManager.NameNotFoundException e1) {

						cname1 = new ComponentName("com.dalvetec.inspirestreamfree", "com.dalvetec.inspirestreamfree.Upload");

						try {
							aInfo1 = pm1.getActivityInfo(cname1, 0);
						} catch (android.content.pm.PackageManager.NameNotFoundException e2) {
							InspireDialog.show(Main.this, 2);
						}

						// When only the free upload app is found, the intent is sent here and the
						// case ends, skipping the redraw below.
						newIntent = new Intent(Intent.ACTION_SEND, null);

						if (aInfo1 != null) {

							newIntent.setType("image/jpeg");

							File file = new File(filePath);

							Uri uri = Uri.fromFile(file);

							newIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);

							newIntent.setComponent(cname1);

							newIntent.putExtra(Intent.EXTRA_TEXT, "Infinite Painter");

							// 0x00008000 is the value of Intent.FLAG_ACTIVITY_CLEAR_TASK.
							newIntent.setFlags(0x00008000);
							Main.this.startActivity(newIntent);
							break;

						}
					}

					// Reached when the first upload app was found, or when neither was found; in
					// the second case aInfo1 is null and nothing is sent.
					newIntent = new Intent(Intent.ACTION_SEND, null);

					if (aInfo1 != null) {

						newIntent.setType("image/jpeg");

						File file = new File(filePath);

						Uri uri = Uri.fromFile(file);

						newIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);

						newIntent.setComponent(cname1);

						newIntent.putExtra(Intent.EXTRA_TEXT, "Infinite Painter");

						newIntent.setFlags(0x00008000);
						Main.this.startActivity(newIntent);

					}

					LayersManager.redraw();
					break;
				case 4:
					Intent help = new Intent(Main.this, HelpCenter.class);
					Main.this.startActivity(help);
					break;
				case 5:
					// Settings
					Intent settings = new Intent(Main.this, Preferences.class);
					Main.this.startActivityForResult(settings, 0);

					break;
				case 6:
					final CharSequence[] items = { "Return to Project Manager", "Save and Exit", "Exit" };

					AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
					builder.setTitle("Options");
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							switch (item) {
							case 0:

								final ProgressDialog progressBar2 = new ProgressDialog(Main.this);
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
													LayersManager.saveProject(projectName, false);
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
											Intent i = new Intent(Main.this, ProjectManager.class);
											i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
											startActivity(i);
										}

									}
								};
								Thread thread2 = new Thread(runner2);
								thread2.start();

								break;
							case 1:

								final ProgressDialog progressBar = new ProgressDialog(Main.this);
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
													LayersManager.saveProject(projectName, false);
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
		// getFiles2 returns them in.
		String[] files1 = FileManager.getFiles2(FileManager.DESIGN_PROJECTS + File.separator + projectName, false);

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

	public void launchFillDialog() {
		AlertDialog.Builder fillDialog = new AlertDialog.Builder(Main.this);
		TableLayout items = (TableLayout) Main.this.getLayoutInflater().inflate(R.layout.fill, null);

		// The fill starts from the current paint color with alpha forced to 255, so 0x80FF0000
		// becomes 0xFFFF0000.
		PaintBucket.fillColor = Color.argb(255, Color.red(PaintManager.color), Color.green(PaintManager.color), Color.blue(PaintManager.color));

		final Button colorButton = (Button) items.findViewById(R.id.color_btn);
		colorButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ColorsDialog.show(Main.this, 4, new ColorsDialog.OnColorsChangeListener() {

					@Override
					public void opacityChanged(int progress) {

					}

					@Override
					public void colorChanged(int color) {
						PaintBucket.fillColor = color;
					}

					@Override
					public void onDismiss() {
						MainView.redraw();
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
						// The fill dialog has no opacity control, so opacity calls are ignored and
						// alpha is reported as 0.
						return 0;
					}

				});
			}
		});

		colorButton.setBackgroundColor(PaintBucket.fillColor);

		final TextView seekVal = (TextView) items.findViewById(R.id.tolerance_value);

		SeekBar seek = (SeekBar) items.findViewById(R.id.tolerance_seek);

		// Tolerance ranges from 0 to 255.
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

		// This is set after the listener is attached, so a changed value also updates the label.
		seek.setProgress(PaintBucket.tolerance);

		fillDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				final ProgressDialog pd = new ProgressDialog(Main.this);
				pd.setMessage("Filling area with paint...");
				pd.show();

				// Empty; FloodFillThread receives it together with the progress dialog.
				Runnable runner = new Runnable() {

					@Override
					public void run() {
					}
				};

				// The start point and target color are read from PaintBucket at the moment OK is
				// pressed. The fill then runs on its own thread over LayersManager.image.
				Point pt = PaintBucket.getPoint();
				int targetColor = PaintBucket.color;
				int newColor = PaintBucket.fillColor;

				PaintTracer paint = new PaintTracer(1);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(PaintBucket.fillColor);
				Style style = new Style(paint);
				PaintBucket.style.set(style);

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

}
