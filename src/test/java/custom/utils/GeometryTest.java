package custom.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dalvetec.infinitestudio.interpolators.AccelInterpolator;
import com.dalvetec.infinitestudio.interpolators.DecelInterpolator;
import com.dalvetec.infinitestudio.interpolators.Interpolator;
import com.dalvetec.infinitestudio.interpolators.LinearInterpolator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The geometry rules the drawing tools rest on: infinite-line crossing and snapping, closest
 * points and splitting of curves, curve fitting, spline resampling, point reduction and easing.
 */
@RunWith(RobolectricTestRunner.class)
public class GeometryTest {

	private static final float E = 0.01f;

	private static void assertAt(float x, float y, Point p, float tolerance) {
		assertEquals("x of " + p, x, p.x, tolerance);
		assertEquals("y of " + p, y, p.y, tolerance);
	}

	@Test
	public void linesCrossAndSnapAsInfiniteLines() {
		// segments that don't reach each other still cross where their lines do
		assertAt(20, 20, new Line(0, 0, 1, 1).intersectsAt(new Line(20, 0, 20, 5)), E);
		assertAt(5, 5, new Line(0, 0, 10, 10).intersectsAt(new Line(0, 10, 10, 0)), E);
		assertNull(new Line(0, 0, 10, 0).intersectsAt(new Line(0, 5, 10, 5)));

		Line diagonal = new Line(0, 0, 10, 10);
		Point p = new Point(0, 10);
		assertEquals(Math.sqrt(50), Line.distanceFromLine(diagonal, p), E);
		Line.snap(diagonal, p);
		assertAt(5, 5, p, E);
		// beyond the segment's end: still onto the line
		Point far = new Point(30, 10);
		Line.snap(new Line(0, 0, 10, 0), far);
		assertAt(30, 0, far, E);

		assertEquals(3 * Math.PI / 2, new Line(0, 0, 0, -1).getAngle(), E);
		assertEquals(7, new Line(7, 0, 7, 10).getXfromY(4), E);
		assertEquals(6, new Line(0, 0, 10, 20).getXfromY(12), E);
		assertEquals(12, new Line(0, 0, 10, 20).getYfromX(6), E);
		// the closest point of a segment stays on it, within the sampling step
		assertAt(10, 0, new Line(0, 0, 10, 0).getClosestPoint(new Point(25, 3), 1), E);
		assertAt(4, 0, new Line(0, 0, 10, 0).getClosestPoint(new Point(4.2f, -8), 1), 0.6f);
	}

	@Test
	public void curvesAreSplitFittedAndResampledOnTheirShape() {
		CubicBezier c = new CubicBezier(0, 0, 0, 100, 100, 100, 100, 0);
		Point on = c.getPointAtT(0.3f);
		assertAt(on.x, on.y, c.getClosestPoint(new Point(on.x, on.y), 1), 1);
		// a point off the curve comes back onto it: the top of this arch is (50, 75)
		assertAt(50, 75, c.getClosestPoint(new Point(50, 90), 1), 1);

		List<CubicBezier> halves = c.cut(new Point(on.x, on.y));
		assertEquals(2, halves.size());
		CubicBezier a = halves.get(0), b = halves.get(1);
		assertAt(0, 0, a.getPointAtT(0), E);
		assertAt(on.x, on.y, a.getPointAtT(1), 1);
		assertAt(a.x4, a.y4, b.getPointAtT(0), E);
		assertAt(100, 0, b.getPointAtT(1), E);
		for (CubicBezier half : halves) {
			Point mid = half.getPointAtT(0.5f);
			Point back = c.getClosestPoint(mid, 0.2f);
			assertTrue("half leaves the curve at " + mid, UsefulMethods.dist(mid.x, mid.y, back.x, back.y) < 0.5f);
		}
		assertSame(c, c.cut(new Point(-10, -10)).get(0));

		// samples of a cubic are fitted back to a curve near all of them (chord-length
		// parameters: close, not exact)
		ArrayList<Point> samples = new ArrayList<Point>();
		for (int i = 0; i <= 40; i++) samples.add(c.getPointAtT(i / 40f));
		Point[] fit = new BezierFit().bestFit(samples);
		assertEquals(4, fit.length);
		assertAt(0, 0, fit[0], E);
		assertAt(100, 0, fit[3], E);
		CubicBezier fitted = new CubicBezier(fit[0].x, fit[0].y, fit[1].x, fit[1].y, fit[2].x, fit[2].y, fit[3].x, fit[3].y);
		for (Point s : samples) {
			Point q = fitted.getClosestPoint(s, 0.5f);
			assertTrue("fit misses " + s, UsefulMethods.dist(s.x, s.y, q.x, q.y) < 6);
		}

		// the Catmull-Rom resampling runs through every original point
		Point[] pts = {new Point(0, 0), new Point(10, 20), new Point(30, 20), new Point(40, 0)};
		Point[] spline = CatmullRomUtils.subdividePoints(pts, 4);
		assertEquals(13, spline.length);
		for (int i = 0; i < pts.length; i++) assertAt(pts[i].x, pts[i].y, spline[4 * i], E);
	}

	@Test
	public void reductionKeepsCornersAndEasingRunsFromZeroToDelta() {
		ArrayList<Point> pts = new ArrayList<Point>();
		for (int i = 0; i <= 10; i++) pts.add(new Point(i * 10, i % 2 == 0 ? 0 : 0.5f));
		for (int i = 1; i <= 10; i++) pts.add(new Point(100, i * 10));
		List<Point> kept = DouglasPeuckerReducer.reduceWithTolerance(pts, 2);
		assertEquals(Arrays.asList(pts.get(0), pts.get(10), pts.get(20)), kept);
		assertEquals(Arrays.asList(pts.get(0), pts.get(20)), DouglasPeuckerReducer.reduceWithTolerance(pts, 1000));

		LinearInterpolator linear = new LinearInterpolator();
		AccelInterpolator accel = new AccelInterpolator(2);
		DecelInterpolator decel = new DecelInterpolator(2);
		for (Interpolator in : Arrays.asList(linear, accel, decel)) {
			assertEquals(0, in.interpolate(80, 0, 10), E);
			assertEquals(80, in.interpolate(80, 10, 10), E);
		}
		assertEquals(20, accel.interpolate(80, 5, 10), E);
		assertEquals(40, linear.interpolate(80, 5, 10), E);
		assertEquals(60, decel.interpolate(80, 5, 10), E);
	}
}
