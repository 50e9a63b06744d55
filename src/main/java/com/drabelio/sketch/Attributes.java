/*
 * Holds a set of drawing attributes and converts them to and from a tagged binary stream. save
 * writes each field as a 4-byte big-endian int tag followed by its payload, but only when the
 * field differs from its default; the text fields are written only for brush type 11, the style is
 * always written, and a -1 tag ends the block. load reads tags in a loop and hands each one to a
 * static helper, which fills the same instance from the stream. The helpers share the caller's
 * ByteBuffer as 4-byte scratch space and rewind it after each decode. copy builds a new instance
 * field by field, and applyTextAttributes and getAlign turn the stored text fields into Paint
 * settings.
 */
package com.drabelio.sketch;

import android.graphics.Paint;

import com.drabelio.sketch.brushes.Brush;

import custom.utils.Debugger;
import custom.utils.Point;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * Fields are public and callers read and write them directly. The constructor sets nothing, so
 * each initializer below is both the value load starts from and the default that save compares
 * against when deciding whether to write a field.
 */
public class Attributes {
    /**
     * Tag numbers are the identifiers written to disk before each field's payload, and load's
     * switch must use the same numbers. Changing one makes existing files read the field as
     * something else; RETURN marks the end of the attribute block.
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
     * Text tags start at 20. They appear in the stream only when the brush passed to save has type
     * 11.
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
     * Written only when non-zero, so zero is also the value left after loading a stream that has
     * no SOFTNESS tag.
     */
    public int softness = 0;

    public Style style = new Style();

    /**
     * Pressures and colors are stored as a count followed by that many 4-byte values. load appends
     * to these lists rather than replacing them.
     */
    public List<Float> pressures = new LinkedList<Float>();
    public List<Integer> colors = new LinkedList<Integer>();

    /**
     * Each entry is written after a count by its own PathTracer.save, with no per-entry tag or
     * length.
     */
    public List<PathTracer> paths = new LinkedList<PathTracer>();
    /**
     * path and spray are written only when not empty, and load replaces them with new objects.
     */
    public PathTracer path = new PathTracer();
    public PathTracer spray = new PathTracer();

    /**
     * Stored with a byte-length prefix. Null and the empty string both mean no IMAGE tag is
     * written.
     */
    public String image;

    /**
     * Only the brush's type number is persisted, and loading looks the instance up again through
     * BrushManager.
     */
    public Brush brush;
    public Layer layer = new Layer(0);
    /**
     * The length is fixed at 4 because saveData and loadData move exactly four floats with no
     * count, so resizing this array means changing both methods.
     */
    public float[] data = new float[4];
    public List<Point> points = new LinkedList<Point>();
    /**
     * The length is fixed at 16 because savePerception and loadPerception move exactly sixteen
     * floats with no count.
     */
    public float[] perception = new float[16];

    /**
     * Null means no TEXT_FONT tag is written. Loading a zero-length name leaves this unchanged.
     */
    public String font = null;
    /**
     * Stored as a Paint.Align ordinal. The CENTER default is never written to the stream.
     */
    public int align = Paint.Align.CENTER.ordinal();

    /**
     * bold and italic are saved as 2-byte shorts, and only when true, so false needs no tag.
     */
    public boolean bold = false;
    public boolean italic = false;
    /**
     * Unlike the other text fields, textSize is written whenever the text block is saved, even at
     * its 1.0 default.
     */
    public float textSize = 1.0f;
    public float lineSpacing = 1.0f;
    public float scaleX = 1.0f;
    public float skewX = 0.0f;

    /** Constructor to create a new object */
	public Attributes() {
	}

	public void reset() { }

