package com.dalvetec.id;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.drabelio.sketch.Camera;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.LayersManager;
import custom.utils.UsefulMethods;

import google.analytics.easytracker.TrackedActivity;
import java.io.IOException;

/**
 * Activity that hosts the canvas setup, image-size, export and painter-export dialogs. All of them
 * read and write the static canvas state in LayersManager and Camera.
 */
public class Main extends TrackedActivity implements SensorEventListener
{
	/**
	 * Chooses which store page is opened when none of the four target packages is installed for
	 * the painter export.
	 */
	public static boolean amazon = false;
	
	private Handler mHandler;
	/**
	 * Export size shared by the seek listeners and the Save/Export handlers. It is the longer side
	 * of the output, in the range 10 to 10000.
	 */
	private int size;

	public void launchNewDialog()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		TableLayout items = (TableLayout) getLayoutInflater().inflate(R.layout.new_project, null);
		
		// With no bounds, the default is twice the Camera image size, so turning the toggle on
		// offers that value.
		if(LayersManager.bounds == null)
		{
			LayersManager.imageW = Camera.image_w * 2;
			LayersManager.imageH = Camera.image_h * 2;
		}
		
		final EditText width = (EditText) items.findViewById(R.id.width_edit);
		final EditText height = (EditText) items.findViewById(R.id.height_edit);
		// The fields are filled here as well as in the listener, because the listener runs only
		// when the toggle's checked state actually changes.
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
		// Checked exactly when the canvas currently has bounds.
		defineSize.setChecked((LayersManager.bounds == null) ? false : true);
		
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				boolean create = defineSize.isChecked();
				// If either field fails to parse, for example the "Infinity" placeholder, the
				// value not yet parsed stays 100. A width that parsed is kept even when the height
				// fails.
				int w = 100, h = 100;
				try
				{
					w = Integer.valueOf(width.getText().toString());
					h = Integer.valueOf(height.getText().toString());
				}
				catch(NumberFormatException e)
				{
					
				}
				// Both sides are clamped to 1..10000.
				if(w < 1) w = 1;
				if(h < 1) h = 1;
				if(w > 10000) w = 10000;
				if(h > 10000) h = 10000;
				
				if(create)
				{
					LayersManager.imageW = w;
					LayersManager.imageH = h;
					// The bounds are centered on the screen. An odd size loses a pixel to integer
					// halving. With screen 1080x1920 and an 801x600 image, cx=540 and iw=400,
					// which gives Rect(140,660,940,1260), 800 wide.
					int cx = Camera.screen_w/2;
					int cy = Camera.screen_h/2;
					int iw = LayersManager.imageW/2;
					int ih = LayersManager.imageH/2;
					LayersManager.bounds = new Rect(cx - iw, cy - ih, cx + iw, cy + ih);
				}
				else
				{
					// A null bounds means an unbounded canvas.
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
	
	public void launchImageSizeDialog()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		TableLayout items = (TableLayout) getLayoutInflater().inflate(R.layout.image_size, null);
		
		// This runs only for an unbounded canvas, and before imageW/imageH are read into the
		// fields or by the toggle listener.
		if(LayersManager.bounds == null)
		{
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
		showGrid.setChecked(LayersManager.grid);
		final EditText cellWidth = (EditText) items.findViewById(R.id.grid_width_edit);
		cellWidth.setText(""+LayersManager.cellWidth);
		final EditText cellHeight = (EditText) items.findViewById(R.id.grid_height_edit);
		cellHeight.setText(""+LayersManager.cellHeight);
		
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				boolean create = defineSize.isChecked();
				// This follows the same parse and clamp rules as the new-project dialog.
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
				
				LayersManager.grid = showGrid.isChecked();
				
				// Cell sizes that fail to parse become 100. Negative values are reset to 100,
				// while zero is kept as is.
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
				LayersManager.cellWidth = cellW;
				LayersManager.cellHeight = cellH;
				
				boolean grid = LayersManager.grid;
				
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
		
		if(LayersManager.bounds != null)
			size = Math.max(LayersManager.imageW, LayersManager.imageH);
		else
			size = Math.max(Camera.image_w, Camera.image_h);
		final TextView sizeSeekVal = (TextView) items.findViewById(R.id.size_seek_value);
		SeekBar sizeSeek = (SeekBar) items.findViewById(R.id.size_seek);
		// The progress range 0..9990 plus the offset of 10 gives sizes 10..10000.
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
				// The label shows the chosen size on the longer side and the adjusted value on the
				// other side. On a tie the size goes on the height.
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
		// The seek bar clamps the progress, and the listener then rewrites size from it. For
		// example, size 20000 becomes progress 9990, which gives size 10000. The label is filled
		// by the listener only when the progress changes.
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
				// The spinner position is stored directly as the image type. Position 0 shows the
				// size and background rows, position 3 shows only the background row, and every
				// other position hides all three.
				StitchingService.imageType = arg2;
				// Only a name still starting with "Untitled" is regenerated with the new suffix,
				// so a typed name survives a change of type.
				if(nameEdit.getText().toString().startsWith("Untitled"))
					nameEdit.setText(getNewImageName(StitchingService.getSuffix(),false));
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
				// Every setting is stored in statics before the service or task is started.
				Container.handler = mHandler;
				StitchingService.progressContext = Main.this;
				StitchingService.saveName = StitchingService.setName(name);
				StitchingService.keepBack = backToggle.isChecked();
				StitchingService.size = size;
				// Type 3 is built by CreatePSDTask in this process. Every other type goes through
				// StitchingService.
				if(StitchingService.imageType == 3)
				{
					new CreatePSDTask().execute();
				}
				else
					startService(new Intent(Main.this, StitchingService.class));
				mHandler.sendEmptyMessage(100);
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

	private void launchPainterDialog()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		TableLayout items = (TableLayout) getLayoutInflater().inflate(R.layout.export_painter, null);
		
		final ToggleButton layersToggle = (ToggleButton) items.findViewById(R.id.layers_toggle);
		
		if(LayersManager.bounds != null)
			size = Math.max(LayersManager.imageW, LayersManager.imageH);
		else
			size = Math.max(Camera.image_w, Camera.image_h);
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
				// The export dialog is closed first. The progress dialog cannot be cancelled, so
				// it stays up until the background export dismisses it.
				dialog.dismiss();
				final ProgressDialog pdialog = new ProgressDialog(Main.this);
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
							// The export runs on the worker thread started below and reports its
							// progress through pdialog.
							LayersManager.exportToPainterHD(pdialog, size, layersToggle.isChecked());
							pdialog.dismiss();
							// start their app
							PackageManager pm = getPackageManager();
							ActivityInfo af = null;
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
											// This is reached only when none of the four packages
											// resolves. In that case af stays null, so none of the
											// launch blocks start anything.
											if (amazon)
											{
												Intent goToAppstore = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.dalvetec.painterfull"));
												// This intent is started with a new-task flag. The
												// other store intent is not.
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
						// This also runs after an IOException, so the progress dialog is always
						// closed.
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
}
