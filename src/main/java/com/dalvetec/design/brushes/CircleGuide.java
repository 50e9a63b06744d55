/*
 * Keeps a single on-screen ellipse guide as static state, lets touch input reshape it, and pulls
 * pen points onto it. The ellipse is stored unrotated as a center (close) and a corner point
 * (scale), whose offsets give the semi-axes, plus a rotation angle in degrees applied about the
 * center at draw and hit-test time. active only becomes true in init, which also creates the
 * points every other method dereferences. Then draw paints the curve and its controls, and onDown,
 * onMove and onUp form one gesture sequence that picks a control, drags it and acts on release.
 * transform keeps the guide attached to the canvas when the view matrix changes, and
 * setStartDistance, snap, snapIn and snapOut project points through getCentroidIntersect onto this
 * ellipse or a concentric copy.
 */
package com.dalvetec.design.brushes;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.dalvetec.design.Camera;
import com.dalvetec.design.Container;
import com.dalvetec.design.GuideLines;
import com.dalvetec.id.R;

import custom.utils.Line;
import custom.utils.Point;

public class CircleGuide {

	static Point close = null;
	/**
	 * Control grabbed by the last onDown, compared by reference against close and scale in onMove
	 * and onUp; null means no control was hit.
	 */
	private static Point adjust = null;
	
	//Define shape of ellipse
	static Point scale = null;
	/**
	 * Rotation in degrees, as Matrix.setRotate expects, applied about close; scale is kept in the
	 * unrotated frame so its offsets stay the semi-axes.
	 */
	static float angle = 0;
	
	//Hides the edit controls when set
	private static boolean closed = false;
	
	public static boolean active = false;
	
	private static final int MOVE = 0;
	private static final int ROTATE = 1;
	private static final int REMOVE = 2;
	/**
	 * Which action a non-scale drag or release performs; it is static across gestures, so it keeps
	 * the last value set in onDown.
	 */
	static int type = MOVE;
	
	public static void init() {
		active = true;
		// With size the shorter screen side, the corner sits size/3 right of and above the center,
		// so both semi-axes equal size/3 and the guide starts as a circle; on a 1080x1920 screen
		// that is radius 360 centered at (540, 960).
		int size = Math.min(Camera.screen_w, Camera.screen_h);
		angle = 0;
		close = new Point(Camera.screen_w/2, Camera.screen_h/2);
		scale = new Point(Camera.screen_w/2 + size/3, Camera.screen_h/2 - size/3);
		closed = false;
	}
	
