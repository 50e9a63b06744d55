package custom.utils;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.dalvetec.design.Attributes;
import com.dalvetec.design.Layer;
import com.dalvetec.design.PaintTracer;
import com.dalvetec.design.PathTracer;
import com.dalvetec.design.Stroke;
import com.dalvetec.design.Style;
import com.dalvetec.design.brushes.StrictLine;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads an SVG document into design layers, the way EPSUtils reads EPS: every drawn shape becomes
 * a StrictLine stroke with a one-paint Style, a FILL stroke when it is filled and then a STROKE
 * stroke when it is outlined. Each top-level group becomes one layer; shapes between top-level
 * groups go into a layer of their own. Paths are in document coordinates: the viewBox and every
 * transform are applied to them.
 *
 * Drawn: path (all commands), rect (with rounded corners), circle, ellipse, line, polyline and
 * polygon, inside g, a and nested svg elements. Read: transform, fill, stroke (colour names, #rgb,
 * #rrggbb, rgb(), rgba(), currentColor; a gradient gives its first stop colour), fill-opacity,
 * stroke-opacity, opacity, stroke-width, stroke-linecap, stroke-linejoin, stroke-miterlimit,
 * fill-rule and display:none, as attributes or in style="". Not drawn: text, image, use,
 * and whatever is inside defs, mask, clipPath, pattern, marker and symbol.
 */
public class SVGParser {
	
	// properties that children take from their parent
	private static final String[] INHERITED = {"fill", "fill-opacity", "fill-rule", "stroke", "stroke-opacity",
			"stroke-width", "stroke-linecap", "stroke-linejoin", "stroke-miterlimit", "color"};
	// length of a Bézier handle of a quarter circle of radius 1
	private static final float K = 0.5522847498f;
	
	/**
	 * Parses the whole stream. Throws SVGParseException when it is not XML or its root element is
	 * not svg. An error inside path data ends that path at the error, as SVG asks.
	 */
	public static SVG getSVGFromInputStream(InputStream is) throws IOException {
		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// external DTDs and entities are not fetched
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			doc = builder.parse(is);
		} catch (ParserConfigurationException e) {
			throw new SVGParseException(e);
		} catch (SAXException e) {
			throw new SVGParseException(e);
		}
		
		Element root = doc.getDocumentElement();
		if (!"svg".equals(name(root)))
			throw new SVGParseException("root element is " + name(root) + ", not svg");
		
		Map<String, Element> ids = new HashMap<String, Element>();
		collectIds(root, ids);
		
		SVG svg = new SVG();
		Map<String, String> own = declarations(root);
		svg.width = number(own.get("width"), 0);
		svg.height = number(own.get("height"), 0);
		
		// the viewBox is scaled to fit the width and height, keeping its aspect, and centred
		Matrix matrix = new Matrix();
		float[] box = numbers(own.get("viewBox"));
		if (box.length == 4 && box[2] > 0 && box[3] > 0) {
			if (svg.width <= 0 && svg.height <= 0) {
				svg.width = box[2];
				svg.height = box[3];
			} else if (svg.width <= 0) {
				svg.width = svg.height * box[2] / box[3];
			} else if (svg.height <= 0) {
				svg.height = svg.width * box[3] / box[2];
			}
			float s = Math.min(svg.width / box[2], svg.height / box[3]);
			matrix.setTranslate(-box[0], -box[1]);
			matrix.postScale(s, s);
			matrix.postTranslate((svg.width - box[2] * s) / 2, (svg.height - box[3] * s) / 2);
		}
		
		Map<String, String> props = inherit(own, new HashMap<String, String>());
		float opacity = number(own.get("opacity"), 1);
		
		List<Layer> layers = new LinkedList<Layer>();
		Layer loose = null;
		for (Element child : children(root)) {
			List<Stroke> strokes = new LinkedList<Stroke>();
			draw(child, matrix, props, opacity, ids, strokes);
			if ("g".equals(name(child))) {
				Layer layer = new Layer(layers.size());
				layer.strokes.addAll(strokes);
				layers.add(layer);
				loose = null;
			} else if (!strokes.isEmpty()) {
				if (loose == null) {
					loose = new Layer(layers.size());
					layers.add(loose);
				}
				loose.strokes.addAll(strokes);
			}
		}
		// the editor needs at least one layer
		if (layers.isEmpty())
			layers.add(new Layer(0));
		svg.layers = layers;
		return svg;
	}
	
	/**
	 * Adds the strokes of e and its descendants. parent maps e's coordinates to the document,
	 * parentProps holds the inherited properties and parentOpacity the product of the ancestors'
	 * opacities.
	 */
	private static void draw(Element e, Matrix parent, Map<String, String> parentProps, float parentOpacity,
			Map<String, Element> ids, List<Stroke> strokes) {
		Map<String, String> own = declarations(e);
		if ("none".equals(own.get("display")))
			return;
		Map<String, String> props = inherit(own, parentProps);
		float opacity = parentOpacity * number(own.get("opacity"), 1);
		Matrix m = new Matrix(parent);
		if (own.containsKey("transform"))
			m.preConcat(transform(own.get("transform")));
		
		String name = name(e);
		if (name.equals("g") || name.equals("a") || name.equals("svg")) {
			for (Element child : children(e))
				draw(child, m, props, opacity, ids, strokes);
			return;
		}
		PathTracer path = shape(name, own);
		if (path == null)
			return;
		path.transform(m);
		if ("evenodd".equals(props.get("fill-rule")))
			path.setFillType(Path.FillType.EVEN_ODD);
		
		// a line has no inside to fill
		Integer fill = name.equals("line") ? null : color(props.containsKey("fill") ? props.get("fill") : "black",
				props, opacity * number(props.get("fill-opacity"), 1), ids);
		if (fill != null) {
			PaintTracer paint = new PaintTracer(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(fill);
			add(path, paint, strokes);
		}
		
		Integer stroke = color(props.get("stroke"), props, opacity * number(props.get("stroke-opacity"), 1), ids);
		// widths grow with the mean scale of the transform
		float[] v = new float[9];
		m.getValues(v);
		float scale = (float) Math.sqrt(Math.abs(v[Matrix.MSCALE_X] * v[Matrix.MSCALE_Y] - v[Matrix.MSKEW_X] * v[Matrix.MSKEW_Y]));
		float width = number(props.get("stroke-width"), 1) * scale;
		if (stroke != null && width > 0) {
			PaintTracer paint = new PaintTracer(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(stroke);
			paint.setStrokeWidth(width);
			String cap = props.get("stroke-linecap");
			paint.setStrokeCap("round".equals(cap) ? Paint.Cap.ROUND : "square".equals(cap) ? Paint.Cap.SQUARE : Paint.Cap.BUTT);
			String join = props.get("stroke-linejoin");
			paint.setStrokeJoin("round".equals(join) ? Paint.Join.ROUND : "bevel".equals(join) ? Paint.Join.BEVEL : Paint.Join.MITER);
			paint.setStrokeMiter(number(props.get("stroke-miterlimit"), 4));
			add(path, paint, strokes);
		}
	}
	
	// one stroke that draws path with paint, built as EPSUtils builds its strokes
	private static void add(PathTracer path, PaintTracer paint, List<Stroke> strokes) {
		Style style = new Style(paint);
		Attributes attrs = new Attributes();
		attrs.path.set(path);
		attrs.path.setFillType(path.getFillType());
		attrs.style.set(style);
		strokes.add(new Stroke(new StrictLine(style, true), attrs));
	}
	
	/**
	 * The outline of a basic shape or path element in its own coordinates, or null when the
	 * element is not a shape or the shape is empty.
	 */
	private static PathTracer shape(String name, Map<String, String> a) {
		PathTracer p = new PathTracer();
		if (name.equals("path")) {
			if (a.get("d") == null)
				return null;
			parsePath(p, a.get("d"));
		} else if (name.equals("rect")) {
			float x = number(a.get("x"), 0);
			float y = number(a.get("y"), 0);
			float w = number(a.get("width"), 0);
			float h = number(a.get("height"), 0);
			if (w <= 0 || h <= 0)
				return null;
			// a missing radius takes the other one
			float rx = number(a.get("rx"), -1);
			float ry = number(a.get("ry"), -1);
			if (rx < 0)
				rx = ry;
			if (ry < 0)
				ry = rx;
			rx = Math.min(Math.max(rx, 0), w / 2);
			ry = Math.min(Math.max(ry, 0), h / 2);
			if (rx == 0 || ry == 0) {
				p.moveTo(x, y);
				p.lineTo(x + w, y);
				p.lineTo(x + w, y + h);
				p.lineTo(x, y + h);
			} else {
				float kx = K * rx, ky = K * ry;
				p.moveTo(x + rx, y);
				p.lineTo(x + w - rx, y);
				p.cubicTo(x + w - rx + kx, y, x + w, y + ry - ky, x + w, y + ry);
				p.lineTo(x + w, y + h - ry);
				p.cubicTo(x + w, y + h - ry + ky, x + w - rx + kx, y + h, x + w - rx, y + h);
				p.lineTo(x + rx, y + h);
				p.cubicTo(x + rx - kx, y + h, x, y + h - ry + ky, x, y + h - ry);
				p.lineTo(x, y + ry);
				p.cubicTo(x, y + ry - ky, x + rx - kx, y, x + rx, y);
			}
			p.close();
		} else if (name.equals("circle") || name.equals("ellipse")) {
			float cx = number(a.get("cx"), 0);
			float cy = number(a.get("cy"), 0);
			float rx = number(a.get(name.equals("circle") ? "r" : "rx"), 0);
			float ry = number(a.get(name.equals("circle") ? "r" : "ry"), 0);
			if (rx <= 0 || ry <= 0)
				return null;
			float kx = K * rx, ky = K * ry;
			p.moveTo(cx + rx, cy);
			p.cubicTo(cx + rx, cy + ky, cx + kx, cy + ry, cx, cy + ry);
			p.cubicTo(cx - kx, cy + ry, cx - rx, cy + ky, cx - rx, cy);
			p.cubicTo(cx - rx, cy - ky, cx - kx, cy - ry, cx, cy - ry);
			p.cubicTo(cx + kx, cy - ry, cx + rx, cy - ky, cx + rx, cy);
			p.close();
		} else if (name.equals("line")) {
			p.moveTo(number(a.get("x1"), 0), number(a.get("y1"), 0));
			p.lineTo(number(a.get("x2"), 0), number(a.get("y2"), 0));
		} else if (name.equals("polyline") || name.equals("polygon")) {
			float[] pts = numbers(a.get("points"));
			if (pts.length < 4)
				return null;
			p.moveTo(pts[0], pts[1]);
			for (int i = 2; i + 1 < pts.length; i += 2)
				p.lineTo(pts[i], pts[i + 1]);
			if (name.equals("polygon"))
				p.close();
		} else {
			return null;
		}
		return p.isEmpty() ? null : p;
	}
	
	/**
	 * Appends path data (M L H V C S Q T A Z, absolute and relative, with repeated argument
	 * groups) to p, in absolute coordinates.
	 */
	private static void parsePath(PathTracer p, String d) {
		Scanner sc = new Scanner(d);
		char cmd = 0, prev = 0;
		// current point, start of the subpath and the last control point
		float x = 0, y = 0, startX = 0, startY = 0, ctrlX = 0, ctrlY = 0;
		boolean closed = false;
		try {
			while (sc.more()) {
				char c = sc.peek();
				if (Character.isLetter(c)) {
					cmd = c;
					sc.i++;
				} else if (cmd == 0 || !sc.atNumber()) {
					break;
				}
				char op = Character.toUpperCase(cmd);
				boolean rel = cmd != op;
				float ox = rel ? x : 0, oy = rel ? y : 0;
				// drawing on after a close starts at the start of the closed subpath
				if (closed && op != 'M' && op != 'Z') {
					p.moveTo(x, y);
					closed = false;
				}
				switch (op) {
				case 'M':
					x = ox + sc.number();
					y = oy + sc.number();
					p.moveTo(x, y);
					startX = x;
					startY = y;
					closed = false;
					// further pairs are line segments
					cmd = rel ? 'l' : 'L';
					break;
				case 'Z':
					p.close();
					x = startX;
					y = startY;
					closed = true;
					// numbers may not follow
					cmd = 0;
					break;
				case 'L':
					x = ox + sc.number();
					y = oy + sc.number();
					p.lineTo(x, y);
					break;
				case 'H':
					x = ox + sc.number();
					p.lineTo(x, y);
					break;
				case 'V':
					y = oy + sc.number();
					p.lineTo(x, y);
					break;
				case 'C':
				case 'S':
				case 'Q':
				case 'T': {
					// S and T start from the reflection of the previous last control point, if the
					// previous segment was of their kind (cubic or quadratic), else from the current point
					boolean cubic = op == 'C' || op == 'S';
					boolean smooth = cubic ? prev == 'C' || prev == 'S' : prev == 'Q' || prev == 'T';
					float x1 = smooth ? 2 * x - ctrlX : x, y1 = smooth ? 2 * y - ctrlY : y;
					if (op == 'C' || op == 'Q') {
						x1 = ox + sc.number();
						y1 = oy + sc.number();
					}
					// the last control point: the second one of a cubic, the only one of a quadratic
					ctrlX = cubic ? ox + sc.number() : x1;
					ctrlY = cubic ? oy + sc.number() : y1;
					x = ox + sc.number();
					y = oy + sc.number();
					if (cubic)
						p.cubicTo(x1, y1, ctrlX, ctrlY, x, y);
					else
						p.quadTo(x1, y1, x, y);
					break;
				}
				case 'A': {
					float rx = sc.number();
					float ry = sc.number();
					float angle = sc.number();
					boolean large = sc.flag();
					boolean sweep = sc.flag();
					float ex = ox + sc.number();
					float ey = oy + sc.number();
					arcTo(p, x, y, rx, ry, angle, large, sweep, ex, ey);
					x = ex;
					y = ey;
					break;
				}
				default:
					return;
				}
				prev = op;
			}
		} catch (SVGParseException e) {
			// drawn up to the error
		}
	}
	
	/**
	 * An elliptical arc from (x0, y0) to (x, y) as cubic segments of at most 90 degrees each, after
	 * the endpoint to centre conversion of the SVG implementation notes. Radii too small to reach
	 * the end point are scaled up.
	 */
	private static void arcTo(PathTracer p, float x0, float y0, float rx, float ry, float angle,
			boolean large, boolean sweep, float x, float y) {
		if (x0 == x && y0 == y)
			return;
		if (rx == 0 || ry == 0) {
			p.lineTo(x, y);
			return;
		}
		double a = Math.abs(rx), b = Math.abs(ry);
		double phi = Math.toRadians(angle);
		double cos = Math.cos(phi), sin = Math.sin(phi);
		double dx = (x0 - x) / 2.0, dy = (y0 - y) / 2.0;
		double x1 = cos * dx + sin * dy;
		double y1 = -sin * dx + cos * dy;
		double lambda = (x1 * x1) / (a * a) + (y1 * y1) / (b * b);
		if (lambda > 1) {
			a *= Math.sqrt(lambda);
			b *= Math.sqrt(lambda);
		}
		double num = a * a * b * b - a * a * y1 * y1 - b * b * x1 * x1;
		double den = a * a * y1 * y1 + b * b * x1 * x1;
		double coef = Math.sqrt(Math.max(0, num / den));
		if (large == sweep)
			coef = -coef;
		double cxp = coef * a * y1 / b;
		double cyp = -coef * b * x1 / a;
		double cx = cos * cxp - sin * cyp + (x0 + x) / 2.0;
		double cy = sin * cxp + cos * cyp + (y0 + y) / 2.0;
		double theta = Math.atan2((y1 - cyp) / b, (x1 - cxp) / a);
		double delta = Math.atan2((-y1 - cyp) / b, (-x1 - cxp) / a) - theta;
		if (!sweep && delta > 0)
			delta -= 2 * Math.PI;
		else if (sweep && delta < 0)
			delta += 2 * Math.PI;
		
		int n = (int) Math.ceil(Math.abs(delta) / (Math.PI / 2) - 1e-6);
		double step = delta / n;
		double k = 4.0 / 3.0 * Math.tan(step / 4);
		for (int i = 0; i < n; i++) {
			double t1 = theta + i * step, t2 = t1 + step;
			// on the unit circle: the control points, then the end point
			double[] u = {
				Math.cos(t1) - k * Math.sin(t1), Math.sin(t1) + k * Math.cos(t1),
				Math.cos(t2) + k * Math.sin(t2), Math.sin(t2) - k * Math.cos(t2),
				Math.cos(t2), Math.sin(t2)};
			float[] q = new float[6];
			for (int j = 0; j < 6; j += 2) {
				double ex = a * u[j], ey = b * u[j + 1];
				q[j] = (float) (cx + cos * ex - sin * ey);
				q[j + 1] = (float) (cy + sin * ex + cos * ey);
			}
			if (i == n - 1) {
				q[4] = x;
				q[5] = y;
			}
			p.cubicTo(q[0], q[1], q[2], q[3], q[4], q[5]);
		}
	}
	
	/**
	 * A transform list (matrix, translate, scale, rotate, skewX, skewY) as one matrix; the
	 * rightmost transform applies first.
	 */
	private static Matrix transform(String v) {
		Matrix m = new Matrix();
		int i = 0;
		while (true) {
			int open = v.indexOf('(', i);
			int close = open < 0 ? -1 : v.indexOf(')', open);
			if (close < 0)
				break;
			String name = v.substring(i, open).replace(",", " ").trim();
			float[] a = numbers(v.substring(open + 1, close));
			i = close + 1;
			Matrix t = new Matrix();
			if (name.equals("matrix") && a.length == 6)
				t.setValues(new float[] {a[0], a[2], a[4], a[1], a[3], a[5], 0, 0, 1});
			else if (name.equals("translate") && a.length > 0)
				t.setTranslate(a[0], a.length > 1 ? a[1] : 0);
			else if (name.equals("scale") && a.length > 0)
				t.setScale(a[0], a.length > 1 ? a[1] : a[0]);
			else if (name.equals("rotate") && a.length > 2)
				t.setRotate(a[0], a[1], a[2]);
			else if (name.equals("rotate") && a.length > 0)
				t.setRotate(a[0]);
			else if (name.equals("skewX") && a.length > 0)
				t.setSkew((float) Math.tan(Math.toRadians(a[0])), 0);
			else if (name.equals("skewY") && a.length > 0)
				t.setSkew(0, (float) Math.tan(Math.toRadians(a[0])));
			m.preConcat(t);
		}
		return m;
	}
	
	/**
	 * The colour of a fill or stroke value with opacity applied to its alpha, or null for none. A
	 * gradient reference gives the colour of its first stop, or else its fallback colour.
	 */
	private static Integer color(String v, Map<String, String> props, float opacity, Map<String, Element> ids) {
		if (v == null || v.length() == 0 || v.equals("none") || v.equals("transparent"))
			return null;
		int c;
		if (v.startsWith("url(")) {
			int close = v.indexOf(')');
			if (close < 0)
				return null;
			String id = v.substring(4, close).replace("'", "").replace("\"", "").trim();
			Integer stop = stopColor(ids.get(id.startsWith("#") ? id.substring(1) : id), ids);
			if (stop == null)
				return color(v.substring(close + 1).trim(), props, opacity, ids);
			c = stop;
		} else if (v.equals("currentColor")) {
			c = parseColor(props.containsKey("color") ? props.get("color") : "black");
		} else {
			c = parseColor(v);
		}
		return withOpacity(c, opacity);
	}
	
	// c with its alpha multiplied by opacity, clamped to 0..1
	private static int withOpacity(int c, float opacity) {
		int alpha = Math.round(Color.alpha(c) * Math.max(0, Math.min(1, opacity)));
		return (c & 0xFFFFFF) | (alpha << 24);
	}
	
	// the first stop colour of a gradient, following href to the gradient that holds the stops
	private static Integer stopColor(Element g, Map<String, Element> ids) {
		for (int depth = 0; g != null && depth < 8; depth++) {
			for (Element stop : children(g)) {
				if (name(stop).equals("stop")) {
					Map<String, String> d = declarations(stop);
					return withOpacity(parseColor(d.containsKey("stop-color") ? d.get("stop-color") : "black"),
							number(d.get("stop-opacity"), 1));
				}
			}
			String href = declarations(g).get("href");
			g = href != null && href.startsWith("#") ? ids.get(href.substring(1)) : null;
		}
		return null;
	}
	
	// #rgb, #rrggbb, rgb(), rgba() (numbers or percentages) and the names Color knows; else black
	private static int parseColor(String v) {
		v = v.trim().toLowerCase(Locale.US);
		try {
			if (v.startsWith("#") && v.length() == 4)
				v = "#" + v.charAt(1) + v.charAt(1) + v.charAt(2) + v.charAt(2) + v.charAt(3) + v.charAt(3);
			if (v.startsWith("rgb")) {
				int open = v.indexOf('(');
				int close = v.indexOf(')');
				String[] parts = v.substring(open + 1, close < 0 ? v.length() : close).trim().split("[,\\s/]+");
				int[] rgb = new int[3];
				for (int i = 0; i < 3; i++) {
					String s = parts[i];
					float f = s.endsWith("%") ? Float.parseFloat(s.substring(0, s.length() - 1)) * 2.55f : Float.parseFloat(s);
					rgb[i] = Math.max(0, Math.min(255, Math.round(f)));
				}
				float alpha = 1;
				if (parts.length > 3) {
					String s = parts[3];
					alpha = s.endsWith("%") ? Float.parseFloat(s.substring(0, s.length() - 1)) / 100 : Float.parseFloat(s);
				}
				return Color.argb(Math.round(Math.max(0, Math.min(1, alpha)) * 255), rgb[0], rgb[1], rgb[2]);
			}
			return Color.parseColor(v);
		} catch (RuntimeException e) {
			return Color.BLACK;
		}
	}
	
	/**
	 * The leading number of v in pixels (in, cm, mm, pt and pc are converted at 96 per inch), or
	 * def when v is missing, not a number or a percentage.
	 */
	private static float number(String v, float def) {
		if (v == null)
			return def;
		Scanner sc = new Scanner(v.trim());
		float f;
		try {
			f = sc.number();
		} catch (SVGParseException e) {
			return def;
		}
		String unit = sc.s.substring(sc.i).trim();
		if (unit.equals("%"))
			return def;
		if (unit.equals("in"))
			return f * 96;
		if (unit.equals("cm"))
			return f * 96 / 2.54f;
		if (unit.equals("mm"))
			return f * 96 / 25.4f;
		if (unit.equals("pt"))
			return f * 96 / 72;
		if (unit.equals("pc"))
			return f * 16;
		return f;
	}
	
	// all numbers of a list separated by white space or commas, up to the first that is not one
	private static float[] numbers(String v) {
		List<Float> list = new ArrayList<Float>();
		if (v != null) {
			Scanner sc = new Scanner(v);
			try {
				while (sc.more())
					list.add(sc.number());
			} catch (SVGParseException e) {
				// the list ends here
			}
		}
		float[] a = new float[list.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = list.get(i);
		return a;
	}
	
	// the properties an element's children inherit: the parent's, overridden by its own
	private static Map<String, String> inherit(Map<String, String> own, Map<String, String> parent) {
		Map<String, String> props = new HashMap<String, String>(parent);
		for (String key : INHERITED) {
			String v = own.get(key);
			if (v != null && !v.equals("inherit"))
				props.put(key, v);
		}
		return props;
	}
	
	// the element's attributes by local name, overridden by its style="" declarations
	private static Map<String, String> declarations(Element e) {
		Map<String, String> d = new HashMap<String, String>();
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node a = attrs.item(i);
			d.put(name(a), a.getNodeValue().trim());
		}
		String style = d.get("style");
		if (style != null) {
			for (String decl : style.split(";")) {
				int colon = decl.indexOf(':');
				if (colon > 0)
					d.put(decl.substring(0, colon).trim(), decl.substring(colon + 1).trim());
			}
		}
		return d;
	}
	
	private static void collectIds(Element e, Map<String, Element> ids) {
		String id = e.getAttribute("id");
		if (id.length() > 0)
			ids.put(id, e);
		for (Element child : children(e))
			collectIds(child, ids);
	}
	
	private static List<Element> children(Element e) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = e.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element)
				list.add((Element) nodes.item(i));
		}
		return list;
	}
	
	// the name without namespace prefix
	private static String name(Node n) {
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}
	
	/**
	 * Reads numbers and arc flags from path data and number lists. Commas and white space
	 * separate them but are not needed between "1-2" or "0.5.5".
	 */
	private static class Scanner {
		
		final String s;
		int i = 0;
		
		Scanner(String s) {
			this.s = s;
		}
		
		// skips separators and tells whether anything is left
		boolean more() {
			while (i < s.length() && (Character.isWhitespace(s.charAt(i)) || s.charAt(i) == ','))
				i++;
			return i < s.length();
		}
		
		char peek() {
			return s.charAt(i);
		}
		
		boolean atNumber() {
			char c = s.charAt(i);
			return (c >= '0' && c <= '9') || c == '.' || c == '-' || c == '+';
		}
		
		float number() {
			if (!more())
				throw new SVGParseException("number expected at the end of \"" + s + "\"");
			int start = i;
			if (s.charAt(i) == '+' || s.charAt(i) == '-')
				i++;
			int digits = skipDigits();
			if (i < s.length() && s.charAt(i) == '.') {
				i++;
				digits += skipDigits();
			}
			if (digits == 0) {
				i = start;
				throw new SVGParseException("number expected at " + start + " in \"" + s + "\"");
			}
			// an exponent only when digits follow, so that "1em" reads as 1
			if (i < s.length() && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
				int j = i + 1;
				if (j < s.length() && (s.charAt(j) == '+' || s.charAt(j) == '-'))
					j++;
				if (j < s.length() && Character.isDigit(s.charAt(j))) {
					i = j;
					skipDigits();
				}
			}
			return Float.parseFloat(s.substring(start, i));
		}
		
		// an arc flag: a single 0 or 1
		boolean flag() {
			if (!more() || (s.charAt(i) != '0' && s.charAt(i) != '1'))
				throw new SVGParseException("flag expected at " + i + " in \"" + s + "\"");
			return s.charAt(i++) == '1';
		}
		
		private int skipDigits() {
			int start = i;
			while (i < s.length() && Character.isDigit(s.charAt(i)))
				i++;
			return i - start;
		}
		
	}
	
}
