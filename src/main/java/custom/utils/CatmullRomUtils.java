package custom.utils;

/**
 * Catmull-Rom spline through a run of points.
 */
public class CatmullRomUtils {
	
	/**
	 * Resamples the uniform Catmull-Rom spline through pts with n points per segment (t = 0,
	 * 1/n, ..., (n-1)/n), then the last point: (pts.length - 1) * n + 1 new points. The ends
	 * reuse their neighbour as the missing outer control.
	 */
	public static Point[] subdividePoints(Point[] pts, int n) {
		Point[] result = new Point[(pts.length - 1) * n + 1];
		int k = 0;
		for(int i = 0; i < pts.length - 1; i++) {
			Point p0 = pts[Math.max(0, i - 1)];
			Point p1 = pts[i];
			Point p2 = pts[i + 1];
			Point p3 = pts[Math.min(pts.length - 1, i + 2)];
			for(int j = 0; j < n; j++) {
				float t = j / (float) n;
				result[k++] = new Point(catmullRom(p0.x, p1.x, p2.x, p3.x, t), catmullRom(p0.y, p1.y, p2.y, p3.y, t));
			}
		}
		Point last = pts[pts.length - 1];
		result[k] = new Point(last.x, last.y);
		return result;
	}
	
	private static float catmullRom(float p0, float p1, float p2, float p3, float t) {
		float t2 = t * t, t3 = t2 * t;
		return 0.5f * ((2 * p1) + (-p0 + p2) * t + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t2
				+ (-p0 + 3 * p1 - 3 * p2 + p3) * t3);
	}
	
}
