/*
 * Keeps one guide line on screen as shared static state: a centre point, an angle and a locked
 * flag. The line is drawn across the whole screen, with handles that move it, rotate it or remove
 * it. Touch input goes through onDown to pick a handle, then onMove to drag it, then onUp to
 * finish. A centre tap toggles the lock, and the remove handle hides the guide. transform keeps
 * the guide aligned with a view matrix. setStartDistance records a point's offset from the line,
 * and snap later pulls points back to that same offset.
 */
package com.dalvetec.design.brushes;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;

import com.dalvetec.design.Camera;
import com.dalvetec.design.Container;
import com.dalvetec.design.GuideLines;
import com.dalvetec.id.R;

import custom.utils.Line;
import custom.utils.Point;

public class LineGuide {
	
	/**
	 * Handle hit in onDown, or null if none. It is compared by identity only with close, because
	 * the other handles are rebuilt as new Points on every call.
	 */
	private static Point adjust;
	/**
	 * Touch position and centre at the start of a MOVE drag; onMove adds the finger's offset to
	 * the saved centre.
	 */
	private static float startX, startY, startCloseX, startCloseY;
	private static final int MOVE = 0;
	private static final int ROTATE = 1;
	private static final int REMOVE = 2;
	/**
	 * Only meaningful when adjust is a handle other than close, since a centre hit leaves it
	 * unchanged.
	 */
	private static int type;
	/**
	 * Centre of the guide, which both draws the lock control and anchors the line. It is created
	 * by init, which must run before any other method while active is true.
	 */
	static Point close;
	
	public static boolean active = false;
	private static float angle = 0;
	/**
	 * Offset of a point from its foot on the guide, set by setStartDistance and added back by
	 * snap.
	 */
	private static float startDistanceX, startDistanceY;
	/**
	 * When true, only the centre control is drawn and hit-tested, so the line cannot be moved,
	 * rotated or removed.
	 */
	private static boolean closed = false;
	
	/**
	 * Shows the guide centred on screen, horizontal and unlocked.
	 */
	public static void init() {
		active = true;
		close = new Point(Camera.screen_w / 2, Camera.screen_h / 2);
		angle = 0;
		closed = false;
	}
	
	public static void draw(Canvas canvas) {
		if(active) {
			// Handle distances use integer division. For example, with a 1080x1920 screen min is
			// 1080, so the move and rotate handles sit 180 px on either side of the centre and the
			// remove handle 360 px behind it.
			int min = Math.min(Camera.screen_w, Camera.screen_h);
			float mx = (float) (close.x + (min / 6) * Math.cos(angle));
			float my = (float) (close.y + (min / 6) * Math.sin(angle));
			float rx = (float) (close.x - (min / 6) * Math.cos(angle));
			float ry = (float) (close.y - (min / 6) * Math.sin(angle));
			float xx = (float) (close.x - (min * 2 / 6) * Math.cos(angle));
			float xy = (float) (close.y - (min * 2 / 6) * Math.sin(angle));
			Point move = new Point(mx, my);
			Point rotate = new Point(rx, ry);
			Point remove = new Point(xx, xy);
			// Exactly vertical or horizontal lines are drawn edge to edge directly. Otherwise the
			// line through the two handles is clipped to a pair of screen edges chosen from its
			// angle, and it is skipped if either intersection is null.
			if(move.x == rotate.x) {
				canvas.drawLine(move.x, 0, move.x, Camera.screen_h, GuideLines.paint);
			} else if(move.y == rotate.y) {
				canvas.drawLine(0, move.y, Camera.screen_w, move.y, GuideLines.paint);
			} else {
				Line l = new Line(move.x, move.y, rotate.x, rotate.y);
				Point a, b;
				if(l.getAngle() % (Math.PI / 2) <= Math.PI / 4) {
					a = l.intersectsAt(new Line(0, 0, 0, Camera.screen_h));
					b = l.intersectsAt(new Line(Camera.screen_w, 0, Camera.screen_w, Camera.screen_h));
				} else {
					a = l.intersectsAt(new Line(0, 0, Camera.screen_w, 0));
					b = l.intersectsAt(new Line(0, Camera.screen_h, Camera.screen_w, Camera.screen_h));
				}
				if(a != null && b != null) {
					canvas.drawLine(a.x, a.y, b.x, b.y, GuideLines.paint);
				}
			}
			// All controls are 40x40 drawables centred on their point by translating the canvas.
			// save and restore keep each translation from adding up.
			if(closed) {
				Drawable control = Container.res.getDrawable(R.drawable.closed_control);
				control.setBounds(-20, -20, 20, 20);
				canvas.save();
				canvas.translate(close.x, close.y);
				control.draw(canvas);
				canvas.restore();
			} else {
				Drawable control = Container.res.getDrawable(R.drawable.open_control);
				control.setBounds(-20, -20, 20, 20);
				canvas.save();
				canvas.translate(close.x, close.y);
				control.draw(canvas);
				canvas.restore();
				control = Container.res.getDrawable(R.drawable.move_control);
				control.setBounds(-20, -20, 20, 20);
				canvas.save();
				canvas.translate(move.x, move.y);
				control.draw(canvas);
				canvas.restore();
				control = Container.res.getDrawable(R.drawable.rotate_control);
				control.setBounds(-20, -20, 20, 20);
				canvas.save();
				canvas.translate(rotate.x, rotate.y);
				control.draw(canvas);
				canvas.restore();
				control = Container.res.getDrawable(R.drawable.close_control);
				control.setBounds(-20, -20, 20, 20);
				canvas.save();
				canvas.translate(remove.x, remove.y);
				control.draw(canvas);
				canvas.restore();
			}
		}
	}
	
