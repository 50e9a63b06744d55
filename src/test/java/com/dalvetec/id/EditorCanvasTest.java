package com.dalvetec.id;

import static com.dalvetec.id.EditorDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.view.View;
import android.widget.TextView;

import com.dalvetec.design.Camera;
import com.dalvetec.design.Stroke;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The editor's canvas jobs: hand tools, symmetry, guides, canvas size, clear. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorCanvasTest {

	/** E12: pan, pinch zoom with its zoom text, rotate and fit, each from the hand bar. */
	@Test
	public void handPansZoomsRotatesAndFits() throws Exception {
		DesignMain main = open();
		View canvas = main.findViewById(R.id.main_view);
		Stroke s = stroke(main, 50, 60, 200, 160);

		click(main, R.id.hand_alt_1);
		drag(canvas, 100, 100, 150, 130);
		assertEquals(-50, Camera.getGlobalTX(), 0.01);
		assertEquals(-30, Camera.getGlobalTY(), 0.01);

		pinch(canvas, 160, 200, 100, 200, false);
		TextView zoom = (TextView) main.findViewById(R.id.zoom_text);
		assertEquals(View.VISIBLE, zoom.getVisibility());
		assertEquals("Zoom 150%", zoom.getText().toString());
		pinch(canvas, 160, 200, 100, 100, true);
		assertEquals(View.GONE, zoom.getVisibility());

		click(main, R.id.hand_alt_4);
		path(canvas, 100, 200, 200, 200, 170, 270, 100, 300);
		assertEquals(90, Camera.getGlobalRotate(), 0.5);

		click(main, R.id.hand_fullscreen);
		RectF fit = new RectF(s.getBounds());
		Camera.globalMatrix.mapRect(fit);
		assertEquals(Camera.w / 2f, fit.centerX(), 0.5);
		assertEquals(Camera.h / 2f, fit.centerY(), 0.5);
		assertEquals(Camera.w, fit.width(), 0.5);
	}
}
