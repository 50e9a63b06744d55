/*
 * Shows a dialog of sliders that edit one of two sets of emboss settings kept as static fields in
 * PaintManager; index 0 picks the first set and any other index picks the second. Each slider
 * change writes its value into PaintManager, calls PaintManager.create() and then refresh(), which
 * draws a closed curved sample path with the current style into the dialog's ImageView. The
 * ImageView is held in a static field so that refresh() can reach it from the listeners. On
 * dismissal the paint is rebuilt again, brush settings are saved, brush or stroke state is
 * refreshed depending on the brush type, any selection takes the current style, and then the
 * caller's listener runs.
 */
package com.dalvetec.design.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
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

public class EmbossDialog 
{	
	static float[] embossDirection = new float[] {0,0,0};
	static float embossAmbient, embossSpecular, embossBlurRadius;
	Context context;
	
	public static void show(final Activity activity, final int index, final DialogInterface.OnDismissListener listener)
	{
		activity.getBaseContext();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	
		RelativeLayout items = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.emboss, null);
		
		imageView = (ImageView)items.findViewById(R.id.paint_imageview);
		
		// These fields take the chosen set's values when the dialog opens. For the direction this
		// is the same array object, so slider writes show up here too; the three floats are
		// snapshots that later slider changes do not update.
		embossDirection = index==0?PaintManager.embossDirection:PaintManager.embossDirection2;
		embossAmbient = index==0?PaintManager.embossAmbient:PaintManager.embossAmbient2;
		embossSpecular = index==0?PaintManager.embossSpecular:PaintManager.embossSpecular2;
		embossBlurRadius = index==0?PaintManager.embossBlurRadius:PaintManager.embossBlurRadius2;
		
		final TextView emDirVal = (TextView)items.findViewById(R.id.emboss_direction_value);
		float[] dir = index==0?PaintManager.embossDirection:PaintManager.embossDirection2;
		// Shows the direction as "{x, y, z}" using the chosen set's array.
		emDirVal.setText("{"+dir[0]+", "+dir[1]+", "+dir[2]+"}");
		
