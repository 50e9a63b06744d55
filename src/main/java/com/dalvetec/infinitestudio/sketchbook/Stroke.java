/*
 * Stroke holds one drawn stroke as a brush plus its attributes and moves it between three forms: a
 * text block from "STROKE: id type" to "END-STROKE", read by load(String, BufferedReader) and
 * written by write; a binary form of two big-endian ints followed by the attribute data; and one
 * cache file per stroke under the project's Strokes folder. Geometric changes go through
 * transform, which measures the matrix's zoom to rescale style and text size. Symmetry is expanded
 * by asking Symmetry for the matrix list of the attributes and building one copy of the path or
 * stroke per matrix.
 */
package com.dalvetec.infinitestudio.sketchbook;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.color.PaintManager;
import com.dalvetec.infinitestudio.color.Swatch;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.PathTracer;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.brushes.Brush;
import com.dalvetec.infinitestudio.sketchbook.brushes.BrushManager;
import com.dalvetec.infinitestudio.utils.Debugger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * Strokes sort by ascending id, because compareTo returns the id difference.
 */
public class Stroke implements Comparable<Stroke> {

    public int id;

    //the path/point data and style of the stroke
    public Attributes attributes;

    //the brush that draws the stroke
    public Brush brush;

    public Stroke(Brush brush, Attributes attributes){
        this.brush = brush;
        this.attributes = attributes;
    }

    /**
     * The header is parsed from the text after "STROKE: ", so "STROKE: 12 3" gives id 12 and brush
     * type 3. A short or unparsable header leaves id unchanged and type at 0. Lines are then read
     * until END-STROKE or the end of the stream. An ATTRIBUTES line passes the reader to the
     * Attributes constructor, which may consume further lines.
     */
    public void load(String current, BufferedReader buf) throws IOException {
        int type = 0;
        //the first line
        String[] currents = current.split("STROKE: ");

        if(currents.length > 1) {
            currents = currents[1].trim().split(" ");

            if(currents.length > 1) {
                String id = currents[0].trim();
                String type1 = currents[1].trim();

                try {
                    this.id = Integer.parseInt(id);
                    type = Integer.parseInt(type1);
                    brush = BrushManager.getBrush(type);
                } catch (Exception e) {
                }
            }
        }

        // The flag named end is true while reading continues and false once the block is finished.
        boolean end = true;
        while(end) {
            current = buf.readLine();
            if(current == null)
                end = false;

            else if(current.startsWith("END-STROKE"))
                end = false;

            else {
                if(current.startsWith("ATTRIBUTES: "))
                    attributes = new Attributes(current, buf);
            }
        }

        // The brush is fetched again after the loop so that it receives the attributes just read
        // before refresh runs.
        brush = BrushManager.getBrush(type);
        brush.attributes = attributes;
        brush.refresh();
    }

    @Override
    public String toString() {
        return "";
    }

    /**
     * The leading "s" marks a stroke record, and the brush then writes the attribute data itself.
     */
    public void save(BufferedWriter buf) throws IOException {
        buf.write("s");
        brush.save(buf, attributes);
    }

    public int compareTo(Stroke other) {
        return id-other.id;
    }

    public void transform(Matrix matrix) {
        transform(matrix, true);
    }

    /**
     * Zoom is measured from the matrix before anything moves. Style is rescaled only when
     * PaintManager.scale is set, but text size is always multiplied. Passing symmetry as false
     * leaves the symmetry data in its old coordinates.
     */
    public void transform(Matrix matrix, boolean symmetry) {
        float zoom = getZoom(matrix);

        PathTracer path = attributes.path;
        if(path != null)
            path.transform(matrix);

        if(PaintManager.scale)
            attributes.style.transform(zoom);
        attributes.textSize*= zoom;

        attributes.transform(matrix);

        if(symmetry)
            attributes.transformSymmetry(matrix);
    }

    //combines the path transformed by every symmetry matrix
    public PathTracer getPath() {
        // Each symmetry matrix gets its own copy of the base path, and all the copies are appended
        // into one path. An empty matrix list yields an empty path.
        PathTracer temp = new PathTracer();
        List<Matrix> matrices = Symmetry.getMatricesFromAttributes(attributes.symmetryAttributes);
        for(Matrix m : matrices){
            PathTracer pathCopy = new PathTracer();
            pathCopy.set(attributes.path);
            pathCopy.transform(m);
            temp.addPath(pathCopy);
        }

        return temp;
    }

    public void changeColor(int color, int alpha) {
        attributes.style.setColor(color);
        attributes.style.setAlpha(alpha);
    }