    /** Return a copy of this object */
    public Attributes copy() {
        // Every field is assigned by hand, so a field added to the class must also be added here
        // or the copy keeps its default.
        Attributes a = new Attributes();
        a.softness = softness;

        // Pressures, colors and points go into new lists, and each Point is rebuilt from its x and
        // y, so editing the copy's points leaves the original's alone.
        List<Float> p = new LinkedList<Float>();
        for (Float pressure : pressures)
            p.add(pressure);
        // Style, path, spray and layer are filled with set on the copy's own objects rather than
        // by handing over this object's references.
        a.style.set(style);

        a.pressures = p;
        // The brush instance itself is shared with the copy, not duplicated.
        if (brush != null)
            a.brush = brush;
        a.image = image;

        a.points.clear();
        for (Point point : points)
            a.points.add(new Point(point.x, point.y));

        // Element-wise copying fills the copy's own 4- and 16-entry arrays.
        for (int j = 0; j < data.length; j++)
            a.data[j] = data[j];
        for (int j = 0; j < perception.length; j++)
            a.perception[j] = perception[j];

        // The paths list is new but holds the same PathTracer objects, so changing a path through
        // either object shows in both.
        for (PathTracer pt : paths)
            a.paths.add(pt);
        for (Integer c: colors)
            a.colors.add(c);

        a.path.set(this.path);
        a.spray.set(this.spray);
        a.layer.set(this.layer);

        a.font = font;
        a.align = align;
        a.bold = bold;
        a.italic = italic;
        a.textSize = textSize;
        a.lineSpacing = lineSpacing;
        a.scaleX = scaleX;
        a.skewX = skewX;

        return a;
    }

    public void transform() { }

    /**
     * Reads tagged fields until a RETURN tag or the end of the stream. The caller's buffer needs
     * room for four bytes from its current position, because the first tag byte goes into it
     * before the loop; every later tag uses a fresh 4-byte buffer.
     */
    public void load(InputStream inputStream, ByteBuffer buffer) throws IOException {
		// read returns -1 only at end of stream. A data byte of 0xFF comes back as 255, so the
		// first byte of the RETURN tag does not end the loop here.
		int in = inputStream.read();
		buffer.put((byte)in);

        while (in != -1) {
            // The other three tag bytes follow.
            for (int i=1; i<4; i++)
                buffer.put((byte)inputStream.read());
            ((Buffer) buffer).rewind();
            // getInt decodes big-endian, the ByteBuffer default: bytes 00 00 00 03 give 3 (PATHS),
            // and FF FF FF FF give -1 (RETURN). The rewind after it sets the position back to 0,
            // so the helper's first put writes at the start of the same buffer.
            int variableType = buffer.getInt();
            ((Buffer) buffer).rewind();

            Debugger.print("Tag = " + variableType);

            // Each helper consumes exactly its own field's payload. A tag with no case here reads
            // no payload, so every tag that save can write needs a case, or its payload bytes are
            // taken as the next tag.
            switch (variableType) {
                // Returns right after the tag, leaving the stream at whatever follows the
                // attribute block.
                case RETURN:
				return;
                case SOFTNESS:
                    loadSoftness(this, inputStream, buffer);
                    break;
                case PRESSURES:
                    loadPressures(this, inputStream, buffer);
                    break;
                case COLORS:
                    loadColors(this, inputStream, buffer);
                    break;
                case PATHS:
                    loadPaths(this, inputStream, buffer);
                    break;
                case PATH:
                    loadPath(this, inputStream, buffer);
                    break;
                case SPRAY:
                    loadSpray(this, inputStream, buffer);
                    break;
                case BRUSH:
                    loadBrush(this, inputStream, buffer);
                    break;
                case LAYER:
                    loadLayer(this, inputStream, buffer);
                    break;
                case IMAGE:
                    loadImage(this, inputStream, buffer);
                    break;
                case DATA:
                    loadData(this, inputStream, buffer);
                    break;
                case POINTS:
                    loadPoints(this, inputStream, buffer);
                    break;
                case PERCEPTION:
                    loadPerception(this, inputStream, buffer);
                    break;
                case STYLE:
                    loadStyle(this, inputStream, buffer);
                    break;
                case TEXT_FONT:
                    loadFont(this, inputStream, buffer);
                    break;
                case TEXT_ALIGN:
                    loadAlign(this, inputStream, buffer);
                    break;
                case TEXT_SIZE:
                    loadSize(this, inputStream, buffer);
                    break;
                case TEXT_LINE_SPACING:
                    loadLineSpacing(this, inputStream, buffer);
                    break;
                case TEXT_SCALEX:
                    loadScaleX(this, inputStream, buffer);
                    break;
                case TEXT_SKEWX:
                    loadSkewX(this, inputStream, buffer);
                    break;
                case TEXT_BOLD:
                    loadBold(this, inputStream, buffer);
                    break;
                case TEXT_ITALICS:
                    loadItalic(this, inputStream, buffer);
                    break;
            }

            // A fresh 4-byte buffer puts the next tag at index 0, whatever position the previous
            // helper, or the PathTracer, Layer or Style load it called, left behind.
            buffer = ByteBuffer.allocate(4);
            in = inputStream.read();
            buffer.put((byte)in);
        }
	}

