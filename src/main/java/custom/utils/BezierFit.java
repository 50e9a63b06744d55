package custom.utils;

import java.util.ArrayList;

/**
 * Least-squares fit of one cubic Bezier to a run of points.
 */
public class BezierFit {
	
	/**
	 * Returns {start, control 1, control 2, end}. The ends are the first and last points; the
	 * controls minimise the squared distance to the points at chord-length parameters.
	 */
	public Point[] bestFit(ArrayList<Point> pts) {
		int n = pts.size();
		Point p0 = pts.get(0);
		Point p3 = pts.get(n - 1);
		
		float[] t = new float[n];
		for(int i = 1; i < n; i++) {
			Point a = pts.get(i - 1), b = pts.get(i);
			t[i] = t[i - 1] + UsefulMethods.dist(a.x, a.y, b.x, b.y);
		}
		float total = t[n - 1];
		for(int i = 1; i < n; i++) t[i] /= total;
		
		double c11 = 0, c12 = 0, c22 = 0, x1 = 0, y1 = 0, x2 = 0, y2 = 0;
		for(int i = 0; i < n; i++) {
			double u = 1 - t[i];
			double b0 = u * u * u, b1 = 3 * u * u * t[i], b2 = 3 * u * t[i] * t[i], b3 = t[i] * t[i] * t[i];
			Point d = pts.get(i);
			double rx = d.x - b0 * p0.x - b3 * p3.x;
			double ry = d.y - b0 * p0.y - b3 * p3.y;
			c11 += b1 * b1;
			c12 += b1 * b2;
			c22 += b2 * b2;
			x1 += b1 * rx;
			y1 += b1 * ry;
			x2 += b2 * rx;
			y2 += b2 * ry;
		}
		double det = c11 * c22 - c12 * c12;
		Point[] result = new Point[4];
		result[0] = new Point(p0.x, p0.y);
		result[1] = new Point((float) ((c22 * x1 - c12 * x2) / det), (float) ((c22 * y1 - c12 * y2) / det));
		result[2] = new Point((float) ((c11 * x2 - c12 * x1) / det), (float) ((c11 * y2 - c12 * y1) / det));
		result[3] = new Point(p3.x, p3.y);
		return result;
	}
	
}
