package com.dalvetec.design;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathIterator;
import android.os.Build;

import custom.utils.EPSUtils;
import custom.utils.Point;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A Path that records its own segments (move, line, quad, cubic, close), since an android Path
 * can't be read back. Every Path call the app makes on it is mirrored into the record, and
 * reconstruct() rebuilds the Path from the record after its live points were moved. Each contour
 * in the record starts with a move: a drawing call with no open contour records the implicit
 * move the Path makes (to (0,0), or back to the start of the contour just closed).
 *
 * Formats (segment codes 0 move, 1 line, 2 quad, 3 cubic, 4 close; points per segment 1, 1, 2,
 * 3, 0, control points first, the anchor last; fill = Path.FillType ordinal):
 * - binary, save(FileOutputStream): big-endian int fill, int count, then per segment int code
 *   and its points as float x, float y.
 * - text, save(FileWriter): "PATH: fill", one line per segment ("M x y", "L x y",
 *   "Q x1 y1 x y", "C x1 y1 x2 y2 x y", "Z"), then "END-PATH".
 * - compact string, save(BufferedWriter): "F&lt;fill&gt;" only when the fill isn't WINDING, then per
 *   segment a letter M (move), T (line), Q, C or Z (close) and its numbers joined by ','. It
 *   has none of the record delimiters L S s a b or '"'. The ".path" files hold this string.
 */
public class PathTracer extends Path {

	private static final int MOVE = 0;
	private static final int LINE = 1;
	private static final int QUAD = 2;
	private static final int CUBIC = 3;
	private static final int CLOSE = 4;
	//points per segment type
	private static final int[] POINTS = {1, 1, 2, 3, 0};
	//letters of the compact string, by type
	private static final String LETTERS = "MTQCZ";
	//letters of the text block and of SVG, by type
	private static final String TEXT_LETTERS = "MLQCZ";
	private static final String END = "END-PATH";
	
	private static final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static final Paint anchorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	static {
		handlePaint.setColor(Color.GRAY);
		handlePaint.setStrokeWidth(2);
		anchorPaint.setColor(Color.DKGRAY);
		anchorPaint.setStyle(Paint.Style.STROKE);
		anchorPaint.setStrokeWidth(3);
	}
	
	/**
	 * One recorded segment: its type and its live points, control points first, anchor last.
	 */
	private static class Segment {
		int type;
		Point[] p;
		
		Segment(int type, Point... p) {
			this.type = type;
			this.p = p;
		}
		
		Point end() {
			return p[p.length - 1];
		}
		
		Segment copy() {
			Point[] c = new Point[p.length];
			for(int i = 0; i < p.length; i++) c[i] = new Point(p[i].x, p[i].y);
			return new Segment(type, c);
		}
	}
	
	private ArrayList<Segment> segments = new ArrayList<Segment>();
	
	public PathTracer() {
		super();
	}
	
	/**
	 * Reads the text block written by save(FileWriter). line is its "PATH: fill" header, already
	 * read; this reads up to and including END-PATH.
	 */
	public PathTracer(String line, BufferedReader b) throws IOException {
		super();
		String[] head = line.split(":");
		if(head.length > 1 && head[1].trim().length() > 0) setFillType(FillType.values()[Integer.parseInt(head[1].trim())]);
		String s;
		while((s = b.readLine()) != null) {
			if(s.startsWith(END)) break;
			String[] t = s.trim().split(" ");
			if(t[0].length() == 0) continue;
			float[] v = new float[t.length - 1];
			for(int i = 1; i < t.length; i++) v[i - 1] = Float.parseFloat(t[i]);
			add(TEXT_LETTERS.indexOf(t[0]), v);
		}
	}
	
	//----- recording the Path calls -----
	
	@Override
	public void moveTo(float x, float y) {
		super.moveTo(x, y);
		segments.add(new Segment(MOVE, new Point(x, y)));
	}
	
	@Override
	public void lineTo(float x, float y) {
		super.lineTo(x, y);
		startContour();
		segments.add(new Segment(LINE, new Point(x, y)));
	}
	
	@Override
	public void quadTo(float x1, float y1, float x2, float y2) {
		super.quadTo(x1, y1, x2, y2);
		startContour();
		segments.add(new Segment(QUAD, new Point(x1, y1), new Point(x2, y2)));
	}
	