    /**
     * Writes the fields in a fixed order, each only when it differs from its default, then the
     * style and a closing RETURN tag. The brush parameter must be non-null and decides only
     * whether the text fields are written; the BRUSH entry comes from this object's own brush
     * field.
     */
    public void save(FileOutputStream fos, Brush brush) throws IOException {
        saveSoftness(fos);
        savePressures(fos);
        saveColors(fos);
        savePaths(fos);
        savePath(fos);
        saveSpray(fos);
        saveBrush(fos);
        saveLayer(fos);
        saveImage(fos);
        saveData(fos);
        savePoints(fos);
        savePerception(fos);

        // Text attributes are only written for the text brush type
        if (brush.type == 11) {
            saveFont(fos);
            saveAlign(fos);
            saveSize(fos);
            saveScaleX(fos);
            saveSkewX(fos);
            saveBold(fos);
            saveItalic(fos);
            saveLineSpacing(fos);
        }

        // Style is always written, after the text fields. The order does not matter to load,
        // because load dispatches by tag.
        saveStyle(fos);
        // The closing -1 tag is what makes load return before reading further data.
        saveReturn(fos);
	}

    /************************ SOFTNESS ***************************************/
    private void saveSoftness(FileOutputStream fos) throws IOException {
        // Example: softness 5 writes 00 00 00 00 then 00 00 00 05, and softness 0 writes nothing.
        if (softness != 0) {
            byte[] bytes_tag = ByteBuffer.allocate(4).putInt(SOFTNESS).array();
            fos.write(bytes_tag); // Write the Variable Tag
            byte[] bytes = ByteBuffer.allocate(4).putInt(softness).array();
            fos.write(bytes); // Write the Softness
        }
    }
    /**
     * Reads four bytes into the shared buffer and decodes them. If the stream has already ended,
     * softness keeps its current value.
     */
    private static void loadSoftness(Attributes data, InputStream fis, ByteBuffer buffer) throws IOException {
        int in = fis.read();
        buffer.put((byte)in);
        if (in != -1) {
            for (int i=1; i<4; i++)
                buffer.put((byte)fis.read());
            ((Buffer) buffer).rewind();
            data.softness = buffer.getInt();
            ((Buffer) buffer).rewind();
        }
    }

    /************************ PRESSURES **************************************/
    private void savePressures(FileOutputStream fos) throws IOException {
        // Layout is tag, count, then that many big-endian floats, so two pressures take 4 + 4 + 8
        // = 16 bytes.
        if (!pressures.isEmpty()) {
            byte[] bytes_tag = ByteBuffer.allocate(4).putInt(PRESSURES).array();
            fos.write(bytes_tag); // Write the Variable Tag

            byte[] bytes_size = ByteBuffer.allocate(4).putInt(pressures.size()).array();
            fos.write(bytes_size); // Write the Size
            for (Float f : pressures) {
                byte[] bytes = ByteBuffer.allocate(4).putFloat(f).array();
                fos.write(bytes); // Write each Float
            }
        }
    }
    /**
     * If the stream ends before the counted number of floats has been read, it stops without an
     * error and keeps the ones already added.
     */
    private static void loadPressures(Attributes data, InputStream fis, ByteBuffer buffer) throws IOException {
        int in = fis.read();
        buffer.put((byte)in);
        if (in != -1) {
            for (int i=1; i<4; i++)
                buffer.put((byte)fis.read());
            ((Buffer) buffer).rewind();
            int size = buffer.getInt();
            ((Buffer) buffer).rewind();
            for (int i=0; i<size; i++) {
                // Each float is decoded through its own 4-byte buffer, and the shared buffer stays
                // rewound at 0.
                ByteBuffer buffer2 = ByteBuffer.allocate(4);
                in = fis.read();
                buffer2.put((byte)in);
                if (in == -1)
                    return;
                for (int j=1; j<4; j++)
                    buffer2.put((byte)fis.read());
                ((Buffer) buffer2).rewind();
                data.pressures.add(buffer2.getFloat());
                ((Buffer) buffer2).rewind();
            }
        }
    }

