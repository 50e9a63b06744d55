/*
 * Parses SVG and EPS into the app's layer and stroke model and checks the paints, paint order,
 * path bounds and points that come out. Inline SVG goes through SVGParser from an in-memory
 * stream; a built drawing is exported by LayersManager.saveAsSVG and EPSUtils.write and read back
 * from the files FileManager names; damaged SVG must raise SVGParseException. Each test depends on
 * setUp having initialised FileManager, given Container a main-looper handler and set Camera's
 * screen and canvas sizes to 800 by 600. The helpers compare path bounds within 0.01 and check
 * that each read stroke carries exactly one paint.
 */
package custom.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.dalvetec.design.Attributes;
import com.dalvetec.design.BrushManager;
import com.dalvetec.design.Camera;
import com.dalvetec.design.Container;
import com.dalvetec.design.FileManager;
import com.dalvetec.design.Layer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.Stroke;
import com.dalvetec.design.Style;
import com.dalvetec.design.StyleManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * SVG import (custom.utils.SVGParser) into layers with their paths and colours, SVG and EPS
 * written by the app read back, and damaged SVG files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SvgEpsTest {

	@Before
	public void setUp() {
		// Initialised before any test calls FileManager's save or path methods.
		FileManager.init(RuntimeEnvironment.getApplication());
		Container.handler = new Handler(Looper.getMainLooper());
		// 800 by 600 matches the canvas the EPS test draws on and the other EPS's bounding box.
		Camera.screen_w = Camera.w = 800;
		Camera.screen_h = Camera.h = 600;
	}

	private static SVG parse(String xml) throws IOException {
		return SVGParser.getSVGFromInputStream(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	private static RectF bounds(Stroke s) {
		RectF r = new RectF();
		// Bounds come from the path alone, so stroke width does not widen them and a fill and its
		// outline of one shape compare equal.
		s.attributes.path.computeBounds(r, true);
		return r;
	}

	private static void assertBounds(RectF expected, Stroke s) {
		RectF r = bounds(s);
		assertEquals("left", expected.left, r.left, 0.01f);
		assertEquals("top", expected.top, r.top, 0.01f);
		assertEquals("right", expected.right, r.right, 0.01f);
		assertEquals("bottom", expected.bottom, r.bottom, 0.01f);
	}

	/** The colour and width a one-paint stroke of an import draws with. */
	private static void assertPaint(Paint.Style kind, int color, float width, Stroke s) {
		Style style = s.attributes.style;
		Paint p = kind == Paint.Style.FILL ? style.fill : style.stroke;
		// One paint per stroke is checked through the order: FILL_NO_STROKE for a fill,
		// STROKE_NO_FILL for an outline.
		assertEquals(kind == Paint.Style.FILL ? StyleManager.FILL_NO_STROKE : StyleManager.STROKE_NO_FILL, style.order);
		// Hex strings make a failure show readable ARGB values, such as 80000000 for
		// half-transparent black.
		assertEquals(Integer.toHexString(color), Integer.toHexString(p.getColor()));
		// Only outlines have their width checked; fill callers pass 0, which is ignored.
		if (kind == Paint.Style.STROKE) assertEquals(width, p.getStrokeWidth(), 0.01f);
	}

	@Test
	public void svgBecomesLayersWithPathsAndColours() throws IOException {
		// A 200-wide output over a 400-wide viewBox scales coordinates and stroke widths by 0.5:
		// the rect's 20..120 by 20..80 becomes 10..60 by 10..40, and stroke-width 4 becomes 2.
		SVG svg = parse("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"200\" height=\"100\" viewBox=\"0 0 400 200\">"
				+ "<g id=\"back\"><rect x=\"20\" y=\"20\" width=\"100\" height=\"60\" fill=\"#ff0000\" stroke=\"blue\" stroke-width=\"4\"/></g>"
				+ "<g transform=\"translate(200,0)\">"
				+ "<path d=\"M 10 10 L 110 10 L 60 90 Z\" style=\"fill:rgb(0,128,0);stroke:none\"/>"
				+ "<circle cx=\"100\" cy=\"100\" r=\"50\" fill=\"none\" stroke=\"#000\" opacity=\"0.5\"/>"
				+ "</g></svg>");
		assertEquals(2, svg.layers.size());
		List<Stroke> back = svg.layers.get(0).strokes;
		// A shape with both fill and stroke splits into two strokes on the same path, fill first.
		assertEquals(2, back.size());
		assertPaint(Paint.Style.FILL, Color.RED, 0, back.get(0));
		assertPaint(Paint.Style.STROKE, Color.BLUE, 2, back.get(1));
		assertBounds(new RectF(10, 10, 60, 40), back.get(0));
		assertBounds(new RectF(10, 10, 60, 40), back.get(1));

		List<Stroke> front = svg.layers.get(1).strokes;
		assertEquals(2, front.size());
		assertPaint(Paint.Style.FILL, Color.rgb(0, 128, 0), 0, front.get(0));
		// translate(200,0) applies before the scale: the triangle's (210,10), (310,10) and
		// (260,90) become (105,5), (155,5) and (130,45).
		assertBounds(new RectF(105, 5, 155, 45), front.get(0));
		assertEquals(true, front.get(0).attributes.path.isClosed());
		// The circle has no stroke-width, so the default 1 scales to 0.5; opacity 0.5 becomes
		// alpha 0x80 on black; centre (300,100) with radius 50 scales to the 125..175 by 25..75
		// box.
		assertPaint(Paint.Style.STROKE, 0x80000000, 0.5f, front.get(1));
		assertBounds(new RectF(125, 25, 175, 75), front.get(1));
	}

	private static List<Stroke> drawing() {
		// A closed leaf drawn with fill then outline, plus an open line with only an outline:
		// three paints in all, hence three strokes read back.
		Attributes leaf = new Attributes();
		leaf.path.moveTo(100, 100);
		leaf.path.lineTo(300, 100);
		leaf.path.cubicTo(300, 250, 150, 300, 100, 200);
		leaf.path.close();
		leaf.style.order = StyleManager.FILL_THEN_STROKE;
		leaf.style.fill.setColor(0xff336699);
		leaf.style.stroke.setColor(0xffcc0000);
		leaf.style.stroke.setStrokeWidth(6);
		leaf.style.stroke.setStrokeCap(Paint.Cap.ROUND);
		leaf.style.stroke.setStrokeJoin(Paint.Join.BEVEL);
		Attributes line = new Attributes();
		line.path.moveTo(400, 500);
		line.path.lineTo(700, 450.5f);
		line.style.order = StyleManager.STROKE_NO_FILL;
		line.style.stroke.setColor(0xff00ff00);
		line.style.stroke.setStrokeWidth(3);
		return Arrays.asList(new Stroke(BrushManager.getBrush(1), leaf), new Stroke(BrushManager.getBrush(1), line));
	}

	/** A drawing's strokes come back one per drawn paint: fill first, then outline. */
	private static void assertReadBack(List<Stroke> drawn, List<Stroke> read) throws IOException {
		Stroke leaf = drawn.get(0), line = drawn.get(1);
		assertEquals(3, read.size());
		assertPaint(Paint.Style.FILL, 0xff336699, 0, read.get(0));
		assertPaint(Paint.Style.STROKE, 0xffcc0000, 6, read.get(1));
		assertEquals(Paint.Cap.ROUND, read.get(1).attributes.style.stroke.getStrokeCap());
		assertEquals(Paint.Join.BEVEL, read.get(1).attributes.style.stroke.getStrokeJoin());
		assertPaint(Paint.Style.STROKE, 0xff00ff00, 3, read.get(2));
		for (int i = 0; i < 3; i++) {
			// Strokes 0 and 1 come from the leaf, stroke 2 from the line.
			Stroke expected = i < 2 ? leaf : line;
			assertBounds(bounds(expected), read.get(i));
			assertEquals(expected.attributes.path.isClosed(), read.get(i).attributes.path.isClosed());
			// The points must match in count and position within 0.01, not only the overall
			// bounds.
			List<Point> e = expected.attributes.path.getMoveablePoints(), a = read.get(i).attributes.path.getMoveablePoints();
			assertEquals(e.size(), a.size());
			for (int k = 0; k < e.size(); k++) {
				assertEquals(e.get(k).x, a.get(k).x, 0.01f);
				assertEquals(e.get(k).y, a.get(k).y, 0.01f);
			}
		}
	}

	@Test
	public void exportedSvgAndEpsReadBackAsTheSameStrokes() throws IOException {
		List<Stroke> drawn = drawing();
		Layer layer = new Layer(0);
		for (Stroke s : drawn) layer.addStroke(s);
		// saveAsSVG exports from LayersManager's static state, so the drawing's single layer
		// replaces its layers.
		LayersManager.layers = new LinkedList<Layer>(Arrays.asList(layer));
		LayersManager.background = Color.WHITE;
		try {
			LayersManager.saveAsSVG(RuntimeEnvironment.getApplication(), "export", new Handler(Looper.getMainLooper()));
		} catch (IOException closedTwice) {
			// it flushes its writer after closing it; StitchingService reports the export done
			// either way, and the file is complete
		}
		// The export went to export.svg in the SVG folder, read here through the same FileManager
		// path.
		SVG svg = SVGParser.getSVGFromInputStream(new FileInputStream(FileManager.getFilePath("SVG", "export.svg")));
		// the background rect comes first, on a layer of its own, then the drawing's layer
		assertEquals(2, svg.layers.size());
		assertPaint(Paint.Style.FILL, Color.WHITE, 0, svg.layers.get(0).strokes.get(0));
		assertReadBack(drawn, svg.layers.get(1).strokes);

		// an import draws each stroke onto the editor's canvas as it adds it
		LayersManager.mCanvas = new Canvas(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888));
		// EPSUtils.write takes the strokes directly and saves into the Extra folder that load
		// reads from.
		EPSUtils.write("export.eps", drawn);
		EPS eps = EPSUtils.load(FileManager.getFilePath("Extra", "export.eps"));
		// EPS keeps no layers: all three strokes come back on one.
		assertEquals(1, eps.layers.size());
		assertReadBack(drawn, eps.layers.get(0).strokes);

		// another program's EPS: a paint ends the path, a transform moves the points after it
		FileManager.save("Extra", "other.eps", ("%!PS-Adobe-3.0 EPSF-3.0\n%%BoundingBox: 0 0 800 600\n0 0 moveto\n100 0 lineto\nstroke\n"
				+ "10 20 translate\n2 2 scale\n0 25 moveto\n50 25 lineto\nstroke\n").getBytes());
		List<Stroke> other = EPSUtils.load(FileManager.getFilePath("Extra", "other.eps")).layers.get(0).strokes;
		// Each stroke operator ends one path, giving two strokes.
		assertEquals(2, other.size());
		// The second path's (0,25) and (50,25) go through translate 10 20 and scale 2 to (10,70)
		// and (110,70); with the 600-high bounding box, y is flipped to 600 - 70 = 530.
		assertEquals(new RectF(10, 530, 110, 530), other.get(1).getBounds());
	}

	@Test
	public void damagedSvgThrowsTheUncheckedParseError() throws IOException {
		// Gallery and PathManager catch it and show or keep what they had
		for (String bad : new String[] {"not xml at all", "<svg><path d=\"M0 0 L10 10\"></svg>", "<html><body/></html>"}) {
			// Text that is not XML, an unclosed path element, and well-formed XML with no svg root
			// must each throw SVGParseException.
			try {
				parse(bad);
				fail("parsed: " + bad);
			} catch (SVGParseException expected) {
			}
		}
		// broken path data ends that path where it breaks
		SVG svg = parse("<svg xmlns=\"http://www.w3.org/2000/svg\"><path d=\"M 0 0 L 10 0 L 10 x L 0 10\"/></svg>");
		assertEquals(1, svg.layers.size());
		assertEquals(1, svg.layers.get(0).strokes.size());
		// Parsing stops at the bad x: only M 0 0 L 10 0 remains, a flat path from (0,0) to (10,0),
		// and L 0 10 is dropped.
		assertBounds(new RectF(0, 0, 10, 0), svg.layers.get(0).strokes.get(0));
	}
}