	@Override
	public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
		super.cubicTo(x1, y1, x2, y2, x3, y3);
		startContour();
		segments.add(new Segment(CUBIC, new Point(x1, y1), new Point(x2, y2), new Point(x3, y3)));
	}
	
	@Override
	public void rMoveTo(float dx, float dy) {
		Point c = current();
		moveTo(c.x + dx, c.y + dy);
	}
	
	@Override
	public void rLineTo(float dx, float dy) {
		Point c = current();
		lineTo(c.x + dx, c.y + dy);
	}
	
	@Override
	public void rQuadTo(float dx1, float dy1, float dx2, float dy2) {
		Point c = current();
		quadTo(c.x + dx1, c.y + dy1, c.x + dx2, c.y + dy2);
	}
	
	@Override
	public void rCubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
		Point c = current();
		cubicTo(c.x + x1, c.y + y1, c.x + x2, c.y + y2, c.x + x3, c.y + y3);
	}
	
	/**
	 * Like the Path, ignored on an empty path or right after another close.
	 */
	@Override
	public void close() {
		super.close();
		Segment last = last();
		if(last != null && last.type != CLOSE) segments.add(new Segment(CLOSE));
	}
	
	@Override
	public void reset() {
		super.reset();
		segments.clear();
	}
	
	@Override
	public void rewind() {
		super.rewind();
		segments.clear();
	}
	
	/**
	 * Copies src, and a PathTracer's record as new points. A plain Path is read back where the
	 * platform allows it (see read).
	 */
	@Override
	public void set(Path src) {
		if(src == this) return;
		super.set(src);
		segments.clear();
		append(src);
	}
	
	@Override
	public void addPath(Path src) {
		super.addPath(src);
		append(src);
	}
	
	@Override
	public void transform(Matrix matrix) {
		super.transform(matrix);
		for(Segment s : segments) {
			for(Point p : s.p) p.transform(matrix);
		}
	}
	
	/**
	 * A PathTracer dst gets the transformed record too; null or this transforms in place.
	 */
	@Override
	public void transform(Matrix matrix, Path dst) {
		if(dst == null || dst == this) {
			transform(matrix);
		} else if(dst instanceof PathTracer) {
			super.transform(matrix, dst);
			PathTracer d = (PathTracer) dst;
			d.segments.clear();
			for(Segment s : segments) {
				Segment c = s.copy();
				for(Point p : c.p) p.transform(matrix);
				d.segments.add(c);
			}
		} else {
			super.transform(matrix, dst);
		}
	}
	
	/**
	 * Moves the path and its points by (dx, dy).
	 */
	public void translate(float dx, float dy) {
		super.offset(dx, dy);
		for(Segment s : segments) {
			for(Point p : s.p) {
				p.x += dx;
				p.y += dy;
			}
		}
	}
	
	/**
	 * Rebuilds the Path from the record, keeping the fill type. Call after moving live points.
	 */
	public void reconstruct() {
		super.reset();
		for(Segment s : segments) {
			Point[] p = s.p;
			switch(s.type) {
			case MOVE: super.moveTo(p[0].x, p[0].y); break;
			case LINE: super.lineTo(p[0].x, p[0].y); break;
			case QUAD: super.quadTo(p[0].x, p[0].y, p[1].x, p[1].y); break;
			case CUBIC: super.cubicTo(p[0].x, p[0].y, p[1].x, p[1].y, p[2].x, p[2].y); break;
			case CLOSE: super.close(); break;
			}
		}
	}
	
	//----- editing -----
	
	/**
	 * Anchors and control points of all segments, in path order, as the live points: moving one
	 * and calling reconstruct() edits the path.
	 */
	public LinkedList<Point> getMoveablePoints() {
		LinkedList<Point> points = new LinkedList<Point>();
		for(Segment s : segments) {
			for(Point p : s.p) points.add(p);
		}
		return points;
	}
	
	/**
	 * The i-th moveable point, or null outside [0, size).
	 */
	public Point getMoveablePoint(int i) {
		if(i < 0) return null;
		for(Segment s : segments) {
			if(i < s.p.length) return s.p[i];
			i -= s.p.length;
		}
		return null;
	}
	
	/**
	 * The first anchor, or null for an empty path.
	 */
	public Point getStartPoint() {
		if(segments.isEmpty()) return null;
		return endOf(0);
	}
	
	/**
	 * The last anchor, or null for an empty path. With followClose, a closed path ends where its
	 * last contour started.
	 */
	public Point getEndPoint(boolean followClose) {
		int n = segments.size();
		if(n == 0) return null;
		if(segments.get(n - 1).type == CLOSE && !followClose) return endOf(n - 2);
		return endOf(n - 1);
	}
	
	/**
	 * True when the last contour is closed.
	 */
	public boolean isClosed() {
		Segment last = last();
		return last != null && last.type == CLOSE;
	}
	
	public void unClose() {
		if(!isClosed()) return;
		segments.remove(segments.size() - 1);
		reconstruct();
	}
	
	/**
	 * The point of the path nearest p, sampled every detail units of length and then refined, or
	 * null when nothing is drawn.
	 */
	public Point getClosestPoint(Point p, int detail) {
		float[] r = nearest(p.x, p.y, detail);
		if(r == null) return null;
		return new Point(r[2], r[3]);
	}
	
	/**
	 * Splits the segment nearest p with a new anchor there. With snap the anchor is the path's
	 * nearest point, so the shape stays; without, it is p itself.
	 */
	public void cut(Point p, boolean snap) {
		float[] r = nearest(p.x, p.y, 5);
		if(r == null) return;
		int i = (int) r[0];
		Segment s = segments.get(i);
		float[][] halves = split(poly(i), r[1]);
		float[] a = halves[0];
		float[] b = halves[1];
		Point m = snap ? new Point(r[2], r[3]) : new Point(p.x, p.y);
		if(s.type == QUAD) {
			segments.add(i, new Segment(QUAD, new Point(a[2], a[3]), m));
			s.p[0] = new Point(b[2], b[3]);
		} else if(s.type == CUBIC) {
			segments.add(i, new Segment(CUBIC, new Point(a[2], a[3]), new Point(a[4], a[5]), m));
			s.p[0] = new Point(b[2], b[3]);
			s.p[1] = new Point(b[4], b[5]);
		} else {
			//a line, or the closing line: the old segment now starts at m
			segments.add(i, new Segment(LINE, m));
		}
		reconstruct();
	}
	
	/**
	 * Removes an anchor. Its two segments become one (a line if both were lines, else a cubic
	 * keeping the outer handles); a contour that no longer draws anything is dropped.
	 */
	public void delete(Point anchor) {
		int i = anchorIndex(anchor);
		if(i < 0) return;
		Segment s = segments.get(i);
		Segment next = i + 1 < segments.size() ? segments.get(i + 1) : null;
		boolean nextDraws = next != null && next.type != MOVE && next.type != CLOSE;
		if(s.type == MOVE) {
			if(nextDraws) {
				segments.set(i, new Segment(MOVE, next.end()));
				segments.remove(i + 1);
			} else {
				segments.remove(i);
			}
		} else if(nextDraws) {
			if(s.type == LINE && next.type == LINE) {
				segments.remove(i);
			} else {
				Point[] c1 = asCubic(start(i), s);
				Point[] c2 = asCubic(anchor, next);
				segments.set(i, new Segment(CUBIC, c1[0], c2[1], next.end()));
				segments.remove(i + 1);
			}
		} else {
			segments.remove(i);
		}
		removeEmptyContours();
		reconstruct();
	}
	
	/**
	 * True for an anchor with a drawn segment on at least one side.
	 */
	public boolean isConvertable(Point anchor) {
		int i = anchorIndex(anchor);
		if(i < 0) return false;
		if(draws(segments.get(i))) return true;
		return i + 1 < segments.size() && draws(segments.get(i + 1));
	}
	
	/**
	 * Makes both segments at the anchor cubics (lines keep their shape, handles at thirds) and
	 * returns the anchor's index in the moveable points: index-1 and index+1 are its handles.
	 */
	public int convertToCurve(Point anchor) {
		int i = anchorIndex(anchor);
		if(i < 0) return -1;
		Segment s = segments.get(i);
		if(s.type == LINE || s.type == QUAD) segments.set(i, new Segment(CUBIC, asCubic(start(i), s)));
		if(i + 1 < segments.size()) {
			Segment n = segments.get(i + 1);
			if(n.type == LINE || n.type == QUAD) segments.set(i + 1, new Segment(CUBIC, asCubic(anchor, n)));
		}
		reconstruct();
		return getMoveablePoints().indexOf(anchor);
	}
	
	/**
	 * Makes the anchor a corner: its handles move onto it, and a cubic whose handles both sit on
	 * its ends becomes a line.
	 */
	public void convertToAngle(Point anchor) {
		int i = anchorIndex(anchor);
		if(i < 0) return;
		Segment s = segments.get(i);
		if(s.type == QUAD || s.type == CUBIC) {
			Point st = start(i);
			Point[] c = asCubic(st, s);
			c[1] = new Point(anchor.x, anchor.y);
			segments.set(i, curveOrLine(st, c));
		}
		if(i + 1 < segments.size()) {
			Segment n = segments.get(i + 1);
			if(n.type == QUAD || n.type == CUBIC) {
				Point[] c = asCubic(anchor, n);
				c[0] = new Point(anchor.x, anchor.y);
				segments.set(i + 1, curveOrLine(anchor, c));
			}
		}
		reconstruct();
	}
	
	/**
	 * Splits every segment, and the closing line, into equal pieces no longer than maxLength.
	 */
	public PathTracer cutUp(float maxLength) {
		ArrayList<Segment> out = new ArrayList<Segment>();
		for(int i = 0; i < segments.size(); i++) {
			Segment s = segments.get(i);
			if(s.type == MOVE) {
				out.add(s);
				continue;
			}
			float[] c = poly(i);
			if(s.type == CLOSE) {
				//the closing line becomes explicit lines back to the start
				if(c[0] != c[2] || c[1] != c[3]) addPieces(out, LINE, c, maxLength);
				out.add(s);
				continue;
			}
			addPieces(out, s.type, c, maxLength);
		}
		segments = out;
		reconstruct();
		return this;
	}
	
	/**
	 * Turns every quadratic (one corner control point) into the same curve as a cubic.
	 */
	public PathTracer replaceCornersWithCurves() {
		for(int i = 0; i < segments.size(); i++) {
			Segment s = segments.get(i);
			if(s.type == QUAD) segments.set(i, new Segment(CUBIC, asCubic(start(i), s)));
		}
		reconstruct();
		return this;
	}
	
	/**
	 * Turns every line into the same line as a cubic, handles at its thirds.
	 */
	public PathTracer replaceLinesWithCurves() {
		for(int i = 0; i < segments.size(); i++) {
			Segment s = segments.get(i);
			if(s.type == LINE) segments.set(i, new Segment(CUBIC, asCubic(start(i), s)));
		}
		reconstruct();
		return this;
	}
	
	/**
	 * Where two cubics meet at an anchor whose handles point nearly opposite (within 30
	 * degrees), puts both handles on one line through the anchor, keeping their lengths. Corners
	 * stay corners.
	 */
	public void smooth() {
		double limit = Math.cos(Math.toRadians(30));
		for(int i = 0; i + 1 < segments.size(); i++) {
			Segment s = segments.get(i);
			Segment n = segments.get(i + 1);
			if(s.type != CUBIC || n.type != CUBIC) continue;
			Point a = s.p[2];
			Point in = s.p[1];
			Point out = n.p[0];
			float ux = in.x - a.x, uy = in.y - a.y;
			float vx = out.x - a.x, vy = out.y - a.y;
			double lu = Math.hypot(ux, uy);
			double lv = Math.hypot(vx, vy);
			if(lu == 0 || lv == 0) continue;
			if(-(ux * vx + uy * vy) / (lu * lv) < limit) continue;
			//the tangent runs from the in-handle's direction to the out-handle's
			double dx = vx / lv - ux / lu;
			double dy = vy / lv - uy / lu;
			double ld = Math.hypot(dx, dy);
			dx /= ld;
			dy /= ld;
			in.x = (float) (a.x - dx * lu);
			in.y = (float) (a.y - dy * lu);
			out.x = (float) (a.x + dx * lv);
			out.y = (float) (a.y + dy * lv);
		}
		reconstruct();
	}
	
	/**
	 * Mean distance between the two paths at 33 points spread evenly along each one's length.
	 */
	public float compare(PathTracer other) {
		int n = 32;
		float[] a = sample(n);
		float[] b = other.sample(n);
		if(a == null || b == null) return a == b ? 0 : Float.MAX_VALUE;
		float sum = 0;
		for(int k = 0; k <= n; k++) sum += (float) Math.hypot(a[2 * k] - b[2 * k], a[2 * k + 1] - b[2 * k + 1]);
		return sum / (n + 1);
	}
	
	/**
	 * op: 0 intersect, 1 union, 2 subtract (a - b), 3 xor. Returns a new path.
	 */
	public static PathTracer booleanOp(PathTracer a, PathTracer b, int op) {
		Path.Op[] ops = {Path.Op.INTERSECT, Path.Op.UNION, Path.Op.DIFFERENCE, Path.Op.XOR};
		Path result = new Path();
		result.op(a, b, ops[op]);
		PathTracer c = new PathTracer();
		c.set(result);
		return c;
	}
	
	/**
	 * Anchors as rings, control points as dots joined to their anchors.
	 */
	public void drawSkeleton(Canvas canvas) {
		for(int i = 0; i < segments.size(); i++) {
			Segment s = segments.get(i);
			if(s.type == CLOSE) continue;
			Point e = s.end();
			if(s.type == QUAD || s.type == CUBIC) {
				Point st = start(i);
				Point c1 = s.p[0];
				Point c2 = s.p[s.p.length - 2];
				canvas.drawLine(st.x, st.y, c1.x, c1.y, handlePaint);
				canvas.drawLine(c2.x, c2.y, e.x, e.y, handlePaint);
				for(int k = 0; k < s.p.length - 1; k++) canvas.drawCircle(s.p[k].x, s.p[k].y, 5, handlePaint);
			}
			canvas.drawCircle(e.x, e.y, 8, anchorPaint);
		}
	}
	
	//----- saving and loading -----
	
	/**
	 * Binary form: int fill type, int segment count, then per segment int type and its points.
	 */
	public void save(FileOutputStream fo) throws IOException {
		int size = 8;
		for(Segment s : segments) size += 4 + 8 * s.p.length;
		ByteBuffer b = ByteBuffer.allocate(size);
		b.putInt(getFillType().ordinal());
		b.putInt(segments.size());
		for(Segment s : segments) {
			b.putInt(s.type);
			for(Point p : s.p) {
				b.putFloat(p.x);
				b.putFloat(p.y);
			}
		}
		fo.write(b.array());
	}
	
	/**
	 * Replaces this path with the binary form, read through the 4-byte scratch buffer b (at
	 * position 0, left rewound).
	 */
	public void load(InputStream buf, ByteBuffer b) throws IOException {
		reset();
		FillType fill = FillType.values()[readInt(buf, b)];
		int count = readInt(buf, b);
		for(int i = 0; i < count; i++) {
			int type = readInt(buf, b);
			float[] v = new float[2 * POINTS[type]];
			for(int k = 0; k < v.length; k++) v[k] = Float.intBitsToFloat(readInt(buf, b));
			add(type, v);
		}
		setFillType(fill);
	}
	
	/**
	 * The text block read by the (String, BufferedReader) constructor.
	 */
	public void save(FileWriter fo) throws IOException {
		String nl = System.getProperty("line.separator");
		fo.write("PATH: " + getFillType().ordinal());
		fo.write(nl);
		for(Segment s : segments) {
			StringBuilder line = new StringBuilder();
			line.append(TEXT_LETTERS.charAt(s.type));
			for(Point p : s.p) line.append(' ').append(p.x).append(' ').append(p.y);
			fo.write(line.toString());
			fo.write(nl);
		}
		fo.write(END);
		fo.write(nl);
	}
	
	/**
	 * The compact string read by createPathFromString, e.g. "M0.0,0.0T10.0,0.0Z".
	 */
	public void save(BufferedWriter buf) throws IOException {
		StringBuilder sb = new StringBuilder();
		if(getFillType() != FillType.WINDING) sb.append('F').append(getFillType().ordinal());
		for(Segment s : segments) {
			sb.append(LETTERS.charAt(s.type));
			for(int i = 0; i < s.p.length; i++) {
				if(i > 0) sb.append(',');
				sb.append(s.p[i].x).append(',').append(s.p[i].y);
			}
		}
		buf.write(sb.toString());
	}
	
	public static PathTracer createPathFromString(String s) {
		PathTracer path = new PathTracer();
		s = s.trim();
		int i = 0;
		while(i < s.length()) {
			char op = s.charAt(i);
			int j = i + 1;
			while(j < s.length() && LETTERS.indexOf(s.charAt(j)) < 0 && s.charAt(j) != 'F') j++;
			String body = s.substring(i + 1, j);
			if(op == 'F') {
				path.setFillType(FillType.values()[Integer.parseInt(body)]);
			} else {
				String[] t = body.length() == 0 ? new String[0] : body.split(",");
				float[] v = new float[t.length];
				for(int k = 0; k < t.length; k++) v[k] = Float.parseFloat(t[k]);
				path.add(LETTERS.indexOf(op), v);
			}
			i = j;
		}
		return path;
	}
	
	/**
	 * One SVG path element; style, when not null, is its style="..." declarations.
	 */
	public void toSVG(String style, BufferedWriter buffer) throws IOException {
		StringBuilder sb = new StringBuilder("<path");
		if(style != null) sb.append(" style=\"").append(style).append('"');
		FillType fill = getFillType();
		if(fill == FillType.EVEN_ODD || fill == FillType.INVERSE_EVEN_ODD) sb.append(" fill-rule=\"evenodd\"");
		sb.append(" d=\"");
		for(int i = 0; i < segments.size(); i++) {
			Segment s = segments.get(i);
			if(i > 0) sb.append(' ');
			sb.append(TEXT_LETTERS.charAt(s.type));
			for(Point p : s.p) sb.append(' ').append(p.x).append(' ').append(p.y);
		}
		sb.append("\"/>\n");
		buffer.write(sb.toString());
	}
	
	/**
	 * PostScript path operators, one per line, as EPSUtils reads them: newpath, moveto, lineto,
	 * curveto (quadratics as cubics), closepath. y is mirrored with EPSUtils.flip.
	 */
	public void toEPS(FileWriter fw) throws IOException {
		String nl = System.getProperty("line.separator");
		fw.write(EPSUtils.NEW_PATH);
		fw.write(nl);
		for(int i = 0; i < segments.size(); i++) {
			Segment s = segments.get(i);
			Point[] p = s.p;
			switch(s.type) {
			case MOVE:
				fw.write(p[0].x + " " + EPSUtils.flip(p[0].y) + " " + EPSUtils.MOVE_TO);
				break;
			case LINE:
				fw.write(p[0].x + " " + EPSUtils.flip(p[0].y) + " " + EPSUtils.LINE_TO);
				break;
			case QUAD:
			case CUBIC:
				Point[] c = asCubic(start(i), s);
				fw.write(c[0].x + " " + EPSUtils.flip(c[0].y) + " " + c[1].x + " " + EPSUtils.flip(c[1].y)
						+ " " + c[2].x + " " + EPSUtils.flip(c[2].y) + " " + EPSUtils.CURVE_TO);
				break;
			case CLOSE:
				fw.write(EPSUtils.CLOSE_PATH);
				break;
			}
			fw.write(nl);
		}
	}
	
	/**
	 * Writes path as the compact string to "Paths/name.path".
	 */
	public static void save(Context context, PathTracer path, String name) throws IOException {
		FileOutputStream fo = FileManager.getFileOutputStream("Paths", name.endsWith(".path") ? name : name + ".path");
		BufferedWriter w = new BufferedWriter(new OutputStreamWriter(fo));
		try {
			path.save(w);
		} finally {
			w.close();
		}
	}
	
	/**
	 * Reads "Paths/name.path" (".path" added when missing) into target.
	 */
	public static void load(Context context, PathTracer target, String name) throws IOException {
		String file = name.endsWith(".path") ? name : name + ".path";
		InputStream in = FileManager.getFileInputStream("Paths", file);
		if(in == null) throw new FileNotFoundException(file);
		BufferedReader r = new BufferedReader(new InputStreamReader(in));
		StringBuilder sb = new StringBuilder();
		String line;
		while((line = r.readLine()) != null) sb.append(line);
		r.close();
		target.set(createPathFromString(sb.toString()));
	}
	
	/**
	 * Reads a ".shape" file from "Paths" (int version 5, then the binary form) into target.
	 */
	public static void loadShape(Context context, PathTracer target, String name) throws IOException {
		String file = name.endsWith(".shape") ? name : name + ".shape";
		InputStream in = FileManager.getFileInputStream("Paths", file);
		if(in == null) throw new FileNotFoundException(file);
		BufferedInputStream buf = new BufferedInputStream(in);
		try {
			ByteBuffer b = ByteBuffer.allocate(4);
			readInt(buf, b);
			target.load(buf, b);
		} finally {
			buf.close();
		}
	}
	
	//----- helpers -----
	
	/**
	 * One big-endian int through the 4-byte scratch buffer b (at position 0, left rewound); Style
	 * reads its binary form with it too.
	 */
	static int readInt(InputStream buf, ByteBuffer b) throws IOException {
		for(int i = 0; i < 4; i++) {
			int c = buf.read();
			//a cut-off file fails as the IOException its readers' callers catch
			if(c == -1) throw new EOFException("record ends early");
			b.put((byte) c);
		}
		((Buffer) b).rewind();
		int v = b.getInt();
		((Buffer) b).rewind();
		return v;
	}
	
	/**
	 * Replays one parsed segment through the Path calls; an unknown type is skipped.
	 */
	private void add(int type, float[] v) {
		switch(type) {
		case MOVE: moveTo(v[0], v[1]); break;
		case LINE: lineTo(v[0], v[1]); break;
		case QUAD: quadTo(v[0], v[1], v[2], v[3]); break;
		case CUBIC: cubicTo(v[0], v[1], v[2], v[3], v[4], v[5]); break;
		case CLOSE: close(); break;
		}
	}
	
	/**
	 * Records src's segments after the current ones (the Path itself is handled by the caller).
	 * A plain Path is read with PathIterator (API 34+), or as lines with approximate (API 26+).
	 */
	private void append(Path src) {
		if(src instanceof PathTracer) {
			for(Segment s : new ArrayList<Segment>(((PathTracer) src).segments)) segments.add(s.copy());
		} else if(Build.VERSION.SDK_INT >= 34) {
			PathIterator it = src.getPathIterator();
			float[] v = new float[8];
			while(it.hasNext()) {
				switch(it.next(v, 0)) {
				case PathIterator.VERB_MOVE:
					segments.add(new Segment(MOVE, new Point(v[0], v[1])));
					break;
				case PathIterator.VERB_LINE:
					segments.add(new Segment(LINE, new Point(v[2], v[3])));
					break;
				case PathIterator.VERB_QUAD:
					segments.add(new Segment(QUAD, new Point(v[2], v[3]), new Point(v[4], v[5])));
					break;
				case PathIterator.VERB_CONIC: {
					//a cubic with the conic's ends and end tangents; v[6] is the conic weight
					float k = 4 * v[6] / (3 * (1 + v[6]));
					segments.add(new Segment(CUBIC, new Point(v[0] + k * (v[2] - v[0]), v[1] + k * (v[3] - v[1])),
							new Point(v[4] + k * (v[2] - v[4]), v[5] + k * (v[3] - v[5])), new Point(v[4], v[5])));
					break;
				}
				case PathIterator.VERB_CUBIC:
					segments.add(new Segment(CUBIC, new Point(v[2], v[3]), new Point(v[4], v[5]), new Point(v[6], v[7])));
					break;
				case PathIterator.VERB_CLOSE:
					segments.add(new Segment(CLOSE));
					break;
				}
			}
		} else if(Build.VERSION.SDK_INT >= 26) {
			//triples of fraction, x, y; a repeated fraction marks a move
			float[] a = src.approximate(0.5f);
			for(int i = 0; i < a.length; i += 3) {
				boolean move = i == 0 || a[i] == a[i - 3];
				segments.add(new Segment(move ? MOVE : LINE, new Point(a[i + 1], a[i + 2])));
			}
		}
	}
	
	private Segment last() {
		return segments.isEmpty() ? null : segments.get(segments.size() - 1);
	}
	
	/**
	 * Records the move the Path makes itself when drawing with no open contour.
	 */
	private void startContour() {
		Segment last = last();
		if(last == null) {
			segments.add(new Segment(MOVE, new Point(0, 0)));
		} else if(last.type == CLOSE) {
			Point s = contourStart(segments.size() - 1);
			segments.add(new Segment(MOVE, new Point(s.x, s.y)));
		}
	}
	
	/**
	 * The Path's current point: the last anchor, the contour start after a close, else (0,0).
	 */
	private Point current() {
		if(segments.isEmpty()) return new Point(0, 0);
		return endOf(segments.size() - 1);
	}
	
	/**
	 * Where segment i ends: its anchor, or for a close the start of its contour.
	 */
	private Point endOf(int i) {
		Segment s = segments.get(i);
		return s.type == CLOSE ? contourStart(i) : s.end();
	}
	
	private Point start(int i) {
		return endOf(i - 1);
	}
	
	private Point contourStart(int i) {
		for(int k = i; k >= 0; k--) {
			if(segments.get(k).type == MOVE) return segments.get(k).p[0];
		}
		return new Point(0, 0);
	}
	
	/**
	 * Index of the segment whose anchor is this very point, or -1.
	 */
	private int anchorIndex(Point anchor) {
		for(int i = 0; i < segments.size(); i++) {
			Segment s = segments.get(i);
			if(s.type != CLOSE && s.end() == anchor) return i;
		}
		return -1;
	}
	
	private static boolean draws(Segment s) {
		return s.type == LINE || s.type == QUAD || s.type == CUBIC;
	}
	
	private static boolean same(Point a, Point b) {
		return a.x == b.x && a.y == b.y;
	}
	
	/**
	 * The segment from st as cubic points c1, c2 and its own anchor object.
	 */
	private static Point[] asCubic(Point st, Segment s) {
		Point e = s.end();
		if(s.type == CUBIC) return new Point[]{s.p[0], s.p[1], e};
		if(s.type == QUAD) {
			Point c = s.p[0];
			return new Point[]{new Point(st.x + 2f / 3f * (c.x - st.x), st.y + 2f / 3f * (c.y - st.y)),
					new Point(e.x + 2f / 3f * (c.x - e.x), e.y + 2f / 3f * (c.y - e.y)), e};
		}
		return new Point[]{new Point(st.x + (e.x - st.x) / 3f, st.y + (e.y - st.y) / 3f),
				new Point(st.x + 2f * (e.x - st.x) / 3f, st.y + 2f * (e.y - st.y) / 3f), e};
	}
	
	private static Segment curveOrLine(Point st, Point[] c) {
		if(same(c[0], st) && same(c[1], c[2])) return new Segment(LINE, c[2]);
		return new Segment(CUBIC, c);
	}
	
	/**
	 * Drops contours that no longer draw anything (and segments before the first move).
	 */
	private void removeEmptyContours() {
		ArrayList<Segment> out = new ArrayList<Segment>();
		int i = 0;
		while(i < segments.size()) {
			int j = i + 1;
			while(j < segments.size() && segments.get(j).type != MOVE) j++;
			boolean drawn = false;
			for(int k = i + 1; k < j; k++) {
				if(draws(segments.get(k))) drawn = true;
			}
			if(segments.get(i).type == MOVE && drawn) out.addAll(segments.subList(i, j));
			i = j;
		}
		segments = out;
	}
	
	/**
	 * Control polygon of segment i from its start point (a close is the line back to its
	 * contour start), or null for a move.
	 */
	private float[] poly(int i) {
		Segment s = segments.get(i);
		if(s.type == MOVE || i == 0) return null;
		Point st = start(i);
		if(s.type == CLOSE) {
			Point e = contourStart(i);
			return new float[]{st.x, st.y, e.x, e.y};
		}
		float[] c = new float[2 + 2 * s.p.length];
		c[0] = st.x;
		c[1] = st.y;
		for(int k = 0; k < s.p.length; k++) {
			c[2 + 2 * k] = s.p[k].x;
			c[3 + 2 * k] = s.p[k].y;
		}
		return c;
	}
	
	/**
	 * Appends c split into equal-t pieces no longer than max (by approximate length).
	 */
	private static void addPieces(List<Segment> out, int type, float[] c, float max) {
		int n = Math.max(1, (int) Math.ceil(length(c) / max));
		float[] rest = c;
		for(int k = 0; k < n; k++) {
			float[] piece = rest;
			if(k < n - 1) {
				float[][] halves = split(rest, 1f / (n - k));
				piece = halves[0];
				rest = halves[1];
			}
			Point[] p = new Point[piece.length / 2 - 1];
			for(int m = 0; m < p.length; m++) p[m] = new Point(piece[2 + 2 * m], piece[3 + 2 * m]);
			out.add(new Segment(type, p));
		}
	}
	
	/**
	 * Segment index, t and position of the path point nearest (x, y), or null.
	 */
	private float[] nearest(float x, float y, float step) {
		float[] best = null;
		float bestD = 0;
		float[] pos = new float[2];
		for(int i = 0; i < segments.size(); i++) {
			float[] c = poly(i);
			if(c == null) continue;
			int n = Math.max(1, (int) Math.ceil(length(c) / step));
			float bt = 0;
			float bd = Float.MAX_VALUE;
			for(int k = 0; k <= n; k++) {
				float t = k / (float) n;
				eval(c, t, pos);
				float d = dist2(pos, x, y);
				if(d < bd) {
					bd = d;
					bt = t;
				}
			}
			//refine around the best sample
			float h = 0.5f / n;
			for(int k = 0; k < 16; k++) {
				float t1 = Math.max(0, bt - h);
				float t2 = Math.min(1, bt + h);
				eval(c, t1, pos);
				float d1 = dist2(pos, x, y);
				eval(c, t2, pos);
				float d2 = dist2(pos, x, y);
				if(d1 < bd) {
					bd = d1;
					bt = t1;
				}
				if(d2 < bd) {
					bd = d2;
					bt = t2;
				}
				h /= 2;
			}
			if(best == null || bd < bestD) {
				eval(c, bt, pos);
				best = new float[]{i, bt, pos[0], pos[1]};
				bestD = bd;
			}
		}
		return best;
	}
	
	/**
	 * n+1 points at equal steps along the drawn length (x, y pairs), or null when nothing is
	 * drawn.
	 */
	private float[] sample(int n) {
		List<float[]> pieces = new ArrayList<float[]>();
		float total = 0;
		float[] pos = new float[2];
		for(int i = 0; i < segments.size(); i++) {
			float[] c = poly(i);
			if(c == null) continue;
			int steps = c.length == 4 ? 1 : 16;
			float px = c[0], py = c[1];
			for(int k = 1; k <= steps; k++) {
				eval(c, k / (float) steps, pos);
				float len = (float) Math.hypot(pos[0] - px, pos[1] - py);
				pieces.add(new float[]{px, py, pos[0], pos[1], len});
				total += len;
				px = pos[0];
				py = pos[1];
			}
		}
		if(pieces.isEmpty()) return null;
		float[] out = new float[2 * (n + 1)];
		int j = 0;
		float done = 0;
		for(int k = 0; k <= n; k++) {
			float at = total * k / n;
			while(j < pieces.size() - 1 && done + pieces.get(j)[4] < at) {
				done += pieces.get(j)[4];
				j++;
			}
			float[] q = pieces.get(j);
			float f = q[4] == 0 ? 0 : Math.min(1, (at - done) / q[4]);
			out[2 * k] = q[0] + (q[2] - q[0]) * f;
			out[2 * k + 1] = q[1] + (q[3] - q[1]) * f;
		}
		return out;
	}
	
	private static float dist2(float[] p, float x, float y) {
		return (p[0] - x) * (p[0] - x) + (p[1] - y) * (p[1] - y);
	}
	
	/**
	 * Approximate length: exact for a line, 16 chords for a curve.
	 */
	private static float length(float[] c) {
		if(c.length == 4) return (float) Math.hypot(c[2] - c[0], c[3] - c[1]);
		float[] pos = new float[2];
		float len = 0;
		float px = c[0], py = c[1];
		for(int k = 1; k <= 16; k++) {
			eval(c, k / 16f, pos);
			len += (float) Math.hypot(pos[0] - px, pos[1] - py);
			px = pos[0];
			py = pos[1];
		}
		return len;
	}
	
	/**
	 * Point at t of the Bezier with control polygon c (de Casteljau).
	 */
	private static void eval(float[] c, float t, float[] out) {
		float[] w = c.clone();
		for(int m = c.length / 2; m > 1; m--) {
			for(int k = 0; k < m - 1; k++) {
				w[2 * k] += (w[2 * k + 2] - w[2 * k]) * t;
				w[2 * k + 1] += (w[2 * k + 3] - w[2 * k + 1]) * t;
			}
		}
		out[0] = w[0];
		out[1] = w[1];
	}
	
	/**
	 * The two control polygons of c split at t (de Casteljau).
	 */
	private static float[][] split(float[] c, float t) {
		int n = c.length / 2;
		float[] left = new float[c.length];
		float[] right = new float[c.length];
		float[] w = c.clone();
		for(int level = 0; level < n; level++) {
			int m = n - level;
			left[2 * level] = w[0];
			left[2 * level + 1] = w[1];
			right[2 * (n - 1 - level)] = w[2 * (m - 1)];
			right[2 * (n - 1 - level) + 1] = w[2 * (m - 1) + 1];
			for(int k = 0; k < m - 1; k++) {
				w[2 * k] += (w[2 * k + 2] - w[2 * k]) * t;
				w[2 * k + 1] += (w[2 * k + 3] - w[2 * k + 1]) * t;
			}
		}
		return new float[][]{left, right};
	}
	
}
