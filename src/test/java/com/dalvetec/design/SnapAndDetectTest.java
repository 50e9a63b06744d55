package com.dalvetec.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;

import com.dalvetec.design.brushes.CurveGuide;
import com.dalvetec.design.brushes.LineGuide;

import custom.utils.Point;
import custom.utils.UsefulMethods;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The foundation classes as the tools use them: guide snapping, the path editor's cut and
 * intersection snap, and the line and curve detection of the simplify dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnapAndDetectTest {

	private static void assertAt(float x, float y, Point p, float tolerance) {
		assertEquals("x of " + p, x, p.x, tolerance);
		assertEquals("y of " + p, y, p.y, tolerance);
	}

	@Test
	public void guidesSnapPointsOntoThemselves() {
		Camera.screen_w = 800;
		Camera.screen_h = 600;
		GuideLines.clear();
		LineGuide.init();
		Matrix rotate = new Matrix();
		rotate.setRotate(45, 400, 300);
		GuideLines.transform(rotate);
		// a stroke started on the ruler stays on it
		LineGuide.setStartDistance(new Point(400, 300));
		Point p = new Point(500, 300);
		GuideLines.snap(p);
		assertAt(450, 350, p, 0.01f);
		// one started beside it keeps its distance: a parallel line
		LineGuide.setStartDistance(new Point(400, 320));
		p = new Point(500, 300);
		GuideLines.snap(p);
		assertAt(440, 360, p, 0.01f);

		GuideLines.clear();
		CurveGuide.init();
		Point near = new Point(400, 300);
		GuideLines.snap(near);
		assertAt(400, 356.25f, near, 1);
		Point far = new Point(400, 150);
		GuideLines.snap(far);
		assertAt(400, 150, far, 0);
		GuideLines.clear();
	}

	@Test
	public void strokeEditorCutsOnTapAndSnapsToCrossingOfNeighbours() {
		Attributes attributes = new Attributes();
		PathTracer path = attributes.path;
		path.moveTo(0, 0);
		path.lineTo(100, 0);
		path.lineTo(120, 60);
		path.lineTo(150, 50);
		path.lineTo(150, 100);
		StrokeEditor.init(new Stroke(null, attributes));

		// no point within reach, but the line is: a new anchor is cut in there and grabbed
		assertTrue(StrokeEditor.onDown(50, 4));
		List<Point> points = path.getMoveablePoints();
		assertEquals(6, points.size());
		assertAt(50, 0, points.get(1), 0.5f);

		// dragging (120,60) near where the lines through its neighbours cross puts it there
		assertTrue(StrokeEditor.onDown(120, 60));
		assertTrue(StrokeEditor.onMove(146, 4));
		assertAt(150, 0, path.getMoveablePoint(3), 0);
		StrokeEditor.active = false;
	}

	@Test
	public void simplifyFindsCornersLinesAndCurves() {
		// the defaults; the simplify dialog's sliders change them
		SmartPathDetector.CORNER_DETECTION = 70;
		SmartPathDetector.LINE_DETAIL = 5;
		SmartPathDetector.LINE_ERROR = 10;
		SmartPathDetector.CURVE_DETAIL = 5;
		SmartPathDetector.CURVE_ERROR = 1.5f;

		List<Point> corner = new LinkedList<Point>();
		for (int i = 0; i <= 20; i++) corner.add(new Point(i * 5, i % 2 == 0 ? 0 : 1));
		for (int i = 1; i <= 20; i++) corner.add(new Point(100, i * 5));
		List<Point> lines = SmartPathDetector.getPathFromPoints(corner).getMoveablePoints();
		assertEquals(3, lines.size());
		assertAt(0, 0, lines.get(0), 0);
		assertAt(100, 0, lines.get(1), 0);
		assertAt(100, 100, lines.get(2), 0);

		List<Point> arc = new ArrayList<Point>();
		for (int d = 0; d <= 90; d++) {
			double a = Math.toRadians(d);
			arc.add(new Point((float) (100 * Math.cos(a)), (float) (100 * Math.sin(a))));
		}
		PathTracer curve = SmartPathDetector.getPathFromPoints(arc);
		assertEquals(4, curve.getMoveablePoints().size());
		for (Point p : arc) {
			Point q = curve.getClosestPoint(p, 1);
			assertTrue("curve misses " + p, UsefulMethods.dist(p.x, p.y, q.x, q.y) < 1);
		}
	}
}
