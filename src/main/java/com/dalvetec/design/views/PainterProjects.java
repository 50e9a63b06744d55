/*
 * Shows a dialog with a grid of saved painter projects and turns the picked project's preview
 * image into the active Image brush. show resets the shared static state, inflates the layout and
 * calls getShapes, which scans the projects folder and fills the grid's adapter. The adapter
 * decodes each thumbnail with loadThumb, and the click handler decodes the larger image with
 * loadPreview. A PNG copy of that image is saved and handed to the brush and image managers. Each
 * .painter file starts with a big-endian int version, and only files at version 3 or above hold
 * images.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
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
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PainterProjects {

    /**
     * Filled by getShapes with the same beans as shapeList and cleared at the start of each show.
     */
    private static ArrayList<Object> list = new ArrayList<Object>();

    private static GridView listViewImages;
    /**
     * The click handler looks up beans here by grid position, so this must be the same list, in
     * the same order, that the adapter shows.
     */
    private static List<Object> shapeList = new LinkedList<Object>();

    private static ListShapeAdapter adapter;
    private static Context context;

    /**
     * Builds and shows the picker dialog. The project list is rebuilt on every call, because the
     * static fields are cleared first.
     */
    public static void show(final Activity activity) {

        list.clear();
        shapeList.clear();
        adapter = null;

        // Set before getShapes runs, because getShapes builds the adapter from this context.
        context = activity.getBaseContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater = activity.getLayoutInflater();
        LinearLayout items = (LinearLayout) inflater.inflate(R.layout.projects, null);

        listViewImages = (GridView) items.findViewById(R.id.grid);

        // Must come after listViewImages is assigned, since getShapes sets the adapter on it.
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

        listViewImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                int i = position;

                DesignMainView.mode = 3;
                // Position maps straight into shapeList because getShapes gives the adapter that
                // same list object.
                ShapeBean imageBean = (ShapeBean) shapeList.get(i);

                Bitmap myImage = null;
                try {
                    myImage = loadPreview(imageBean.dir, imageBean.loc);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (myImage != null) {

                    // Re-encodes the decoded preview as PNG. PNG is lossless, so the quality value
                    // of 100 has no effect.
                    Bitmap.CompressFormat compressor = Bitmap.CompressFormat.PNG;
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                    myImage.compress(compressor, 100, bytes);

                    byte[] byteArray = bytes.toByteArray();

                    // The millisecond timestamp serves as the file name, so each pick writes a new
                    // file under "Extra" and does not overwrite an earlier one.
                    String datetime = System.currentTimeMillis() + "";
                    final String imageLocation = FileManager.getFilePath("Extra", datetime);

                    FileManager.save("Extra", datetime, byteArray);

                    // The current brush is remembered as prevBrush only when normalBrush accepts
                    // its type. Otherwise the older prevBrush is kept.
                    if (BrushManager.brush != null && BrushManager.normalBrush(BrushManager.brush.type))
                        BrushManager.prevBrush = BrushManager.brush;

                    ImageManager.imageUri = imageLocation;

                    BrushManager.brush = new com.dalvetec.design.brushes.Image(imageLocation);
                    Symmetry.type = 0;

                    GuideLines.clear();
                    Selection.clear();
                    StrictManager.clear();
                    StrokeManager.clear();

                    // Order matters here. The Image brush is assigned and the managers are cleared
                    // before Symmetry.init. The cast on the next line throws ClassCastException
                    // unless Symmetry.brush is an Image by then.
                    Symmetry.init();
                    ImageManager.init(imageLocation, (Image) Symmetry.brush);

                    // The dialog closes only when the preview decoded. If it did not, the dialog
                    // stays open.
                    alert.dismiss();

                }

            }
        });

        alert.show();
    }

    /**
     * Lists the project subdirectories and keeps each one whose first .painter file reports
     * version 3 or above. It then wraps them in ShapeBeans and attaches the adapter. The view
     * argument is the inflated dialog layout, which holds the placeholder text.
     */
    private static void getShapes(View view) {

        String[] pathFiles = FileManager.getEntries(FileManager.PAINTER_PROJECTS,
                false);
        // With no entries the method returns before any adapter is set. The grid stays empty and
        // the placeholder text stays visible.
        if (pathFiles == null) return;

        List<String> dirs = new LinkedList<String>();
        List<String> files = new LinkedList<String>();

        for (String s : pathFiles) {
            String dir = FileManager.PAINTER_PROJECTS + File.separator + s;
            String[] listFiles = FileManager.getEntries(dir, false);
            // only the first .painter file of each project directory is considered
            for (String fs : listFiles) {

                // dirs and files are appended together, so index i in one matches index i in the
                // other. A directory whose file is below version 3 or fails to read is dropped.
                if (fs.endsWith(".painter")) {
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

        for (int i = 0; i < files.size(); i++) {
            ShapeBean s = new ShapeBean();
            s.dir = dirs.get(i);
            s.loc = files.get(i);
            shapes.add(s);
            list.add(s);
        }

        // The placeholder text is hidden only when at least one project passed the version check.
        if (!files.isEmpty()) {
            TextView noneText = (TextView) view.findViewById(R.id.none_text);
            noneText.setVisibility(View.GONE);
        }

        // One list object is shared between shapeList and the adapter, which keeps grid positions
        // and click lookups aligned.
        shapeList = shapes;
        adapter = new ListShapeAdapter(context, shapes);
        listViewImages.setAdapter(adapter);

        return;
    }

    /**
     * dir is the project's subdirectory name under PAINTER_PROJECTS. loc is the .painter file name
     * inside it.
     */
    private static class ShapeBean {
        private String dir;
        private String loc;
    }

    /**
     * Grid adapter over ShapeBeans. Each row shows the thumbnail stored in the project file.
     */
    private static class ListShapeAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater = null;
        private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public List<Object> listImages;

        public ListShapeAdapter(Context context, List<Object> files) {

            this.context = context;
            this.listImages = files;

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {
            return listImages.size();
        }

        @Override
        public Object getItem(int position) {
            return listImages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            ViewHolder holder;

            if (convertView == null) {
                vi = inflater.inflate(R.layout.listview_row, null);
                holder = new ViewHolder();

                holder.imgViewImage = (ImageView) vi
                        .findViewById(R.id.project_preview);
                vi.setTag(holder);

            } else {
                holder = (ViewHolder) vi.getTag();
            }

            ShapeBean imageBean = (ShapeBean) listImages.get(position);

            holder.imgViewImage.setTag(imageBean.dir);

            Bitmap thumb = null;
            try {
                thumb = loadThumb(imageBean.dir, imageBean.loc);
            } catch (IOException e) {
                e.printStackTrace();
            }
            holder.imgViewImage.setImageBitmap(thumb);

            return vi;
        }

        public class ViewHolder {
            public TextView txtViewTitle;
            public ImageView imgViewImage;
        }

    }

    // File layout: 4-byte version; from version 3 on, a size-prefixed thumbnail
    // followed by a size-prefixed preview image.
    public static Bitmap loadThumb(String dir, String name) throws IOException {

        Debugger.print("Loading thumb");
        Debugger.print("dir = " + dir);
        Debugger.print("name = " + name);

        // ".painter" is added only when it is missing, so "sketch" and "sketch.painter" open the
        // same file.
        FileInputStream fileIn = FileManager.getFileInputStream(
                FileManager.PAINTER_PROJECTS + File.separator + dir,
                name + (name.endsWith(".painter") ? "" : ".painter")
        );

        if (fileIn == null) return null;

        try {
        BufferedInputStream buf = new BufferedInputStream(fileIn);
        FileChannel fc = fileIn.getChannel();
        fc.size();
        // The version is read as four bytes into a big-endian ByteBuffer. For example, bytes 00 00
        // 00 03 give 3. Only the first read is tested for end of stream, so an empty file returns
        // null.
        ByteBuffer bb = ByteBuffer.wrap(new byte[4]);
        int i = buf.read();
        bb.put((byte) i);
        if (i == -1)
            return null;
        for (int j = 1; j < 4; j++) {
            i = buf.read();
            bb.put((byte) i);
        }
        bb.rewind();
        int version = bb.getInt();
        Debugger.print("version = " + version);
        // Files below version 3 carry no image section, so null is returned for them.
        if (version >= 3) {

            bb = ByteBuffer.wrap(new byte[4]);
            for (int j = 0; j < 4; j++) {
                i = buf.read();
                bb.put((byte) i);
            }
            bb.rewind();
            int thumbSize = bb.getInt();
            Debugger.print("thumb size = ", thumbSize);

            // Rejects a negative size or one larger than the whole file. For a 1000-byte file, a
            // stored size of 5000 returns null.
            if (thumbSize < 0 || thumbSize > fc.size()) {
                return null;
            }

            bb = ByteBuffer.wrap(new byte[thumbSize]);
            for (int j = 0; j < thumbSize; j++) {
                i = buf.read();
                bb.put((byte) i);
            }
            byte[] array = bb.array();

            buf.close();
            fileIn.close();

            // decodeByteArray returns null when the bytes are not a decodable image.
            Bitmap image = BitmapFactory.decodeByteArray(array, 0, array.length);
            return image;
        }
        buf.close();
        fileIn.close();

        return null;
        } finally {
            fileIn.close();
        }
    }

    /**
     * Walks the same layout as loadThumb, but reads past the thumbnail to decode the second,
     * size-prefixed image. The result is used as the brush image.
     */
    public static Bitmap loadPreview(String dir, String name) throws IOException {

        Debugger.print("Loading preview");
        Debugger.print("dir = " + dir);
        Debugger.print("name = " + name);

        FileInputStream fileIn = FileManager.getFileInputStream(
                FileManager.PAINTER_PROJECTS + File.separator + dir,
                name + (name.endsWith(".painter") ? "" : ".painter")
        );

        if (fileIn == null) return null;

        BufferedInputStream buf = new BufferedInputStream(fileIn);
        FileChannel fc = fileIn.getChannel();
        fc.size();
        ByteBuffer bb = ByteBuffer.wrap(new byte[4]);
        int i = buf.read();
        bb.put((byte) i);
        if (i == -1) {
            fileIn.close();
            return null;
        }
        for (int j = 1; j < 4; j++) {
            i = buf.read();
            bb.put((byte) i);
        }
        bb.rewind();
        int version = bb.getInt();
        Debugger.print("version = " + version);
        if (version >= 3) {

            bb = ByteBuffer.wrap(new byte[4]);
            for (int j = 0; j < 4; j++) {
                i = buf.read();
                bb.put((byte) i);
            }
            bb.rewind();
            int thumbSize = bb.getInt();
            Debugger.print("thumb size = ", thumbSize);

            if (thumbSize < 0 || thumbSize > fc.size()) {
                fileIn.close();
                return null;
            }

            // skip over the thumbnail bytes
            bb = ByteBuffer.wrap(new byte[thumbSize]);
            // These bytes are read only to move the stream past the thumbnail, and they are then
            // thrown away.
            for (int j = 0; j < thumbSize; j++) {
                i = buf.read();
                bb.put((byte) i);
            }

            bb = ByteBuffer.wrap(new byte[4]);
            for (int j = 0; j < 4; j++) {
                i = buf.read();
                bb.put((byte) i);
            }
            bb.rewind();
            int previewSize = bb.getInt();
            Debugger.print("preview size = ", previewSize);

            // Same bound as the thumbnail size: negative, or larger than the file, returns null.
            if (previewSize < 0 || previewSize > fc.size()) {
                fileIn.close();
                return null;
            }

            bb = ByteBuffer.wrap(new byte[previewSize]);
            for (int j = 0; j < previewSize; j++) {
                i = buf.read();
                bb.put((byte) i);
            }
            byte[] array = bb.array();

            buf.close();
            fileIn.close();

            Bitmap image = BitmapFactory.decodeByteArray(array, 0, array.length);
            return image;
        }
        buf.close();
        fileIn.close();

        return null;
    }

    /**
     * Reads only the 4-byte version header and reports whether the file carries images. It returns
     * false for null arguments, a missing file or an empty file.
     */
    public static boolean hasPreview(String dir, String name) throws IOException {

        if (dir == null || name == null) return false;

        Debugger.print("dir = " + dir);
        Debugger.print("name = " + name);

        FileInputStream fileIn = FileManager.getFileInputStream(
                FileManager.PAINTER_PROJECTS + File.separator + dir,
                name + (name.endsWith(".painter") ? "" : ".painter")
        );

        if (fileIn == null) return false;

        try {
        BufferedInputStream buf = new BufferedInputStream(fileIn);
        FileChannel fc = fileIn.getChannel();
        fc.size();
        ByteBuffer bb = ByteBuffer.wrap(new byte[4]);
        int i = buf.read();
        bb.put((byte) i);
        if (i == -1)
            return false;
        for (int j = 1; j < 4; j++) {
            i = buf.read();
            bb.put((byte) i);
        }
        bb.rewind();
        int version = bb.getInt();
        Debugger.print("version = " + version);
        buf.close();
        fileIn.close();

        return version >= 3;
        } finally {
            fileIn.close();
        }
    }

}
