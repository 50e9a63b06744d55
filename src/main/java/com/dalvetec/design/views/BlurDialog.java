/*
 * Dialog for editing the blur type and radius of one of two PaintManager slots: index 0 uses
 * blurType and blurRadius, and any other index uses blurType2 and blurRadius2. Each spinner or
 * seek bar change writes straight to PaintManager, rebuilds the paint with PaintManager.create,
 * and redraws a preview by drawing a fixed closed curve with StyleManager.style. On dismiss it
 * saves the brush settings, refreshes the managers that match the brush type, restyles any
 * selection, and then calls the caller's listener. The preview view and activity are held in
 * static fields, so only the most recently opened dialog has a live preview.
 */
package com.dalvetec.design.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvetec.design.BrushManager;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.PaintManager;
import com.dalvetec.design.PathTracer;
import com.dalvetec.design.Selection;
import com.dalvetec.design.StrictManager;
import com.dalvetec.design.StrokeManager;
import com.dalvetec.design.StyleManager;
import com.dalvetec.design.TextManager;
import com.dalvetec.design.brushes.Symmetry;
import com.dalvetec.id.R;

import custom.utils.UsefulMethods;

public class BlurDialog {
	private static ImageView imageView;
	private static Activity activity;
	static int blurType;
	static float blurRadius;
	
	public static void show(Activity parent, final int index, final DialogInterface.OnDismissListener listener){
		
		activity = parent;
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		final RelativeLayout items = (RelativeLayout) parent.getLayoutInflater().inflate(R.layout.blur, null);
		imageView = (ImageView) items.findViewById(R.id.paint_imageview);
		// These keep the slot's values as they stood when the dialog opened.
		blurType = index==0?PaintManager.blurType:PaintManager.blurType2;
		blurRadius = index==0?PaintManager.blurRadius:PaintManager.blurRadius2;
	
		Spinner blurSpinner = (Spinner) items.findViewById(R.id.blur_spinner);
		ArrayAdapter<CharSequence> blurAdapter = ArrayAdapter.createFromResource(parent, R.array.blur_array, android.R.layout.simple_spinner_item);
		blurAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		blurSpinner.setAdapter(blurAdapter);
		blurSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// arg2 is the spinner position and is stored directly as the blur type, so the
				// order of blur_array must match the type codes.
				if(index==0)
					PaintManager.blurType = arg2;
				else
					PaintManager.blurType2 = arg2;
				
				PaintManager.create();
				refresh(items);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0){}
			
		});
		// The selection is set after the listener is attached, so any selection callback it causes
		// writes the current type back and refreshes the preview.
		blurSpinner.setSelection(index==0?PaintManager.blurType:PaintManager.blurType2);
		
		final TextView blurVal = (TextView) items.findViewById(R.id.blur_radius_value);
		blurVal.setText("" + (index==0?PaintManager.blurRadius:PaintManager.blurRadius2));
		final SeekBar blurSeek = (SeekBar) items.findViewById(R.id.seek_blur_radius);
		// Progress 0–99 maps to radius 1–100 through +1, so the radius never reaches 0.
		blurSeek.setMax(99);
		
		blurSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
				if(index==0)
					PaintManager.blurRadius = progress+1;
				else
					PaintManager.blurRadius2 = progress+1;
				
				PaintManager.create();
				blurVal.setText("" + (progress+1));
				refresh(items);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// This is the inverse mapping, and the float radius is truncated: a radius of 12.0 gives
		// progress 11.
		blurSeek.setProgress((int) (index==0?PaintManager.blurRadius:PaintManager.blurRadius2)-1);
		
		// refresh returns early while the image view still has zero size, so this first preview is
		// drawn only if layout has already run.
		PaintManager.create();
		refresh(items);
		
		builder.setView(items);
		
		builder.setCancelable(true);
		
		builder.setNegativeButton("Close", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int whichButton){
				dialog.dismiss();
			}
		});

		
		AlertDialog alert = builder.create();
		
		alert.setOnDismissListener(new DialogInterface.OnDismissListener(){

			@Override
			public void onDismiss(DialogInterface dialog) {
				PaintManager.create();
				
				BrushManager.saveBrushSettings(BrushManager.type);
				// Brush types 1 and 11 refresh the strict, stroke and text managers; all other
				// types rebuild the brush and symmetry.
				if(BrushManager.brush.type == 1 || BrushManager.brush.type == 11){
					StrictManager.refresh();
					StrokeManager.refresh();
					TextManager.refresh();
				}else{
					BrushManager.create();
					Symmetry.init();
				}
				
				// A non-empty selection takes the current style, and then the layers are redrawn.
				if(!Selection.isEmpty()){
					Selection.changeStyle(StyleManager.style);
					LayersManager.redrawAndShowDialog();
				}
				// The listener is called without a null check, so callers must pass one.
				listener.onDismiss(dialog);
			}
			
		});
		
		alert.show();
	}
	
	public static void refresh(View view){
		if(imageView!=null){
		int iw = imageView.getWidth();
		int ih = imageView.getHeight();
		
		if(iw==0 || ih==0)
			return;
		
		// The preview bitmap is 300px wide. Its height comes from getAdjustedValue using the
		// view's width and height.
		int w = 300;
		int h = UsefulMethods.getAdjustedValue(iw, w, ih);
		Bitmap image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		
		canvas.drawColor(LayersManager.background);
		
		PathTracer temp = getPath(w, h);
		
		// 150 is half the 300px width. getPath builds its curve around (0,0), so this moves the
		// origin to the bitmap's centre.
		canvas.translate(150,h/2);
		StyleManager.style.drawPath(canvas, temp);
		imageView.setImageBitmap(image);
		}
	}
	
	/**
	 * Builds a closed loop of four quadratic segments spanning x from -0.4w to 0.4w. For w=300
	 * that is -120 to 120, which fits inside the bitmap after the translation.
	 */
	private static PathTracer getPath(int w, int h){
		PathTracer temp = new PathTracer();
		temp.moveTo(-.40f*w, 0);
		
		temp.quadTo(-.20f*w, -.40f*h, 0, -.1f*h);
		temp.quadTo(.20f*w, .20f*h, .40f*w, 0);		
		
		temp.quadTo(.20f*w, .40f*h, 0, .1f*h);
		temp.quadTo(-.20f*w, -.20f*h, -.40f*w, 0);
		
		temp.close();
		
		return temp;
	}
	
	/**
	 * Although this is an instance method, it clears the static image view, after which refresh
	 * does nothing.
	 */
	public void destroy(){
		imageView = null;
	}
}