    /************************ COLORS *****************************************/
    private void saveColors(FileOutputStream fos) throws IOException {
        if (!colors.isEmpty()) {
            byte[] bytes = ByteBuffer.allocate(4).putInt(COLORS).array();
            fos.write(bytes); // Write the Variable Tag
            bytes = ByteBuffer.allocate(4).putInt(colors.size()).array();
            fos.write(bytes); // Write the Size
            for (Integer i : colors) {
                bytes = ByteBuffer.allocate(4).putInt(i).array();
                fos.write(bytes); // Write the Color
            }
        }
    }
    /**
     * Unlike loadPressures, this reuses the shared buffer for every color and relies on the rewind
     * after each getInt to reset the position.
     */
    private static void loadColors(Attributes data, InputStream fis, ByteBuffer buffer) throws IOException {
        int in = fis.read();
        buffer.put((byte)in);
        if (in != -1) {
            for (int i=1; i<4; i++)
                buffer.put((byte)fis.read());
            ((Buffer) buffer).rewind();
            int size = buffer.getInt();
            ((Buffer) buffer).rewind();
            // Appends to any colors already in the list; a count of zero or less adds nothing.
            for (int i=0; i<size; i++) {
                in = fis.read();
                buffer.put((byte)in);
                if (in == -1)
                    return;
                for (int j=1; j<4; j++)
                    buffer.put((byte)fis.read());
                ((Buffer) buffer).rewind();
                int color = buffer.getInt();
                data.colors.add(color);
                ((Buffer) buffer).rewind();
            }
        }
    }

    /************************ PATHS ******************************************/
    private void savePaths(FileOutputStream fos) throws IOException {
        // Paths carry no per-path tag or length, so loadPaths must read them back in the same
        // order with PathTracer.load.
        if (!paths.isEmpty()) {
            byte[] bytes = ByteBuffer.allocate(4).putInt(PATHS).array();
            fos.write(bytes); // Write the Variable Tag
            bytes = ByteBuffer.allocate(4).putInt(paths.size()).array();
            fos.write(bytes); // Write the Size
            for (PathTracer p : paths)
                p.save(fos); // Save the PathTracer
        }
    }
    private static void loadPaths(Attributes data, InputStream fis, ByteBuffer buffer) throws IOException {
        int in = fis.read();
        buffer.put((byte)in);
        if (in != -1) {
            for (int i=1; i<4; i++)
                buffer.put((byte)fis.read());
            ((Buffer) buffer).rewind();
            int size = buffer.getInt();
            ((Buffer) buffer).rewind();
            Debugger.print("Number of Paths = " + size);
            for (int i=0; i<size; i++) {
                PathTracer pt = new PathTracer();
                // PathTracer.load receives the shared buffer, which is rewound at 0 at this point.
                pt.load(fis, buffer);
                data.paths.add(pt);
            }
        }
    }

    /************************ PATH *******************************************/
    private void savePath(FileOutputStream fos) throws IOException {
        // Only the tag is written here; PathTracer.save writes everything after it, and loadPath
        // reads it back the same way.
        if (!path.isEmpty()) {
            byte[] bytes = ByteBuffer.allocate(4).putInt(PATH).array();
            fos.write(bytes); // Write the Variable Tag
            path.save(fos); // Save the PathTracer
        }
    }
    /**
     * Replaces the path object rather than filling the existing one; the spray loader below does
     * the same.
     */
    private static void loadPath(Attributes data, InputStream fis, ByteBuffer buffer) throws IOException {
        PathTracer path = new PathTracer();
        path.load(fis, buffer);
        data.path = path;
    }

    /************************ SPRAY ******************************************/
    private void saveSpray(FileOutputStream fos) throws IOException {
        if (!spray.isEmpty()) {
            byte[] bytes = ByteBuffer.allocate(4).putInt(SPRAY).array();
            fos.write(bytes); // Write the Variable Tag
            spray.save(fos); // Save the PathTracer
        }
    }
    private static void loadSpray(Attributes data, InputStream fis, ByteBuffer buffer) throws IOException {
        PathTracer pt = new PathTracer();
        pt.load(fis, buffer);
        data.spray = pt;
    }

