/*
 * Keeps one shared shape path in the static field path, plus a catalogue of integer shape ids that
 * map to asset files under "shapes/<category>/<name>". Shapes are built in code
 * (constructAndSetPath, constructAndSetPolygon, smoothPath) or loaded from SVG through
 * setPathFromId, getAssetFromId and constructShapeFromAsset, which recenters and scales the result
 * before copying it into path. loadHead decodes the PNG that shares a shape's base name.
 * prepareWarp fills three parallel static lists, myPaths, pts and tPoints, with one entry per
 * state, and TPoint turns the stored (t, r) pairs back into positions. All state is static, so
 * every caller sees whatever the most recent method wrote.
 */
package com.dalvetec.design;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.dalvetec.id.DesignMain;

import custom.utils.Debugger;
import custom.utils.Line;
import custom.utils.Point;
import custom.utils.SVG;
import custom.utils.SVGParseException;
import custom.utils.SVGParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

public class PathManager {
	
	/**
	 * Category folder names that getAssetFromId places between "shapes/" and the file name. No id
	 * maps to the Military, Travel or Metro folders.
	 */
	private static final String MISC = "Miscellaneous";
	private static final String GEOMETRY = "Geometry";
	private static final String MILITARY = "Military";
	private static final String DESIGNER = "Designer";
	private static final String TRAVEL = "Travel";
	private static final String COMIC = "Comic";
	private static final String ARROWS = "Arrows";
	private static final String METRO = "Metro";
	private static final String ALPHANUMERIC = "Alphanumeric";
	
	public static float round = 0.5f;
	public static final String PREF_PATH_TYPE = "PREF_PATH_TYPE";
	public static final String PREF_ROUND = "PREF_ROUND";
	/**
	 * constructAndSetPath assigns a new object here. The other builders copy into the existing
	 * object with set, so a reference held elsewhere follows their updates but not a
	 * constructAndSetPath call.
	 */
	public static PathTracer path = new PathTracer();
	
	/**
	 * MISC_ATOM and MISC_BADGE share the values 0 and 1 with CREATE_NEW, CENTER, CIRCLE and
	 * TOP_LEFT. Which meaning applies depends only on the method that receives the value.
	 */
	public static final int MISC_ATOM = 0, MISC_BADGE = 1;
	/**
	 * Uppercase letters take even values starting at 500, and each lowercase letter takes the next
	 * odd value, so A=500, a=501 and Z=550, z=551. Digits 1 to 9 follow at 552 to 560, and 0 comes
	 * last at 561.
	 */
	public static final int ABC_0 = 561;
	public static final int ABC_1 = 552;
	public static final int ABC_2 = 553;
	public static final int ABC_3 = 554;
	public static final int ABC_4 = 555;
	public static final int ABC_5 = 556;
	public static final int ABC_6 = 557;
	public static final int ABC_7 = 558;
	public static final int ABC_8 = 559;
	public static final int ABC_9 = 560;
	public static final int ABC_UPPERCASE_A = 500;
	public static final int ABC_UPPERCASE_B = 502;
	public static final int ABC_UPPERCASE_C = 504;
	public static final int ABC_UPPERCASE_D = 506;
	public static final int ABC_UPPERCASE_E = 508;
	public static final int ABC_UPPERCASE_F = 510;
	public static final int ABC_UPPERCASE_G = 512;
	public static final int ABC_UPPERCASE_H = 514;
	public static final int ABC_UPPERCASE_I = 516;
	public static final int ABC_UPPERCASE_J = 518;
	public static final int ABC_UPPERCASE_K = 520;
	public static final int ABC_UPPERCASE_L = 522;
	public static final int ABC_UPPERCASE_M = 524;
	public static final int ABC_UPPERCASE_N = 526;
	public static final int ABC_UPPERCASE_O = 528;
	public static final int ABC_UPPERCASE_P = 530;
	public static final int ABC_UPPERCASE_Q = 532;
	public static final int ABC_UPPERCASE_R = 534;
	public static final int ABC_UPPERCASE_S = 536;
	public static final int ABC_UPPERCASE_T = 538;
	public static final int ABC_UPPERCASE_U = 540;
	public static final int ABC_UPPERCASE_V = 542;
	public static final int ABC_UPPERCASE_W = 544;
	public static final int ABC_UPPERCASE_X = 546;
	public static final int ABC_UPPERCASE_Y = 548;
	public static final int ABC_UPPERCASE_Z = 550;
	public static final int ABC_LOWERCASE_A = 501;
	public static final int ABC_LOWERCASE_B = 503;
	public static final int ABC_LOWERCASE_C = 505;
	public static final int ABC_LOWERCASE_D = 507;
	public static final int ABC_LOWERCASE_E = 509;
	public static final int ABC_LOWERCASE_F = 511;
	public static final int ABC_LOWERCASE_G = 513;
	public static final int ABC_LOWERCASE_H = 515;
	public static final int ABC_LOWERCASE_I = 517;
	public static final int ABC_LOWERCASE_J = 519;
	public static final int ABC_LOWERCASE_K = 521;
	public static final int ABC_LOWERCASE_L = 523;
	public static final int ABC_LOWERCASE_M = 525;
	public static final int ABC_LOWERCASE_N = 527;
	public static final int ABC_LOWERCASE_O = 529;
	public static final int ABC_LOWERCASE_P = 531;
	public static final int ABC_LOWERCASE_Q = 533;
	public static final int ABC_LOWERCASE_R = 535;
	public static final int ABC_LOWERCASE_S = 537;
	public static final int ABC_LOWERCASE_T = 539;
	public static final int ABC_LOWERCASE_U = 541;
	public static final int ABC_LOWERCASE_V = 543;
	public static final int ABC_LOWERCASE_W = 545;
	public static final int ABC_LOWERCASE_X = 547;
	public static final int ABC_LOWERCASE_Y = 549;
	public static final int ABC_LOWERCASE_Z = 551;
	/**
	 * Comic ids run without gaps from 1500 to 1524. COMIC_SUNBURST_4 takes 1524, right after
	 * COMIC_SUNBURST_2, because there is no COMIC_SUNBURST_3.
	 */
	public static final int COMIC_BURST_1 = 1500, COMIC_BURST_2 = 1501, COMIC_BURST_3 = 1502, COMIC_BURST_4 = 1503,
			COMIC_RAYS_1 = 1504, COMIC_RAYS_2 = 1505,
			COMIC_SPEECH_1 = 1506, COMIC_SPEECH_2 = 1507, COMIC_SPEECH_3 = 1508, COMIC_SPEECH_4 = 1509, COMIC_SPEECH_5 = 1510,
			COMIC_SPEECH_6 = 1511, COMIC_SPEECH_7 = 1512, COMIC_SPEECH_8 = 1513, COMIC_SPEECH_9 = 1514, COMIC_SPEECH_10 = 1515,
			COMIC_SPEECH_11 = 1516, COMIC_SPEECH_12 = 1517, COMIC_SPEECH_13 = 1518, COMIC_SPEECH_14 = 1519, COMIC_SPEECH_15 = 1520,
			COMIC_SPEECH_16 = 1521,
			COMIC_SUNBURST_1 = 1522, COMIC_SUNBURST_2 = 1523, COMIC_SUNBURST_4 = 1524;
	/**
	 * ARROW_n equals 999 + n, so the ids fill 1000 to 1018 with no gaps.
	 */
	public static final int ARROW_1 = 1000, ARROW_2 = 1001, ARROW_3 = 1002, ARROW_4 = 1003, ARROW_5 = 1004,
			ARROW_6 = 1005, ARROW_7 = 1006, ARROW_8 = 1007, ARROW_9 = 1008, ARROW_10 = 1009, ARROW_11 = 1010,
			ARROW_12 = 1011, ARROW_13 = 1012, ARROW_14 = 1013, ARROW_15 = 1014, ARROW_16 = 1015, ARROW_17 = 1016, 
			ARROW_18 = 1017, ARROW_19 = 1018;
	/**
	 * GEOMETRY_n equals 1999 + n, covering 2000 to 2017.
	 */
	public static final int GEOMETRY_1 = 2000, GEOMETRY_2 = 2001, GEOMETRY_3 = 2002, GEOMETRY_4 = 2003, GEOMETRY_5 = 2004,
			GEOMETRY_6 = 2005, GEOMETRY_7 = 2006, GEOMETRY_8 = 2007, GEOMETRY_9 = 2008, GEOMETRY_10 = 2009, GEOMETRY_11 = 2010,
			GEOMETRY_12 = 2011, GEOMETRY_13 = 2012, GEOMETRY_14 = 2013, GEOMETRY_15 = 2014, GEOMETRY_16 = 2015,
			GEOMETRY_17 = 2016, GEOMETRY_18 = 2017;
	/**
	 * DESIGN_n equals 2499 + n, covering 2500 to 2596 with no gaps. isShapeLocked relies on every
	 * value in this range.
	 */
	public static final int DESIGN_1 = 2500, DESIGN_2 = 2501, DESIGN_3 = 2502, DESIGN_4 = 2503, DESIGN_5 = 2504,
			DESIGN_6 = 2505, DESIGN_7 = 2506, DESIGN_8 = 2507, DESIGN_9 = 2508, DESIGN_10 = 2509, DESIGN_11 = 2510,
			DESIGN_12 = 2511, DESIGN_13 = 2512, DESIGN_14 = 2513, DESIGN_15 = 2514, DESIGN_16 = 2515, DESIGN_17 = 2516,
			DESIGN_18 = 2517, DESIGN_19 = 2518, DESIGN_20 = 2519, DESIGN_21 = 2520, DESIGN_22 = 2521, DESIGN_23 = 2522,
			DESIGN_24 = 2523, DESIGN_25 = 2524, DESIGN_26 = 2525, DESIGN_27 = 2526, DESIGN_28 = 2527, DESIGN_29 = 2528,
			DESIGN_30 = 2529, DESIGN_31 = 2530, DESIGN_32 = 2531, DESIGN_33 = 2532, DESIGN_34 = 2533, DESIGN_35 = 2534,
			DESIGN_36 = 2535, DESIGN_37 = 2536, DESIGN_38 = 2537, DESIGN_39 = 2538, DESIGN_40 = 2539, DESIGN_41 = 2540,
			DESIGN_42 = 2541, DESIGN_43 = 2542, DESIGN_44 = 2543, DESIGN_45 = 2544, DESIGN_46 = 2545, DESIGN_47 = 2546,
			DESIGN_48 = 2547, DESIGN_49 = 2548, DESIGN_50 = 2549, DESIGN_51 = 2550, DESIGN_52 = 2551, DESIGN_53 = 2552,
			DESIGN_54 = 2553, DESIGN_55 = 2554, DESIGN_56 = 2555, DESIGN_57 = 2556, DESIGN_58 = 2557, DESIGN_59 = 2558,
			DESIGN_60 = 2559, DESIGN_61 = 2560, DESIGN_62 = 2561, DESIGN_63 = 2562, DESIGN_64 = 2563, DESIGN_65 = 2564,
			DESIGN_66 = 2565, DESIGN_67 = 2566, DESIGN_68 = 2567, DESIGN_69 = 2568, DESIGN_70 = 2569, DESIGN_71 = 2570,
			DESIGN_72 = 2571, DESIGN_73 = 2572, DESIGN_74 = 2573, DESIGN_75 = 2574, DESIGN_76 = 2575, DESIGN_77 = 2576,
			DESIGN_78 = 2577, DESIGN_79 = 2578, DESIGN_80 = 2579, DESIGN_81 = 2580, DESIGN_82 = 2581, DESIGN_83 = 2582,
			DESIGN_84 = 2583, DESIGN_85 = 2584, DESIGN_86 = 2585, DESIGN_87 = 2586, DESIGN_88 = 2587, DESIGN_89 = 2588,
			DESIGN_90 = 2589, DESIGN_91 = 2590, DESIGN_92 = 2591, DESIGN_93 = 2592, DESIGN_94 = 2593, DESIGN_95 = 2594,
			DESIGN_96 = 2595, DESIGN_97 = 2596;
	/**
	 * CIRCLE and TOP_LEFT share the value 1, so passing TOP_LEFT to constructAndSetPath builds the
	 * circle. CENTER equals CREATE_NEW.
	 */
	public static final int CENTER = 0, CIRCLE = 1, TOP_LEFT = 1, RECT = 2;
	/**
	 * Holds one processed path per warp state, rebuilt by prepareWarp. Index i here matches index
	 * i in pts and tPoints.
	 */
	public static List<PathTracer> myPaths = new LinkedList<PathTracer>();
	