	/**
	 * Returns true when a handle lies within 40 px of the touch. The centre is tested first and
	 * even when locked, so the lock can still be released. Handle positions are recomputed here
	 * the same way as in draw.
	 */
	public static boolean onDown(float x, float y) {
		adjust = null;
		if(!active) return false;
		int min = Math.min(Camera.screen_w, Camera.screen_h);
		float mx = (float) (close.x + (min / 6) * Math.cos(angle));
		float my = (float) (close.y + (min / 6) * Math.sin(angle));
		float rx = (float) (close.x - (min / 6) * Math.cos(angle));
		float ry = (float) (close.y - (min / 6) * Math.sin(angle));
		float xx = (float) (close.x - (min * 2 / 6) * Math.cos(angle));
		float xy = (float) (close.y - (min * 2 / 6) * Math.sin(angle));
		Point move = new Point(mx, my);
		Point rotate = new Point(rx, ry);
		Point remove = new Point(xx, xy);
		if(dist(x, y, close.x, close.y) < 40) {
			adjust = close;
		} else if(!closed) {
			if(dist(x, y, move.x, move.y) < 40) {
				adjust = move;
				type = MOVE;
				startX = x;
				startY = y;
				startCloseX = close.x;
				startCloseY = close.y;
			} else if(dist(x, y, rotate.x, rotate.y) < 40) {
				adjust = rotate;
				type = ROTATE;
			} else if(dist(x, y, remove.x, remove.y) < 40) {
				adjust = remove;
				type = REMOVE;
			}
		}
		return adjust != null;
	}
	
	private static float dist(float x1, float y1, float x2, float y2) {
		return (float) Math.sqrt(Math.pow(x1-x2, 2) + Math.pow(y1-y2, 2));
	}
	
	public static boolean onMove(float x, float y) {
		if(adjust == null) return false;
		// Centre and remove gestures act only on release in onUp, but the move is still reported
		// as consumed.
		if(adjust == close || type == REMOVE) return true;
		if(type == MOVE) {
			close.x = startCloseX + (x - startX);
			close.y = startCloseY + (y - startY);
		} else if(type == ROTATE) {
			// The new angle comes from the line between the finger and the centre. It is then
			// snapped to the nearest multiple of 45 degrees, positive or negative, when within 4
			// degrees: for example 92.5 becomes 90, while 95 is kept.
			Line ca = new Line(x, y, close.x, close.y);
			angle = ca.getAngle();
			float deg = (float) Math.toDegrees(angle);
			float snap = 4;
			if((deg > 360 - snap && deg <= 360) || (deg < 0 + snap && deg >= 0)) {
				deg = 0;
			} else if(deg < 45 + snap && deg > 45 - snap) {
				deg = 45;
			} else if(deg < 90 + snap && deg > 90 - snap) {
				deg = 90;
			} else if(deg < 135 + snap && deg > 135 - snap) {
				deg = 135;
			} else if(deg < 180 + snap && deg > 180 - snap) {
				deg = 180;
			} else if(deg < 225 + snap && deg > 225 - snap) {
				deg = 225;
			} else if(deg < 270 + snap && deg > 270 - snap) {
				deg = 270;
			} else if(deg < 315 + snap && deg > 315 - snap) {
				deg = 315;
			} else if(deg < -45 + snap && deg > -45 - snap) {
				deg = -45;
			} else if(deg < -90 + snap && deg > -90 - snap) {
				deg = -90;
			} else if(deg < -135 + snap && deg > -135 - snap) {
				deg = -135;
			} else if(deg < -180 + snap && deg > -180 - snap) {
				deg = -180;
			} else if(deg < -225 + snap && deg > -225 - snap) {
				deg = -225;
			} else if(deg < -270 + snap && deg > -270 - snap) {
				deg = -270;
			} else if(deg < -315 + snap && deg > -315 - snap) {
				deg = -315;
			}
			float ang = (float) Math.toRadians(deg);
			angle = ang;
		}
		return true;
	}
	