	public static void draw(Canvas canvas) {
		if(!active) return;
		Path circ = new Path();
		// The semi-axes are the absolute offsets of scale from close, so the corner may sit in any
		// quadrant without changing the shape.
		float l = close.x - Math.abs(scale.x - close.x);
		float t = close.y + Math.abs(scale.y - close.y);
		float r = close.x + Math.abs(scale.x - close.x);
		float b = close.y - Math.abs(scale.y - close.y);
		circ.addOval(new RectF(l, t, r, b), Path.Direction.CW);
		
		// The same rotation is reused below to place each control on the rotated curve.
		Matrix matrix = new Matrix();
		matrix.setRotate(angle, close.x, close.y);
		circ.transform(matrix);
		
		canvas.drawPath(circ, GuideLines.paint);
		
		// When closed, only the center control is painted, matching onDown, where only the center
		// can then be hit.
		if(closed) {
			//Draw closed control
			Drawable control = Container.res.getDrawable(R.drawable.closed_control);
			control.setBounds(-20, -20, 20, 20);
			canvas.save();
			canvas.translate(close.x, close.y);
			control.draw(canvas);
			canvas.restore();
		}else {
			//Draw open control
			Drawable control = Container.res.getDrawable(R.drawable.open_control);
			control.setBounds(-20, -20, 20, 20);
			canvas.save();
			canvas.translate(close.x, close.y);
			control.draw(canvas);
			canvas.restore();
			
			// scale is unrotated, so it is mapped through the rotation to draw the resize control
			// where the rotated corner appears.
			float[] points = new float[] {scale.x, scale.y};
			matrix.mapPoints(points);
			int sx = (int) points[0];
			int sy = (int) points[1];
			//Draw scale control
			control = Container.res.getDrawable(R.drawable.resize_control);
			control.setBounds(-20, -20, 20, 20);
			canvas.save();
			canvas.translate(sx, sy);
			control.draw(canvas);
			canvas.restore();
			
			//Draw rotate control
			control = Container.res.getDrawable(R.drawable.rotate_control);
			control.setBounds(-20, -20, 20, 20);
			canvas.save();
			// Parameter 0 is the end of the a axis, (close.x + a, close.y) before rotation.
			Point p = getEllipticalPoint(0);
			points = new float[] {p.x, p.y};
			matrix.mapPoints(points);
			int rx = (int) points[0];
			int ry = (int) points[1];
			canvas.translate(rx, ry);
			control.draw(canvas);
			canvas.restore();
			
			//Draw move control
			control = Container.res.getDrawable(R.drawable.move_control);
			control.setBounds(-20, -20, 20, 20);
			canvas.save();
			// Parameter 0.5 is the opposite end of the a axis, (close.x - a, close.y) before
			// rotation.
			p = getEllipticalPoint(0.5);
			points = new float[] {p.x, p.y};
			matrix.mapPoints(points);
			int mx = (int) points[0];
			int my = (int) points[1];
			canvas.translate(mx, my);
			control.draw(canvas);
			canvas.restore();
			
			//Draw remove and pivot control
			control = Container.res.getDrawable(R.drawable.close_control);
			control.setBounds(-20, -20, 20, 20);
			canvas.save();
			// Parameter 0.25 gives (close.x, close.y + b), one end of the b axis.
			p = getEllipticalPoint(0.25);
			points = new float[] {p.x, p.y};
			matrix.mapPoints(points);
			int removeX = (int) points[0];
			int removeY = (int) points[1];
			canvas.translate(removeX, removeY);
			control.draw(canvas);
			canvas.restore();
		}
	}
	
	//Check if down on control
	public static boolean onDown(float x, float y) {
		if(!active) return false;
		
		// Control positions are recomputed exactly as draw places them, so hit tests match what is
		// on screen.
		Matrix matrix = new Matrix();
		matrix.setRotate(angle, close.x, close.y);
		
		float[] points = new float[] {scale.x, scale.y};
		matrix.mapPoints(points);
		float sx = points[0];
		float sy = points[1];
		
		adjust = null;
		Point p = null;
		
		//Rotate control position
		p = getEllipticalPoint(0);
		points = new float[] {p.x, p.y};
		matrix.mapPoints(points);
		float rx = points[0];
		float ry = points[1];
		
		p = getEllipticalPoint(0.5);
		points = new float[] {p.x, p.y};
		matrix.mapPoints(points);
		float mx = points[0];
		float my = points[1];
		
		p = getEllipticalPoint(0.25);
		points = new float[] {p.x, p.y};
		matrix.mapPoints(points);
		float removeX = points[0];
		float removeY = points[1];
		
		// Each control is hit within 40 pixels of its center; the center is tested first, so it
		// wins when controls overlap, and the others are only reachable while not closed.
		if(dist(x, y, close.x, close.y) < 40) {
			adjust = close;
		} else {
			if(!closed) {
				if(dist(x, y, sx, sy) < 40) {
					adjust = scale;
				} else if(dist(x, y, rx, ry) < 40) {
					adjust = p;
					type = ROTATE;
				} else if(dist(x, y, mx, my) < 40) {
					adjust = p;
					// The corner's distance and direction from the center are captured so onMove
					// can carry scale along with the center without changing the shape.
					Line line = new Line(close, scale);
					
					scaleR = line.getLength();
					scaleAngle = line.getAngle();
					
					// Finger and center start positions let onMove translate by the total drag
					// delta instead of accumulating per-event deltas.
					startX = x;
					startY = y;
					
					startCloseX = close.x;
					startCloseY = close.y;
					
					type = MOVE;
				} else if(dist(x, y, removeX, removeY) < 40) {
					adjust = p;
					type = REMOVE;
				}
			}
		}
		
		return adjust != null;
	}
	
