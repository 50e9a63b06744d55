/*
 * Keeps the drawing attributes of one element (softness, pressures, path, brush, layer, image,
 * numeric data, points, a 16-float perception array, text settings, style and symmetry) and moves
 * them through two persistence formats. The text format is written by save(FileWriter, Brush) as
 * 'ATTRIBUTE_...: value' lines ending with END-ATTRIBUTES, and read back by the BufferedReader
 * constructor. The binary format is written by save(FileOutputStream, Brush) as 4-byte tags, each
 * followed by its payload and ending with the RETURN tag; load reads it back by sending each tag
 * to a matching private loader. Both writers skip most fields that still hold their defaults, so
 * the readers rely on the initial field values. Symmetry settings are captured from the static
 * Symmetry state and remapped through a Matrix by setSymmetry and transformSymmetry.
 */
package com.dalvetec.design;

import android.graphics.Matrix;
import android.graphics.Paint;

import com.dalvetec.design.brushes.Brush;
import com.dalvetec.design.brushes.Symmetry;

import custom.utils.Debugger;
import custom.utils.Line;
import custom.utils.Point;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class Attributes {

	/**
	 * Binary record tags, each written as a 4-byte big-endian int before its payload; RETURN (-1)
	 * closes the record.
	 */
	private static final int RETURN = -1;
	private static final int SOFTNESS = 0;
	private static final int PRESSURES = 1;
	private static final int COLORS = 2;
	private static final int PATHS = 3;
	private static final int PATH = 4;
	private static final int SPRAY = 5;
	private static final int BRUSH = 6;
	
	private static final int LAYER = 7;
	private static final int IMAGE = 8;
	private static final int DATA = 9;
	private static final int POINTS = 10;
	private static final int PERCEPTION = 11;
	private static final int STYLE = 12;
	/**
	 * The text tags are written by save(FileOutputStream, Brush) only when the brush passed in has
	 * type 11.
	 */
	private static final int TEXT_FONT = 20;
	private static final int TEXT_ALIGN = 21;
	private static final int TEXT_SIZE = 22;
	private static final int TEXT_SCALEX = 23;
	private static final int TEXT_SKEWX = 24;
	private static final int TEXT_BOLD = 25;
	private static final int TEXT_ITALICS = 26;
	private static final int TEXT_LINE_SPACING = 27;
	
	/**
	 * Zero is the default and neither save method writes it, so a missing softness entry reads
	 * back as 0.
	 */
	public int softness = 0;
	public Style style = new Style();
	public List<Float> pressures = new LinkedList<Float>();
	public PathTracer path = new PathTracer();
	public Brush brush;
	/**
	 * Omitted by both writers while layer.isEmpty() is true.
	 */
	public Layer layer = new Layer(0);
	public String image;
	/**
	 * Four floats, written only when at least one of them is non-zero.
	 */
	public float[] data = new float[4];
	public List<Point> points = new LinkedList<Point>();
	/**
	 * Sixteen floats; when all of them are zero, neither writer emits them.
	 */
	public float[] perception = new float[16];
	public String font = null;
	/**
	 * 1 is the default and maps to CENTER in getAlign; the writers emit only other values.
	 */
	public int align = 1;
	public boolean bold = false;
	public boolean italic = false;
	public float textSize = 1f;
	public float lineSpacing = 1f;
	public float scaleX = 1f;
	public float skewX = 0;
	/**
	 * -1 by default; copy and recycleSymmetry carry it over, but neither save method writes it.
	 */
	public int groupId = -1;
	/**
	 * 0 means no symmetry. Types 1 and 2 use py or px, type 3 uses symLine, type 4 uses rCount and
	 * sweep, and type 5 uses planes and angle, matching the save and load cases below.
	 */
	public int symmetry = 0;
	public int rCount = 5;//for radial
	public int planes = 4;//for reflection
	public float sweep = 1;//for radial
	public float angle;//for reflection
	public float px;//symmetry center
	public float py;//symmetry center
	public Line symLine = new Line(0, 0, 0, 0);//mirror line
	
	public Attributes(){
		
	}
	
	/**
	 * Reads text-format lines until END-ATTRIBUTES or the end of the stream. Each line is matched
	 * by its key prefix and overwrites the matching field. Unrecognised lines are skipped, and a
	 * value that fails to parse leaves its field as it was.
	 */
	public Attributes(String tag, BufferedReader b) throws IOException{
		String line = "";
		boolean done = false;
		while(!done){
			line = b.readLine();
			if(line==null) break;
			if(line.startsWith("END-ATTRIBUTES")) break;
			if(line.startsWith("ATTRIBUTE_DATA: ")){
				// The key holds no regex metacharacters, so split acts as a literal cut and
				// parts[1] is the value text. A key with nothing after it yields a single element,
				// because split drops trailing empty strings, so such a line is ignored.
				String[] parts = line.split("ATTRIBUTE_DATA: ");
				if(parts.length>1){
					String[] args = parts[1].trim().split(" ");
					if(args.length>3){
						String a = args[0].trim();
						String b0 = args[1].trim();
						String c = args[2].trim();
						String d = args[3].trim();
						// Parsing stops at the first bad number, but entries already assigned keep
						// their new values. For example, '1 2 x 4' sets data[0]=1 and data[1]=2
						// and leaves data[2] and data[3] unchanged.
						try{
							data[0] = Float.parseFloat(a);
							data[1] = Float.parseFloat(b0);
							data[2] = Float.parseFloat(c);
							data[3] = Float.parseFloat(d);
							Debugger.print("Attributes Data = "+data[0]+" "+data[1]+" "+data[2]+" "+data[3]);
						}catch (Exception e) {
						}
					}
				}
			}else if(line.startsWith("ATTRIBUTE_BRUSH: ")){
				String[] parts = line.split("ATTRIBUTE_BRUSH: ");
				if(parts.length>1){
					String t = parts[1].trim();
					try{
						int id = Integer.parseInt(t);
						// Looks the brush up by its numeric type through BrushManager; this is the
						// same id that save writes from brush.type.
						brush = BrushManager.getBrush(id);
					}catch (Exception e) {
					}
				}
			}else if(line.startsWith("ATTRIBUTE_PERCEPTION: ")){
				String[] parts = line.split("ATTRIBUTE_PERCEPTION: ");
				if(parts.length>1){
					String[] args = parts[1].trim().split(" ");
					// Needs at least 16 values, and fewer leave perception untouched. A bad number
					// updates perception only partly, as with ATTRIBUTE_DATA.
					if(args.length>15){
						String a = args[0].trim();
						String b2 = args[1].trim();
						String c = args[2].trim();
						String d = args[3].trim();
						String e = args[4].trim();
						String f = args[5].trim();
						String g = args[6].trim();
						String h = args[7].trim();
						String i = args[8].trim();
						String j = args[9].trim();
						String k = args[10].trim();
						String l = args[11].trim();
						String m = args[12].trim();
						String n = args[13].trim();
						String o = args[14].trim();
						String p = args[15].trim();
						try{
							perception[0] = Float.parseFloat(a);
							perception[1] = Float.parseFloat(b2);
							perception[2] = Float.parseFloat(c);
							perception[3] = Float.parseFloat(d);
							perception[4] = Float.parseFloat(e);
							perception[5] = Float.parseFloat(f);
							perception[6] = Float.parseFloat(g);
							perception[7] = Float.parseFloat(h);
							perception[8] = Float.parseFloat(i);
							perception[9] = Float.parseFloat(j);
							perception[10] = Float.parseFloat(k);
							perception[11] = Float.parseFloat(l);
							perception[12] = Float.parseFloat(m);
							perception[13] = Float.parseFloat(n);
							perception[14] = Float.parseFloat(o);
							perception[15] = Float.parseFloat(p);
						}catch (Exception e0) {
						}
					}
				}
			}else if(line.startsWith("ATTRIBUTE_SOFTNESS: ")){
				String[] parts = line.split("ATTRIBUTE_SOFTNESS: ");
				if(parts.length>1){
					String s = parts[1].trim();
					try{
						softness = Integer.parseInt(s);
					}catch (Exception e) {
					}
				}
			}else if(line.startsWith("ATTRIBUTE_IMAGE: ")){
				String[] parts = line.split("ATTRIBUTE_IMAGE: ");
				if(parts.length>1){
					image = parts[1].trim();
					// Also publishes the value to the static ImageManager.imageUri, so loading
					// attributes changes shared state; loadImage does the same.
					ImageManager.imageUri = image;
					Debugger.print("image = "+image);
				}
			}else if(line.startsWith("ATTRIBUTE_TEXT_SIZE: ")){
				String[] parts = line.split("ATTRIBUTE_TEXT_SIZE: ");
				if(parts.length>1){
					String s = parts[1].trim();
					try{
						textSize = Float.parseFloat(s);
					}catch (Exception e) {
					}
				}
			}else if(line.startsWith("ATTRIBUTE_TEXT_FONT: ")){
				String[] parts = line.split("ATTRIBUTE_TEXT_FONT: ");
				if(parts.length>1) font = parts[1].trim();
			}else if(line.startsWith("ATTRIBUTE_TEXT_ALIGN: ")){
				String[] parts = line.split("ATTRIBUTE_TEXT_ALIGN: ");
				if(parts.length>1){
					String s = parts[1].trim();
					try{
						align = Integer.parseInt(s);
					}catch (Exception e) {
					}
				}
			}else if(line.startsWith("ATTRIBUTE_TEXT_BOLD: ")){
				String[] parts = line.split("ATTRIBUTE_TEXT_BOLD: ");
				if(parts.length>1){
					String s = parts[1].trim();
					try{
						// Boolean.parseBoolean returns false for anything but 'true' in any letter
						// case, so this never throws.
						bold = Boolean.parseBoolean(s);
					}catch (Exception e) {
					}
				}
			}else if(line.startsWith("ATTRIBUTE_TEXT_ITALIC: ")){
				String[] parts = line.split("ATTRIBUTE_TEXT_ITALIC: ");
				if(parts.length>1){
					String s = parts[1].trim();
					try{
						italic = Boolean.parseBoolean(s);
					}catch (Exception e) {
					}
				}
			}else if(line.startsWith("ATTRIBUTE_LINE_SPACING: ")){
				String[] parts = line.split("ATTRIBUTE_LINE_SPACING: ");
				if(parts.length>1){
					String s = parts[1].trim();
					try{
						lineSpacing = Float.parseFloat(s);
					}catch (Exception e) {
					}
				}
			}else if(line.startsWith("ATTRIBUTE_SKEW_X: ")){
				String[] parts = line.split("ATTRIBUTE_SKEW_X: ");
				if(parts.length>1){
					String s = parts[1].trim();
					try{
						skewX = Float.parseFloat(s);
					}catch (Exception e) {
					}
				}
			}else if(line.startsWith("ATTRIBUTE_SCALE_X: ")){
				String[] parts = line.split("ATTRIBUTE_SCALE_X: ");
				if(parts.length>1){
					String s = parts[1].trim();
					try{
						scaleX = Float.parseFloat(s);
					}catch (Exception e) {
					}
				}
			}else if(line.startsWith("LAYER: ")){
				// A fresh Layer is loaded from the line and the reader, and it then replaces the
				// current one.
				Layer l = new Layer(0);
				l.load(line, b);
				layer = l;
			}else if(line.startsWith("ATTRIBUTE_SYMMETRY: ")){
				String[] parts = line.split("ATTRIBUTE_SYMMETRY: ");
				if(parts.length>1){
					String[] args = parts[1].trim().split(" ");
					// The first number picks the variant. An unparsable one stays 0, which matches
					// no case, so the line changes nothing.
					if(args.length>1){
						String t = args[0].trim();
						int s = 0;
						try{
							s = Integer.parseInt(t);
						}catch (Exception e) {
						}
						switch(s){
							case 1:
							case 2:
							case 3:
								// Types 1 to 3 need seven values: type, centre x and y, then the
								// mirror line's two end points, e.g. '1 0.0 300.0 0.0 300.0 1080.0
								// 300.0'. symmetry is assigned before the numbers are parsed, so a
								// bad number leaves the new type with the old coordinates.
								if(args.length>6){
								symmetry = s;
								String sx = args[1].trim();
								String sy = args[2].trim();
								String x1 = args[3].trim();
								String y1 = args[4].trim();
								String x2 = args[5].trim();
								String y2 = args[6].trim();
								try{
									px = Float.parseFloat(sx);
									py = Float.parseFloat(sy);
									float x1f = Float.parseFloat(x1);
									float y1f = Float.parseFloat(y1);
									float x2f = Float.parseFloat(x2);
									float y2f = Float.parseFloat(y2);
									symLine = new Line(x1f, y1f, x2f, y2f);
								}catch (Exception e) {
								}
								}
								break;
							case 4:
								// Type 4 reads the centre, rCount and sweep, so '4 100.0 200.0 6
								// 1.0' gives px=100, py=200, rCount=6 and sweep=1.
								if(args.length>4){
								symmetry = s;
								String sx = args[1].trim();
								String sy = args[2].trim();
								String rC = args[3].trim();
								String sw = args[4].trim();
								try{
									px = Float.parseFloat(sx);
									py = Float.parseFloat(sy);
									rCount = Integer.parseInt(rC);
									sweep = Float.parseFloat(sw);
								}catch (Exception e) {
								}
								}
								break;
							case 5:
								// Type 5 reads the centre, planes and angle, in the same positions
								// that type 4 uses.
								if(args.length>4){
								symmetry = s;
								String sx = args[1].trim();
								String sy = args[2].trim();
								String pl = args[3].trim();
								String an = args[4].trim();
								try{
									px = Float.parseFloat(sx);
									py = Float.parseFloat(sy);
									planes = Integer.parseInt(pl);
									angle = Float.parseFloat(an);
								}catch (Exception e) {
								}
								}
								break;
						}
					}
				}
			}else if(line.startsWith("PATH")){
				PathTracer p = new PathTracer(line, b);
				path = p;
			}else if(line.startsWith("STYLE")){
				Style s = new Style(line, b);
				style = s;
			}
		}
	}
	
	public void reset(){
		
	}
	
	/**
	 * Builds a separate Attributes. Lists, arrays, points and the mirror line go into new
	 * containers, and style, path and layer are copied through set into the new instance's own
	 * objects. brush is shared by reference.
	 */
	public Attributes copy(){
		Attributes a = new Attributes();
		a.softness = softness;
		List<Float> pcs = new LinkedList<Float>();
		for(Float f : pressures) pcs.add(f);
		a.style.set(style);
		a.pressures = pcs;
		if(brush!=null) a.brush = brush;
		a.image = image;
		// The new instance starts with an empty list. Each point is rebuilt, so a later transform
		// on one copy does not move the other's points.
		a.points.clear();
		for(Point p : points) a.points.add(new Point(p.x, p.y));
		for(int i = 0; i < data.length; i++) a.data[i] = data[i];
		for(int i = 0; i < perception.length; i++) a.perception[i] = perception[i];
		a.path.set(path);
		a.layer.set(layer);
		a.font = font;
		a.align = align;
		a.bold = bold;
		a.italic = italic;
		a.textSize = textSize;
		a.lineSpacing = lineSpacing;
		a.scaleX = scaleX;
		a.skewX = skewX;
		a.groupId = groupId;
		a.symmetry = symmetry;
		a.rCount = rCount;
		a.planes = planes;
		a.sweep = sweep;
		a.angle = angle;
		a.px = px;
		a.py = py;
		a.symLine = new Line(symLine.x1, symLine.y1,
				symLine.x2, symLine.y2);
		return a;
	}
	
	/**
	 * Maps only the stored points through m, in place; path, layer and symmetry fields stay as
	 * they are.
	 */
	public void transform(Matrix m){
		for(Point p : points){
			p.transform(m);
		}
	}
	
	/**
	 * Reads tagged entries until the RETURN tag or the end of the stream. b must hold at least 4
	 * bytes and start at position 0. Each tag is built in it byte by byte and read as a big-endian
	 * int, so bytes 00 00 00 0A give POINTS. The rewound buffer is passed to the loader, which
	 * reads its payload the same way. A tag with no case reads no payload, so the bytes that
	 * follow are taken as the next tag.
	 */
	public void load(InputStream buf, ByteBuffer b) throws IOException{
		int c = buf.read();
		int len = 4;
		b.put((byte) c);
		while(c!=-1){
			// Only the first byte of a tag is checked for end of stream; a later -1 is stored as
			// the byte 0xFF.
			for(int i = 1; i < len; i++) b.put((byte) buf.read());
			((Buffer) b).rewind();
			int f = b.getInt();
			((Buffer) b).rewind();
			Debugger.print("Tag = "+f);
			boolean done = false;
			switch(f){
				case RETURN:
					done = true;
					break;
				case SOFTNESS:
					loadSoftness(this, buf, b);
					break;
				case PRESSURES:
					loadPressures(this, buf, b);
					break;
				case PATH:
					loadPath(this, buf, b);
					break;
				case BRUSH:
					loadBrush(this, buf, b);
					break;
				case LAYER:
					loadLayer(this, buf, b);
					break;
				case IMAGE:
					loadImage(this, buf, b);
					break;
				case DATA:
					loadData(this, buf, b);
					break;
				case POINTS:
					loadPoints(this, buf, b);
					break;
				case PERCEPTION:
					loadPerception(this, buf, b);
					break;
				case TEXT_FONT:
					loadFont(this, buf, b);
					break;
				case TEXT_ALIGN:
					loadAlign(this, buf, b);
					break;
				case TEXT_SIZE:
					loadSize(this, buf, b);
					break;
				case TEXT_SCALEX:
					loadScaleX(this, buf, b);
					break;
				case TEXT_SKEWX:
					loadSkewX(this, buf, b);
					break;
				case TEXT_BOLD:
					loadBold(this, buf, b);
					break;
				case TEXT_ITALICS:
					loadItalic(this, buf, b);
					break;
				case TEXT_LINE_SPACING:
					loadLineSpacing(this, buf, b);
					break;
				case STYLE:
					loadStyle(this, buf, b);
					break;
				default:
					break;
			}
			// Only RETURN sets done, which ends the record without reading more bytes.
			if(done) break;
			// A new 4-byte buffer for each tag means the loaders never see bytes left over from an
			// earlier value.
			b = ByteBuffer.allocate(len);
			c = buf.read();
			b.put((byte) c);
		}
	}
	
	
	/**
	 * Writes the binary record. load dispatches by tag, so the reader does not depend on this
	 * field order, but RETURN must come last. The brush parameter, not the field, decides whether
	 * the text block is written, so it must be non-null; saveBrush writes the field.
	 */
	public void save(FileOutputStream fo, Brush brush) throws IOException{
		saveSoftness(fo);
		savePath(fo);
		saveBrush(fo);
		saveLayer(fo);
		saveImage(fo);
		saveData(fo);
		savePoints(fo);
		savePressures(fo);
		savePerception(fo);
		if(brush.type == 11){
			saveFont(fo);
			saveAlign(fo);
			saveSize(fo);
			saveScaleX(fo);
			saveSkewX(fo);
			saveBold(fo);
			saveItalic(fo);
			saveLineSpacing(fo);
		}
		saveStyle(fo);
		saveReturn(fo);
	}
	
	/**
	 * Two ints: tag 0, then the value. For example, softness 3 is written as 00 00 00 00 00 00 00
	 * 03.
	 */
	private void saveSoftness(FileOutputStream fo) throws IOException{
		if(softness==0) return;
		fo.write(ByteBuffer.allocate(4).putInt(SOFTNESS).array());
		fo.write(ByteBuffer.allocate(4).putInt(softness).array());
	}
	
	/**
	 * Expects b at position 0 with room for 4 bytes and leaves it rewound. At the end of the
	 * stream the field keeps its value. The other single-value loaders below follow the same
	 * pattern.
	 */
	private void loadSoftness(Attributes a, InputStream buf, ByteBuffer b) throws IOException{
		int c = buf.read();
		int len = 4;
		b.put((byte) c);
		if(c==-1) return;
		for(int i = 1; i < len; i++) b.put((byte) buf.read());
		((Buffer) b).rewind();
		a.softness = b.getInt();
		((Buffer) b).rewind();
	}
	
	/**
	 * Tag, count, then one 4-byte float per pressure, so two pressures give 12 bytes after the
	 * tag: the count 2 and two floats.
	 */
	private void savePressures(FileOutputStream fo) throws IOException{
		if(pressures.isEmpty()) return;
		fo.write(ByteBuffer.allocate(4).putInt(PRESSURES).array());
		fo.write(ByteBuffer.allocate(4).putInt(pressures.size()).array());
		for(Float s : pressures){
			fo.write(ByteBuffer.allocate(4).putFloat(s).array());
		}
	}
	
	/**
	 * Appends to the existing list instead of replacing it. A count of zero or less reads nothing,
	 * and if the stream ends partway through, the pressures already added stay.
	 */
	private void loadPressures(Attributes a, InputStream buf, ByteBuffer b) throws IOException{
		int c = buf.read();
		int len = 4;
		b.put((byte) c);
		if(c==-1) return;
		for(int i = 1; i < len; i++) b.put((byte) buf.read());
		((Buffer) b).rewind();
		int num = b.getInt();
		((Buffer) b).rewind();
		for(int j = 0; j < num; j++){
			// Each float gets a fresh 4-byte buffer, so it is always read from position 0.
			b = ByteBuffer.allocate(4);
			c = buf.read();
			b.put((byte) c);
			if(c==-1) return;
			for(int i = 1; i < len; i++) b.put((byte) buf.read());
			((Buffer) b).rewind();
			float e = b.getFloat();
			((Buffer) b).rewind();
			a.pressures.add(e);
		}
	}
	
	/**
	 * An empty path is omitted. Otherwise the tag is followed by whatever PathTracer.save writes,
	 * and loadPath hands those bytes back to PathTracer.load.
	 */
	private void savePath(FileOutputStream fo) throws IOException{
		if(path.isEmpty()) return;
		fo.write(ByteBuffer.allocate(4).putInt(PATH).array());
		path.save(fo);
	}
	
	private void loadPath(Attributes a, InputStream buf, ByteBuffer b) throws IOException{
		PathTracer p = new PathTracer();
		p.load(buf, b);
		a.path = p;
	}
	
	private void saveBrush(FileOutputStream fo) throws IOException{
		if(brush==null) return;
		fo.write(ByteBuffer.allocate(4).putInt(BRUSH).array());
		// Only the brush type id is stored; loadBrush resolves it through BrushManager.
		fo.write(ByteBuffer.allocate(4).putInt(brush.type).array());
	}
	
	private void loadBrush(Attributes a, InputStream buf, ByteBuffer b) throws IOException{
		int c = buf.read();
		int len = 4;
		b.put((byte) c);
		if(c==-1) return;
		for(int i = 1; i < len; i++) b.put((byte) buf.read());
		((Buffer) b).rewind();
		int type = b.getInt();
		a.brush = BrushManager.getBrush(type);
		((Buffer) b).rewind();
	}
	
	private void saveLayer(FileOutputStream fo) throws IOException{
		if(layer.isEmpty()) return;
		fo.write(ByteBuffer.allocate(4).putInt(LAYER).array());
		layer.save(fo);
	}
	
	/**
	 * Replaces the current layer with a new one that Layer.load reads from the same stream and
	 * buffer.
	 */
	private void loadLayer(Attributes a, InputStream buf, ByteBuffer b) throws IOException{
		Layer l = new Layer(0);
		l.load(buf, 0, b);
		a.layer = l;
	}
	
	/**
	 * Null and empty strings are skipped. Otherwise a 4-byte byte length comes before the bytes,
	 * encoded with the platform default charset that loadImage also decodes with; 'a.png' is 00 00
	 * 00 05 followed by five bytes.
	 */
	private void saveImage(FileOutputStream fo) throws IOException{
		if(image==null) return;
		if(image.compareTo("")==0) return;
		fo.write(ByteBuffer.allocate(4).putInt(IMAGE).array());
		byte[] str = image.getBytes();
		fo.write(ByteBuffer.allocate(4).putInt(str.length).array());
		fo.write(str);
	}
	
	private void loadImage(Attributes a, InputStream buf, ByteBuffer b) throws IOException{
		int c = buf.read();
		int len = 4;
		b.put((byte) c);
		if(c==-1) return;
		for(int i = 1; i < len; i++) b.put((byte) buf.read());
		((Buffer) b).rewind();
		int num = b.getInt();
		((Buffer) b).rewind();
		// A zero or negative length returns with image unchanged. A cut-off string makes readBytes
		// return null and is dropped the same way.
		if(num<=0) return;
		byte[] str = readBytes(buf, num);
		if(str==null) return;
		a.image = new String(str);
		ImageManager.imageUri = a.image;
		Debugger.print("image = "+a.image);
	}
	
	private void saveData(FileOutputStream fo) throws IOException{
		// All-zero data is not written; it equals the default array, so a reload gives the same
		// values.
		if(data[0]==0&&data[1]==0&&data[2]==0&&data[3]==0) return;
		fo.write(ByteBuffer.allocate(4).putInt(DATA).array());
		for(int i = 0; i < 4; i++){
			fo.write(ByteBuffer.allocate(4).putFloat(data[i]).array());
		}
	}
	
	/**
	 * Reads four floats into data, reusing the caller's b, which is rewound after each one. At the
	 * end of the stream the remaining entries keep their values.
	 */
	private void loadData(Attributes a, InputStream buf, ByteBuffer b) throws IOException{
		for(int i = 0; i < 4; i++){
			int c = buf.read();
			int len = 4;
			b.put((byte) c);
			if(c==-1) break;
			for(int j = 1; j < len; j++) b.put((byte) buf.read());
			((Buffer) b).rewind();
			a.data[i] = b.getFloat();
			((Buffer) b).rewind();
		}
	}
	
	/**
	 * Tag, point count, then each point's own encoding from Point.save, which loadPoints reads
	 * back with Point.load.
	 */
	private void savePoints(FileOutputStream fo) throws IOException{
		if(points.isEmpty()) return;
		fo.write(ByteBuffer.allocate(4).putInt(POINTS).array());
		fo.write(ByteBuffer.allocate(4).putInt(points.size()).array());
		for(Point p : points){
			p.save(fo);
		}
	}
	
	/**
	 * Points are appended to the existing list, and a count of zero or less reads none.
	 */
	private void loadPoints(Attributes a, InputStream buf, ByteBuffer b) throws IOException{
		int c = buf.read();
		int len = 4;
		b.put((byte) c);
		if(c==-1) return;
		for(int i = 1; i < len; i++) b.put((byte) buf.read());
		((Buffer) b).rewind();
		int num = b.getInt();
		((Buffer) b).rewind();
		for(int j = 0; j < num; j++){
			Point p = new Point(0, 0);
			p.load(buf, b);
			a.points.add(p);
		}
	}
	
	/**
	 * Skipped only when all 16 values are zero; otherwise all 16 floats follow the tag, with no
	 * count.
	 */
	private void savePerception(FileOutputStream fo) throws IOException{
		if(perception[0]==0&&perception[1]==0&&perception[2]==0&&perception[3]==0
		&&perception[4]==0&&perception[5]==0&&perception[6]==0&&perception[7]==0
		&&perception[8]==0&&perception[9]==0&&perception[10]==0&&perception[11]==0
		&&perception[12]==0&&perception[13]==0&&perception[14]==0&&perception[15]==0) return;
		fo.write(ByteBuffer.allocate(4).putInt(PERCEPTION).array());
		for(int i = 0; i < 16; i++){
			fo.write(ByteBuffer.allocate(4).putFloat(perception[i]).array());
		}
	}
	
	private void loadPerception(Attributes a, InputStream buf, ByteBuffer b) throws IOException{
		for(int i = 0; i < 16; i++){
			int c = buf.read();
			int len = 4;
			b.put((byte) c);
			if(c==-1) break;
			for(int j = 1; j < len; j++) b.put((byte) buf.read());
			((Buffer) b).rewind();
			a.perception[i] = b.getFloat();
			((Buffer) b).rewind();
		}
	}
	
	/**
	 * Written only when a font is set, using the same length-prefixed layout as the image.
	 */
	private void saveFont(FileOutputStream fo) throws IOException{
		if(font==null) return;
		fo.write(ByteBuffer.allocate(4).putInt(TEXT_FONT).array());
		byte[] str = font.getBytes();
		fo.write(ByteBuffer.allocate(4).putInt(str.length).array());
		fo.write(str);
	}
	
	private void loadFont(Attributes a, InputStream buf, ByteBuffer b) throws IOException{
		int c = buf.read();
		int len = 4;
		b.put((byte) c);
		if(c==-1) return;
		for(int i = 1; i < len; i++) b.put((byte) buf.read());
		((Buffer) b).rewind();
		int num = b.getInt();
		((Buffer) b).rewind();
		if(num<=0) return;
		byte[] str = readBytes(buf, num);
		if(str==null) return;
		a.font = new String(str);
	}
	
	/**
	 * Reads exactly num bytes, or returns null if the stream ends first. The initial capacity is
	 * capped at 8192, so a large length read from the file does not reserve that much memory up
	 * front; the array still grows as bytes arrive.
	 */
	private static byte[] readBytes(InputStream buf, int num) throws IOException{
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(num, 8192));
		for(int i = 0; i < num; i++){
			int c = buf.read();
			if(c==-1) return null;
			out.write(c);
		}
		return out.toByteArray();
	}
	
	private void saveAlign(FileOutputStream fo) throws IOException{
		// The default of 1 is omitted.
		if(align==1) return;
		fo.write(ByteBuffer.allocate(4).putInt(TEXT_ALIGN).array());
		fo.write(ByteBuffer.allocate(4).putInt(align).array());
	}
	
	private void loadAlign(Attributes a, InputStream buf, ByteBuffer b) throws IOException{
		int c = buf.read();
		int len = 4;
		b.put((byte) c);
		if(c==-1) return;
		for(int i = 1; i < len; i++) b.put((byte) buf.read());
		((Buffer) b).rewind();
		a.align = b.getInt();
		((Buffer) b).rewind();
	}
	
	/**
	 * Unlike the other text settings, the size is written even at its default of 1.
	 */
	private void saveSize(FileOutputStream fo) throws IOException{
		fo.write(ByteBuffer.allocate(4).putInt(TEXT_SIZE).array());
		fo.write(ByteBuffer.allocate(4).putFloat(textSize).array());
	}
	
	private void loadSize(Attributes a, InputStream buf, ByteBuffer b) throws IOException{
		int c = buf.read();
		int len = 4;
		b.put((byte) c);
		if(c==-1) return;
		for(int i = 1; i < len; i++) b.put((byte) buf.read());
		((Buffer) b).rewind();
		a.textSize = b.getFloat();
		((Buffer) b).rewind();
	}
	
	/**
	 * The default 1 is omitted, and skewX below likewise omits its default 0.
	 */
	private void saveScaleX(FileOutputStream fo) throws IOException{
		if(scaleX==1) return;
		fo.write(ByteBuffer.allocate(4).putInt(TEXT_SCALEX).array());
		fo.write(ByteBuffer.allocate(4).putFloat(scaleX).array());
	}
	
	private void loadScaleX(Attributes a, InputStream buf, ByteBuffer b) throws IOException{
		int c = buf.read();
		int len = 4;
		b.put((byte) c);
		if(c==-1) return;
		for(int i = 1; i < len; i++) b.put((byte) buf.read());
		((Buffer) b).rewind();
		a.scaleX = b.getFloat();
		((Buffer) b).rewind();
	}
	
	private void saveSkewX(FileOutputStream fo) throws IOException{
		if(skewX==0) return;
		fo.write(ByteBuffer.allocate(4).putInt(TEXT_SKEWX).array());
		fo.write(ByteBuffer.allocate(4).putFloat(skewX).array());
	}
	
	private void loadSkewX(Attributes a, InputStream buf, ByteBuffer b) throws IOException{
		int c = buf.read();
		int len = 4;
		b.put((byte) c);
		if(c==-1) return;
		for(int i = 1; i < len; i++) b.put((byte) buf.read());
		((Buffer) b).rewind();
		a.skewX = b.getFloat();
		((Buffer) b).rewind();
	}
	
	private void saveLineSpacing(FileOutputStream fo) throws IOException{
		if(lineSpacing==1) return;
		fo.write(ByteBuffer.allocate(4).putInt(TEXT_LINE_SPACING).array());
		fo.write(ByteBuffer.allocate(4).putFloat(lineSpacing).array());
	}
	
	private void loadLineSpacing(Attributes a, InputStream buf, ByteBuffer b) throws IOException{
		int c = buf.read();
		int len = 4;
		b.put((byte) c);
		if(c==-1) return;
		for(int i = 1; i < len; i++) b.put((byte) buf.read());
		((Buffer) b).rewind();
		a.lineSpacing = b.getFloat();
		((Buffer) b).rewind();
	}
	
	/**
	 * The value is a 2-byte short, so loadBold reads only two bytes. false is never written, so
	 * the short written here is always 1.
	 */
	private void saveBold(FileOutputStream fo) throws IOException{
		if(!bold) return;
		fo.write(ByteBuffer.allocate(4).putInt(TEXT_BOLD).array());
		fo.write(ByteBuffer.allocate(2).putShort(bold?(short)1:(short)0).array());
	}
	
	/**
	 * Reads two bytes into the front of b and treats a value of 1 as true.
	 */
	private void loadBold(Attributes a, InputStream buf, ByteBuffer b) throws IOException{
		int c = buf.read();
		int len = 2;
		b.put((byte) c);
		if(c==-1) return;
		for(int i = 1; i < len; i++) b.put((byte) buf.read());
		((Buffer) b).rewind();
		a.bold = b.getShort()==1;
		((Buffer) b).rewind();
	}
	
	private void saveItalic(FileOutputStream fo) throws IOException{
		if(!italic) return;
		fo.write(ByteBuffer.allocate(4).putInt(TEXT_ITALICS).array());
		fo.write(ByteBuffer.allocate(2).putShort(italic?(short)1:(short)0).array());
	}
	
	private void loadItalic(Attributes a, InputStream buf, ByteBuffer b) throws IOException{
		int c = buf.read();
		int len = 2;
		b.put((byte) c);
		if(c==-1) return;
		for(int i = 1; i < len; i++) b.put((byte) buf.read());
		((Buffer) b).rewind();
		a.italic = b.getShort()==1;
		((Buffer) b).rewind();
	}
	
	/**
	 * Style is always written, even at its defaults, and loadStyle replaces style with a new
	 * instance read by Style.load.
	 */
	private void saveStyle(FileOutputStream fo) throws IOException{
		fo.write(ByteBuffer.allocate(4).putInt(STYLE).array());
		style.save(fo);
	}
	
	private void loadStyle(Attributes a, InputStream buf, ByteBuffer b) throws IOException{
		Style s = new Style();
		s.load(buf, b);
		a.style = s;
	}
	
	/**
	 * The -1 terminator, FF FF FF FF in the stream, is what ends the loop in load.
	 */
	private void saveReturn(FileOutputStream fo) throws IOException{
		fo.write(ByteBuffer.allocate(4).putInt(RETURN).array());
	}
	
	/**
	 * Turns the font name into a typeface through FontManager and pushes every text setting into
	 * style in one call, so it must run again after any of them change.
	 */
	public void applyTextAttributes(){
		style.setTextAttributes(
				FontManager.getTypeFace(font),
				textSize, align, scaleX, skewX, bold, italic);
	}
	
	/**
	 * 0 gives LEFT, 2 gives RIGHT, and 1 or any other value gives CENTER.
	 */
	public Paint.Align getAlign(){
		if(align==0) return Paint.Align.LEFT;
		if(align==2) return Paint.Align.RIGHT;
		if(align==1) return Paint.Align.CENTER;
		return Paint.Align.CENTER;
	}
	
	/**
	 * Writes the text record that the BufferedReader constructor reads: a header line, one line
	 * per non-default field, path, layer and style through their own save methods, and
	 * END-ATTRIBUTES. Numbers use Java's default string form, e.g. 3.0, which Float.parseFloat
	 * reads back. Unlike the binary writer, this one omits textSize at 1 and does not gate the
	 * text settings on the brush parameter.
	 */
	public void save(FileWriter fo, Brush b) throws IOException{
		fo.write("ATTRIBUTES: ");
		fo.write(System.getProperty("line.separator"));
		
		if(softness!=0){
			fo.write("ATTRIBUTE_SOFTNESS: "+softness);
			fo.write(System.getProperty("line.separator"));
		}
		if(!path.isEmpty()) path.save(fo);
		
		if(brush!=null){
			fo.write("ATTRIBUTE_BRUSH: "+brush.type);
			fo.write(System.getProperty("line.separator"));
		}
		
		// A non-null empty image gives 'ATTRIBUTE_IMAGE: ' with nothing after it, which the reader
		// ignores.
		if(image!=null){
			fo.write("ATTRIBUTE_IMAGE: "+image);
			fo.write(System.getProperty("line.separator"));
		}
		
		// Values are separated by spaces so the reader can split them back by position.
		if(hasData(data)){
			fo.write("ATTRIBUTE_DATA: ");
			for(int i = 0; i < data.length; i++){
				if(i>0) fo.write(" ");
				fo.write(""+data[i]);
			}
			fo.write(System.getProperty("line.separator"));
		}
		if(hasData(perception)){
			fo.write("ATTRIBUTE_PERCEPTION: ");
			for(int i = 0; i < perception.length; i++){
				if(i>0) fo.write(" ");
				fo.write(""+perception[i]);
			}
			fo.write(System.getProperty("line.separator"));
		}
		
		if(font!=null){
			fo.write("ATTRIBUTE_TEXT_FONT: "+font);
			fo.write(System.getProperty("line.separator"));
		}
		if(align!=1){
			fo.write("ATTRIBUTE_TEXT_ALIGN: "+align);
			fo.write(System.getProperty("line.separator"));
		}
		if(bold){
			fo.write("ATTRIBUTE_TEXT_BOLD: "+bold);
			fo.write(System.getProperty("line.separator"));
		}
		if(italic){
			fo.write("ATTRIBUTE_TEXT_ITALIC: "+italic);
			fo.write(System.getProperty("line.separator"));
		}
		if(textSize!=1){
			fo.write("ATTRIBUTE_TEXT_SIZE: "+textSize);
			fo.write(System.getProperty("line.separator"));
		}
		if(lineSpacing!=1){
			fo.write("ATTRIBUTE_LINE_SPACING: "+lineSpacing);
			fo.write(System.getProperty("line.separator"));
		}
		if(scaleX!=1){
			fo.write("ATTRIBUTE_SCALE_X: "+scaleX);
			fo.write(System.getProperty("line.separator"));
		}
		if(skewX!=0){
			fo.write("ATTRIBUTE_SKEW_X: "+skewX);
			fo.write(System.getProperty("line.separator"));
		}
		
		if(layer!=null) if(!layer.isEmpty()){
			layer.save(fo);
		}
		
		// Each variant writes the values that the constructor's matching ATTRIBUTE_SYMMETRY case
		// expects, in the same order. Any other non-zero type writes nothing.
		if(symmetry!=0){
			switch(symmetry){
			case 1:
			case 2:
			case 3:
				fo.write("ATTRIBUTE_SYMMETRY: "
						+symmetry+" "
						+px+" "
						+py+" "
						+symLine.x1+" "
						+symLine.y1+" "
						+symLine.x2+" "
						+symLine.y2);
				fo.write(System.getProperty("line.separator"));
				break;
			case 4:
				fo.write("ATTRIBUTE_SYMMETRY: "
						+symmetry+" "
						+px+" "
						+py+" "
						+rCount+" "
						+sweep);
				fo.write(System.getProperty("line.separator"));
				break;
			case 5:
				fo.write("ATTRIBUTE_SYMMETRY: "
						+symmetry+" "
						+px+" "
						+py+" "
						+planes+" "
						+angle);
				fo.write(System.getProperty("line.separator"));
				break;
			}
		}
		
		style.save(fo);
		
		fo.write("END-ATTRIBUTES");
		fo.write(System.getProperty("line.separator"));
	}
	
	/**
	 * True if any entry is non-zero; NaN counts as non-zero and -0.0 counts as zero.
	 */
	private boolean hasData(float[] data){
		for(int i = 0; i < data.length; i++){
			if(data[i]!=0){
				return true;
			}
		}
		return false;
	}

	/**
	 * Captures the static Symmetry settings, copying the line so later edits to Symmetry.symLine
	 * do not reach this instance, then maps them through Camera.getReverseMatrix().
	 */
	public void setSymmetry(){
		symmetry = Symmetry.type;
		rCount = Symmetry.rCount;
		planes = Symmetry.planes;
		sweep = Symmetry.sweep;
		angle = Symmetry.angle;
		px = Symmetry.px;
		py = Symmetry.py;
		symLine = Symmetry.symLine.copy();
		transformSymmetry(Camera.getReverseMatrix());
	}
	
	/**
	 * Maps the symmetry settings through m and reclassifies line mirrors by the angle of the
	 * mapped line. Mapped coordinates are truncated to whole numbers before they are stored.
	 */
	public void transformSymmetry(Matrix m){
		Debugger.print("type = "+symmetry);
		if(symmetry==0) return;
		if(symmetry == 4){
			float[] pt = new float[2];
			pt[0] = px;
			pt[1] = py;
			m.mapPoints(pt);
			// (int) truncates toward zero, so 100.7 becomes 100 and -0.5 becomes 0.
			px = (int) pt[0];
			py = (int) pt[1];
		}else if(symmetry == 5){
			float[] pt = new float[2];
			pt[0] = px;
			pt[1] = py;
			m.mapPoints(pt);
			px = (int) pt[0];
			py = (int) pt[1];
			// angle is kept in radians, so the camera rotation in degrees is converted before it
			// is added.
			angle += Math.toRadians(Camera.deg);
		}else if(symmetry == 1){
			// The horizontal mirror at py is rebuilt across the full screen width before mapping,
			// so for type 1 only py from the stored state matters.
			symLine = new Line(0, py, Camera.screen_w, py);
			float[] pt = new float[4];
			pt[0] = symLine.x1;
			pt[1] = symLine.y1;
			pt[2] = symLine.x2;
			pt[3] = symLine.y2;
			m.mapPoints(pt);
			Line l = new Line(pt[0], pt[1], pt[2], pt[3]);
			float angle = (float) Math.toDegrees(l.getAngle());
			// Angles are compared exactly. A mapped line at exactly 0 or 180 degrees stays
			// horizontal, one at 90 or 270 becomes vertical, and anything else, including a near
			// miss from rounding, becomes type 3. For example, a 90-degree rotation turns the type
			// 1 line vertical, so the type becomes 2 with px taken from its mapped x.
			if(angle == 0 || angle == 180){
				symmetry = 1;
				py = (int) l.y1;
			}else if(angle == 90 || angle == 270){
				symmetry = 2;
				px = (int) l.x1;
			}else{
				symmetry = 3;
				setAngleSymmetry(l);
			}
		}else if(symmetry == 2){
			// Type 2 rebuilds a full-height vertical line at px and is then reclassified the same
			// way as type 1.
			symLine = new Line(px, 0, px, Camera.screen_h);
			float[] pt = new float[4];
			pt[0] = symLine.x1;
			pt[1] = symLine.y1;
			pt[2] = symLine.x2;
			pt[3] = symLine.y2;
			m.mapPoints(pt);
			Line l = new Line(pt[0], pt[1], pt[2], pt[3]);
			float angle = (float) Math.toDegrees(l.getAngle());
			if(angle == 0 || angle == 180){
				symmetry = 1;
				py = (int) l.y1;
			}else if(angle == 90 || angle == 270){
				symmetry = 2;
				px = (int) l.x1;
			}else{
				symmetry = 3;
				setAngleSymmetry(l);
			}
		}else{
			// Type 3, and any other non-zero type, maps the stored symLine end points directly.
			float[] pt = new float[4];
			pt[0] = symLine.x1;
			pt[1] = symLine.y1;
			pt[2] = symLine.x2;
			pt[3] = symLine.y2;
			m.mapPoints(pt);
			Line l = new Line(pt[0], pt[1], pt[2], pt[3]);
			float angle = (float) Math.toDegrees(l.getAngle());
			if(angle == 0 || angle == 180){
				symmetry = 1;
				py = (int) l.y1;
			}else if(angle == 90 || angle == 270){
				symmetry = 2;
				px = (int) l.x1;
			}else{
				symmetry = 3;
				setAngleSymmetry(l);
			}
		}
	}
	
	/**
	 * Replaces symLine with sym, re-anchored to where it meets y = 0 and y = Camera.screen_h
	 * through Line's intercept helpers, with each coordinate truncated to an int. py is then
	 * overwritten from the re-initialised line.
	 */
	private void setAngleSymmetry(Line sym){
		symLine = sym;
		int x1 = (int) symLine.getXfromY(0);
		int y1 = (int) symLine.getYfromX(x1);
		
		int x2 = (int) symLine.getXfromY(Camera.screen_h);
		int y2 = (int) symLine.getYfromX(x2);
		
		symLine.init(x1, y1, x2, y2);
		py = (int) symLine.b;
	}
	
	/**
	 * Releases only the path, through PathTracer.reset; the other fields stay as they are.
	 */
	public void destroy(){
		path.reset();
	}

	/**
	 * Takes over a's group id and every symmetry setting, using a new Line so the two instances do
	 * not share one mirror line object.
	 */
	public void recycleSymmetry(Attributes a) {
		groupId = a.groupId;
		symmetry = a.symmetry;
		rCount = a.rCount;
		planes = a.planes;
		sweep = a.sweep;
		angle = a.angle;
		px = a.px;
		py = a.py;
		symLine = new Line(a.symLine.x1, a.symLine.y1, a.symLine.x2, a.symLine.y2);
	}
	
}