    public void changeSize(float size) {
        attributes.style.setSize(size);
    }

    public void changeStyle(Style style) {
        attributes.style = new com.dalvetec.infinitestudio.sketchbook.Style();
        attributes.style.set(style);
    }

    public Integer getColor() {
        return attributes.style.getColor();
    }

    public Integer getAlpha() {
        return attributes.style.getAlpha();
    }

    public Float getSize() {
        return attributes.style.getSize();
    }

    public com.dalvetec.infinitestudio.sketchbook.Style getStyle() {
        return attributes.style;
    }

    /**
     * Layout: a 4-byte id, then a 4-byte brush type, both big-endian because that is ByteBuffer's
     * default, then the point data written by attributes.save.
     */
    public void save(FileOutputStream fo) throws IOException {
//stroke id
        fo.write(ByteBuffer.allocate(4).putInt(id).array());
//brush STYLE id
        fo.write(ByteBuffer.allocate(4).putInt(brush.type).array());
//stroke point data
        attributes.save(fo, brush);
    }

    /**
     * The buffer must start at position 0 with room for at least 4 bytes. Each int is put byte by
     * byte, rewound, decoded, and rewound again, so the next put starts at 0. The id is decoded
     * only to skip past it, so this.id keeps its value. If the stream ends at the first byte of
     * either int, only the new empty attributes remain and the brush is unchanged.
     */
    public void load(InputStream buf, ByteBuffer buffer) throws IOException {
        attributes = new Attributes();
//stroke id
        int read = buf.read();  //read first byte
        buffer.put((byte)read); //add it to buffer
        //stop at the end of the stream
        if(read != -1){
            for(int a = 1; a < 4; a++)
                buffer.put((byte)buf.read());
            buffer.rewind();
            buffer.getInt();
            buffer.rewind();
//brush STYLE
            read = buf.read(); //read first byte
            buffer.put((byte)read); //add it to buffer
            //stop at the end of the stream
            if(read != -1){
                for(int a = 1; a < 4; a++)
                    buffer.put((byte)buf.read());
                buffer.rewind();
                int brushType = buffer.getInt();
                buffer.rewind();
//stroke point data
                attributes.load(buf, buffer);
                brush = BrushManager.getBrush(brushType);
            }

        }
    }

    public void populateSwatch(Swatch swatch) {
        Style style = attributes.style;
        style.populateSwatch(swatch);
    }

    public void replaceAllColors(int prevColor, int nextColor) {
        Style style = attributes.style;
        style.replaceAllColors(prevColor, nextColor);
    }

    /**
     * Works on copies of the brush and attributes, so the source stroke is untouched. Unlike
     * transform, only the path and, when PaintManager.scale is set, the style change here. Text
     * size and attributes.transform are skipped. With symmetry false the style is scaled by 1.
     */
    public static Stroke getTransformedCopy(Stroke stroke, Matrix m, boolean symmetry){
        Stroke temp = new Stroke(stroke.brush.copy(), stroke.attributes.copy());
        float zoom = getZoom(m);

        if(!symmetry)
            zoom = 1;

        PathTracer path = temp.attributes.path;
        if(path != null)
            path.transform(m);

        if(PaintManager.scale)
            temp.attributes.style.transform(zoom);

        return temp;
    }

    /**
     * Maps a horizontal segment 20000 units long and divides its new length by 20000. For example,
     * a uniform scale of 2 sends the ends to (-20000,0) and (20000,0), which gives 40000/20000 =
     * 2. A pure rotation or translation gives 1.
     */
    private static float getZoom(Matrix m){
        Point p1 = new Point(-10000, 0);
        Point p2 = new Point(10000, 0);
        p1.transform(m);
        p2.transform(m);
        Line line = new Line(p1, p2);
        return line.getLength()/20000;
    }

    /**
     * The bounds cover every symmetry copy, because they come from getPath rather than from the
     * base path alone.
     */
    public RectF getBounds(){
        RectF rect = new RectF();
        getPath().computeBounds(rect, false);
        return rect;
    }

    public void destroy() {
        attributes.destroy();
        brush = null;
        attributes = null;
    }

    public void toEPS(FileWriter fd) throws IOException {
        attributes.path.toEPS(fd);
        attributes.style.toEPS(fd);
    }

    /**
     * Writes the text block that load(String, BufferedReader) reads back, for example "STROKE: 12
     * 3", then the attributes, then "END-STROKE".
     */
    public void write(FileWriter out) throws IOException {
        out.write("STROKE: " + id + " " + brush.type);
        out.write(System.getProperty("line.separator"));
        attributes.save(out, brush);
        out.write("END-STROKE");
        out.write(System.getProperty("line.separator"));
    }

