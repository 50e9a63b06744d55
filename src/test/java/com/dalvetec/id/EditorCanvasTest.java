/*
 * Drives the editor through EditorDriver's helpers and checks the static state each canvas tool
 * leaves in Camera, LayersManager, Symmetry and the guide classes. Most tests begin with open().
 * The canvas-size test begins with start(false) and works on the dialog that is showing at once.
 * Pixel checks draw a window or view into a bitmap with show and compare colours at chosen points.
 */
package com.dalvetec.id;

import static com.dalvetec.id.EditorDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalvetec.design.ActionManager;
import com.dalvetec.design.Camera;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.Stroke;
import com.dalvetec.design.brushes.CircleGuide;
import com.dalvetec.design.brushes.LineGuide;
import com.dalvetec.design.brushes.Pen2;
import com.dalvetec.design.brushes.Symmetry;
import com.dalvetec.design.brushes.TangentGuide;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The editor's canvas jobs: hand tools, symmetry, guides, canvas size, clear. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorCanvasTest {

	@After
	public void endThreads() throws Exception {
		EditorDriver.endThreads();
	}

	/** Pan, pinch zoom with its zoom text, rotate and fit, each from the hand bar. */
	@Test
	public void handPansZoomsRotatesAndFits() throws Exception {
		DesignMain main = open();
		View canvas = main.findViewById(R.id.main_view);
		Stroke s = stroke(main, 50, 60, 200, 160);

		click(main, R.id.hand_alt_1);
		drag(canvas, 100, 100, 150, 130);
		// The drag moves by (50, 30) from (100, 100) to (150, 130), and the global translation
		// reads the opposite sign.
		assertEquals(-50, Camera.getGlobalTX(), 0.01);
		assertEquals(-30, Camera.getGlobalTY(), 0.01);

		pinch(canvas, 160, 200, 100, 200);
		TextView zoom = (TextView) main.findViewById(R.id.zoom_text);
		// The zoom label is visible only while the pinch lasts; its 150% matches the global zoom
		// of 1.5 left once the fingers lift.
		assertEquals(View.VISIBLE, zoom.getVisibility());
		assertEquals("Zoom 150%", zoom.getText().toString());
		unpinch(canvas, 160, 200, 200);
		assertEquals(View.GONE, zoom.getVisibility());
		assertEquals(1.5f, Camera.getGlobalZoom(), 0.01);

		click(main, R.id.hand_alt_4);
		path(canvas, 100, 200, 200, 200, 170, 270, 100, 300);
		// The four path points sweep around a quarter turn, and the camera must end at 90 degrees,
		// within half a degree.
		assertEquals(90, Camera.getGlobalRotate(), 0.5);

		click(main, R.id.hand_fullscreen);
		// The stroke's bounds are mapped through the global matrix after the fit: they must sit
		// centred on the canvas and be exactly Camera.w wide.
		RectF fit = new RectF(s.getBounds());
		Camera.globalMatrix.mapRect(fit);
		assertEquals(canvas.getWidth() / 2f, fit.centerX(), 0.5);
		assertEquals(canvas.getHeight() / 2f, fit.centerY(), 0.5);
		assertEquals(Camera.w, fit.width(), 0.5);
	}

	/** The symmetry dialog's mirror gives each new stroke its mirror image; "none" stops it. */
	@Test
	public void symmetryMirrorsNewStrokes() throws Exception {
		DesignMain main = open();
		click(main, R.id.top_sym);
		// Its six buttons share the screen's width, three a row, each wide enough for its word.
		for (int id : new int[] { R.id.sym, R.id.sym_x, R.id.sym_y, R.id.sym_a, R.id.sym_r, R.id.sym_k }) {
			// More than a quarter of the screen width each is consistent with three buttons
			// sharing a row.
			assertTrue(dialog().findViewById(id).getWidth() > Camera.screen_w / 4);
		}
		dialog().findViewById(R.id.sym_x).performClick();
		settle();
		Stroke s = stroke(main, 50, 60, 120, 160);
		assertEquals(2, s.getSymmetryStrokes().size());
		// The bounds include the mirror copy. The original top edge at y 60, reflected about y =
		// Symmetry.py, becomes the bottom edge 2 * py - 60; with py at 300 that is 540.
		assertEquals(2 * Symmetry.py - 60, s.getBounds().bottom, 0.5);

		click(main, R.id.top_sym);
		dialog().findViewById(R.id.sym).performClick();
		settle();
		// With "none" chosen, a new stroke's symmetry list holds one stroke, not two.
		assertEquals(1, stroke(main, 50, 60, 120, 160).getSymmetryStrokes().size());
	}

	/** Circle and line guides bend strokes onto them, the grid snaps ends, the pen snaps to ends, the tangent line follows a drag. */
	@Test
	public void guidesAndSnappingShapeStrokes() throws Exception {
		DesignMain main = open();
		View canvas = main.findViewById(R.id.main_view);
		float cx = Camera.screen_w / 2, cy = Camera.screen_h / 2;

		click(main, R.id.top_guides);
		popup().findViewById(R.id.circle_guide).performClick();
		settle();
		// The ends lie 50 units either side of the screen centre. The middle point at cy + 13 is
		// pulled onto the circle, so the stroke's lowest edge is cy + 50.
		path(canvas, cx + 50, cy, cx, cy + 13, cx - 50, cy);
		assertEquals(cy + 50, LayersManager.getSelected().strokes.get(0).getBounds().bottom, 0.5);

		click(main, R.id.top_guides);
		popup().findViewById(R.id.line_guide).performClick();
		settle();
		assertTrue(LineGuide.active && !CircleGuide.active);
		// Choosing the line guide also turns the circle guide off. A slanted stroke then comes out
		// with zero height.
		assertEquals(0, stroke(main, 30, cy + 40, 250, cy + 90).getBounds().height(), 0.5);
		click(main, R.id.top_guides);
		popup().findViewById(R.id.line_guide).performClick();
		settle();

		click(main, R.id.bounds_button);
		((ToggleButton) dialog().findViewById(R.id.grid_toggle)).setChecked(true);
		button(DialogInterface.BUTTON_POSITIVE);
		Bitmap shown = show(main.getWindow().getDecorView());
		int[] at = new int[2];
		canvas.getLocationInWindow(at);
		// The 50-unit grid draws a line at x 50, none at x 75.
		assertTrue(shown.getPixel(at[0] + 50, at[1] + 225) != shown.getPixel(at[0] + 75, at[1] + 225));
		click(main, R.id.grid);
		// Each end snaps to the nearest 50-unit grid line: 63 to 50, 88 to 100, 140 to 150 and 160
		// to 150, giving bounds 50, 100, 150, 150.
		assertRect(new RectF(50, 100, 150, 150), stroke(main, 63, 88, 140, 160).getBounds());
		click(main, R.id.grid);

		tap(main, R.id.bottom_menu);
		tap(main, R.id.pen);
		tap(main, R.id.other);
		// Opaque and on the window, so that its labels read over the strokes and its toggles take taps.
		View window = popup().getRootView();
		// Full alpha at (1, 1) shows the popup has an opaque background.
		assertEquals(255, Color.alpha(show(window).getPixel(1, 1)));
		int[] on = new int[2];
		window.getLocationOnScreen(on);
		// The popup's left and right edges must both lie within the decor view's width.
		assertTrue(on[0] >= 0 && on[0] + window.getWidth() <= main.getWindow().getDecorView().getWidth());
		((ToggleButton) popup().findViewById(R.id.checkbox_0)).setChecked(true);
		((ToggleButton) popup().findViewById(R.id.checkbox_1)).setChecked(true);
		// A tap at (145, 156) with both toggles on starts the pen at (150, 150), the end of the
		// grid-snapped stroke drawn before.
		path(canvas, 145, 156, 145, 156);
		assertEquals(150, ((Pen2) Symmetry.brush).points.get(0).x, 0);
		assertEquals(150, ((Pen2) Symmetry.brush).points.get(0).y, 0);

		click(main, R.id.brushes_alt_1);
		click(main, R.id.sketch_settings);
		((ToggleButton) dialog().findViewById(R.id.tangent_toggle)).setChecked(true);
		long t = SystemClock.uptimeMillis();
		// Raw events are sent with no ACTION_UP, so TangentGuide.draw is checked while the drag is
		// still in progress.
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 300, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 90, 320, 0));
		assertTrue(TangentGuide.draw);
	}

	/** The new-canvas dialog bounds the canvas (grey outside it), the image-size dialog resizes it. */
	@Test
	public void canvasAndImageSizeDialogsSetBounds() throws Exception {
		DesignMain main = start(false);
		((ToggleButton) dialog().findViewById(R.id.size_toggle)).setChecked(true);
		((EditText) dialog().findViewById(R.id.width_edit)).setText("200");
		((EditText) dialog().findViewById(R.id.height_edit)).setText("100");
		button(DialogInterface.BUTTON_POSITIVE);
		// A 200 by 100 canvas is centred on the screen, 100 and 50 units either side of the
		// centre.
		assertEquals(new Rect(Camera.screen_w / 2 - 100, Camera.screen_h / 2 - 50, Camera.screen_w / 2 + 100, Camera.screen_h / 2 + 50), LayersManager.bounds);
		View canvas = main.findViewById(R.id.main_view);
		Bitmap shown = show(canvas);
		// Pixel (5, 5) lies outside the bounds and is grey; the screen centre lies inside and is
		// white.
		assertEquals(0xFF444444, shown.getPixel(5, 5));
		assertEquals(0xFFFFFFFF, shown.getPixel(Camera.screen_w / 2, Camera.screen_h / 2));

		click(main, R.id.bounds_button);
		((EditText) dialog().findViewById(R.id.width_edit)).setText("300");
		button(DialogInterface.BUTTON_POSITIVE);
		// Only the width was edited, so the height keeps its 100.
		assertEquals(300, LayersManager.bounds.width());
		assertEquals(100, LayersManager.bounds.height());
		main.findViewById(R.id.bottom_menu).performClick();
		settle();
		// The bounds button's label is read only after the bottom menu is clicked and the looper
		// settled.
		assertEquals("300 x 100", ((Button) main.findViewById(R.id.bounds_button)).getText().toString());
	}

	/** Clear empties the layers and undo history and drops symmetry and guides. */
	@Test
	public void clearEmptiesTheCanvas() throws Exception {
		DesignMain main = open();
		click(main, R.id.top_sym);
		dialog().findViewById(R.id.sym_y).performClick();
		settle();
		click(main, R.id.top_guides);
		popup().findViewById(R.id.line_guide).performClick();
		settle();
		stroke(main, 50, 60, 120, 160);

		click(main, R.id.eraser_alt_3);
		// Confirming the clear dialog is what empties the canvas; the asserts then check layers,
		// undo history, symmetry type and line guide.
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, LayersManager.getNumberOfAllPaths());
		assertTrue(ActionManager.undosIsEmpty());
		assertEquals(0, Symmetry.type);
		assertFalse(LineGuide.active);
	}
}