	public static final int CREATE_NEW = 0;
	
	public static final String CIRCLE_NAME = "CIRCLE";
	public static final String RECT_NAME 	= "RECTANGLE";
	public static final String ROUND_RECT_NAME 	= "ROUNDED RECTANGLE";
	public static final String LINE_NAME 	= "LINE";
	public static final String POLY_NAME 	= "POLYGON";
	
	/**
	 * For each state, holds the moveable points of that state's path in the same order as pts,
	 * stored as (t, r) pairs.
	 */
	public static List<LinkedList<TPoint>> tPoints = new LinkedList<LinkedList<TPoint>>();
	public static List<LinkedList<Point>> pts = new LinkedList<LinkedList<Point>>();
	/**
	 * All three lists are cleared first, so a second call replaces the earlier states instead of
	 * appending to them. After the call, each list has exactly states entries. A states value of
	 * zero or less leaves all three lists empty.
	 */
	public static void prepareWarp(PathTracer path, int states) {
		myPaths.clear();
		tPoints.clear();
		pts.clear();
		// Only temp is transformed below; the argument's own bounds (rect) serve as the pivot for
		// the rotation.
		PathTracer temp = new PathTracer(); temp.set(path);
		RectF rect = new RectF();
		path.computeBounds(rect, true);
		// mul is 1, so setScale is the identity and only the 90 degree rotation has any effect.
		float mul = 1;
		Matrix matrix = new Matrix();
		matrix.setScale(mul, mul);
		// Rotating a quarter turn about the bounds' center keeps that center in place and swaps
		// width and height. For example, a 200 by 50 box becomes 50 by 200 around the same center.
		matrix.postRotate(90, rect.centerX(), rect.centerY());
		temp.transform(matrix);
		RectF rect1 = new RectF();
		temp.computeBounds(rect1, true);
		// h is the height of the rotated bounds, which equals the original path's width. If the
		// path has zero width, h is 0 and every t below becomes infinite or NaN.
		float h = rect1.height();
		for(int i = 0; i < states; i++) {
			// State i takes the cut value from getCut: 64, 36, 12, 6 and 3 for states 0 to 4, and
			// 1000 for any later state.
			float cut = getCut(i);
			// Each state starts from a fresh copy of the rotated path, so one state's cut does not
			// carry into the next state.
			PathTracer tmp = new PathTracer(); tmp.set(temp);
			PathTracer myPath = tmp.cutUp(cut).replaceCornersWithCurves().replaceLinesWithCurves();
			myPaths.add(myPath);
			LinkedList<Point> ps = myPath.getMoveablePoints();
			pts.add(ps);
			LinkedList<TPoint> tps = new LinkedList<TPoint>();
			for(Point point : ps) {
				// t is the point's fraction of the way down the rotated bounds, 0 at the top and 1
				// at the bottom. r is its horizontal offset from the center line, positive to the
				// left. For example, with top 0, h 200 and centerX 100, the point (60, 50) gives t
				// 0.25 and r 40.
				float t = (point.y - rect1.top) / h;
				float r = rect1.centerX() - point.x;
				tps.add(new TPoint(t, r));
			}
			tPoints.add(tps);
		}
	}
	