    /************************ BRUSH ******************************************/
    private void saveBrush(FileOutputStream fos) throws IOException {
        // Nothing is written when there is no brush, so loading such a stream leaves brush null.
        if (brush != null) {
            byte[] bytes_tag = ByteBuffer.allocate(4).putInt(BRUSH).array();
            fos.write(bytes_tag); // Write the Variable Tag
            byte[] bytes = ByteBuffer.allocate(4).putInt(brush.type).array();
            fos.write(bytes); // Write the brush type
        }
    }
    private static void loadBrush(Attributes data, InputStream fis, ByteBuffer buffer) throws IOException {
        int in = fis.read();
        buffer.put((byte)in);
        if (in != -1) {
            for (int i=1; i<4; i++)
                buffer.put((byte)fis.read());
            ((Buffer) buffer).rewind();
            // The decoded type number is passed to BrushManager.getBrush to get the brush
            // instance.
            data.brush = BrushManager.getBrush(buffer.getInt());
            ((Buffer) buffer).rewind();
        }
    }

    /************************ LAYER *******************************************/
    private void saveLayer(FileOutputStream fos) throws IOException {
        // Layer writes its own payload after the tag, and loadLayer rebuilds a new Layer from it.
        if (!layer.isEmpty()) {
            byte[] bytes = ByteBuffer.allocate(4).putInt(LAYER).array();
            fos.write(bytes); // Write the Variable Tag
            layer.save(fos);
        }
    }
    private static void loadLayer(Attributes data, InputStream fis, ByteBuffer buffer) throws IOException {
        Layer layer = new Layer(0);
        layer.load(fis, 0, buffer);
        data.layer = layer;
    }

    /************************ IMAGE ******************************************/
    private void saveImage(FileOutputStream fos) throws IOException {
        // compareTo("") != 0 excludes the empty string. getBytes uses the platform default
        // charset, as does new String in loadImage, so both ends must share a charset for the name
        // to round-trip.
        if (image != null && image.compareTo("") != 0) {
            byte[] bytes = ByteBuffer.allocate(4).putInt(IMAGE).array();
            fos.write(bytes); // Write the Variable Tag

            // The size written is a byte count, not a character count, so a name with multi-byte
            // characters gets a prefix larger than its length().
            byte[] b = image.getBytes();
            byte[] bytes_size = ByteBuffer.allocate(4).putInt(b.length).array();
            fos.write(bytes_size); // Write the Size
            fos.write(b); //Write the String as Bytes
        }
    }
    private static void loadImage(Attributes data, InputStream fis, ByteBuffer buffer) throws IOException {
        int in = fis.read();
        buffer.put((byte)in);
        if (in != -1) {
            for (int i=1; i<4; i++)
                buffer.put((byte)fis.read());
            ((Buffer) buffer).rewind();
            int size = buffer.getInt();
            ((Buffer) buffer).rewind();

            // readBytes may return fewer bytes than requested if the stream ends early, or null
            // for a size of zero or less or an already-ended stream.
            byte[] bytes = readBytes(fis, size);
            if (bytes != null) {
                data.image = new String(bytes);
                // Loading an image also sets ImageManager.imageUri, so this has an effect beyond
                // this object.
                ImageManager.imageUri = data.image;
                Debugger.print("image = " + data.image);
            }
        }
    }

    /************************ DATA *******************************************/
    private void saveData(FileOutputStream fos) throws IOException {
        // If non-zero values
        if (data[0] != 0 || data[1] != 0 || data[2] != 0 || data[3] != 0) {
            // Skipped when all four values compare equal to zero, which includes -0.0.
            byte[] bytes = ByteBuffer.allocate(4).putInt(DATA).array();
            fos.write(bytes); // Write the Variable Tag
            for (int i=0; i<4; i++) {
                bytes = ByteBuffer.allocate(4).putFloat(data[i]).array();
                fos.write(bytes); // Write the Value
            }
        }
    }
    /**
     * Reads exactly four floats with no count. If the stream ends partway, the later entries keep
     * their previous values.
     */
    private static void loadData(Attributes a, InputStream fis, ByteBuffer buffer) throws IOException {
        for (int i=0; i<4; i++) {
            int in = fis.read();
            buffer.put((byte)in);
            if (in == -1)
                return;
            for (int j=1; j<4; j++)
                buffer.put((byte)fis.read());
            ((Buffer) buffer).rewind();
            a.data[i] = buffer.getFloat();
            ((Buffer) buffer).rewind();
        }
    }