    /**
     * Same byte layout as the binary load, but once the point data is read the stroke is also
     * written as a text cache file under the given layer, brush and stroke indices.
     */
    public void convertToNewProject(InputStream buf, ByteBuffer buffer, int layerIndex, int brushIndex, int strokeIndex) throws IOException {
        attributes = new Attributes();
//stroke id
        int read = buf.read();  //read first byte
        buffer.put((byte)read); //add it to buffer
        //stop at the end of the stream
        if(read != -1){
            for(int a = 1; a < 4; a++)
                buffer.put((byte)buf.read());
            buffer.rewind();
            buffer.getInt();
            buffer.rewind();
//brush STYLE
            read = buf.read(); //read first byte
            buffer.put((byte)read); //add it to buffer
            //stop at the end of the stream
            if(read != -1){
                for(int a = 1; a < 4; a++)
                    buffer.put((byte)buf.read());
                buffer.rewind();
                int brushType = buffer.getInt();
                buffer.rewind();
//stroke point data
                attributes.load(buf, buffer);
                brush = BrushManager.getBrush(brushType);
                saveToCache(layerIndex, brushIndex, strokeIndex);
            }
        }
    }

    /**
     * The file is named layer_brush_stroke.stroke inside the project's Strokes folder, for example
     * 0_2_5.stroke. Write errors are printed, not thrown, so callers cannot tell whether the cache
     * was written.
     */
    public void saveToCache(int layerIndex, int brushIndex, int strokeIndex){
        String path = FileManager.getProjectsPath()+File.separator+ Main.projectName+File.separator+"Strokes";
        FileManager.fileExists(path, "");
        path = FileManager.getFilePath(path, layerIndex+"_"+brushIndex+"_"+strokeIndex+".stroke");
        File file = new File(path);
        if(!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            FileWriter out = new FileWriter(file);
            try {
                write(out);
            } finally {
                out.close();
            }
        }catch(IOException ex) {
            Debugger.print("IO EXCEPTION "+ex);
        }
    }

    /**
     * Reads the cache file that saveToCache names with the same three indices. A missing file
     * makes FileInputStream throw FileNotFoundException.
     */
    public void loadFromCache(int layerIndex, int brushIndex, int strokeIndex) throws IOException {
        String path = FileManager.getProjectsPath()+File.separator+ Main.projectName+File.separator+"Strokes";
        InputStream buf = new FileInputStream(FileManager.getFilePath(path, layerIndex+"_"+brushIndex+"_"+strokeIndex+".stroke"));
        BufferedReader bufReader = new BufferedReader(new InputStreamReader(buf));
        try {
            String line = bufReader.readLine();
            load(line, bufReader);
        } finally {
            bufReader.close();
        }
    }

    public void setSymmetry() {
        attributes.setSymmetry();
    }

    /**
     * For each symmetry matrix a fresh copy is moved out of camera space, mirrored by the matrix,
     * and moved back to the camera's global position. The copy's attributes are then drawn through
     * the stroke's own brush. Every step calls transform with symmetry true, so the copy's
     * symmetry data is carried along.
     */
    public void redraw(Canvas c){
        if(brush == null || attributes == null)
            return;
//this brush path symmetry list
        List<Matrix> matrices = Symmetry.getMatricesFromAttributes(attributes.symmetryAttributes);

        Debugger.print("symm = "+attributes.symmetry);
        Debugger.print("matrices = "+matrices.size());

        for(Matrix m : matrices){
            Stroke temp = new Stroke(brush.copy(), attributes.copy());
//undo the camera transform
            temp.transform(Camera.getReverseMatrix());
//apply the symmetry matrix
            temp.transform(m);
//transform to global position of camera
            temp.transform(Camera.globalMatrix);
//redraw
            brush.redraw(c, temp.attributes);
        }
    }

    public List<Stroke> getSymmetryStrokes() {
        List<Stroke> strokes = new LinkedList<Stroke>();
        List<Matrix> matrices = Symmetry.getMatricesFromAttributes(attributes.symmetryAttributes);
        for(Matrix matrix : matrices) {
            Stroke temp = new Stroke(brush.copy(), attributes.copy());
            // Each copy has symmetry set to 0 before it is transformed, so the returned strokes
            // stand alone instead of repeating the mirroring.
            temp.attributes.symmetry = 0;
            temp.transform(matrix);
            strokes.add(temp);
        }
        return strokes;
    }
}
