/*
 * Holds the drawing attributes of one sketch element: brush, path, points, pressures, style, text
 * settings, layer, image reference and a symmetry setup. It moves them to and from two storage
 * formats. The binary pair save(FileOutputStream) and load(InputStream, ByteBuffer) writes tagged
 * big-endian records, and load routes each tag to the private loader that matches its saver,
 * stopping at a RETURN tag. The text pair save(FileWriter) and the BufferedReader constructor use
 * "ATTRIBUTE_…: value" lines closed by END-ATTRIBUTES. Fields still at their defaults are mostly
 * left out on save, so a reload keeps the defaults. copy, recycleSymmetry, setSymmetry and
 * transformSymmetry copy or remap the state, and setSymmetry reads the global Symmetry and Camera
 * state.
 */
package com.dalvetec.infinitestudio.sketchbook;

import android.graphics.Matrix;
import android.graphics.Paint;

import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.PathTracer;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.image.ImageManager;
import com.dalvetec.infinitestudio.sketchbook.brushes.Brush;
import com.dalvetec.infinitestudio.sketchbook.brushes.BrushManager;
import com.dalvetec.infinitestudio.utils.Debugger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class Attributes {

    /**
     * These values are the binary record tags, written as 4-byte big-endian ints by saveX and
     * matched in load's switch. Changing a value stops files written with the old value from
     * loading into the right field.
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
    private static final int TEXT_FONT = 20;
    private static final int TEXT_ALIGN = 21;
    private static final int TEXT_SIZE = 22;
    private static final int TEXT_SCALEX = 23;
    private static final int TEXT_SKEWX = 24;
    private static final int TEXT_BOLD = 25;
    private static final int TEXT_ITALICS = 26;
    private static final int TEXT_LINE_SPACING = 27;

    /**
     * Zero is the default, and saveSoftness writes nothing at zero, so a missing record reloads as
     * zero.
     */
    public int softness = 0;
    public Style style = new Style();
    /**
     * Four floats that transform() maps as two (x, y) pairs: data[0..1] and data[2..3].
     */
    public float[] data = new float[4];
    /**
     * Sixteen floats that are copied, saved and loaded as a block, and written only when at least
     * one is non-zero.
     */
    public float[] perception = new float[16];
    public PathTracer path = new PathTracer();
    public String image;
    public Brush brush;
    public List<Float> pressures = new LinkedList<Float>();
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The default Layer(0) is replaced wholesale by a layer loaded from either format.
     */
    public Layer layer = new Layer(0);
    public List<Point> points = new LinkedList<Point>();
    public String font = null;
    /**
     * Read by getAlign as 0 = LEFT, 2 = RIGHT and 1 or any other value = CENTER. Because 1 is the
     * default, only other values are saved.
     */
    public int align = 1;
    public boolean bold = false, italic = false;
    public float textSize = 1;
    public float lineSpacing = 1;
    public float scaleX = 1, skewX = 0;

    /**
     * Copied by copy and recycleSymmetry, but written by neither save method.
     */
    public int groupId = -1;

    //symmetry attribute
    public SymmetryAttributes symmetryAttributes = new SymmetryAttributes();

    //symmetry override
    public int symmetry = 0;
    /**
     * The symmetry value selects which of these fields apply: 0 means none, 1 to 3 use symLine, 4
     * uses rCount and sweep, and 5 uses planes and angle. px and py serve as the centre for types
     * 1, 2, 4 and 5.
     */
    public int rCount = 5, planes = 4;
    public float sweep = 1f, px, py, angle;
    public Line symLine = new Line(0, 0, 0, 0);

    public Attributes() {
    }

    /**
     * Parses the text format, one line per field, until an END-ATTRIBUTES line or end of stream. A
     * key seen twice keeps its last value, and unrecognised lines are skipped. For LAYER, PATH and
     * STYLE lines the reader is handed on so that Layer, PathTracer and Style consume their own
     * following lines. Parse errors are swallowed, so a bad value leaves the field at whatever it
     * held before. The loop ends only through the break.
     */
    public Attributes(String nextLine, BufferedReader br) throws IOException {
        String[] parts;
        boolean finished = false;

        while (!finished) {
            String line = br.readLine();
            // A null line means the reader hit end of stream before the END-ATTRIBUTES marker.
            if (line == null || line.startsWith("END-ATTRIBUTES")) break;

            if (line.startsWith("ATTRIBUTE_DATA: ")) {
                // Splitting on the key leaves the value text in parts[1]. A key with nothing after
                // it gives one part and is ignored.
                parts = line.split("ATTRIBUTE_DATA: ");
                if (parts.length > 1) {
                    String s = parts[1].trim();
                    parts = s.split(" ");
                    // At least four space-separated numbers are needed, and extra tokens are
                    // ignored. save writes them joined by single spaces, which is what split(" ")
                    // expects.
                    if (parts.length > 3) {
                        String d1 = parts[0].trim();
                        String d2 = parts[1].trim();
                        String d3 = parts[2].trim();
                        String d4 = parts[3].trim();

                        // If one number fails to parse, the elements before it keep their new
                        // values and the rest keep their old ones.
                        try {
                            data[0] = Float.parseFloat(d1);
                            data[1] = Float.parseFloat(d2);
                            data[2] = Float.parseFloat(d3);
                            data[3] = Float.parseFloat(d4);
                            Debugger.print("Attributes Data = " + data[0] + " " + data[1] + " " + data[2] + " " + data[3]);
                        } catch (Exception e) {
                        }
                    }
                }
            } else if (line.startsWith("ATTRIBUTE_BRUSH: ")) {
                parts = line.split("ATTRIBUTE_BRUSH: ");
                if (parts.length > 1) {
                    String s = parts[1].trim();
                    try {
                        int type = Integer.parseInt(s);
                        brush = BrushManager.getBrush(type);
                    } catch (Exception e) {
                    }
                }
            } else if (line.startsWith("ATTRIBUTE_PERCEPTION: ")) {
                parts = line.split("ATTRIBUTE_PERCEPTION: ");
                if (parts.length > 1) {
                    String s = parts[1].trim();
                    parts = s.split(" ");
                    // All sixteen values must be present, or the whole line is ignored.
                    if (parts.length > 15) {
                        String d1 = parts[0].trim();
                        String d2 = parts[1].trim();
                        String d3 = parts[2].trim();
                        String d4 = parts[3].trim();
                        String d5 = parts[4].trim();
                        String d6 = parts[5].trim();
                        String d7 = parts[6].trim();
                        String d8 = parts[7].trim();
                        String d9 = parts[8].trim();
                        String d10 = parts[9].trim();
                        String d11 = parts[10].trim();
                        String d12 = parts[11].trim();
                        String d13 = parts[12].trim();
                        String d14 = parts[13].trim();
                        String d15 = parts[14].trim();
                        String d16 = parts[15].trim();

                        try {
                            perception[0] = Float.parseFloat(d1);
                            perception[1] = Float.parseFloat(d2);
                            perception[2] = Float.parseFloat(d3);
                            perception[3] = Float.parseFloat(d4);
                            perception[4] = Float.parseFloat(d5);
                            perception[5] = Float.parseFloat(d6);
                            perception[6] = Float.parseFloat(d7);
                            perception[7] = Float.parseFloat(d8);
                            perception[8] = Float.parseFloat(d9);
                            perception[9] = Float.parseFloat(d10);
                            perception[10] = Float.parseFloat(d11);
                            perception[11] = Float.parseFloat(d12);
                            perception[12] = Float.parseFloat(d13);
                            perception[13] = Float.parseFloat(d14);
                            perception[14] = Float.parseFloat(d15);
                            perception[15] = Float.parseFloat(d16);
                        } catch (Exception e) {
                        }
                    }
                }
            } else if (line.startsWith("ATTRIBUTE_SOFTNESS: ")) {
                parts = line.split("ATTRIBUTE_SOFTNESS: ");
                if (parts.length > 1) {
                    String s = parts[1].trim();
                    try {
                        softness = Integer.parseInt(s);
                    } catch (Exception e) {
                    }
                }
            } else if (line.startsWith("ATTRIBUTE_IMAGE: ")) {
                parts = line.split("ATTRIBUTE_IMAGE: ");
                if (parts.length > 1) {
                    image = parts[1].trim();
                    // Besides the field, this sets the static ImageManager.imageUri, so loading
                    // changes shared state.
                    ImageManager.imageUri = image;
                    Debugger.print("image = " + image);
                }
            } else if (line.startsWith("ATTRIBUTE_TEXT_SIZE: ")) {
                parts = line.split("ATTRIBUTE_TEXT_SIZE: ");
                if (parts.length > 1) {
                    String string = parts[1].trim();
                    try {
                        textSize = Float.parseFloat(string);
                    } catch (Exception e) {
                    }
                }
            } else if (line.startsWith("ATTRIBUTE_TEXT_FONT: ")) {
                parts = line.split("ATTRIBUTE_TEXT_FONT: ");
                if (parts.length > 1) {
                    font = parts[1].trim();
                }
            } else if (line.startsWith("ATTRIBUTE_TEXT_ALIGN: ")) {
                parts = line.split("ATTRIBUTE_TEXT_ALIGN: ");
                if (parts.length > 1) {
                    String string = parts[1].trim();
                    try {
                        align = Integer.parseInt(string);
                    } catch (Exception e) {
                    }
                }
            } else if (line.startsWith("ATTRIBUTE_TEXT_BOLD: ")) {
                parts = line.split("ATTRIBUTE_TEXT_BOLD: ");
                if (parts.length > 1) {
                    String string = parts[1].trim();
                    try {
                        // parseBoolean returns true only for "true" in any letter case, and false
                        // for anything else. It never throws.
                        bold = Boolean.parseBoolean(string);
                    } catch (Exception e) {
                    }
                }
            } else if (line.startsWith("ATTRIBUTE_TEXT_ITALIC: ")) {
                parts = line.split("ATTRIBUTE_TEXT_ITALIC: ");
                if (parts.length > 1) {
                    String string = parts[1].trim();
                    try {
                        italic = Boolean.parseBoolean(string);
                    } catch (Exception e) {
                    }
                }
            } else if (line.startsWith("ATTRIBUTE_LINE_SPACING: ")) {
                parts = line.split("ATTRIBUTE_LINE_SPACING: ");
                if (parts.length > 1) {
                    String string = parts[1].trim();
                    try {
                        lineSpacing = Float.parseFloat(string);
                    } catch (Exception e) {
                    }
                }
            } else if (line.startsWith("ATTRIBUTE_SKEW_X: ")) {
                parts = line.split("ATTRIBUTE_SKEW_X: ");
                if (parts.length > 1) {
                    String string = parts[1].trim();
                    try {
                        skewX = Float.parseFloat(string);
                    } catch (Exception e) {
                    }
                }
            } else if (line.startsWith("ATTRIBUTE_SCALE_X: ")) {
                parts = line.split("ATTRIBUTE_SCALE_X: ");
                if (parts.length > 1) {
                    String string = parts[1].trim();
                    try {
                        scaleX = Float.parseFloat(string);
                    } catch (Exception e) {
                    }
                }
            } else if (line.startsWith("LAYER: ")) {
                // The local layer is filled from the reader before it replaces the field.
                Layer layer = new Layer(0);
                layer.load(line, br);
                this.layer = layer;
            } else if (line.startsWith("ATTRIBUTE_SYMMETRY: ")) {
                parts = line.split("ATTRIBUTE_SYMMETRY: ");
                if (parts.length > 1) {
                    String s = parts[1].trim();
                    parts = s.split(" ");
                    // Format is a type followed by its numbers. A type that fails to parse stays
                    // 0, matches no case, and the line is ignored.
                    if (parts.length > 1) {
                        String t = parts[0].trim();
                        int type = 0;
                        try {
                            type = Integer.parseInt(t);
                        } catch (Exception e) {
                        }

                        switch (type) {
                            case 1:
                            case 2:
                            case 3:
                                // Types 1 to 3 need seven tokens: type, px, py, x1, y1, x2 and y2,
                                // as written by save. For example, "3 10.0 20.0 0.0 0.0 100.0
                                // 50.0" gives px=10, py=20 and a line from (0,0) to (100,50).
                                // symmetry is set before the numbers parse, so a bad number leaves
                                // it set with earlier values kept.
                                if (parts.length > 6) {
                                    symmetry = type;
                                    String spx = parts[1].trim();
                                    String spy = parts[2].trim();
                                    String sx1 = parts[3].trim();
                                    String sy1 = parts[4].trim();
                                    String sx2 = parts[5].trim();
                                    String sy2 = parts[6].trim();

                                    try {
                                        px = Float.parseFloat(spx);
                                        py = Float.parseFloat(spy);
                                        float x1 = Float.parseFloat(sx1);
                                        float y1 = Float.parseFloat(sy1);
                                        float x2 = Float.parseFloat(sx2);
                                        float y2 = Float.parseFloat(sy2);
                                        symLine = new Line(x1, y1, x2, y2);
                                    } catch (Exception e) {
                                    }
                                }
                                break;
                            case 4:
                                // Type 4 needs five tokens: type, px, py, rCount and sweep. rCount
                                // goes through Integer.parseInt, so a value written as "5.0" would
                                // fail at that point.
                                if (parts.length > 4) {
                                    symmetry = type;
                                    String spx = parts[1].trim();
                                    String spy = parts[2].trim();
                                    String src = parts[3].trim();
                                    String swp = parts[4].trim();

                                    try {
                                        px = Float.parseFloat(spx);
                                        py = Float.parseFloat(spy);
                                        rCount = Integer.parseInt(src);
                                        sweep = Float.parseFloat(swp);
                                    } catch (Exception e) {
                                    }
                                }
                                break;
                            case 5:
                                // Type 5 has the same layout as type 4, but the last two tokens
                                // fill planes and angle.
                                if (parts.length > 4) {
                                    symmetry = type;
                                    String spx = parts[1].trim();
                                    String spy = parts[2].trim();
                                    String src = parts[3].trim();
                                    String swp = parts[4].trim();

                                    try {
                                        px = Float.parseFloat(spx);
                                        py = Float.parseFloat(spy);
                                        planes = Integer.parseInt(src);
                                        angle = Float.parseFloat(swp);
                                    } catch (Exception e) {
                                    }
                                }
                                break;
                        }
                    }
                }
            } else if (line.startsWith("PATH")) {
                PathTracer path = new PathTracer(line, br);
                this.path = path;
            } else if (line.startsWith("STYLE")) {
                Style style = new Style(line, br);
                this.style = style;
            }
        }
    }

    public void reset() {
    }

    /**
     * Builds an independent copy. Pressures and points go into new lists, and each point becomes a
     * new Point. Arrays are copied element by element, and style, path, paint and layer are copied
     * into the new object's own instances through their set methods. The brush is the one
     * reference shared with the original.
     */
    public Attributes copy() {
        Attributes a = new Attributes();

        a.softness = softness;
        List<Float> f = new LinkedList<Float>();
        for (Float it : pressures) {
            f.add(it);
        }
        a.style.set(style);
        a.pressures = f;
        if (brush != null) {
            a.brush = brush;
        }
        a.image = image;
        a.points.clear();
        for (Point p : points) {
            a.points.add(new Point(p.x, p.y));
        }
        for (int i = 0; i < data.length; i++) {
            a.data[i] = data[i];
        }
        for (int i = 0; i < perception.length; i++) {
            a.perception[i] = perception[i];
        }
        a.path.set(path);
        a.paint.set(paint);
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
        a.symLine = new Line(symLine.x1,symLine.y1,symLine.x2,symLine.y2);

        return a;
    }

    /**
     * Moves the element in place. Each point applies the matrix to itself, and mapPoints maps data
     * as two pairs. For example, translating by (10, 5) turns data {1, 2, 3, 4} into {11, 7, 13,
     * 9}. Path, symmetry and other fields are left alone.
     */
    public void transform(Matrix matrix) {
        for (Point p : points) {
            p.transform(matrix);
        }
        matrix.mapPoints(data);
    }

    /**
     * Reads binary records until a RETURN tag or end of stream. b must have room for four bytes
     * starting at position 0. A record is a 4-byte big-endian tag followed by a payload that the
     * matching loader reads using b. For example, bytes 00 00 00 06 00 00 00 03 give tag 6 (BRUSH)
     * and brush type 3. A tag with no case reads no payload, so the next four bytes are taken as
     * the next tag.
     */
    public void load(InputStream buf, ByteBuffer b) throws IOException {
        int read = buf.read();
        // The first byte is read outside the loop so that an empty stream (-1) skips the loop
        // entirely.
        b.put((byte) read);

        // each record starts with a 4-byte tag; RETURN ends the attribute block
        rootLoop:
        while (read != -1) {
            for (int i = 1; i < 4; i++) {
                b.put((byte) buf.read());
            }
            // Rewinding before getInt reads the tag from the start of b. Rewinding after it lets
            // the loader's puts overwrite b from position 0.
            b.rewind();
            int tag = b.getInt();
            b.rewind();
            Debugger.print("Tag = " + tag);

            switch (tag) {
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
                case IMAGE:
                    loadImage(this, buf, b);
                    break;
                case LAYER:
                    loadLayer(this, buf, b);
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
                case RETURN:
                    break rootLoop;
            }

            // Each record gets a fresh 4-byte buffer, so whatever position a loader left b at
            // cannot shift the next tag.
            b = ByteBuffer.allocate(4);
            read = buf.read();
            b.put((byte) read);
        }
    }

    /**
     * Writes every field as a tagged binary record, then the RETURN terminator that load stops on.
     * Record order does not matter to load because it dispatches on tags, but RETURN must come
     * last. Most records are skipped at default values, while size and style are always written.
     */
    public void save(FileOutputStream fo, Brush selectedBrush) throws IOException {
        saveSoftness(fo);
        savePath(fo);
        saveBrush(fo);
        saveLayer(fo);
        saveImage(fo);
        saveData(fo);
        savePoints(fo);
        savePressures(fo);
        savePerception(fo);
        saveFont(fo);
        saveAlign(fo);
        saveSize(fo);
        saveScaleX(fo);
        saveSkewX(fo);
        saveBold(fo);
        saveItalic(fo);
        saveLineSpacing(fo);
        saveStyle(fo);
        saveReturn(fo);
    }

    private void saveSoftness(FileOutputStream fo) throws IOException {

        if (softness != 0) {
            // Record layout is the 4-byte tag followed by the value as a 4-byte int, 8 bytes in
            // all.
            byte[] buffer = ByteBuffer.allocate(4).putInt(SOFTNESS).array();
            fo.write(buffer);
            buffer = ByteBuffer.allocate(4).putInt(softness).array();
            fo.write(buffer);
        }
    }

    /**
     * Reads the 4-byte int that follows the SOFTNESS tag. At end of stream the field is left
     * unchanged.
     */
    private void loadSoftness(Attributes a, InputStream buf, ByteBuffer b) throws IOException {
        int read = buf.read();
        b.put((byte) read);

        if (read != -1) {
            for (int i = 1; i < 4; i++) {
                b.put((byte) buf.read());
            }
            b.rewind();
            int s = b.getInt();
            a.softness = s;
            b.rewind();
        }
    }

    /**
     * Layout is the tag, the entry count, then one 4-byte float per entry. Two pressures 0.5 and
     * 1.0 take 4 + 4 + 8 = 16 bytes.
     */
    private void savePressures(FileOutputStream fo) throws IOException {

        if (!pressures.isEmpty()) {
            byte[] buffer = ByteBuffer.allocate(4).putInt(PRESSURES).array();
            fo.write(buffer);
            buffer = ByteBuffer.allocate(4).putInt(pressures.size()).array();
            fo.write(buffer);

            for (Float f : pressures) {
                buffer = ByteBuffer.allocate(4).putFloat(f).array();
                fo.write(buffer);
            }
        }
    }

    /**
     * Reads the count, then that many floats, appending them to the existing list rather than
     * replacing it. End of stream partway through keeps the floats read so far.
     */
    private void loadPressures(Attributes a, InputStream buf, ByteBuffer b) throws IOException {
        int read = buf.read();
        b.put((byte) read);

        if (read != -1) {
            for (int i = 1; i < 4; i++) {
                b.put((byte) buf.read());
            }
            b.rewind();
            int count = b.getInt();
            b.rewind();

            for (int i = 0; i < count; i++) {
                // A separate buffer holds each float so that b, already drained of the count, is
                // not reused here.
                ByteBuffer b2 = ByteBuffer.allocate(4);
                read = buf.read();
                b2.put((byte) read);

                if (read != -1) {
                    for (int j = 1; j < 4; j++) {
                        b2.put((byte) buf.read());
                    }
                    b2.rewind();
                    Float f = b2.getFloat();
                    a.pressures.add(f);
                    b2.rewind();
                } else {
                    break;
                }
            }
        }
    }

    private void savePath(FileOutputStream fo) throws IOException {

        // After its tag, the path serializes itself, and loadPath reads it back with
        // PathTracer.load.
        if (!path.isEmpty()) {
            byte[] buffer = ByteBuffer.allocate(4).putInt(PATH).array();
            fo.write(buffer);
            path.save(fo);
        }
    }

    /**
     * Replaces the path with a fresh PathTracer that reads its own payload through the shared
     * buffer b.
     */
    private void loadPath(Attributes a, InputStream buf, ByteBuffer b) throws IOException {
        PathTracer p = new PathTracer();
        p.load(buf, b);
        a.path = p;
    }

    private void saveBrush(FileOutputStream fo) throws IOException {

        if (brush != null) {
            byte[] buffer = ByteBuffer.allocate(4).putInt(BRUSH).array();
            fo.write(buffer);
            // Only the brush type number is stored. loadBrush turns it back into a brush through
            // BrushManager.getBrush.
            buffer = ByteBuffer.allocate(4).putInt(brush.type).array();
            fo.write(buffer);
        }
    }

    private void loadBrush(Attributes a, InputStream buf, ByteBuffer b) throws IOException {
        int read = buf.read();
        b.put((byte) read);

        if (read != -1) {
            for (int i = 1; i < 4; i++) {
                b.put((byte) buf.read());
            }
            b.rewind();
            int t = b.getInt();
            a.brush = BrushManager.getBrush(t);
            b.rewind();
        }
    }

    private void saveLayer(FileOutputStream fo) throws IOException {
        // An empty layer writes nothing, so a reload keeps the default Layer(0).
        if (!layer.isEmpty()) {
            byte[] buffer = ByteBuffer.allocate(4).putInt(LAYER).array();
            fo.write(buffer);
            layer.save(fo);
        }
    }

    private void loadLayer(Attributes a, InputStream buf, ByteBuffer b) throws IOException {
        Layer l = new Layer(0);
        l.load(buf, 0, b);
        a.layer = l;
    }

    /**
     * Both null and empty strings are skipped. Layout is the tag, the byte length, then the bytes
     * in the platform default charset. For example, "photo" gives length 5 followed by five bytes.
     */
    private void saveImage(FileOutputStream fo) throws IOException {

        if (image != null) {
            if (image.compareTo("") != 0) {
                byte[] buffer = ByteBuffer.allocate(4).putInt(IMAGE).array();
                fo.write(buffer);
                byte[] m = image.getBytes();
                buffer = ByteBuffer.allocate(4).putInt(m.length).array();
                fo.write(buffer);
                fo.write(m);
            }
        }
    }

    /**
     * The length is a byte count, not a character count. A length of zero or below leaves image
     * untouched. A truncated stream yields a shorter string from whatever bytes did arrive.
     */
    private void loadImage(Attributes a, InputStream buf, ByteBuffer b) throws IOException {
        int read = buf.read();
        b.put((byte) read);

        if (read != -1) {
            for (int i = 1; i < 4; i++) {
                b.put((byte) buf.read());
            }
            b.rewind();
            int count = b.getInt();
            b.rewind();
            if (count > 0) {
                byte[] bytes = readBytes(buf, count);

                if (bytes.length > 0) {
                    a.image = new String(bytes);
                    // As in the text constructor, loading also sets the static
                    // ImageManager.imageUri.
                    ImageManager.imageUri = a.image;
                    Debugger.print("image = " + a.image);
                }
            }
        }
    }

    /**
     * Reads up to count bytes in chunks of at most 4096, since one read call may return fewer
     * bytes than asked. For count = 10000, the requests are 4096, 4096 and 1808 when each read
     * fills its request. End of stream stops the loop and returns the shorter array read so far.
     */
    private static byte[] readBytes(InputStream buf, int count) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int remaining = count;
        while (remaining > 0) {
            int n = buf.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n == -1) break;
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    private void saveData(FileOutputStream fo) throws IOException {

        // An all-zero data array is not written, which matches its initial state.
        if (data[0] != 0 || data[1] != 0 || data[2] != 0 || data[3] != 0) {
            byte[] buffer = ByteBuffer.allocate(4).putInt(DATA).array();
            fo.write(buffer);

            for (int i = 0; i < 4; i++) {
                buffer = ByteBuffer.allocate(4).putFloat(data[i]).array();
                fo.write(buffer);
            }
        }
    }

    /**
     * Reads four floats through b, rewinding b around each one. End of stream stops early and
     * leaves the remaining elements unchanged.
     */
    private void loadData(Attributes a, InputStream buf, ByteBuffer b) throws IOException {
        for (int i = 0; i < 4; i++) {
            int read = buf.read();
            b.put((byte) read);

            if (read != -1) {
                for (int j = 1; j < 4; j++) {
                    b.put((byte) buf.read());
                }
                b.rewind();
                a.data[i] = b.getFloat();
                b.rewind();
            } else {
                break;
            }
        }
    }

    private void savePoints(FileOutputStream fo) throws IOException {

        // Layout is the tag, the point count, then each point in its own format from Point.save.
        if (!points.isEmpty()) {
            byte[] buffer = ByteBuffer.allocate(4).putInt(POINTS).array();
            fo.write(buffer);
            buffer = ByteBuffer.allocate(4).putInt(points.size()).array();
            fo.write(buffer);

            for (Point p : points) {
                p.save(fo);
            }
        }
    }

    /**
     * Loads count points and appends them after any points already in the list.
     */
    private void loadPoints(Attributes a, InputStream buf, ByteBuffer b) throws IOException {
        int read = buf.read();
        b.put((byte) read);

        if (read != -1) {
            for (int i = 1; i < 4; i++) {
                b.put((byte) buf.read());
            }
            b.rewind();
            int count = b.getInt();
            b.rewind();

            for (int i = 0; i < count; i++) {
                Point p = new Point(0, 0);
                p.load(buf, b);
                a.points.add(p);
            }
        }
    }

    private void savePerception(FileOutputStream fo) throws IOException {

        // Written only if some value is non-zero. The record is the tag plus sixteen floats, 68
        // bytes.
        if (perception[0] != 0 || perception[1] != 0 || perception[2] != 0 || perception[3] != 0
                || perception[4] != 0 || perception[5] != 0 || perception[6] != 0 || perception[7] != 0
                || perception[8] != 0 || perception[9] != 0 || perception[10] != 0 || perception[11] != 0
                || perception[12] != 0 || perception[13] != 0 || perception[14] != 0 || perception[15] != 0) {
            byte[] buffer = ByteBuffer.allocate(4).putInt(PERCEPTION).array();
            fo.write(buffer);

            for (int i = 0; i < 16; i++) {
                buffer = ByteBuffer.allocate(4).putFloat(perception[i]).array();
                fo.write(buffer);
            }
        }
    }

    /**
     * Mirrors loadData for sixteen floats, stopping at end of stream.
     */
    private void loadPerception(Attributes a, InputStream buf, ByteBuffer b) throws IOException {

        for (int i = 0; i < 16; i++) {
            int read = buf.read();
            b.put((byte) read);

            if (read != -1) {
                for (int j = 1; j < 4; j++) {
                    b.put((byte) buf.read());
                }
                b.rewind();
                a.perception[i] = b.getFloat();
                b.rewind();
            } else {
                break;
            }
        }
    }

    private void saveFont(FileOutputStream fo) throws IOException {

        // Unlike the image, an empty font is still written, with length 0. loadFont skips a zero
        // length, so an empty font reloads as null.
        if (font != null) {
            byte[] buffer = ByteBuffer.allocate(4).putInt(TEXT_FONT).array();
            fo.write(buffer);
            byte[] m = font.getBytes();
            buffer = ByteBuffer.allocate(4).putInt(m.length).array();
            fo.write(buffer);
            fo.write(m);
        }
    }

    private void loadFont(Attributes a, InputStream buf, ByteBuffer b) throws IOException {
        int read = buf.read();
        b.put((byte) read);

        if (read != -1) {
            for (int i = 1; i < 4; i++) {
                b.put((byte) buf.read());
            }
            b.rewind();
            int count = b.getInt();
            b.rewind();
            if (count > 0) {
                byte[] bytes = readBytes(buf, count);

                if (bytes.length > 0) {
                    a.font = new String(bytes);
                }
            }
        }
    }

    private void saveAlign(FileOutputStream fo) throws IOException {

        // Skipped at 1, the CENTER default.
        if (align != 1) {
            byte[] buffer = ByteBuffer.allocate(4).putInt(TEXT_ALIGN).array();
            fo.write(buffer);
            buffer = ByteBuffer.allocate(4).putInt(align).array();
            fo.write(buffer);
        }
    }

    private void loadAlign(Attributes a, InputStream buf, ByteBuffer b) throws IOException {
        int read = buf.read();
        b.put((byte) read);

        if (read != -1) {
            for (int i = 1; i < 4; i++) {
                b.put((byte) buf.read());
            }
            b.rewind();
            a.align = b.getInt();
            b.rewind();
        }
    }

    private void saveSize(FileOutputStream fo) throws IOException {

        // Always written, even at its default of 1, whereas the text format omits a size of 1.
        byte[] buffer = ByteBuffer.allocate(4).putInt(TEXT_SIZE).array();
        fo.write(buffer);
        buffer = ByteBuffer.allocate(4).putFloat(textSize).array();
        fo.write(buffer);
    }

    private void loadSize(Attributes a, InputStream buf, ByteBuffer b) throws IOException {
        int read = buf.read();
        b.put((byte) read);

        if (read != -1) {
            for (int i = 1; i < 4; i++) {
                b.put((byte) buf.read());
            }
            b.rewind();
            a.textSize = b.getFloat();
            b.rewind();
        }
    }

    private void saveScaleX(FileOutputStream fo) throws IOException {

        // Each of the scale, skew and line-spacing savers writes its float only when it differs
        // from its default (1, 0 and 1).
        if (scaleX != 1) {
            byte[] buffer = ByteBuffer.allocate(4).putInt(TEXT_SCALEX).array();
            fo.write(buffer);
            buffer = ByteBuffer.allocate(4).putFloat(scaleX).array();
            fo.write(buffer);
        }
    }

    private void loadScaleX(Attributes a, InputStream buf, ByteBuffer b) throws IOException {
        int read = buf.read();
        b.put((byte) read);

        if (read != -1) {
            for (int i = 1; i < 4; i++) {
                b.put((byte) buf.read());
            }
            b.rewind();
            a.scaleX = b.getFloat();
            b.rewind();
        }
    }

    private void saveSkewX(FileOutputStream fo) throws IOException {

        if (skewX != 0) {
            byte[] buffer = ByteBuffer.allocate(4).putInt(TEXT_SKEWX).array();
            fo.write(buffer);
            buffer = ByteBuffer.allocate(4).putFloat(skewX).array();
            fo.write(buffer);
        }
    }

    private void loadSkewX(Attributes a, InputStream buf, ByteBuffer b) throws IOException {
        int read = buf.read();
        b.put((byte) read);

        if (read != -1) {
            for (int i = 1; i < 4; i++) {
                b.put((byte) buf.read());
            }
            b.rewind();
            a.skewX = b.getFloat();
            b.rewind();
        }
    }

    private void saveLineSpacing(FileOutputStream fo) throws IOException {

        if (lineSpacing != 1) {
            byte[] buffer = ByteBuffer.allocate(4).putInt(TEXT_LINE_SPACING).array();
            fo.write(buffer);
            buffer = ByteBuffer.allocate(4).putFloat(lineSpacing).array();
            fo.write(buffer);
        }
    }

    private void loadLineSpacing(Attributes a, InputStream buf, ByteBuffer b) throws IOException {
        int read = buf.read();
        b.put((byte) read);

        if (read != -1) {
            for (int i = 1; i < 4; i++) {
                b.put((byte) buf.read());
            }
            b.rewind();
            a.lineSpacing = b.getFloat();
            b.rewind();
        }
    }

    private void saveBold(FileOutputStream fo) throws IOException {

        if (bold) {
            byte[] buffer = ByteBuffer.allocate(4).putInt(TEXT_BOLD).array();
            fo.write(buffer);
            // This payload is a 2-byte short, not the usual 4 bytes, and loadBold reads exactly
            // two bytes to match. It is written only when true, so the value is always 1.
            buffer = ByteBuffer.allocate(2).putShort(bold ? (short) 1 : (short) 0).array();
            fo.write(buffer);
        }
    }

    /**
     * Only the first two bytes of b are filled and read as a short. A value of 1 means true, and
     * any other value means false.
     */
    private void loadBold(Attributes a, InputStream buf, ByteBuffer b) throws IOException {
        int read = buf.read();
        b.put((byte) read);

        if (read != -1) {
            for (int i = 1; i < 2; i++) {
                b.put((byte) buf.read());
            }
            b.rewind();
            short value = b.getShort();
            a.bold = (value == 1);
            b.rewind();
        }
    }

    private void saveItalic(FileOutputStream fo) throws IOException {

        if (italic) {
            byte[] buffer = ByteBuffer.allocate(4).putInt(TEXT_ITALICS).array();
            fo.write(buffer);
            buffer = ByteBuffer.allocate(2).putShort(italic ? (short) 1 : (short) 0).array();
            fo.write(buffer);
        }
    }

    /**
     * Same 2-byte layout as loadBold.
     */
    private void loadItalic(Attributes a, InputStream buf, ByteBuffer b) throws IOException {

        int read = buf.read();
        b.put((byte) read);

        if (read != -1) {
            for (int i = 1; i < 2; i++) {
                b.put((byte) buf.read());
            }
            b.rewind();
            short value = b.getShort();
            a.italic = (value == 1);
            b.rewind();
        }
    }

    private void saveStyle(FileOutputStream fo) throws IOException {
        // Style is always written, with Style.save supplying the payload after the tag.
        byte[] buffer = ByteBuffer.allocate(4).putInt(STYLE).array();
        fo.write(buffer);
        style.save(fo);
    }

    private void loadStyle(Attributes a, InputStream buf, ByteBuffer b) throws IOException {
        Style s = new Style();
        s.load(buf, b);
        a.style = s;
    }

    private void saveReturn(FileOutputStream fo) throws IOException {
        // The terminator is the int -1, bytes FF FF FF FF, which load's RETURN case breaks on.
        byte[] buffer = ByteBuffer.allocate(4).putInt(RETURN).array();
        fo.write(buffer);
    }

    /**
     * Pushes the text fields into style. The typeface comes from FontManager by font name, and
     * font may be null when none was set.
     */
    public void applyTextAttributes() {
        style.setTextAttributes(FontManager.getTypeFace(font), textSize, align, scaleX, skewX, bold, italic);
    }

    /**
     * Values other than 0, 1 and 2 also fall back to CENTER.
     */
    public Paint.Align getAlign() {
        if (align == 0) {
            return Paint.Align.LEFT;
        } else if (align == 2) {
            return Paint.Align.RIGHT;
        } else if (align == 1) {
            return Paint.Align.CENTER;
        }
        return Paint.Align.CENTER;
    }

    /**
     * Writes the text format read by the BufferedReader constructor. It starts with an
     * "ATTRIBUTES: " header line and ends with END-ATTRIBUTES. Path, layer and style write their
     * own lines. Every other field is one "ATTRIBUTE_…: value" line, written only when it differs
     * from its default.
     */
    public void save(FileWriter writer, Brush selectedBrush) throws IOException {
        int i;
        writer.write("ATTRIBUTES: ");
        writer.write(System.getProperty("line.separator"));

        if (softness != 0) {
            writer.write("ATTRIBUTE_SOFTNESS: " + softness);
            writer.write(System.getProperty("line.separator"));
        }

        if (!path.isEmpty()) {
            path.save(writer);
        }

        if (brush != null) {
            writer.write("ATTRIBUTE_BRUSH: " + brush.type);
            writer.write(System.getProperty("line.separator"));
        }

        if (image != null) {
            writer.write("ATTRIBUTE_IMAGE: " + image);
            writer.write(System.getProperty("line.separator"));
        }

        if (hasData(data)) {
            writer.write("ATTRIBUTE_DATA: ");
            for (i = 0; i < data.length; i++) {
                if (i > 0) writer.write(" ");
                // Float concatenation produces text such as "1.5", which Float.parseFloat reads
                // back.
                writer.write(data[i] + "");
            }
            writer.write(System.getProperty("line.separator"));
        }

        if (hasData(perception)) {
            writer.write("ATTRIBUTE_PERCEPTION: ");
            for (i = 0; i < perception.length; i++) {
                if (i > 0) writer.write(" ");
                writer.write(perception[i] + "");
            }
            writer.write(System.getProperty("line.separator"));
        }

        if (font != null) {
            writer.write("ATTRIBUTE_TEXT_FONT: " + font);
            writer.write(System.getProperty("line.separator"));
        }

        if (align != 1) {
            writer.write("ATTRIBUTE_TEXT_ALIGN: " + align);
            writer.write(System.getProperty("line.separator"));
        }

        if (bold) {
            // Writes "true", which parseBoolean reads back. False is never written.
            writer.write("ATTRIBUTE_TEXT_BOLD: " + bold);
            writer.write(System.getProperty("line.separator"));
        }

        if (italic) {
            writer.write("ATTRIBUTE_TEXT_ITALIC: " + italic);
            writer.write(System.getProperty("line.separator"));
        }

        if (textSize != 1) {
            writer.write("ATTRIBUTE_TEXT_SIZE: " + textSize);
            writer.write(System.getProperty("line.separator"));
        }

        if (lineSpacing != 1) {
            writer.write("ATTRIBUTE_LINE_SPACING: " + lineSpacing);
            writer.write(System.getProperty("line.separator"));
        }

        if (scaleX != 1) {
            writer.write("ATTRIBUTE_SCALE_X: " + scaleX);
            writer.write(System.getProperty("line.separator"));
        }

        if (skewX != 0) {
            writer.write("ATTRIBUTE_SKEW_X: " + skewX);
            writer.write(System.getProperty("line.separator"));
        }

        if (layer != null) {
            if (!layer.isEmpty()) {
                layer.save(writer);
            }
        }

        //symmetry override
        if (symmetry != 0) {
            // Each layout has exactly the token count that the constructor's symmetry parser
            // requires: seven tokens for types 1 to 3, five for types 4 and 5.
            switch (symmetry) {
                case 1:
                case 2:
                case 3:
                    writer.write("ATTRIBUTE_SYMMETRY: " + symmetry + " " + px + " " + py + " " +
                            symLine.x1 + " " + symLine.y1 + " " + symLine.x2 + " " + symLine.y2);
                    writer.write(System.getProperty("line.separator"));
                    break;
                case 4:
                    writer.write("ATTRIBUTE_SYMMETRY: " + symmetry + " " + px + " " + py + " " + rCount + " " + sweep);
                    writer.write(System.getProperty("line.separator"));
                    break;
                case 5:
                    writer.write("ATTRIBUTE_SYMMETRY: " + symmetry + " " + px + " " + py + " " + planes + " " + angle);
                    writer.write(System.getProperty("line.separator"));
                    break;
            }
        }

        style.save(writer);

        writer.write("END-ATTRIBUTES");
        writer.write(System.getProperty("line.separator"));
    }

    /**
     * Returns true as soon as one element is non-zero. An all-zero array, or an empty one, gives
     * false.
     */
    private boolean hasData(float[] data) {
        for (int i = 0; i < data.length; i++) {
            if (data[i] != 0) return true;
        }
        return false;
    }

    /**
     * Takes a snapshot of the global Symmetry settings, copying the line so that later changes to
     * Symmetry.symLine do not reach it. It then maps that snapshot through
     * Camera.getReverseGlobalMatrix() via transformSymmetry.
     */
    public void setSymmetry() {
        symmetry = Symmetry.type;
        rCount = Symmetry.rCount;
        planes = Symmetry.planes;
        sweep = Symmetry.sweep;
        angle = Symmetry.angle;
        px = Symmetry.px;
        py = Symmetry.py;
        symLine = Symmetry.symLine.copy();
        transformSymmetry(Camera.getReverseGlobalMatrix());
    }

    /**
     * Maps the symmetry setup through matrix and may change its type. Types 4 and 5 move only the
     * centre, and type 5 also adds Camera.deg, converted to radians, to angle. Line types are
     * mapped as a line and then reclassified by the mapped line's angle. Type 0 is left untouched.
     */
    public void transformSymmetry(Matrix matrix) {
        Debugger.print("type = " + symmetry);
        if (symmetry != 0) {
            if (symmetry == 4) {
                float[] pt = new float[]{px, py};
                matrix.mapPoints(pt);
                // The int cast drops the fraction of the mapped centre, so 120.7 becomes 120.
                px = (int) pt[0];
                py = (int) pt[1];
            } else if (symmetry == 5) {
                float[] pt = new float[]{px, py};
                matrix.mapPoints(pt);
                px = (int) pt[0];
                py = (int) pt[1];
                angle += Math.toRadians(Camera.deg);
            } else {
                switch (symmetry) {
                    case 1:
                        // Types 1 and 2 are first rebuilt as a full-screen line through py or px.
                        // Type 3 uses its stored symLine as it is.
                        symLine = new Line(0, py, Camera.screen_w, py);
                        break;
                    case 2:
                        symLine = new Line(px, 0, px, Camera.screen_h);
                        break;
                }

                float[] pts = new float[4];
                pts[0] = symLine.x1;
                pts[1] = symLine.y1;
                pts[2] = symLine.x2;
                pts[3] = symLine.y2;
                matrix.mapPoints(pts);
                Line line = new Line(pts[0], pts[1], pts[2], pts[3]);
                float ang = (float) Math.toDegrees(line.getAngle());
                // The angle comparison is exact. A line mapped to exactly horizontal becomes type
                // 1 with py at its truncated y. For example, py = 100 translated by (0, 20) gives
                // py = 120. A line only a fraction of a degree off an axis falls through to type
                // 3.
                if (ang == 0 || ang == 180) {
                    symmetry = 1;
                    py = (int) line.y1;
                } else if (ang == 90 || ang == 270) {
                    symmetry = 2;
                    px = (int) line.x1;
                } else {
                    symmetry = 3;
                    setAngleSymmetry(line);
                }
            }
        }
    }

    /**
     * Re-derives the line's endpoints from its x at y = 0 and its x at y = Camera.screen_h, each
     * paired with the y that getYfromX gives for that x. All values are truncated to ints. py then
     * takes symLine.b, also truncated.
     */
    private void setAngleSymmetry(Line sym) {
        symLine = sym;
        int x1 = (int) symLine.getXfromY(0);
        int y1 = (int) symLine.getYfromX(x1);
        int x2 = (int) symLine.getXfromY(Camera.screen_h);
        int y2 = (int) symLine.getYfromX(x2);
        symLine.init(x1, y1, x2, y2);
        py = (int) symLine.b;
    }

    public void destroy() {
        // Only the path is reset. The other fields stay as they were.
        path.reset();
    }

    /**
     * Copies groupId and the symmetry settings from another Attributes. symLine becomes a new
     * Line, so the two objects never share it.
     */
    public void recycleSymmetry(Attributes attributes) {
        this.groupId = attributes.groupId;
        this.symmetry = attributes.symmetry;
        this.rCount = attributes.rCount;
        this.planes = attributes.planes;
        this.sweep = attributes.sweep;
        this.angle = attributes.angle;
        this.px = attributes.px;
        this.py = attributes.py;
        this.symLine = new Line(attributes.symLine.x1, attributes.symLine.y1,
                attributes.symLine.x2, attributes.symLine.y2);
    }

}
