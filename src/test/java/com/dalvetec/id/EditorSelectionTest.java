package com.dalvetec.id;

import static com.dalvetec.id.EditorDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.dalvetec.design.Container;
import com.dalvetec.design.FileManager;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.Selection;
import com.dalvetec.design.Stroke;
import com.dalvetec.design.views.DesignMainView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

/** The edit options of a selection, reached from the selector tool and its options button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorSelectionTest {

	@After
	public void endThreads() throws Exception {
		EditorDriver.endThreads();
	}

	/** The selector tool, a tap on (x, y), then the options button and the named option. */
	private static void option(DesignMain main, float x, float y, String name) throws Exception {
		click(main, R.id.selector_alt_1);
		path(main.findViewById(R.id.main_view), x, y, x, y);
		click(main, R.id.other);
		pick(name);
	}

	private static RectF moved(RectF r, float dx, float dy) {
		RectF m = new RectF(r);
		m.offset(dx, dy);
		return m;
	}

	/** Transform moves the selection, Duplicate moves a copy, Invert selects the rest, Delete removes it (undo brings it back). */
	@Test
	public void transformDuplicateInvertDelete() throws Exception {
		DesignMain main = open();
		View canvas = main.findViewById(R.id.main_view);
		Stroke a = stroke(main, 50, 60, 120, 160), b = stroke(main, 200, 260, 280, 300);
		RectF a0 = a.getBounds();

		option(main, 85, 110, "Transform");
		drag(canvas, 85, 110, 105, 130);
		assertRect(moved(a0, 20, 20), a.getBounds());

		option(main, 105, 130, "Duplicate");
		drag(canvas, 105, 130, 125, 150);
		List<Stroke> strokes = LayersManager.getSelected().strokes;
		assertEquals(3, strokes.size());
		assertRect(moved(a0, 20, 20), a.getBounds());
		assertRect(moved(a0, 40, 40), strokes.get(2).getBounds());

		option(main, 240, 280, "Invert Selection");
		assertTrue(Selection.strokes.contains(a) && Selection.strokes.contains(strokes.get(2)) && !Selection.strokes.contains(b));
		click(main, R.id.other);
		pick("Delete");
		assertEquals(1, strokes.size());
		assertEquals(b, strokes.get(0));
		click(main, R.id.bottom_undo);
		assertEquals(3, strokes.size());
		// strokes selected last one first come back to their places
		Stroke copy = strokes.get(2);
		Selection.clear();
		Selection.add(copy, true);
		Selection.add(a, true);
		click(main, R.id.other);
		pick("Delete");
		click(main, R.id.bottom_undo);
		assertEquals(Arrays.asList(a, b, copy), strokes);
	}

	/** Copy then Paste places a copy that the frame drags and the next tool sets down; Cut then Paste moves strokes through the clipboard. */
	@Test
	public void copyCutAndPaste() throws Exception {
		DesignMain main = open();
		View canvas = main.findViewById(R.id.main_view);
		Stroke a = stroke(main, 50, 60, 120, 160);
		RectF a0 = a.getBounds();
		option(main, 85, 110, "Copy");
		click(main, R.id.other);
		pick("Paste");
		List<Stroke> strokes = LayersManager.getSelected().strokes;
		assertEquals(2, strokes.size());
		drag(canvas, 85, 110, 185, 110);
		click(main, R.id.brushes_alt_1);
		assertFalse(DesignMainView.transformStrokes);
		assertRect(moved(a0, 100, 0), strokes.get(1).getBounds());
		assertRect(a0, a.getBounds());
		stroke(main, 200, 260, 280, 300);
		assertEquals(3, strokes.size());

		option(main, 85, 110, "Cut");
		assertEquals(2, strokes.size());
		assertFalse(strokes.contains(a));
		click(main, R.id.other);
		pick("Paste");
		assertEquals(3, strokes.size());
		assertRect(a0, strokes.get(2).getBounds());
	}

	/** Edit Path drags the stroke's end, Simplify replaces a wavy stroke's path with fewer points. */
	@Test
	public void editPathAndSimplify() throws Exception {
		DesignMain main = open();
		Stroke a = stroke(main, 50, 60, 120, 160);
		option(main, 85, 110, "Edit Path");
		drag(main.findViewById(R.id.main_view), 120, 160, 150, 200);
		assertRect(new RectF(50, 60, 150, 200), a.getBounds());

		float[] wave = new float[42];
		for (int i = 0; i < 21; i++) {
			wave[2 * i] = 40 + i * 10;
			wave[2 * i + 1] = 300 + (float) (40 * Math.sin(i * 0.7));
		}
		click(main, R.id.brushes_alt_1);
		path(main.findViewById(R.id.main_view), wave);
		Stroke w = LayersManager.getSelected().strokes.get(1);
		int before = w.attributes.path.getMoveablePoints().size();
		option(main, 40, 300, "Simplify");
		button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(w.attributes.path.getMoveablePoints().size() < before);
	}

	/** The paint dialog's blur and emboss effects and a saved style, picked from the styles dialog, restyle the selection. */
	@Test
	public void styleDialogsRestyleTheSelection() throws Exception {
		DesignMain main = open();
		Stroke a = stroke(main, 50, 60, 120, 160);
		click(main, R.id.selector_alt_1);
		path(main.findViewById(R.id.main_view), 85, 110, 85, 110);

		// The colour button's style circle opens the paint dialog with this message.
		Container.handler.sendEmptyMessage(DesignMain.LAUNCH_PAINT_DIALOG);
		settle();
		Dialog paint = dialog();
		paint.findViewById(R.id.orders_button_fill).performClick();
		Spinner special = (Spinner) paint.findViewById(R.id.fill_special_spinner);
		special.setSelection(1);
		settle();
		((SeekBar) dialog().findViewById(R.id.seek_blur_radius)).setProgress(19);
		button(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, a.attributes.style.fill.special);

		paint.findViewById(R.id.save_button).performClick();
		settle();
		field().setText("blurred");
		button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(FileManager.fileExists("Styles", "blurred.style"));

		special.setSelection(2);
		settle();
		button(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, a.attributes.style.fill.special);

		paint.findViewById(R.id.styles_button).performClick();
		settle();
		android.widget.GridView grid = (android.widget.GridView) dialog().findViewById(R.id.grid);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		settle();
		// the styles dialog closes, and the style's effect dialog does not open after it
		assertFalse(dialog().isShowing());
		close(paint);
		assertEquals(1, a.attributes.style.fill.special);
	}
}
