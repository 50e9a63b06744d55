/*
 * Shows a modal dialog for editing the current drawing style: fill and stroke colour, stroke
 * width, line cap and join, the order in which fill and stroke are drawn, and two effect choices.
 * The dialog writes each change directly into the static fields of PaintManager and StyleManager.
 * show inflates the layout and passes it to update, which finds each control, seeds it from the
 * current state and attaches listeners. Each listener changes shared state and then calls refresh,
 * which rebuilds the paint, redraws a small preview bitmap and re-marks the selected options. All
 * references are static, so update must run before refresh, since refresh reads the colour buttons
 * that update assigns.
 */
package com.dalvetec.design.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableRow;

import com.dalvetec.design.BrushManager;
import com.dalvetec.design.ColorButtonView;
import com.dalvetec.design.Container;
import com.dalvetec.design.FileManager;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.PaintManager;
import com.dalvetec.design.PathTracer;
import com.dalvetec.design.StyleManager;
import com.dalvetec.id.R;
import com.dalvetec.infinitestudio.interpolators.AccelInterpolator;
import com.dalvetec.infinitestudio.interpolators.DecelInterpolator;
import com.dalvetec.infinitestudio.interpolators.Interpolator;

import custom.utils.UsefulMethods;

import java.io.FileOutputStream;
import java.io.IOException;

public class PaintDialog {

    public static int fillColor;
    public static int fillAlpha;

    public static int strokeColor;
    public static int strokeAlpha;

    static Spinner capSpinner;
    static Spinner joinSpinner;

    static Button fillColorButton;
    static Button strokeColorButton;
    static Button shButton;

    /**
     * Set by show and used as the parent for every nested dialog opened from this one.
     */
    static Activity activity;
    /**
     * Base context of the activity; used only to build the two spinner adapters.
     */
    static Context context;

    /**
     * accel converts slider progress into a stored width, and decel converts a stored width back
     * into slider progress.
     */
    static Interpolator accel = new AccelInterpolator(1);
    static Interpolator decel = new DecelInterpolator(1);

    /**
     * Preview target; it is null before the first update and after destroy, and refresh then skips
     * drawing.
     */
    private static ImageView imageView;

    static SeekBar sizeSeek;

    /**
     * Background that marks the chosen cap, join and order button; the other buttons are reset to
     * transparent first.
     */
    static int selected = Color.LTGRAY;

    /**
     * onDismiss is attached to the built dialog, so the caller is notified both when Close is
     * pressed and when the cancelable dialog is dismissed by back or an outside tap.
     */
    public static void show(Activity activity, DialogInterface.OnDismissListener onDismiss) {
        PaintDialog.activity = activity;
        context = activity.getBaseContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater factory = activity.getLayoutInflater();
        // Inflated without a parent; the dialog builder adopts it through setView.
        final RelativeLayout items = (RelativeLayout) factory.inflate(R.layout.paint_dialog,
                null);

        // Listeners are wired before the dialog is shown, but the preview has no size yet, so any
        // refresh triggered now returns early.
        update(items);
        builder.setView(items);

        builder.setCancelable(true);
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.setOnDismissListener(onDismiss);
        alert.show();
    }