		final SeekBar emXSeek = (SeekBar)items.findViewById(R.id.seek_emboss_x);
		// Progress 0..100 maps to 0.00..1.00 through arg1 / 100f, so progress 35 stores 0.35.
		emXSeek.setMax(100);
		emXSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2)
			{
				if (index==0) PaintManager.embossDirection[0] = arg1 / 100f;
				else PaintManager.embossDirection2[0] = arg1 / 100f;
				// This local shadows the static field and re-reads the active array so that all
				// three components are shown after one of them changes.
				float[] embossDirection = index==0?PaintManager.embossDirection:PaintManager.embossDirection2;
				emDirVal.setText("{"+embossDirection[0]+", "+embossDirection[1]+", "+embossDirection[2]+"}");
				// The paint is rebuilt before refresh() so that the preview is drawn after the new
				// value is in place.
				PaintManager.create();
				refresh();
			}
			@Override
			public void onStartTrackingTouch(SeekBar arg0){}
			@Override
			public void onStopTrackingTouch(SeekBar arg0){}
		});
		// The listener is attached first, so when this value differs from the bar's current
		// progress the callback fires and writes the value back truncated to hundredths: a stored
		// 0.357 becomes progress 35 and then 0.35.
		emXSeek.setProgress((int)((index==0?PaintManager.embossDirection[0]:PaintManager.embossDirection2[0])*100));

		final SeekBar emYSeek = (SeekBar)items.findViewById(R.id.seek_emboss_y);
		emYSeek.setMax(100);
		emYSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2)
			{
				if (index==0) PaintManager.embossDirection[1] = arg1 / 100f;
				else PaintManager.embossDirection2[1] = arg1 / 100f;
				float[] embossDirection = index==0?PaintManager.embossDirection:PaintManager.embossDirection2;
				emDirVal.setText("{"+embossDirection[0]+", "+embossDirection[1]+", "+embossDirection[2]+"}");
				PaintManager.create();
				refresh();
			}
			@Override
			public void onStartTrackingTouch(SeekBar arg0){}
			@Override
			public void onStopTrackingTouch(SeekBar arg0){}
		});
		emYSeek.setProgress((int)((index==0?PaintManager.embossDirection[1]:PaintManager.embossDirection2[1])*100));

		final SeekBar emZSeek = (SeekBar)items.findViewById(R.id.seek_emboss_z);
		emZSeek.setMax(100);
		emZSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2)
			{
				if (index==0) PaintManager.embossDirection[2] = arg1 / 100f;
				else PaintManager.embossDirection2[2] = arg1 / 100f;
				float[] embossDirection = index==0?PaintManager.embossDirection:PaintManager.embossDirection2;
				emDirVal.setText("{"+embossDirection[0]+", "+embossDirection[1]+", "+embossDirection[2]+"}");
				PaintManager.create();
				refresh();
			}
			@Override
			public void onStartTrackingTouch(SeekBar arg0){}
			@Override
			public void onStopTrackingTouch(SeekBar arg0){}
		});
		emZSeek.setProgress((int)((index==0?PaintManager.embossDirection[2]:PaintManager.embossDirection2[2])*100));

		final TextView emAmbVal = (TextView)items.findViewById(R.id.emboss_ambient_value);
		emAmbVal.setText(""+(index==0?PaintManager.embossAmbient:PaintManager.embossAmbient2));
		
		final SeekBar emAmbSeek = (SeekBar)items.findViewById(R.id.seek_emboss_ambient);
		emAmbSeek.setMax(100);
		emAmbSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2)
			{
				if (index==0) PaintManager.embossAmbient = arg1 / 100f;
				else PaintManager.embossAmbient2 = arg1 / 100f;
				emAmbVal.setText(""+arg1/100f);
				PaintManager.create();
				refresh();
			}
			@Override
			public void onStartTrackingTouch(SeekBar arg0){}
			@Override
			public void onStopTrackingTouch(SeekBar arg0){}
		});
		emAmbSeek.setProgress((int)((index==0?PaintManager.embossAmbient:PaintManager.embossAmbient2)*100));
		
		final TextView emSpecVal = (TextView)items.findViewById(R.id.emboss_specular_value);
		emSpecVal.setText(""+(index==0?PaintManager.embossSpecular:PaintManager.embossSpecular2));
		
		final SeekBar emSpecSeek = (SeekBar)items.findViewById(R.id.seek_emboss_specular);
		emSpecSeek.setMax(100);
		emSpecSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2)
			{
				// Specular uses tenths, so progress 0..100 covers 0.0..10.0 and progress 25 stores
				// 2.5.
				if (index==0) PaintManager.embossSpecular = arg1 / 10f;
				else PaintManager.embossSpecular2 = arg1 / 10f;
				emSpecVal.setText(""+arg1/ 10f);
				PaintManager.create();
				refresh();
			}
			@Override
			public void onStartTrackingTouch(SeekBar arg0){}
			@Override
			public void onStopTrackingTouch(SeekBar arg0){}
		});
		// Multiplies by 10 to invert the slider mapping; a stored 2.57 becomes progress 25, and
		// the callback then stores 2.5.
		emSpecSeek.setProgress((int)((index==0?PaintManager.embossSpecular:PaintManager.embossSpecular2)*10));
		
		final TextView emBlurVal = (TextView)items.findViewById(R.id.emboss_blur_value);
		emBlurVal.setText(""+(index==0?PaintManager.embossBlurRadius:PaintManager.embossBlurRadius2));
		
		final SeekBar emBlurSeek = (SeekBar)items.findViewById(R.id.seek_emboss_blur);
		// Max 99 combined with the +1 below gives a blur radius from 1 to 100, so the radius never
		// reaches 0.
		emBlurSeek.setMax(99);
		emBlurSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2)
			{
				if (index==0) PaintManager.embossBlurRadius = arg1 + 1;
				else PaintManager.embossBlurRadius2 = arg1 + 1;
				emBlurVal.setText(""+(arg1+1));
				PaintManager.create();
				refresh();
			}
			@Override
			public void onStartTrackingTouch(SeekBar arg0){}
			@Override
			public void onStopTrackingTouch(SeekBar arg0){}
		});
		// The cast applies before the -1, so radius 1 gives progress 0, and radius 4.7 gives
		// progress 3, which the callback turns back into 4.
		emBlurSeek.setProgress((int)(index==0?PaintManager.embossBlurRadius:PaintManager.embossBlurRadius2)-1);
		
		// Draws the first preview; if the ImageView has no size yet, refresh() draws nothing.
		PaintManager.create();
		refresh();
		
		builder.setView(items);
		
		builder.setNegativeButton("Close", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
			}
		});

		builder.setCancelable(true);
		AlertDialog alert = builder.create();
		alert.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				PaintManager.create();
				BrushManager.saveBrushSettings(BrushManager.type);
				// Brush types 1 and 11 take the second branch, which refreshes the strict, stroke
				// and text managers instead of recreating the brush and symmetry.
				if (BrushManager.brush.type!=1&&BrushManager.brush.type!=11)
				{
					BrushManager.create();
					Symmetry.init();
				}
				else
				{
					StrictManager.refresh();
					StrokeManager.refresh();
					TextManager.refresh();
				}
				// The current style is applied to the selection and the layers are redrawn only
				// when something is selected.
				if (!Selection.isEmpty())
				{
					Selection.changeStyle(StyleManager.style);
					LayersManager.redrawAndShowDialog();
				}
				// The caller's listener runs last, after all state has been updated.
				listener.onDismiss(dialog);
			}
		});
		alert.show();
	}
	
	private static ImageView imageView;
	
	/**
	 * Clears the static view reference so that later refresh() calls do nothing.
	 */
	public void destroy()
	{
		imageView = null;
	}
	
	/**
	 * The preview bitmap is always 300 wide; its height comes from UsefulMethods.getAdjustedValue
	 * using the view's width and height.
	 */
	public static void refresh()
	{
		if (imageView != null)
		{
            int iw = imageView.getWidth();
            int ih = imageView.getHeight();
            // Before layout the view reports zero size, and no bitmap is made in that case.
            if (iw != 0 && ih != 0)
            {
            	int w = 300;
            	int h = UsefulMethods.getAdjustedValue(iw, w, ih);
            	Bitmap image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            	Canvas canvas = new Canvas(image);
            	canvas.drawColor(LayersManager.background);
            	PathTracer temp = getPath(w,h);
            	// The sample path is centred on the origin, so moving to (150, h/2) puts it in the
            	// middle of the 300-wide bitmap.
            	canvas.translate(150, h/2);
            	StyleManager.style.drawPath(canvas, temp);

            	imageView.setImageBitmap(image);
            }
        }
	}
	
	/**
	 * Builds a closed loop of four quadratic segments from (-0.4w, 0) to (0.4w, 0) and back. With
	 * w = 300 the end points lie at x = -120 and 120, which become 30 and 270 after the translate
	 * in refresh().
	 */
	private static PathTracer getPath(int w, int h)
	{
		PathTracer temp = new PathTracer();
		temp.moveTo(w * -.4f, 0);
		temp.quadTo(w * -.2f, h * -.4f, 0, h * -.1f);
		temp.quadTo(w * .2f, h * .2f, w * .4f, 0);
		temp.quadTo(w * .2f, h * .4f, 0, h * .1f);
		temp.quadTo(w * -.2f, h * -.2f, w * -.4f, 0);
		temp.close();
		return temp;
	}
	
}
