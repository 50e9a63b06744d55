package custom.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Ramer-Douglas-Peucker polyline simplification.
 */
public class DouglasPeuckerReducer {
	
	/**
	 * Keeps the first and last points and every point needed so that no dropped point lies
	 * farther than tolerance from the segment between its kept neighbours. The kept points are
	 * the same objects, in order.
	 */
	public static List<Point> reduceWithTolerance(ArrayList<Point> pts, float tolerance) {
		List<Point> result = new ArrayList<Point>();
		if(pts.size() < 3) {
			result.addAll(pts);
			return result;
		}
		boolean[] keep = new boolean[pts.size()];
		keep[0] = true;
		keep[pts.size() - 1] = true;
		reduce(pts, 0, pts.size() - 1, tolerance, keep);
		for(int i = 0; i < pts.size(); i++) {
			if(keep[i]) result.add(pts.get(i));
		}
		return result;
	}
	
	private static void reduce(List<Point> pts, int first, int last, float tolerance, boolean[] keep) {
		if(last - first < 2) return;
		Point a = pts.get(first);
		Point b = pts.get(last);
		float max = 0;
		int index = -1;
		for(int i = first + 1; i < last; i++) {
			float d = distanceToSegment(pts.get(i), a, b);
			if(d > max) {
				max = d;
				index = i;
			}
		}
		if(index != -1 && max > tolerance) {
			keep[index] = true;
			reduce(pts, first, index, tolerance, keep);
			reduce(pts, index, last, tolerance, keep);
		}
	}
	
	private static float distanceToSegment(Point p, Point a, Point b) {
		float ux = b.x - a.x, uy = b.y - a.y;
		float l2 = ux * ux + uy * uy;
		if(l2 == 0) return UsefulMethods.dist(p.x, p.y, a.x, a.y);
		float t = ((p.x - a.x) * ux + (p.y - a.y) * uy) / l2;
		t = Math.max(0, Math.min(1, t));
		return UsefulMethods.dist(p.x, p.y, a.x + t * ux, a.y + t * uy);
	}
	
}