	private static float scaleR;
	private static float scaleAngle = 0;
	
	private static float startX = 0;
	private static float startY = 0;
	
	private static float startCloseX = 0;
	private static float startCloseY = 0;
	
	/**
	 * Ratio set by setStartDistance and used by snap to scale the center-to-curve distance.
	 */
	private static float startDistance;
	
	private static float dist(float x1, float y1, float x2, float y2) {
		return (float) Math.sqrt(Math.pow(x1-x2, 2) + Math.pow(y1-y2, 2));
	}
	
	public static boolean onMove(float x, float y) {
		if(!active) return false;
		if(adjust == null) return false;
		if(adjust == close) {
			//Center control does not move
		}else if(adjust == scale) {
			// The finger is rotated by -angle about the center so scale stays in the unrotated
			// frame; the new semi-axes are its offsets from close.
			Matrix matrixi = new Matrix();
			matrixi.setRotate(-angle, close.x, close.y);
			float[] points = new float[] {x, y};
			matrixi.mapPoints(points);
			float sx = points[0];
			float sy = points[1];
			adjust.x = sx;
			adjust.y = sy;
		}else {
			if(type == MOVE) {
				// Example: a drag from (100,100) to (130,90) moves a center that started at
				// (500,500) to (530,490), and scale follows at the captured radius and direction.
				close.x = startCloseX + (x - startX);
				close.y = startCloseY + (y - startY);
				scale.x = (float) (close.x + scaleR * Math.cos(scaleAngle));
				scale.y = (float) (close.y + scaleR * Math.sin(scaleAngle));
			}else if(type == ROTATE) {
				Line l = new Line(close, new Point(x,y));
				// The a axis is turned to point at the finger; the line angle is passed to
				// Math.cos elsewhere and so is taken as radians, converted here to degrees.
				angle = (float) Math.toDegrees(l.getAngle());
			}
		}

		return true;
	}
	
	public static boolean onUp() {
		if(!active) return false;
		if(adjust == null) return false;
		// A release on the center toggles closed, hiding or showing the other controls.
		if(adjust == close) {
			closed = !closed;
		}else {
			// Releasing after grabbing the remove control hides the guide and posts message 4 to
			// the container's handler.
			if(type == REMOVE && adjust != scale) {
				active = false;
				Container.handler.sendEmptyMessage(4);
			}
		}
		
		return true;
	}
	
	/**
	 * Applies a view matrix to the guide by mapping three screen-space points: the center, the
	 * rotated corner and the rotated end of the a axis. The rotation change is the difference in
	 * direction from the center to that a axis end before and after mapping. For example, a matrix
	 * that turns the canvas by 90 degrees turns that direction by 90 degrees, so angle grows by
	 * 90. The mapped corner is then rotated back by the new angle so scale stays in the unrotated
	 * frame.
	 */
	public static void transform(Matrix matrix) {
		if(!active) return;
		
		//New points
		//Need to get angle before transform
		Matrix m = new Matrix();
		m.setRotate(angle, close.x, close.y);
		
		float[] points = new float[] {scale.x, scale.y};
		m.mapPoints(points);
		float sx = points[0];
		float sy = points[1];
		
		Point p = getEllipticalPoint(0);
		points = new float[] {p.x, p.y};
		m.mapPoints(points);
		float rx = points[0];
		float ry = points[1];
		
		Line original = new Line(close, new Point(rx, ry));
		float angle1 = original.getAngle();
		
		points = new float[] {
				close.x, close.y,
				sx, sy,
				rx, ry
		};
		
		matrix.mapPoints(points);
		close.x = points[0];
		close.y = points[1];
		
		Point rPoint = new Point(points[4], points[5]);
		Line line = new Line(close, rPoint);
		float angle2 = line.getAngle();
		
		//Get new angle of ellipses
		//Rotate angle by that amount
		angle += Math.toDegrees(angle2 - angle1);
		
		Matrix mi = new Matrix();
		mi.setRotate(-angle, close.x, close.y);
		
		float[] points2 = new float[] {
				points[2], points[3]
		};
		mi.mapPoints(points2);
		scale.x = points2[0];
		scale.y = points2[1];
	}
	
