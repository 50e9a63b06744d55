/*
 * Keeps the drawing's layers in one static ordered list, together with the selected index and a
 * set of offscreen bitmaps, and renders, exports and persists them. The redraw methods split the
 * list around the selected layer: layers below it go into bottom, the selected one into image and
 * those above into top, and draw(Canvas) composites these three with the live tool overlays.
 * Exports flatten the layers into image, sometimes scaling the paths or rendering tiles that are
 * stitched into one PNG, then restore camera-sized bitmaps and redraw. Loading and saving cover a
 * text .proj format, a design2 text header with per-layer stroke files, binary .design headers,
 * stamps, shapes and painter projects. All state is static and shared between threads, so init or
 * refresh must allocate the bitmaps before anything draws, and several methods lock on the layers
 * list.
 */
package com.dalvetec.design;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Path;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.Time;

import com.dalvetec.design.brushes.Brush;
import com.dalvetec.design.brushes.Clip;
import com.dalvetec.design.brushes.Cut;
import com.dalvetec.design.brushes.Eraser;
import com.dalvetec.design.brushes.FatFinger;
import com.dalvetec.design.brushes.Image;
import com.dalvetec.design.brushes.Symmetry;
import com.dalvetec.design.brushes.Transformer;
import com.dalvetec.design.views.DesignMainView;
import com.dalvetec.design.views.GridView;
import com.dalvetec.id.DesignMain;
import com.dalvetec.id.Gallery;

import custom.utils.Debugger;
import custom.utils.EPS;
import custom.utils.PngUtils;
import custom.utils.Point;
import custom.utils.SVG;
import custom.utils.UsefulMethods;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Static holder for the layer list, the composited bitmaps and the file formats; it is never
 * instantiated in the code shown, and every member is reached through the class.
 */
public class LayersManager {

	/**
	 * Values for loadType, chosen by the switch in load(); DESIGN (0) is also what the code passes
	 * to new Layer when it creates a default layer.
	 */
	public static final int DESIGN = 0;
	public static final int PROJ = 1;
	public static final int IMAGE = 2;
	public static final int BLANK = 3;
	public static final int SKETCH_TAG = 2;
	public static final int TILE_TAG = 1;
	public static final int PREVIEW_TAG = 3;
	public static final int IMPORT_PAINT = 5;
	public static final int SVG = 6;
	public static final int EPS = 7;
	public static final int HEADER_SIZE = 24;
	public static final int LAYER_ATTRIBUTES_SIZE = 10;
	static final int CURRENT_VERSION = 5;
	private static final int PAINTER_VERSION = 4;

	/**
	 * Line prefixes for the text project formats; in this class CAMERA, BACKGROUND_COLOR, BOUNDS
	 * and GRID start the header lines written by saveProject2 and saveProjectNoStrokes2, each
	 * followed by space-separated values.
	 */
	public static final String PAINT = "PAINT";
	public static final String END_PAINT = "END-PAINT";
	public static final String STYLE = "STYLE";
	public static final String END_STYLE = "END-STYLE";
	public static final String STYLE_FILL = "STYLE-FILL";
	public static final String STYLE_STROKE = "STYLE-STROKE";
	public static final String STYLE_ORDER = "STYLE-ORDER: ";
	public static final String STYLE_SIZE = "STYLE-SIZE: ";
	public static final String STYLE_STROKE_SIZE = "STYLE-STROKE-SIZE: ";
	public static final String END_STROKE = "END-STROKE";
	public static final String STYLE_COLOR_DISTANCE = "STYLE-COLOR-DISTANCE: ";
	public static final String PAINT_ALPHA = "PAINT-ALPHA: ";
	public static final String PAINT_COLOR = "PAINT-COLOR: ";
	public static final String PAINT_SIZE = "PAINT-SIZE: ";
	public static final String PAINT_WIDTH = "PAINT-WIDTH: ";
	public static final String PAINT_CAP = "PAINT-CAP: ";
	public static final String PAINT_JOIN = "PAINT-JOIN: ";
	public static final String PAINT_STYLE = "PAINT-STYLE: ";
	public static final String ATTRIBUTES = "ATTRIBUTES: ";
	public static final String END_ATTRIBUTES = "END-ATTRIBUTES";
	public static final String ATTRIBUTE_BRUSH = "ATTRIBUTE_BRUSH: ";
	public static final String ATTRIBUTE_IMAGE = "ATTRIBUTE_IMAGE: ";
	public static final String ATTRIBUTE_SKEW_X = "ATTRIBUTE_SKEW_X: ";
	public static final String ATTRIBUTE_SCALE_X = "ATTRIBUTE_SCALE_X: ";
	public static final String ATTRIBUTE_LINE_SPACING = "ATTRIBUTE_LINE_SPACING: ";
	public static final String ATTRIBUTE_SOFTNESS = "ATTRIBUTE_SOFTNESS: ";
	public static final String ATTRIBUTE_PERCEPTION = "ATTRIBUTE_PERCEPTION: ";
	public static final String ATTRIBUTE_SYMMETRY = "ATTRIBUTE_SYMMETRY: ";
	public static final String ATTRIBUTE_DATA = "ATTRIBUTE_DATA: ";
	public static final String ATTRIBUTE_TEXT_FONT = "ATTRIBUTE_TEXT_FONT: ";
	public static final String ATTRIBUTE_TEXT_SIZE = "ATTRIBUTE_TEXT_SIZE: ";
	public static final String ATTRIBUTE_TEXT_ITALIC = "ATTRIBUTE_TEXT_ITALIC: ";
	public static final String ATTRIBUTE_TEXT_BOLD = "ATTRIBUTE_TEXT_BOLD: ";
	public static final String ATTRIBUTE_TEXT_ALIGN = "ATTRIBUTE_TEXT_ALIGN: ";
	public static final String BACKGROUND_COLOR = "BACKGROUND-COLOR: ";
	public static final String LAYER = "LAYER: ";
	public static final String PATH = "PATH";
	public static final String MOVE_TO = "M: ";
	public static final String LINE_TO = "L: ";
	public static final String CUBIC_TO = "C: ";
	public static final String QUAD_TO = "Q: ";
	public static final String STROKE = "STROKE: ";
	public static final String END_PATH = "END-PATH";
	public static final String END_LAYER = "END-LAYER";
	public static final String GROUP = "GROUP: ";
	public static final String END_GROUP = "END-GROUP";
	public static final String GRID = "GRID: ";
	public static final String CAMERA = "CAMERA: ";
	public static final String PAINT_SPECIAL_BLUR = "PAINT-SPECIAL-BLUR: ";
	public static final String PAINT_SPECIAL_CLIP = "PAINT-SPECIAL-CLIP";
	public static final String PAINT_SPECIAL_EMBOSS = "PAINT-SPECIAL-EMBOSS: ";
	public static final String PAINT_SPECIAL_SHADOW = "PAINT-SPECIAL-SHADOW: ";
	public static final String SWATCH = "COLOR-PALETTE: ";
	public static final String BOUNDS = "BOUNDS: ";
	public static final String COMMENT = "#";
	public static final String CLOSE = "V";

	/**
	 * Hit-tests the point against the selected layer only and returns null when no stroke matches;
	 * getSelected may first create a default layer if the list is empty.
	 */
	public static Stroke getStroke(float x, float y) {
		Stroke s = getSelected().getStroke(x, y);
		if (s == null) {
			s = null;
		}
		return s;
	}
	
	/**
	 * Both lookups delegate to the selected layer, so a stroke that lives in another layer is not
	 * found here.
	 */
	public static Stroke getStroke(Stroke s) {
		return getSelected().getStroke(s);
	}
	
	public static int getStrokeIndex(Stroke s) {
		return getSelected().getStrokeIndex(s);
	}

	/**
	 * Index 0 is the bottom layer: redrawAll draws lower indices into bottom and higher ones into
	 * top, and saving writes the layers in this order. Several methods lock on this list object,
	 * but load(), SVG and EPS loading replace or clear it without that lock.
	 */
	public static List<Layer> layers = new LinkedList<Layer>();
	/**
	 * Id handed to the next new Layer; each creation site increments it afterwards, and undo
	 * actions decrement it again.
	 */
	public static int id;
	/**
	 * Index of the active layer; getSelected and the redraw methods clamp it into range before
	 * use, because removals elsewhere can leave it past the end.
	 */
	public static int selected = 0;

	/**
	 * image holds the selected layer at Camera.w by Camera.h during normal editing; export methods
	 * reallocate it at other sizes and then put camera-sized bitmaps back. fader holds the clip
	 * mask punched out of image in clip mode.
	 */
	public static Bitmap image = null;
	public static Bitmap fader = null;
	public static Canvas mCanvas;
	public static Canvas fCanvas;
	public static Canvas tCanvas;
	public static Canvas bottomCanvas;
	public static Canvas topCanvas;
	private static Context context;
	public static int background;
	/**
	 * Base length in pixels used by getImageWidth and getImageHeight for the longer image side.
	 */
	public static int size = 600;
	public static int orientation;
	/**
	 * Decides which branch load() takes; it starts as a blank canvas.
	 */
	public static int loadType = BLANK;
	public static Bitmap temp = null;
	public static Bitmap bottom = null;
	public static Bitmap top = null;
	public static Bitmap tempSmall = null;
	public static Bitmap tempSmall2 = null;
	/**
	 * Fixed canvas rectangle in screen coordinates when a size is defined, null for an unbounded
	 * drawing. The size-based exports translate by -bounds.left and -bounds.top, so they need it
	 * set.
	 */
	public static Rect bounds;
	public static int imageW;
	public static int imageH;
	public static SVG svg;
	public static EPS eps;
	
	public static boolean hasBackImage = false;
	public static boolean filterImages = false;

	/**
	 * Stores the context and background color, allocates the bitmaps only on the first call, and
	 * guarantees at least one layer with id reset to 1 so the next layer gets id 1. Clearing
	 * redrawing here releases a flag that an interrupted asynchronous redraw could have left set.
	 */
	public static void init(Context context, int color) {
		LayersManager.context = context;
		LayersManager.background = color;

		if (image == null) {
			refresh();
		}

		if (layers.isEmpty()) {
			layers.add(new Layer(DESIGN));
			id = 1;
		}
		
		filter.setFilterBitmap(filterImages);
		
		redrawing = false;
	}

	/**
	 * Allocates five bitmaps at the current camera size and binds a canvas to each; it must run
	 * again whenever Camera.w or Camera.h change, because the drawing code paints these bitmaps at
	 * 0,0 assuming that size.
	 */
	public static void refresh() {
		image = Bitmap.createBitmap(Camera.w, Camera.h, Config.ARGB_8888);
		fader = Bitmap.createBitmap(Camera.w, Camera.h, Config.ARGB_8888);
		bottom = Bitmap.createBitmap(Camera.w, Camera.h, Config.ARGB_8888);
		top = Bitmap.createBitmap(Camera.w, Camera.h, Config.ARGB_8888);
		temp = Bitmap.createBitmap(Camera.w, Camera.h, Config.ARGB_8888);

		mCanvas = new Canvas(image);
		fCanvas = new Canvas(fader);
		tCanvas = new Canvas(temp);
		bottomCanvas = new Canvas(bottom);
		topCanvas = new Canvas(top);
		
	}

	/**
	 * Returns a usable layer even when the list is empty by creating one (id 0, then id becomes
	 * 1). The index is clamped into [0, size-1]; for example selected 5 with 3 layers becomes 2,
	 * and -1 becomes 0.
	 */
	public static Layer getSelected() {
		
		if (layers.isEmpty()) {
			id = 0;
			layers.add(new Layer(DESIGN));
			id++;
			selected = 0;
		}

		if (selected < 0) {
			selected = 0;
		}
		if (selected > layers.size() - 1) {
			selected = layers.size() - 1;
		}

		return layers.get(selected);
	}
	
	/**
	 * Paint used when bitmaps are drawn; init turns its bitmap filtering on or off from
	 * filterImages.
	 */
	public static Paint filter = new Paint();

	/**
	 * Composites one frame: bottom, then the selected layer's image (masked in clip mode), then
	 * the strict-mode strokes, then the fat-finger overlay, then top, and finally the cursor.
	 * While an asynchronous redraw is rebuilding the bitmaps, the half-size snapshot is shown
	 * instead of the three layer bitmaps.
	 */
	public static void draw(Canvas canvas) {

		// With a background image, the method assumes the caller's canvas holds a saved state; it
		// restores it, draws temp unscaled, then saves again and reapplies the camera matrix.
		if (hasBackImage) {
			canvas.restore();
			canvas.drawBitmap(temp, 0, 0, null);
			canvas.save();
			Camera.applyMatrix(canvas);
		}

		canvas.save();
		Camera.applyInitialMatrix(canvas);

		if (redrawing && tempSmall2 != null) {
			// show the scaled-down snapshot while the layers are redrawn
			float scale = (float) image.getWidth() / tempSmall2.getWidth();
			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);

			canvas.drawBitmap(tempSmall2, matrix, redrawPaint);
		}
		else {
			if (bottom != null) {
				canvas.drawBitmap(bottom, 0, 0, null);
			}
			if (image != null) {
				Matrix matrix = new Matrix();
				// The matrix stays identity unless a transform is in progress, in which case the
				// selected layer is shown moved by the Transformer matrix while its strokes are
				// untouched.
				if (DesignMainView.transform) {
					matrix = Transformer.getMatrix();
				}
				// In clip mode the pending clip paths are painted opaque into fader: as
				// round-capped strokes of width PaintManager.width times sizeMul for the eraser
				// brush (for example 10 times 2 gives 20), otherwise as filled shapes.
				if (DesignMainView.mode == -1) {
					fader.eraseColor(0);
					fCanvas = new Canvas(fader);
					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					if (Symmetry.brush != null && Symmetry.brush.type == -3) {//eraser
						paint.setStyle(Paint.Style.STROKE);
						paint.setStrokeWidth(PaintManager.width * BrushManager.sizeMul);
						paint.setStrokeCap(Cap.ROUND);
					}
					else {
						paint.setStyle(Paint.Style.FILL);
					}
					paint.setAlpha(255);
					for (PathTracer path : ClipManager.temps) {
						fCanvas.drawPath(path, paint);
					}
					// temp is reused when it is mutable and matches the camera size; otherwise a
					// new one is allocated so the mask lines up pixel for pixel.
					if (temp != null && temp.isMutable() && temp.getWidth() == Camera.w && temp.getHeight() == Camera.h) {
						temp.eraseColor(0);
					}
					else {
						temp = Bitmap.createBitmap(Camera.w, Camera.h, Config.ARGB_8888);
					}
					tCanvas = new Canvas(temp);
					tCanvas.drawBitmap(image, 0, 0, null);
					Paint dPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
					// DST_OUT keeps image only where fader is transparent, so the clipped regions
					// show through to bottom in the preview without changing image itself.
					dPaint.setXfermode(new PorterDuffXfermode(Mode.DST_OUT));

					tCanvas.drawBitmap(fader, 0, 0, dPaint);
					canvas.drawBitmap(temp, 0, 0, null);
				}
				else {
					canvas.drawBitmap(image, matrix, null);
				}
			}
			// Strict-mode strokes are hidden while the fat-finger helper is drawing.
			if (!FatFinger.draw) {
				StrictManager.drawStrokes(canvas);
			}

			if (DesignMainView.mode != -1) {
				FatFinger.draw(canvas);
			}
			// top is drawn only when there are layers above the selected one, which is also the
			// only case where redrawAll fills it.
			if (selected < layers.size() - 1) {
				canvas.drawBitmap(top, 0, 0, null);
			}
		}