	/**
	 * Stores a point's position along the height of the rotated bounds (t) and its signed distance
	 * from the center line (r). The getMovedPoint methods read only r.
	 */
	public static class TPoint {
		
		public float t = 0;
		float r = 0;
		
		public TPoint(float t, float r) {
			this.t = t;
			this.r = r;
		}
		
		/**
		 * Places the point at distance r from (tx, ty) in direction na, measured in radians. With
		 * r 40 and na 0 the result is (tx+40, ty); with na pi/2 it is (tx, ty+40). A negative r
		 * puts the point on the opposite side.
		 */
		public Point getMovedPoint(float tx, float ty, float na) {
			return new Point(r * (float) Math.cos(na) + tx, r * (float) Math.sin(na) + ty);
		}
		
		/**
		 * Works like the three-argument form but multiplies r by scale first. For example, r 40
		 * with scale 0.5 lands 20 units from (tx, ty).
		 */
		public Point getMovedPoint(float tx, float ty, float na, float scale) {
			return new Point(r * scale * (float) Math.cos(na) + tx, r * scale * (float) Math.sin(na) + ty);
		}
		
	}
	
	/**
	 * Maps state index 0 to 4 onto 64, 36, 12, 6 and 3. Any other index, including a negative one,
	 * keeps the default of 1000.
	 */
	public static float getCut(int i) {
		float cut = 1000;
		switch(i) {
		case 0: cut = 64; break;
		case 1: cut = 36; break;
		case 2: cut = 12; break;
		case 3: cut = 6; break;
		case 4: cut = 3; break;
		}
		return cut;
	}
	
	/**
	 * Replaces path with a new empty object before the switch. For CREATE_NEW, or for any type not
	 * listed, path therefore stays empty. CREATE_NEW only sends an empty message with code 5 to
	 * Container.handler.
	 */
	public static void constructAndSetPath(int type) {
		path = new PathTracer();
		switch(type) {
			case CREATE_NEW:
					Container.handler.sendEmptyMessage(5);
					break;
			case CIRCLE: {
					// eight points on a circle, smoothed into quadratic curves
					PathTracer temp = new PathTracer();
					// With 4 points the sweep is pi/2. innerR equals outerR, so the alternating
					// inner and outer points all lie on the same radius of 100.
					int points = 4;
					float sweep = (float) (Math.PI * 2 / points);
					float outerR = 100;
					float innerR = 100;
					float innerStartAngle = sweep / 2;
					List<Point> corners = new LinkedList<Point>();
					// i/2 is integer division. Odd i gives 45, 135, 225 and 315 degrees (the inner
					// start angle of pi/4 plus whole sweeps). Even i gives 90, 180, 270 and 360
					// degrees. Together they make eight corners in order, 45 degrees apart.
					for(int i = 1; i < 9; i++) {
						if(i % 2 != 0) {
							// The int cast truncates toward zero. At 45 degrees, 100·cos gives
							// 70.71, which becomes 70; at 135 degrees, -70.71 becomes -70.
							int xi = (int) (innerR * Math.cos(i / 2 * sweep + innerStartAngle));
							int yi = (int) (innerR * Math.sin(i / 2 * sweep + innerStartAngle));
							corners.add(new Point(xi, yi));
						} else {
							int xo = (int) (outerR * Math.cos(i / 2 * sweep));
							int yo = (int) (outerR * Math.sin(i / 2 * sweep));
							corners.add(new Point(xo, yo));
						}
					}
					// smoothPath writes into temp, and the result is then copied into the shared
					// path. The curve meets each corner only as a control point, so it passes
					// between the corners rather than through them.
					smoothPath(corners, temp);
					path.set(temp);
					break;
			}
			// Builds a 2 by 2 square centered on the origin. The last lineTo returns to the start
			// before close.
			case RECT: {
					PathTracer temp = new PathTracer();
					temp.moveTo(-1, -1);
					temp.lineTo(1, -1);
					temp.lineTo(1, 1);
					temp.lineTo(-1, 1);
					temp.lineTo(-1, -1);
					temp.close();
					path.set(temp);
					break;
			}
		}
	}
	
	/**
	 * The path parameter shadows the static field, so only the argument is written. With fewer
	 * than 3 points the method returns early and the argument keeps its previous contents.
	 */
	public static void smoothPath(List<Point> points, PathTracer path) {
		List<Point> newPoints = new LinkedList<Point>();
		int size = points.size();
		if(size < 3)
			return;
		// lastSeam is the point that Line.getCenter reports for the segment from the last point
		// back to the first. The curve starts and ends there, which closes the loop between those
		// two points.
		Point start = points.get(0);
		Point last = points.get(size-1);
		Line line = new Line(last, start);
		Point lastSeam = line.getCenter();
		newPoints.add(lastSeam);
		// Builds the list seam, p0, c01, p1, c12, ..., p(n-1), seam, where cXY is the getCenter
		// point of each consecutive pair. n input points give 2n+1 entries; for example, 4 points
		// give 9.
		for(int i = 0; i < size; i++) {
			newPoints.add(points.get(i));
			if(i < size-1) {
				Point first = points.get(i);
				Point second = points.get(i+1);
				Line segment = new Line(first, second);
				newPoints.add(segment.getCenter());
			} else {
				newPoints.add(lastSeam);
			}
		}
		PathTracer temp = new PathTracer();
		temp.moveTo(lastSeam.x, lastSeam.y);
		// Walks the list in odd steps: each original point becomes a quadratic control point, and
		// the next entry becomes the curve's end. For n points, i runs from 1 to 2n-1, which makes
		// n curves, and i+1 never passes the last index.
		for(int i = 1; i < newPoints.size(); i+=2) {
			Point control = newPoints.get(i);
			Point end = newPoints.get(i+1);
			temp.quadTo(control.x, control.y, end.x, end.y);
		}
		temp.close();
		path.set(temp);
	}
	
