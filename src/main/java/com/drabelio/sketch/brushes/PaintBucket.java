/*
 * Lets the user pick a colour by touching the canvas, and turns a changed-pixel mask into a fill
 * stroke. onDown and onMove sample the composited image at the touch point into newFullPaint and
 * record that point. While down is set, draw paints a ring preview there, and onUp clears the flag
 * and posts a handler message. addFillPath dilates the mask, traces its outer outline and inner
 * islands with marching squares, thins and orients them, then smooths them into one path and adds
 * it to the selected layer as an undoable action. All state is static and shared, and every pixel
 * array is read row-major with Camera.screen_w entries per row.
 */
package com.drabelio.sketch.brushes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;

import com.drabelio.sketch.Action;
import com.drabelio.sketch.ActionManager;
import com.drabelio.sketch.Attributes;
import com.drabelio.sketch.Camera;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.Layer;
import com.drabelio.sketch.LayersManager;
import com.drabelio.sketch.PaintManager;
import com.drabelio.sketch.PathTracer;
import com.drabelio.sketch.Stroke;
import com.drabelio.sketch.StrokeList;
import com.drabelio.sketch.Style;
import com.drabelio.sketch.views.MainView;

import custom.utils.Debugger;
import custom.utils.Line;
import custom.utils.Point;
import custom.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PaintBucket {

	private static boolean filling = false;

	private static Paint newFullPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Colour of the image pixel last sampled under the finger by onDown or onMove.
	 */
	public static int color = Color.BLACK;
	public static int fillColor = PaintManager.color;
	private static int prevX;
	private static int prevY;
	/**
	 * Size of the ring preview in pixels; init sets it to the smallest of the screen width, the
	 * screen height and 460.
	 */
	private static int w = 100;

	/**
	 * True from onDown until onUp; it gates both the preview in draw and the work in onUp.
	 */
	private static boolean down = false;
	
	public static int tolerance = 10;
	
	/**
	 * Copied into the attributes of every fill stroke built by addFillPath.
	 */
	public static Style style = new Style();

	/**
	 * Must run after Camera.screen_w and Camera.screen_h are set, since w is derived from them.
	 */
	public static void init() {
		newFullPaint.setColor(color);
		newFullPaint.setAlpha(255);
		newFullPaint.setStyle(Paint.Style.FILL);
		stroke.setColor(Color.LTGRAY);
		stroke.setDither(true);
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setStrokeJoin(Paint.Join.ROUND);
		stroke.setStrokeCap(Paint.Cap.ROUND);
		stroke.setStrokeWidth(3);
		stroke.setShadowLayer(2, 1, 1, Color.DKGRAY);

		// Example: on a 1080x1920 screen w goes 1080, 480, 480, 460; on a 320x240 screen it ends
		// at 240.
		w = Camera.screen_w;
		if (w > 854)
			w = 854;
		if (w > 480)
			w = 480;
		if (w > Camera.screen_h)
			w = Camera.screen_h;
		if (w > 460)
			w = 460;
		
		fillColor = PaintManager.color;
	}

	public static void onDown(int x, int y) {

		Point xy = new Point(x, y);
		prevX = (int) xy.x;
		prevY = (int) xy.y;

		// Alpha is forced to 255 afterwards so the preview shows the sampled RGB opaquely, even
		// over transparent pixels.
		color = getColor(x, y);
		newFullPaint.setColor(color);
		newFullPaint.setAlpha(255);
		down = true;

	}

	public static void onMove(int x, int y) {

		Point xy = new Point(x, y);
		prevX = (int) (xy.x);
		prevY = (int) (xy.y);

		// Same sampling as onDown, so the preview ring follows the finger and shows the colour now
		// under it.
		color = getColor(x, y);
		newFullPaint.setColor(color);
		newFullPaint.setAlpha(255);

	}

	public static void onUp() {
		// Guarded so an up event without a prior down neither redraws nor posts the handler
		// message.
		if (down) {
			down = false;
			MainView.redraw();
			Container.handler.sendEmptyMessage(106);
		}
	}
	
	
	public static void draw(Canvas canvas) {

		if (down) {
			
			int x = prevX;
			int y = prevY;

			// The two circles wind in opposite directions, so under the default winding fill only
			// the band between them is painted; with w = 460 that band runs from radius 57 to 115.
			Path circ = new Path();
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
	 * pixelsChanged must hold screen_w * screen_h entries. The first outline found in raster order
	 * becomes the outer boundary, and islands are other outline pieces lying 10 or more pixels
	 * away from it.
	 */
	public static void addFillPath(boolean[] pixelsChanged) {
		// Dilating by radius 3 closes small gaps and one-pixel slivers before tracing.
		boolean[] expand = expand(pixelsChanged, 3);
		int x, y;
		//We have the expanded boolean values
		
		Debugger.startTracking();
		boolean[] perimeter = getPerimeter(expand);
		Debugger.stopTracking("GETTING PERIMETER");
		List<Point> points;
		List<Point> seeds;
		
		List<Point> nps;
		
		/*
		 * The first "valid" perimeter point (the one nearest top-left-most)
		 */
		Point start = null;
		// The raster scan finds the top-most, then left-most, mask pixel, so a marching-squares
		// trace started here runs along the outer edge.
		for (y = 0; y < Camera.screen_h; y++) {
			for (x = 0; x < Camera.screen_w; x++) {
				if (expand[y * Camera.screen_w + x]) {
					start = new Point(x, y);
					break;
				}
			}
			if (start != null) {
				break;
			}
		}
		
		if (start != null) {
			
			//Track points
			Debugger.startTracking();
			points = getPoints((int)start.x, (int)start.y, perimeter);
			Debugger.stopTracking("GETTING POINTS");
			
			
			seeds = new LinkedList<Point>();
			
			//Find seeds of regions not reached by the outer perimeter
			Debugger.startTracking();
			// An island seed is any mask pixel whose right neighbour is clear and that lies 10 or
			// more pixels from every outer-outline point; the x bound keeps x + 1 inside the row.
			for (y = 0; y < Camera.screen_h; y++) {
				for (x = 0; x < Camera.screen_w - 1; x++) {


					if (x < Camera.screen_w && expand[y * Camera.screen_w + x] && !expand[y * Camera.screen_w + x + 1]) {
						//This is upper end, sort points.
						float min = -1;
						Point closest = null;

						for (Point p : points) {
							float dist = UsefulMethods.dist(p.x, p.y, x, y);
							// The scan stops at the first outline point within 10 pixels, so a min
							// below 10 only means near, not the true minimum.
							if (min == -1 || dist < min) {
								min = dist;
								closest = new Point(x, y);
							}
							if (min < 10)
								break;
						}
						
						if (min >= 10) {
							seeds.add(closest);
						}

					}
				}
			}
			Debugger.stopTracking("SEARCHING FOR ISLANDS");
			
			Debugger.print("seeds = " + seeds.size());
			int t = 0;
			int total = seeds.size();
			
			//Trace an island from each seed that is not close to an existing island
			List<LinkedList<Point>> islands = new LinkedList<LinkedList<Point>>();
			Debugger.startTracking();
			for (Point seed : seeds) {
				t++;
				Debugger.print(t + " of " + total);
				boolean shouldSkip = false;
				
				// A seed within 10 pixels of any point of an already traced island is skipped, so
				// that island is not traced again from it.
				if (!islands.isEmpty()) {
					float min = -1;
					for (LinkedList<Point> island : islands) {
						for (Point p : island) {
							float dist = UsefulMethods.dist(p.x, p.y, seed.x, seed.y);
							if (min == -1 || dist < min)
								min = dist;
							
							if (min < 10)
								break;
						}
						if (min < 10)
							break;
					}
					
					if (min < 10)
						shouldSkip = true;
				}
				
				if (!shouldSkip) {
					LinkedList<Point> island = new LinkedList<Point>();
					for (Point p : getPoints((int)seed.x, (int)seed.y, perimeter)) {
						island.add(p);
					}
					islands.add(island);
				}
				
			}
			
			Debugger.stopTracking("FILTERING ISLANDS");
			
			Debugger.print("Points 1 = " + points.size());
			
			//Simplify
			Debugger.startTracking();
			// Keeping every fifth point thins the outline before smoothing; for example, 103
			// points keep indices 0, 5, ..., 100, which is 21 points.
			int n = 5;
			List<Point> np = new LinkedList<Point>();
			
			for (int i = 0; i < points.size(); i++) {
				if (i % n == 0) {
					np.add(points.get(i));
				}
			}
			
			points = np;
			Debugger.stopTracking("SIMPLIFYING");
			
			Debugger.print("Points 2 = " + points.size());
			// The outer outline is made clockwise by isCW's measure, and each island is made the
			// opposite, so islands wind against the outer boundary.
			if (!isCW(points)) {
				Collections.reverse(points);
			}
			
			List<LinkedList<Point>> newIslands = new LinkedList<LinkedList<Point>>();
			
			for (LinkedList<Point> island : islands) {
				//Simplify
				n = 5;
				np = new LinkedList<Point>();
				
				for (int i = 0; i < island.size(); i++) {
					if (i % n == 0) {
						np.add(island.get(i));
					}
				}
				
				nps = new LinkedList<Point>();
				
				for (Point p : np) {
					nps.add(p);
				}
				
				if (isCW(nps)) {
					Collections.reverse(nps);
				}
				
				newIslands.add((LinkedList<Point>) nps);
			}
			
			
			
			
			PathTracer path = new PathTracer();
			Brush.smooth(points, path);

			for (LinkedList<Point> island : newIslands) {
				PathTracer path2 = new PathTracer();
				Brush.smooth(island, path2);
				path.addPath(path2);
			}
			
			// Outlines were traced in screen pixels, and the reverse camera matrix maps them into
			// the path's stored coordinates.
			path.transform(Camera.getReverseMatrix());
			
			Attributes attrs = new Attributes();
			attrs.style.set(style);
			attrs.path.set(path);
			final Stroke stroke = new Stroke(new FreePoly(style, true, true), attrs);
			List<Stroke>strokes = new LinkedList<Stroke>();
			strokes.add(stroke);
			final StrokeList strokeList = new StrokeList(strokes);
			
			// The layer is captured by id, so redo and undo look it up in LayersManager.layers
			// each time.
			final int layerId = LayersManager.getSelected().id;
			
			ActionManager.add(new Action() {

				@Override
				public synchronized void redo() {
					synchronized (LayersManager.layers) {
						for (Layer l : LayersManager.layers) {
							if (l.id == layerId) {
								l.addPath(strokeList);
								break;
							}
						}
						LayersManager.redrawAndShowDialog();
					}
				}

				@Override
				public void undo() {
					synchronized (LayersManager.layers) {
						for (Layer l : LayersManager.layers) {
							if (l.id == layerId) {
								// Undo removes whatever path is last in that layer, which relies
								// on the fill still being the last one added.
								if (!l.isEmpty())
									l.getPaths().remove(l.getPaths().size()-1);
							}
						}
						LayersManager.redrawAndShowDialog();
					}
				}
			});
			
			// Applies the fill now; redo re-adds the same StrokeList to the layer found by id.
			LayersManager.getSelected().add(strokeList);
			
			MainView.redraw();
			
			return;
			
		}
		
		
		Debugger.print("Start is NULL " + (start == null));
	}
	
	/**
	 * 
	 * @param points
	 * @param expand The amount of pixels to add to the perimeter.
	 * @return the same list, with its points moved
	 */
	private static List<Point> expandPoints(List<Point> points, int expand) {

		// With fewer than three points there are no distinct neighbours to take a direction from,
		// so the list is returned unchanged.
		if (points.size() < 3)
			return points;

		//Find normal
		for (int i = 0; i < points.size(); i++) {
			Point p;
			Point c;

			if (i == 0) {
				p = points.get(points.size()-1);
			} else {
				p = points.get(i-1);
			}
			c = points.get(i);
			
			Point n;
			
			if (i == points.size() - 1) {
				n = points.get(0);
			} else {
				n = points.get(i+1);
			}
			
			//Set it now.

			Line l = new Line(p, n);
			l.getAngle();
			
			// Each point moves in place, expand pixels along the reverse of the chord from its
			// previous to its next neighbour, and the neighbours wrap at both ends of the list.
			c.x += expand * Math.cos(l.getAngle() + Math.PI);
			c.y += expand * Math.sin(l.getAngle() + Math.PI);
			
		}

		return points;
	}
	
	
	/**
	 * Uses the shoelace formula for half the signed area. Example: (0,0), (1,0), (1,1) sums 0 + 1
	 * + 0 = 1, which gives 0.5, so the result is true. A zero area, as with collinear points, also
	 * returns true, so isCW returns false for it.
	 */
	public static boolean isCCW(List<Point> points) {
		double sum = 0.0;
		int n = points.size();

		for (int i = 0; i < n; i++) {
			int j = (i + 1) % n;
			sum += points.get(i).x * points.get(j).y;
			sum -= points.get(i).y * points.get(j).x;
		}
		sum = sum / 2;
		return (sum >= 0);
	}
	
	public static boolean isCW(List<Point> points) {
		return !isCCW(points);
	}
	
	/**
	 * Stamps a circular kernel 2r pixels wide around each set pixel; the last row and column of
	 * data are never used as centres. With r = 3, each pixel covers offsets -3 to +2 on both axes.
	 */
	private static boolean[] expand(boolean[] data, int r) {

		boolean[] kernel = getCircleKernel(r * 2);
		boolean[] newData = new boolean[data.length];

		for (int y = 0; y < Camera.screen_h - 1; y++) {
			for (int x = 0; x < Camera.screen_w - 1; x++) {

				if (data[y * Camera.screen_w + x]) {
					//expand
					for (int ky = 0; ky < r * 2; ky++) {
						for (int kx = 0; kx < r * 2; kx++) {

							int nx = x - r + kx;
							int ny = y - r + ky;

							if (nx < 0 || ny < 0 || nx >= Camera.screen_w || ny >= Camera.screen_h)
								continue;
							// The kernel is 2r wide, so its rows are indexed with a stride of r *
							// 2.
							if (kernel[ky * r * 2 + kx]) {
								newData[ny * Camera.screen_w + nx] = true;
							}
						}
					}
				}
			}
		}
		return newData;
	}

	/**
	 * Here r is the diameter. A cell is kept when its truncated distance from (r/2, r/2) is at
	 * most r/2; with r = 6, cell (0,3) at distance 3 is kept, while (0,0) at about 4.24 truncates
	 * to 4 and is not.
	 */
	private static boolean[] getCircleKernel(int r) {
		boolean[] kernel = new boolean[r * r];

		float cx = r/2;
		float cy = r/2;

		for (int y = 0; y < r; y++) {
			for (int x = 0; x < r; x++) {
				int d = (int) UsefulMethods.dist(cx, cy, x, y);
				if (d <= r / 2) {
					kernel[y*r+x] = true;
				}
			}
		}

		return kernel;
	}
	
	
	/**
	 * A mask pixel is on the perimeter when any of its four neighbours is clear, and pixels on the
	 * first row or column count their outside neighbour as clear. The last row and column are
	 * skipped, which keeps the y + 1 and x + 1 reads in range.
	 */
	private static boolean[] getPerimeter(boolean[] pixelsChanged) {
		boolean[] perimeterPixels = new boolean[pixelsChanged.length];

		for (int y = 0; y < Camera.screen_h - 1; y++) {
			for (int x = 0; x < Camera.screen_w - 1; x++) {

				boolean current = pixelsChanged[y * Camera.screen_w + x];

				if (current) {

					//Get all surrounding pixels
					boolean top = false;
					boolean left = false;
					boolean bottom = false;
					boolean right = false;

					if (y > 0) {
						top = pixelsChanged[(y-1) * Camera.screen_w + x];
					}
					if (x > 0) {
						left = pixelsChanged[(y) * Camera.screen_w + (x-1)];
					}
					if (y < Camera.screen_h) {
						bottom = pixelsChanged[(y+1) * Camera.screen_w + x];
					}
					if (x < Camera.screen_w) {
						right = pixelsChanged[(y) * Camera.screen_w + (x+1)];
					}	

					if (current && (!top || !left || !right || !bottom)) {
						//This is an edge
						perimeterPixels[y * Camera.screen_w +x] = true;
					}
				}
			}
		}

		return perimeterPixels;
		
		
	}
	
	
	/**
	 * length is 1 for axis moves and sqrt(2)/2 for diagonal ones.
	 */
	private enum Direction {
		
		// Compass direction specifiers, starting at E.
		// Datum is located in bottom-left corner, so a N direction is *up in the plane*, i.e. -dy in screen coordinates.
		E(1, 0), NE(1, 1), N(0, 1), NW(-1, 1), W(-1, 0), SW(-1, -1), S(0, -1), SE(1, -1);
		public final int planeX, planeY, screenX, screenY;
		public final double length;

		Direction(int planeX, int planeY) {
			this.planeX = planeX;
			this.planeY = planeY;
			this.screenX = planeX;
			// Plane y points up and screen y points down, so N moves to y - 1 on screen.
			this.screenY = -planeY;
			this.length = planeX != 0 && planeY != 0 ? Math.sqrt(2.0) / 2.0 : 1.0;
		}
	}
	
	
	/**
	 * Returns the outline as points offset by (2, 2) from each visited cell. Tracing ends on
	 * returning to the start cell, or when a cell has code 0 or 15, in which case the points
	 * gathered so far are returned; a start in such a cell gives an empty list.
	 */
	public static List<Point> getPoints(int initialX, int initialY, boolean[] data) {

		 // Clamps the start into the screen before any cell is read.
		 if (initialX < 0)
			 initialX = 0;
		 
		 if (initialX >= Camera.screen_w - 1)
			 initialX = Camera.screen_w - 1;
		 if (initialY < 0)
			 initialY = 0;
		 
		 if (initialY >= Camera.screen_h - 1)
			 initialY = Camera.screen_h - 1;
		 

		int value = value(initialX, initialY, data);
		
		
		int x = initialX;
		int y = initialY;
		Direction direction;
		Direction previousDirection = null;
		List<Direction> directions = new ArrayList<Direction>();
		List<Point> points = new LinkedList<Point>();
		
		// Marching squares: follow the outline cell by cell until back at the start.
		do {
			value = value(x, y, data);
			switch (value) {
				case 1: {direction = Direction.N; break;}
				case 14: {direction = Direction.W; break;}
				case 4: {direction = Direction.W; break;}
				case 11: {direction = Direction.S; break;}
				case 5: {direction = Direction.N; break;}
				case 10: {direction = Direction.S; break;}
				case 3: {direction = Direction.E; break;}
				case 12: {direction = Direction.W; break;}
				// Saddle Direction.
				case 9: {
					// Saddle cells have two diagonal corners outside the mask, so the previous
					// move decides which way the trace turns.
					if (previousDirection == Direction.E)
						direction = Direction.N;
					else
						direction = Direction.S;
					break;
				}
	
				case 6: {
					if (previousDirection == Direction.N)
						direction = Direction.W;
					else
						direction = Direction.E;
					break;
				}
	
				// Corner.
				case 8: {direction = Direction.S; break;}
				case 2: {direction = Direction.E; break;}
				case 13: {direction = Direction.N; break;}
				case 7: {direction = Direction.E; break;}
				// No edge in this cell, stop tracing.
				default:
					return points;
			}
	
			previousDirection = direction;
			directions.add(direction);
			points.add(new Point(x + 2, y + 2));
			x += direction.screenX;
			y += direction.screenY;
		} while (x != initialX || y != initialY);
		
		return points;
		
	}
	
	/**
	 * Encodes the 2x2 cell at (x, y) as a 4-bit marching-squares code: 1 is top-left, 2 top-right,
	 * 4 bottom-left and 8 bottom-right, and each bit is set when that pixel lies outside the mask.
	 */
	private static int value(int x, int y, boolean[] data) {
		int r = 0;
		if (isSet(x, y, data)) {
			r |= 1;
		}
		if (isSet(x + 1, y, data)) {
			r |= 2;
		}
		if (isSet(x, y + 1, data)) {
			r |= 4;
		}
		if (isSet(x + 1, y + 1, data)) {
			r |= 8;
		}
		return r;
	}
	
	private static boolean isSet(int x, int y, boolean[] data) {
		// Pixels outside the band 1..screen_w-3 by 1..screen_h-3 read as inside the mask, which
		// also keeps every array index in range.
		return x > 0 && x < Camera.screen_w - 2 && y > 0 && y < Camera.screen_h - 2 && !data[y * Camera.screen_w + x];
	}
	
	/**
	 * Draws the composited image shifted by (-x, -y) into a 1x1 bitmap, so its only pixel is the
	 * image pixel at (x, y); a point off the image leaves it transparent, which returns 0.
	 */
	public static int getColor(float x, float y) {
		BitmapDrawable tempBitmapDrawable = new BitmapDrawable(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));      
		tempBitmapDrawable.setBounds(0, 0, 1, 1);

		Canvas c = new Canvas(tempBitmapDrawable.getBitmap());
		c.drawBitmap(LayersManager.image, -x, -y, null);
		Bitmap tempBitmap = tempBitmapDrawable.getBitmap();
		int touchedRGB = tempBitmap.getPixel(0, 0);
		return touchedRGB;
	}
	
}