	/**
	 * Moves p onto the concentric ellipse that is startDistance times this one, along the ray from
	 * the center through p. p is rotated into the unrotated frame, placed at startDistance times
	 * the center-to-curve length and rotated back. With startDistance 0.5, a point on a ray whose
	 * curve point is 200 pixels out lands 100 pixels from the center.
	 */
	public static void snap(Point p) {
		if(!active) return;
		Matrix matrix = new Matrix();
		matrix.setRotate(-angle, close.x, close.y);
		
		float[] points = new float[] {p.x, p.y};
		matrix.mapPoints(points);
		
		Point pRel = new Point(points[0], points[1]);
		
		//Scale the centroid distance by the start ratio
		Point point = getCentroidIntersect(pRel);
		Line segment = new Line(close, point);
		float length = segment.getLength() * startDistance;
		float segmentAngle = segment.getAngle();
		
		Point absoluteTarget = new Point(
				(float) (close.x + length*Math.cos(segmentAngle)),
				(float) (close.y + length*Math.sin(segmentAngle))
				);
		
		Matrix matrixi = new Matrix();
		matrixi.setRotate(angle, close.x, close.y);
		
		float[] pointsi = new float[] {absoluteTarget.x, absoluteTarget.y};
		matrixi.mapPoints(pointsi);
		
		p.x = pointsi[0];
		p.y = pointsi[1];
	}
	
	/**
	 * Parametric point before rotation: t runs once round the ellipse over 0 to 1, with a on x and
	 * b on y; callers apply the rotation themselves.
	 */
	public static Point getEllipticalPoint(double t) {
		float x = (float) (close.x + getA() * Math.cos(2 * Math.PI * t));
		float y = (float) (close.y + getB() * Math.sin(2 * Math.PI * t));
		Point p = new Point(x, y);
		return p;
	}
	
	private static float getB() {
		return Math.abs(scale.y - close.y);
	}
	
	private static float getA() {
		return Math.abs(scale.x - close.x);
	}
	
	/**
	 * Returns where the ray from the center toward target crosses the unrotated ellipse, so target
	 * must already be in that frame. Scaling the offset (x1, y1) by a*b/sqrt(a²y1²+b²x1²) puts it
	 * on the curve: with a=200, b=100 and offset (100, 0) the factor is 2, giving (close.x+200,
	 * close.y). A target equal to the center gives 0/0 and so NaN coordinates.
	 */
	public static Point getCentroidIntersect(Point target) {
		float angle = 0;
		
		float x0 = target.x - close.x;
		float y0 = target.y - close.y;
		float x1 = (float) (x0 * Math.cos(-angle/360f) + y0 * Math.sin(-angle/360f));
		float y1 = (float) (x0 * -Math.sin(-angle/360f) + y0 * Math.cos(-angle/360f));
		
		float a = getA();
		float b = getB();
		
		float abc = (float) Math.sqrt(a*a*y1*y1 + b*b*x1*x1);
		
		Point abp = new Point(a*b*x1/abc, a*b*y1/abc);
		
		x0 = (float) (abp.x*Math.cos(angle/360f) + abp.y*Math.sin(angle/360f));
		y0 = (float) (abp.x*-Math.sin(angle/360f) + abp.y*Math.cos(angle/360f));
		
		Point ab1 = new Point(-x0+close.x,-y0+close.y);
		Point ab2 = new Point(close.x+x0,close.y+y0);
		
		float ab1r = dist(ab1.x,target.y,ab1.y,target.y);
		float ab2r = dist(ab2.x,target.y,ab2.y,target.y);
		
		Line line = new Line(close, target);
		
		Point ret;
		
		if(angle > 225 || angle < 45) {
			ret = ab2;
		}else {
			ret = ab1;
		}
		
		return ret;
	}
	
