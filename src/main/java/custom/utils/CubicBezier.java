package custom.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * A cubic Bezier curve: start (x1,y1), controls (x2,y2) and (x3,y3), end (x4,y4).
 */
public class CubicBezier {
	
	public float x1, y1, x2, y2, x3, y3, x4, y4;
	
	public CubicBezier(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		this.x3 = x3;
		this.y3 = y3;
		this.x4 = x4;
		this.y4 = y4;
	}
	
	/**
	 * t = 0 gives the start, t = 1 the end.
	 */
	public Point getPointAtT(float t) {
		float u = 1 - t;
		float a = u * u * u, b = 3 * u * u * t, c = 3 * u * t * t, d = t * t * t;
		return new Point(a * x1 + b * x2 + c * x3 + d * x4, a * y1 + b * y2 + c * y3 + d * y4);
	}
	
	/**
	 * Samples the curve about every detail px (by control polygon length, both ends included) and
	 * returns the sample nearest p.
	 */
	public Point getClosestPoint(Point p, float detail) {
		return getPointAtT(getClosestT(p, detail));
	}
	
	private float getClosestT(Point p, float detail) {
		float len = UsefulMethods.dist(x1, y1, x2, y2) + UsefulMethods.dist(x2, y2, x3, y3)
				+ UsefulMethods.dist(x3, y3, x4, y4);
		int n = Math.max(1, (int) Math.ceil(len / detail));
		float minT = 0;
		float min = Float.MAX_VALUE;
		for(int i = 0; i <= n; i++) {
			float t = i / (float) n;
			Point q = getPointAtT(t);
			float d = UsefulMethods.dist(p.x, p.y, q.x, q.y);
			if(d < min) {
				min = d;
				minT = t;
			}
		}
		return minT;
	}
	
	/**
	 * Splits the curve (de Casteljau) at the point nearest p, sampled every 1 px. Returns the two
	 * halves, or just this curve when the nearest point is an end.
	 */
	public List<CubicBezier> cut(Point p) {
		List<CubicBezier> curves = new ArrayList<CubicBezier>();
		float t = getClosestT(p, 1);
		if(t <= 0 || t >= 1) {
			curves.add(this);
			return curves;
		}
		float ax = lerp(x1, x2, t), ay = lerp(y1, y2, t);
		float bx = lerp(x2, x3, t), by = lerp(y2, y3, t);
		float cx = lerp(x3, x4, t), cy = lerp(y3, y4, t);
		float abx = lerp(ax, bx, t), aby = lerp(ay, by, t);
		float bcx = lerp(bx, cx, t), bcy = lerp(by, cy, t);
		float mx = lerp(abx, bcx, t), my = lerp(aby, bcy, t);
		curves.add(new CubicBezier(x1, y1, ax, ay, abx, aby, mx, my));
		curves.add(new CubicBezier(mx, my, bcx, bcy, cx, cy, x4, y4));
		return curves;
	}
	
	private static float lerp(float a, float b, float t) {
		return a + (b - a) * t;
	}
	
	public void draw(Canvas canvas, Paint paint) {
		Path path = new Path();
		path.moveTo(x1, y1);
		path.cubicTo(x2, y2, x3, y3, x4, y4);
		canvas.drawPath(path, paint);
	}
	
}