	/**
	 * Creates path only if it is null; otherwise the new polygon is copied into the existing
	 * object. The vertices sit on radius 2, starting at angle 0 (the point (2, 0)) and advancing
	 * by 2π/sides.
	 */
	public static void constructAndSetPolygon(int sides) {
		if(path == null)
			path = new PathTracer();
		PathTracer temp = new PathTracer();
		int r = 2;
		float period = (float) (Math.PI * 2 / sides);
		// If sides is zero or negative, the loop does not run, and path receives an empty closed
		// path.
		for(int i = 0; i < sides; i++) {
			float xr = (float) (r * Math.cos(i * period));
			float yr = (float) (r * Math.sin(i * period));
			// Logs each vertex's coordinates through Debugger.
			Debugger.print("xr = " + xr);
			Debugger.print("yr = " + yr);
			if(i == 0)
				temp.moveTo(xr, yr);
			else
				temp.lineTo(xr, yr);
		}
		temp.close();
		// Centers the bounding box on the origin rather than the polygon's circumcenter. For sides
		// 3 the x values span -1 to 2, so centerX is 0.5 and the triangle shifts left by 0.5. For
		// sides 4 the center is already at 0.
		RectF bounds = new RectF();
		temp.computeBounds(bounds, false);
		float cx = bounds.centerX();
		float cy = bounds.centerY();
		temp.translate(-cx, -cy);
		path.set(temp);
	}
	
