/*
 * Robolectric tests of the editor's objects panel and layer bar. Each test opens a project with
 * EditorDriver.open, draws strokes, then drives the panels by clicks and touch events on their
 * rows. It checks LayersManager's layer list, its selected index, the layers' strokes and the
 * pixels the canvas shows. row turns a layer index into its bar row, reversing the order because
 * the bar lists the top layer first. layerOption opens the selected layer's menu through that row
 * and picks an entry by name, so the layer bar must be open before each call.
 */
package com.dalvetec.id;

import static com.dalvetec.id.EditorDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.dalvetec.design.Camera;
import com.dalvetec.design.Layer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.Selection;
import com.dalvetec.design.Stroke;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** The objects panel and the layer bar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorLayersTest {

	@After
	public void endThreads() throws Exception {
		EditorDriver.endThreads();
	}

	/** The row of layer i in the open layer bar (the bar lists the top layer first). */
	private static View row(DesignMain main, int i) {
		// With n layers, layer i is child n-1-i; with two layers, layer 0 is child 1. This needs
		// exactly one child per layer, so the bar must be open and current.
		ViewGroup bar = (ViewGroup) main.findViewById(R.id.layer_container);
		return bar.getChildAt(LayersManager.layers.size() - 1 - i);
	}

	/** The selected layer's option named name. */
	private static void layerOption(DesignMain main, String name) throws Exception {
		// The row is found by LayersManager.selected, so the menu always belongs to the selected
		// layer; settle lets the menu show before pick.
		row(main, LayersManager.selected).findViewById(R.id.layer_thumb_button_2).performClick();
		settle();
		pick(name);
	}

	/** The objects panel lists the layer's strokes, its thumbnail goes to a stroke, its menu deletes one and the panel follows. */
	@Test
	public void objectsPanelListsAndEditsStrokes() throws Exception {
		DesignMain main = open();
		Stroke a = stroke(main, 50, 60, 120, 160);
		stroke(main, 200, 260, 280, 300);
		click(main, R.id.strokes_open_btn);
		ViewGroup panel = (ViewGroup) main.findViewById(R.id.strokes_container);
		assertEquals(2, panel.getChildCount());

		// The thumb of child 1 centres stroke a, the first drawn, so the panel lists the newest
		// stroke first.
		panel.getChildAt(1).findViewById(R.id.stroke_thumb_image).performClick();
		settle();
		// Bounds are copied because mapRect overwrites its argument; the mapped centre must be
		// within 1 px of the screen centre.
		RectF at = new RectF(a.getBounds());
		Camera.globalMatrix.mapRect(at);
		assertEquals(Camera.screen_w / 2f, at.centerX(), 1);
		assertEquals(Camera.screen_h / 2f, at.centerY(), 1);

		panel.getChildAt(1).findViewById(R.id.menu_button).performClick();
		settle();
		pick("Add to Selection");
		assertTrue(Selection.strokes.contains(a));
		panel.getChildAt(1).findViewById(R.id.menu_button).performClick();
		settle();
		// Delete must shrink the layer and the panel alike, from two to one.
		pick("Delete");
		assertEquals(1, LayersManager.getSelected().strokes.size());
		assertEquals(1, panel.getChildCount());
	}

	/** A new layer takes the next strokes; duplicate, merge down and delete change the layer list. */
	@Test
	public void addDuplicateMergeAndDeleteLayers() throws Exception {
		DesignMain main = open();
		stroke(main, 50, 60, 120, 160);
		click(main, R.id.layer_open_btn);
		// With one layer, row 0 is the only row; the new layer is added on top and becomes
		// selected at index 1.
		row(main, 0).findViewById(R.id.new_layer_button).performClick();
		settle();
		assertEquals(2, LayersManager.layers.size());
		assertEquals(1, LayersManager.selected);
		stroke(main, 200, 260, 280, 300);
		assertEquals(1, LayersManager.layers.get(1).strokes.size());
		// The bar is rebuilt with a row for each layer.
		assertEquals(2, ((ViewGroup) main.findViewById(R.id.layer_container)).getChildCount());

		layerOption(main, "DUPLICATE");
		assertEquals(3, LayersManager.layers.size());
		assertEquals(1, LayersManager.layers.get(2).strokes.size());
		// Merge down leaves layer 1 with two strokes, its own and the copy's, so the duplicate at
		// index 2 had become the selected layer.
		layerOption(main, "MERGE DOWN");
		assertEquals(2, LayersManager.layers.size());
		assertEquals(2, LayersManager.layers.get(1).strokes.size());
		layerOption(main, "DELETE");
		// Delete asks for confirmation before it removes the layer.
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, LayersManager.layers.size());
		assertEquals(1, LayersManager.getSelected().strokes.size());
	}

	/** An unselected layer's opacity bar and eye change how it is drawn; the background button recolours the canvas. */
	@Test
	public void opacityVisibilityAndBackground() throws Exception {
		DesignMain main = open();
		View canvas = main.findViewById(R.id.main_view);
		// A horizontal stroke at y 100 from x 40 to 280, so (160, 100) lies on it.
		stroke(main, 40, 100, 280, 100);
		click(main, R.id.layer_open_btn);
		// The new layer on top is selected, which leaves layer 0 unselected with its eye and
		// opacity bar in its row.
		row(main, 0).findViewById(R.id.new_layer_button).performClick();
		settle();
		int drawn = show(canvas).getPixel(160, 100);
		// The selected layer's row has neither: its code binds none there.
		assertTrue(row(main, 1).findViewById(R.id.eye_button) == null && row(main, 1).findViewById(R.id.opacity_seek) == null);

		SeekBar opacity = (SeekBar) row(main, 0).findViewById(R.id.layer_thumb_opacity);
		// A finger drag from 90% to 40% of the bar's width, sent as touch events, so the bar's own
		// touch handling runs.
		long t = SystemClock.uptimeMillis();
		float y = opacity.getHeight() / 2f;
		opacity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, opacity.getWidth() * 0.9f, y, 0));
		opacity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, opacity.getWidth() * 0.6f, y, 0));
		opacity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, opacity.getWidth() * 0.4f, y, 0));
		opacity.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, opacity.getWidth() * 0.4f, y, 0));
		settle();
		assertTrue(LayersManager.layers.get(0).opacity < 0.6f);
		int faded = show(canvas).getPixel(160, 100);
		assertNotEquals(drawn, faded);

		row(main, 0).findViewById(R.id.vis_small_button).performClick();
		settle();
		assertFalse(LayersManager.layers.get(0).visible);
		// Once layer 0 is hidden, the point shows the opaque white background.
		assertEquals(0xFFFFFFFF, show(canvas).getPixel(160, 100));

		main.findViewById(R.id.background_button).performClick();
		settle();
		List<SeekBar> bars = new java.util.ArrayList<SeekBar>();
		// collect gathers the dialog's bars depth first, in layout order; setting the third one to
		// 50 turns the background mid grey 0xFF808080, read at (160, 300), away from the stroke.
		collect(dialog().getWindow().getDecorView(), bars);
		bars.get(2).setProgress(50);
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0xFF808080, show(canvas).getPixel(160, 300));
	}

	/**
	 * Walks the view tree depth first, adding each SeekBar before it visits any children.
	 */
	private static void collect(View v, List<SeekBar> bars) {
		if (v instanceof SeekBar) bars.add((SeekBar) v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), bars);
		}
	}

	/** Flip mirrors the layer about its middle; split, transform and perspective work the layer by dragging the canvas. */
	@Test
	public void flipSplitTransformAndPerspective() throws Exception {
		DesignMain main = open();
		View canvas = main.findViewById(R.id.main_view);
		Stroke a = stroke(main, 50, 60, 60, 70), b = stroke(main, 150, 160, 160, 200);
		stroke(main, 100, 300, 120, 310);
		click(main, R.id.layer_open_btn);
		// The layer spans x 50 to 160, so a horizontal flip mirrors about 105: a's x 50..60
		// becomes 150..160.
		layerOption(main, "FLIP HORIZONTAL");
		assertRect(new RectF(150, 60, 160, 70), a.getBounds());
		// The layer spans y 60 to 310, so a vertical flip mirrors about 185: a's y 60..70 becomes
		// 300..310.
		layerOption(main, "FLIP VERTICAL");
		assertRect(new RectF(150, 300, 160, 310), a.getBounds());

		layerOption(main, "TRANSFORM");
		// The drag moves by (+30, -10), taking a from (150, 300) to (180, 290).
		drag(canvas, 200, 200, 230, 190);
		assertRect(new RectF(180, 290, 190, 300), a.getBounds());

		// The bar is opened again before each later option, since layerOption needs the selected
		// layer's row.
		click(main, R.id.layer_open_btn);
		layerOption(main, "SPLIT");
		// A zero-length drag at x 100, half-way down the screen, splits the layer; the three
		// strokes must end up shared between two layers.
		drag(canvas, 100, Camera.screen_h / 2f, 100, Camera.screen_h / 2f);
		assertEquals(2, LayersManager.layers.size());
		assertEquals(3, LayersManager.layers.get(0).strokes.size() + LayersManager.layers.get(1).strokes.size());

		click(main, R.id.layer_open_btn);
		Layer layer = LayersManager.getSelected();
		RectF before = new RectF();
		layer.computeBounds(before, true);
		layerOption(main, "PERSPECTIVE");
		// The layer's bottom-right corner is dragged 40 px right and 40 px down.
		drag(canvas, before.right, before.bottom, before.right + 40, before.bottom + 40);
		click(main, R.id.layer_open_btn);
		// PERSPECTIVE is picked a second time before the bounds are read again.
		layerOption(main, "PERSPECTIVE");
		RectF after = new RectF();
		layer.computeBounds(after, true);
		// The right edge must have moved 40 px, within 2 px.
		assertEquals(before.right + 40, after.right, 2);
	}
}
