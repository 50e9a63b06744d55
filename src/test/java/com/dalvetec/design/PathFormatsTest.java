package com.dalvetec.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import custom.utils.Point;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * A path written and read back in each stored format is the same path: binary stroke records
 * (.design), text blocks (.stroke cache and .design2), legacy ".proj" strings and ".shape" files;
 * and damaged files fail with the IOException their readers' callers catch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PathFormatsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		FileManager.init(RuntimeEnvironment.getApplication());
		Container.handler = new Handler(Looper.getMainLooper());
	}

	/** Two contours: a closed one of line, quad and cubic, then an open line; even-odd fill. */
	private static PathTracer samplePath(float dx) {
		PathTracer p = new PathTracer();
		p.moveTo(10 + dx, 20);
		p.lineTo(110 + dx, 20);
		p.quadTo(150 + dx, 60, 110 + dx, 100);
		p.cubicTo(80 + dx, 130, 40 + dx, 130, 10 + dx, 100);
		p.close();
		p.moveTo(200 + dx, 200);
		p.lineTo(250 + dx, 260.5f);
		p.setFillType(Path.FillType.EVEN_ODD);
		return p;
	}

	private static Stroke sampleStroke(float dx) {
		Attributes a = new Attributes();
		a.path = samplePath(dx);
		a.style.order = StyleManager.FILL_THEN_STROKE;
		a.style.fill.setColor(0xff336699);
		a.style.stroke.setColor(0xffcc0000);
		a.style.stroke.setStrokeWidth(4);
		return new Stroke(BrushManager.getBrush(1), a);
	}

	/** The compact string holds fill type, segment kinds and every point. */
	private static String compact(PathTracer p) throws IOException {
		StringWriter s = new StringWriter();
		BufferedWriter w = new BufferedWriter(s);
		p.save(w);
		w.flush();
		return s.toString();
	}

	private static void assertSamePath(PathTracer expected, PathTracer actual) throws IOException {
		assertEquals(compact(expected), compact(actual));
		assertEquals(expected.getFillType(), actual.getFillType());
		// the drawn Path is rebuilt too, not only the record
		RectF e = new RectF(), a = new RectF();
		expected.computeBounds(e, true);
		actual.computeBounds(a, true);
		assertEquals(e, a);
	}

	private static void assertSameStroke(Stroke expected, Stroke actual) throws IOException {
		assertEquals(expected.brush.type, actual.brush.type);
		assertSamePath(expected.attributes.path, actual.attributes.path);
		Style e = expected.attributes.style, a = actual.attributes.style;
		assertEquals(e.order, a.order);
		assertEquals(e.fill.getColor(), a.fill.getColor());
		assertEquals(e.stroke.getColor(), a.stroke.getColor());
		assertEquals(e.stroke.getStrokeWidth(), a.stroke.getStrokeWidth(), 0);
	}

	@Test
	public void strokeRecordsReadBackBinaryAndText() throws IOException {
		Stroke first = sampleStroke(0), second = sampleStroke(300);
		first.attributes.points.add(new Point(1, 2));
		first.attributes.pressures.add(0.5f);

		// binary records back to back, as in a .design stroke list
		File bin = tmp.newFile("strokes.bin");
		FileOutputStream fo = new FileOutputStream(bin);
		first.save(fo);
		second.save(fo);
		fo.close();
		InputStream in = new FileInputStream(bin);
		for (Stroke expected : Arrays.asList(first, second)) {
			Stroke s = new Stroke(null, null);
			s.load(in, ByteBuffer.allocate(4));
			assertSameStroke(expected, s);
			// a stroke's points and pressures are saved with it
			assertEquals(expected.attributes.pressures, s.attributes.pressures);
			assertEquals(expected.attributes.points.size(), s.attributes.points.size());
			for (int i = 0; i < s.attributes.points.size(); i++)
				assertEquals(expected.attributes.points.get(i).y, s.attributes.points.get(i).y, 0);
		}
		assertEquals(-1, in.read());
		in.close();

		// text blocks, as in the .stroke cache files
		File txt = tmp.newFile("strokes.txt");
		FileWriter fw = new FileWriter(txt);
		first.write(fw);
		second.write(fw);
		fw.close();
		BufferedReader r = new BufferedReader(new FileReader(txt));
		for (Stroke expected : Arrays.asList(first, second)) {
			Stroke s = new Stroke(null, null);
			s.load(r.readLine(), r);
			assertSameStroke(expected, s);
		}
		assertEquals(null, r.readLine());
		r.close();
	}

	@Test
	public void legacyProjectAndShapeFilesReadBack() throws Exception {
		// an old ".proj": background, then L opacity S<list id> and s<record> per stroke
		Stroke first = sampleStroke(0), second = sampleStroke(300);
		StringWriter s = new StringWriter();
		BufferedWriter w = new BufferedWriter(s);
		w.write(Integer.toString(Color.BLUE) + "L1.0S0");
		first.save(w);
		second.save(w);
		w.flush();
		FileManager.save("Projects", "old.proj", s.toString().getBytes());
		LayersManager.layers = new LinkedList<Layer>();
		LayersManager.load(RuntimeEnvironment.getApplication(), "old");
		assertEquals(Color.BLUE, LayersManager.background);
		assertEquals(1, LayersManager.layers.size());
		Layer layer = LayersManager.layers.get(0);
		assertEquals(2, layer.strokes.size());
		assertSamePath(first.attributes.path, layer.strokes.get(0).attributes.path);
		assertSamePath(second.attributes.path, layer.strokes.get(1).attributes.path);
		// undo takes back the list's strokes together, and redraws a screen
		Camera.screen_w = Camera.w = 800;
		Camera.screen_h = Camera.h = 600;
		ActionManager.undo();
		assertTrue(layer.strokes.isEmpty());

		// "save as shape" writes the drawing centred on the origin; the shapes dialogs read it
		Layer drawn = new Layer(0);
		drawn.addStroke(sampleStroke(0));
		LayersManager.layers = new LinkedList<Layer>(Arrays.asList(drawn));
		LayersManager.saveAsShape(null, "blob");
		PathTracer shape = new PathTracer();
		PathTracer.loadShape(RuntimeEnvironment.getApplication(), shape, "blob.shape");
		PathTracer expected = samplePath(0);
		expected.setFillType(Path.FillType.WINDING);
		RectF b = new RectF();
		expected.computeBounds(b, false);
		Matrix centre = new Matrix();
		centre.setTranslate(-b.centerX(), -b.centerY());
		expected.transform(centre);
		assertSamePath(expected, shape);
	}

	@Test
	public void damagedFilesFailAsTheirCallersExpect() throws Exception {
		// the shapes dialogs catch IOException for a missing or cut-off shape
		try {
			PathTracer.loadShape(RuntimeEnvironment.getApplication(), new PathTracer(), "missing");
			fail("a missing shape loads");
		} catch (IOException expected) {
		}
		Layer drawn = new Layer(0);
		drawn.addStroke(sampleStroke(0));
		LayersManager.layers = new LinkedList<Layer>(Arrays.asList(drawn));
		LayersManager.saveAsShape(null, "cut");
		File shape = new File(FileManager.getFilePath("Paths", "cut.shape"));
		byte[] whole = Files.readAllBytes(shape.toPath());
		FileManager.save("Paths", "cut.shape", Arrays.copyOf(whole, whole.length / 2));
		try {
			PathTracer.loadShape(RuntimeEnvironment.getApplication(), new PathTracer(), "cut");
			fail("a cut-off shape loads");
		} catch (IOException expected) {
		}

		// opening or converting a project catches IOException for a cut-off stroke record
		File bin = tmp.newFile("cut.bin");
		FileOutputStream fo = new FileOutputStream(bin);
		sampleStroke(0).save(fo);
		fo.close();
		byte[] record = Files.readAllBytes(bin.toPath());
		for (int length : new int[] {30, record.length - 10}) {
			InputStream in = new ByteArrayInputStream(Arrays.copyOf(record, length));
			try {
				new Stroke(null, null).load(in, ByteBuffer.allocate(4));
				fail("a stroke cut at " + length + " of " + record.length + " bytes loads");
			} catch (IOException expected) {
			}
		}

		// a damaged ".proj" opens as one blank layer on white
		FileManager.save("Projects", "bad.proj", "x1L1.0S0s1bbM0,0T5,5".getBytes());
		LayersManager.layers = new LinkedList<Layer>();
		LayersManager.load(RuntimeEnvironment.getApplication(), "bad");
		assertEquals(Color.WHITE, LayersManager.background);
		assertEquals(1, LayersManager.layers.size());
		assertTrue(LayersManager.layers.get(0).strokes.isEmpty());
	}
}