    /**
     * Can run more than once on the same root, as it does after the custom style dialog closes;
     * each run finds the views again, replaces every listener and reseeds the slider and spinners
     * from current state.
     */
    static void update(final View items) {

        imageView = (ImageView) items.findViewById(R.id.paint_imageview);

        fillColorButton = (Button) items.findViewById(R.id.fill_color_button);
        fillColorButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ColorDialog.show(activity, new ColorDialog.ColorListener() {

                    public void onCancel() {

                    }

                    public void onColorFinish(int red, int green, int blue, int alpha) {
                        // In STROKE_NO_FILL the stroke colour button is hidden, so this button
                        // edits the stroke colour instead; otherwise it sets the fill colour and
                        // mirrors it into ColorButtonView.
                        if (StyleManager.order == StyleManager.STROKE_NO_FILL) {
                            StyleManager.setStrokeColor(Color.rgb(red, green, blue), alpha);
                        } else {
                            PaintManager.color = Color.rgb(red, green, blue);
                            PaintManager.alpha = alpha;
                            ColorButtonView.paint.setColor(PaintManager.color);
                            ColorButtonView.paint.setAlpha(PaintManager.alpha);
                            ColorButtonView.fullPaint.setColor(Color.rgb(red, green, blue));
                            // fullPaint is kept fully opaque, while paint carries the chosen
                            // alpha.
                            ColorButtonView.fullPaint.setAlpha(255);
                            Container.handler.sendEmptyMessage(99);
                        }
                        refresh(items);
                    }
                });
            }
        });
        strokeColorButton = (Button) items.findViewById(R.id.stroke_color_button);
        strokeColorButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ColorDialog.show(activity, new ColorDialog.ColorListener() {

                    public void onCancel() {

                    }

                    public void onColorFinish(int red, int green, int blue, int alpha) {
                        // This button is visible only in the two orders that draw both fill and
                        // stroke.
                        StyleManager.setStrokeColor(Color.rgb(red, green, blue), alpha);
                        refresh(items);
                    }
                });
            }
        });

        sizeSeek = (SeekBar) items.findViewById(R.id.seek_size);
        sizeSeek.setInterpolator(new AccelerateInterpolator());
        // Progress runs from 0 to 100 and is passed to the interpolators with 100 as its range.
        sizeSeek.setMax(100);
        sizeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // With stroke only, the slider drives PaintManager.width; otherwise it drives
                // StyleManager.strokeSize, divided by 20 when the size is relative. For example,
                // an interpolated 40 becomes a relative size of 2.
                if (StyleManager.order == StyleManager.STROKE_NO_FILL) {
                    PaintManager.width = accel.interpolate(100, progress, 100);
                } else {
                    StyleManager.strokeSize = accel.interpolate(100, progress, 100) / (StyleManager.strokeSizeIsRelative ? 20 : 1);
                }

                refresh(items);
            }
        });
        // setProgress calls the listener above whenever the value differs from the current
        // progress, so the stored size is rewritten from the converted progress and refresh runs.
        // The int cast truncates the result.
        if (StyleManager.order == StyleManager.STROKE_NO_FILL) {
            sizeSeek.setProgress((int) decel.interpolate(100, PaintManager.width, 100));
        } else {
            // A relative size is multiplied by 5 before the cast, so small relative values can
            // still reach the integer range.
            sizeSeek.setProgress((int) (decel.interpolate(100, StyleManager.strokeSize,
                    100) * (StyleManager.strokeSizeIsRelative ? 5 : 1)));
        }

        // Both spinners load the same special_array; the first reads and writes
        // PaintManager.special, and the second reads and writes special2.
        Spinner specialSpinner = (Spinner) items.findViewById(R.id.fill_special_spinner);
        ArrayAdapter<CharSequence> specialAdapter = ArrayAdapter.createFromResource(context,
                R.array.special_array, android.R.layout.simple_spinner_item);
        specialAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        specialSpinner.setAdapter(specialAdapter);
        specialSpinner.setSelection(PaintManager.special);

        Spinner specialSpinner2 = (Spinner) items.findViewById(R.id.stroke_special_spinner);
        ArrayAdapter<CharSequence> specialAdapter2 = ArrayAdapter.createFromResource(context,
                R.array.special_array, android.R.layout.simple_spinner_item);
        specialAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        specialSpinner2.setAdapter(specialAdapter2);
        specialSpinner2.setSelection(PaintManager.special2);

        final TableRow specialRow2 = (TableRow) items.findViewById(R.id.special_row_2);

        // The second effect row is hidden in the two single-part orders, because only one of fill
        // and stroke is drawn there.
        if (StyleManager.order == StyleManager.STROKE_NO_FILL || StyleManager.order == StyleManager.FILL_NO_STROKE) {
            specialRow2.setVisibility(View.GONE);
        } else {
            specialRow2.setVisibility(View.VISIBLE);
        }

        // Each order button sets StyleManager.order and the second effect row's visibility itself;
        // refresh then handles the cap, join, width and stroke colour controls.
        ImageView ordersFill = (ImageView) items.findViewById(R.id.orders_button_fill);
        ordersFill.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StyleManager.order = StyleManager.FILL_NO_STROKE;
                specialRow2.setVisibility(View.GONE);
                refresh(items);
            }
        });
        ImageView ordersStroke = (ImageView) items.findViewById(R.id.orders_button_stroke);
        ordersStroke.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StyleManager.order = StyleManager.STROKE_NO_FILL;
                specialRow2.setVisibility(View.GONE);
                refresh(items);
            }
        });
        ImageView ordersFillStroke = (ImageView) items.findViewById(R.id.orders_button_fill_stroke);
        ordersFillStroke.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StyleManager.order = StyleManager.FILL_THEN_STROKE;
                specialRow2.setVisibility(View.VISIBLE);
                refresh(items);
            }
        });
        ImageView ordersStrokeFill = (ImageView) items.findViewById(R.id.orders_button_stroke_fill);
        ordersStrokeFill.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StyleManager.order = StyleManager.STROKE_THEN_FILL;
                specialRow2.setVisibility(View.VISIBLE);
                refresh(items);
            }
        });

        // Cap codes are butt 0, round 1 and square 2, the same mapping that showSelectedCap reads.
        ImageView capButt = (ImageView) items.findViewById(R.id.cap_butt_button);
        capButt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PaintManager.cap = 0;
                refresh(items);
            }
        });
        ImageView capRound = (ImageView) items.findViewById(R.id.cap_round_button);
        capRound.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PaintManager.cap = 1;
                refresh(items);
            }
        });
        ImageView capSquare = (ImageView) items.findViewById(R.id.cap_square_button);
        capSquare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PaintManager.cap = 2;
                refresh(items);
            }
        });

        // Join codes are bevel 0, miter 1 and round 2; the round and miter buttons are not
        // numbered in screen order, and showSelectedJoin uses the same mapping.
        ImageView joinBevel = (ImageView) items.findViewById(R.id.join_bevel_button);
        joinBevel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PaintManager.join = 0;
                refresh(items);
            }
        });
        ImageView joinRound = (ImageView) items.findViewById(R.id.join_round_button);
        joinRound.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PaintManager.join = 2;
                refresh(items);
            }
        });
        ImageView joinMiter = (ImageView) items.findViewById(R.id.join_miter_button);
        joinMiter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PaintManager.join = 1;
                refresh(items);
            }
        });

        // Saves the current style under a name the user types; the prompt cannot be cancelled and
        // has only an Ok button.
        Button save = (Button) items.findViewById(R.id.save_button);
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                final EditText input = new EditText(activity);
                alert.setView(input);
                alert.setMessage("Enter a Name:");
                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The name is trimmed before the suffix check, so " bold " becomes
                        // "bold.style" and "bold.style" is kept as is. An empty entry gives
                        // ".style".
                        String value = input.getText().toString().trim();

                        String temp = value;
                        temp += (temp.endsWith(".style") ? "" : ".style");

                        // The file is placed in the "Styles" folder that FileManager manages; an
                        // IOException from save is only printed, and the dialog closes either way.
                        FileOutputStream fo = FileManager.getFileOutputStream("Styles", temp);
                        try {
                            StyleManager.style.save(fo);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });

                alert.setCancelable(false);
                alert.show();
            }
        });

        Button styles = (Button) items.findViewById(R.id.styles_button);
        styles.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // After a custom style is chosen, refresh redraws with the new state and update
                // reseeds the controls. Brush settings are then saved for the current type and
                // ColorButtonView is synced, with fullPaint kept opaque as in the fill colour
                // handler.
                CustomStyleDialog.show(activity, new DialogInterface.OnDismissListener() {

                    public void onDismiss(DialogInterface dialog) {
                        PaintDialog.refresh(items);
                        PaintDialog.update(items);

                        BrushManager.saveBrushSettings(BrushManager.type);
                        ColorButtonView.paint.setColor(PaintManager.color);
                        ColorButtonView.fullPaint.setColor(PaintManager.color);
                        ColorButtonView.paint.setAlpha(PaintManager.alpha);
                        ColorButtonView.fullPaint.setAlpha(255);
                        Container.handler.sendEmptyMessage(99);

                    }
                });

            }
        });

        specialSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                // special is set before the first refresh so the preview shows the new choice at
                // once. A changed choice at positions 1 to 3 opens an effect dialog with target 0,
                // and the preview refreshes again when that dialog closes. The spinner also reports
                // the value it was set to once laid out, which only refreshes.
                boolean changed = position != PaintManager.special;
                PaintManager.special = position;
                refresh(items);
                if (!changed) return;
                switch (position) {
                    // Position 0 is the no-dialog choice; it rebuilds the paint and redraws the
                    // preview once more.
                    case 0:
                        PaintManager.create();
                        refresh(items);
                        break;
                    case 1:
                        BlurDialog.show(activity, 0, new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface arg0) {
                                refresh(items);
                            }
                        });
                        break;
                    case 2:
                        EmbossDialog.show(activity, 0, new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface arg0) {
                                refresh(items);
                            }
                        });
                        break;
                    case 3:
                        ShadowDialog.show(activity, 0, new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface arg0) {
                                refresh(items);
                            }
                        });
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        // Selection changes of the second spinner are handled by SecondEffectListener, which
        // receives the same root view.
        specialSpinner2.setOnItemSelectedListener(new SecondEffectListener(items));

    }

    /**
     * Rebuilds the paint from PaintManager, draws the sample shape with the current style into a
     * fresh bitmap, and then syncs every selector and row with the current order. If the preview
     * has not been laid out, the method returns before syncing any of the controls, so the buttons
     * keep their earlier highlights until a later refresh.
     */
    public static void refresh(View view) {
        PaintManager.create();

        if (imageView != null) {
            int iw = imageView.getWidth();
            int ih = imageView.getHeight();
            if (iw == 0 || ih == 0) return;

            // The bitmap width is fixed at 300, and its height is derived from the preview view's
            // size by UsefulMethods.getAdjustedValue.
            int w = 300;
            int h = UsefulMethods.getAdjustedValue(iw, w, ih);

            Bitmap image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(image);

            // The preview is filled with the drawing's background colour from LayersManager, so it
            // is seen on the same backdrop as the canvas.
            canvas.drawColor(LayersManager.background);

            PathTracer temp = getPath(w, h);
            // Moves the origin to the centre, because getPath builds its shape around (0, 0).
            canvas.translate(w / 2, h / 2);

            StyleManager.style.drawPath(canvas, temp);

            imageView.setImageBitmap(image);
        }

        showSelectedCap(view);
        showSelectedJoin(view);
        showSelectedOrder(view);

        // The fill button shows PaintManager.color, while the stroke button shows the colour held
        // by StyleManager.
        fillColorButton.setBackgroundColor(PaintManager.color);
        strokeColorButton.setBackgroundColor(StyleManager.getStrokeColor());

        TableRow capRow = (TableRow) view.findViewById(R.id.cap_row);
        // The cap, join and width rows are hidden only in FILL_NO_STROKE, because no stroke is
        // drawn there.
        if (StyleManager.order == StyleManager.FILL_NO_STROKE) {
            capRow.setVisibility(View.GONE);
        } else {
            capRow.setVisibility(View.VISIBLE);
        }
        TableRow joinRow = (TableRow) view.findViewById(R.id.join_row);
        if (StyleManager.order == StyleManager.FILL_NO_STROKE) {
            joinRow.setVisibility(View.GONE);
        } else {
            joinRow.setVisibility(View.VISIBLE);
        }

        TableRow widthRow = (TableRow) view.findViewById(R.id.width_row);
        if (StyleManager.order == StyleManager.FILL_NO_STROKE) {
            widthRow.setVisibility(View.GONE);
        } else {
            widthRow.setVisibility(View.VISIBLE);
        }

        // INVISIBLE rather than GONE keeps the button's space in the layout. In STROKE_NO_FILL the
        // fill button takes over the stroke colour.
        if (StyleManager.order == StyleManager.STROKE_NO_FILL || StyleManager.order == StyleManager.FILL_NO_STROKE) {
            strokeColorButton.setVisibility(View.INVISIBLE);
        } else {
            strokeColorButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Coordinates are relative to the centre and run from -0.4w to 0.4w; with w set to 300, the
     * shape spans x from -120 to 120. The closed branch joins four quadratic curves into a leaf
     * outline that reaches 0.1h above and below the centre.
     */
    private static PathTracer getPath(int w, int h) {
        PathTracer temp = new PathTracer();
        temp.moveTo(w * -0.4f, 0);

        // open curve for stroke-only orders, closed shape otherwise
        if (StyleManager.order == StyleManager.STROKE_NO_FILL || StyleManager.order == StyleManager.STROKE_THEN_STROKE) {
            temp.quadTo(w * -0.2f, h * -0.2f, 0 * w, 0);
            temp.quadTo(w * 0.2f, h * 0.2f, w * 0.4f, 0);
        } else {
            temp.quadTo(w * -0.2f, h * -0.3f, 0 * w, h * -0.1f);
            temp.quadTo(w * 0.2f, h * 0.1f, w * 0.4f, 0);
            temp.quadTo(w * 0.2f, h * 0.3f, 0 * w, h * 0.1f);
            temp.quadTo(w * -0.2f, h * -0.1f, w * -0.4f, 0);
            temp.close();
        }
        return temp;
    }

    /**
     * All three buttons are cleared first; a cap code outside 0 to 2 leaves none of them marked.
     */
    private static void showSelectedCap(View view) {
        ImageView capButt = (ImageView) view.findViewById(R.id.cap_butt_button);
        ImageView capRound = (ImageView) view.findViewById(R.id.cap_round_button);
        ImageView capSquare = (ImageView) view.findViewById(R.id.cap_square_button);

        capButt.setBackgroundColor(Color.TRANSPARENT);
        capRound.setBackgroundColor(Color.TRANSPARENT);
        capSquare.setBackgroundColor(Color.TRANSPARENT);

        switch (PaintManager.cap) {
            case 0:
                capButt.setBackgroundColor(selected);
                break;
            case 1:
                capRound.setBackgroundColor(selected);
                break;
            case 2:
                capSquare.setBackgroundColor(selected);
                break;
        }
    }

    /**
     * Miter is code 1 and round is code 2, matching the join button handlers in update.
     */
    private static void showSelectedJoin(View view) {
        ImageView joinBevel = (ImageView) view.findViewById(R.id.join_bevel_button);
        ImageView joinRound = (ImageView) view.findViewById(R.id.join_round_button);
        ImageView joinMiter = (ImageView) view.findViewById(R.id.join_miter_button);

        joinBevel.setBackgroundColor(Color.TRANSPARENT);
        joinRound.setBackgroundColor(Color.TRANSPARENT);
        joinMiter.setBackgroundColor(Color.TRANSPARENT);

        switch (PaintManager.join) {
            case 0:
                joinBevel.setBackgroundColor(selected);
                break;
            case 1:
                joinMiter.setBackgroundColor(selected);
                break;
            case 2:
                joinRound.setBackgroundColor(selected);
                break;
        }
    }

    /**
     * Compares StyleManager.order against literal values: 0 marks fill, 1 stroke, 2 fill then
     * stroke and 3 stroke then fill. Any other value leaves no button marked.
     */
    private static void showSelectedOrder(View view) {
        ImageView ordersFill = (ImageView) view.findViewById(R.id.orders_button_fill);
        ImageView ordersStroke = (ImageView) view.findViewById(R.id.orders_button_stroke);
        ImageView ordersFillStroke = (ImageView) view.findViewById(R.id.orders_button_fill_stroke);
        ImageView ordersStrokeFill = (ImageView) view.findViewById(R.id.orders_button_stroke_fill);

        ordersFill.setBackgroundColor(Color.TRANSPARENT);
        ordersStroke.setBackgroundColor(Color.TRANSPARENT);
        ordersFillStroke.setBackgroundColor(Color.TRANSPARENT);
        ordersStrokeFill.setBackgroundColor(Color.TRANSPARENT);

        switch (StyleManager.order) {
            case 0:
                ordersFill.setBackgroundColor(selected);
                break;
            case 1:
                ordersStroke.setBackgroundColor(selected);
                break;
            case 2:
                ordersFillStroke.setBackgroundColor(selected);
                break;
            case 3:
                ordersStrokeFill.setBackgroundColor(selected);
                break;
        }
    }

    /**
     * Drops the preview reference, so a later refresh skips the bitmap work; the static button
     * references are left set.
     */
    public static void destroy() {
        imageView = null;
    }

}