    /************************ POINTS ****************************************/
    private void savePoints(FileOutputStream fos) throws IOException {
        // Each Point writes its own payload after the count, so loadPoints depends on Point.load
        // reading back the same number of bytes.
        if (!points.isEmpty()) {
            byte[] bytes = ByteBuffer.allocate(4).putInt(POINTS).array();
            fos.write(bytes); // Write the Variable Tag

            bytes = ByteBuffer.allocate(4).putInt(points.size()).array();
            fos.write(bytes); // Write the Size

            for (Point p : points)
                p.save(fos); // Save the Point
        }
    }
    private static void loadPoints(Attributes data, InputStream fis, ByteBuffer buffer) throws IOException {
        int in = fis.read();
        buffer.put((byte)in);
        if (in != -1) {
            for (int i=1; i<4; i++)
                buffer.put((byte)fis.read());
            ((Buffer) buffer).rewind();
            int size = buffer.getInt();
            ((Buffer) buffer).rewind();
            for (int i=0; i<size; i++) {
                // Each point starts at (0,0) and is then filled from the stream by Point.load.
                Point p = new Point(0,0);
                p.load(fis, buffer);
                data.points.add(p);
            }
        }
    }

    /************************ PERCEPTION ************************************/
    private void savePerception(FileOutputStream fos) throws IOException {
        // Written only if at least one of the 16 values is non-zero. An all-zero array writes no
        // tag and loads back as the default zeros.
        if (perception[0] != 0 || perception[1] != 0 || perception[2] != 0 || perception[3] != 0 ||
            perception[4] != 0 || perception[5] != 0 || perception[6] != 0 || perception[7] != 0 ||
            perception[8] != 0 || perception[9] != 0 || perception[10] != 0 || perception[11] != 0 ||
            perception[12] != 0 || perception[13] != 0 || perception[14] != 0 || perception[15] != 0
        ) {
            byte[] bytes = ByteBuffer.allocate(4).putInt(PERCEPTION).array();
            fos.write(bytes); // Write the Variable Tag
            for (int i=0; i<16; i++) {
                bytes = ByteBuffer.allocate(4).putFloat(perception[i]).array();
                fos.write(bytes); // Write the Value
            }
        }
    }
    /**
     * Reads exactly sixteen floats with no count. If the stream ends early, the remaining entries
     * keep their previous values.
     */
    private static void loadPerception(Attributes data, InputStream fis, ByteBuffer buffer) throws IOException {
        for (int i=0; i<16; i++) {
            int in = fis.read();
            buffer.put((byte)in);
            if (in == -1)
                return;
            for (int j=1; j<4; j++)
                buffer.put((byte)fis.read());
            ((Buffer) buffer).rewind();
            data.perception[i] = buffer.getFloat();
            ((Buffer) buffer).rewind();
        }
    }

    /************************* TEXT **********************************************/

    /************************ TEXT FONT *******************************************/
    private void saveFont(FileOutputStream fos) throws IOException {
        // A non-null empty font writes a zero size and no bytes, and loadFont then leaves font
        // unchanged.
        if (font != null) {
            byte[] bytes_tag = ByteBuffer.allocate(4).putInt(TEXT_FONT).array();
            fos.write(bytes_tag); // Write the Variable Tag

            byte[] b = font.getBytes();
            byte[] bytes_size = ByteBuffer.allocate(4).putInt(b.length).array();
            fos.write(bytes_size); // Write the Size
            fos.write(b); // Write the String as Bytes
        }
    }
    private static void loadFont(Attributes data, InputStream fis, ByteBuffer buffer) throws IOException {
        int in = fis.read();
        buffer.put((byte)in);
        if (in != -1) {
            for (int i=1; i<4; i++)
                buffer.put((byte)fis.read());
            ((Buffer) buffer).rewind();
            int size = buffer.getInt();
            ((Buffer) buffer).rewind();

            // A zero or negative size reads no bytes, so font keeps its current value.
            if (size > 0) {
                byte[] bytes = readBytes(fis, size);
                if (bytes == null)
                    return;
                data.font = new String(bytes);
            }
        }
    }

    /**
     * Reads up to size bytes one at a time. Example: size 5 with only 3 bytes left returns a
     * 3-byte array, while size 0 or an already-ended stream returns null.
     */
    private static byte[] readBytes(InputStream fis, int size) throws IOException {
        if (size <= 0)
            return null;
        // Reading the first byte before creating the output stream lets an ended stream return
        // null instead of an empty array.
        int in = fis.read();
        if (in == -1)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(in);
        for (int i=1; i<size; i++) {
            in = fis.read();
            if (in == -1)
                break;
            out.write(in);
        }
        return out.toByteArray();
    }

