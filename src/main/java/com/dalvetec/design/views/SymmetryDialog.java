package com.dalvetec.design.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.dalvetec.design.Camera;
import com.dalvetec.design.brushes.Symmetry;
import com.dalvetec.id.R;

import custom.utils.Line;

/**
 * Picks the symmetry type. Radial and kaleidoscopic symmetry take their number of copies from
 * the plane bar. The new symmetry is centred on the screen.
 */
public class SymmetryDialog extends Dialog {

	/**
	 * Copies for radial and kaleidoscopic symmetry, 2 to 20; kept for the next dialog.
	 */
	private static int count = 6;

	public SymmetryDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.symmetry);
		// A wrapping window would squeeze the weighted buttons to nothing.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		SeekBar planeSeek = (SeekBar) findViewById(R.id.plane_seek);
		// Progress 0 to 18 maps to 2 to 20 copies.
		planeSeek.setMax(18);
		planeSeek.setProgress(count - 2);
		planeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				count = progress + 2;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		setType(R.id.sym, Symmetry.NONE);
		setType(R.id.sym_x, Symmetry.X);
		setType(R.id.sym_y, Symmetry.Y);
		setType(R.id.sym_a, Symmetry.ANGULAR);
		setType(R.id.sym_r, Symmetry.RADIAL);
		setType(R.id.sym_k, Symmetry.KALEIDOSCOPIC);
	}

	private void setType(int id, final int type) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Symmetry.type = type;
				Symmetry.center();
				if (type == Symmetry.ANGULAR) {
					// The same diagonal the desk starts with.
					Symmetry.setAngleSymmetry(new Line(Camera.screen_w, 0, 0, Camera.screen_h));
				} else if (type == Symmetry.RADIAL) {
					Symmetry.rCount = count;
					Symmetry.sweep = (float) (Math.PI * 2);
				} else if (type == Symmetry.KALEIDOSCOPIC) {
					Symmetry.planes = count;
					Symmetry.angle = 0;
				}
				Symmetry.init();
				DesignMainView.redraw();
				dismiss();
			}
		});
	}
}