	/**
	 * Records how far target is from the center relative to the curve along the same ray; for
	 * example, 150 against a curve 100 away gives 1.5. The distance uses target directly because
	 * rotation about the center does not change it, while the intersect needs the unrotated point.
	 */
	public static void setStartDistance(Point target) {
		if(!active) return;
		Matrix matrixi = new Matrix();
		matrixi.setRotate(-angle, close.x, close.y);
		
		float[] points = new float[] {target.x, target.y};
		matrixi.mapPoints(points);
		Point rel = new Point(points[0], points[1]);
		
		Point intersect = getCentroidIntersect(rel);
		Line line = new Line(intersect, rel);
		line.getLength();
		Line line2 = new Line(close, intersect);
		line = new Line(close, target);
		startDistance = (float) (line.getLength() / line2.getLength());
	}
	
	/**
	 * Moves p onto the curve when p lies inside the ellipse within GuideLines.SNAP_DISTANCE of it.
	 * Inside is detected by the curve-to-p direction differing from the center-to-curve direction,
	 * which happens when p is nearer the center than the curve.
	 */
	public static void snapOut(Point p) {
		if(!active) return;
		
		Matrix matrixi = new Matrix();
		matrixi.setRotate(-angle, close.x, close.y);
		
		float[] points = new float[] {p.x, p.y};
		matrixi.mapPoints(points);
		Point rel = new Point(points[0], points[1]);
		
		Point intersect = getCentroidIntersect(rel);
		Line line = new Line(intersect, rel);
		float distance = line.getLength();
		Line line2 = new Line(new Point(close.x, close.y), intersect);
		if(Math.abs(line2.getAngle() - line.getAngle()) > 0.01f) {
			if(distance < GuideLines.SNAP_DISTANCE) {
				Matrix matrix = new Matrix();
				matrix.setRotate(angle, close.x, close.y);
				float[] points2 = new float[] {intersect.x, intersect.y};
				// The curve point is rotated back to screen space before overwriting p in place.
				matrix.mapPoints(points2);
				p.x = points2[0];
				p.y = points2[1];
			}
		}
	}
	
	/**
	 * Counterpart of snapOut: snaps p onto the curve only when the curve-to-p direction matches
	 * the center-to-curve direction, meaning p lies beyond the curve, again within
	 * GuideLines.SNAP_DISTANCE.
	 */
	public static void snapIn(Point p) {
		if(!active) return;
		Matrix matrixi = new Matrix();
		matrixi.setRotate(-angle, close.x, close.y);
		
		float[] points = new float[] {p.x, p.y};
		matrixi.mapPoints(points);
		Point rel = new Point(points[0], points[1]);
		
		Point intersect = getCentroidIntersect(rel);
		Line line = new Line(intersect, rel);
		float distance = line.getLength();
		Line line2 = new Line(new Point(close.x, close.y), intersect);
		if(Math.abs(line2.getAngle() - line.getAngle()) < 0.01f) {
			if(distance < GuideLines.SNAP_DISTANCE) {
				Matrix matrix = new Matrix();
				matrix.setRotate(angle, close.x, close.y);
				float[] points2 = new float[] {intersect.x, intersect.y};
				// The curve point is rotated back to screen space before overwriting p in place.
				matrix.mapPoints(points2);
				p.x = points2[0];
				p.y = points2[1];
			}
		}
	}
}
