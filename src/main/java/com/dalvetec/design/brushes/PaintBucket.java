/*
 * Implements a paint-bucket tool as static state driven by touch events and a finished fill mask.
 * onDown and onMove sample the canvas color under the finger into a preview paint; draw shows a
 * ring at the last touch point while the finger is down; onUp triggers a redraw and a handler
 * message. addFillPath turns a boolean mask of filled pixels into a vector outline with holes: it
 * dilates the mask, traces the outer contour with marching squares, then seeds and traces inner
 * contours, thins and orients them, and adds one undoable stroke to the selected layer. init must
 * run before drawing so the paints and the preview size are set.
 */
package com.dalvetec.design.brushes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;

import com.dalvetec.design.Action;
import com.dalvetec.design.ActionManager;
import com.dalvetec.design.Attributes;
import com.dalvetec.design.Camera;
import com.dalvetec.design.Container;
import com.dalvetec.design.Layer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.PaintManager;
import com.dalvetec.design.PathTracer;
import com.dalvetec.design.SmartPathDetector;
import com.dalvetec.design.Stroke;
import com.dalvetec.design.Style;
import com.dalvetec.design.views.DesignMainView;

import custom.utils.Debugger;
import custom.utils.Line;
import custom.utils.Point;
import custom.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class PaintBucket {

	/**
	 * Last touch position in screen coordinates; draw centers the preview ring there and getPoint
	 * returns it.
	 */
	private static float prevX, prevY;
	private static boolean filling = false;
	/**
	 * Set by onDown and cleared by onUp; draw renders only while it is set, and onUp does nothing
	 * unless it is set.
	 */
	private static boolean down = false;
	/**
	 * Fill for the preview ring, reset to full alpha after each color sample so the swatch shows
	 * opaque even where the sampled pixel is translucent.
	 */
	private static Paint newFullPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Last color sampled by getColor at the touch point.
	 */
	public static int color = Color.BLACK;
	public static int fillColor = PaintManager.color;
	/**
	 * Preview size in pixels; the ring radii are w/8 and w/4.
	 */
	private static int w = 100;
	public static int tolerance = 10;
	/**
	 * Style copied into the attributes of each fill stroke built by addFillPath.
	 */
	public static Style style = new Style();
	
	public static void init() {
		newFullPaint.setColor(color);
		newFullPaint.setAlpha(255);
		newFullPaint.setStyle(Paint.Style.FILL);
		
		stroke.setColor(Color.LTGRAY);
		stroke.setDither(true);                    // set the dither to true
	    stroke.setStyle(Paint.Style.STROKE);       // set to STROKE
	    stroke.setStrokeJoin(Paint.Join.ROUND);    // set the join to round you want
	    stroke.setStrokeCap(Paint.Cap.ROUND);      // set the paint cap to round too
	    stroke.setStrokeWidth(3);            // set the paint width, you can adjust this
	    stroke.setShadowLayer(2, 1, 1, Color.DKGRAY);
		
		// These clamps leave w as the smallest of screen width, screen height and 460; for a
		// 1080x1920 screen, 1080 drops to 854, then to 480, stays under 1920, then ends at 460.
		w = (int)Camera.screen_w;
		if(w > 854) w = 854;
		if(w > 480) w = 480;
		if(w > Camera.screen_h) w = (int)Camera.screen_h;
		if(w > 460) w = 460;
		fillColor = PaintManager.color;
	}

	public static void onDown(float x, float y) {
		Point xy = new Point(x, y);
		prevX = xy.x;
		prevY = xy.y;
		// Sample the color beneath the finger so the preview ring shows what will be picked.
		color = getColor(x, y);
		newFullPaint.setColor(color);
		newFullPaint.setAlpha(255);
		down = true;
	}

	public static void onMove(float x, float y) {
		Point xy = new Point(x, y);
		prevX = xy.x;
		prevY = xy.y;
		color = getColor(x, y);
		newFullPaint.setColor(color);
		newFullPaint.setAlpha(255);
	}

	public static void onUp() {
		if (down) {
			down = false;
			DesignMainView.redraw();
			// Sent once per press, because down is cleared first.
			Container.handler.sendEmptyMessage(106);
		}
	}
	
	public static void draw(Canvas canvas) {
		if(down) {
			float x = prevX; float y = prevY;
			
			Path circ = new Path();
			// The two circles wind in opposite directions, so under the default nonzero fill the
			// inner one cuts a hole and the path fills as a ring; with w = 460 the integer radii
			// are 57 and 115.
			circ.addCircle(x, y, w / 8, Path.Direction.CCW);
			circ.addCircle(x, y, w / 4, Path.Direction.CW);
			canvas.save();
			canvas.drawPath(circ, newFullPaint);
			canvas.drawPath(circ, stroke);
			canvas.restore();
		}
	}
	
	public static Point getPoint() {
		return new Point(prevX, prevY);
	}
	
	
	/**
	 * pixelsChanged is a row-major w by h mask indexed y*w+x; the traced coordinates are divided
	 * by scale and then passed through the camera's reverse matrix to reach canvas coordinates.
	 */
	public static void addFillPath(boolean[] pixelsChanged, int w, int h, float scale) {
		// Tuning for the curve fitting in SmartPathDetector; these are static, so they stay set
		// for any later caller.
		SmartPathDetector.CORNER_DETECTION = 50;
		SmartPathDetector.LINE_ERROR = 2f;
		SmartPathDetector.CURVE_ERROR = 1.4f;
		
		// Dilating by 3 pixels joins pixels separated by small gaps and makes the traced outline
		// sit slightly outside the filled pixels.
		pixelsChanged = expand(pixelsChanged, 3, w, h);
		
		Debugger.startTracking();
		boolean[] perimeter = getPerimeter(pixelsChanged, w, h);
		Debugger.stopTracking("GETTING PERIMETER");
		
		Point start = null;
		// The first set pixel in row-major order is the topmost, then leftmost one, so it lies on
		// the outer boundary and the trace starts there.
		loop: for(int y = 0; y < h; y++) {
			for(int x = 0; x < w; x++) {
				if(pixelsChanged[y * w + x]) {
					start = new Point(x, y);
					break loop;
				}
			}
		}
		
		// An empty mask adds nothing.
		if(start == null) {
			Debugger.print("Start is NULL " + (start == null));
			return;
		}
	
		Debugger.startTracking();
		List<Point> points = getPoints((int)start.x, (int)start.y, perimeter, w, h);
		Debugger.stopTracking("GETTING POINTS");
		
		List<Point> seeds = new LinkedList<Point>();
		//Get holes, in shape
		Debugger.startTracking();
		// A set pixel with an unset right neighbour marks a boundary; if no outer outline point
		// lies within 10 pixels, it is taken as bordering a hole and becomes a seed. x stops at
		// w-2 so x+1 stays in the row.
		for(int y = 0; y < h; y++) {
			for(int x = 0; x < w-1; x++) {
				if(!(x < w)) continue;
				if(pixelsChanged[y * w + x]) {
					if(pixelsChanged[y * w + x + 1]) {
						continue;
					}
					
					float min = -1;
					Point closest = null;
					for(Point p : points) {
						float dist = UsefulMethods.dist(p.x, p.y, x, y);
						if(min == -1 || dist < min) {
							min = dist;
							// The seed is the mask pixel itself, not the nearest outline point.
							closest = new Point(x, y);
						}
						// Once any outline point is within 10 pixels, the pixel is rejected, so
						// the rest of the list need not be searched.
						if(min < 10) break;
					}
					if(min < 10) continue;
					seeds.add(closest);
				}
			}
		}
		Debugger.stopTracking("SEARCHING FOR ISLANDS");
		Debugger.print("seeds = "+seeds.size());
		
		int t = 0;
		int total = seeds.size();
		List<LinkedList<Point>> islands = new LinkedList<LinkedList<Point>>();
		Debugger.startTracking();
		for(Point seed : seeds) {
			t++;
			Debugger.print(t+" of " + total);
			
			if(!islands.isEmpty()) {
				//Check if point is already on an island
				float min = -1;
				loop: for(LinkedList<Point> island : islands) {
					for(Point p : island) {
						float dist = UsefulMethods.dist(p.x, p.y, seed.x, seed.y);
						if(min == -1 || dist < min) {
							min = dist;
						}
						if(min < 10) break loop;
					}
				}
				if(min < 10) continue;
			}
			
			LinkedList<Point> island = new LinkedList<Point>();
			// Trace the hole's contour from the seed over the same perimeter mask.
			for(Point p : getPoints((int)seed.x, (int)seed.y, perimeter, w, h)) {
				island.add(p);
			}
			islands.add(island);
		}
		Debugger.stopTracking("FILTERING ISLANDS");
		
		Debugger.print("Points 1 = "+points.size());
		Debugger.startTracking();
		List<Point> newPoints = new LinkedList<Point>();
		// Keep every fifth point (indices 0, 5, 10, ...) to cut the work for curve fitting; 103
		// points become 21.
		for(int i = 0; i < points.size(); i++) {
			if(i % 5 == 0) {
				newPoints.add(points.get(i));
			}
		}
		points = newPoints;
		Debugger.stopTracking("SIMPLIFYING");
		Debugger.print("Points 2 = "+points.size());
		
		// The outline and the islands get opposite windings
		if(!isCW(points)) {
			Collections.reverse(points);
		}
		
		List<LinkedList<Point>> newIslands = new LinkedList<LinkedList<Point>>();
		for(LinkedList<Point> island : islands) {
			List<Point> pts = island;
			newPoints = new LinkedList<Point>();
			for(int i = 0; i < pts.size(); i++) {
				if(i % 5 == 0) {
					newPoints.add(pts.get(i));
				}
			}
			pts = newPoints;
			LinkedList<Point> nps = new LinkedList<Point>();
			for(Point p : pts) {
				nps.add(p);
			}
			if(isCW(nps))
				Collections.reverse(nps);
			newIslands.add(nps);
		}
		
		// Each contour is fitted separately and appended, so one path holds the outline plus all
		// holes.
		PathTracer path = SmartPathDetector.getPathFromPoints(points);
		for(LinkedList<Point> points2 : newIslands) {
			PathTracer otherPath = SmartPathDetector.getPathFromPoints(points2);
			path.addPath(otherPath);
		}
		
		Matrix m = new Matrix();
		// Undo the mask scale first, then apply the camera's reverse matrix; the order matters
		// because matrix transforms do not in general commute.
		m.setScale(1 / scale, 1 / scale);
		path.transform(m);
		path.transform(Camera.getReverseMatrix());
		
		final Attributes attrs = new Attributes();
		attrs.style.set(style);
		attrs.path.set(path);
		final Stroke stroke = new Stroke(new FreePoly(style, true, true), attrs);
		List<Stroke> strokeList = new LinkedList<Stroke>();
		strokeList.add(stroke);
		
		// The layer id, not the layer object, is captured, so redo and undo look the layer up in
		// LayersManager.layers by id each time.
		final int layerId = LayersManager.getSelected().id;
		Action action = new Action() {

			@Override
			public synchronized void redo() {
				synchronized(LayersManager.layers) {
					for(Layer layer : LayersManager.layers) {
						if(layer.id == layerId) {
							layer.addStroke(stroke);
							break;
						}
					}
					LayersManager.redrawAndShowDialog();
				}
			}

			@Override
			public void undo() {
				synchronized(LayersManager.layers) {
					for(Layer layer : LayersManager.layers) {
						if(layer.id == layerId) {
							if(!layer.isEmpty())
								layer.getStrokes().remove(layer.getStrokes().size() - 1);
						}
					}
					LayersManager.redrawAndShowDialog();
				}
			}
			
		};
		ActionManager.add(action);
		// The stroke is added here directly, right after the action is registered.
		LayersManager.getSelected().add(stroke);
		DesignMainView.redraw();
	}
	
	/**
	 * Moves each point of a closed polygon by expand along the reverse of the chord from its
	 * previous to its next neighbour. Points change in place, so each point after the first sees
	 * its previous neighbour already moved; lists under 3 points come back unchanged.
	 */
	private static List<Point> expandPoints(List<Point> points, int expand) {
		if(points.size() >= 3) {
			for(int i = 0; i < points.size(); i++) {
				Point prev;
				if(i == 0) {
					prev = points.get(points.size() - 1);
				} else {
					prev = points.get(i - 1);
				}
				Point current = points.get(i);
				Point next;
				if(i == points.size() - 1) {
					next = points.get(0);
				} else {
					next = points.get(i + 1);
				}
				
				Line line = new Line(prev, next);
				double angle = line.getAngle();
				current.x += expand * Math.cos(line.getAngle() + Math.PI);
				current.y += expand * Math.sin(line.getAngle() + Math.PI);
			}
		}
		return points;
	}

	/**
	 * Shoelace signed area: the square (0,0),(1,0),(1,1),(0,1) sums to 2, area 1, so the result is
	 * true. Zero area, as for an empty list or collinear points, also counts as counter-clockwise.
	 * With screen y pointing down, that order looks clockwise on screen.
	 */
	public static boolean isCCW(List<Point> points) {
	    double area = 0;
	    int n = points.size();
	    for (int i = 0; i < n; ++i) {
	        int j = (i + 1) % n;
	        area += points.get(i).x * points.get(j).y;
	        area -= points.get(i).y * points.get(j).x;
	    }
	    return (area/2) >= 0;
	}

	public static boolean isCW(List<Point> points) {
	    return !isCCW(points);
	}
	
	/**
	 * Dilates the mask by stamping a circular kernel of diameter 2r over each set pixel, with the
	 * kernel's corner at (x-r, y-r) so its center lands on the pixel; kernel cells falling off the
	 * image are skipped. The last row and column of the input are not read.
	 */
	private static boolean[] expand( boolean[] data, int r, int w, int h ) {
		boolean[] kernel = getCircleKernel(r * 2);
		
		boolean[] newData = new boolean[data.length];
		
		for(int y = 0; y < h-1; y++) {
			for(int x = 0; x < w-1; x++) {
				if(!data[y * w + x]) continue;
				//LOOKUP IN KERNEL
				for(int ky = 0; ky < r * 2; ky++) {
					for(int kx = 0; kx < r * 2; kx++) {
						int nx = x - r + kx;
						int ny = y - r + ky;
						if(nx < 0 || ny < 0 || nx >= w || ny >= h) continue;
						if(kernel[ky * r*2 + kx])
							newData[ny * w + nx] = true;
					}
				}
			}
		}
		return newData;
	}
	
	/**
	 * Builds an r by r mask (r here is the diameter) whose cells have a truncated distance from
	 * (r/2, r/2) of at most r/2; for r = 6, cell (1,1) at 2.83 truncates to 2 and is set, while
	 * the corner (0,0) at 4.24 truncates to 4 and is not.
	 */
	private static boolean[] getCircleKernel( int r ) {
		boolean[] kernel = new boolean[r*r];
		float cx = r / 2;
		float cy = r / 2;
		for(int y = 0; y < r; y++) {
			for(int x = 0; x < r; x++) {
				int d = (int)UsefulMethods.dist(cx, cy, x, y);
				if(d <= r / 2) {
					kernel[y * r + x] = true;
				}
			}
		}
		return kernel;
	}
	
	/**
	 * A set pixel is on the perimeter unless all four direct neighbours are set; at x = 0 or y = 0
	 * the missing neighbour counts as unset, so those pixels are always perimeter.
	 */
	private static boolean[] getPerimeter(boolean[] pixelsChanged, int w, int h) {
		boolean[] perimeterPixels = new boolean[pixelsChanged.length];
		for(int y = 0; y < h - 1; y++) {
			for(int x = 0; x < w - 1; x++) {
				boolean current = pixelsChanged[y * w + x];
				if(!current) continue;
				boolean top = y > 0 ? pixelsChanged[(y-1) * w + x] : false;
				boolean left = x > 0 ? pixelsChanged[y * w + x - 1] : false;
				boolean bottom = y < h ? pixelsChanged[(y + 1) * w + x] : false;
				boolean right = x < w ? pixelsChanged[y * w + x + 1] : false;
				
				if(top && left && right && bottom) continue;
				
				perimeterPixels[y * w + x] = true;
			}
		}
		return perimeterPixels;
	}
	
	/**
	 * Marching squares: each step reads the 2x2 cell code at (x,y), picks a move, records the
	 * point, and walks until it returns to the start. Codes 0 and 15 have no edge and end the
	 * trace early, so a start away from any boundary returns an empty list.
	 */
	public static List<Point> getPoints(int initialX, int initialY, boolean[] data, int w, int h) {
		// Clamp the start into the grid so the first cell lookup stays in range.
		if(initialX < 0) initialX = 0;
		if(initialX >= w - 1) initialX = w - 1;
		if(initialY < 0) initialY = 0;
		if(initialY >= h - 1) initialY = h - 1;
		
		//@formatter:off
	      int value = value(initialX, initialY, data, w, h);
	      List<Direction> directions = new ArrayList<Direction>();
	      int x = initialX;
	      int y = initialY;
	      Direction previous = null;
	      
	      List<Point> points = new LinkedList<Point>();
	      
	      outer: do {
	         Direction direction;
	         value = value(x, y, data, w, h);
	         switch (value) {
	            case 1: direction = Direction.N; break;
	            case 2: direction = Direction.E; break;
	            case 3: direction = Direction.E; break;
	            case 4: direction = Direction.W; break;
	            case 5: direction = Direction.N; break;
	            // Codes 6 and 9 are saddles with two diagonal corners set; the previous move picks
	            // the side so the walk keeps following the same contour.
	            case 6: direction = previous == Direction.N ? Direction.W : Direction.E; break;
	            case 7: direction = Direction.E; break;
	            case 8: direction = Direction.S; break;
	            case 9: direction = previous == Direction.E ? Direction.N : Direction.S; break;
	            case 10: direction = Direction.S; break;
	            case 11: direction = Direction.S; break;
	            case 12: direction = Direction.W; break;
	            case 13: direction = Direction.N; break;
	            case 14: direction = Direction.W; break;
	            default: break outer;
	         }
	         
	         directions.add(direction);
	         // Points are offset by 2 in both axes from the cell corner.
	         points.add(new Point(x + 2, y + 2));
	         
	         // screenY is the negated plane y, so N moves to y-1, which is up on screen.
	         x += direction.screenX;
	         y += direction.screenY;
	         previous = direction;
	      } while (x != initialX || y != initialY);
	      
	      return points;
	      //@formatter:on
	}
	
	private enum Direction {
	    /** East **/
	    E(+1, 0),
	    /** North East **/
	    NE(+1, +1),
	    /** North **/
	    N(0, +1),
	    /** North West **/
	    NW(-1, +1),
	    /** West **/
	    W(-1, 0),
	    /** South West **/
	    SW(-1, -1),
	    /** South **/
	    S(0, -1),
	    /** South East **/
	    SE(+1, -1);

	    /** appropriate for x,y plane **/
	    public final int planeX;
	    /** appropriate for x,y plane **/
	    public final int planeY;
	    /** appropriate for x,y screen **/
	    public final int screenX;
	    /** appropriate for x,y screen **/
	    public final int screenY;
	    /**
	     * 1 for axis moves and √2/2 for diagonals.
	     */
	    public final double length;

	    Direction(int x, int y) {
	        planeX = x;
	        planeY = y;
	        screenX = x;
	        screenY = -y;
	        length = (x == 0 || y == 0) ? 1 : (Math.sqrt(2) / 2);
	    }
	}
	
	/**
	 * Packs the 2x2 block at (x,y) into 4 bits: 1 top-left, 2 top-right, 4 bottom-left, 8
	 * bottom-right. For example, only the right column set gives 2|8 = 10, which moves S.
	 */
	private static int value(int x, int y, boolean[] data, int w, int h) {
	      int value = 0;
	      if (isSet(x, y, data, w, h)) {
	         value |= 1;
	      }
	      if (isSet(x + 1, y, data, w, h)) {
	         value |= 2;
	      }
	      if (isSet(x, y + 1, data, w, h)) {
	         value |= 4;
	      }
	      if (isSet(x + 1, y + 1, data, w, h)) {
	         value |= 8;
	      }
	      return value;
	}
	
	/**
	 * Returns true only for pixels not in the mask inside the band x, y from 1 to w-3 and h-3. The
	 * border therefore reads like mask pixels, and the bounds are checked before data is indexed.
	 */
	private static boolean isSet(int x, int y, boolean[] data, int w, int h) {
		if(x <= 0 || x >= w-2) return false;
		if(y <= 0 || y >= h-2) return false;
		return !data[y*w+x];
	}

	/**
	 * Draws the layer image shifted by (-x,-y) into a fresh 1x1 bitmap so pixel (x,y) lands at
	 * (0,0), then reads it back as ARGB; points off the image leave the transparent start value 0.
	 */
	public static int getColor(float x, float y) {
		BitmapDrawable bm = new BitmapDrawable(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		bm.setBounds(0, 0, 1, 1);
		Canvas canvas = new Canvas(bm.getBitmap());
		canvas.drawBitmap(LayersManager.image, -x, -y, null);
		Bitmap temp = bm.getBitmap();
		
		int retrivedColor = temp.getPixel(0, 0);

		return retrivedColor;
	}

}
