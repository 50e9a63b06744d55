package com.dalvetec.design.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvetec.design.SwatchManager;
import com.dalvetec.infinitestudio.color.ColorPickerView;

/**
 * Color picker with hue, saturation and brightness bars, plus an opacity bar for the paint color.
 * The listener's setColor and setAlpha follow the bars; colorChanged and opacityChanged run once
 * when OK is pressed, and onDismiss runs however the dialog closes. Cancel puts back the color and
 * alpha the dialog started with.
 */
public class ColorsDialog {

	/**
	 * The mode of the paint color, the only one with an opacity bar. Callers also pass 1 (the
	 * background) and 4 (the fill color).
	 */
	public static final int PAINT = 0;

	public interface OnColorsChangeListener {
		void colorChanged(int color);
		void opacityChanged(int alpha);
		void onDismiss();
		void setColor(int color);
		void setAlpha(int alpha);
		int getColor();
		int getAlpha();
	}

	public static void show(Activity activity, int mode, final OnColorsChangeListener listener) {
		final int startColor = listener.getColor();
		final int startAlpha = listener.getAlpha();
		float[] hsv = new float[3];
		Color.colorToHSV(startColor, hsv);

		LinearLayout linear = new LinearLayout(activity);
		linear.setOrientation(LinearLayout.VERTICAL);
		linear.setPadding(20, 20, 20, 20);
		final TextView preview = new TextView(activity);
		preview.setHeight(80);
		preview.setBackgroundColor(startColor | 0xFF000000);
		linear.addView(preview);

		final SeekBar hue = addBar(activity, linear, "Hue", 360, (int) hsv[0]);
		final SeekBar saturation = addBar(activity, linear, "Saturation", 100, (int) (hsv[1] * 100));
		final SeekBar brightness = addBar(activity, linear, "Brightness", 100, (int) (hsv[2] * 100));
		// Only the paint color has an opacity; the other modes keep their alpha.
		final SeekBar opacity = (mode == PAINT) ? addBar(activity, linear, "Opacity", 255, startAlpha) : null;

		// The project's swatch under the bars, as the swatch bar expects a colour square: a tap on a
		// colour puts it into the bars, "+ Swatch" adds the bars' colour.
		final ColorPickerView square = new ColorPickerView(activity) {
			@Override
			public void update(int color) {
				float[] c = new float[3];
				Color.colorToHSV(color, c);
				hue.setProgress((int) c[0]);
				saturation.setProgress(Math.round(c[1] * 100));
				brightness.setProgress(Math.round(c[2] * 100));
			}

			@Override
			public int getColor() {
				return ColorsDialog.getColor(hue, saturation, brightness);
			}
		};
		final RelativeLayout swatchBar = new RelativeLayout(activity);
		swatchBar.addView(SwatchManager.getCurrentSwatch().getLayout(activity, square, swatchBar));
		linear.addView(swatchBar);
		Button addSwatch = new Button(activity);
		addSwatch.setText("+ Swatch");
		addSwatch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SwatchManager.addColor(square.getColor());
				swatchBar.addView(SwatchManager.getCurrentSwatch().getLayout(activity, square, swatchBar));
			}
		});
		linear.addView(addSwatch);

		SeekBar.OnSeekBarChangeListener barListener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int color = getColor(hue, saturation, brightness);
				listener.setColor(color);
				preview.setBackgroundColor(color);
				if (opacity != null)
					listener.setAlpha(opacity.getProgress());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};
		hue.setOnSeekBarChangeListener(barListener);
		saturation.setOnSeekBarChangeListener(barListener);
		brightness.setOnSeekBarChangeListener(barListener);
		if (opacity != null)
			opacity.setOnSeekBarChangeListener(barListener);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Scrolls, so that a long swatch leaves "+ Swatch" its full height.
		ScrollView scroll = new ScrollView(activity);
		scroll.addView(linear);
		builder.setView(scroll);
		builder.setCancelable(true);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				listener.setColor(startColor);
				if (opacity != null)
					listener.setAlpha(startAlpha);
			}
		});
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				listener.colorChanged(getColor(hue, saturation, brightness));
				if (opacity != null)
					listener.opacityChanged(opacity.getProgress());
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				listener.setColor(startColor);
				if (opacity != null)
					listener.setAlpha(startAlpha);
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				listener.onDismiss();
			}
		});
		alert.show();
	}

	private static SeekBar addBar(Activity activity, LinearLayout linear, String label, int max, int progress) {
		TextView text = new TextView(activity);
		text.setText(label);
		linear.addView(text);
		SeekBar bar = new SeekBar(activity);
		bar.setMax(max);
		bar.setProgress(progress);
		linear.addView(bar);
		return bar;
	}

	private static int getColor(SeekBar hue, SeekBar saturation, SeekBar brightness) {
		return Color.HSVToColor(new float[] { hue.getProgress(), saturation.getProgress() / 100f, brightness.getProgress() / 100f });
	}
}
