package com.dalvetec.id;

import static com.dalvetec.id.EditorDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.dalvetec.design.BrushManager;
import com.dalvetec.design.Container;
import com.dalvetec.design.FileManager;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.PaintManager;
import com.dalvetec.design.Pressure;
import com.dalvetec.design.Selection;
import com.dalvetec.design.Stroke;
import com.dalvetec.design.TextManager;
import com.dalvetec.design.brushes.Pen2;
import com.dalvetec.design.brushes.Shape;
import com.dalvetec.design.brushes.Symmetry;
import com.dalvetec.design.views.DesignMainView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The editor's tools, driven through DesignMain's own buttons, menus and messages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorToolsTest {

	@After
	public void endThreads() throws Exception {
		EditorDriver.endThreads();
	}

	private DesignMain main;
	private View canvas;

	@Before
	public void openBlankProject() throws Exception {
		main = open();
		canvas = main.findViewById(R.id.main_view);
	}

	/** Each brush of the pen menu, the pen, the free polygon, the shape brushes and every entry of the brush picker draws. */
	@Test
	public void everyBrushTheMenusOfferDrawsAStroke() throws Exception {
		for (int id : new int[] {R.id.brushes_alt_1, R.id.brushes_alt_2, R.id.brushes_alt_3, R.id.brushes_alt_4, R.id.brushes_alt_5, R.id.pen,
				R.id.bucket_alt_2, R.id.shapes_alt_1, R.id.shapes_alt_2, R.id.shapes_alt_3, R.id.shapes_alt_5, R.id.shapes_alt_6, R.id.shapes_alt_7}) {
			click(main, id);
			if (dialog().isShowing()) button(DialogInterface.BUTTON_NEGATIVE);
			drawsAStroke(main.getResources().getResourceEntryName(id));
		}
		// The picker lists the most used brushes first, so its last entry is always one not picked yet.
		Set<Integer> picked = new HashSet<Integer>();
		for (int i = 0; i < 10; i++) {
			pickLastBrush();
			picked.add(BrushManager.type);
			drawsAStroke("picker type " + BrushManager.type);
		}
		assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2, 4, 12, 14, 15, 16, 17, 18)), picked);
		// the shape roll right after the line shape, which has no path, starts with nothing to roll
		click(main, R.id.shapes_alt_1);
		click(main, R.id.shapes_alt_6);
		assertEquals(12, BrushManager.brush.type);
	}

	/** On the host's screen the bars' controls take taps: the shapes' alternatives, over the layers panel too, the panel beside them, the text bar's alignments and the tools and panel buttons while the text bar shows. */
	@Test
	public void barControlsTakeTapsOnTheHostScreen() throws Exception {
		tap(main, R.id.bottom_menu);
		tap(main, R.id.shapes, 700); // a long press keeps its alternatives open
		tap(main, R.id.shapes_alt_7);
		assertEquals(18, BrushManager.type);
		if (dialog().isShowing()) button(DialogInterface.BUTTON_NEGATIVE);
		tap(main, R.id.layer_open_btn);
		tap(main, R.id.shapes, 700);
		tap(main, R.id.shapes_alt_2);
		assertTrue(Symmetry.brush.type == 8 && Shape.shapeType == 0);
		tap(main, R.id.shapes, 700);
		tap(main, R.id.layer_close_btn);
		assertFalse(main.findViewById(R.id.layer_bar).isShown());

		tap(main, R.id.text);
		tap(main, R.id.text_right_button);
		assertEquals(TextManager.ALIGN_RIGHT, TextManager.align);
		tap(main, R.id.text_center_button);
		assertEquals(TextManager.ALIGN_CENTER, TextManager.align);
		tap(main, R.id.strokes_open_btn);
		assertTrue(main.findViewById(R.id.strokes_panel).isShown());
		tap(main, R.id.move);
		assertEquals(41, Symmetry.brush.type); // the object mover
	}

	/** The brush settings set the size, each preset keeps its own, and the picker's choice becomes the brush. */
	@Test
	public void brushSettingsKeepPresetsAndThePickerSetsTheBrush() throws Exception {
		click(main, R.id.brushes_alt_1);
		click(main, R.id.sketch_settings);
		Dialog settings = dialog();
		((SeekBar) settings.findViewById(R.id.size_seek)).setProgress(39);
		settings.findViewById(R.id.preset_2).performClick();
		((SeekBar) settings.findViewById(R.id.size_seek)).setProgress(4);
		assertEquals(5, PaintManager.width, 0);
		settings.findViewById(R.id.preset_1).performClick();
		assertEquals(40, PaintManager.width, 0);
		close(settings);
		assertEquals(40, drag(60, 60, 200, 200).attributes.style.size, 0);

		Dialog picker = pickLastBrush();
		assertFalse(picker.isShowing());
		// a shape brush then asks for its shape, as its tool bar button does
		boolean shape = BrushManager.type == 12 || BrushManager.type == 15 || BrushManager.type == 18;
		assertEquals(shape, dialog() != picker && dialog().isShowing());
		assertEquals(BrushManager.getBrush(BrushManager.type).type, Symmetry.brush.type);
		assertEquals(Symmetry.brush.type, drag(60, 260, 200, 300).brush.type);
	}

	/** The colour dialog (with its swatch), a sweep onto the shade wheel and a sweep out onto the drawing (eyedropper) set the paint colour. */
	@Test
	public void colourStationSetsThePaintColour() throws Exception {
		click(main, R.id.brushes_alt_1);
		View button = main.findViewById(R.id.colors_button);
		int w = button.getWidth(), h = button.getHeight(), bh = w / 4, bw = bh * 234 / 211;
		float x = 96f / 234f * bw, y = h - 94f / 211f * bh;
		touch(button, x, y, x, y);
		ViewGroup bars = hsv(240);
		bars.getChildAt(bars.getChildCount() - 1).performClick();
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Color.BLUE, PaintManager.color);
		assertEquals(Color.BLUE, drag(20, 100, 300, 100).attributes.style.getColor());
		assertEquals(Color.BLUE, pixel(150, 100));

		touch(button, x, y, w / 10 + w / 4, h - w / 10 - w / 8);
		assertNotEquals(Color.BLUE, PaintManager.color);
		// released where the screen shows the drawing's (150, 100)
		int[] at = new int[2], drawing = new int[2];
		button.getLocationInWindow(at);
		canvas.getLocationInWindow(drawing);
		touch(button, x, y, 150 + drawing[0] - at[0], 100 + drawing[1] - at[1]);
		assertEquals(Color.BLUE, PaintManager.color);

		touch(button, x, y, w / 10 + w / 4, h - w / 10 - w / 8);
		touch(button, x, y, x, y);
		bars = hsv(0);
		// a second swatch colour leaves "+ Swatch" its full height
		View add = bars.getChildAt(bars.getChildCount() - 1);
		add.performClick();
		show(dialog().getWindow().getDecorView());
		assertTrue(add.getHeight() >= add.getMinimumHeight());
		((ViewGroup) ((ViewGroup) bars.getChildAt(bars.getChildCount() - 2)).getChildAt(0)).getChildAt(0).performClick();
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Color.BLUE, drag(20, 200, 300, 200).attributes.style.getColor());
	}

	/** The brush settings open from the top bar for the pen and the shapes too; the paint style dialog (message 23, from the colour button's style circle) sets fill and stroke, cap, join and an effect. */
	@Test
	public void paintStyleDialogStylesTheNextShape() throws Exception {
		tap(main, R.id.bottom_menu);
		click(main, R.id.pen);
		tap(main, R.id.sketch_settings);
		assertTrue(dialog().findViewById(R.id.style_row).isShown());
		close(dialog());
		click(main, R.id.shapes_alt_2);
		tap(main, R.id.sketch_settings);
		dialog().findViewById(R.id.style_fill_and_stroke).performClick();
		close(dialog());
		View button = main.findViewById(R.id.colors_button);
		int w = button.getWidth(), h = button.getHeight(), bh = w / 4;
		float bw = bh * 352f / 211f, x = 258f / 352f * bw, y = h - 69f / 211f * bh;
		touch(button, x, y, x, y);
		AlertDialog paint = dialog();
		paint.findViewById(R.id.cap_square_button).performClick();
		paint.findViewById(R.id.join_miter_button).performClick();
		((Spinner) paint.findViewById(R.id.fill_special_spinner)).setSelection(3);
		settle();
		((SeekBar) dialog().findViewById(R.id.seek_shadow_dx)).setProgress(15);
		button(DialogInterface.BUTTON_NEGATIVE);
		paint.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();

		Stroke rect = drag(60, 60, 200, 200);
		assertEquals(2, rect.attributes.style.order);
		assertEquals(Paint.Cap.SQUARE, rect.attributes.style.stroke.getStrokeCap());
		assertEquals(Paint.Join.MITER, rect.attributes.style.stroke.getStrokeJoin());
		assertEquals(3, rect.attributes.style.fill.special);
		assertEquals(PaintManager.color, pixel(130, 130));
		assertEquals(0, pixel(52, 130));
		assertTrue(Color.alpha(pixel(207, 130)) > 0 && (pixel(207, 130) & 0xFFFFFF) == 0);
	}

	/** A sweep from the size button sets the width; its pressure circle toggles pressure (messages 30/31), kept with the brush. */
	@Test
	public void sizeButtonSetsWidthAndTogglesPressure() throws Exception {
		click(main, R.id.brushes_alt_1);
		View button = main.findViewById(R.id.brushes_button);
		int w = button.getWidth(), h = button.getHeight(), bh = w / 4;
		float bw = bh * 352f / 211f, x = w - bw * 90f / 330f, y = h - bh * 0.44549763f;
		touch(button, x, y, w - w / 10 - w / 4, h - w / 10 - w / 4);
		float width = PaintManager.width;
		assertTrue(width > 1 && width < 50);
		assertEquals(width, drag(60, 60, 200, 200).attributes.style.size, 0);

		click(main, R.id.brushes_alt_3);
		boolean pressure = Pressure.on;
		float px = w - bw * 0.73295456f, py = h - bh * 0.3270142f;
		touch(button, px, py, px, py);
		assertEquals(!pressure, Pressure.on);
		assertEquals(pressure ? "Pressure Off" : "Pressure On", ShadowToast.getTextOfLatestToast());
		click(main, R.id.brushes_alt_3);
		assertEquals(!pressure, Pressure.on);
	}

	/** The eraser clears where it passes; the knife cuts out the area it encloses. */
	@Test
	public void eraserAndKnifeRemovePaint() throws Exception {
		click(main, R.id.brushes_alt_1);
		drag(20, 100, 300, 100);
		int paint = pixel(100, 100);
		assertEquals(paint, pixel(200, 100));
		click(main, R.id.eraser_alt_1);
		stroke(100, 20, 100, 200);
		assertEquals(0, pixel(100, 100));
		assertEquals(paint, pixel(200, 100));

		click(main, R.id.eraser_alt_2);
		stroke(180, 60, 240, 60, 240, 140, 180, 140, 180, 60);
		assertEquals(0, pixel(210, 100));
		assertEquals(paint, pixel(280, 100));
	}

	/** The paint bucket on a closed outline opens the fill dialog; its colour fills the area as a new stroke. */
	@Test
	public void paintBucketFillsAnOutline() throws Exception {
		click(main, R.id.shapes_alt_2);
		click(main, R.id.sketch_settings);
		dialog().findViewById(R.id.style_stroke).performClick();
		close(dialog());
		drag(60, 60, 200, 200);
		assertEquals(0, pixel(130, 130));
		click(main, R.id.bucket_alt_1);
		touch(canvas, 130, 130, 130, 130);
		AlertDialog fill = dialog();
		fill.findViewById(R.id.color_btn).performClick();
		hsv(120);
		button(DialogInterface.BUTTON_POSITIVE);
		int strokes = strokes().size();
		fill.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// The fill runs on a worker thread behind a progress dialog that closes when it is done.
		await(() -> !dialog().isShowing());
		assertEquals(strokes + 1, strokes().size());
		assertEquals(Color.GREEN, pixel(130, 130));
		assertEquals(0, pixel(30, 30));
	}

	/** The shapes dialog (from the brush settings) with its folders' shapes, its edit dialog, the polygon wheel (message 77), a created shape and a selection saved as a shape. */
	@Test
	public void shapesComeFromTheDialogsAndDrawings() throws Exception {
		click(main, R.id.shapes_alt_2);
		pickShape("Geometry", 2);
		drag(60, 60, 200, 200);
		assertEquals(PaintManager.color, pixel(130, 130));
		assertEquals(0, pixel(65, 65));
		// a tile outside Geometry, the first of Arrows: its shaft reaches the box's left edge, with nothing above it
		pickShape("Arrows", 0);
		drag(60, 220, 200, 360);
		assertEquals(PaintManager.color, pixel(62, 290));
		assertEquals(0, pixel(75, 260));

		Container.handler.sendEmptyMessage(77);
		settle();
		Dialog polygon = dialog();
		show(polygon.getWindow().getDecorView());
		View wheel = polygon.findViewById(R.id.polygonwheel);
		touch(wheel, wheel.getWidth() / 2f, wheel.getHeight() / 2f, wheel.getWidth() / 2f, wheel.getHeight() / 2f);
		assertFalse(polygon.isShowing());
		assertEquals(Shape.POLYGON, Shape.shapeType);
		assertEquals(8, drag(160, 380, 200, 400).brush.type);

		click(main, R.id.shapes_alt_4);
		button(DialogInterface.BUTTON_POSITIVE);
		AlertDialog creator = dialog();
		show(creator.getWindow().getDecorView());
		stroke(((ViewGroup) creator.findViewById(android.R.id.custom)).getChildAt(0), 20, 20, 120, 20, 70, 120);
		creator.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		button(DialogInterface.BUTTON_POSITIVE);
		type("tri");
		assertEquals(Shape.CUSTOM, Shape.shapeType);
		click(main, R.id.shapes_alt_4);
		assertEquals(1, ((GridView) dialog().findViewById(R.id.grid)).getAdapter().getCount());
		close(dialog());

		click(main, R.id.selector_alt_1);
		touch(canvas, 130, 130, 130, 130);
		saveSelectionAs(0, "star");
		assertTrue(Arrays.asList(FileManager.getFiles("Paths", false)).containsAll(Arrays.asList("tri.path", "star.shape")));
	}

	/** Picks the folder's tile in the shapes dialog, opened from the brush settings, for a filled shape. */
	private void pickShape(String folder, int tile) throws Exception {
		click(main, R.id.sketch_settings);
		Dialog settings = dialog();
		settings.findViewById(R.id.style_fill).performClick();
		settings.findViewById(R.id.shape_view).performClick();
		Dialog shapes = dialog();
		shapes.findViewById(R.id.folders).performClick();
		pick(folder);
		GridView grid = (GridView) shapes.findViewById(R.id.grid);
		grid.performItemClick(grid.getAdapter().getView(tile, null, grid), tile, tile);
		settle();
		button(DialogInterface.BUTTON_NEGATIVE);
		close(settings);
	}

	/** The selection saved as a stamp is offered by the import menu's stamps and stamps a copy of the selection alone. */
	@Test
	public void savedStampStampsACopy() throws Exception {
		click(main, R.id.shapes_alt_2);
		click(main, R.id.sketch_settings);
		dialog().findViewById(R.id.style_fill).performClick();
		close(dialog());
		drag(60, 60, 160, 160);
		drag(200, 60, 260, 120);
		click(main, R.id.selector_alt_1);
		touch(canvas, 110, 110, 110, 110);
		saveSelectionAs(1, "square");
		assertEquals(Arrays.asList("square.stamp2"), Arrays.asList(FileManager.getFiles("Stamps", false)));

		click(main, R.id.pen);
		click(main, R.id.image);
		pick("STAMPS");
		GridView grid = (GridView) dialog().findViewById(R.id.grid);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		settle();
		Stroke stamp = drag(230, 300, 260, 340);
		assertEquals(6, stamp.brush.type);
		assertEquals(1, stamp.attributes.layer.strokes.size());
		RectF bounds = stamp.getBounds();
		assertEquals(PaintManager.color, pixel((int) bounds.centerX(), (int) bounds.centerY()));

		// after a two-finger gesture on the canvas, the same drag stamps the same size
		pinch(canvas, 160, 200, 100, 100);
		unpinch(canvas, 160, 200, 100);
		assertEquals(bounds.width(), drag(230, 300, 260, 340).getBounds().width(), 1);

		// a tap selects the square below the stamps; the rest, stamps included, saves as a stamp that stamps
		click(main, R.id.pen);
		click(main, R.id.selector_alt_1);
		touch(canvas, 110, 110, 110, 110);
		assertEquals(1, Selection.strokes.size());
		click(main, R.id.other);
		pick("Invert Selection");
		saveSelectionAs(1, "nested");
		click(main, R.id.pen);
		click(main, R.id.image);
		pick("STAMPS");
		grid = (GridView) dialog().findViewById(R.id.grid);
		int nested = Arrays.asList(FileManager.getFiles("Stamps", false)).indexOf("nested.stamp2");
		grid.performItemClick(grid.getAdapter().getView(nested, null, grid), nested, nested);
		settle();
		assertEquals(3, drag(60, 300, 160, 400).attributes.layer.strokes.size());
	}

	/** The text button opens the text bar; its text, size, bold and font make the text stroke placed on the drawing. */
	@Test
	public void textBarMakesATextStroke() throws Exception {
		click(main, R.id.text);
		assertEquals(View.VISIBLE, main.findViewById(R.id.text_bar).getVisibility());
		((EditText) main.findViewById(R.id.text_edit)).setText("Hello");
		((EditText) main.findViewById(R.id.text_size_edit)).setText("40");
		click(main, R.id.text_bold_button);
		click(main, R.id.text_font_button);
		pick(0);
		assertEquals("ARIAL.TTF", TextManager.font);
		stroke(100, 200, 150, 200);
		click(main, R.id.text);
		Stroke text = last();
		assertEquals(11, text.brush.type);
		assertEquals("Hello", text.attributes.image);
		assertEquals("ARIAL.TTF", text.attributes.font);
		assertEquals(View.GONE, main.findViewById(R.id.text_bar).getVisibility());
		assertTrue(painted() > 0);

		// the lasso selects the text (drawn within 164..260, 203..235) only when it meets the text's box
		click(main, R.id.selector_alt_2);
		stroke(210, 350, 190, 300, 190, 270, 230, 270, 230, 300);
		settle();
		assertFalse(Selection.strokes.contains(text));
		stroke(140, 120, 140, 180, 140, 260, 290, 260, 290, 180, 140, 180);
		settle();
		assertTrue(Selection.strokes.contains(text));
	}

	/** The pen button, like a second press of the text or image button, leaves the mode with the typed text and the picture placed. */
	@Test
	public void penButtonPlacesPendingTextAndImage() throws Exception {
		click(main, R.id.text);
		((EditText) main.findViewById(R.id.text_edit)).setText("Hello");
		stroke(100, 200, 150, 200);
		click(main, R.id.pen);
		assertEquals("Hello", last().attributes.image);
		assertEquals(View.GONE, main.findViewById(R.id.text_bar).getVisibility());

		String picture = picture("blue.png", Color.BLUE);
		click(main, R.id.image);
		pickPicture(picture);
		click(main, R.id.pen);
		assertEquals(picture, last().attributes.image);
		assertEquals(0, DesignMainView.mode);
		assertEquals(1, BrushManager.brush.type);
	}

	/** A picked image is placed on the drawing; "Change Image" on the selected image replaces its picture. */
	@Test
	public void imageIsPlacedAndChanged() throws Exception {
		String first = picture("blue.png", Color.BLUE), second = picture("green.png", Color.GREEN);
		click(main, R.id.image);
		pickPicture(first);
		assertEquals(3, DesignMainView.mode);
		click(main, R.id.image);
		Stroke image = last();
		assertEquals(10, image.brush.type);
		assertEquals(first, image.attributes.image);
		int[] at = find(Color.BLUE);
		int x = at[0], y = at[1];

		// A tap amid the picture, off its outline, selects it.
		click(main, R.id.selector_alt_1);
		RectF shown = image.getBounds();
		stroke(shown.centerX(), shown.centerY());
		assertTrue(Selection.strokes.contains(image));
		click(main, R.id.other);
		pick("Change Image");
		pickPicture(second);
		assertEquals(second, image.attributes.image);
		assertEquals(Color.GREEN, pixel(x, y));
	}

	// ---- helpers: the user's hand ----

	/** Types text into the name prompt on screen and presses its Ok; the save runs on a worker thread. */
	private static void type(String text) throws Exception {
		field().setText(text);
		button(DialogInterface.BUTTON_POSITIVE);
		settle();
	}

	/** Touches view down at the first point, through the others, up at the last; the canvas is drawn as the screen would, before the up too. */
	private void stroke(View view, float... xy) throws Exception {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for (int i = 2; i < xy.length; i += 2) {
			for (int k = 1; k <= 5; k++) {
				t += 10;
				view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, xy[i - 2] + (xy[i] - xy[i - 2]) * k / 5, xy[i - 1] + (xy[i + 1] - xy[i - 1]) * k / 5, 0));
			}
		}
		show(canvas);
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
		show(canvas);
	}

	private void stroke(float... xy) throws Exception {
		stroke(canvas, xy);
	}

	/** A tap when both points are the same, else a drag. */
	private void touch(View view, float x0, float y0, float x1, float y1) throws Exception {
		if (x0 == x1 && y0 == y1) stroke(view, x0, y0);
		else stroke(view, x0, y0, x1, y1);
	}

	/** A drag on the canvas with the current brush; returns the stroke it added. */
	private Stroke drag(float x0, float y0, float x1, float y1) throws Exception {
		int before = strokes().size();
		stroke(x0, y0, x1, y1);
		assertEquals(before + 1, strokes().size());
		return last();
	}

	/** Draws with the current brush: the pens put their points by taps, the line pen ends on its last point, the bezier pen when pressed again. */
	private void drawsAStroke(String brush) throws Exception {
		int before = strokes().size();
		stroke(40, 60, 190, 160);
		if (Symmetry.brush.type == 1) {
			touch(canvas, 190, 160, 190, 160);
			if (Symmetry.brush instanceof Pen2) {
				touch(canvas, 100, 250, 100, 250);
				click(main, R.id.pen);
			}
		}
		assertEquals(brush, before + 1, strokes().size());
		RectF bounds = last().getBounds();
		assertTrue(brush, bounds.width() > 0 && bounds.height() > 0);
	}

	/** Taps the size button, which opens the brush picker (message 100), and picks its last entry. */
	private Dialog pickLastBrush() throws Exception {
		View button = main.findViewById(R.id.brushes_button);
		int w = button.getWidth(), h = button.getHeight(), bh = w / 4;
		float x = w - bh * 352f / 211f * 90f / 330f, y = h - bh * 0.44549763f;
		touch(button, x, y, x, y);
		ViewGroup entries = (ViewGroup) dialog().findViewById(R.id.stroke_layout);
		Dialog picker = dialog();
		entries.getChildAt(entries.getChildCount() - 1).performClick();
		settle();
		return picker;
	}

	/** Selection's edit options (the "other" button, message 85), "Save As..." (message 108), then shape (0) or stamp (1). */
	private void saveSelectionAs(int what, String name) throws Exception {
		click(main, R.id.other);
		pick("Save As...");
		pick(what);
		type(name);
	}

	/** Sets the colour dialog on screen to the hue, at full saturation and brightness; returns its bars. */
	private static ViewGroup hsv(int hue) {
		ViewGroup bars = (ViewGroup) ((ViewGroup) ((ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
		((SeekBar) bars.getChildAt(2)).setProgress(hue);
		((SeekBar) bars.getChildAt(4)).setProgress(100);
		((SeekBar) bars.getChildAt(6)).setProgress(100);
		return bars;
	}

	private String picture(String name, int color) throws Exception {
		return GalleryJobsTest.image(new File(main.getCacheDir(), name), 40, 30, color, Bitmap.CompressFormat.PNG).getPath();
	}

	/** Answers the import menu with its gallery entry and the gallery with the picture. */
	private void pickPicture(String file) throws Exception {
		pick("GALLERY");
		Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(file))));
		settle();
		show(canvas);
	}

	// ---- helpers: what the drawing holds ----

	private static List<Stroke> strokes() {
		return LayersManager.getSelected().strokes;
	}

	private static Stroke last() {
		return strokes().get(strokes().size() - 1);
	}

	/** The selected layer's pixel as drawn. */
	private static int pixel(int x, int y) {
		return LayersManager.image.getPixel(x, y);
	}

	/** A pixel of the given colour, inside its area. */
	private static int[] find(int color) {
		for (int x = 0; x < LayersManager.image.getWidth() - 2; x++)
			for (int y = 0; y < LayersManager.image.getHeight() - 2; y++)
				if (pixel(x, y) == color && pixel(x + 2, y + 2) == color) return new int[] {x + 2, y + 2};
		throw new AssertionError("no " + Integer.toHexString(color) + " drawn");
	}

	private static int painted() {
		int n = 0;
		for (int x = 0; x < LayersManager.image.getWidth(); x++)
			for (int y = 0; y < LayersManager.image.getHeight(); y++)
				if (Color.alpha(pixel(x, y)) > 0) n++;
		return n;
	}
}
