/*
 * Turns a freehand path into a cleaner one. analyzePath walks the path in fixed steps and keeps
 * the start, the points where the tangent turns sharply or drifts from the last kept direction,
 * and the end. getAdjustedPath then joins those points with lines and quadratics, closing the
 * shape when the ends are near; create runs both in that order. getPathFromPoints is a separate
 * route: it drops near-duplicate points, splits the polyline at sharp corners and fits each piece
 * with lines, quadratics or cubics through getSegments. All thresholds are shared public statics,
 * and simplify overwrites some of them, so later calls see the changed values.
 */
package com.dalvetec.design;

import android.graphics.Path;
import android.graphics.PathMeasure;

import com.dalvetec.design.brushes.Brush;

import custom.utils.BezierFit;
import custom.utils.CubicBezier;
import custom.utils.Debugger;
import custom.utils.Line;
import custom.utils.Point;
import custom.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SmartPathDetector {

	//basic control
	public static float CLOSE_DISTANCE = 40;
	/**
	 * Sampling step, in path length units, for analyzePath; also the window over which a reference
	 * tangent is averaged.
	 */
	public static float SEGMENT_LENGTH = 5;
	
	//detection
	public static float TURN_TRESHOLD = 60;
	/**
	 * Degrees between the current tangent and the last kept direction that mark a curve point.
	 */
	public static float CURVE_THRESHOLD = 30;
	
	//level of smoothing
	public static float SMOOTH_THRESHOLD = 45;
	
	//level of detail
	public static float CORNER_DETECTION = 70;//detects corners
	public static float LINE_DETAIL = 5;//detects straight lines
	/**
	 * Largest average distance of inner points from the chord for a piece to be drawn as one
	 * straight line; LINE_DETAIL is passed to Line.getClosestPoint.
	 */
	public static float LINE_ERROR = 10;
	public static float CURVE_DETAIL = 5;//detects curves
	/**
	 * Largest average distance of inner points from a fitted cubic for the fit to be accepted;
	 * CURVE_DETAIL is passed to the cubic's closest-point search.
	 */
	public static float CURVE_ERROR = 1.5f;
	
	/**
	 * analyzePath always returns at least the start and end points, so getAdjustedPath never gets
	 * fewer than two here; the result is a new PathTracer built from those points.
	 */
	public static PathTracer create(PathTracer path) {
		List<Point> points = analyzePath(path);
		path = getAdjustedPath(points);
		return path;
	}
	
	/**
	 * A path is analyzed and a list of points of interest are returned
	 */
	public static List<Point> analyzePath(PathTracer path) {
		// forceClosed is false, so the length follows only the drawn path, with no closing segment
		// added.
		PathMeasure pm = new PathMeasure(path, false);
		float length = pm.getLength();
		// Samples fall at multiples of SEGMENT_LENGTH. A length of 23 gives 4 samples, at 0, 5, 10
		// and 15. The tail is added only if a sample there is a turn or curve; the end point is
		// always added.
		int segments = (int)(length / SEGMENT_LENGTH);
		List<Point> points = new LinkedList<Point>();
		float[] pos = new float[2];
		float[] tan = new float[2];
		float prevAngle = 0;
		new Line(0, 0, 0, 0);
		pm.getPosTan(0, pos, tan);
		Point start = new Point(pos[0], pos[1]);
		points.add(start);
		Point prevPoint = null;
		float lastAngle = 0;
		for(int i = 0; i < segments; i++) {
			pm.getPosTan(i * SEGMENT_LENGTH, pos, tan);
			// The first sample has no previous tangent, so its reference direction is the average
			// tangent over distances 1 to SEGMENT_LENGTH, which is steadier than the single
			// tangent at the very start.
			if(i == 0) {
				Path dst = new Path();
				float startD = 1;
				float stopD = SEGMENT_LENGTH;
				if(stopD > length) stopD = length;
				pm.getSegment(startD, stopD, dst, true);
				float angle = (float)Math.toDegrees(getAverageTangentAngle(dst));
				prevAngle = angle;
				lastAngle = angle;
				prevPoint = new Point(pos[0], pos[1]);
				continue;
			}
			// A short line along the tangent, so getAngle gives the tangent direction at this
			// sample.
			Line line = new Line(pos[0], pos[1], pos[0] + tan[0] * 10, pos[1] + tan[1] * 10);
			float angle = (float)Math.toDegrees(line.getAngle());
			// Compared with the previous sample's angle, this catches a sharp change within one
			// step: 10° then 80° gives 70, above 60, so the sample is a turn.
			float diff = getDifferenceAngle(prevAngle, angle);
			//detect turn
			if(diff > TURN_TRESHOLD) {
				points.add(new Point(pos[0], pos[1]));
				Path dst = new Path();
				// After a turn, the reference direction is reset to the average tangent over the
				// next step, so the new heading is measured past the corner.
				float startD = i * SEGMENT_LENGTH;
				float stopD = startD + SEGMENT_LENGTH;
				if(stopD > length) stopD = length;
				pm.getSegment(startD, stopD, dst, true);
				angle = (float)Math.toDegrees(getAverageTangentAngle(dst));
				lastAngle = angle;
				prevPoint = new Point(pos[0], pos[1]);
			}
			else {
				line = new Line(prevPoint.x, prevPoint.y, pos[0], pos[1]);
				float ang = (float)Math.toDegrees(line.getAngle());
				// Slow drift is measured from lastAngle, the direction set at the last kept point:
				// a heading drifting from 0° to 35° passes 30 and is kept, and the chord angle
				// from the previous kept point becomes the new reference.
				diff = getDifferenceAngle(lastAngle, angle);
				//detect curve
				if(diff > CURVE_THRESHOLD) {
					points.add(new Point(pos[0], pos[1]));
					angle = ang;
					lastAngle = angle;
					prevPoint = new Point(pos[0], pos[1]);
				}
			}
			// prevAngle takes the replaced angle after a turn or curve point, not the raw tangent,
			// so the next turn test uses that reference.
			prevAngle = angle;
		}
		
		// The end point is appended unconditionally, even if a detected point already sits there.
		pm.getPosTan(length, pos, tan);
		points.add(new Point(pos[0], pos[1]));
		
		return points;
	}
	
	/**
	 * Points are analyzed and paths with curves and lines are composed into a path
	 */
	public static PathTracer getAdjustedPath(List<Point> points) {
		if(points.size() < 2) return null;
		
		PathTracer path = new PathTracer();
		
		Point start = points.get(0);
		Point end = points.get(points.size() - 1);
		
		// Closing is decided once, from the first and last points only.
		boolean close = UsefulMethods.dist(start.x, start.y, end.x, end.y) < CLOSE_DISTANCE;
		
		Point prevPoint = null;
		
		for(int i = 0; i < points.size(); i++) {
			Point point = points.get(i);
			if(i == 0) path.moveTo(point.x, point.y);
			else if(i == points.size() - 1) {
				// With closing on, close() draws straight back to the start point instead of to
				// the last point.
				if(close) path.close();
				else path.lineTo(point.x, point.y);
				continue;
			}
			else {
				if(i == points.size() - 2) {//if next to last point
					Point a = prevPoint;
					Point b = point;
					Point c = null;
					if(close) c = start;
					else c = points.get(i + 1);
					// A gentle corner uses b as the control and c as the end, and i++ skips c:
					// a=(0,0), b=(10,0), c=(20,5) turns by about 26.6°, below 45, so it becomes a
					// quad. Reaching the final point this way ends the loop without a separate
					// close step.
					if(Math.abs(getCornerAngle(a, b, c)) < SMOOTH_THRESHOLD) {
						path.quadTo(b.x, b.y, c.x, c.y);
						i++;
					}
					else path.lineTo(b.x, b.y);
				}
				else {
					Point a = prevPoint;
					Point b = point;
					Point c = points.get(i + 1);
					Point d = null;
					// When closing and c is the second-to-last point, the look-ahead d is the
					// start, because the last point stands for the start.
					if(!close || i != points.size() - 3) d = points.get(i + 2);
					else d = start;
					if(Math.abs(getCornerAngle(a, b, c)) < SMOOTH_THRESHOLD) {
						// If the next corner is also gentle, c moves to the midpoint of b and d,
						// and this changes the caller's Point objects. Since d is the next quad's
						// control, the join then lies on the line between both controls, so the
						// tangents line up: b=(10,0), d=(30,0) puts c at (20,0).
						if(Math.abs(getCornerAngle(b, c, d)) < SMOOTH_THRESHOLD) {
							Line line = new Line(b, d);
							Point center = line.getCenter();
							c.x = center.x;
							c.y = center.y;
						}
						path.quadTo(b.x, b.y, c.x, c.y);
						i++;
					}
					else path.lineTo(b.x, b.y);
				}
			}
			// After a quad, prevPoint becomes b, the control point, because c was skipped.
			prevPoint = point;
		}
		
		return path;
	}
	
	private static void snap() {
		
	}
	
	/**
	 * Turn at b between the directions a→b and b→c, in degrees from 0 (straight on) to 180.
	 */
	private static float getCornerAngle(Point a, Point b, Point c) {
		Line ab = new Line(a, b);
		Line bc = new Line(b, c);
		float aba = (float)Math.toDegrees(ab.getAngle());
		float bca = (float)Math.toDegrees(bc.getAngle());
		return getDifferenceAngle(aba, bca);
	}
	
	/**
	 * Wraps the difference into -180..180 before taking the absolute value: a=170, b=-170 gives
	 * -340, then 20. Each call is logged through Debugger.
	 */
	private static float getDifferenceAngle(double a, double b) {
		double difference = b - a;
		while(difference < -180) difference += 360;
		while(difference > 180) difference -= 360;
		Debugger.print("difference = " + difference);
		return (float)Math.abs(difference);
	}
	
	/**
	 * Sums unit vectors instead of raw angles, so angles either side of the ±π wrap do not cancel
	 * out; takes and returns radians, and an empty list gives atan2(0,0), which is 0.
	 */
	private static float getAverageAngle(List<Float> angles) {
		float x = 0;
		float y = 0;
		for(int i = 0; i < angles.size(); i++) {
			x = (float)(x + Math.cos(angles.get(i)));
			y = (float)(y + Math.sin(angles.get(i)));
		}
		return (float)Math.atan2(y, x);
	}
	
	private static float getAverageTangentAngle(Path p) {
		PathMeasure pm = new PathMeasure(p, false);
		float[] pos = new float[2];
		float[] tan = new float[2];
		float length = pm.getLength();
		new Line(0, 0, 0, 0);
		List<Float> angles = new LinkedList<Float>();
		// Samples the tangent at each whole unit of distance below the length: a length of 4.5
		// gives samples at 0 through 4.
		for(int i = 0; i < length; i++) {
			pm.getPosTan(i, pos, tan);
			Line line = new Line(pos[0], pos[1], pos[0] + tan[0] * 10, pos[1] + tan[1] * 10);
			angles.add(line.getAngle());
		}
		
		return getAverageAngle(angles);
	}
	
	/**
	 * Changes the detection settings and returns the points of interest of the polyline through the given points
	 * @param points initial points
	 * @return final points
	 */
	public static List<Point> simplify(List<Point> points) {
		CLOSE_DISTANCE = 0;
		SEGMENT_LENGTH = 5;
		TURN_TRESHOLD = 40;
		CURVE_THRESHOLD = 35;
		PathTracer path = new PathTracer();
		for(int i = 0; i < points.size(); i++) {
			Point p = points.get(i);
			if(i == 0) path.moveTo(p.x, p.y);
			else path.lineTo(p.x, p.y);
		}
		return analyzePath(path);
	}
	
	public static PathTracer getPathFromPoints(List<Point> pnts) {
		List<Point> points = new LinkedList<Point>();
		Point prevPoint = null;
		// First pass keeps the first and last points and drops any inner point within 0.5 of the
		// last kept point: from (0,0), (0.3,0) is dropped and (1,0) kept.
		for(int i = 0; i < pnts.size(); i++) {
			Point p = pnts.get(i);
			if(i == 0) {
				points.add(p);
				prevPoint = p;
			}
			else if(i == pnts.size() - 1) {
				points.add(p);
			}
			else {
				Line line = new Line(prevPoint, p);
				if(line.getLength() > .5f) {
					points.add(p);
					prevPoint = p;
				}
			}
		}
		
		PathTracer path = new PathTracer();
		
		List<Point> seg = new LinkedList<Point>();
		List<LinkedList<Point>> segments = new LinkedList<LinkedList<Point>>();
		
		for(int i = 0; i < points.size(); i++) {
			Point point = points.get(i);
			if(i == 0) path.moveTo(point.x, point.y);
			
			// The corner test needs two earlier points in the current piece, and the first and
			// last points never start a split.
			if(i != 0 && i != points.size() - 1 && seg.size() >= 2) {
				Point a = seg.get(seg.size() - 2);
				Point b = seg.get(seg.size() - 1);
				Point c = point;
				Line ab = new Line(a, b);
				Line bc = new Line(b, c);
				float aba = (float)Math.toDegrees(ab.getAngle());
				float bca = (float)Math.toDegrees(bc.getAngle());
				float diff = getDifferenceAngle(aba, bca);
				// At a sharp corner the piece so far is saved and a new one starts with the corner
				// point b and the current point, so neighbouring pieces share b.
				if(diff >= CORNER_DETECTION) {
					LinkedList<Point> tempSeg = new LinkedList<Point>();
					for(Point p : seg) tempSeg.add(p);
					segments.add(tempSeg);
					seg.clear();
					seg.add(b);
					seg.add(point);
				}
				else {
					seg.add(point);
				}
			}
			else seg.add(point);
		}
		// The piece still open when the loop ends is saved as the last one.
		LinkedList<Point> tempSeg = new LinkedList<Point>();
		for(Point p : seg) tempSeg.add(p);
		segments.add(tempSeg);
		for(List<Point> segment : segments) {
			List<LinkedList<Point>> segs = getSegments((LinkedList<Point>) segment, true);
			
			for(int i = 0; i < segs.size(); i++) {
				LinkedList<Point> segA = segs.get(i);
				if(i < segs.size() - 1) {
					LinkedList<Point> segB = segs.get(i + 1);
					
					if(segB.size() >= 2) {
						Point nextControl = segB.get(1);
						// Moves segA's end point to the midpoint between its last control and
						// segB's first control, so the two curves meet with matching tangents.
						if(segA.size() >= 3) {
							Point prevControl = segA.get(segA.size() - 2);
							Point lastPoint = segA.get(segA.size() - 1);
							Line line = new Line(prevControl, nextControl);
							Point center = line.getCenter();
							lastPoint.x = center.x;
							lastPoint.y = center.y;
						}
					}
				}
				// Each list's first point is not drawn, because the pen is already there; the rest
				// is drawn by size: 2 as a line, 3 as a quad, 4 as a cubic.
				if(segA.size() == 2) {
					Point b = segA.get(1);
					path.lineTo(b.x, b.y);
				}
				else if(segA.size() == 3) {
					Point b = segA.get(1);
					Point c = segA.get(2);
					path.quadTo(b.x, b.y, c.x, c.y);
				}
				else if(segA.size() == 4) {
					Point b = segA.get(1);
					Point c = segA.get(2);
					Point d = segA.get(3);
					path.cubicTo(b.x, b.y, c.x, c.y, d.x, d.y);
				}
				else {
					// Longer lists are drawn as cubics in groups of three from index 1: seven
					// points give cubics over indices 1–3 and 4–6.
					for(int p = 1; p < segA.size() - 2; p += 3) {
						Point b = segA.get(p);
						Point c = segA.get(p + 1);
						Point d = segA.get(p + 2);
						path.cubicTo(b.x, b.y, c.x, c.y, d.x, d.y);
					}
				}
			}
		}
		
		return path;
	}
	
	/**
	 * Returns pieces that each begin at the piece start: two points for a line, four cubic
	 * controls, or the Brush.computeKnot output for three points. It returns an empty list below
	 * two points, and two points are returned as the same list.
	 */
	private static List<LinkedList<Point>> getSegments(LinkedList<Point> segment, boolean testLine) {
		List<LinkedList<Point>> segs = new LinkedList<LinkedList<Point>>();
		
		BezierFit fitter = new BezierFit();
		
		Debugger.printBorder();
		Debugger.print("Segment Size = " + segment.size());
		
		if(segment.size() < 2) {
			return segs;
		}
		else if(segment.size() == 2) {
			segs.add(segment);
			return segs;
		}
		else if(segment.size() == 3) {
			Point a = segment.get(0);
			Point b = segment.get(segment.size() - 1);
			
			if(testLine) {
				Line line = new Line(a, b);
				
				float error = 0;
				int t = 0;
				
				// With three points only the middle point is tested: if it lies 4 from the chord,
				// 4 is below 10, and the piece becomes a straight line.
				for(int i = 1; i < segment.size() - 1; i++) {
					Point p = segment.get(i);
					Point q = line.getClosestPoint(p, LINE_DETAIL);
					float d = UsefulMethods.dist(p.x, p.y, q.x, q.y);
					error += d;
					t++;
				}
				
				Debugger.print("Line error = " + error);
				Debugger.print("Average line error = " + (error / (float)t));
				
				if(error / (float)t < LINE_ERROR) {
					LinkedList<Point> list = new LinkedList<Point>();
					list.add(a);
					list.add(b);
					segs.add(list);
					return segs;
				}
			}
			
			Point p1 = segment.get(0);
			Point p2 = segment.get(1);
			Point p3 = segment.get(2);
			// Otherwise the three points go to Brush.computeKnot, and its output is kept as a
			// single piece.
			List<Point> knot = Brush.computeKnot(segment);
			Debugger.print("Knot Size = " + knot.size());
			LinkedList<Point> list = new LinkedList<Point>();
			for(Point p : knot) list.add(p);
			segs.add(list);
			return segs;
		}
		else {
			Point a = segment.get(0);
			Point b = segment.get(segment.size() - 1);
			Line line = new Line(a, b);
			
			float error = 0;
			int t = 0;
			
			if(testLine) {
				for(int i = 1; i < segment.size() - 1; i++) {
					Point p = segment.get(i);
					Point q = line.getClosestPoint(p, LINE_DETAIL);
					float d = UsefulMethods.dist(p.x, p.y, q.x, q.y);
					error += d;
					t++;
				}
				
				Debugger.print("Line error = " + error);
				Debugger.print("Average line error = " + (error / (float)t));
				
				if(error / (float)t < LINE_ERROR) {
					LinkedList<Point> list = new LinkedList<Point>();
					list.add(a);
					list.add(b);
					segs.add(list);
					return segs;
				}
			}
			
			ArrayList<Point> pts = new ArrayList<Point>();
			for(Point p : segment) pts.add(p);
			
			// bestFit gives four points, used as the start, two controls and end of one cubic.
			Point[] fitPoints = fitter.bestFit(pts);
			
			CubicBezier cubic = new CubicBezier(fitPoints[0].x, fitPoints[0].y, fitPoints[1].x, fitPoints[1].y, fitPoints[2].x, fitPoints[2].y, fitPoints[3].x, fitPoints[3].y);
			
			// Integer division makes this true for four or five points (5/2 = 2), and then the
			// fitted cubic is kept without checking its error.
			if(segment.size() / 2 < 3) {
				LinkedList<Point> list = new LinkedList<Point>();
				//a
				list.add(new Point(cubic.x1, cubic.y1));
				//b
				list.add(new Point(cubic.x2, cubic.y2));
				//c
				list.add(new Point(cubic.x3, cubic.y3));
				//d
				list.add(new Point(cubic.x4, cubic.y4));
				segs.add(list);
				return segs;
			}
			
			error = 0;
			t = 0;
			
			// Average distance of the inner points from the fitted cubic; t is at least 2 here, so
			// the division has a nonzero count.
			for(int i = 1; i < segment.size() - 1; i++) {
				Point p = segment.get(i);
				Point q = cubic.getClosestPoint(p, CURVE_DETAIL);
				float d = UsefulMethods.dist(p.x, p.y, q.x, q.y);
				error += d;
				t++;
			}
			
			Debugger.print("Cubic error = " + error);
			Debugger.print("Average cubic error = " + (error / (float)t));
			
			if(error / (float)t < CURVE_ERROR) {
				LinkedList<Point> list = new LinkedList<Point>();
				//a
				list.add(new Point(cubic.x1, cubic.y1));
				//b
				list.add(new Point(cubic.x2, cubic.y2));
				//c
				list.add(new Point(cubic.x3, cubic.y3));
				//d
				list.add(new Point(cubic.x4, cubic.y4));
				segs.add(list);
				return segs;
			}
			
			// The halves share the middle point. For example, 9 points split into 5 and 5, so each half
			// has at least two points and the recursion ends. The line test runs only at the top
			// level, because testLine is false here.
			int split = segment.size() / 2;
			LinkedList<Point> segA = new LinkedList<Point>();
			LinkedList<Point> segB = new LinkedList<Point>();
			for(int i = 0; i <= split; i++) segA.add(segment.get(i));
			for(int i = split; i < segment.size(); i++) segB.add(segment.get(i));
			List<LinkedList<Point>> newSegsA = getSegments(segA, false);
			List<LinkedList<Point>> newSegsB = getSegments(segB, false);
			for(LinkedList<Point> list : newSegsA) segs.add(list);
			for(LinkedList<Point> list : newSegsB) segs.add(list);
			return segs;
		}
	}
	
}
