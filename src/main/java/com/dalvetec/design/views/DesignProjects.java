/*
 * Shows a dialog grid of saved design projects and, when one is tapped, installs that project's
 * full preview image as an Image brush through ImageManager. getShapes pairs each project folder
 * with a project file in a ShapeBean. The adapter draws each cell with loadThumb, and a tap reads
 * the larger image with loadPreview. ".design" files carry both images in a header after a 4-byte
 * version number, which loadThumb, loadPreview and hasPreview parse. Folders with project.design2
 * keep the images as separate preview_thumb and preview files. The statics are reset at each show
 * and read by the click listener.
 */
package com.dalvetec.design.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvetec.design.BrushManager;
import com.dalvetec.design.FileManager;
import com.dalvetec.design.GuideLines;
import com.dalvetec.design.ImageManager;
import com.dalvetec.design.Selection;
import com.dalvetec.design.StrictManager;
import com.dalvetec.design.StrokeManager;
import com.dalvetec.design.brushes.Image;
import com.dalvetec.design.brushes.Symmetry;
import com.dalvetec.id.R;

import custom.utils.Debugger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DesignProjects {

    private static ListShapeAdapter adapter;
    /**
     * Holds the same beans as shapeList; the click handler reads only shapeList.
     */
    private static ArrayList<Object> list = new ArrayList<Object>();
    private static android.widget.GridView listViewImages;
    private static Context context;
    private static List<Object> shapeList = new LinkedList<Object>();

    public static void show(final Activity activity) {
        // The fields are static, so they are cleared so that a new showing does not keep entries
        // from the previous one.
        list.clear();
        shapeList.clear();
        adapter = null;
        context = activity.getBaseContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LinearLayout items = (LinearLayout) activity.getLayoutInflater().inflate(
                R.layout.projects, null);
        // The grid must be looked up before getShapes, which sets its adapter.
        listViewImages = (android.widget.GridView) items.findViewById(R.id.grid);

        getShapes(items);

        builder.setView(items);
        builder.setCancelable(true);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(true);
        final AlertDialog alert = builder.create();

        listViewImages.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            public void onItemClick(android.widget.AdapterView<?> parent, View view,
                    int position, long id) {
                // The mode is set as soon as any item is tapped, before it is known whether a
                // preview loads.
                DesignMainView.mode = 3;
                DesignProjects.ShapeBean imageBean = (DesignProjects.ShapeBean) shapeList
                        .get(position);
                Bitmap bit = null;
                try {
                    // loadPreview gives null for a missing stream, an empty file, a version below
                    // 5 or a negative size, and the dialog then stays open with nothing applied.
                    bit = loadPreview(imageBean.dir, imageBean.loc);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (bit != null) {
                    Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // The preview is re-encoded as PNG at quality 100 and saved under Extra, named
                    // by the current time in milliseconds, so that the Image brush and
                    // ImageManager receive a file path.
                    bit.compress(compressFormat, 100, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();

                    String datetime = "" + System.currentTimeMillis();
                    String imageLocation = FileManager.getFilePath("Extra", datetime);
                    FileManager.save("Extra", datetime, byteArray);
                    // The current brush is kept in prevBrush only when one exists and normalBrush
                    // accepts its type.
                    if (BrushManager.brush != null && BrushManager.normalBrush(BrushManager.brush.type)) {
                        BrushManager.prevBrush = BrushManager.brush;
                    }
                    ImageManager.imageUri = imageLocation;
                    BrushManager.brush = new Image(imageLocation);
                    // Symmetry is switched to type 0 and the GuideLines, Selection, StrictManager
                    // and StrokeManager state is cleared before Symmetry.init.
                    Symmetry.type = 0;
                    GuideLines.clear();
                    Selection.clear();
                    StrictManager.clear();
                    StrokeManager.clear();
                    Symmetry.init();
                    // The cast expects Symmetry.brush to be an Image after init; any other brush
                    // there would throw ClassCastException.
                    ImageManager.init(imageLocation, (Image) Symmetry.brush);
                    alert.dismiss();
                }
            }
        });

        alert.show();
    }

    /**
     * Each entry under DESIGN_PROJECTS is treated as a project folder. Only the first ".design"
     * file in a folder is checked, and it is listed only if hasPreview accepts it; the folder's
     * project.design2 is listed too when the folder holds its preview.
     * An IOException leaves the folder out. dirs and files are appended in pairs, so index i in
     * one matches index i in the other.
     */
    private static void getShapes(View view) {
        String[] pathFiles = FileManager.getEntries(FileManager.DESIGN_PROJECTS, false);

        if (pathFiles != null) {
            List<String> dirs = new LinkedList<String>();
            List<String> files = new LinkedList<String>();
            for (String s : pathFiles) {
                // The entries of this project folder; only the first ".design" among them is
                // examined below.
                String[] others = FileManager.getEntries(
                        FileManager.DESIGN_PROJECTS + File.separator + s, false);
                if (FileManager.fileExists(FileManager.DESIGN_PROJECTS + File.separator + s, "project.design2")
                        && FileManager.fileExists(FileManager.DESIGN_PROJECTS + File.separator + s, "preview")) {
                    files.add("project.design2");
                    dirs.add(s);
                }
                for (String fs : others) {
                    if (fs.endsWith(".design")) {
                        try {
                            if (hasPreview(s, fs)) {
                                files.add(fs);
                                dirs.add(s);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            }
            List<Object> shapes = new LinkedList<Object>();
            Debugger.print("files = " + files.size());
            // The pairs are rebuilt by index. For example, folder A holding project.design2,
            // preview and x.design of version 5 yields (A, project.design2) and then (A,
            // x.design).
            for (int i = 0; i < files.size(); i++) {
                ShapeBean s = new ShapeBean();
                s.dir = dirs.get(i);
                s.loc = files.get(i);
                shapes.add(s);
                list.add(s);
            }
            // The placeholder is hidden only when at least one project was accepted.
            if (!files.isEmpty()) {
                ((TextView) view.findViewById(R.id.none_text)).setVisibility(View.GONE);
            }
            shapeList = shapes;
            adapter = new ListShapeAdapter(context, shapeList);
            listViewImages.setAdapter(adapter);
        }
    }

    /**
     * A ".design2" name goes straight to the folder's preview_thumb file, and a null from
     * decodeFile is passed through. Otherwise ".design" is appended unless the name already ends
     * with it, and the header is parsed. The header is a big-endian 4-byte version, then, from
     * version 5 on, a 4-byte thumbnail length and that many image bytes. For example, the bytes 00
     * 00 00 05 give version 5, and 00 00 10 00 then makes 4096 bytes be read and decoded.
     */
    public static Bitmap loadThumb(String dir, String name) throws IOException {
        Debugger.print("Loading thumb");
        Debugger.print("dir = " + dir);
        Debugger.print("name = " + name);
        if (name.endsWith(".design2"))
            return BitmapFactory.decodeFile(FileManager.getFilePath(FileManager.DESIGN_PROJECTS + File.separator + dir, "preview_thumb"));

        Bitmap bit = null;

        FileInputStream fileIn = FileManager.getFileInputStream(FileManager.DESIGN_PROJECTS
                + File.separator + dir, name + (name.endsWith(".design") ? "" : ".design"));
        // When getFileInputStream gives null, bit stays null and null is returned.
        if (fileIn != null) {
            BufferedInputStream buf = new BufferedInputStream(fileIn);
            try {
            FileChannel channel = fileIn.getChannel();
            channel.size();
            ByteBuffer bb = ByteBuffer.wrap(new byte[4]);

            int value = buf.read();
            bb.put((byte) value);

            // An empty file returns null here, before any version is built.
            if (value == -1) {
                return null;
            }
            for (int i = 1; i < 4; i++) {
                bb.put((byte) buf.read());
            }
            ((Buffer) bb).rewind();
            int versionNumber = bb.getInt();
            Debugger.print("version = " + versionNumber);
            // Versions below 5 carry no thumbnail, so the streams are closed and null is returned.
            if (versionNumber >= 5) {// thumb
                bb = ByteBuffer.wrap(new byte[4]);
                for (int i = 0; i < 4; i++) {
                    bb.put((byte) buf.read());
                }
                ((Buffer) bb).rewind();
                int thumbSize = bb.getInt();
                Debugger.print("thumb size = ", thumbSize);
                if (thumbSize < 0) {
                    /*
                     * broken project ?
                     */
                    return null;
                }
                // The array is sized from the stored length, and decodeByteArray returns null if
                // the bytes do not form an image.
                bb = ByteBuffer.wrap(new byte[thumbSize]);
                for (int i = 0; i < thumbSize; i++) {
                    bb.put((byte) buf.read());
                }

                byte[] array = bb.array();
                buf.close();
                fileIn.close();

                bit = BitmapFactory.decodeByteArray(array, 0, array.length);
            } else {
                buf.close();
                fileIn.close();
            }
            } finally {
                buf.close();
                fileIn.close();
            }
        }
        return bit;
    }

    /**
     * Parses the same header as loadThumb, but reads the thumbnail block only to move past it and
     * then decodes the second length-prefixed block, the full preview. For example, version 5,
     * thumbnail length 100 and preview length 2000 mean 4+4+100+4+2000 bytes are read, and only
     * the last 2000 are decoded. For project.design2 the folder's preview file is decoded instead.
     */
    public static Bitmap loadPreview(String dir, String name) throws IOException {
        Debugger.print("Loading preview");
        Debugger.print("dir = " + dir);
        Debugger.print("name = " + name);
        if (name.endsWith(".design2"))
            return BitmapFactory.decodeFile(FileManager.getFilePath(FileManager.DESIGN_PROJECTS + File.separator + dir, "preview"));
        
        Bitmap bit = null;

        FileInputStream fileIn = FileManager.getFileInputStream(FileManager.DESIGN_PROJECTS
                + File.separator + dir, name + (name.endsWith(".design") ? "" : ".design"));
        if (fileIn != null) {
            BufferedInputStream buf = new BufferedInputStream(fileIn);
            FileChannel channel = fileIn.getChannel();
            channel.size();
            ByteBuffer bb = ByteBuffer.wrap(new byte[4]);

            int value = buf.read();
            bb.put((byte) value);
            // An empty file closes both streams and returns null.
            if (value == -1) {
                buf.close();
                fileIn.close();
                return null;
            }
            for (int i = 1; i < 4; i++) {
                bb.put((byte) buf.read());
            }
            ((Buffer) bb).rewind();
            int versionNumber = bb.getInt();
            Debugger.print("version = " + versionNumber);
            if (versionNumber >= 5) {// thumb/preview
                bb = ByteBuffer.wrap(new byte[4]);
                for (int i = 0; i < 4; i++) {
                    bb.put((byte) buf.read());
                }
                ((Buffer) bb).rewind();
                int thumbSize = bb.getInt();
                Debugger.print("thumb size = ", thumbSize);
                if (thumbSize < 0) {
                    /*
                     * broken project ?
                     */
                    buf.close();
                    fileIn.close();
                    return null;
                }
                // These thumbnail bytes are dropped; reading them only advances the stream to the
                // preview length.
                bb = ByteBuffer.wrap(new byte[thumbSize]);
                for (int i = 0; i < thumbSize; i++) {
                    bb.put((byte) buf.read());
                }

                bb = ByteBuffer.wrap(new byte[4]);
                for (int i = 0; i < 4; i++) {
                    bb.put((byte) buf.read());
                }
                ((Buffer) bb).rewind();
                // thumbSize is reused here for the preview block's length.
                thumbSize = bb.getInt();
                Debugger.print("preview size = ", thumbSize);
                if (thumbSize < 0) {
                    buf.close();
                    fileIn.close();
                    return null;
                }
                bb = ByteBuffer.wrap(new byte[thumbSize]);
                for (int i = 0; i < thumbSize; i++) {
                    bb.put((byte) buf.read());
                }

                byte[] array = bb.array();
                buf.close();
                fileIn.close();

                Debugger.print("returning preview");

                bit = BitmapFactory.decodeByteArray(array, 0, array.length);
                Debugger.print("bit = " + (bit == null));
            } else {
                buf.close();
                fileIn.close();
            }
        }
        return bit;
    }

    /**
     * Reports whether the ".design" file's version is at least 5, the versions whose header holds
     * thumbnail and preview. Null arguments, a null stream or an empty file give false. Only the
     * version is read, so the lengths and image bytes behind it are not checked, and loadThumb or
     * loadPreview can still return null.
     */
    public static boolean hasPreview(String dir, String name) throws IOException {
        if (dir == null || name == null) {
            return false;
        }
        Debugger.print("Checking Preview");
        Debugger.print("dir = " + dir);
        Debugger.print("name = " + name);

        FileInputStream fileIn = FileManager.getFileInputStream(FileManager.DESIGN_PROJECTS
                + File.separator + dir, name + (name.endsWith(".design") ? "" : ".design"));
        if (fileIn == null) {
            return false;
        }
        BufferedInputStream buf = new BufferedInputStream(fileIn);
        FileChannel channel = fileIn.getChannel();
        channel.size();
        ByteBuffer bb = ByteBuffer.wrap(new byte[4]);

        int value = buf.read();
        bb.put((byte) value);
        if (value == -1) {
            buf.close();
            fileIn.close();
            return false;
        }
        for (int i = 1; i < 4; i++) {
            bb.put((byte) buf.read());
        }
        ((Buffer) bb).rewind();
        int versionNumber = bb.getInt();
        Debugger.print("version = " + versionNumber);
        buf.close();
        fileIn.close();

        return versionNumber >= 5;
    }

    /**
     * getView calls loadThumb on every bind, reading and decoding the file inside getView. An
     * IOException leaves the cell with a null bitmap.
     */
    private static class ListShapeAdapter extends BaseAdapter {

        private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private LayoutInflater inflater = null;
        private Context context;
        public List<Object> listImages;

        public ListShapeAdapter(Context context, List<Object> files) {
            this.context = context;
            listImages = files;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return listImages.size();
        }

        public Object getItem(int position) {
            return listImages.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            ViewHolder holder;
            // A row is inflated and tagged with its ViewHolder only when the grid offers no
            // recycled view.
            if (convertView == null) {
                vi = inflater.inflate(R.layout.listview_row, null);
                holder = new ViewHolder();
                holder.imgViewImage = (ImageView) vi.findViewById(R.id.project_preview);

                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }

            ShapeBean imageBean = (ShapeBean) listImages.get(position);

            // The image view is tagged with the project folder name.
            holder.imgViewImage.setTag(imageBean.dir);
            Bitmap bitmap = null;
            try {
                bitmap = loadThumb(imageBean.dir, imageBean.loc);
            } catch (IOException e) {
                e.printStackTrace();
            }
            holder.imgViewImage.setImageBitmap(bitmap);
            return vi;
        }

        public class ViewHolder {
            public ImageView imgViewImage;
            public TextView txtViewTitle;

        }
    }

    /**
     * dir is the project folder under DESIGN_PROJECTS; loc is the ".design" file inside it, or
     * project.design2, whose folder's preview files loadThumb and loadPreview read.
     */
    private static class ShapeBean {
        private String dir;
        private String loc;
    }
}