    /************************ TEXT ALIGN ******************************************/
    private void saveAlign(FileOutputStream fos) throws IOException {
        // Any value other than CENTER's ordinal produces a tag.
        if (align != Paint.Align.CENTER.ordinal()) {
            byte[] bytes_tag = ByteBuffer.allocate(4).putInt(TEXT_ALIGN).array();
            fos.write(bytes_tag); // Write the Variable Tag
            byte[] bytes = ByteBuffer.allocate(4).putInt(align).array();
            fos.write(bytes); // Write the align
        }
    }
    private static void loadAlign(Attributes data, InputStream fis, ByteBuffer buffer) throws IOException {
        int in = fis.read();
        buffer.put((byte)in);
        if (in != -1) {
            for (int i=1; i<4; i++)
                buffer.put((byte)fis.read());
            ((Buffer) buffer).rewind();
            data.align = buffer.getInt();
            ((Buffer) buffer).rewind();
        }
    }

    /************************ TEXT SIZE ******************************************/
    private void saveSize(FileOutputStream fos) throws IOException {
        // Written unconditionally, unlike the other text fields, which are written only when they
        // differ from their defaults.
        byte[] bytes_tag = ByteBuffer.allocate(4).putInt(TEXT_SIZE).array();
        fos.write(bytes_tag); // Write the Variable Tag
        byte[] bytes = ByteBuffer.allocate(4).putFloat(textSize).array();
        fos.write(bytes); // Write the Text Size
    }
    private static void loadSize(Attributes data, InputStream fis, ByteBuffer buffer) throws IOException {
        int in = fis.read();
        buffer.put((byte)in);
        if (in != -1) {
            for (int i=1; i<4; i++)
                buffer.put((byte)fis.read());
            ((Buffer) buffer).rewind();
            data.textSize = buffer.getFloat();
            ((Buffer) buffer).rewind();
        }
    }

    /************************ TEXT SCALE X *****************************************/
    private void saveScaleX(FileOutputStream fos) throws IOException {
        // Skipped at 1.0, the default; skewX below skips at 0.0 and lineSpacing skips at 1.0.
        if (scaleX != 1.0f) {
            byte[] bytes_tag = ByteBuffer.allocate(4).putInt(TEXT_SCALEX).array();
            fos.write(bytes_tag); // Write the Variable Tag
            byte[] bytes = ByteBuffer.allocate(4).putFloat(scaleX).array();
            fos.write(bytes); // Write the Scale X
        }
    }
    private static void loadScaleX(Attributes data, InputStream fis, ByteBuffer buffer) throws IOException {
        int in = fis.read();
        buffer.put((byte)in);
        if (in != -1) {
            for (int i=1; i<4; i++)
                buffer.put((byte)fis.read());
            ((Buffer) buffer).rewind();
            data.scaleX = buffer.getFloat();
            ((Buffer) buffer).rewind();
        }
    }

    /************************ TEXT SKEW X *****************************************/
    private void saveSkewX(FileOutputStream fos) throws IOException {
        if (skewX != 0.0f) {
            byte[] bytes_tag = ByteBuffer.allocate(4).putInt(TEXT_SKEWX).array();
            fos.write(bytes_tag); // Write the Variable Tag
            byte[] bytes = ByteBuffer.allocate(4).putFloat(skewX).array();
            fos.write(bytes); // Write the Skew X
        }
    }
    private static void loadSkewX(Attributes data, InputStream fis, ByteBuffer buffer) throws IOException {
        int in = fis.read();
        buffer.put((byte)in);
        if (in != -1) {
            for (int i=1; i<4; i++)
                buffer.put((byte)fis.read());
            ((Buffer) buffer).rewind();
            data.skewX = buffer.getFloat();
            ((Buffer) buffer).rewind();
        }
    }

    /************************ TEXT LINE SPACING *****************************************/
    private void saveLineSpacing(FileOutputStream fos) throws IOException {
        if (lineSpacing != 1.0f) {
            byte[] bytes_tag = ByteBuffer.allocate(4).putInt(TEXT_LINE_SPACING).array();
            fos.write(bytes_tag); // Write the Variable Tag
            byte[] bytes = ByteBuffer.allocate(4).putFloat(lineSpacing).array();
            fos.write(bytes); // Write the Line Spacing
        }
    }
    private static void loadLineSpacing(Attributes data, InputStream fis, ByteBuffer buffer) throws IOException {
        int in = fis.read();
        buffer.put((byte)in);
        if (in != -1) {
            for (int i=1; i<4; i++)
                buffer.put((byte)fis.read());
            ((Buffer) buffer).rewind();
            data.lineSpacing = buffer.getFloat();
            ((Buffer) buffer).rewind();
        }
    }

