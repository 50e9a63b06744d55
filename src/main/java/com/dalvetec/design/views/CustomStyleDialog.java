/*
 * Shows a dialog that lists the saved styles in the "Styles" folder as a grid of thumbnails. A tap
 * copies the chosen style into the current one and rebuilds paint, brush and symmetry; a long
 * press offers to delete it. show resets the shared static state, builds the dialog and wires both
 * grid listeners, then getShapes loads every ".style" file into a ShapeBean and appends it to both
 * list and shapeList in the same order. Both handlers look up list by grid position, and a delete
 * removes that position from both lists, so the two must stay aligned. The caller's dismiss
 * listener is attached to the dialog.
 */
package com.dalvetec.design.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
import com.dalvetec.design.PaintManager;
import com.dalvetec.design.Style;
import com.dalvetec.design.StyleManager;
import com.dalvetec.design.brushes.Symmetry;
import com.dalvetec.id.R;

import custom.utils.Debugger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CustomStyleDialog {

    static ListShapeAdapter adapter;
    /**
     * Beans in load order; the click and delete handlers index this list by grid position, so it
     * must match shapeList entry for entry.
     */
    static ArrayList<Object> list = new ArrayList<Object>();
    static GridView listViewImages;
    /**
     * Base context of the activity last passed to show, used to build adapters inside the
     * listeners.
     */
    static Context context;
    /**
     * Backs the adapter; getShapes replaces it with a new list holding the same beans as list.
     */
    static List<Object> shapeList = new LinkedList<Object>();

    public static void show(final Activity activity,
            final DialogInterface.OnDismissListener listener) {
        // The fields are static, so they are cleared first; otherwise a second showing would
        // append every style again after the first showing's entries.
        list.clear();
        shapeList.clear();
        adapter = null;
        context = activity.getBaseContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LinearLayout items = (LinearLayout) activity.getLayoutInflater().inflate(
                R.layout.custom_styles, null);
        builder.setView(items);
        builder.setCancelable(true);
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(true);
        final AlertDialog alert = builder.create();

        listViewImages = (GridView) items.findViewById(R.id.grid);
        // Returning true consumes the long press, so the item click listener does not also fire
        // and apply the style.
        listViewImages.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(final AdapterView<?> parent, final View view,
                    final int position, final long id) {
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setMessage("Would you like to delete this Style?");
                alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The file is deleted first, then the same index is dropped from both
                        // lists. For example, deleting position 2 of 5 leaves 4 entries, and the
                        // new adapter shows the old positions 3 and 4 at 2 and 3.
                        FileManager.delete("Styles", ((ShapeBean) list.get(position)).loc);
                        list.remove(position);
                        shapeList.remove(position);
                        adapter = new ListShapeAdapter(context, shapeList);
                        listViewImages.setAdapter(adapter);
                    }
                });
                alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                alert.show();
                return true;
            }
        });
        listViewImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Debugger.print("Style Clicked");
                // The saved style is copied into the shared StyleManager.style. Its dependents are
                // then rebuilt in this order: explode, paint, brush settings saved for the current
                // type, brush recreated, symmetry reinitialised.
                ShapeBean imageBean = (ShapeBean) list.get(position);
                StyleManager.style.set(imageBean.style);
                StyleManager.explode();

                PaintManager.create();
                BrushManager.saveBrushSettings(BrushManager.type);
                BrushManager.create();
                Symmetry.init();

                alert.dismiss();
            }
        });

        // The grid is filled before show, so the dialog opens with its adapter already set.
        getShapes(items);

        alert.setOnDismissListener(listener);

        alert.show();
    }

    /**
     * Keeps only names ending in ".style" and loads each through Style.load with a 4-byte scratch
     * buffer. A file whose load throws IOException is still added, with whatever the failed load
     * left in its new Style. When getFiles returns null, no adapter is set and the placeholder
     * text stays visible.
     */
    private static void getShapes(View view) {
        String[] pathFiles = FileManager.getFiles("Styles", false);

        if (pathFiles != null) {
            List<String> files = new LinkedList<String>();
            for (String s : pathFiles) {
                if (s.endsWith(".style")) {
                    files.add(s);
                }
            }
            List<Object> shapes = new LinkedList<Object>();
            Debugger.print("files = " + files.size());
            for (String p : files) {
                Debugger.print("file = " + p);
                ShapeBean s = new ShapeBean();
                s.loc = p;
                BufferedInputStream in = null;
                try {
                    s.style = new Style();
                    in = new BufferedInputStream(FileManager.getFile("Styles",
                                    s.loc));
                    s.style.load(
                            in,
                            ByteBuffer.allocate(4));
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    FileManager.closeQuietly(in);
                }
                shapes.add(s);
                list.add(s);
            }
            // The placeholder is hidden whenever at least one ".style" name was found, even if its
            // load failed.
            if (!files.isEmpty()) {
                ((TextView) view.findViewById(R.id.none_text)).setVisibility(View.GONE);
            }
            shapeList = shapes;
            adapter = new ListShapeAdapter(context, shapeList);
            listViewImages.setAdapter(adapter);
        }
    }

    /**
     * Rows are recycled through a ViewHolder stored as each row's tag. Each bind draws the style
     * into a new 128x128 ARGB bitmap with drawThumb.
     */
    static class ListShapeAdapter extends BaseAdapter {

        private LayoutInflater inflater = null;

        private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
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
            // A row is inflated and tagged only when the grid offers no recycled view.
            if (convertView == null) {
                vi = inflater.inflate(R.layout.listview_row, null);
                holder = new ViewHolder();
                vi.setBackgroundColor(Color.WHITE);
                holder.imgViewImage = (ImageView) vi.findViewById(R.id.project_preview);

                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }

            ShapeBean imageBean = (ShapeBean) listImages.get(position);

            // The image view is tagged with the style's file name in the Styles folder.
            holder.imgViewImage.setTag(imageBean.loc);
            Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            imageBean.style.drawThumb(canvas);
            holder.imgViewImage.setImageBitmap(bitmap);

            return vi;
        }

        public class ViewHolder {
            public ImageView imgViewImage;
            public TextView txtViewTitle;
        }
    }

    /**
     * Pairs a loaded Style with its file name, which the delete handler passes to
     * FileManager.delete.
     */
    static class ShapeBean {
        public Style style;
        String loc;
    }
}
