/*
 * Shows a dialog that mirrors and rotates a PathTracer shape, with a 200-pixel live preview. The
 * flip and angle settings live in static fields, so a new dialog opens with the previous settings.
 * Each control change runs refresh, which transforms a copy for the preview. Dismissing the dialog
 * transforms the real path through apply. For brush type 15, or type 12 with Roller.morph, it then
 * runs PathManager.prepareWarp on a background thread behind a progress dialog.
 */
package com.dalvetec.design.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalvetec.design.BrushManager;
import com.dalvetec.design.PathManager;
import com.dalvetec.design.PathTracer;
import com.dalvetec.design.brushes.Roller;
import com.dalvetec.design.brushes.Symmetry;
import com.dalvetec.id.R;

public class ShapeEditDialog {
	
	protected static boolean flipH;
	protected static boolean flipV;
	protected static int angle;
	static PathTracer path;
	private static ImageView shapeView;

	
	public static void show(final Activity a, final PathTracer p){
		path = p;
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		LayoutInflater inflater = a.getLayoutInflater();
		RelativeLayout items = (RelativeLayout) inflater.inflate(R.layout.shape_edit_dialog,
				null);
		
		builder.setView(items);
		builder.setCancelable(true);

		builder.setNegativeButton("Close",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		builder.setCancelable(true);
		
		// Must be looked up before the toggles and seek bar are set below. Setting them fires
		// their listeners, which call refresh and draw into this view.
		shapeView = (ImageView) items.findViewById(R.id.shape_view);
		
		ToggleButton flipHToggle = (ToggleButton) items.findViewById(R.id.fliph_toggle);
		flipHToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				flipH= arg1;
				refresh();
			}
		});
		flipHToggle.setChecked(flipH);
		
		ToggleButton flipVToggle = (ToggleButton) items.findViewById(R.id.flipv_toggle);
		flipVToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				flipV = arg1;
				refresh();
			}
		});
		flipVToggle.setChecked(flipV);
		
		final TextView angleVal = (TextView) items.findViewById(R.id.angle_value);
		angleVal.setText(angle + "");
		
		SeekBar angleSeek = (SeekBar) items.findViewById(R.id.angle_seek);
		// Angle range is 0 to 359 degrees.
		angleSeek.setMax(359);
		angleSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1,
					boolean arg2) {
				angle = arg1;
				angleVal.setText(angle+"");
				refresh();
			}

			public void onStartTrackingTouch(SeekBar arg0) {}
			public void onStopTrackingTouch(SeekBar arg0) {}
			
		});
		angleSeek.setProgress(angle);
		
		refresh();
		
		final AlertDialog alert = builder.create();
		alert.setOnDismissListener(new DialogInterface.OnDismissListener(){

			@Override
			public void onDismiss(DialogInterface arg0) {
				// Runs on any dismissal, whether by Close or by cancel, so the edit is committed
				// to the real path.
				apply(path);
				
				if(BrushManager.brush.type == 15 ||
						(BrushManager.brush.type == 12
						&& Roller.morph)){
					
					final ProgressDialog progressBar2 = new ProgressDialog(a);
					progressBar2.setCancelable(false);
					progressBar2.setMessage("Preparing...");
					progressBar2.setIndeterminate(true);
					progressBar2.show();
					
					Runnable runner = new Runnable(){
						public void run() {
							int segments = 5;
							
							PathManager.prepareWarp(path, segments);
							progressBar2.dismiss();
						}
					};
					
					Thread thread = new Thread(runner);
					thread.start();
				}
			}
			
		});
		alert.show();
	}
	
	private static void refresh(){
		// Transforms a copy so the preview leaves path untouched. apply still rebuilds the brush
		// and symmetry on every change.
		final PathTracer temp = new PathTracer();
		temp.set(path);
		apply(temp);
		
		RectF rect = new RectF();
		temp.computeBounds(rect, false);
		// Fits the larger side to 180 pixels and shifts by 100, the middle of the 200 x 200
		// bitmap. A shape centred on the origin therefore lands centred with a 10-pixel margin;
		// for example, bounds 60 wide give scale 3.
		float scale = 180f / Math.max(rect.width(), rect.height());
		Matrix m = new Matrix();
		m.setScale(scale, scale);
		m.postTranslate(100, 100);

		temp.transform(m);
		
		int w = 200;
		int h = 200;
		
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		canvas.drawPath(temp, new Paint(Paint.ANTI_ALIAS_FLAG));
		shapeView.setImageBitmap(bitmap);
	}
	
	static void apply(PathTracer temp){
		Matrix matrix = new Matrix();
		// Mirrors first, then rotates about the origin by angle degrees, changing the given path
		// in place, and afterwards rebuilds the brush and symmetry.
		matrix.setScale((flipH) ? -1 : 1, (flipV) ? -1 : 1);
		matrix.postRotate(angle);
		temp.transform(matrix);
		
		BrushManager.create();
		Symmetry.init();
	}
}