    /************************ TEXT BOLD *****************************************/
    private void saveBold(FileOutputStream fos) throws IOException {
        // Bold is written as a 2-byte short rather than 4 bytes. This branch runs only when bold
        // is true, so the value written is 1.
        if (bold) {
            byte[] bytes_tag = ByteBuffer.allocate(4).putInt(TEXT_BOLD).array();
            fos.write(bytes_tag); // Write the Variable Tag
            byte[] bytes = ByteBuffer.allocate(2).putShort(bold ? (short)1 : (short)0).array();
            fos.write(bytes); // Write the Boolean
        }
    }
    /**
     * Puts only two bytes at the start of the shared 4-byte buffer, and getShort after the rewind
     * decodes those two.
     */
    private static void loadBold(Attributes data, InputStream fis, ByteBuffer buffer) throws IOException {
        int in = fis.read();
        buffer.put((byte)in);
        if (in != -1) {
            for (int i=1; i<2; i++)
                buffer.put((byte)fis.read());
            ((Buffer) buffer).rewind();
            // Any decoded value other than 1 gives false; italic below follows the same rules.
            data.bold = buffer.getShort() == 1 ? true : false;
            ((Buffer) buffer).rewind();
        }
    }

    /************************ TEXT ITALIC *****************************************/
    private void saveItalic(FileOutputStream fos) throws IOException {
        if (italic) {
            byte[] bytes_tag = ByteBuffer.allocate(4).putInt(TEXT_ITALICS).array();
            fos.write(bytes_tag); // Write the Variable Tag
            byte[] bytes = ByteBuffer.allocate(2).putShort(italic ? (short)1 : (short)0).array();
            fos.write(bytes); // Write the Boolean
        }
    }
    private static void loadItalic(Attributes data, InputStream fis, ByteBuffer buffer) throws IOException {
        int in = fis.read();
        buffer.put((byte)in);
        if (in != -1) {
            for (int i=1; i<2; i++)
                buffer.put((byte)fis.read());
            ((Buffer) buffer).rewind();
            data.italic = buffer.getShort() == 1 ? true : false;
            ((Buffer) buffer).rewind();
        }
    }
    /************************ STYLE **********************************************/
    private void saveStyle(FileOutputStream fos) throws IOException {
        // Style writes all its own fields after the tag, and loadStyle rebuilds a new Style from
        // them.
        byte[] bytes_tag = ByteBuffer.allocate(4).putInt(STYLE).array();
        fos.write(bytes_tag); // Write the Variable Tag
        style.save(fos); // Write all the fields of style
    }

    private static void loadStyle(Attributes data, InputStream fis, ByteBuffer buffer) throws IOException {
        Style s = new Style();
        s.load(fis, buffer);
        data.style = s;
    }

    /************************ RETURN *********************************************/
	private void saveReturn(FileOutputStream fos) throws IOException {
        // -1 is written as FF FF FF FF, which load decodes back to RETURN.
        byte[] bytes_tag = ByteBuffer.allocate(4).putInt(RETURN).array();
        fos.write(bytes_tag); // Write the Variable Tag 
	}

    /**
     * The text fields stay separate from style until this runs. It resolves the font name to a
     * typeface through FontManager and passes the typeface and the other text fields to
     * style.setTextAttributes.
     */
    public void applyTextAttributes() {
        style.setTextAttributes(FontManager.getTypeFace(font), textSize, align, scaleX, skewX, bold, italic);
    }

    /**
     * Maps the stored ordinal back to a Paint.Align. LEFT, CENTER and RIGHT have ordinals 0, 1 and
     * 2, so align 2 gives RIGHT.
     */
    public Paint.Align getAlign() {
        if (align == Paint.Align.LEFT.ordinal())
            return Paint.Align.LEFT;
        else if (align == Paint.Align.RIGHT.ordinal())
            return Paint.Align.RIGHT;
        else if (align == Paint.Align.CENTER.ordinal())
            return Paint.Align.CENTER;
        // Any value outside the known ordinals, such as 5, falls back to CENTER, the same as the
        // default.
        return Paint.Align.CENTER;
    }
}