		FatFinger.drawCursor(canvas);
	}

	/**
	 * True while the layer bitmaps are being rebuilt; it stops a second redraw from starting and
	 * makes draw(Canvas) show the tempSmall2 snapshot instead.
	 */
	public static boolean redrawing = false;
	/**
	 * Bitmap filtering smooths the upscaled snapshot shown during a redraw.
	 */
	static Paint redrawPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private static Paint alphaPaint = new Paint();

	/**
	 * Captures the current composite into a half-screen bitmap before a redraw clears the layer
	 * bitmaps. The camera matrix is applied first and then scaled by snapshot width over image
	 * width, for example 540 / 1080 = 0.5, so draw(Canvas) can scale it back up by the inverse.
	 */
	public static void drawToTempSmall() {
		if (tempSmall2 == null ||
				tempSmall2.getWidth() != Camera.screen_w / 2 ||
				tempSmall2.getWidth() != Camera.screen_h / 2 ||
				!tempSmall2.isMutable()) {
			tempSmall2 = Bitmap.createBitmap(Camera.screen_w / 2, Camera.screen_h / 2, Config.ARGB_8888);
		}

		// A missing image is created here because the scale below divides by its width.
		if (image == null) {
			image = Bitmap.createBitmap(Camera.w, Camera.h, Config.ARGB_8888);
			mCanvas = new Canvas(image);
		}
		float scale = (float) tempSmall2.getWidth() / image.getWidth();
		Matrix matrix = new Matrix();
		matrix.set(Camera.getMatrix());
		matrix.postScale(scale, scale);
		Canvas canvas = new Canvas(tempSmall2);
		if (bottom != null) {
			canvas.drawBitmap(bottom, matrix, null);
		}
		if (image != null) {
			canvas.drawBitmap(image, matrix, null);
		}
		if (top != null) {
			canvas.drawBitmap(top, matrix, null);
		}
	}

	/**
	 * Synchronous redraw; same as redrawAll.
	 */
	public synchronized static void redraw() {
		redrawAll();
	}
	
	/**
	 * Rebuilds the three layer bitmaps on the calling thread. With 4 layers and selected 1, layers
	 * 2 and 3 go into top, layer 0 into bottom and layer 1 into image; when the last layer is
	 * selected, top stays cleared. A call made while another redraw runs does nothing.
	 */
	public static synchronized void redrawAll() {
		if (selected > layers.size() - 1) {
			selected = layers.size() - 1;
		}
		
		if (!redrawing) {
			// The snapshot must be taken before image is replaced and the bitmaps are erased,
			// otherwise the frame shown during the redraw would be blank.
			drawToTempSmall();
			redrawing = true;
			
			// A null fader means the bitmaps were never allocated, so all of them are created;
			// otherwise only image is replaced and top and bottom are reused after erasing.
			if (fader == null) {
				refresh();
			}
			else {
				image = Bitmap.createBitmap(Camera.w, Camera.h, Config.ARGB_8888);
				mCanvas = new Canvas(image);
			}

			synchronized (layers) {
				if (top != null) {
					top.eraseColor(Color.argb(0, 0, 0, 0));
				}
				if (bottom != null) {
					bottom.eraseColor(Color.argb(0, 0, 0, 0));
				}
				if (image != null) {
					image.eraseColor(Color.argb(0, 0, 0, 0));
				}
				if (selected < layers.size() - 1) {
					for (int i = selected + 1; i < layers.size(); i++) {
						Layer layer = layers.get(i);
						layer.draw(topCanvas);
					}
					for (int i = 0; i < selected; i++) {
						// Redundant with the loop bound but protects against the list shrinking
						// while drawing.
						if (i < layers.size()) {
							Layer layer = layers.get(i);
							layer.draw(bottomCanvas);
						}
					}
					Layer layer = getSelected();
					layer.draw(mCanvas);
				}
				else {
					for (int i = 0; i < selected; i++) {
						if (i < layers.size()) {
							Layer layer = layers.get(i);
							layer.draw(bottomCanvas);
						}
					}
					Layer layer = getSelected();
					layer.draw(mCanvas);
				}
			}
			if (hasBackImage) {
				drawBackgroundImage();
			}
			
			// Clearing the flag before asking the view to redraw lets the next frame show the
			// rebuilt bitmaps instead of the snapshot.
			redrawing = false;
			DesignMainView.redraw();
		}
	}

	/**
	 * Same rebuild as redrawAll, but done on a new thread and bracketed by messages 8 and 9 to
	 * Container.handler when it exists. The method returns before the bitmaps are ready, so
	 * callers must not read image, top or bottom right after it; touch input is disabled until the
	 * thread finishes.
	 */
	public synchronized static void redrawAllAndShowDialog() {
		if (selected > layers.size() - 1) {
			selected = layers.size() - 1;
		}
		
		if (!redrawing) {
			drawToTempSmall();
			redrawing = true;

			if (fader == null) {
				refresh();
			}
			else {
				image = Bitmap.createBitmap(Camera.w, Camera.h, Config.ARGB_8888);
				mCanvas = new Canvas(image);
			}

			// The snapshot and the new image are prepared on the calling thread so draw(Canvas)
			// has something to show at once; the run method keeps showing the snapshot until it
			// clears redrawing at its very end.
			Runnable canvasRunner = new Runnable() {
				public synchronized void run() {
					if (Container.handler != null) {
						Container.handler.sendEmptyMessage(8);
					}
					
					// Locking the list keeps merges, splits and other locked edits from changing
					// it while the worker walks the indices.
					synchronized (layers) {
						if (top != null) {
							top.eraseColor(Color.argb(0, 0, 0, 0));
						}
						if (bottom != null) {
							bottom.eraseColor(Color.argb(0, 0, 0, 0));
						}
						if (image != null) {
							image.eraseColor(Color.argb(0, 0, 0, 0));
						}
						if (selected < layers.size() - 1) {
							for (int i = selected + 1; i < layers.size(); i++) {
								Layer layer = layers.get(i);
								layer.draw(topCanvas);
							}
							for (int i = 0; i < selected; i++) {
								if (i < layers.size()) {
									Layer layer = layers.get(i);
									layer.draw(bottomCanvas);
								}
							}
							Layer layer = getSelected();
							layer.draw(mCanvas);
						}
						else {
							for (int i = 0; i < selected; i++) {
								if (i < layers.size()) {
									Layer layer = layers.get(i);
									layer.draw(bottomCanvas);
								}
							}
							Layer layer = getSelected();
							layer.draw(mCanvas);
						}
					}
					if (hasBackImage) {
						drawBackgroundImage();
					}
					
					if (Container.handler != null) {
						Container.handler.sendEmptyMessage(9);
					}
					DesignMainView.redraw();
					// Touch comes back on before redrawing is cleared, so input can resume while
					// the last snapshot frame is still displayed.
					DesignMainView.touch = true;

					LayersManager.redrawing = false;
				}
			};
			Thread canvasThread = new Thread(canvasRunner);
			DesignMainView.touch = false;
			canvasThread.start();
		}
	}
	
	private static void drawBackgroundImage() {
	}

	/**
	 * Flags that a background image exists, which makes draw(Canvas) paint temp first, and starts
	 * an asynchronous redraw.
	 */
	public static void setBackground() {
		hasBackImage = true;
		redrawAndShowDialog();
	}

	/**
	 * Builds an Image brush from the file path, fills the canvas with it and commits it with onUp
	 * as if the user lifted a finger, then updates ImageManager and starts an asynchronous redraw.
	 */
	public synchronized static void addBackgroundImage(String path) {
		synchronized (layers) {
			Image imageBrush = new Image(path);
			imageBrush.fillCanvas();
			imageBrush.onUp();
			ImageManager.set();
			redrawAndShowDialog();
		}
	}

	public synchronized static void redrawAndShowDialog() {
		redrawAllAndShowDialog();
	}

	/**
	 * Draws every layer into image in list order, bypassing the bottom/top split; only the
	 * selected layer goes through drawOffset with the given offset. Because the others are merged
	 * into image too, a full redraw is needed before normal editing resumes.
	 */
	public synchronized static void redrawOffset(int offset) {
		image.eraseColor(Color.argb(0, 0, 0, 0));

		synchronized (layers) {
			for (int i = 0; i < layers.size(); i++) {

				Layer layer = layers.get(i);
				if (i < selected) {
					layer.draw(mCanvas);
				}
				else if (i == selected) {
					layer.drawOffset(mCanvas, offset);
				}
				else {
					layer.draw(mCanvas);
				}
			}
		}

		DesignMainView.redraw();
	}

	/**
	 * Fast path that repaints only image from the selected layer; bottom and top keep their old
	 * pixels, so it is valid only when no other layer changed.
	 */
	public static void redrawSelected() {
		image.eraseColor(Color.argb(0, 0, 0, 0));

		Layer layer = getSelected();
		layer.draw(mCanvas);

		DesignMainView.redraw();
	}

	/**
	 * Flattens every layer into image for export and composites the result onto a background. Clip
	 * mode is left first so the brush and symmetry state match the normal mode. It needs temp and
	 * tCanvas at camera size, which refresh provides.
	 */
	public static void draw(boolean bg) {

		if (DesignMainView.mode == -1) {
			DesignMainView.mode = 0;
			BrushManager.create();
			Symmetry.init();
			if (Container.handler != null) {
				Container.handler.sendEmptyMessage(66);
			}
		}

		image = Bitmap.createBitmap(Camera.w, Camera.h, Config.ARGB_8888);
		mCanvas = new Canvas(image);
		// With a fixed canvas, the layers draw through draw2 instead of draw.
		if (bounds == null) {
			for (Layer layer : layers) {
				layer.draw(mCanvas);
			}
		}
		else {
			for (Layer layer : layers) {
				layer.draw2(mCanvas);
			}
		}
		// Passing false erases temp to transparent white, so the exported pixels keep their alpha;
		// true fills it with the background color.
		temp.eraseColor(bg ? background : Color.argb(0, 255, 255, 255));

		// The layers are drawn over the background in temp, then copied back into a cleared image,
		// so image ends up holding the flattened picture and temp is left transparent.
		tCanvas.drawBitmap(image, 0, 0, null);
		image.eraseColor(Color.argb(0, 0, 0, 0));

		mCanvas.drawBitmap(temp, 0, 0, null);
		temp.eraseColor(Color.argb(0, 0, 0, 0));
	}

	/**
	 * Counts only the strokes of the selected layer, through Layer.size().
	 */
	public synchronized static int getNumberOfPaths() {
		int paths = 0;
		Layer layer = getSelected();
		paths += layer.size();
		return paths;
	}

	/**
	 * Sums the sizes of every layer while holding the list lock.
	 */
	public synchronized static int getNumberOfAllPaths() {
		int paths = 0;
		synchronized (layers) {
			for (Layer l : layers) {
				paths += l.size();
			}
			return paths;
		}
	}

	/**
	 * Writes the text .proj file: the background color as a decimal int, then for each non-empty
	 * layer a single "L" followed by that layer's own text. load() splits the file at every L
	 * outside double quotes, so layer text must never contain an unquoted capital L. The .proj
	 * extension is added when missing.
	 */
	public synchronized static void save(Context context, String name) throws IOException {
		Debugger.print("saving");
		List<Layer> lyrs = new LinkedList<Layer>();
		for (Layer layer : layers) {
			if (!layer.isEmpty()) {
				lyrs.add(layer);
			}
		}

		FileOutputStream fo = FileManager.getFileOutputStream("Projects", name + (name.endsWith(".proj") ? "" : ".proj"));
		FileWriter writer = new FileWriter(fo.getFD());
		BufferedWriter buf = new BufferedWriter(writer);

		buf.write(Integer.toString(background));

		for (Layer layer : lyrs) {
			if (!layer.isEmpty()) {
				buf.write("L");
				layer.save(buf);
			}
		}

		buf.flush();
		writer.flush();
		fo.flush();

		buf.close();
		writer.close();
		fo.close();

		Debugger.print("save finished");
	}

	/**
	 * The long side of the image equals size and the short side comes from
	 * UsefulMethods.getAdjustedValue with the screen's long side, size and short side; in
	 * landscape the width is the long side, in portrait the height, as getImageHeight mirrors.
	 */
	public static int getImageWidth() {

		int max = size;

		Debugger.print("!!!!!!!!!!-----SIZE = " + size);

		int width;
		if (Camera.screen_w > Camera.screen_h) {
			width = max;
		}
		else {
			int mx = Math.max(Camera.screen_w, Camera.screen_h);
			int min = Math.min(Camera.screen_w, Camera.screen_h);
			width = UsefulMethods.getAdjustedValue(mx, max, min);
		}
		Debugger.print("width = " + width);
		return width;
	}

	public static int getImageHeight() {

		int max = size;

		int height;
		if (Camera.screen_w > Camera.screen_h) {
			int mx = Math.max(Camera.screen_w, Camera.screen_h);
			int min = Math.min(Camera.screen_w, Camera.screen_h);
			height = UsefulMethods.getAdjustedValue(mx, max, min);
		}
		else {
			height = max;
		}

		Debugger.print("height = " + height);
		return height;
	}

	/**
	 * A null name gives a blank white drawing and appends one default layer without clearing the
	 * list. Otherwise the whole .proj file is read into memory, split into a background piece and
	 * one piece per layer, and rebuilt. Any exception, including a malformed color, is caught, and
	 * a white background and a default layer are used.
	 */
	public static void load(Context context, String name) throws Exception {
		Debugger.print("loading");
		if (name == null) {//blank
			background = Color.WHITE;
			layers.add(new Layer(DESIGN));
			id = 1;
		}
		else {
			Debugger.print("name = " + name);
			try {
				String NAME = name;

				FileInputStream fileIn = FileManager.getFile("Projects", NAME.endsWith(".proj") ? NAME : NAME + ".proj");
				if (fileIn != null) {
	
					BufferedInputStream buf = new BufferedInputStream(fileIn);
					try {
		
					// The buffer is sized from the channel before reading; for an empty file the
					// first put overflows the zero-length buffer, and the catch below turns that
					// into the blank fallback.
					FileChannel channel = fileIn.getChannel();
					long size = channel.size();
					byte[] chunk = new byte[(int) size];
					ByteBuffer buffer = ByteBuffer.wrap(chunk);
		
					int read = buf.read();
					buffer.put((byte) read);
					while (read != -1) {
						read = buf.read();
						if (read != -1) {
							buffer.put((byte) read);
						}
					}
					String s = new String(buffer.array());
		
					Debugger.print("s = " + s);

					// split into layer strings at every 'L' outside quotes
					char[] cs = s.toCharArray();
					// The quote flag toggles on every double quote, so an L inside a quoted value
					// does not start a new layer. For the text -1L<a>L<b> the pieces are "-1",
					// "<a>" and "<b>"; the separating L is dropped by end - 1, and the final piece
					// is added after the loop.
					List<String> strings = new LinkedList<String>();

					int start = 0;
					int end = 0;
					boolean quote = false;
					for (char c : cs) {
						end++;
						if (c == '"') {
							if (quote) {
								quote = false;
							}
							else {
								quote = true;
							}
						}
						else if (c == 'L') {
							if (!quote) {
								strings.add(s.substring(start, end - 1));
								start = end;
							}
						}
					}
					strings.add(s.substring(start, end));
		
					if (!strings.isEmpty()) {
						// Existing layers, ids, the selection, the clip counter and undo history
						// are all reset before rebuilding, because undo actions refer to layers by
						// id.
						layers.clear();
						id = 0;
						selected = 0;
						ClipManager.clipNum = 1;
						ActionManager.destroy();
		
						int color = Integer.parseInt(strings.remove(0));
						// The alpha byte is dropped and only red, green and blue are kept, so a
						// saved -1 becomes opaque white.
						background = Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
		
						for (String string : strings) {
							layers.add(Layer.createFromString(string));
						}
		
						// A file holding only a background still ends with one editable layer.
						if (layers.isEmpty()) {
							layers.add(new Layer(DESIGN));
							id = 1;
						}
						Debugger.print("loading finished");
					}
	
					} finally {
						buf.close();
						fileIn.close();
					}
				}
				else {
					background = Color.WHITE;
					layers.add(new Layer(DESIGN));
					id = 1;
				}
			} catch (Exception e) {
				Debugger.print("loading went wrong!");
				background = Color.WHITE;
				layers.add(new Layer(DESIGN));
				id = 1;
			}
		}
	}

	/**
	 * Zooms so the canvas bounds, or the union of all layer bounds, fill the camera. Paths that
	 * the global matrix already places on screen are moved by the change between the old and the
	 * new global matrix, and an asynchronous redraw follows.
	 */
	public static void setToFullScreen(boolean doIt) {

		RectF fRect = new RectF();
		if (bounds != null) {
			Point ltf = new Point(bounds.left, bounds.top);
			Point brf = new Point(bounds.right, bounds.bottom);
			fRect = new RectF(ltf.x, ltf.y, brf.x, brf.y);
		}
		else if (!layers.isEmpty()) {
			layers.get(0).computeBounds(fRect, doIt);
			for (int i = 1; i < layers.size(); i++) {
				RectF r = new RectF();
				layers.get(i).computeBounds(r, doIt);

				fRect.union(r);
			}
		}
		// An empty union has zero width and height, which would make both ratios infinite.
		if (fRect.width() <= 0 && fRect.height() <= 0) {
			return;
		}
		// The smaller ratio wins so both sides fit: a camera of 1000 by 800 with content 500 by
		// 200 gives 4 vertically and 2 horizontally, so the scale is 2.
		float h = Camera.h / fRect.height();
		float w = Camera.w / fRect.width();
		float scale = h < w ? h : w;
		Camera.prevZoom = scale;
		float x = fRect.centerX();
		float y = fRect.centerY();
		// The translation moves the content's center to the camera's center.
		float tx = Camera.w / 2 - x;
		float ty = Camera.h / 2 - y;
		Camera.prevTx = tx;
		Camera.prevTy = ty;
		
		BrushManager.sizeMul = scale;

		// p1 and p2 must be mapped through the old global matrix before it is replaced. With two
		// point pairs, setPolyToPoly builds the scale, rotation and translation that carry the old
		// screen positions to the new ones.
		Point p1 = new Point(0, 0);
		Point p2 = new Point(1000, 1000);
		p1.transform(Camera.globalMatrix);
		p2.transform(Camera.globalMatrix);
		Camera.globalMatrix = new Matrix();
		Camera.globalMatrix.setScale(scale, scale, x, y);
		Camera.globalMatrix.postTranslate(tx, ty);
		Point p3 = new Point(0, 0);
		Point p4 = new Point(1000, 1000);
		p3.transform(Camera.globalMatrix);
		p4.transform(Camera.globalMatrix);
		
		Matrix m = new Matrix();
		float[] f1 = {p1.x, p1.y, p2.x, p2.y};
		float[] f2 = {p3.x, p3.y, p4.x, p4.y};
		m.setPolyToPoly(f1, 0, f2, 0, 2);
		// The tools that keep screen-space geometry receive only that difference, not the whole
		// new matrix.
		Symmetry.transform(m);
		GuideLines.transform(m);
		StrictManager.transform(m);
		StrokeManager.transform(m);
		Selection.createAllPaths();

		redrawAndShowDialog();
	}

	/**
	 * Writes an SVG 1.1 document sized to the camera: a rectangle filled with the background
	 * color, then one group per layer with ids layer1, layer2 and so on, each holding its strokes
	 * through Stroke.toSVG. Progress goes to loadingHandler as message 3 with a percentage in
	 * arg1.
	 */
	public synchronized static void saveAsSVG(Context context, String name, Handler loadingHandler) throws IOException {
		FileOutputStream fo = FileManager.getFileOutputStream("SVG", name + (name.endsWith(".svg") ? "" : ".svg"));
		FileWriter writer = new FileWriter(fo.getFD());
		BufferedWriter buf = new BufferedWriter(writer);

		float version = 1.0f;
		float versionSVG = 1.1f;
		buf.write("<?xml version=\"" + version + "\" encoding=\"utf-8\"?>\n");
		buf.write("<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" version= \"" + versionSVG + "\" width=\"" + Camera.w + "px\" height=\"" + Camera.h + "px\" viewBox=\"0 0 " + Camera.w + " " + Camera.h + "\">\n");

		//add background rect
		String string = "<rect x=\"0\" y=\"0\" width=\"" + Camera.w + "\" height=\"" + Camera.h + "\" fill=\"rgb(" + Color.red(background) + "," + Color.green(background) + "," + Color.blue(background) + ")\"/>\n";
		buf.write(string);

		int total = 0;
		for (int i = 0; i < layers.size(); i++) {
			Layer layer = layers.get(i);
			total += layer.getStrokes().size();
		}
		int s = 0;

		for (int i = 0; i < layers.size(); i++) {
			Layer layer = layers.get(i);
			buf.write("<g id=\"");
			buf.write("layer" + (i + 1) + "\">\n");
			List<Stroke> strokes = layer.getStrokes();
			for (int j = 0; j < strokes.size(); j++) {
				Stroke stroke = strokes.get(j);
				stroke.toSVG(j, buf);
				s++;
				Debugger.print(s + " / " + total);
				Message msg = loadingHandler.obtainMessage(3);
				// For the 3rd of 12 strokes, arg1 is 3 / 12 * 100 = 25. With no strokes the loop
				// never runs, so there is no division by zero.
				msg.arg1 = (int) (((float) s / (float) total) * 100);
				loadingHandler.sendMessage(msg);
			}
			buf.write("</g>\n");
		}
		
		buf.write("</svg>");

		buf.flush();
		buf.close();
		writer.flush();
		writer.close();
		fo.flush();
		fo.close();
	}

	/**
	 * Flattens every layer's points into one new list in layer order, skipping layers that return
	 * null.
	 */
	public static List<Point> getPoints() {
		List<Point> points = new LinkedList<Point>();
		for (Layer layer : layers) {
			List<Point> pts = layer.getPoints();
			if (pts != null) {
				for (Point p : pts) {
					points.add(p);
				}
			}
		}
		return points;
	}
	
	/**
	 * Asks each layer to rebuild itself, then starts an asynchronous redraw.
	 */
	public static void reconstruct() {
		for (Layer layer : layers) {
			layer.reconstruct();
		}
		redrawAndShowDialog();
	}

	/**
	 * Mirrors the selected layer about the horizontal line through the center of its bounds: with
	 * a top of 100 and a bottom of 300 the center is 200, so a point at y 120 moves to 280.
	 * Message 21 goes out after the redraw starts; flipHorizontal does the same about the vertical
	 * center line.
	 */
	public static void flipVertical() {
		RectF rect = new RectF();
		Layer layer = getSelected();
		layer.computeBounds(rect, false);
		Matrix m = new Matrix();
		m.setScale(1, -1, rect.centerX(), rect.centerY());
		layer.transform(m, true, 1);
		redrawAndShowDialog();
		Container.handler.sendEmptyMessage(21);
	}
	
	public static void flipHorizontal() {
		RectF rect = new RectF();
		Layer layer = getSelected();
		layer.computeBounds(rect, false);
		Matrix m = new Matrix();
		m.setScale(-1, 1, rect.centerX(), rect.centerY());
		layer.transform(m, true, 1);
		redrawAndShowDialog();
		Container.handler.sendEmptyMessage(21);
	}

	/**
	 * Inserts a copy of the selected layer directly above it with the next id and selects the
	 * copy. The undo action relies on the copy sitting at select + 1; redo copies from the layer
	 * at select again.
	 */
	public static void duplicateSelected() {
		final int select = selected;

		Layer copy = new Layer(id);
		id++;
		copy.set(layers.get(select));

		layers.add(selected + 1, copy);
		selected++;

		ActionManager.add(new Action() {
			public void redo() {
				Layer copy = new Layer(id);
				id++;
				copy.set(layers.get(select));

				layers.add(select + 1, copy);
				selected++;
			}
			
			public void undo() {
				selected = select;
				id--;
				layers.remove(select + 1);
			}
		});
		
		Container.handler.sendEmptyMessage(20);
	}

	/**
	 * Concatenates the selected layer into the one below, removes it and selects the lower one;
	 * selected must be at least 1, because index select - 1 is read. The lower layer's stroke
	 * count before the merge and the removed layer's id are kept so undo can split the strokes at
	 * that count into a layer with the same id.
	 */
	public synchronized static void mergeSelectedDown() {
		final int select = selected;
		final int size = layers.get(select - 1).size();
		final int layerId = layers.get(select).id;
		layers.get(select - 1).concat(layers.get(select));
		selected = select - 1;
		synchronized (layers) {
			layers.remove(select);
		}
		redrawAndShowDialog();

		ActionManager.add(new Action() {
			public void redo() {
				layers.get(select - 1).concat(layers.get(select));
				selected = select - 1;
				synchronized (layers) {
					layers.remove(select);
				}
				redrawAndShowDialog();
			}
			
			public void undo() {
				Layer layer = new Layer(layerId);
				layers.get(select - 1).split(layer, size);
				synchronized (layers) {
					layers.add(select, layer);
				}
				selected = select;
				redrawAndShowDialog();
			}
		});
		
		Container.handler.sendEmptyMessage(20);
	}
	
	/**
	 * Splits the selected layer at the given offset into a new layer inserted right above it; the
	 * new layer reuses the selected layer's id. Undo concatenates the two again and removes the
	 * upper one.
	 */
	public synchronized static void splitSelected(int offset) {
		final int select = selected;
		final int layerId = layers.get(select).id;
		Layer layer = new Layer(layerId);
		layers.get(select).split(layer, offset);
		synchronized (layers) {
			layers.add(select + 1, layer);
		}
		redrawAndShowDialog();

		ActionManager.add(new Action() {
			public void redo() {
				Layer layer = new Layer(layerId);
				layers.get(select).split(layer, offset);
				synchronized (layers) {
					layers.add(select + 1, layer);
				}
				selected = select + 1;
				redrawAndShowDialog();
			}
			
			public void undo() {
				layers.get(select).concat(layers.get(select + 1));
				selected = select;
				synchronized (layers) {
					layers.remove(select + 1);
				}
				redrawAndShowDialog();
			}
		});
	}

	/**
	 * Reports whether the selected layer holds nothing, under the list lock.
	 */
	public synchronized static boolean selectedIsEmpty() {
		synchronized (layers) {
			Layer layer = getSelected();
			return layer.isEmpty();
		}
	}

	/**
	 * When z is larger than the longer camera side, the paths are scaled up and rendered
	 * camera-sized tiles are stitched into the output PNG; otherwise one flattened frame is scaled
	 * so its longer side equals z. Touch is disabled for the duration, and the finished file goes
	 * into Paintings.
	 */
	public static void saveHD(String filename, Context context, boolean keepBack, int z, Handler hdHandler) {

		if (z > Math.max(Camera.w, Camera.h)) {

			//turn off draw
			DesignMainView.touch = false;

			// A z of 2500 over a 1000 minimum gives 2.5 and 3 tiles per side.
			float scale = (float) z / Math.min(Camera.h, Camera.w);
			int iters = (int) Math.ceil(scale);

			float tw = Camera.w;
			float th = Camera.h;
			String[][] files = new String[iters][iters];

			// Paths are scaled once at the start and unscaled by 1 / scale at the end. Each tile
			// shifts them by minus its offset, flattens, saves, then shifts back, so a failure in
			// the middle leaves the paths moved.
			Camera.applyMatrixToPaths(0, 0, scale, false);
			for (int r = 0; r < iters; r++) {
				for (int c = 0; c < iters; c++) {
					Camera.applyMatrixToPaths((int) (-tw * c), (int) (-th * r), 1, false);
					draw(keepBack);

					String name = "hd_" + r + "_" + c;
					Bitmap myImage = image;
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					myImage.compress(CompressFormat.PNG, 100, bytes);
					String file = FileManager.save("Cache", name, bytes.toByteArray());
					files[r][c] = file;

					Camera.applyMatrixToPaths((int) ((tw * c)), (int) ((th * r)), 1, false);
					// Flattening again without the background leaves image matching the restored
					// paths before the next tile is shifted.
					draw(false);

					Message msg = hdHandler.obtainMessage(0);
					// Progress counts tiles already done: with 3 tiles per side, tile row 1 column
					// 2 reports 5 / 9 * 100 = 55.
					msg.arg1 = (int) (((float) ((r * iters) + c) / (float) (iters * iters)) * 100);
					hdHandler.sendMessage(msg);
				}
			}

			Camera.applyMatrixToPaths(0, 0, 1 / scale, false);
			redraw();

			FileOutputStream fo = FileManager.getFileOutputStream("Paintings", filename);

			PngUtils.stitch(fo, files, Camera.w, Camera.h, iters, iters, hdHandler);
			FileManager.updateGallery(context, FileManager.getFilePath("Paintings", filename));
			FileManager.clearCache();

			Container.handler.sendEmptyMessage(9);
			Container.handler.sendEmptyMessage(29);

			DesignMainView.touch = true;
		}
		else {

			//set draw off
			DesignMainView.touch = false;

			Container.handler.sendEmptyMessage(8);
			draw(keepBack);

			String name = filename;

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			//save as png
			if (Camera.w > Camera.h) {
				// The longer camera side is scaled to z and getAdjustedValue derives the other
				// side, so the saved PNG keeps the camera's shape.
				Bitmap scaled = Bitmap.createScaledBitmap(image, z, UsefulMethods.getAdjustedValue(Camera.w, z, Camera.h), true);
				scaled.compress(CompressFormat.PNG, 100, bytes);
			}
			else {
				Bitmap scaled = Bitmap.createScaledBitmap(image, UsefulMethods.getAdjustedValue(Camera.h, z, Camera.w), z, true);
				scaled.compress(CompressFormat.PNG, 100, bytes);
			}

			FileManager.save("Paintings", name, bytes.toByteArray());

			Container.handler.sendEmptyMessage(9);
			//turn back on
			DesignMainView.touch = true;
		}

	}

	/**
	 * Renders the fixed canvas at imageW times z by imageH times z; an image 800 wide with z 1.5
	 * becomes 1200 wide. bounds must be non-null, because the matrix translates by its top-left
	 * corner so that corner maps to pixel 0,0.
	 */
	public static void saveToImageSize(String filename, Context context, boolean keepBack, float z, Handler hdHandler) {

		Debugger.print("scale = " + z);

		int w = (int) (imageW * z);
		int h = (int) (imageH * z);

		// When the output has no more pixels than the camera, it is drawn in one pass at full
		// size; otherwise it is tiled below.
		if (w * h <= Camera.w * Camera.h) {
			//turn off draw
			DesignMainView.touch = false;

			Container.handler.sendEmptyMessage(8);
			image = Bitmap.createBitmap(w, h, Config.ARGB_8888);
			mCanvas = new Canvas(image);
			temp = Bitmap.createBitmap(w, h, Config.ARGB_8888);
			tCanvas = new Canvas(temp);
			fader = Bitmap.createBitmap(w, h, Config.ARGB_8888);
			fCanvas = new Canvas(fader);

			Matrix m = new Matrix();
			m.setTranslate(-bounds.left, -bounds.top);
			m.postScale(z, z);

			for (Layer layer : layers) {
				layer.draw(mCanvas, m);
			}
			temp.eraseColor(keepBack ? background : 0);//draw background as alpha
			tCanvas.drawBitmap(image, 0, 0, null);
			image.eraseColor(Color.argb(0, 0, 0, 0));
			mCanvas.drawBitmap(temp, 0, 0, null);

			String name = filename;

			Bitmap myImage = image;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			myImage.compress(CompressFormat.PNG, 100, bytes);
			FileManager.save("Paintings", name, bytes.toByteArray());


			// The camera-sized bitmaps are restored before redraw, because every later draw
			// assumes the camera size.
			image = Bitmap.createBitmap(Camera.w, Camera.h, Config.ARGB_8888);
			mCanvas = new Canvas(image);
			temp = Bitmap.createBitmap(Camera.w, Camera.h, Config.ARGB_8888);
			tCanvas = new Canvas(temp);
			fader = Bitmap.createBitmap(Camera.w, Camera.h, Config.ARGB_8888);
			fCanvas = new Canvas(fader);

			Container.handler.sendEmptyMessage(9);

			//turn back on
			DesignMainView.touch = true;

			redraw();
		}
		else {

			int w2 = Camera.w;
			int h2 = Camera.h;
			int w3 = imageW;
			int h3 = imageH;
			// The base tile keeps the image's shape with about the camera's pixel count, never
			// larger than the image: a 1000 by 1000 camera and a 2000 by 2000 image give 0.5. Zero
			// or NaN sides fall back to 1.
			float scale = (float) Math.sqrt((float) (w2 * h2) / (w3 * h3));
			if (w3 == 0 || h3 == 0 || Float.isNaN(scale) || Float.isNaN(w3) || Float.isNaN(h3)) {
				scale = 1;
			}
			if (scale > 1) {
				scale = 1;
			}

			//turn off draw
			DesignMainView.touch = false;

			Container.handler.sendEmptyMessage(8);

			int iters[] = new int[2];

			float newW = imageW * scale;
			float newH = imageH * scale;

			// the tile count is taken from the width and used for both directions
			float wRaw = ((imageW * z)) / newW;
			int wIters = (int) Math.ceil(wRaw);
			float wRemainder = ((wIters * newW) - (imageW * z)) / wIters;
			int wFinal = (int) (newW - wRemainder);

			// Height tiles use the same count, so each tile's height is shrunk by that count's
			// overshoot on the vertical side.
			float hRemainder = ((wIters * newH) - (imageH * z)) / wIters;
			int hFinal = (int) (newH - hRemainder);

			iters[0] = wIters;
			iters[1] = wIters;

			float tw = wFinal;
			float th = hFinal;

			image = Bitmap.createBitmap(wFinal, hFinal, Config.ARGB_8888);
			mCanvas = new Canvas(image);
			temp = Bitmap.createBitmap(wFinal, hFinal, Config.ARGB_8888);
			tCanvas = new Canvas(temp);
			fader = Bitmap.createBitmap(wFinal, hFinal, Config.ARGB_8888);
			fCanvas = new Canvas(fader);

			String[][] files = new String[iters[0]][iters[1]];

			for (int r = 0; r < iters[0]; r++) {
				for (int c = 0; c < iters[1]; c++) {
					Matrix m = new Matrix();
					m.setTranslate(-bounds.left, -bounds.top);
					m.postScale(z, z);
					// Each tile moves the scaled drawing left and up by its column and row offset,
					// so the tile bitmap at 0,0 shows that part of the output.
					m.postTranslate((int) (-tw * c), (int) (-th * r));

					image.eraseColor(0);

					for (Layer layer : layers) {
						layer.draw(mCanvas, m);
					}

					temp.eraseColor(keepBack ? background : 0);//draw background as alpha
					tCanvas.drawBitmap(image, 0, 0, null);
					image.eraseColor(Color.argb(0, 0, 0, 0));
					mCanvas.drawBitmap(temp, 0, 0, null);

					String name = "hd_" + r + "_" + c;

					Bitmap myImage = image;
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					myImage.compress(CompressFormat.PNG, 100, bytes);
					String file = FileManager.save("Cache", name, bytes.toByteArray());
					files[r][c] = file;

					Message msg = hdHandler.obtainMessage(0);
					msg.arg1 = (int) (((float) ((r * iters[0]) + c) / (float) (iters[0] * iters[1])) * 100);
					hdHandler.sendMessage(msg);
				}
			}

			image = Bitmap.createBitmap(Camera.w, Camera.h, Config.ARGB_8888);
			mCanvas = new Canvas(image);
			temp = Bitmap.createBitmap(Camera.w, Camera.h, Config.ARGB_8888);
			tCanvas = new Canvas(temp);
			fader = Bitmap.createBitmap(Camera.w, Camera.h, Config.ARGB_8888);
			fCanvas = new Canvas(fader);

			redraw();

			FileOutputStream fo = FileManager.getFileOutputStream("Paintings", filename);

			PngUtils.stitch(fo, files, wFinal, hFinal, iters[0], iters[1], hdHandler);
			FileManager.clearCache();
			FileManager.updateGallery(context, FileManager.getFilePath("Paintings", filename));
			Container.handler.sendEmptyMessage(29);
			Container.handler.sendEmptyMessage(9);
			//turn back on
			DesignMainView.touch = true;
		}

	}

	/**
	 * Draws one layer, without its fade, at one sixth of screen size over the background color.
	 * Hidden or fully transparent layers get 20 diagonal grey lines; they start half a thumbnail
	 * width to the left, so with a screen 1080 wide the thumb is 180 wide, the first line starts
	 * at x -90, and each next one moves (180 + 90) / 20 = 13.5.
	 */
	public static synchronized Bitmap getLayerThumb(int layer) {
		Bitmap image = Bitmap.createBitmap(Camera.screen_w / 6, Camera.screen_h / 6, Config.ARGB_8888);
		Canvas c = new Canvas(image);
		c.drawColor(LayersManager.background);
		c.save();
		c.scale(1f/6f, 1f/6f);
		LayersManager.layers.get(layer).drawNoFade(c);
		c.restore();
		// hatch hidden or fully transparent layers
		if (layers.get(layer).visible == false || layers.get(layer).opacity == 0) {
			Path p = new Path();
			p.moveTo(-Camera.screen_w / 12, 0);
			p.lineTo(0, Camera.screen_h / 6);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1);
			paint.setColor(Color.rgb(200, 200, 200));
			for (int l = 0; l < 20; l++) {
				
				c.drawPath(p, paint);
				p.offset((Camera.screen_w / 6 + Camera.screen_w / 12) / 20f, 0);
			}
		}
		return image;
	}

	/**
	 * Returns the selected layer's alignment rectangles under the list lock.
	 */
	public static synchronized List<RectF> getAlignShapes() {
		synchronized (layers) {
			return getSelected().getAlignShapes();
		}
	}

	/**
	 * Prepares the editor for the source chosen in loadType: tool state and undo history are
	 * cleared, then the matching source is loaded, and finally the camera, paint and brush state
	 * is reset and an asynchronous redraw starts. context must already be set by init, because the
	 * project branch reads preferences with it.
	 */
	public static void load() {
		BrushManager.brush = null;
		BrushManager.create();
		ActionManager.destroy();
		StrictManager.clear();
		Selection.clear();
		GuideLines.clear();
		Symmetry.type = 0;
		Symmetry.init();

		switch (loadType) {
		case DESIGN:
			// The existing layers are kept, and their strokes become undo steps.
			addAllStrokesToUndo();
			background = com.dalvetec.infinitestudio.MainView.background;
			break;
		case PROJ:
			try {
				load(context, DesignMain.projectName);
				// After loading, the project name is swapped for a new one and stored under
				// PREF_PROJECT_NAME, so later use of DesignMain.projectName refers to the new name
				// rather than the file just read.
				DesignMain.projectName = Gallery.getNewProjectName();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				prefs.edit().putString("PREF_PROJECT_NAME", DesignMain.projectName).commit();
			} catch (Exception e) {
				background = Color.WHITE;
			}
			break;
		case IMAGE:
			Desk.reset();
			addBackgroundImage(ImageManager.imageUri);
			Container.handler.sendEmptyMessage(97);
			break;
		case BLANK:
			Desk.reset();
			Container.handler.sendEmptyMessage(97);
			break;
		case IMPORT_PAINT:
			Container.handler.sendEmptyMessage(97);
			break;
		case SVG:
			Desk.reset();
			if (svg != null) {
				// The parsed SVG or EPS layer list replaces the list object itself, and the parser
				// reference is dropped.
				layers = svg.layers;
				svg = null;
			}
			redraw();
			DesignMainView.redraw();
			Container.handler.sendEmptyMessage(97);
			break;
		case EPS:
			Desk.reset();
			if (eps != null) {
				layers = eps.layers;
				eps = null;
			}
			redraw();
			DesignMainView.redraw();
			Container.handler.sendEmptyMessage(97);
			break;
		default:
			break;
		}

		// sizeMul is set to 1 while brush settings are saved and recreated, then set to the
		// camera's global zoom once the paths have the matrix applied.
		Camera.globalMatrix.reset();
		BrushManager.sizeMul = 1;
		PaintManager.create();
		BrushManager.saveBrushSettings(BrushManager.type);
		BrushManager.create();
		Symmetry.init();
		Camera.applyMatrixToPaths(false);
		BrushManager.sizeMul = Camera.getGlobalZoom();
		redrawAndShowDialog();
	}
	
	/**
	 * Renders every layer over the background into a new bitmap scaled down to about the camera's
	 * pixel count and returns it. Without bounds it uses the screen size and the camera's global
	 * matrix; with bounds, the canvas rectangle starts at 0,0. On return, image is the returned
	 * preview bitmap, while temp and fader are back at camera size.
	 */
	public static Bitmap getImagePreview() {
		if (DesignMainView.mode == -1) {
			DesignMainView.mode = 0;
			BrushManager.create();
			Symmetry.init();
			if (Container.handler != null) {
				Container.handler.sendEmptyMessage(66);
			}
		}

		int w2 = Camera.w;
		int h2 = Camera.h;
		int w3 = imageW;
		int h3 = imageH;

		if (bounds == null) {
			w3 = Camera.screen_w;
			h3 = Camera.screen_h;
		}

		// Same area-based scale as the tiled export, capped at 1: a 1000 by 800 camera previewing
		// a 1000 by 800 screen gives exactly 1.
		float scale = (float) Math.sqrt((float) (w2 * h2) / (w3 * h3));
		if (w3 == 0 || h3 == 0 || Float.isNaN(scale) || Float.isNaN(w3) || Float.isNaN(h3)) {
			scale = 1;
		}
		if (scale > 1) {
			scale = 1;
		}

		int w = (int) (w3 * scale);
		int h = (int) (h3 * scale);
		// A zero or negative size falls back to the screen size so createBitmap never gets a
		// non-positive dimension.
		if (w <= 0) {
			w = Camera.screen_w;
		}
		if (h <= 0) {
			h = Camera.screen_h;
		}

		//turn off draw
		DesignMainView.touch = false;

		if (Container.handler != null) {
			Container.handler.sendEmptyMessage(8);
		}
		image = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		mCanvas = new Canvas(image);
		temp = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		tCanvas = new Canvas(temp);
		fader = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		fCanvas = new Canvas(fader);

		int lx = 0;
		int ly = 0;
		if (bounds != null) {
			lx = -bounds.left;
			ly = -bounds.top;
		}
		Matrix m = new Matrix();
		m.setTranslate(lx, ly);
		m.postScale(scale, scale);
		
		if (bounds == null) {
			m = Camera.globalMatrix;
		}

		for (Layer layer : layers) {
			layer.draw(mCanvas, m);
		}
		temp.eraseColor(background);
		tCanvas.drawBitmap(image, 0, 0, null);
		image.eraseColor(Color.argb(0, 0, 0, 0));
		mCanvas.drawBitmap(temp, 0, 0, null);

		Bitmap myImage = image;

		temp = Bitmap.createBitmap(Camera.w, Camera.h, Config.ARGB_8888);
		tCanvas = new Canvas(temp);
		fader = Bitmap.createBitmap(Camera.w, Camera.h, Config.ARGB_8888);
		fCanvas = new Canvas(fader);

		if (Container.handler != null) {
			Container.handler.sendEmptyMessage(9);
		}

		//turn back on
		DesignMainView.touch = true;

		return myImage;
	}

	/**
	 * Saves a JPEG of the fixed canvas over the background, scaled so its pixel count is about the
	 * camera's, adds it to the gallery, and restores the camera-sized bitmaps before a redraw.
	 * bounds must be non-null.
	 */
	public static void saveToImageSizePreview(String filename, Context context, Handler hdHandler) {

		int w2 = Camera.w;
		int h2 = Camera.h;
		int w3 = imageW;
		int h3 = imageH;
		float scale = (float) Math.sqrt((float) (w2 * h2) / (w3 * h3));
		if (w3 == 0 || h3 == 0 || Float.isNaN(scale) || Float.isNaN(w3) || Float.isNaN(h3)) {
			scale = 1;
		}
		if (scale > 1) {
			scale = 1;
		}

		int w = (int) (imageW * scale);
		int h = (int) (imageH * scale);

		//turn off draw
		DesignMainView.touch = false;

		Container.handler.sendEmptyMessage(8);
		image = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		mCanvas = new Canvas(image);
		temp = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		tCanvas = new Canvas(temp);
		fader = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		fCanvas = new Canvas(fader);

		Matrix m = new Matrix();
		m.setTranslate(-bounds.left, -bounds.top);
		m.postScale(scale, scale);

		for (Layer layer : layers) {
			layer.draw(mCanvas, m);
		}
		temp.eraseColor(background);
		tCanvas.drawBitmap(image, 0, 0, null);
		image.eraseColor(Color.argb(0, 0, 0, 0));
		mCanvas.drawBitmap(temp, 0, 0, null);

		String name = filename;

		Bitmap myImage = image;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		myImage.compress(CompressFormat.JPEG, 100, bytes);
		String file = FileManager.save("Paintings", name, bytes.toByteArray());
		FileManager.updateGallery(context, file);

		image = Bitmap.createBitmap(Camera.w, Camera.h, Config.ARGB_8888);
		mCanvas = new Canvas(image);
		temp = Bitmap.createBitmap(Camera.w, Camera.h, Config.ARGB_8888);
		tCanvas = new Canvas(temp);
		fader = Bitmap.createBitmap(Camera.w, Camera.h, Config.ARGB_8888);
		fCanvas = new Canvas(fader);

		Container.handler.sendEmptyMessage(9);

		//turn back on
		DesignMainView.touch = true;

		redraw();

	}
	
	/**
	 * Renders the fixed canvas at scale z as a grid of ceil(z) by ceil(z) equal tiles and stitches
	 * them into one PNG in Paintings. With imageW 1000 and z 2.5 there are 3 tiles per side, each
	 * 833 pixels wide. bounds must be non-null.
	 */
	public static void exportToPainterProject(String filename, Context context, boolean keepBack, float z, Handler hdHandler) {


		int w = (int) (imageW * z);
		int h = (int) (imageH * z);
		int wh = w * h;
		//turn off draw
		DesignMainView.touch = false;

		Container.handler.sendEmptyMessage(8);

		int iters[] = new int[2];

		int times = (int) Math.ceil(z);
		int wFinal = (int) (imageW * z / times);
		int hFinal = (int) (imageH * z / times);
		iters[0] = times;
		iters[1] = times;

		float tw = wFinal;
		float th = hFinal;

		image = Bitmap.createBitmap(wFinal, hFinal, Config.ARGB_8888);
		mCanvas = new Canvas(image);
		temp = Bitmap.createBitmap(wFinal, hFinal, Config.ARGB_8888);
		tCanvas = new Canvas(temp);
		fader = Bitmap.createBitmap(wFinal, hFinal, Config.ARGB_8888);
		fCanvas = new Canvas(fader);

		String files[][] = new String[iters[0]][iters[1]];

		for (int r = 0; r < iters[0]; r++) {
			for (int c = 0; c < iters[1]; c++) {
				Matrix m = new Matrix();
				m.setTranslate(-bounds.left, -bounds.top);
				m.postScale(z, z);
				m.postTranslate((int) (-tw * c), (int) (-th * r));

				image.eraseColor(0);

				for (Layer layer : layers) {
					layer.draw(mCanvas, m);
				}

				temp.eraseColor(keepBack ? background : 0);//draw background as alpha
				tCanvas.drawBitmap(image, 0, 0, null);
				image.eraseColor(Color.argb(0, 0, 0, 0));
				mCanvas.drawBitmap(temp, 0, 0, null);

				String name = "hd_" + r + "_" + c;

				Bitmap myImage = image;
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				myImage.compress(CompressFormat.PNG, 100, bytes);
				String file = FileManager.save("Cache", name, bytes.toByteArray());
				files[r][c] = file;

				Message msg = hdHandler.obtainMessage(0);
				msg.arg1 = (int) (((float) ((r * iters[0]) + c) / (float) (iters[0] * iters[1])) * 100);
				hdHandler.sendMessage(msg);
			}
		}

		image = Bitmap.createBitmap(Camera.w, Camera.h, Config.ARGB_8888);
		mCanvas = new Canvas(image);
		temp = Bitmap.createBitmap(Camera.w, Camera.h, Config.ARGB_8888);
		tCanvas = new Canvas(temp);
		fader = Bitmap.createBitmap(Camera.w, Camera.h, Config.ARGB_8888);
		fCanvas = new Canvas(fader);

		redraw();

		FileOutputStream fo = FileManager.getFileOutputStream("Paintings", filename);

		PngUtils.stitch(fo, files, wFinal, hFinal, iters[0], iters[1], hdHandler);

		FileManager.clearCache();

		Container.handler.sendEmptyMessage(29);
		Container.handler.sendEmptyMessage(9);
		DesignMainView.touch = true;

	}

	/**
	 * Merges every visible, non-transparent layer into a temporary layer, moves the center of its
	 * bounds to the origin and writes a .stamp2 file: a 4-byte big-endian version 5 followed by
	 * the layer's binary form. The layer is translated back by the same amount afterwards, and an
	 * IOException is printed rather than thrown.
	 */
	public static synchronized void saveAsStamp(DesignMain designProj, String name) {

		Layer stampLayer = new Layer(DESIGN);
		synchronized (layers) {
			for (Layer layer : layers) {
				if (layer.visible && layer.opacity > 0) {
					stampLayer.concat(layer);
				}
			}

			RectF rect = new RectF();
			stampLayer.computeBounds(rect, false);

			Matrix matrix = new Matrix();
			matrix.setTranslate(-(rect.left + rect.width() / 2), -(rect.top + (rect.height() / 2)));
			stampLayer.transform(matrix, true, 1);

			try {
				FileOutputStream fo = FileManager.getFileOutputStream("Stamps", name + (name.endsWith(".stamp2") ? "" : ".stamp2"));

				//version
				byte[] intVersion = ByteBuffer.allocate(4).putInt(5).array();
				fo.write(intVersion);

				stampLayer.save(fo);

				fo.flush();
				fo.close();

			} catch (IOException e) {
				e.printStackTrace();
			}

			Matrix matrix2 = new Matrix();
			matrix2.setTranslate(rect.left + rect.width() / 2, (rect.top + (rect.height() / 2)));
			stampLayer.transform(matrix2, true, 1);

		}
	}
	
	/**
	 * Same as saveAsStamp but collects each visible, non-transparent layer's path into one
	 * PathTracer and writes a .shape file into Paths: version 5, then the path's binary form.
	 */
	@SuppressWarnings("deprecation")
	public static synchronized void saveAsShape(DesignMain designProj, String name) {
		PathTracer path = new PathTracer();
		
		synchronized (layers) {
			for (Layer layer : layers) {
				if (layer.visible && layer.opacity > 0) {
					path.addPath(layer.getPath(layer));
				}
			}

			RectF rect = new RectF();
			path.computeBounds(rect, false);

			Matrix matrix = new Matrix();
			matrix.setTranslate(-(rect.left + rect.width() / 2), -(rect.top + (rect.height() / 2)));
			path.transform(matrix);
			
			try {
				FileOutputStream fo = FileManager.getFileOutputStream("Paths", name + (name.endsWith(".shape") ? "" : ".shape"));

				//version
				byte[] intVersion = ByteBuffer.allocate(4).putInt(5).array();
				fo.write(intVersion);
				path.save(fo);
				
				fo.close();

			} catch (IOException e) {
				e.printStackTrace();
			}

			Matrix matrix2 = new Matrix();
			matrix2.setTranslate(rect.left + rect.width() / 2, (rect.top + (rect.height() / 2)));
			path.transform(matrix2);

		}
	}

	/**
	 * Writes export.paint into Projects as big-endian fields: the background color int, an opacity
	 * float of 1, the PNG length and the PNG bytes of the flattened layers without background. It
	 * flattens again with the background afterwards, so image is left holding the flattened
	 * picture and not the selected layer.
	 */
	public synchronized static void exportToPainter(Context context) throws IOException {

		draw(false);

		FileOutputStream fo = FileManager.getFileOutputStream("Projects", "export.paint");

		byte[] intBack = ByteBuffer.allocate(4).putInt(background).array();
		fo.write(intBack);

		float opacity = 1;
		byte[] floatOpacity = ByteBuffer.allocate(4).putFloat(opacity).array();
		fo.write(floatOpacity);

		//save image to png here
		Bitmap myImage = image;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		myImage.compress(CompressFormat.PNG, 100, bytes);
		byte[] toWriteImage = bytes.toByteArray();
		
		int toWriteImageSize = bytes.size();
		fo.write(ByteBuffer.allocate(4).putInt(toWriteImageSize).array());
		fo.write(toWriteImage);

		fo.flush();
		fo.close();

		draw(true);
	}
	
	/**
	 * Copies the selected layer's strokes that match the path and returns them in reverse of the
	 * order the layer gave them.
	 */
	public static List<Stroke> getStrokes(PathTracer path) {
		List<Stroke> strokes = new LinkedList<Stroke>();
		List<Stroke> strs = getSelected().getStrokes(path);
		for (Stroke s : strs) {
			strokes.add(s);
		}
		Collections.reverse(strokes);
		return strokes;
	}
	
	/**
	 * With save true, a full-size preview JPEG and a quarter-size thumbnail are written into the
	 * project's directory first (a 1000 by 800 preview gives a 250 by 200 thumb); the text project
	 * and stroke files are written in both cases.
	 */
	public static void saveProject(String name, boolean save) throws IOException {
		if (save) {
			Bitmap bitmap = getImagePreview();

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bitmap.compress(CompressFormat.JPEG, 100, bytes);
			FileManager.save(FileManager.DESIGN_PROJECTS + File.separator + name, "preview", bytes.toByteArray());

			String thumb = "preview_thumb";
			ByteArrayOutputStream thumbBytes = new ByteArrayOutputStream();
			Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 4, bitmap.getHeight() / 4, true).compress(CompressFormat.JPEG, 100, thumbBytes);
			FileManager.save(FileManager.DESIGN_PROJECTS + File.separator + name, thumb, thumbBytes.toByteArray());
		}

		saveProject2(name, save);
	}
	
	/**
	 * Stores a one-sixth camera-size PNG of image over the background under the private name
	 * "last"; only image is used, so layers held in bottom and top are missing from it.
	 */
	public static void saveLastThumb() {
		float scale = 1f / 6f;
		Bitmap t = Bitmap.createBitmap((int) (Camera.w * scale), (int) (Camera.h * scale), Config.ARGB_8888);
		Matrix mx = new Matrix();
		mx.setScale(scale, scale);
		Canvas c = new Canvas(t);
		c.drawColor(LayersManager.background);
		c.drawBitmap(image, mx, null);
		
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		t.compress(CompressFormat.PNG, 100, bytes);
		byte[] bytesArray = bytes.toByteArray();
		FileManager.privateSave(lastString, bytesArray);
	}
	
	/**
	 * Decodes the thumbnail saved by saveLastThumb and closes the stream whatever the result.
	 */
	public static Bitmap loadLastThumb() {
		InputStream is = FileManager.getPrivateFile(lastString);
		
		Bitmap bm = BitmapFactory.decodeStream(is);
		FileManager.closeQuietly(is);
		
		return bm;
	}
	
	/**
	 * Replaces undo history with one action per existing stroke, capturing the layer's id and the
	 * brush that Symmetry holds now; that single brush decides for every stroke whether a clip or
	 * cut stroke accompanies it.
	 */
	private static void addAllStrokesToUndo() {
		ActionManager.destroy();
		for (final Layer layer : layers) {
			for (final Stroke s : layer.strokes) {
				final Stroke str = s;
				final Brush brush = Symmetry.brush;
				final int layerId = layer.id;
				ActionManager.add(new Action() {
					
					public synchronized void redo() {
						synchronized (layers) {
							for (Layer layer : layers) {
								if (layer.id == layerId) {

									layer.addStroke(str);
									// For the eraser or cut brush, redo also adds a clip or cut
									// stroke numbered with the next clip number and advances that
									// counter.
									if (brush.type == -3) {//eraser
										Stroke s = new Stroke(new Clip(ClipManager.clipNum), str.attributes);
										s.id = ClipManager.clipNum;
										ClipManager.clipNum++;
										layer.addStroke(Eraser.softness, s);
										redraw();
									}
									else if (brush.type == -1) {//cut
										Stroke s = new Stroke(new Cut(ClipManager.clipNum), str.attributes);
										s.id = ClipManager.clipNum;
										ClipManager.clipNum++;
										layer.addStroke(Eraser.softness, s);
										redraw();
									}
									break;
								}
							}
							redrawAndShowDialog();
						}
					}
					
					// Undo removes the last stroke of each non-empty layer with the id; for the
					// eraser or cut brush it steps the clip counter back and removes the first
					// stroke carrying that number.
					public void undo() {
						synchronized (layers) {
							for (Layer layer : layers) {
								if (layer.id == layerId && !layer.isEmpty()) {
									layer.getStrokes().remove(layer.getStrokes().size() - 1);

									if (brush.type == -3 || brush.type == -1) {
										ClipManager.clipNum--;

										List<Stroke> strokes = layer.getStrokes();
										for (int i = 0; i < strokes.size(); i++) {
											Stroke s = strokes.get(i);
											if (s.id == ClipManager.clipNum) {
												strokes.remove(i);
												break;
											}
										}
									}
								}
							}
							redrawAndShowDialog();
						}
					}
				});
			}
		}
	}

	/**
	 * Builds a swatch by letting each layer add its colors, under the list lock.
	 */
	public synchronized static Swatch createSwatchFromProject() {
		synchronized (layers) {
			Swatch swatch = new Swatch();
			for (Layer layer : layers) {
				layer.populateSwatch(swatch);
			}
			return swatch;
		}
	}
	
	/**
	 * Changes colors in the layer data only; the bitmaps keep the old colors until the next
	 * redraw.
	 */
	public static void replaceAllColors(int prev, int next) {
		synchronized (layers) {
			for (Layer layer : layers) {
				layer.replaceAllColors(prev, next);
			}
		}
	}
	


	/**
	 * Private file name shared by saveLastThumb and loadLastThumb.
	 */
	public static final String lastString = "last";
	private static final String TOP_LAYER = "top_layer";
	
	/**
	 * Reads the thumbnail from the head of a binary .design file: a 4-byte big-endian version, and
	 * from version 5 a 4-byte length followed by that many PNG or JPEG bytes. Returns null when
	 * the file is missing or empty, the version is below 5, or the length is negative.
	 */
	public static Bitmap loadThumb(String dir, String name) throws IOException {
		Debugger.print("Loading thumb");
		Debugger.print("dir = " + dir);
		Debugger.print("name = " + name);
		FileInputStream fileIn = FileManager.getFileInputStream(FileManager.DESIGN_PROJECTS + File.separator + dir,
				name + (name.endsWith(".design") ? "" : ".design"));

		if (fileIn == null) {
			return null;
		}
		
		BufferedInputStream buf = new BufferedInputStream(fileIn);

		FileChannel channel = fileIn.getChannel();
		long size = channel.size();
		int read;
		//version
		byte[] chunk = new byte[4];
		ByteBuffer buffer = ByteBuffer.wrap(chunk);
		read = buf.read();
		buffer.put((byte) read);
		if (read == -1) {
			buf.close();
			fileIn.close();
		}
		if (read != -1) {
			for (int i = 1; i < 4; i++) {
				buffer.put((byte) buf.read());
			}
			buffer.rewind();
			int versionNumber = buffer.getInt();
			Debugger.print("version = " + versionNumber);
			if (versionNumber >= 5) {
				chunk = new byte[4];
				buffer = ByteBuffer.wrap(chunk);
				for (int i = 0; i < 4; i++) {
					buffer.put((byte) buf.read());
				}
				buffer.rewind();
				int imageSize = buffer.getInt();
				Debugger.print("thumb size = ", imageSize);
				if (imageSize < 0) {
					buf.close();
					fileIn.close();
					return null;
				}
				else {
					chunk = new byte[imageSize];
					buffer = ByteBuffer.wrap(chunk);
					for (int i = 0; i < imageSize; i++) {
						buffer.put((byte) buf.read());
					}
					chunk = buffer.array();
					
					buf.close();
					fileIn.close();
					
					return BitmapFactory.decodeByteArray(chunk, 0, chunk.length);
				}
			}
			else {
				buf.close();
				fileIn.close();
				
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Reads the same header as loadThumb but reads past the thumbnail bytes to the second
	 * length-prefixed image, the larger preview, and decodes that; decodeByteArray yields null for
	 * bytes it cannot decode.
	 */
	public static Bitmap loadPreview(String dir, String name) throws IOException {
		Debugger.print("Loading preview");
		Debugger.print("dir = " + dir);
		Debugger.print("name = " + name);
		FileInputStream fileIn = FileManager.getFileInputStream(FileManager.DESIGN_PROJECTS + File.separator + dir,
				name + (name.endsWith(".design") ? "" : ".design"));

		if (fileIn == null) {
			return null;
		}

		int read;
		BufferedInputStream buf = new BufferedInputStream(fileIn);

		FileChannel channel = fileIn.getChannel();
		long size = channel.size();

		//version
		byte[] chunk = new byte[4];
		ByteBuffer buffer = ByteBuffer.wrap(chunk);
		read = buf.read();
		buffer.put((byte) read);
		if (read == -1) {
			buf.close();
			fileIn.close();
		}
		if (read != -1) {
			for (int i = 1; i < 4; i++) {
				buffer.put((byte) buf.read());
			}
			buffer.rewind();
			int versionNumber = buffer.getInt();
			Debugger.print("version = " + versionNumber);
			if (versionNumber >= 5) {
				//get thumb size then read that many bytes
				chunk = new byte[4];
				buffer = ByteBuffer.wrap(chunk);
				for (int i = 0; i < 4; i++) {
					buffer.put((byte) buf.read());
				}
				buffer.rewind();
				int imageSize = buffer.getInt();
				Debugger.print("thumb size = ", imageSize);
				if (imageSize < 0) {
					buf.close();
					fileIn.close();
					return null;
				}
				else {
					chunk = new byte[imageSize];
					buffer = ByteBuffer.wrap(chunk);
					for (int i = 0; i < imageSize; i++) {
						buffer.put((byte) buf.read());
					}
					
					//AFTER THUMB
					chunk = new byte[4];
					buffer = ByteBuffer.wrap(chunk);
					for (int i = 0; i < 4; i++) {
						buffer.put((byte) buf.read());
					}
					buffer.rewind();
					imageSize = buffer.getInt();
					Debugger.print("preview size = ", imageSize);
					if (imageSize < 0) {
						buf.close();
						fileIn.close();
						return null;
					}
					else {
						chunk = new byte[imageSize];
						buffer = ByteBuffer.wrap(chunk);
						for (int i = 0; i < imageSize; i++) {
							buffer.put((byte) buf.read());
						}
						chunk = buffer.array();
						
						buf.close();
						fileIn.close();
						Debugger.print("returning preview");
						Bitmap bit = BitmapFactory.decodeByteArray(chunk, 0, chunk.length);
						Debugger.print("bit = " + (bit == null));
						return bit;
					}
				}
			}
			else {
				buf.close();
				fileIn.close();
				
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Only the version number is checked: a file reports a preview when its first 4 bytes read as
	 * 5 or more. Null arguments, a missing file and an empty file give false.
	 */
	public static boolean hasPreview(String dir, String name) throws IOException {
		boolean hasPreview = false;
		if (dir != null && name != null) {
			Debugger.print("Checking Preview");
			Debugger.print("dir = " + dir);
			Debugger.print("name = " + name);
			FileInputStream fileIn = FileManager.getFileInputStream(FileManager.DESIGN_PROJECTS + File.separator + dir,
					name + (name.endsWith(".design") ? "" : ".design"));

			if (fileIn == null) {
				return false;
			}
			
			int read;
			BufferedInputStream buf = new BufferedInputStream(fileIn);

			FileChannel channel = fileIn.getChannel();
			long size = channel.size();

			//version
			byte[] chunk = new byte[4];
			ByteBuffer buffer = ByteBuffer.wrap(chunk);
			read = buf.read();
			buffer.put((byte) read);
			if (read != -1) {
				for (int i = 1; i < 4; i++) {
					buffer.put((byte) buf.read());
				}
				buffer.rewind();
				int versionNumber = buffer.getInt();
				Debugger.print("version = " + versionNumber);
				if (versionNumber >= 5) {
					hasPreview = true;
				}
				else {
					hasPreview = false;
				}
				
				buf.close();
				fileIn.close();
				return hasPreview;
			}
			else {
				buf.close();
				fileIn.close();
				return false;
			}
		}
		else {
			return false;
		}
	}
	
	/**
	 * Fills temp with the background color, allocating it at screen size when it is missing.
	 */
	public static void drawBackgroundToTemp() {

		if (temp == null) {
			temp = Bitmap.createBitmap(Camera.screen_w, Camera.screen_h, Config.ARGB_8888);
		}

		temp.eraseColor(background);
	}

	/**
	 * Renders one layer alone into a cleared temp, for example for a per-layer preview; the index
	 * must be valid.
	 */
	public static void drawLayerToTemp(int i) {
		if (temp != null) {
			temp.eraseColor(Color.argb(0, 0, 0, 0));
		}
		else {
			temp = Bitmap.createBitmap(Camera.screen_w, Camera.screen_h, Config.ARGB_8888);
		}
		tCanvas = new Canvas(temp);

		Layer layer = layers.get(i);
		layer.draw(tCanvas);
	}

	/**
	 * Sizes the image symmetrically around the origin: twice the largest distance of the content
	 * from 0 on each axis. Bounds from -300 to 200 horizontally and -50 to 400 vertically give 600
	 * by 800. A zero result falls back to the camera size.
	 */
	public static void setRelativeSize() {
		RectF bounds = computeBounds();

		int left = (int) bounds.left;
		int top = (int) bounds.top;
		int right = (int) bounds.right;
		int bottom = (int) bounds.bottom;
		int width = Math.max(Math.abs(left), Math.abs(right)) * 2;
		int height = Math.max(Math.abs(top), Math.abs(bottom)) * 2;
		imageW = width;
		imageH = height;
		if (imageW < 1) {
			imageW = Camera.w;
		}
		if (imageH < 1) {
			imageH = Camera.h;
		}
	}

	/**
	 * Union of each layer's computeBounds2 rectangle, seeded from the first layer so the empty
	 * rectangle of a new RectF is not included; an empty list gives an all-zero rectangle.
	 */
	private static RectF computeBounds() {
		RectF bounds = new RectF();

		if (!layers.isEmpty()) {
			layers.get(0).computeBounds2(bounds, false);
			for (int i = 1; i < layers.size(); i++) {
				RectF r = new RectF();
				layers.get(i).computeBounds2(r, false);

				bounds.union(r);
			}
		}

		return bounds;
	}
	
	/**
	 * Same union as computeBounds but through each layer's computeBounds.
	 */
	private static RectF computeBounds2() {
		RectF bounds = new RectF();
		
		if (!layers.isEmpty()) {
			layers.get(0).computeBounds(bounds, false);
			for (int i = 1; i < layers.size(); i++) {
				RectF r = new RectF();
				layers.get(i).computeBounds(r, false);
				
				bounds.union(r);
			}
		}
		
		return bounds;
	}

	/**
	 * Renders the content's bounds, padded by 100 on each side, as 64 by 64 tiles aligned to a
	 * world grid of 64, and saves only tiles with at least one pixel of alpha into the painter
	 * project's tile cache. With keepLayers each layer gets its own tiles, named by layer index
	 * and grid column and row; otherwise a single pass draws all layers into the same tiles under
	 * index 0. The project file is written last.
	 */
	public static void exportToPainterHD(final ProgressDialog dialog, final float z, final boolean keepLayers) throws IOException {

		if(!redrawing){
			
			drawToTempSmall();
			redrawing = true;
			
			final String name = getNewPainterProjectName();
			
			final RectF bounds = computeBounds2();
			int padding = 100;
			bounds.left -= padding;
			bounds.top -= padding;
			bounds.right += padding;
			bounds.bottom += padding;
			
			Debugger.print("left = " + bounds.left);
			Debugger.print("top = " + bounds.top);
			Debugger.print("right = " + bounds.right);
			Debugger.print("bottom = " + bounds.bottom);
			
			int sWidth = 64;
			int sHeight = 64;
			
			// Three extra columns and rows, together with starting one cell before the left edge,
			// cover the truncation of both divisions: bounds from -250 across 500 start at cell -4
			// (x -256) and span 10 cells, reaching x 384.
			int cols = (int) ((bounds.width() / sWidth) + 3);
			int rows = (int) ((bounds.height() / sHeight) + 3);
			int sx = (int) bounds.left;
			int sy = (int) bounds.top;
			int csx = (sx / sWidth) - 1;
			int csy = (sy / sHeight) - 1;
			
			Debugger.print("cols = " + cols);
			Debugger.print("rows = " + rows);
			Debugger.print("sx = " + csx);
			Debugger.print("sy = " + csy);
			
			Bitmap tile = Bitmap.createBitmap(64, 64, Config.ARGB_8888);
			Bitmap test = Bitmap.createBitmap(16, 16, Config.ARGB_8888);
			Canvas c = new Canvas(tile);
			Canvas ct = new Canvas(test);
			int layerStart = 0;
			int layerEnd = 1;
			if (keepLayers) {
				layerStart = 0;
				layerEnd = layers.size();
			}
			
			int total = rows * cols * (layerEnd - layerStart);
			
			for (int i = layerStart; i < layerEnd; i++) {
				Layer layer = layers.get(i);
				for (int r = 0; r < rows; r++) {
					for (int co = 0; co < cols; co++) {
						dialog.setProgress((int) (((float) (r * cols + co) / (float) total) * 100));
						int n1 = co + csx;
						int n2 = r + csy;
						int x = n1 * sWidth;
						int y = n2 * sHeight;
						Matrix m = new Matrix();
						m.setTranslate(-x, -y);
						if (bounds != null) {
							c.save();
							
							Point ltf = new Point(bounds.left, bounds.top);
							Point brf = new Point(bounds.right, bounds.bottom);
							// Clipping to the padded bounds keeps strokes outside the exported
							// area out of the edge tiles.
							c.clipRect(ltf.x - x, ltf.y - y, brf.x - x, brf.y - y);
						}
						if (keepLayers) {
							layer.draw(c, m);
						}
						else {
							for (Layer l : layers) {
								l.draw(c, m);
							}
						}
						if (bounds != null) {
							c.restore();
						}
						
						Matrix m2 = new Matrix();
						// A 64x64 tile drawn at 1/4 scale fills the 16x16 test bitmap. A tile
						// with no pixel of alpha above 0 counts as empty and
						// is not written.
						m2.setScale(1f/4f, 1f/4f);
						ct.drawBitmap(tile, m2, null);
						
						//test if alpha exists
						int[] buffer = new int[64 * 64];
						tile.getPixels(buffer, 0, 64, 0, 0, 64, 64);
						
						boolean hasPixel = false;
						for (int b : buffer) {
							if (Color.alpha(b) > 0) {
								hasPixel = true;
								break;
							}
						}
						
						test.eraseColor(0);
						byte[] bytesArray;
						
						if (hasPixel) {
							CompressFormat compressFormat = CompressFormat.PNG;
							ByteArrayOutputStream bytes = new ByteArrayOutputStream();
							tile.compress(compressFormat, 100, bytes);
							bytesArray = bytes.toByteArray();
							// Tile names use grid cell numbers rather than pixel offsets, so a
							// tile's position follows from its name.
							FileManager.save(getTileCache(name), i + "_" + n1 + "_" + n2, bytesArray);
						}
						tile.eraseColor(0);
					}
				}
			}

			String fileName = name + File.separator + System.currentTimeMillis();
			savePainterProject(fileName, true);
			
			redrawing = false;

		}
		
	}
	
	/**
	 * Returns the first integer name, counting from 0, that has no directory under the painter
	 * projects folder, and creates that directory so the name is taken: with 0 and 1 existing it
	 * returns "2".
	 */
	private static String getNewPainterProjectName() {
		String filename;
		boolean done = false;
		int number = 0;
		while (!done) {
			filename = number + "";
			if (!FileManager.fileExists(FileManager.PAINTER_PROJECTS, filename)) {
				FileManager.createDirectory(FileManager.PAINTER_PROJECTS, filename);
				return filename;
			}
			number++;
		}
		
		return "";
	}
	
	/**
	 * Directory where exportToPainterHD writes a project's tiles.
	 */
	public static String getTileCache(String name) {
		return FileManager.PAINTER_PROJECTS + File.separator + name + File.separator + "Tile Cache";
	}
	
	/**
	 * Writes a .painter file as big-endian fields in this order: version 4; a fifth-screen
	 * preview; the flattened image without background; the camera offsets, pivot and zoom; the
	 * background color; a bounds flag short; imageW and imageH; grid show and snap set to 0; the
	 * selected index; the layer count; and for each layer its opacity float, visibility short and
	 * an image count of 0.
	 */
	public static void savePainterProject(String name, boolean version3) throws IOException {
		

		name += name.endsWith(".painter") ? "" : ".painter";
		
		FileOutputStream fo;
		int version = 4;
		
		fo = FileManager.getFileOutputStream(FileManager.PAINTER_PROJECTS, name);

		//version
		fo.write(ByteBuffer.allocate(4).putInt(version).array());
		
		//preview
		Bitmap bitmap = Bitmap.createBitmap(Camera.screen_w / 5, Camera.screen_h / 5, Bitmap.Config.ARGB_8888);
		Matrix matrix = new Matrix();
		matrix.setScale(1f / 5f, 1f / 5f);
		Canvas c = new Canvas(bitmap);
		c.drawColor(background);
		// The preview draws image and, when layers sit above the selected one, top over the
		// background; bottom is not included.
		c.drawBitmap(image, matrix, null);
		if (selected < layers.size() - 1) {
			c.drawBitmap(top, matrix, null);
		}
		CompressFormat compressFormat = CompressFormat.PNG;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bitmap.compress(compressFormat, 100, bytes);
		byte[] bytesArray = bytes.toByteArray();
		
		//write the size of the bytesArray
		fo.write(ByteBuffer.allocate(4).putInt(bytes.size()).array());
		fo.write(bytesArray);
		
		//write full image
		draw(false);
		bitmap = image;
		compressFormat = CompressFormat.PNG;
		bytes = new ByteArrayOutputStream();
		bitmap.compress(compressFormat, 100, bytes);
		bytesArray = bytes.toByteArray();
		
		//write the size of the bytesArray
		fo.write(ByteBuffer.allocate(4).putInt(bytes.size()).array());
		fo.write(bytesArray);
		
		//camera
		Camera.explode();
		//tx
		fo.write(ByteBuffer.allocate(4).putInt((int)Camera.tx - Camera.screen_w / 2).array());
		//ty
		fo.write(ByteBuffer.allocate(4).putInt((int)Camera.ty - Camera.screen_h / 2).array());
		//px
		fo.write(ByteBuffer.allocate(4).putInt(Camera.screen_w / 2).array());
		//py
		fo.write(ByteBuffer.allocate(4).putInt(Camera.screen_h / 2).array());
		//zoom
		fo.write(ByteBuffer.allocate(4).putFloat(Camera.zoom).array());
		Camera.implode();

		//background
		fo.write(ByteBuffer.allocate(4).putInt(background).array());

		//bounds defined
		short boundsDefined = 0;
		boundsDefined = (short) (bounds != null ? 1 : 0);
		fo.write(ByteBuffer.allocate(2).putShort(boundsDefined).array());

		//image w and h
		fo.write(ByteBuffer.allocate(4).putInt(imageW).array());
		fo.write(ByteBuffer.allocate(4).putInt(imageH).array());

		//grid show
		fo.write(ByteBuffer.allocate(4).putInt(0).array());

		//grid snap
		short gridSnap = 0;
		fo.write(ByteBuffer.allocate(2).putShort(gridSnap).array());

		//selected
		fo.write(ByteBuffer.allocate(4).putInt(selected).array());
		
		//size
		fo.write(ByteBuffer.allocate(4).putInt(layers.size()).array());

		//layers settings
		for (int i = 0; i < layers.size(); i++) {
			Layer layer = layers.get(i);
			fo.write(ByteBuffer.allocate(4).putFloat(layer.opacity).array());
			fo.write(ByteBuffer.allocate(2).putShort((short) (layer.visible ? 1 : 0)).array());
			
			fo.write(ByteBuffer.allocate(4).putInt(0).array());//number of images in layer
		}
		
		fo.flush();
		fo.close();
	}
	
	public static void snapToGrid(Point p) {
		GridView.snapToGrid(p);
	}

	/**
	 * Writes project.design2 in the project's directory as text lines: a version, CAMERA with tx,
	 * ty, px, py, zoom and deg, BACKGROUND-COLOR, BOUNDS with the image size when a canvas is
	 * defined, GRID when the grid is on, then the current swatch and each layer's soft save.
	 * Unlike saveProject2 it writes no stroke files, and an IOException is printed and swallowed.
	 */
	public static void saveProjectNoStrokes2(String name, boolean b) {
		if (name != null) {

			String template = "project";
			template = template + (template.endsWith(".design2") ? "" : ".design2");
			File file = new File(FileManager.getFilePath(FileManager.DESIGN_PROJECTS + File.separator + name, template));

			try {
				FileWriter writer = new FileWriter(file);
				SimpleDateFormat simpleDate = new SimpleDateFormat("yyyymmdd");
				Time time = new Time(Time.getCurrentTimezone());
				time.setToNow();

				//version number
				writer.write(5);
				writer.write(System.getProperty("line.separator"));
				
				//camera
				Camera.explode();
				writer.write(
						CAMERA
						+ Camera.tx
						+ " " + Camera.ty
						+ " " + Camera.px
						+ " " + Camera.py
						+ " " + Camera.zoom
						+ " " + Camera.deg
						);
				writer.write(System.getProperty("line.separator"));
				Camera.implode();

				//background color
				writer.write(BACKGROUND_COLOR + background);
				writer.write(System.getProperty("line.separator"));

				//canvas bounds
				if (bounds != null) {
					writer.write(BOUNDS + imageW + " " + imageH);
					writer.write(System.getProperty("line.separator"));
				}

				//grid type, size, snap
				if (GridView.grid) {
					// Grid type 0 stores separate cell width and height; types 1 and 2 store one
					// cell size; each line ends with the snap setting.
					switch (GridView.type) {
					case 0:
						writer.write(
								GRID
								+ GridView.type
								+ " " + GridView.cellWidth
								+ " " + GridView.cellHeight
								+ " " + GridView.snap
								);
						writer.write(System.getProperty("line.separator"));
						break;
					case 1:
						writer.write(
								GRID
								+ GridView.type
								+ " " + GridView.cellSize
								+ " " + GridView.snap
								);
						writer.write(System.getProperty("line.separator"));
						break;
					case 2:
						writer.write(
								GRID
								+ GridView.type
								+ " " + GridView.cellSize
								+ " " + GridView.snap
								);
						writer.write(System.getProperty("line.separator"));
						break;
					}
				}

				//swatch
				Swatch swatch = SwatchManager.getCurrentSwatch();
				swatch.save(writer);


				//layers
				for (Layer layer : layers) {
					layer.softSave(writer);
				}

				writer.flush();
				writer.close();

			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * Writes the same project.design2 text header as saveProjectNoStrokes2, then the per-layer
	 * stroke files through saveStrokes; a failure while writing the header is printed and does not
	 * stop the strokes from being saved.
	 */
	public static void saveProject2(String name, boolean b) {
		if (name != null) {

			String template = "project";
			template = template + (template.endsWith(".design2") ? "" : ".design2");
			File file = new File(FileManager.getFilePath(FileManager.DESIGN_PROJECTS + File.separator + name, template));

			try {
				FileWriter writer = new FileWriter(file);
				SimpleDateFormat simpleDate = new SimpleDateFormat("yyyymmdd");
				Time time = new Time(Time.getCurrentTimezone());
				time.setToNow();

				//version number
				writer.write(5);
				writer.write(System.getProperty("line.separator"));
				
				//camera
				Camera.explode();
				writer.write(
						CAMERA
						+ Camera.tx
						+ " " + Camera.ty
						+ " " + Camera.px
						+ " " + Camera.py
						+ " " + Camera.zoom
						+ " " + Camera.deg
						);
				writer.write(System.getProperty("line.separator"));
				Camera.implode();

				//background color
				writer.write(BACKGROUND_COLOR + background);
				writer.write(System.getProperty("line.separator"));

				//canvas bounds
				if (bounds != null) {
					writer.write(BOUNDS + imageW + " " + imageH);
					writer.write(System.getProperty("line.separator"));
				}

				//grid type, size, snap
				if (GridView.grid) {
					switch (GridView.type) {
					case 0:
						writer.write(
								GRID
								+ GridView.type
								+ " " + GridView.cellWidth
								+ " " + GridView.cellHeight
								+ " " + GridView.snap
								);
						writer.write(System.getProperty("line.separator"));
						break;
					case 1:
						writer.write(
								GRID
								+ GridView.type
								+ " " + GridView.cellSize
								+ " " + GridView.snap
								);
						writer.write(System.getProperty("line.separator"));
						break;
					case 2:
						writer.write(
								GRID
								+ GridView.type
								+ " " + GridView.cellSize
								+ " " + GridView.snap
								);
						writer.write(System.getProperty("line.separator"));
						break;
					}
				}

				//swatch
				Swatch swatch = SwatchManager.getCurrentSwatch();
				swatch.save(writer);


				//layers
				for (Layer layer : layers) {
					layer.softSave(writer);
				}
				writer.flush();
				writer.close();
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			saveStrokes(name);
		}
	}

	/**
	 * Deletes the project's Strokes directory, then has each layer save its strokes there under
	 * its list index, so the files follow the current layer order.
	 */
	private static void saveStrokes(String name) {
		if (name != null) {
			String location = FileManager.DESIGN_PROJECTS + File.separator + name + File.separator + "Strokes";
			FileManager.delete(location, "");
			FileManager.fileExists(location, "");
			
			for (int i = 0; i < layers.size(); i++) {
				layers.get(i).saveStrokes(location, i);
			}
		}
	}

	/**
	 * Releases each layer's cached thumbnail under the list lock.
	 */
	public synchronized static void destroyLayerThumbs() {
		synchronized (layers) {
			for (Layer layer : layers) {
				layer.destroyThumb();
			}
		}
	}
	
	/**
	 * Asks the selected layer whether it holds an image, under the list lock.
	 */
	public synchronized static boolean isImageLayer() {
		synchronized (layers) {
			Layer layer = getSelected();
			return layer.isImageLayer();
		}
	}
	
	/**
	 * Inserts an empty layer above the selected one and selects it while addBackgroundImage runs,
	 * then puts the selection back on the original layer and advances id. Redo inserts the same
	 * layer object again and repeats the image step; undo removes the layer above the original
	 * selection. Message 4 goes out afterwards.
	 */
	public static void addImageLayer(final String path) {
		final int select = selected;

		Layer copy = new Layer(id);
		layers.add(selected + 1, copy);
		selected++;

		addBackgroundImage(path);
		selected--;
		id++;

		ActionManager.add(new Action() {
			public void redo() {
				layers.add(select + 1, copy);
				selected++;
				
				addBackgroundImage(path);
				
				selected--;
				id++;
			}
			
			public void undo() {
				id--;
				selected = select;
				layers.remove(select + 1);
			}
		});
		Container.handler.sendEmptyMessage(4);
	}
	
	/**
	 * Reads only the header of a binary .design file into the camera, background and canvas size:
	 * version; for version 5 and above, two length-prefixed images that are skipped; camera tx,
	 * ty, px, py and zoom as floats; the background int; then for version 4 and above a size flag
	 * short and imageW and imageH ints. The 4-byte buffer is rewound after each read so the next
	 * field fills it from byte 0.
	 */
	public static void loadBounds(String dir, String name) throws IOException {
		InputStream fileIn = FileManager.getFileInputStream(FileManager.DESIGN_PROJECTS + File.separator + dir,
				name + (name.endsWith(".design") ? "" : ".design"));
		
		if (fileIn != null) {
			int read;
			InputStream buf = fileIn;
			try {
			
			//version
			ByteBuffer buffer = ByteBuffer.allocate(4);
			read = buf.read();
			buffer.put((byte) read);
			if (read != -1) {
				for (int i = 1; i < 4; i++) {
					buffer.put((byte) buf.read());
				}
				buffer.rewind();
				int versionNumber = buffer.getInt();
				buffer.rewind();
				Debugger.print("version = " + versionNumber);
				if (versionNumber >= 5) {
					//get thumb size then skip that many bytes
					for (int i = 0; i < 4; i++) {
						buffer.put((byte) buf.read());
					}
					buffer.rewind();
					int imageSize = buffer.getInt();
					buffer.rewind();
					Debugger.print("thumb size = ", imageSize);
					if (imageSize < 0) {
						return;
					}
					else {
						// skip avoids decoding the thumbnail and preview, which loadThumb and
						// loadPreview handle.
						buf.skip(imageSize);
						
						//AFTER THUMB
						for (int i = 0; i < 4; i++) {
							buffer.put((byte) buf.read());
						}
						buffer.rewind();
						imageSize = buffer.getInt();
						buffer.rewind();
						Debugger.print("preview size = ", imageSize);
						if (imageSize < 0) {
							return;
						}
						else {
							buf.skip(imageSize);
							
						}
					}
				}

				//camera tx

				read = buf.read();
				buffer.put((byte) read);
				if (read != -1) {

					for (int i = 1; i < 4; i++) {
						buffer.put((byte) buf.read());
					}
					buffer.rewind();
					Camera.tx = buffer.getFloat();
					buffer.rewind();
					Debugger.print("Camera.tx = " + Camera.tx);

					//camera ty

					read = buf.read();
					buffer.put((byte) read);
					if (read != -1) {
						for (int i = 1; i < 4; i++) {
							buffer.put((byte) buf.read());
						}
						buffer.rewind();
						Camera.ty = buffer.getFloat();
						buffer.rewind();
						Debugger.print("Camera.ty = " + Camera.ty);

						//camera px

						read = buf.read();
						buffer.put((byte) read);
						if (read != -1) {
							for (int i = 1; i < 4; i++) {
								buffer.put((byte) buf.read());
							}
							buffer.rewind();
							Camera.px = buffer.getFloat();
							buffer.rewind();
							Debugger.print("Camera.px = " + Camera.px);

							//camera py

							read = buf.read();
							buffer.put((byte) read);
							if (read != -1) {
								for (int i = 1; i < 4; i++) {
									buffer.put((byte) buf.read());
								}
								buffer.rewind();
								Camera.py = buffer.getFloat();
								buffer.rewind();
								Debugger.print("Camera.py = " + Camera.py);

								//zoom

								read = buf.read();
								buffer.put((byte) read);
								if (read != -1) {
									for (int i = 1; i < 4; i++) {
										buffer.put((byte) buf.read());
									}
									buffer.rewind();
									Camera.zoom = buffer.getFloat();
									buffer.rewind();
									Debugger.print("Camera.zoom = " + Camera.zoom);

									//background

									read = buf.read();
									buffer.put((byte) read);
									if (read != -1) {
										for (int i = 1; i < 4; i++) {
											buffer.put((byte) buf.read());
										}
										buffer.rewind();
										background = buffer.getInt();
										buffer.rewind();
										Debugger.print("background = " + background);

										//next version adds size

										if (versionNumber >= 4) {

											//size defined
											read = buf.read();
											buffer.put((byte) read);
											if (read != -1) {
												// The short needs only two bytes; getShort reads the
												// first two of the 4-byte buffer, and stale bytes
												// after them are ignored.
												for (int i = 1; i < 2; i++) {
													buffer.put((byte) buf.read());
												}
												buffer.rewind();
												short sd = buffer.getShort();
												buffer.rewind();
												boolean sizeDefined = (sd == 1);
												Debugger.print("size defined = " + sizeDefined);

												//read in Width
												read = buf.read();
												buffer.put((byte) read);
												if (read != -1) {

													for (int i = 1; i < 4; i++) {
														buffer.put((byte) buf.read());
													}
													buffer.rewind();
													imageW = buffer.getInt();
													buffer.rewind();
													Debugger.print("Image Width = " + imageW);

													//read in height
													read = buf.read();
													buffer.put((byte) read);
													if (read != -1) {

														for (int i = 1; i < 4; i++) {
															buffer.put((byte) buf.read());
														}
														buffer.rewind();
														imageH = buffer.getInt();
														buffer.rewind();
														Debugger.print("Image Height = " + imageH);
														
														// The canvas is centered on the screen center: a
														// 1080 by 1920 screen and an 800 by 600 image give
														// the rectangle 140, 660, 940, 1260.
														if (sizeDefined) {
															int x = Camera.screen_w / 2;
															int y = Camera.screen_h / 2;
															int l = imageW / 2;
															int t = imageH / 2;
															bounds = new Rect(x - l, y - t, x + l, y + t);
														}
														else {
															bounds = null;
														}
													}
													else {
														return;
													}
												}
												else {
													return;
												}
											}
											else {
												return;
											}
										}
										else {
											// Files older than version 4 have no size, so the
											// canvas is unbounded and the image size is twice the
											// camera.
											bounds = null;
											imageW = Camera.w * 2;
											imageH = Camera.h * 2;
										}
										buf.close();
									}
									else {
										return;
									}
								}
								else {
									return;
								}
							}
							else {
								return;
							}
						}
						else {
							return;
						}
					}
					else {
						return;
					}
				}
				else {
					return;
				}
			}
			} finally {
				fileIn.close();
			}
		}
	}
	
	/**
	 * Loads a whole binary .design file into the current layer list, in the header order of
	 * loadBounds followed by the grid, the swatch, the layers and the selection. Tool state, undo
	 * history and all layers are destroyed first, so a file that ends early returns with the list
	 * empty. Null arguments or a missing file give one default layer.
	 */
	public static void converToNewProject(String dir, String name) throws IOException {
		

		ActionManager.destroy();
		StrictManager.clear();
		Selection.clear();
		GuideLines.clear();
		Symmetry.type = 0;
		Symmetry.init();
		
		for (Layer layer : layers) {
			layer.destroy();
		}
		layers.clear();
		
		System.gc();
		Debugger.logHeap(LayersManager.class);
		
		if (dir == null || name == null) {
			selected = 0;
			layers.add(new Layer(DESIGN));
		}
		else {
			InputStream fileIn = FileManager.getFileInputStream(FileManager.DESIGN_PROJECTS + File.separator + dir,
					name + (name.endsWith(".design") ? "" : ".design"));
			
			if (fileIn == null) {
				selected = 0;
				layers.add(new Layer(DESIGN));
			}
			else {
				int read;
				InputStream buf = fileIn;
				try {
				

				ByteBuffer buffer = ByteBuffer.allocate(4);
				read = buf.read();
				buffer.put((byte) read);
				if (read != -1) {
					for (int i = 1; i < 4; i++) {
						read = buf.read();
						buffer.put((byte) read);
					}
					buffer.rewind();
					int versionNumber = buffer.getInt();
					buffer.rewind();
					Debugger.print("version = " + versionNumber);
					if (versionNumber >= 5) {
						//get thumb size then skip that many bytes
						for (int i = 0; i < 4; i++) {
							read = buf.read();
							buffer.put((byte) read);
						}
						buffer.rewind();
						int imageSize = buffer.getInt();
						buffer.rewind();
						Debugger.print("thumb size = ", imageSize);
						if (imageSize < 0) {
							return;
						}
						else {
							buf.skip(imageSize);
							
							//AFTER THUMB
							for (int i = 0; i < 4; i++) {
								read = buf.read();
								buffer.put((byte) read);
							}
							buffer.rewind();
							imageSize = buffer.getInt();
							buffer.rewind();
							Debugger.print("preview size = ", imageSize);
							if (imageSize < 0) {
								return;
							}
							else {
								buf.skip(imageSize);
								
							}
						}
					}

					//camera tx

					read = buf.read();
					buffer.put((byte) read);
					if (read != -1) {

						for (int i = 1; i < 4; i++) {
							read = buf.read();
							buffer.put((byte) read);
						}
						buffer.rewind();
						Camera.tx = buffer.getFloat();
						buffer.rewind();
						Debugger.print("Camera.tx = " + Camera.tx);

						//camera ty

						read = buf.read();
						buffer.put((byte) read);
						if (read != -1) {
							for (int i = 1; i < 4; i++) {
								read = buf.read();
								buffer.put((byte) read);
							}
							buffer.rewind();
							Camera.ty = buffer.getFloat();
							buffer.rewind();
							Debugger.print("Camera.ty = " + Camera.ty);

							//camera px

							read = buf.read();
							buffer.put((byte) read);
							if (read != -1) {
								for (int i = 1; i < 4; i++) {
									read = buf.read();
									buffer.put((byte) read);
								}
								buffer.rewind();
								Camera.px = buffer.getFloat();
								buffer.rewind();
								Debugger.print("Camera.px = " + Camera.px);

								//camera py

								read = buf.read();
								buffer.put((byte) read);
								if (read != -1) {
									for (int i = 1; i < 4; i++) {
										read = buf.read();
										buffer.put((byte) read);
									}
									buffer.rewind();
									Camera.py = buffer.getFloat();
									buffer.rewind();
									Debugger.print("Camera.py = " + Camera.py);

									//zoom

									read = buf.read();
									buffer.put((byte) read);
									if (read != -1) {
										for (int i = 1; i < 4; i++) {
											read = buf.read();
											buffer.put((byte) read);
										}
										buffer.rewind();
										Camera.zoom = buffer.getFloat();
										buffer.rewind();
										Debugger.print("Camera.zoom = " + Camera.zoom);

										//background

										read = buf.read();
										buffer.put((byte) read);
										if (read != -1) {
											for (int i = 1; i < 4; i++) {
												read = buf.read();
												buffer.put((byte) read);
											}
											buffer.rewind();
											background = buffer.getInt();
											buffer.rewind();
											Debugger.print("background = " + background);

											//next version adds size

											if (versionNumber >= 4) {

												//size defined
												read = buf.read();
												buffer.put((byte) read);
												if (read != -1) {
													for (int i = 1; i < 2; i++) {
														read = buf.read();
														buffer.put((byte) read);
													}
													buffer.rewind();
													short sd = buffer.getShort();
													buffer.rewind();
													boolean sizeDefined = (sd == 1);
													Debugger.print("size defined = " + sizeDefined);

													//read in Width
													read = buf.read();
													buffer.put((byte) read);
													if (read != -1) {

														for (int i = 1; i < 4; i++) {
															read = buf.read();
															buffer.put((byte) read);
														}
														buffer.rewind();
														imageW = buffer.getInt();
														buffer.rewind();
														Debugger.print("Image Width = " + imageW);

														//read in height
														read = buf.read();
														buffer.put((byte) read);
														if (read != -1) {

															for (int i = 1; i < 4; i++) {
																read = buf.read();
																buffer.put((byte) read);
															}
															buffer.rewind();
															imageH = buffer.getInt();
															buffer.rewind();
															Debugger.print("Image Height = " + imageH);
															
															if (sizeDefined) {
																int x = Camera.screen_w / 2;
																int y = Camera.screen_h / 2;
																int l = imageW / 2;
																int t = imageH / 2;
																bounds = new Rect(x - l, y - t, x + l, y + t);
															}
															else {
																bounds = null;
															}
														}
														else {
															return;
														}
													}
													else {
														return;
													}
												}
												else {
													return;
												}
											}
											else {
												bounds = null;
												imageW = Camera.w * 2;
												imageH = Camera.h * 2;
											}
											// Files from version 2 on store the grid flag and cell
											// size; older ones get the grid off with 100 by 100
											// cells.
											if (versionNumber >= 2) {//grid
												//show grid
												read = buf.read();
												buffer.put((byte) read);
												if (read != -1) {

													for (int i = 1; i < 2; i++) {
														read = buf.read();
														buffer.put((byte) read);
													}
													buffer.rewind();
													short show = buffer.getShort();
													buffer.rewind();
													GridView.grid = show == 1;
													Debugger.print("grid = " + GridView.grid);

													//read in cellWidth
													read = buf.read();
													buffer.put((byte) read);
													if (read != -1) {

														for (int i = 1; i < 4; i++) {
															read = buf.read();
															buffer.put((byte) read);
														}
														buffer.rewind();
														GridView.cellWidth = buffer.getInt();
														buffer.rewind();
														Debugger.print("cellWidth = " + GridView.cellWidth);

														//read in height
														read = buf.read();
														buffer.put((byte) read);
														if (read != -1) {

															for (int i = 1; i < 4; i++) {
																read = buf.read();
																buffer.put((byte) read);
															}
															buffer.rewind();
															GridView.cellHeight = buffer.getInt();
															buffer.rewind();
															Debugger.print("cellHeight = " + GridView.cellHeight);
														}
														else {
															return;
														}
													}
													else {
														return;
													}
												}
												else {
													return;
												}
											}
											else {
												GridView.grid = false;
												GridView.cellWidth = 100;
												GridView.cellHeight = 100;
											}
											// From version 3 the swatch is read inline from the
											// same stream, so Swatch.load must consume exactly its
											// own bytes for the next field to line up.
											if (versionNumber >= 3) {//load swatch
												Swatch swatch = Swatch.load(buf);
												SwatchManager.setSwatch(swatch);
											}
											else {
												SwatchManager.getCurrentSwatch();
											}
											
											//read size
											read = buf.read();
											buffer.put((byte) read);
											if (read != -1) {

												for (int i = 1; i < 4; i++) {
													read = buf.read();
													buffer.put((byte) read);
												}
												buffer.rewind();
												int l = buffer.getInt();
												buffer.rewind();
												Debugger.print("Number of layers = " + l);
												
												Debugger.logHeap(LayersManager.class);
												
												// Layers are read into a separate list and swapped
												// in only after all of them parse; each gets the
												// next id, and Layer.convertToNewProject reads its
												// part from the shared stream and buffer.
												List<Layer> lyrs = new LinkedList<Layer>();
												for (int i = 0; i < l; i++) {
													Layer layer = new Layer(id);
													
													layer.convertToNewProject(buf, versionNumber, buffer, i);
													
													lyrs.add(layer);
													id++;
													Debugger.logHeap(LayersManager.class);
												}
												
												//set to layers
												layers.clear();
												for (Layer layer : lyrs) {
													layers.add(layer);
												}
												
												//selection
												read = buf.read();
												buffer.put((byte) read);
												if (read != -1) {
													for (int i = 1; i < 4; i++) {
														read = buf.read();
														buffer.put((byte) read);
													}
													buffer.rewind();
													// The stored selection index is applied as is;
													// getSelected clamps it later if it is out of range.
													selected = buffer.getInt();
													buffer.rewind();
													Debugger.print("selected = " + selected);
													
													buffer.clear();
													buf.close();
													System.gc();
													Debugger.print("DONE LOADING PROJECT");
													Debugger.print("Layers = " + lyrs.size());
												}
												else {
													return;
												}
											}
											else {
												return;
											}
										}
										else {
											return;
										}
									}
									else {
										return;
									}
								}
								else {
									return;
								}
							}
							else {
								return;
							}
						}
						else {
							return;
						}
					}
					else {
						return;
					}
				}
				} finally {
					fileIn.close();
				}
			}
		}
	}
	
}