	/**
	 * Creates path only if it is null. If parsing or opening the asset throws, the exception is
	 * printed and path keeps its previous shape.
	 */
	public static void constructShapeFromAsset(AssetManager assets, String fileName) {
		if(path == null)
			path = new PathTracer();
		SVG svg;
		try {
			svg = SVGParser.getSVGFromInputStream(assets.open(fileName));
			List<Layer> layers = svg.layers;
			PathTracer shape = new PathTracer();
			// Merges the path tracers of every layer into one shape so that a single transform can
			// move and scale them all together.
			for(Layer layer : layers) {
				List<PathTracer> paths = layer.getPathTracers();
				for(PathTracer p : paths)
					shape.addPath(p);
			}
			RectF rect = new RectF();
			shape.computeBounds(rect, false);
			float pW = rect.width();
			float pH = rect.height();
			// Moving by minus the bounds' center places the middle of the shape at the origin,
			// where the built-in shapes are also centered.
			shape.translate(-rect.left-pW/2f, -rect.top-pH/2f);
			// sw and sh are the factors that would make the width or the height exactly 180. If a
			// dimension is 0, its factor is infinite because this is float division, so no
			// exception is thrown.
			float sw = 180f / pW;
			float sh = 180f / pH;
			float scale;
			// When the product of the two factors is below 180, the larger factor is used;
			// otherwise the smaller one is. For example, pW 90 and pH 180 give sw 2 and sh 1, a
			// product of 2, so the scale is 2. By contrast, pW 1 and pH 2 give 180 and 90, a
			// product of 16200, so the scale is 90 and the height becomes 180.
			if(sw > sh) {
				if(sw * sh < 180)
					scale = sw;
				else 
					scale = sh;
			} else {
				if(sh * sw < 180)
					scale = sh;
				else
					scale = sw;
			}
			// The scale is applied after centering, so it grows the shape about the origin without
			// moving its center.
			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);
			shape.transform(matrix);
			path.set(shape);
		} catch (SVGParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The id list covers every arrow, comic and design constant, which is the same as the ranges
	 * 1000 to 1018, 1500 to 1524 and 2500 to 2596. Geometry, misc and alphanumeric ids are never
	 * locked. When DesignMain.lock is false, every id is reported unlocked.
	 */
	public static boolean isShapeLocked(int i) {
		if(DesignMain.lock) {
			return i == PathManager.ARROW_1 ||
			i == PathManager.ARROW_2 ||
			i == PathManager.ARROW_3 ||
			i == PathManager.ARROW_4 ||
			i == PathManager.ARROW_5 ||
			i == PathManager.ARROW_6 ||
			i == PathManager.ARROW_7 ||
			i == PathManager.ARROW_8 ||
			i == PathManager.ARROW_9 ||
			i == PathManager.ARROW_10 ||
			i == PathManager.ARROW_11 ||
			i == PathManager.ARROW_12 ||
			i == PathManager.ARROW_13 ||
			i == PathManager.ARROW_14 ||
			i == PathManager.ARROW_15 ||
			i == PathManager.ARROW_16 ||
			i == PathManager.ARROW_17 ||
			i == PathManager.ARROW_18 ||
			i == PathManager.ARROW_19 ||
			
			i == PathManager.COMIC_BURST_1 ||
			i == PathManager.COMIC_BURST_2 ||
			i == PathManager.COMIC_BURST_3 ||
			i == PathManager.COMIC_BURST_4 ||
			i == PathManager.COMIC_RAYS_1 ||
			i == PathManager.COMIC_RAYS_2 ||
			i == PathManager.COMIC_SPEECH_1 ||
			i == PathManager.COMIC_SPEECH_2 ||
			i == PathManager.COMIC_SPEECH_3 ||
			i == PathManager.COMIC_SPEECH_4 ||
			i == PathManager.COMIC_SPEECH_5 ||
			i == PathManager.COMIC_SPEECH_6 ||
			i == PathManager.COMIC_SPEECH_7 ||
			i == PathManager.COMIC_SPEECH_8 ||
			i == PathManager.COMIC_SPEECH_9 ||
			i == PathManager.COMIC_SPEECH_10 ||
			i == PathManager.COMIC_SPEECH_11 ||
			i == PathManager.COMIC_SPEECH_12 ||
			i == PathManager.COMIC_SPEECH_13 ||
			i == PathManager.COMIC_SPEECH_14 ||
			i == PathManager.COMIC_SPEECH_15 ||
			i == PathManager.COMIC_SPEECH_16 ||
			i == PathManager.COMIC_SUNBURST_1 ||
			i == PathManager.COMIC_SUNBURST_2 ||
			i == PathManager.COMIC_SUNBURST_4 ||
			
			i == PathManager.DESIGN_1 ||
			i == PathManager.DESIGN_2 ||
			i == PathManager.DESIGN_3 ||
			i == PathManager.DESIGN_4 ||
			i == PathManager.DESIGN_5 ||
			i == PathManager.DESIGN_6 ||
			i == PathManager.DESIGN_7 ||
			i == PathManager.DESIGN_8 ||
			i == PathManager.DESIGN_9 ||
			i == PathManager.DESIGN_10 ||
			i == PathManager.DESIGN_11 ||
			i == PathManager.DESIGN_12 ||
			i == PathManager.DESIGN_13 ||
			i == PathManager.DESIGN_14 ||
			i == PathManager.DESIGN_15 ||
			i == PathManager.DESIGN_16 ||
			i == PathManager.DESIGN_17 ||
			i == PathManager.DESIGN_18 ||
			i == PathManager.DESIGN_19 ||
			i == PathManager.DESIGN_20 ||
			i == PathManager.DESIGN_21 ||
			i == PathManager.DESIGN_22 ||
			i == PathManager.DESIGN_23 ||
			i == PathManager.DESIGN_24 ||
			i == PathManager.DESIGN_25 ||
			i == PathManager.DESIGN_26 ||
			i == PathManager.DESIGN_27 ||
			i == PathManager.DESIGN_28 ||
			i == PathManager.DESIGN_29 ||
			i == PathManager.DESIGN_30 ||
			i == PathManager.DESIGN_31 ||
			i == PathManager.DESIGN_32 ||
			i == PathManager.DESIGN_33 ||
			i == PathManager.DESIGN_34 ||
			i == PathManager.DESIGN_35 ||
			i == PathManager.DESIGN_36 ||
			i == PathManager.DESIGN_37 ||
			i == PathManager.DESIGN_38 ||
			i == PathManager.DESIGN_39 ||
			i == PathManager.DESIGN_40 ||
			i == PathManager.DESIGN_41 ||
			i == PathManager.DESIGN_42 ||
			i == PathManager.DESIGN_43 ||
			i == PathManager.DESIGN_44 ||
			i == PathManager.DESIGN_45 ||
			i == PathManager.DESIGN_46 ||
			i == PathManager.DESIGN_47 ||
			i == PathManager.DESIGN_48 ||
			i == PathManager.DESIGN_49 ||
			i == PathManager.DESIGN_50 ||
			i == PathManager.DESIGN_51 ||
			i == PathManager.DESIGN_52 ||
			i == PathManager.DESIGN_53 ||
			i == PathManager.DESIGN_54 ||
			i == PathManager.DESIGN_55 ||
			i == PathManager.DESIGN_56 ||
			i == PathManager.DESIGN_57 ||
			i == PathManager.DESIGN_58 ||
			i == PathManager.DESIGN_59 ||
			i == PathManager.DESIGN_60 ||
			i == PathManager.DESIGN_61 ||
			i == PathManager.DESIGN_62 ||
			i == PathManager.DESIGN_63 ||
			i == PathManager.DESIGN_64 ||
			i == PathManager.DESIGN_65 ||
			i == PathManager.DESIGN_66 ||
			i == PathManager.DESIGN_67 ||
			i == PathManager.DESIGN_68 ||
			i == PathManager.DESIGN_69 ||
			i == PathManager.DESIGN_70 ||
			i == PathManager.DESIGN_71 ||
			i == PathManager.DESIGN_72 ||
			i == PathManager.DESIGN_73 ||
			i == PathManager.DESIGN_74 ||
			i == PathManager.DESIGN_75 ||
			i == PathManager.DESIGN_76 ||
			i == PathManager.DESIGN_77 ||
			i == PathManager.DESIGN_78 ||
			i == PathManager.DESIGN_79 ||
			i == PathManager.DESIGN_80 ||
			i == PathManager.DESIGN_81 ||
			i == PathManager.DESIGN_82 ||
			i == PathManager.DESIGN_83 ||
			i == PathManager.DESIGN_84 ||
			i == PathManager.DESIGN_85 ||
			i == PathManager.DESIGN_86 ||
			i == PathManager.DESIGN_87 ||
			i == PathManager.DESIGN_88 ||
			i == PathManager.DESIGN_89 ||
			i == PathManager.DESIGN_90 ||
			i == PathManager.DESIGN_91 ||
			i == PathManager.DESIGN_92 ||
			i == PathManager.DESIGN_93 ||
			i == PathManager.DESIGN_94 ||
			i == PathManager.DESIGN_95 ||
			i == PathManager.DESIGN_96 ||
			i == PathManager.DESIGN_97
			;
		} else {
			// The lock flag is off, so no shape is locked.
			return false;
		}
	}
	
	/**
	 * Loads the PNG that shares the shape's base path. If the asset cannot be opened, the
	 * exception is printed and null is returned. BitmapFactory.decodeStream also returns null for
	 * data it cannot decode.
	 */
	public static Bitmap loadHead(Context context, int i) {
		AssetManager assets = context.getAssets();
		Bitmap bitmap = null;
		InputStream is = null;
		try {
			is = assets.open(getAssetFromId(i) + ".png");
			bitmap = BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The finally block closes the stream whether decoding succeeded or threw.
			FileManager.closeQuietly(is);
		}
		return bitmap;
	}
	
	/**
	 * Uses the same id-to-name mapping as loadHead but with the ".svg" extension, then loads,
	 * centers and scales that file into path. An unknown id leads to the name "null.svg".
	 */
	public static void setPathFromId(Context context, int i) {
		AssetManager assets = context.getAssets();
		constructShapeFromAsset(assets, getAssetFromId(i) + ".svg");
	}
	
	private static String getAssetFromId(int i) {
		String name = "shapes/";
		// MISC_ATOM is tested first, so an id of 0 always resolves to the atom asset here.
		if(i == PathManager.MISC_ATOM) {
			name += MISC + "/" + "atom"; 
		} else if(i == PathManager.MISC_BADGE) {
			name += MISC + "/" + "badge"; 
		}
		else if(i == PathManager.COMIC_BURST_1) {
			// The comic file names vary in style: bursts use an underscore, speech bubbles and
			// sunbursts a bare number, and COMIC_RAYS_1 maps to "rays" with no number.
			name += COMIC + "/" + "burst_1"; 
		} else if(i == PathManager.COMIC_BURST_2) {
			name += COMIC + "/" + "burst_2"; 
		} else if(i == PathManager.COMIC_BURST_3) {
			name += COMIC + "/" + "burst_3"; 
		} else if(i == PathManager.COMIC_BURST_4) {
			name += COMIC + "/" + "burst_4"; 
		} else if(i == PathManager.COMIC_SPEECH_1) {
			name += COMIC + "/" + "speech1"; 
		} else if(i == PathManager.COMIC_SPEECH_2) {
			name += COMIC + "/" + "speech2"; 
		} else if(i == PathManager.COMIC_SPEECH_3) {
			name += COMIC + "/" + "speech3"; 
		} else if(i == PathManager.COMIC_SPEECH_4) {
			name += COMIC + "/" + "speech4"; 
		} else if(i == PathManager.COMIC_SPEECH_5) {
			name += COMIC + "/" + "speech5"; 
		} else if(i == PathManager.COMIC_SPEECH_6) {
			name += COMIC + "/" + "speech6"; 
		} else if(i == PathManager.COMIC_SPEECH_7) {
			name += COMIC + "/" + "speech7"; 
		} else if(i == PathManager.COMIC_SPEECH_8) {
			name += COMIC + "/" + "speech8"; 
		} else if(i == PathManager.COMIC_SPEECH_9) {
			name += COMIC + "/" + "speech9"; 
		} else if(i == PathManager.COMIC_SPEECH_10) {
			name += COMIC + "/" + "speech10"; 
		} else if(i == PathManager.COMIC_SPEECH_11) {
			name += COMIC + "/" + "speech11"; 
		} else if(i == PathManager.COMIC_SPEECH_12) {
			name += COMIC + "/" + "speech12"; 
		} else if(i == PathManager.COMIC_SPEECH_13) {
			name += COMIC + "/" + "speech13"; 
		} else if(i == PathManager.COMIC_SPEECH_14) {
			name += COMIC + "/" + "speech14"; 
		} else if(i == PathManager.COMIC_SPEECH_15) {
			name += COMIC + "/" + "speech15"; 
		} else if(i == PathManager.COMIC_SPEECH_16) {
			name += COMIC + "/" + "speech16"; 
		} else if(i == PathManager.COMIC_RAYS_1) {
			name += COMIC + "/" + "rays"; 
		} else if(i == PathManager.COMIC_RAYS_2) {
			name += COMIC + "/" + "rays2"; 
		} else if(i == PathManager.COMIC_SUNBURST_1) {
			name += COMIC + "/" + "sunburst1"; 
		} else if(i == PathManager.COMIC_SUNBURST_2) {
			name += COMIC + "/" + "sunburst2"; 
		} else if(i == PathManager.COMIC_SUNBURST_4) {
			name += COMIC + "/" + "sunburst4"; 
		}
		else if(i == PathManager.ARROW_1) {
			// ARROW_1 maps to "arrow" with no suffix; every other arrow uses "arrow_n", where n
			// matches the constant.
			name += ARROWS + "/" + "arrow"; 
		} else if(i == PathManager.ARROW_2) {
			name += ARROWS + "/" + "arrow_2"; 
		} else if(i == PathManager.ARROW_3) {
			name += ARROWS + "/" + "arrow_3"; 
		} else if(i == PathManager.ARROW_4) {
			name += ARROWS + "/" + "arrow_4"; 
		} else if(i == PathManager.ARROW_5) {
			name += ARROWS + "/" + "arrow_5"; 
		} else if(i == PathManager.ARROW_6) {
			name += ARROWS + "/" + "arrow_6"; 
		} else if(i == PathManager.ARROW_7) {
			name += ARROWS + "/" + "arrow_7"; 
		} else if(i == PathManager.ARROW_8) {
			name += ARROWS + "/" + "arrow_8"; 
		} else if(i == PathManager.ARROW_9) {
			name += ARROWS + "/" + "arrow_9"; 
		} else if(i == PathManager.ARROW_10) {
			name += ARROWS + "/" + "arrow_10"; 
		} else if(i == PathManager.ARROW_11) {
			name += ARROWS + "/" + "arrow_11"; 
		} else if(i == PathManager.ARROW_12) {
			name += ARROWS + "/" + "arrow_12"; 
		} else if(i == PathManager.ARROW_13) {
			name += ARROWS + "/" + "arrow_13"; 
		} else if(i == PathManager.ARROW_14) {
			name += ARROWS + "/" + "arrow_14"; 
		} else if(i == PathManager.ARROW_15) {
			name += ARROWS + "/" + "arrow_15"; 
		} else if(i == PathManager.ARROW_16) {
			name += ARROWS + "/" + "arrow_16"; 
		} else if(i == PathManager.ARROW_17) {
			name += ARROWS + "/" + "arrow_17";
		} else if(i == PathManager.ARROW_18) {
			name += ARROWS + "/" + "arrow_18";
		} else if(i == PathManager.ARROW_19) {
			name += ARROWS + "/" + "arrow_19";
		}
		else if(i == PathManager.GEOMETRY_1) {
			// GEOMETRY_3 maps to the plain "star" between "4star" and "6star". GEOMETRY_18 maps to
			// "diamond_1", next to GEOMETRY_9's "diamond".
			name += GEOMETRY + "/" + "3star"; 
		} else if(i == PathManager.GEOMETRY_2) {
			name += GEOMETRY + "/" + "4star"; 
		} else if(i == PathManager.GEOMETRY_3) {
			name += GEOMETRY + "/" + "star"; 
		} else if(i == PathManager.GEOMETRY_4) {
			name += GEOMETRY + "/" + "6star"; 
		} else if(i == PathManager.GEOMETRY_5) {
			name += GEOMETRY + "/" + "7star"; 
		} else if(i == PathManager.GEOMETRY_6) {
			name += GEOMETRY + "/" + "8star"; 
		} else if(i == PathManager.GEOMETRY_7) {
			name += GEOMETRY + "/" + "circle"; 
		} else if(i == PathManager.GEOMETRY_8) {
			name += GEOMETRY + "/" + "club"; 
		} else if(i == PathManager.GEOMETRY_9) {
			name += GEOMETRY + "/" + "diamond"; 
		} else if(i == PathManager.GEOMETRY_10) {
			name += GEOMETRY + "/" + "heart"; 
		} else if(i == PathManager.GEOMETRY_11) {
			name += GEOMETRY + "/" + "spade"; 
		} else if(i == PathManager.GEOMETRY_12) {
			name += GEOMETRY + "/" + "triangle"; 
		} else if(i == PathManager.GEOMETRY_13) {
			name += GEOMETRY + "/" + "square"; 
		} else if(i == PathManager.GEOMETRY_14) {
			name += GEOMETRY + "/" + "pentagon"; 
		} else if(i == PathManager.GEOMETRY_15) {
			name += GEOMETRY + "/" + "hex"; 
		} else if(i == PathManager.GEOMETRY_16) {
			name += GEOMETRY + "/" + "heptagon"; 
		} else if(i == PathManager.GEOMETRY_17) {
			name += GEOMETRY + "/" + "octagon"; 
		} else if(i == PathManager.GEOMETRY_18) {
			name += GEOMETRY + "/" + "diamond_1"; 
		}
		else if(i == PathManager.DESIGN_1) {
			// The Designer file names skip numbers, so a file name cannot be derived from a
			// constant's suffix. For example, DESIGN_33 maps to design_17 and DESIGN_42 to
			// design_29.
			name += DESIGNER + "/" + "blazingsun"; 
		} else if(i == PathManager.DESIGN_2) {
			name += DESIGNER + "/" + "circle_1"; 
		} else if(i == PathManager.DESIGN_3) {
			name += DESIGNER + "/" + "circle_2"; 
		} else if(i == PathManager.DESIGN_4) {
			name += DESIGNER + "/" + "circle_3"; 
		} else if(i == PathManager.DESIGN_5) {
			name += DESIGNER + "/" + "circle_4"; 
		} else if(i == PathManager.DESIGN_6) {
			name += DESIGNER + "/" + "circle_5"; 
		} else if(i == PathManager.DESIGN_7) {
			name += DESIGNER + "/" + "circle_6"; 
		} else if(i == PathManager.DESIGN_8) {
			name += DESIGNER + "/" + "circle_7"; 
		} else if(i == PathManager.DESIGN_9) {
			name += DESIGNER + "/" + "circle_9"; 
		} else if(i == PathManager.DESIGN_10) {
			name += DESIGNER + "/" + "circle_10"; 
		} else if(i == PathManager.DESIGN_11) {
			name += DESIGNER + "/" + "circle_11"; 
		} else if(i == PathManager.DESIGN_12) {
			name += DESIGNER + "/" + "circle_12"; 
		} else if(i == PathManager.DESIGN_13) {
			name += DESIGNER + "/" + "circle_13"; 
		} else if(i == PathManager.DESIGN_14) {
			name += DESIGNER + "/" + "circle_14"; 
		} else if(i == PathManager.DESIGN_15) {
			name += DESIGNER + "/" + "circles_1";
		} else if(i == PathManager.DESIGN_16) {
			name += DESIGNER + "/" + "circles2"; 
		} else if(i == PathManager.DESIGN_17) {
			name += DESIGNER + "/" + "circles3";
		} else if(i == PathManager.DESIGN_18) {
			name += DESIGNER + "/" + "circles4"; 
		} else if(i == PathManager.DESIGN_19) {
			name += DESIGNER + "/" + "circles5"; 
		} else if(i == PathManager.DESIGN_20) {
			name += DESIGNER + "/" + "circularsunburst"; 
		} else if(i == PathManager.DESIGN_21) {
			name += DESIGNER + "/" + "dartboard"; 
		} else if(i == PathManager.DESIGN_22) {
			name += DESIGNER + "/" + "design_1"; 
		} else if(i == PathManager.DESIGN_23) {
			name += DESIGNER + "/" + "design_2"; 
		} else if(i == PathManager.DESIGN_24) {
			name += DESIGNER + "/" + "design_3"; 
		} else if(i == PathManager.DESIGN_25) {
			name += DESIGNER + "/" + "design_4"; 
		} else if(i == PathManager.DESIGN_26) {
			name += DESIGNER + "/" + "design_5"; 
		} else if(i == PathManager.DESIGN_27) {
			name += DESIGNER + "/" + "design_6"; 
		} else if(i == PathManager.DESIGN_28) {
			name += DESIGNER + "/" + "design_7"; 
		} else if(i == PathManager.DESIGN_29) {
			name += DESIGNER + "/" + "design_8"; 
		} else if(i == PathManager.DESIGN_30) {
			name += DESIGNER + "/" + "design_9"; 
		} else if(i == PathManager.DESIGN_31) {
			name += DESIGNER + "/" + "design_10"; 
		} else if(i == PathManager.DESIGN_32) {
			name += DESIGNER + "/" + "design_11"; 
		} else if(i == PathManager.DESIGN_33) {
			name += DESIGNER + "/" + "design_17"; 
		} else if(i == PathManager.DESIGN_34) {
			name += DESIGNER + "/" + "design_18"; 
		} else if(i == PathManager.DESIGN_35) {
			name += DESIGNER + "/" + "design_19"; 
		} else if(i == PathManager.DESIGN_36) {
			name += DESIGNER + "/" + "design_20"; 
		} else if(i == PathManager.DESIGN_37) {
			name += DESIGNER + "/" + "design_21"; 
		} else if(i == PathManager.DESIGN_38) {
			name += DESIGNER + "/" + "design_22"; 
		} else if(i == PathManager.DESIGN_39) {
			name += DESIGNER + "/" + "design_23"; 
		} else if(i == PathManager.DESIGN_40) {
			name += DESIGNER + "/" + "design_24"; 
		} else if(i == PathManager.DESIGN_41) {
			name += DESIGNER + "/" + "design_25"; 
		} else if(i == PathManager.DESIGN_42) {
			name += DESIGNER + "/" + "design_29"; 
		} else if(i == PathManager.DESIGN_43) {
			name += DESIGNER + "/" + "design_30"; 
		} else if(i == PathManager.DESIGN_44) {
			name += DESIGNER + "/" + "design_32"; 
		} else if(i == PathManager.DESIGN_45) {
			name += DESIGNER + "/" + "design_33"; 
		} else if(i == PathManager.DESIGN_46) {
			name += DESIGNER + "/" + "design_34"; 
		} else if(i == PathManager.DESIGN_47) {
			name += DESIGNER + "/" + "design_35";
		} else if(i == PathManager.DESIGN_48) {
			name += DESIGNER + "/" + "design_36"; 
		} else if(i == PathManager.DESIGN_49) {
			name += DESIGNER + "/" + "design_37"; 
		} else if(i == PathManager.DESIGN_50) {
			name += DESIGNER + "/" + "design_38";
		} else if(i == PathManager.DESIGN_51) {
			name += DESIGNER + "/" + "design_39";
		} else if(i == PathManager.DESIGN_52) {
			name += DESIGNER + "/" + "design_40"; 
		} else if(i == PathManager.DESIGN_53) {
			name += DESIGNER + "/" + "design_41"; 
		} else if(i == PathManager.DESIGN_54) {
			name += DESIGNER + "/" + "design_42";
		} else if(i == PathManager.DESIGN_55) {
			name += DESIGNER + "/" + "design_43";
		} else if(i == PathManager.DESIGN_56) {
			name += DESIGNER + "/" + "design_44"; 
		} else if(i == PathManager.DESIGN_57) {
			name += DESIGNER + "/" + "design_45"; 
		} else if(i == PathManager.DESIGN_58) {
			name += DESIGNER + "/" + "design_47";
		} else if(i == PathManager.DESIGN_59) {
			name += DESIGNER + "/" + "design_48"; 
		} else if(i == PathManager.DESIGN_60) {
			name += DESIGNER + "/" + "design_49"; 
		} else if(i == PathManager.DESIGN_61) {
			name += DESIGNER + "/" + "design_50";
		} else if(i == PathManager.DESIGN_62) {
			name += DESIGNER + "/" + "design_51";
		} else if(i == PathManager.DESIGN_63) {
			name += DESIGNER + "/" + "design_55"; 
		} else if(i == PathManager.DESIGN_64) {
			name += DESIGNER + "/" + "design_56"; 
		} else if(i == PathManager.DESIGN_65) {
			name += DESIGNER + "/" + "design_57";
		} else if(i == PathManager.DESIGN_66) {
			name += DESIGNER + "/" + "design_58"; 
		} else if(i == PathManager.DESIGN_67) {
			name += DESIGNER + "/" + "flower"; 
		} else if(i == PathManager.DESIGN_68) {
			name += DESIGNER + "/" + "flower_1"; 
		} else if(i == PathManager.DESIGN_69) {
			name += DESIGNER + "/" + "flower_2";
		} else if(i == PathManager.DESIGN_70) {
			name += DESIGNER + "/" + "flower_3"; 
		} else if(i == PathManager.DESIGN_71) {
			name += DESIGNER + "/" + "flower_4"; 
		} else if(i == PathManager.DESIGN_72) {
			name += DESIGNER + "/" + "flower_5";
		} else if(i == PathManager.DESIGN_73) {
			name += DESIGNER + "/" + "flower_6";
		} else if(i == PathManager.DESIGN_74) {
			name += DESIGNER + "/" + "flower_7"; 
		} else if(i == PathManager.DESIGN_75) {
			name += DESIGNER + "/" + "flower_8"; 
		} else if(i == PathManager.DESIGN_76) {
			name += DESIGNER + "/" + "halfsun";
		} else if(i == PathManager.DESIGN_77) {
			name += DESIGNER + "/" + "ninjastar"; 
		} else if(i == PathManager.DESIGN_78) {
			name += DESIGNER + "/" + "seal";
		} else if(i == PathManager.DESIGN_79) {
			name += DESIGNER + "/" + "stamp_1"; 
		} else if(i == PathManager.DESIGN_80) {
			name += DESIGNER + "/" + "stamp_2"; 
		} else if(i == PathManager.DESIGN_81) {
			name += DESIGNER + "/" + "star";
		} else if(i == PathManager.DESIGN_82) {
			name += DESIGNER + "/" + "star_1"; 
		} else if(i == PathManager.DESIGN_83) {
			name += DESIGNER + "/" + "star_2";
		} else if(i == PathManager.DESIGN_84) {
			name += DESIGNER + "/" + "star_3"; 
		} else if(i == PathManager.DESIGN_85) {
			name += DESIGNER + "/" + "star_4"; 
		} else if(i == PathManager.DESIGN_86) {
			name += DESIGNER + "/" + "star2";
		} else if(i == PathManager.DESIGN_87) {
			name += DESIGNER + "/" + "star3"; 
		} else if(i == PathManager.DESIGN_88) {
			name += DESIGNER + "/" + "star4";
		} else if(i == PathManager.DESIGN_89) {
			name += DESIGNER + "/" + "stars"; 
		} else if(i == PathManager.DESIGN_90) {
			name += DESIGNER + "/" + "sun_1";
		} else if(i == PathManager.DESIGN_91) {
			name += DESIGNER + "/" + "tile"; 
		} else if(i == PathManager.DESIGN_92) {
			name += DESIGNER + "/" + "tile_2";
		} else if(i == PathManager.DESIGN_93) {
			name += DESIGNER + "/" + "tile_3"; 
		} else if(i == PathManager.DESIGN_94) {
			name += DESIGNER + "/" + "tile_4"; 
		} else if(i == PathManager.DESIGN_95) {
			name += DESIGNER + "/" + "tile_5"; 
		} else if(i == PathManager.DESIGN_96) {
			name += DESIGNER + "/" + "tile_6"; 
		} else if(i == PathManager.DESIGN_97) {
			name += DESIGNER + "/" + "wavy"; 
		}
		else if(i == ABC_0) {
			// Digits map to their own character; ABC_0 uses the highest id, 561.
			name += ALPHANUMERIC + "/" + "0"; 
		} else if(i == ABC_1) {
			name += ALPHANUMERIC + "/" + "1"; 
		} else if(i == ABC_2) {
			name += ALPHANUMERIC + "/" + "2"; 
		} else if(i == ABC_3) {
			name += ALPHANUMERIC + "/" + "3"; 
		} else if(i == ABC_4) {
			name += ALPHANUMERIC + "/" + "4"; 
		} else if(i == ABC_5) {
			name += ALPHANUMERIC + "/" + "5"; 
		} else if(i == ABC_6) {
			name += ALPHANUMERIC + "/" + "6"; 
		} else if(i == ABC_7) {
			name += ALPHANUMERIC + "/" + "7"; 
		} else if(i == ABC_8) {
			name += ALPHANUMERIC + "/" + "8"; 
		} else if(i == ABC_9) {
			name += ALPHANUMERIC + "/" + "9"; 
		} else if(i == ABC_UPPERCASE_A) {
			name += ALPHANUMERIC + "/" + "A"; 
		} else if(i == ABC_UPPERCASE_B) {
			name += ALPHANUMERIC + "/" + "B"; 
		} else if(i == ABC_UPPERCASE_C) {
			name += ALPHANUMERIC + "/" + "C"; 
		} else if(i == ABC_UPPERCASE_D) {
			name += ALPHANUMERIC + "/" + "D"; 
		} else if(i == ABC_UPPERCASE_E) {
			name += ALPHANUMERIC + "/" + "E"; 
		} else if(i == ABC_UPPERCASE_F) {
			name += ALPHANUMERIC + "/" + "F"; 
		} else if(i == ABC_UPPERCASE_G) {
			name += ALPHANUMERIC + "/" + "G"; 
		} else if(i == ABC_UPPERCASE_H) {
			name += ALPHANUMERIC + "/" + "H"; 
		} else if(i == ABC_UPPERCASE_I) {
			name += ALPHANUMERIC + "/" + "I"; 
		} else if(i == ABC_UPPERCASE_J) {
			name += ALPHANUMERIC + "/" + "J"; 
		} else if(i == ABC_UPPERCASE_K) {
			name += ALPHANUMERIC + "/" + "K"; 
		} else if(i == ABC_UPPERCASE_L) {
			name += ALPHANUMERIC + "/" + "L"; 
		} else if(i == ABC_UPPERCASE_M) {
			name += ALPHANUMERIC + "/" + "M"; 
		} else if(i == ABC_UPPERCASE_N) {
			name += ALPHANUMERIC + "/" + "N"; 
		} else if(i == ABC_UPPERCASE_O) {
			name += ALPHANUMERIC + "/" + "O"; 
		} else if(i == ABC_UPPERCASE_P) {
			name += ALPHANUMERIC + "/" + "P"; 
		} else if(i == ABC_UPPERCASE_Q) {
			name += ALPHANUMERIC + "/" + "Q"; 
		} else if(i == ABC_UPPERCASE_R) {
			name += ALPHANUMERIC + "/" + "R"; 
		} else if(i == ABC_UPPERCASE_S) {
			name += ALPHANUMERIC + "/" + "S"; 
		} else if(i == ABC_UPPERCASE_T) {
			name += ALPHANUMERIC + "/" + "T"; 
		} else if(i == ABC_UPPERCASE_U) {
			name += ALPHANUMERIC + "/" + "U"; 
		} else if(i == ABC_UPPERCASE_V) {
			name += ALPHANUMERIC + "/" + "V"; 
		} else if(i == ABC_UPPERCASE_W) {
			name += ALPHANUMERIC + "/" + "W"; 
		} else if(i == ABC_UPPERCASE_X) {
			name += ALPHANUMERIC + "/" + "X"; 
		} else if(i == ABC_UPPERCASE_Y) {
			name += ALPHANUMERIC + "/" + "Y"; 
		} else if(i == ABC_UPPERCASE_Z) {
			name += ALPHANUMERIC + "/" + "Z"; 
		} else if(i == ABC_LOWERCASE_A) {
			// Lowercase letters add a trailing hyphen, so ABC_LOWERCASE_A resolves to
			// "Alphanumeric/a-" while ABC_UPPERCASE_A resolves to "Alphanumeric/A".
			name += ALPHANUMERIC + "/" + "a-"; 
		} else if(i == ABC_LOWERCASE_B) {
			name += ALPHANUMERIC + "/" + "b-"; 
		} else if(i == ABC_LOWERCASE_C) {
			name += ALPHANUMERIC + "/" + "c-"; 
		} else if(i == ABC_LOWERCASE_D) {
			name += ALPHANUMERIC + "/" + "d-"; 
		} else if(i == ABC_LOWERCASE_E) {
			name += ALPHANUMERIC + "/" + "e-"; 
		} else if(i == ABC_LOWERCASE_F) {
			name += ALPHANUMERIC + "/" + "f-"; 
		} else if(i == ABC_LOWERCASE_G) {
			name += ALPHANUMERIC + "/" + "g-"; 
		} else if(i == ABC_LOWERCASE_H) {
			name += ALPHANUMERIC + "/" + "h-"; 
		} else if(i == ABC_LOWERCASE_I) {
			name += ALPHANUMERIC + "/" + "i-"; 
		} else if(i == ABC_LOWERCASE_J) {
			name += ALPHANUMERIC + "/" + "j-"; 
		} else if(i == ABC_LOWERCASE_K) {
			name += ALPHANUMERIC + "/" + "k-"; 
		} else if(i == ABC_LOWERCASE_L) {
			name += ALPHANUMERIC + "/" + "l-"; 
		} else if(i == ABC_LOWERCASE_M) {
			name += ALPHANUMERIC + "/" + "m-"; 
		} else if(i == ABC_LOWERCASE_N) {
			name += ALPHANUMERIC + "/" + "n-"; 
		} else if(i == ABC_LOWERCASE_O) {
			name += ALPHANUMERIC + "/" + "o-"; 
		} else if(i == ABC_LOWERCASE_P) {
			name += ALPHANUMERIC + "/" + "p-"; 
		} else if(i == ABC_LOWERCASE_Q) {
			name += ALPHANUMERIC + "/" + "q-"; 
		} else if(i == ABC_LOWERCASE_R) {
			name += ALPHANUMERIC + "/" + "r-"; 
		} else if(i == ABC_LOWERCASE_S) {
			name += ALPHANUMERIC + "/" + "s-"; 
		} else if(i == ABC_LOWERCASE_T) {
			name += ALPHANUMERIC + "/" + "t-"; 
		} else if(i == ABC_LOWERCASE_U) {
			name += ALPHANUMERIC + "/" + "u-"; 
		} else if(i == ABC_LOWERCASE_V) {
			name += ALPHANUMERIC + "/" + "v-"; 
		} else if(i == ABC_LOWERCASE_W) {
			name += ALPHANUMERIC + "/" + "w-"; 
		} else if(i == ABC_LOWERCASE_X) {
			name += ALPHANUMERIC + "/" + "x-"; 
		} else if(i == ABC_LOWERCASE_Y) {
			name += ALPHANUMERIC + "/" + "y-"; 
		} else if(i == ABC_LOWERCASE_Z) {
			name += ALPHANUMERIC + "/" + "z-"; 
		} else {
			// Any id that matches no branch returns null, and callers append an extension to that
			// null.
			name = null;
		}
		return name;
	}

}
