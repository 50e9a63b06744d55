/*
 * Checks PathTracer edits and Style hit tests under Robolectric's native graphics mode, so
 * Android's Path, PathMeasure and Region compute real geometry. Small helpers build an open corner
 * and closed rectangles. Others turn a path into comparable values: its moveable points as rounded
 * text, its exact bounds, or a Region for point probes. Each test builds paths, edits them and
 * checks the resulting points, bounds or areas.
 */
package com.dalvetec.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.Region;

import custom.utils.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Path edits of the path editor and the selection menu: cut, delete, curve and corner, close and
 * open, the boolean operations; and a style's hit tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PathEditsTest {

	/**
	 * Open L shape with anchors (0,0), (100,0), (100,100).
	 */
	private static PathTracer corner() {
		PathTracer p = new PathTracer();
		p.moveTo(0, 0);
		p.lineTo(100, 0);
		p.lineTo(100, 100);
		return p;
	}

	/**
	 * Closed rectangle with corners in the order left-top, right-top, right-bottom, left-bottom.
	 */
	private static PathTracer square(float l, float t, float r, float b) {
		PathTracer p = new PathTracer();
		p.moveTo(l, t);
		p.lineTo(r, t);
		p.lineTo(r, b);
		p.lineTo(l, b);
		p.close();
		return p;
	}

	private static String points(PathTracer p) {
		StringBuilder s = new StringBuilder();
		// Rounds to two decimals so float noise matches fixed strings, e.g. 66.6667 becomes 6667 /
		// 100f = 66.67.
		for (Point q : p.getMoveablePoints()) s.append(Math.round(q.x * 100) / 100f).append(',').append(Math.round(q.y * 100) / 100f).append(' ');
		return s.toString().trim();
	}

	private static RectF bounds(PathTracer p) {
		RectF r = new RectF();
		p.computeBounds(r, true);
		return r;
	}

	private static Region area(PathTracer p) {
		Region r = new Region();
		// Region.setPath needs a clip; all shapes here lie well inside ±1000.
		r.setPath(p, new Region(-1000, -1000, 1000, 1000));
		return r;
	}

	@Test
	public void cutDeleteCurveCornerCloseAndOpenKeepTheRightPoints() {
		PathTracer p = corner();
		// The probe lies 3 units off the first segment, and the new anchor lands on the line at
		// (50,0).
		p.cut(new Point(50, 3), true);
		assertEquals("0.0,0.0 50.0,0.0 100.0,0.0 100.0,100.0", points(p));
		assertEquals(new RectF(0, 0, 100, 100), bounds(p));
		p.delete(p.getMoveablePoint(1));
		assertEquals("0.0,0.0 100.0,0.0 100.0,100.0", points(p));

		// a cut curve keeps its shape
		PathTracer arch = new PathTracer();
		arch.moveTo(0, 0);
		// With control points (0,100) and (100,100), the curve's midpoint is x = (3·100 + 100) / 8
		// = 50 and y = (3·100 + 3·100) / 8 = 75.
		arch.cubicTo(0, 100, 100, 100, 100, 0);
		float length = new PathMeasure(arch, false).getLength();
		arch.cut(new Point(50, 80), true);
		// Seven points: start, two handles, the new anchor, two handles, end.
		assertEquals(7, arch.getMoveablePoints().size());
		assertEquals(50, arch.getMoveablePoint(3).x, 0.5f);
		assertEquals(75, arch.getMoveablePoint(3).y, 0.5f);
		assertEquals(length, new PathMeasure(arch, false).getLength(), 0.5f);

		// a corner made a curve gets handles on both sides, keeping the lines straight
		Point anchor = p.getMoveablePoint(1);
		assertTrue(p.isConvertable(anchor));
		// The returned index is the anchor's. Each handle sits a third of the way along its line:
		// 100 − 100/3 = 66.67 toward (0,0), and 100/3 = 33.33 toward (100,100).
		int i = p.convertToCurve(anchor);
		List<Point> pts = p.getMoveablePoints();
		assertEquals(anchor, pts.get(i));
		assertEquals(66.67f, pts.get(i - 1).x, 0.01f);
		assertEquals(0, pts.get(i - 1).y, 0.01f);
		assertEquals(100, pts.get(i + 1).x, 0.01f);
		assertEquals(33.33f, pts.get(i + 1).y, 0.01f);
		assertEquals(new RectF(0, 0, 100, 100), bounds(p));
		// a dragged handle bends it; back to a corner puts the handles on the anchor again
		pts.get(i + 1).x = 140;
		p.reconstruct();
		assertTrue(bounds(p).right > 110);
		p.convertToAngle(anchor);
		pts = p.getMoveablePoints();
		i = pts.indexOf(anchor);
		for (Point handle : new Point[] {pts.get(i - 1), pts.get(i + 1)}) {
			assertEquals(100, handle.x, 0);
			assertEquals(0, handle.y, 0);
		}
		assertEquals(new RectF(0, 0, 100, 100), bounds(p));

		// close and open; the closing line can be cut like any other
		p = corner();
		p.close();
		assertTrue(p.isClosed());
		assertEquals(0, p.getEndPoint(true).x, 0);
		assertEquals(100, p.getEndPoint(false).y, 0);
		// The closing line runs from (100,100) to (0,0). The probe (52,48) projects onto it at
		// (50,50), which is appended as the last point.
		p.cut(new Point(52, 48), true);
		assertTrue(p.isClosed());
		assertEquals("0.0,0.0 100.0,0.0 100.0,100.0 50.0,50.0", points(p));
		p.unClose();
		assertFalse(p.isClosed());
		assertEquals("0.0,0.0 100.0,0.0 100.0,100.0 50.0,50.0", points(p));
		// deleting the first anchor starts the path at the next one
		p.delete(p.getStartPoint());
		assertEquals("100.0,0.0 100.0,100.0 50.0,50.0", points(p));
	}

	@Test
	public void booleanOperationsGiveEditablePaths() {
		PathTracer a = square(0, 0, 100, 100), b = square(50, 50, 150, 150);
		// The op codes as used here: 0 intersect, 1 union, 2 subtract, 3 xor.
		PathTracer union = PathTracer.booleanOp(a, b, 1);
		PathTracer intersect = PathTracer.booleanOp(a, b, 0);
		PathTracer subtract = PathTracer.booleanOp(a, b, 2);
		PathTracer xor = PathTracer.booleanOp(a, b, 3);
		assertEquals(new RectF(0, 0, 150, 150), bounds(union));
		assertEquals(new RectF(50, 50, 100, 100), bounds(intersect));
		assertEquals(new RectF(0, 0, 100, 100), bounds(subtract));
		// Probes lie only in a, in both, only in b, and in neither. Rows of inside follow the
		// order of results.
		Point[] probes = {new Point(25, 25), new Point(75, 75), new Point(125, 125), new Point(125, 25)};
		boolean[][] inside = {
				{true, true, true, false},
				{false, true, false, false},
				{true, false, false, false},
				{true, false, true, false}};
		PathTracer[] results = {union, intersect, subtract, xor};
		for (int r = 0; r < results.length; r++) {
			for (int k = 0; k < probes.length; k++) {
				assertEquals("op result " + r + " at " + probes[k], inside[r][k],
						area(results[r]).contains((int) probes[k].x, (int) probes[k].y));
			}
		}
		// the selection menu puts the result into the first stroke's path: its points are editable
		PathTracer target = new PathTracer();
		target.set(intersect);
		List<String> corners = new ArrayList<String>();
		for (Point q : target.getMoveablePoints()) corners.add(Math.round(q.x) + "," + Math.round(q.y));
		assertTrue(corners.toString(), corners.containsAll(Arrays.asList("50,50", "100,50", "100,100", "50,100")));
		// The bounds reaching 0 show that the first point of the copied intersection sat at x 50.
		target.getMoveablePoint(0).x -= 50;
		target.getMoveablePoint(0).y -= 50;
		target.reconstruct();
		assertEquals(0, bounds(target).left, 0);
	}

	@Test
	public void styleHitTestsFollowFillAndOutline() {
		PathTracer box = square(0, 0, 100, 100);
		Style filled = new Style();
		filled.order = StyleManager.FILL_NO_STROKE;
		assertTrue(filled.contains(50, 50, box));
		assertFalse(filled.contains(110, 50, box));

		Style outline = new Style();
		// With width 10, the edge at x 100 is hit up to 8 units out but not at 15, and the
		// interior isn't hit.
		outline.order = StyleManager.STROKE_NO_FILL;
		outline.stroke.setStrokeWidth(10);
		assertFalse(outline.contains(50, 50, box));
		assertTrue(outline.contains(100, 50, box));
		assertTrue(outline.contains(108, 50, box));
		assertFalse(outline.contains(115, 50, box));

		// lasso selection: an overlapping lasso catches the stroke, a distant one doesn't
		PathTracer lasso = square(90, 40, 130, 60);
		Region lassoArea = area(lasso);
		RectF lassoBounds = bounds(lasso);
		PathMeasure measure = new PathMeasure(lasso, false);
		assertTrue(outline.contains(lassoArea, lasso, measure, box, lassoBounds));
		PathTracer far = square(300, 300, 340, 340);
		assertFalse(outline.contains(area(far), far, new PathMeasure(far, false), box, bounds(far)));
		// a hairline with no area is still caught
		Style hairline = new Style();
		hairline.stroke.setStrokeWidth(0);
		PathTracer line = new PathTracer();
		line.moveTo(0, 50);
		line.lineTo(200, 50);
		assertTrue(hairline.contains(lassoArea, lasso, measure, line, lassoBounds));
	}
}