	/**
	 * Maps the centre and a point 10000 px back along the angle through the matrix, then rebuilds
	 * the angle from the mapped pair. This way the guide follows the matrix's translation and its
	 * rotation.
	 */
	public static void transform(Matrix matrix) {
		if(active) {
			float rx = (float) (close.x - (10000 * Math.cos(angle)));
			float ry = (float) (close.y - (10000 * Math.sin(angle)));
			float[] moveXY = new float[] { close.x, close.y, rx, ry };
			matrix.mapPoints(moveXY);
			close.x = moveXY[0];
			close.y = moveXY[1];
			Line cr = new Line(close.x, close.y, moveXY[2], moveXY[3]);
			angle = cr.getAngle();
		}
	}
	
	/**
	 * Moves p to its foot on the guide plus the offset saved by setStartDistance. For a vertical
	 * guide at x=100 with a saved offset of 30, any p ends with x=130. Otherwise the foot is found
	 * by intersecting the guide with a short perpendicular through p.
	 */
	public static void snap(Point p) {
		if(active) {
			float rx = (float) (close.x - (10000 * Math.cos(angle)));
			float ry = (float) (close.y - (10000 * Math.sin(angle)));
			Point rotate = new Point(rx, ry);
			if(close.x == rotate.x) {
				float d = close.x - p.x;
				p.x += d + startDistanceX;
			} else if(close.y == rotate.y) {
				float d = close.y - p.y;
				p.y += d + startDistanceY;
			} else {
				final Line ab = new Line(close, rotate);
				closestPoint(ab, p);
				float angle = (float) (ab.getAngle() + (Math.PI / 2));
				float nx = (float) (p.x + 10 * Math.cos(angle));
				float ny = (float) (p.y + 10 * Math.sin(angle));
				Point np = ab.intersectsAt(new Line(p.x, p.y, nx, ny));
				if(np != null) {
					float dx = np.x - p.x + startDistanceX;
					float dy = np.y - p.y + startDistanceY;
					p.x += dx;
					p.y += dy;
				}
			}
		}
	}
	
	/**
	 * Stores p minus its foot on the guide, so a later snap restores the same sideways distance.
	 * The vertical and horizontal cases set only the X or Y offset that snap uses for them.
	 */
	public static void setStartDistance(Point p) {
		if(active) {
			float rx = (float) (close.x - (10000 * Math.cos(angle)));
			float ry = (float) (close.y - (10000 * Math.sin(angle)));
			Point rotate = new Point(rx, ry);
			if(close.x == rotate.x) {
				float d = close.x - p.x;
				startDistanceX = -d;
			} else if(close.y == rotate.y) {
				startDistanceY = -(close.y - p.y);
			} else {
				final Line ab = new Line(close, rotate);
				closestPoint(ab, p);
				float angle = (float) (ab.getAngle() + (Math.PI / 2));
				float nx = (float) (p.x + 10 * Math.cos(angle));
				float ny = (float) (p.y + 10 * Math.sin(angle));
				Point np = ab.intersectsAt(new Line(p.x, p.y, nx, ny));
				startDistanceX = -(np.x - p.x);
				startDistanceY = -(np.y - p.y);
			}
		}
	}

	/**
	 * Returns the distance from p to the infinite line through l: sqrt(|v|² − (u·v)²/|u|²). For l
	 * from (0,0) to (10,0) and p=(3,4), this is sqrt(25 − 900/100) = 4. A zero-length line gives
	 * NaN.
	 */
	public static float closestPoint(Line l, Point p) {
		float x1, y1, x2, y2, x3, y3;
		x1 = l.x1;
		y1 = l.y1;
		x2 = l.x2;
		y2 = l.y2;
		x3 = p.x;
		y3 = p.y;
		float ux, uy, vx, vy;
		ux = x2 - x1;
		uy = y2 - y1;
		vx = x3 - x1;
		vy = y3 - y1;
		float dot = ux * vx + uy * vy;
		float a = (float) (Math.pow(vx, 2) + Math.pow(vy, 2));
		float b = (float) (Math.pow(ux, 2) + Math.pow(uy, 2));
		float dist = (float) Math.sqrt(a - Math.pow(dot, 2) / b);
		return dist;
	}
	
	public static boolean onUp() {
		if(active) {
			if(adjust == null) return false;
			// Releasing on the centre toggles the lock. Releasing after grabbing the remove handle
			// hides the guide and sends message 4, wherever the finger ends.
			if(adjust == close) {
				closed = !closed;
			} else if(type == REMOVE) {
				active = false;
				Container.handler.sendEmptyMessage(4);
			}
			return true;
		}
		return false;
	}

}
