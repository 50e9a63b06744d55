package custom.utils;

/**
 * A segment from (x1,y1) to (x2,y2). It also stands for the infinite line through both ends,
 * y = m*x + b, whose y-intercept b is recomputed by every init. Angles are in radians.
 */
public class Line {
	
	public float x1, y1, x2, y2;
	public float b;//y-intercept of the infinite line
	
	public Line(float x1, float y1, float x2, float y2) {
		init(x1, y1, x2, y2);
	}
	
	public Line(Point a, Point b) {
		init(a, b);
	}
	
	public void init(Point a, Point b) {
		init(a.x, a.y, b.x, b.y);
	}
	
	public void init(float x1, float y1, float x2, float y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		b = y1 - getSlope() * x1;
	}
	
	public Line copy() {
		return new Line(x1, y1, x2, y2);
	}
	
	private float getSlope() {
		return (y2 - y1) / (x2 - x1);
	}
	
	/**
	 * Direction from (x1,y1) to (x2,y2), in [0, 2*PI).
	 */
	public float getAngle() {
		double a = Math.atan2(y2 - y1, x2 - x1);
		if(a < 0) a += Math.PI * 2;
		return (float) a;
	}
	
	public float getLength() {
		return (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
	}
	
	public Point getCenter() {
		return new Point((x1 + x2) / 2, (y1 + y2) / 2);
	}
	
	/**
	 * t = 0 gives (x1,y1), t = 1 gives (x2,y2).
	 */
	public Point getPointAtT(float t) {
		return new Point(x1 + t * (x2 - x1), y1 + t * (y2 - y1));
	}
	
	/**
	 * Samples the segment every detail px (both ends included) and returns the sample nearest p.
	 */
	public Point getClosestPoint(Point p, float detail) {
		int n = Math.max(1, (int) Math.ceil(getLength() / detail));
		Point closest = null;
		float min = Float.MAX_VALUE;
		for(int i = 0; i <= n; i++) {
			Point q = getPointAtT(i / (float) n);
			float d = UsefulMethods.dist(p.x, p.y, q.x, q.y);
			if(d < min) {
				min = d;
				closest = q;
			}
		}
		return closest;
	}
	
	/**
	 * x of the infinite line at y; a vertical line gives x1.
	 */
	public float getXfromY(float y) {
		if(x1 == x2) return x1;
		return x1 + (y - y1) / getSlope();
	}
	
	/**
	 * y of the infinite line at x.
	 */
	public float getYfromX(float x) {
		return y1 + getSlope() * (x - x1);
	}
	
	/**
	 * Intersection of the two infinite lines, or null when they are parallel (or one has no length).
	 */
	public Point intersectsAt(Line l) {
		double dx1 = x2 - x1, dy1 = y2 - y1;
		double dx2 = l.x2 - l.x1, dy2 = l.y2 - l.y1;
		double det = dx1 * dy2 - dy1 * dx2;
		if(det == 0) return null;
		double t = ((l.x1 - x1) * dy2 - (l.y1 - y1) * dx2) / det;
		return new Point((float) (x1 + t * dx1), (float) (y1 + t * dy1));
	}
	
	/**
	 * Perpendicular distance from p to the infinite line through l.
	 */
	public static float distanceFromLine(Line l, Point p) {
		float ux = l.x2 - l.x1, uy = l.y2 - l.y1;
		float vx = p.x - l.x1, vy = p.y - l.y1;
		return (float) (Math.abs(ux * vy - uy * vx) / Math.sqrt(ux * ux + uy * uy));
	}
	
	/**
	 * Moves p onto its foot on the infinite line through l.
	 */
	public static void snap(Line l, Point p) {
		float ux = l.x2 - l.x1, uy = l.y2 - l.y1;
		float t = ((p.x - l.x1) * ux + (p.y - l.y1) * uy) / (ux * ux + uy * uy);
		p.x = l.x1 + t * ux;
		p.y = l.y1 + t * uy;
	}
	
}
