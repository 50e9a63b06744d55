package com.dalvetec.design.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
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

/**
 * Edits the shadow radius and offset with a live preview, like BlurDialog. Index 0 edits
 * shadowRadius and any other index shadowRadius2; both share shadowDX and shadowDY.
 */
public class ShadowDialog {
	private static ImageView imageView;

	public static void show(Activity activity, final int index, final DialogInterface.OnDismissListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		View items = activity.getLayoutInflater().inflate(R.layout.shadow, null);
		imageView = (ImageView) items.findViewById(R.id.paint_imageview);

		// Progress 0 to 19 maps to a radius of 1 to 20, as in BrushDialog.
		float radius = index == 0 ? PaintManager.shadowRadius : PaintManager.shadowRadius2;
		addBar(items, R.id.seek_shadow_radius, R.id.shadow_radius_value, 19, 1, radius, new OnValue() {
			public void set(int value) {
				if (index == 0)
					PaintManager.shadowRadius = value;
				else
					PaintManager.shadowRadius2 = value;
			}
		});
		// Progress 0 to 20 maps to an offset of -10 to 10.
		addBar(items, R.id.seek_shadow_dx, R.id.shadow_dx_value, 20, -10, PaintManager.shadowDX, new OnValue() {
			public void set(int value) {
				PaintManager.shadowDX = value;
			}
		});
		addBar(items, R.id.seek_shadow_dy, R.id.shadow_dy_value, 20, -10, PaintManager.shadowDY, new OnValue() {
			public void set(int value) {
				PaintManager.shadowDY = value;
			}
		});

		PaintManager.create();
		refresh();

		builder.setView(items);
		builder.setCancelable(true);
		builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		// Applied on dismiss, as in BlurDialog and EmbossDialog.
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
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
				if (!Selection.isEmpty()) {
					Selection.changeStyle(StyleManager.style);
					LayersManager.redrawAndShowDialog();
				}
				listener.onDismiss(dialog);
			}
		});
		alert.show();
	}

	private interface OnValue {
		void set(int value);
	}

	/**
	 * Shows value on the text view valueId and sets the bar seekId to it. Moving the bar hands
	 * progress + offset to onValue and redraws the preview.
	 */
	private static void addBar(View items, int seekId, int valueId, int max, final int offset, float value,
			final OnValue onValue) {
		final TextView valueText = (TextView) items.findViewById(valueId);
		valueText.setText("" + value);
		SeekBar seek = (SeekBar) items.findViewById(seekId);
		seek.setMax(max);
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				onValue.set(progress + offset);
				valueText.setText("" + (progress + offset));
				PaintManager.create();
				refresh();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		seek.setProgress((int) value - offset);
	}

	/**
	 * Draws the current style on a closed sample shape. Does nothing until the view is laid out.
	 */
	private static void refresh() {
		if (imageView == null || imageView.getWidth() == 0 || imageView.getHeight() == 0)
			return;
		int w = 300;
		int h = UsefulMethods.getAdjustedValue(imageView.getWidth(), w, imageView.getHeight());
		Bitmap image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		canvas.drawColor(LayersManager.background);
		PathTracer temp = new PathTracer();
		temp.moveTo(-.40f * w, 0);
		temp.quadTo(-.20f * w, -.40f * h, 0, -.1f * h);
		temp.quadTo(.20f * w, .20f * h, .40f * w, 0);
		temp.quadTo(.20f * w, .40f * h, 0, .1f * h);
		temp.quadTo(-.20f * w, -.20f * h, -.40f * w, 0);
		temp.close();
		canvas.translate(w / 2, h / 2);
		StyleManager.style.drawPath(canvas, temp);
		imageView.setImageBitmap(image);
	}
}
