/*
 * Layer keeps an ordered list of strokes together with an opacity and a visibility flag, and
 * paints them through shared static bitmaps on LayersManager. Strokes are drawn onto temp via
 * tCanvas. At a stroke of type -4 or -2, ClipManager.drawXfer runs first and temp is then flushed
 * into fader via fCanvas. At type 6 temp is only flushed. Finally fader is composited onto the
 * target canvas with alpha taken from opacity. Bounds, hit tests, colours and paths recurse into
 * the nested layer that a type 6 stroke carries in its attributes. The same layer can also be
 * written and read as a compact string, a binary stream or a line-based text format.
 */
package com.dalvetec.design;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvetec.design.brushes.Brush;
import com.dalvetec.design.brushes.Clip;
import com.dalvetec.design.brushes.Cut;
import com.dalvetec.design.views.DesignMainView;
import com.dalvetec.id.DesignMain;
import com.dalvetec.id.Gallery;
import com.dalvetec.id.R;
import com.dalvetec.infinitestudio.Strings;

import custom.utils.Debugger;
import custom.utils.Line;
import custom.utils.Point;
import custom.utils.UsefulMethods;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Layers compare by id alone, so sorting puts them in creation order of the LayersManager.id
 * counter that createFromString draws from.
 */
public class Layer implements Comparable<Layer> {

	/**
	 * List order is drawing order, bottom first. It also serves as the lock that most methods take
	 * inside the object lock. Positions matter: concat and split shift the softness of -4 and -2
	 * strokes by list offsets. set() replaces this reference, so a list obtained earlier through
	 * getStrokes stops being the layer's list.
	 */
	public List<Stroke> strokes = new LinkedList<Stroke>();
	public boolean visible = true;
	/**
	 * Fraction from 0 to 1, turned into paint alpha as (int)(255 * opacity). For example 0.5 gives
	 * 127, because the cast truncates 127.5. At 0 the fading draw methods skip the layer entirely.
	 */
	public float opacity = 1f;
	/**
	 * Undo and redo actions built in createFromString find their layer again by matching this
	 * value against LayersManager.layers.
	 */
	public int id;

	Shader shader = null;

	/**
	 * Cached preview for getView. It is filled lazily from LayersManager.getLayerThumb and dropped
	 * by destroyThumb, so the next getView fetches a new one.
	 */
	private Bitmap thumb;

	public Layer(int id) {
		this.id = id;
	}

	/**
	 * Renders the stored, untransformed strokes with the shared temp/fader scheme, and also writes
	 * a PNG preview named "thumb" plus index into app-private storage. The preview is scaled from
	 * temp before temp's last flush into fader, so it holds the strokes drawn since the most
	 * recent flush.
	 */
	public synchronized void draw(Context context, Canvas mCanvas, int index) {
		if(opacity > 0f && visible) {

			// Both shared bitmaps still hold whatever the previous layer left. They are cleared so
			// none of it is composited under this layer.
			LayersManager.fader.eraseColor(Color.argb(0, 0, 0, 0));
			LayersManager.temp.eraseColor(Color.argb(0, 0, 0, 0));

			synchronized (strokes) {
				for(Stroke stroke : strokes) {
					Brush brush = stroke.brush;
					// Before a -4 or -2 stroke, ClipManager.drawXfer acts on what temp holds so
					// far. That result moves into fader and temp is emptied, so the -4/-2 stroke
					// and everything after start on a blank temp.
					if(brush.type == -4 || brush.type == -2) {
						ClipManager.drawXfer(LayersManager.tCanvas);
						LayersManager.fCanvas.drawBitmap(LayersManager.temp, 0, 0, LayersManager.filter);
						LayersManager.temp.eraseColor(Color.argb(0, 0, 0, 0));
					} else if(brush.type == 6)	{
						LayersManager.fCanvas.drawBitmap(LayersManager.temp, 0, 0, LayersManager.filter);
						LayersManager.temp.eraseColor(Color.argb(0, 0, 0, 0));
					}
					// The stroke is drawn after the branch above, so a -4, -2 or 6 stroke lands on
					// the freshly cleared temp.
					stroke.redraw(LayersManager.tCanvas);
				}
			}

			String filename = "thumb" + index;
			// One sixth of the screen in each axis, truncated by the int cast. A 1080 by 1920
			// screen gives a 180 by 320 preview.
			Bitmap myImage = Bitmap.createScaledBitmap(LayersManager.temp, (int)(Camera.screen_w / 6), (int)(Camera.screen_h / 6), false);
			final Bitmap.CompressFormat compressor = Bitmap.CompressFormat.PNG;
			ByteArrayOutputStream bytes2 = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			myImage.compress(compressor, 100, bytes2);
			try {
				// MODE_PRIVATE replaces any earlier file of the same name. An IOException is only
				// printed, and drawing continues.
				FileOutputStream fo = context.openFileOutput(filename, Context.MODE_PRIVATE);
				fo.write(bytes2.toByteArray());
				fo.flush();
				fo.close();
			} catch (IOException e) { e.printStackTrace(); }

			// Commits the strokes that followed the last flush. Without it they would never reach
			// fader and would be missing from the composite.
			LayersManager.fCanvas.drawBitmap(LayersManager.temp, 0, 0, LayersManager.filter);

			int alpha = (int) (255 * opacity);
			Paint paint = new Paint();
			paint.setAlpha(alpha);
			mCanvas.drawBitmap(LayersManager.fader, 0, 0, paint);
		}
	}

	/**
	 * Appends a stroke and paints it incrementally instead of redrawing everything. Types -3 and
	 * -1 are stored but not painted here.
	 */
	public synchronized void add(Stroke str) {
		synchronized (strokes) {
			strokes.add(str);
		}

		synchronized (strokes) {
			Brush brush = str.brush;
			if(brush.type != -3 && brush.type != -1) {
				// The direct path below paints straight onto LayersManager.mCanvas with no layer
				// alpha. So when opacity is below 1 a full LayersManager.redraw is used instead.
				if(opacity < 1f) {
					LayersManager.redraw();
				} else {
					// The stroke kept in the list is str itself; what gets painted is the result
					// of Camera.applyMatrixToStroke.
					Stroke stroke = Camera.applyMatrixToStroke(str, false);
					stroke.redraw(LayersManager.mCanvas);
				}
			}
			// For a nested layer, fader is drawn onto mCanvas and erased, then a full redraw
			// follows.
			if(brush.type == 6) {
				LayersManager.mCanvas.drawBitmap(LayersManager.fader, 0, 0, LayersManager.filter);
				LayersManager.fader.eraseColor(Color.argb(0, 0, 0, 0));
				LayersManager.redraw();
			}
		}

	}

	/**
	 * Runs the same stroke loop as draw but never clears temp or fader and never composites. The
	 * caller prepares the bitmaps and uses the result. When PaintManager.cut is set,
	 * ClipManager.cutAll and restoreAll bracket the whole loop on tCanvas.
	 */
	public synchronized void drawStamp() {
		if(PaintManager.cut) {
			ClipManager.cutAll(LayersManager.tCanvas);
		}
		synchronized (strokes) {
			for(Stroke stroke : strokes) {
				Brush brush = stroke.brush;
				if(brush.type == -4 || brush.type == -2) {
					ClipManager.drawXfer(LayersManager.tCanvas);
					LayersManager.fCanvas.drawBitmap(LayersManager.temp, 0, 0, LayersManager.filter);
					LayersManager.temp.eraseColor(Color.argb(0, 0, 0, 0));
				} else if(brush.type == 6)	{
					LayersManager.fCanvas.drawBitmap(LayersManager.temp, 0, 0, LayersManager.filter);
					LayersManager.temp.eraseColor(Color.argb(0, 0, 0, 0));
				}
				stroke.redraw(LayersManager.tCanvas);
			}
		}
		if(PaintManager.cut) {
			ClipManager.restoreAll(LayersManager.tCanvas);
		}
	}

	/**
	 * Redraws only the strokes from position offset onward, camera-transformed, straight onto
	 * fCanvas with no temp stage. At each -4 or -2 stroke, drawXfer runs on fCanvas and fader is
	 * composited onto mCanvas at layer alpha, then cleared. An offset at or past the list size
	 * draws no stroke, but the empty fader is still composited.
	 */
	public synchronized void drawOffset(final Canvas mCanvas, final int offset) {
		LayersManager.fader.eraseColor(Color.argb(0, 0, 0, 0));
		for(int i = offset; i < strokes.size(); i++) {
			synchronized (strokes) {
				Stroke stroke = Camera.applyMatrixToStroke(strokes.get(i), false);
				Brush brush = stroke.brush;
				if(brush.type == -4 || brush.type == -2) {
					ClipManager.drawXfer(LayersManager.fCanvas);
					int alpha = (int) (opacity * 255);
					Paint paint = new Paint();
					paint.setAlpha(alpha);
					mCanvas.drawBitmap(LayersManager.fader, 0, 0, paint);
					LayersManager.fader.eraseColor(Color.argb(0, 0, 0, 0));
				}
				stroke.redraw(LayersManager.fCanvas);
			}
		}
		int alpha = (int) (opacity * 255);
		Paint paint = new Paint();
		paint.setAlpha(alpha);
		mCanvas.drawBitmap(LayersManager.fader, 0, 0, paint);
	}

	@Override
	public synchronized String toString() {
		String s = "";
		s += "L";
		s += Float.toString(opacity);
		for(Stroke stroke : strokes) {
			s += stroke.toString();
		}
		return s;
	}

	/**
	 * Writes the opacity text followed directly by each stroke's save output. No separator is
	 * added here.
	 */
	public synchronized void save(BufferedWriter buf) throws IOException {
		buf.write(Float.toString(opacity));
		synchronized (strokes) {
			for(Stroke stroke : strokes) {
				stroke.save(buf);
			}
		}
	}

	/**
	 * Splits on every 'S' and, unlike createFromString, does not skip 'S' inside quotes. The first
	 * piece must parse as a float, or parseFloat throws; an empty input gives "" and also throws.
	 * Every stroke of every parsed list is appended to a layer with id 0.
	 */
	public synchronized static Layer createLayerFromString(String s) {
		Layer layer = new Layer(0);
		String[] ss = s.split("S");
		layer.opacity = Float.parseFloat(ss[0]);
		for(int i = 1; i < ss.length; i++) {
			StrokeList strokeList = StrokeList.createFromString(ss[i]);
			if(!strokeList.strokes.isEmpty()) {
				Stroke stroke = (Stroke)strokeList.strokes.get(0);
				if(stroke != null) {
					for(Stroke str : strokeList.strokes) {
						layer.addStroke(str);
					}
				}
			}
		}
		List<Stroke> paths = layer.getStrokes();
		List<Stroke> copy = new LinkedList<Stroke>();
		// The second pass walks a snapshot because it inserts at index 0. Inserting into the
		// LinkedList while iterating it directly would throw ConcurrentModificationException.
		for(Stroke path : paths) copy.add(path);
		synchronized (paths) {
			for(Stroke stroke : copy) {
				Brush brush = stroke.brush;
				if(brush != null) {
					// Each -3 or -1 stroke is inserted again at the front, so it ends up in the
					// list twice. For example [A(-3), B, C(-1)] becomes [C, A, A, B, C]; C ends up
					// first because it is inserted last.
					if(brush.type == -3) {
						layer.addStroke(0, stroke);
					} else if(brush.type == -1) {
						layer.addStroke(0, stroke);
					}
				}
			}
		}
		return layer;
	}


	/**
	 * Builds a new layer with the next LayersManager.id and bumps the counter. Each stroke piece
	 * is registered as an undoable Action and also applied at once. The brush of the first stroke
	 * in a piece decides whether the whole piece goes through the -3 or -1 branch.
	 */
	public synchronized static Layer createFromString(String s) {
		final int layerId = LayersManager.id;
		final Layer layer = new Layer(layerId);
		LayersManager.id++;
		final char[] cc = s.toCharArray();
		boolean check = false;
		int start = 0;
		int end = 0;
		List<String> ss = new LinkedList<String>();
		// split on 'S' outside of quoted text
		for(char c : cc) {
			// end counts the characters consumed so far, and each quote toggles check. An 'S' seen
			// with check false closes the current piece, and the substring stops one short to drop
			// the 'S'. For 0.5Sa"xSy"Sb the pieces are "0.5", a"xSy" and "b".
			end++;
			if(c == '"') {
				if(check) {
					check = false;
				} else {
					check = true;
				}
			} else if(c == 'S' && !check) {
				ss.add(s.substring(start,end - 1));
				start = end;
			}
		}
		// Adds the remainder after the last separator. An input ending in 'S' leaves an empty
		// final piece.
		ss.add(s.substring(start, end));

		// Removing the opacity piece from the list means the loop below sees only stroke pieces.
		layer.opacity = Float.parseFloat(ss.remove(0));

		for(String str : ss) {
			StrokeList strokeList = StrokeList.createFromString(str);
			if(!strokeList.strokes.isEmpty()) {
				Stroke stroke = (Stroke)strokeList.strokes.get(0);
				if(stroke != null) {
					Brush st = stroke.brush;
					final Brush brush = st;
					// redo searches LayersManager.layers for layerId instead of keeping a
					// reference, so it acts on whichever layer instance currently carries that id.
					// Its inner layer variable shadows the outer one.
					ActionManager.add(new Action() {
						@Override
						public void redo() {
							for(Layer layer : LayersManager.layers) {
								if(layer.id == layerId) {
									for(Stroke str : strokeList.strokes) {
										layer.addStroke(str);
									}
									if(brush.type == -3) {
										List<Stroke> clips = new LinkedList<Stroke>();
										int sof = 0;
										for(Stroke str : strokeList.strokes) {
											// Each clip stroke copies its source stroke's
											// attributes. Every clip stroke of this piece gets the
											// same ClipManager.clipNum, and clipNum is bumped once
											// per piece.
											Stroke clipStroke = new Stroke(new Clip(ClipManager.clipNum), str.attributes);
											sof = str.attributes.softness;
											clips.add(clipStroke);
										}
										StrokeList strs = new StrokeList(clips);
										strs.id = ClipManager.clipNum;
										ClipManager.clipNum++;
										for(Stroke str : strokeList.strokes) {
											// sof holds the softness of the last stroke in the
											// piece and is used as the insertion index. It must
											// lie between 0 and the layer's current size, or
											// LinkedList.add throws IndexOutOfBoundsException.
											layer.addStroke(sof, str);
										}

									} else if(brush.type == -1) {
										List<Stroke> clips = new LinkedList<Stroke>();
										int sof = 0;
										for(Stroke str : strokeList.strokes) {
											Stroke clipStroke = new Stroke(new Cut(ClipManager.clipNum), str.attributes);
											sof = str.attributes.softness;
											clips.add(clipStroke);
										}
										StrokeList strs = new StrokeList(clips);
										strs.id = ClipManager.clipNum;
										ClipManager.clipNum++;
										for(Stroke str : strokeList.strokes) {
											layer.addStroke(sof, str);
										}
									}
									break;
								}
							}
							LayersManager.redrawAndShowDialog();
						}

						@Override
						public void undo() {
							// undo removes as many strokes from the end as the list holds. For types
							// -3 and -1 it also steps clipNum back and removes the first stroke whose
							// id equals the new clipNum.
							for(Layer layer : LayersManager.layers) {
								if(layer.id == layerId) {
									// The layer's emptiness is checked so that a layer holding
									// fewer strokes than the piece just empties out instead of
									// throwing.
									for(int n = strokeList.strokes.size(); n > 0 && !layer.strokes.isEmpty(); n--) {
										layer.strokes.remove(layer.strokes.size() - 1);
									}
									if(brush.type == -3 || brush.type == -1) {
										ClipManager.clipNum--;
										List<Stroke> strokes = layer.strokes;
										for(int i = 0; i < strokes.size(); i++) {
											Stroke str = strokes.get(i);
											// Only the first stroke whose id matches the
											// decremented counter is removed.
											if(str.id == ClipManager.clipNum) {
												strokes.remove(i);
												break;
											}
										}
									}
									break;
								}
							}
							LayersManager.redrawAndShowDialog();
						}
					});
					// The layer is filled here directly, not through the action's redo, so
					// building it does not call redrawAndShowDialog.
					for(Stroke strokeItem : strokeList.strokes) {
						layer.addStroke(strokeItem);
					}

					if(brush.type == -3) {
						List<Stroke> clips = new LinkedList<Stroke>();
						int sof = 0;
						for(Stroke strokeItem : strokeList.strokes) {
							Stroke clipStroke = new Stroke(new Clip(ClipManager.clipNum), strokeItem.attributes);
							clips.add(clipStroke);
							// sof ends as the softness of the last stroke in the piece. Earlier
							// values are overwritten.
							sof = strokeItem.attributes.softness;
						}
						StrokeList strs = new StrokeList(clips);
						strs.id = ClipManager.clipNum;
						ClipManager.clipNum++;
						// The piece's strokes go in a second time, at index sof, after being
						// appended above. For a list of n strokes the layer grows by 2n.
						for(Stroke strokeItem : strokeList.strokes) {
							layer.addStroke(sof, strokeItem);
						}
					} else if(brush.type == -1) {
						List<Stroke> clips = new LinkedList<Stroke>();
						int sof = 0;
						for(Stroke strokeItem : strokeList.strokes) {
							Stroke clipStroke = new Stroke(new Cut(ClipManager.clipNum), strokeItem.attributes);
							clips.add(clipStroke);
							sof = strokeItem.attributes.softness;
						}
						StrokeList strs = new StrokeList(clips);
						strs.id = ClipManager.clipNum;
						ClipManager.clipNum++;
						for(Stroke strokeItem : strokeList.strokes) {
							layer.addStroke(sof, strokeItem);
						}
					}
				}
			}
		}
		return layer;
	}

	@Override
	public int compareTo(Layer another) {
		// Returns the difference of ids, so a negative result sorts this layer first. For example
		// ids 3 and 7 give -4.
		return id - another.id;
	}

	/**
	 * Merges the bounds of the stored, untransformed strokes into bounds. first marks whether
	 * bounds has been seeded yet; if no stroke contributes, bounds keeps what the caller passed
	 * in. Types -3, -4, -1 and -2 are excluded, strokes with a null path are skipped, and type 6
	 * recurses into its nested layer.
	 */
	public synchronized void computeBounds(RectF bounds, boolean exact) {
		boolean first = true;
		if(!strokes.isEmpty()) {
			synchronized (strokes) {
				for(Stroke str : strokes) {
					RectF r = new RectF();
					if(str.brush.type == 6) {
						// A nested layer with nothing to measure leaves r at 0,0,0,0, and that
						// rectangle is still merged into bounds.
						str.attributes.layer.computeBounds(r, exact);
						if(!first) {
							// Grows the running box to cover r. For example bounds (10,10,50,50)
							// with r (0,20,40,80) becomes (0,10,50,80).
							if(r.left < bounds.left) bounds.left = r.left;
							if(r.top < bounds.top) bounds.top = r.top;
							if(r.right > bounds.right) bounds.right = r.right;
							if(r.bottom > bounds.bottom) bounds.bottom = r.bottom;
						} else {
							bounds.set(r);
							first = false;
						}
					} else if(str.brush.type != -3 && str.brush.type != -4 && str.brush.type != -1 && str.brush.type != -2) {
						PathTracer path = str.getPath();
						if(path != null) {
							path.computeBounds(r, exact);
							if(!first) {
								if(r.left < bounds.left) bounds.left = r.left;
								if(r.top < bounds.top) bounds.top = r.top;
								if(r.right > bounds.right) bounds.right = r.right;
								if(r.bottom > bounds.bottom) bounds.bottom = r.bottom;
							} else {
								bounds.set(r);
								first = false;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Same merge as computeBounds, but over the camera-transformed strokes, giving screen-space
	 * bounds. A nested layer is still measured with computeBounds, not with this method.
	 */
	public synchronized void computeBounds2(RectF bounds, boolean exact) {
		boolean first = true;
		if(!strokes.isEmpty()) {
			synchronized (strokes) {
				for(Stroke stroke : strokes) {
					Stroke str = Camera.applyMatrixToStroke(stroke, false);
					RectF r = new RectF();
					if(str.brush.type == 6) {
						str.attributes.layer.computeBounds(r, exact);
						if(!first) {
							if(r.left < bounds.left) bounds.left = r.left;
							if(r.top < bounds.top) bounds.top = r.top;
							if(r.right > bounds.right) bounds.right = r.right;
							if(r.bottom > bounds.bottom) bounds.bottom = r.bottom;
						} else {
							bounds.set(r);
							first = false;
						}
					} else if(str.brush.type != -3 && str.brush.type != -4 && str.brush.type != -1 && str.brush.type != -2) {
						PathTracer path = str.getPath();
						if(path != null) {
							path.computeBounds(r, exact);
							if(!first) {
								if(r.left < bounds.left) bounds.left = r.left;
								if(r.top < bounds.top) bounds.top = r.top;
								if(r.right > bounds.right) bounds.right = r.right;
								if(r.bottom > bounds.bottom) bounds.bottom = r.bottom;
							} else {
								bounds.set(r);
								first = false;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Applies the matrix to every stroke in place. transformClip and scale are not read here.
	 */
	public synchronized void transform(Matrix matrix, boolean transformClip, float scale) {
		synchronized (strokes) {
			for(Stroke str : strokes) {
				str.transform(matrix);
			}
		}
	}

	/**
	 * Maps the geometry of every stroke through the matrix in place, recursing into type 6 nested
	 * layers.
	 */
	public synchronized void transformPerspective(Matrix matrix) {
		synchronized (strokes) {
			for(Stroke str : strokes) {
				if(str.brush.type == 6) {
					str.attributes.layer.transformPerspective(matrix);
				} else {
					// For types 10, 70 and 71, entries 8 to 15 of perception are mapped as four
					// x,y points. A translation by (5,5) turns (0,0, 100,0, 100,100, 0,100) into
					// (5,5, 105,5, 105,105, 5,105).
					if(str.brush.type == 10 || str.brush.type == 70 || str.brush.type == 71) {
						float[] p = str.attributes.perception;
						float[] persp = new float[]{p[8], p[9], p[10], p[11], p[12], p[13], p[14], p[15]};
						matrix.mapPoints(persp);
						p[8]  = persp[0];
						p[9]  = persp[1];
						p[10] = persp[2];
						p[11] = persp[3];
						p[12] = persp[4];
						p[13] = persp[5];
						p[14] = persp[6];
						p[15] = persp[7];
					}
					if(str.brush.type != -3 && str.brush.type != -1) {
						PathTracer path = str.attributes.path;
						if(path != null) {
							// The transform runs on a scratch copy and is then set back, so the
							// PathTracer object in attributes stays the same instance for anything
							// that holds it.
							PathTracer temp = new PathTracer();
							temp.set(path);
							temp.transform(matrix);
							path.set(temp);
						}
					}
				}
			}
		}
	}

	/**
	 * Shifts each stroke's colour by the HSV difference between prevColor and color, recursing
	 * into nested layers through the brush's attributes. The hue, saturation and value deltas are
	 * applied by ColorUtils.transformColor. For example going from pure red (hue 0) to pure green
	 * (hue 120) passes dh = 120 to every style.
	 */
	public synchronized void transformColors(int prevColor, int color) {
		float[] phsv = new float[3];
		float[] hsv = new float[3];
		Color.colorToHSV(prevColor, phsv);
		Color.colorToHSV(color, hsv);

		float dh = hsv[0] - phsv[0];
		float ds = hsv[1] - phsv[1];
		float dv = hsv[2] - phsv[2];
		int da = Color.alpha(color) - Color.alpha(prevColor);

		// alpha(prevColor) plus da always equals Color.alpha(color). So every affected style gets
		// color's alpha, and the clamp that follows never changes it.
		int a = Color.alpha(prevColor) + da;

		if(a < 0) a = 0;
		else if(a > 255) a = 255;

		synchronized (strokes) {
			for(Stroke stroke : strokes) {
				Brush brush = stroke.brush;
				if(brush.type == 6) {
					brush.attributes.layer.transformColors(prevColor, color);
				} else {
					Style style = stroke.attributes.style;
					if(style != null) {
						int newColor = ColorUtils.transformColor(style.getColor(), dh, ds, dv);
						style.setColor(newColor);
						style.setAlpha(a);
					}
				}
			}
		}
	}

	/**
	 * Makes this layer a deep copy of target: id and opacity are taken over and each brush and
	 * attributes is copied. visible and thumb are not touched. Non-nested paths pass through
	 * Camera.applyMatrix, so the copy holds camera-applied geometry. Only target's list is locked.
	 */
	public synchronized void set(Layer target) {
		id = target.id;
		opacity = target.opacity;
		strokes.clear();
		synchronized (target.strokes) {
			List<Stroke> list = new LinkedList<Stroke>();
			for(Stroke stroke : target.strokes) {
				Brush brush = stroke.brush.copy();
				Attributes attributes = stroke.attributes.copy();
				if(brush.type == 6) {
					// The nested layer in the copied attributes is refilled recursively from the
					// source stroke's nested layer.
					attributes.layer.set(stroke.attributes.layer);
				} else {
					PathTracer temp = stroke.attributes.path;
					if(temp != null) {
						PathTracer path = new PathTracer();
						path.set(temp);
						attributes.path = Camera.applyMatrix(path);
					}
				}
				Stroke str = new Stroke(brush, attributes);
				list.add(str);
			}
			strokes = list;
		}
	}

	/**
	 * Joins stroke paths into one PathTracer; it iterates this layer's strokes while locking
	 * other's list. Every stroke's own path is added whatever its type. A type 6 stroke first adds
	 * its nested layer's combined path, with the nested layer passed as its own other.
	 */
	public synchronized PathTracer getPath(Layer other) {
		PathTracer path = new PathTracer();
		synchronized (other.strokes) {
			for(Stroke stroke : strokes) {
				if(stroke.brush.type == 6) {
					path.addPath(stroke.attributes.layer.getPath(stroke.attributes.layer));
				} else
				if(stroke.brush.type != -4 && stroke.brush.type != -2 && stroke.brush.type != -3 && stroke.brush.type != -1) {

				}
				path.addPath(stroke.getPath());
			}
		}
		return path;
	}

	/**
	 * Builds the same combined path as getPath and turns it into a Region clipped to the screen
	 * rectangle. The outline of that region is returned, so anything off screen is cut away and
	 * edges snap to whole pixels.
	 */
	public synchronized Path getBoundaryPath(Layer other) {
		PathTracer path = new PathTracer();
		synchronized (other.strokes) {
			for(Stroke stroke : strokes) {
				if(stroke.brush.type == 6) {
					path.addPath(stroke.attributes.layer.getPath(stroke.attributes.layer));
				} else
				if(stroke.brush.type != -4 && stroke.brush.type != -2 && stroke.brush.type != -3 && stroke.brush.type != -1) {

				}
				path.addPath(stroke.getPath());
			}
		}
		Region clip = new Region(0,0,Camera.screen_w,Camera.screen_h);
		Region pathR = new Region();
		pathR.setPath(path, clip);
		return pathR.getBoundaryPath();
	}

	/**
	 * Averages by integer division of the sums from getAverageARGB and returns black when no
	 * stroke was counted. Two strokes of (255,200,0,0) and (255,100,50,0) give (255,150,25,0).
	 */
	public int getAverageColor() {
		int[] argb = new int[5];
		getAverageARGB(argb);
		int a = argb[0];
		int r = argb[1];
		int g = argb[2];
		int b = argb[3];
		int count = argb[4];
		if(count == 0) return Color.BLACK;
		a = a / count;
		r = r / count;
		g = g / count;
		b = b / count;
		return Color.argb(a, r, g, b);
	}

	/**
	 * Adds into array laid out as alpha, red, green, blue, count. The caller must pass zeros,
	 * since values are only added. Types -4, -3, -1 and -2 contribute nothing. Type 6 recurses.
	 * Any other stroke must have a non-null style.
	 */
	public synchronized void getAverageARGB(int[] array) {
		synchronized (strokes) {
			for(Stroke stroke : strokes) {
				Brush brush = stroke.brush;
				if(brush.type == -4 || brush.type == -3 || brush.type == -1 || brush.type == -2) {

				} else if(brush.type == 6) {
					stroke.attributes.layer.getAverageARGB(array);
				} else {
					Style style = stroke.attributes.style;
					int color = style.getColor();
					int a = Color.alpha(color);
					int r = Color.red(color);
					int g = Color.green(color);
					int b = Color.blue(color);
					array[0] += a;
					array[1] += r;
					array[2] += g;
					array[3] += b;
					array[4]++;
				}
			}
		}
	}

	public synchronized void transformPaints(float scale) {
	}

	/**
	 * Collects the moveable points of every stroke's path. Each stroke must have a non-null path
	 * here, since it is not checked.
	 */
	public synchronized List<Point> getPoints() {
		List<Point> points = new LinkedList<Point>();
		synchronized (strokes) {
			for(Stroke pathStroke : strokes) {
				List<Point> pts = pathStroke.getPath().getMoveablePoints();
				if(pts != null) {
					for(Point point : pts) {
						points.add(point);
					}
				}
			}
		}
		return points;
	}

	/*
	 * rebuilds the path of every stroke
	 */
	public synchronized void reconstruct() {
		synchronized (strokes) {
			for(Stroke str : strokes) {
				str.getPath().reconstruct();
			}
		}
	}

	public synchronized boolean isEmpty() {
		synchronized (strokes) {
			return strokes.isEmpty();
		}
	}

	/**
	 * Returns the live list without locking; callers lock on it themselves, as concat does.
	 */
	public List<Stroke> getStrokes() {
		return strokes;
	}

	public synchronized void addStroke(Stroke stroke) {
		synchronized (strokes) {
			strokes.add(stroke);
		}
	}

	public synchronized void clear() {
		synchronized (strokes) {
			strokes.clear();
		}
	}

	public synchronized int size() {
		synchronized (strokes) {
			return strokes.size();
		}
	}

	/**
	 * index must lie between 0 and size(), or LinkedList.add throws IndexOutOfBoundsException.
	 */
	public synchronized void addStroke(int index, Stroke stroke) {
		synchronized (strokes) {
			strokes.add(index, stroke);
		}
	}

	/**
	 * Appends other's strokes by reference, and other's list is left as it was. The softness of
	 * each -4 or -2 stroke is raised by this layer's earlier size, so softness tracks list
	 * offsets. For example, with 4 strokes here, an incoming softness of 1 becomes 5.
	 */
	public void concat(Layer other) {
		int size = size();
		List<Stroke> lPaths = other.getStrokes();
		synchronized (lPaths) {
			for(Stroke stroke : lPaths) {
				if(stroke.brush.type == -4 || stroke.brush.type == -2) {
					stroke.attributes.softness += size;
				}
				addStroke(stroke);
			}
		}
	}

	/**
	 * Moves the strokes from index onward into newLayer, lowering -4 and -2 softness by index,
	 * then truncates this list. With 6 strokes and index 4, strokes 4 and 5 move, and a softness
	 * of 5 becomes 1. newLayer.add paints each moved stroke and may trigger LayersManager.redraw.
	 */
	public void split(Layer newLayer, int index) {
		int size = size();
		List<Stroke> lPaths = strokes;
		synchronized (lPaths) {
			for(int i = index; i < size; i++) {
				Stroke stroke = lPaths.get(i);
				if(stroke.brush.type == -4 || stroke.brush.type == -2) {
					stroke.attributes.softness -= index;
				}
				newLayer.add(stroke);
			}
		}
		while(lPaths.size() > index) {
			lPaths.remove(index);
		}
	}

	/**
	 * Hit test from the top of the list down; returns the first stroke under x, y or null.
	 * Ordinary strokes are tested with their style's contains against the camera-applied path.
	 */
	public Stroke getStroke(float x, float y) {
		Stroke str = null;
		synchronized (strokes) {
			int listSize = strokes.size() - 1;
			for(int i = listSize; i >= 0; i--) {
				str = strokes.get(i);
				Brush brush = str.brush;

				// A type 6 stroke ends the search with its nested stroke under the point; with none
				// there the search goes on below it.
				if(brush.type == 6) {
					str = str.attributes.layer.getStroke(x, y);
					if(str != null) break;
				} else
				if(brush.type == 11) {
					Stroke stroke = Camera.applyMatrixToStroke(str, false);
					float[] data = stroke.attributes.data;
					Line l = new Line(Float.valueOf(data[0]), Float.valueOf(data[1]), Float.valueOf(data[2]), Float.valueOf(data[3]));
					float angle = l.getAngle();

					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					float s = l.getLength();
					paint.setTextSize(s);
					paint.setTextAlign(Paint.Align.CENTER);
					String text = stroke.attributes.image;
					Path textPath = new Path();
					paint.getTextPath(text, 0, text.length(), l.x1, l.y1, textPath);
					RectF bounds = new RectF();
					textPath.computeBounds(bounds, false);
					Path rect = new Path();
					rect.moveTo(bounds.left, bounds.top);
					rect.lineTo(bounds.right, bounds.top);
					rect.lineTo(bounds.right, bounds.bottom);
					rect.lineTo(bounds.left, bounds.bottom);
					rect.moveTo(bounds.left, bounds.top);
					rect.close();
					Matrix m = new Matrix();
					m.postRotate((float)Math.toDegrees(angle), l.x1, l.y1);
					rect.transform(m);

					Region r = new Region();
					// Clipping to the screen means a point outside the screen never matches this
					// stroke.
					r.setPath(rect, new Region(0,0,Camera.screen_w,Camera.screen_h));

					if(r.contains((int)x, (int)y)) {
						break;
					}
				} else {
					Stroke stroke = Camera.applyMatrixToStroke(str, true);
					if(stroke.attributes.style.contains(x, y, stroke.getPath())) {
						break;
					}
				}

				// Cleared so that a search reaching the bottom without a hit returns null instead
				// of the last stroke tested.
				str = null;
			}

		}
		return str;
	}

	/**
	 * Same scheme as the first draw, but each stroke is camera-transformed before drawing and its
	 * type is logged. ClipManager.clear runs at the end even when the layer is hidden or
	 * transparent.
	 */
	public synchronized void draw(Canvas mCanvas) {
		if(opacity > 0f && visible) {

			LayersManager.fader.eraseColor(Color.argb(0, 0, 0, 0)); //reset layer
			LayersManager.temp.eraseColor(Color.argb(0, 0, 0, 0));  //reset temp layer
			synchronized (strokes) {
				for(Stroke stroke : strokes) {
					Stroke stroke1 = Camera.applyMatrixToStroke(stroke, false);
					Brush brush = stroke1.brush;
					if(brush.type == -4 || brush.type == -2) {
						ClipManager.drawXfer(LayersManager.tCanvas);
						LayersManager.fCanvas.drawBitmap(LayersManager.temp, 0, 0, LayersManager.filter);
						if(LayersManager.temp != null) LayersManager.temp.eraseColor(Color.argb(0, 0, 0, 0));  //reset temp layer
					} else if(brush.type == 6)	{
						LayersManager.fCanvas.drawBitmap(LayersManager.temp, 0, 0, LayersManager.filter);
						if(LayersManager.temp != null) LayersManager.temp.eraseColor(Color.argb(0, 0, 0, 0));  //reset temp layer
					}
					stroke1.redraw(LayersManager.tCanvas);
					Debugger.print("id = " + brush.type);
				}
			}
			// If fCanvas or temp is null the method returns here, skipping the composite and
			// ClipManager.clear.
			if(LayersManager.fCanvas == null || LayersManager.temp == null) return;
			LayersManager.fCanvas.drawBitmap(LayersManager.temp, 0, 0, LayersManager.filter);
			int alpha = (int) (255 * opacity);
			Paint paint = new Paint();
			paint.setAlpha(alpha);
			mCanvas.drawBitmap(LayersManager.fader, 0, 0, paint);
		}
		ClipManager.clear();
	}

	/**
	 * Same as draw(Canvas) except that strokes are drawn in stored coordinates without the camera
	 * transform.
	 */
	public synchronized void draw2(Canvas mCanvas) {
		if(opacity > 0f && visible) {

			LayersManager.fader.eraseColor(Color.argb(0, 0, 0, 0)); //reset layer
			LayersManager.temp.eraseColor(Color.argb(0, 0, 0, 0));  //reset temp layer
			synchronized (strokes) {
				for(Stroke str : strokes) {
					Stroke stroke = str;
					Brush brush = stroke.brush;
					if(brush.type == -4 || brush.type == -2) {
						ClipManager.drawXfer(LayersManager.tCanvas);
						LayersManager.fCanvas.drawBitmap(LayersManager.temp, 0, 0, LayersManager.filter);
						LayersManager.temp.eraseColor(Color.argb(0, 0, 0, 0));  //reset temp layer
					} else if(brush.type == 6)	{
						LayersManager.fCanvas.drawBitmap(LayersManager.temp, 0, 0, LayersManager.filter);
						LayersManager.temp.eraseColor(Color.argb(0, 0, 0, 0));  //reset temp layer
					}
					stroke.redraw(LayersManager.tCanvas);
					Debugger.print("id = " + brush.type);
				}
			}
			LayersManager.fCanvas.drawBitmap(LayersManager.temp, 0, 0, LayersManager.filter);
			int alpha = (int) (255 * opacity);
			Paint paint = new Paint();
			paint.setAlpha(alpha);
			mCanvas.drawBitmap(LayersManager.fader, 0, 0, paint);
		}
		ClipManager.clear();
	}

	/**
	 * Ignores opacity and visible and copies only temp onto mCanvas. Anything moved into fader at
	 * a -4, -2 or 6 stroke is not copied here, and fader is not cleared beforehand.
	 */
	public synchronized void drawNoFade(Canvas mCanvas) {

		LayersManager.temp.eraseColor(Color.argb(0, 0, 0, 0));  //reset temp layer
		synchronized (strokes) {
			for(Stroke stroke : strokes) {
				Stroke stroke1 = Camera.applyMatrixToStroke(stroke, false);
				Brush brush = stroke1.brush;
				if(brush.type == -4 || brush.type == -2) {
					ClipManager.drawXfer(LayersManager.tCanvas);
					LayersManager.fCanvas.drawBitmap(LayersManager.temp, 0, 0, LayersManager.filter);
					LayersManager.temp.eraseColor(Color.argb(0, 0, 0, 0));  //reset temp layer
				} else if(brush.type == 6)	{
					LayersManager.fCanvas.drawBitmap(LayersManager.temp, 0, 0, LayersManager.filter);
					LayersManager.temp.eraseColor(Color.argb(0, 0, 0, 0));  //reset temp layer
				}
				stroke1.redraw(LayersManager.tCanvas);
			}
		}
		mCanvas.drawBitmap(LayersManager.temp, 0, 0, LayersManager.filter);
	}

	/**
	 * Takes the bounds of the run of type 8 strokes at the start of the list, stopping at the
	 * first other type. It returns them last first. Types [8, 8, 3, 8] give the bounds of strokes
	 * 1 and 0.
	 */
	public synchronized List<RectF> getAlignShapes() {
		List<RectF> rects = new LinkedList<RectF>();
		synchronized (strokes) {
			for(int i = 0; i < strokes.size(); i++) {
				Stroke stroke = Camera.applyMatrixToStroke(strokes.get(i), false);
				Brush brush = stroke.brush;
				if(brush.type != 8) break;
				RectF r = new RectF();
				stroke.getPath().computeBounds(r, false);
				rects.add(r);
			}
		}
		Collections.reverse(rects);
		return rects;
	}

	/**
	 * Asks each camera-transformed path for its closest point to x, y, passing 5 as the second
	 * argument, and returns the nearest non-null candidate. Ties keep the earlier stroke, and null
	 * comes back when there is none.
	 */
	public synchronized Point getClosestPointToPaths(float x, float y) {
		synchronized (strokes) {
			Point t = new Point(x, y);
			Point p = null;
			List<Point> points = new LinkedList<Point>();
			for(Stroke str : strokes) {
				Stroke stroke = Camera.applyMatrixToStroke(str, false);
				PathTracer path = stroke.getPath();
				if(path != null) {
					points.add(path.getClosestPoint(t, 5));
				}
			}
			float min = 0;
			for(Point pt : points) {
				if(pt != null) {
					float d = UsefulMethods.dist(t.x, t.y, pt.x, pt.y);
					if(p == null || d < min) {
						min = d;
						p = pt;
					}
				}
			}
			return p;
		}
	}

	/**
	 * Same nearest search, with the start and end point of each path as candidates.
	 */
	public synchronized Point getClosestEndPoint(float x, float y) {
		synchronized (strokes) {
			Point t = new Point(x, y);
			Point p = null;
			List<Point> points = new LinkedList<Point>();
			for(Stroke str : strokes) {
				Stroke stroke = Camera.applyMatrixToStroke(str, false);
				PathTracer path = stroke.getPath();
				if(path != null) {
					points.add(path.getStartPoint());
					points.add(path.getEndPoint(false));
				}
			}
			float min = 0;
			for(Point pt : points) {
				if(pt != null) {
					float d = UsefulMethods.dist(t.x, t.y, pt.x, pt.y);
					if(p == null || d < min) {
						min = d;
						p = pt;
					}
				}
			}
			return p;
		}
	}

	/**
	 * Same nearest search over every moveable point of every path. Here getMoveablePoints must not
	 * return null.
	 */
	public synchronized Point getClosestPointToPoints(float x, float y) {
		synchronized (strokes) {
			Point t = new Point(x, y);
			Point p = null;
			List<Point> points = new LinkedList<Point>();
			for(Stroke str : strokes) {
				Stroke stroke = Camera.applyMatrixToStroke(str, false);
				PathTracer path = stroke.getPath();
				if(path != null) {
					List<Point> pts = path.getMoveablePoints();
					for(Point pt : pts) {
						points.add(pt);
					}
				}
			}
			float min = 0;
			for(Point pt : points) {
				if(pt != null) {
					float d = UsefulMethods.dist(t.x, t.y, pt.x, pt.y);
					if(p == null || d < min) {
						min = d;
						p = pt;
					}
				}
			}
			return p;
		}
	}

	/**
	 * Same as draw2 but leaves ClipManager untouched.
	 */
	public synchronized void drawNormal(Canvas mCanvas) {
		if(opacity > 0f && visible) {

			LayersManager.fader.eraseColor(Color.argb(0, 0, 0, 0)); //reset layer
			LayersManager.temp.eraseColor(Color.argb(0, 0, 0, 0));  //reset temp layer
			synchronized (strokes) {
				for(Stroke str : strokes) {
					Stroke stroke = str;
					Brush brush = stroke.brush;
					if(brush.type == -4 || brush.type == -2) {
						ClipManager.drawXfer(LayersManager.tCanvas);
						LayersManager.fCanvas.drawBitmap(LayersManager.temp, 0, 0, LayersManager.filter);
						LayersManager.temp.eraseColor(Color.argb(0, 0, 0, 0));  //reset temp layer
					} else if(brush.type == 6)	{
						LayersManager.fCanvas.drawBitmap(LayersManager.temp, 0, 0, LayersManager.filter);
						LayersManager.temp.eraseColor(Color.argb(0, 0, 0, 0));  //reset temp layer
					}
					stroke.redraw(LayersManager.tCanvas);
				}
			}
			LayersManager.fCanvas.drawBitmap(LayersManager.temp, 0, 0, LayersManager.filter);
			int alpha = (int) (255 * opacity);
			Paint paint = new Paint();
			paint.setAlpha(alpha);
			mCanvas.drawBitmap(LayersManager.fader, 0, 0, paint);
		}
	}

	/**
	 * Returns the strokes that the closed selection path touches, gathered from the top stroke
	 * down, so the topmost comes first. A type 6 stroke adds the matching strokes of its nested
	 * layer, not itself. The selection region is clipped to Camera.w by Camera.h.
	 */
	public List<Stroke> getStrokes(PathTracer path) {
		float[] pos = new float[2];
		RectF bounds1 = new RectF();
		path.computeBounds(bounds1, false);
		Region r1 = new Region();
		// Passing true closes the selection outline for measuring, so sampling also covers the
		// closing edge.
		PathMeasure pm1 = new PathMeasure(path, true);
		r1.setPath(path, new Region(0,0,Camera.w,Camera.h));
		List<Stroke> mStrokes = new LinkedList<Stroke>();
		synchronized (strokes) {
			int listSize = strokes.size() - 1;
			for(int i = listSize; i >= 0; i--) {
				Stroke str = strokes.get(i);
				Brush brush = str.brush;

				if(brush.type == 6) {
					List<Stroke> strs = str.attributes.layer.getStrokes(path);
					for(Stroke s : strs) {
						mStrokes.add(s);
					}
				} else
				if(brush.type == 11) {
					Stroke stroke = Camera.applyMatrixToStroke(str, false);
					float[] data = stroke.attributes.data;
					Line l = new Line(Float.valueOf(data[0]), Float.valueOf(data[1]), Float.valueOf(data[2]), Float.valueOf(data[3]));
					float angle = l.getAngle();

					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					l.getLength();
					// Unlike getStroke, the text box here uses the stored text size and alignment
					// instead of the line length.
					paint.setTextSize(stroke.attributes.textSize);
					paint.setTextAlign(stroke.attributes.getAlign());
					String text = stroke.attributes.image;
					Path textPath = new Path();
					paint.getTextPath(text, 0, text.length(), l.x1, l.y1, textPath);
					RectF bounds = new RectF();
					textPath.computeBounds(bounds, false);
					Path rect = new Path();
					rect.moveTo(bounds.left, bounds.top);
					rect.lineTo(bounds.right, bounds.top);
					rect.lineTo(bounds.right, bounds.bottom);
					rect.lineTo(bounds.left, bounds.bottom);
					rect.moveTo(bounds.left, bounds.top);
					rect.close();
					Matrix m = new Matrix();
					m.postRotate((float)Math.toDegrees(angle), l.x1, l.y1);
					rect.transform(m);

					RectF bounds2 = new RectF();
					rect.computeBounds(bounds2, false);
					// Quick test before sampling: the boxes must contain one another, or one must
					// span the other fully across one axis. A selection of (0,0,100,100) against a
					// box of (20,-10,40,200) passes, because the box spans the selection top to
					// bottom.
					if(bounds1.contains(bounds2) || bounds2.contains(bounds1)
							|| (bounds1.left > bounds2.left && bounds1.right < bounds2.right)
							|| (bounds1.right > bounds2.right && bounds1.left < bounds2.left)
							|| (bounds1.top > bounds2.top && bounds1.bottom < bounds2.bottom)
							|| (bounds1.bottom > bounds2.bottom && bounds1.top < bounds2.top)) {
						Region r = new Region();
						r.setPath(rect, new Region(0,0,Camera.screen_w,Camera.screen_h));
						float pmLength = pm1.getLength();
						PathMeasure pm = new PathMeasure(rect, false);
						float pmLength1 = pm.getLength();
						// Samples the text box's outline against the selection region, then the
						// selection's outline against the text box, at steps of one length unit,
						// and adds the stroke at the first hit.
						for(int p = 0; p < pmLength1 && !mStrokes.contains(str); p++) {
							pm.getPosTan(p, pos, null);
							if(r1.contains((int)pos[0], (int)pos[1])) {
								mStrokes.add(str);
							}
						}
						for(int p = 0; p < pmLength && !mStrokes.contains(str); p++) {
							pm1.getPosTan(p, pos, null);
							if(r.contains((int)pos[0], (int)pos[1])) {
								mStrokes.add(str);
							}
						}
					}
				} else {
					Stroke stroke = Camera.applyMatrixToStroke(str, false);
					if(stroke.attributes.style.contains(r1, path, pm1, stroke.getPath(), bounds1)) {
						mStrokes.add(str);
					}
				}
			}
		}
		return mStrokes;
	}

	/**
	 * Binary layout, big-endian as ByteBuffer writes by default: a 4-byte float opacity, a 2-byte
	 * short that is 1 for visible, and a 4-byte count that is always 1. All strokes then follow as
	 * a single StrokeList.
	 */
	public void save(FileOutputStream fo) throws IOException {
		//opacity
		fo.write(ByteBuffer.allocate(4).putFloat(opacity).array());
		//visibility
		fo.write(ByteBuffer.allocate(2).putShort((short) (visible ? 1 : 0)).array());
		//number of stroke lists
		fo.write(ByteBuffer.allocate(4).putInt(1).array());
		StrokeList strokeList = new StrokeList(strokes);
		strokeList.save(fo);
	}

	/**
	 * Reads the layout that save(FileOutputStream) writes, through the caller's buffer. The buffer
	 * needs a capacity of at least 4 and position 0 on entry. Only the first byte of each field is
	 * checked for end of stream; hitting it returns with the remaining fields unchanged.
	 */
	public void load(InputStream buf, int versionNumber, ByteBuffer buffer) throws IOException {

		int i = buf.read();
		buffer.put((byte) i);
		if(i != -1) {
			for(int n = 1; n < 4; n++) {
				buffer.put((byte) buf.read());
			}
		} else {
			return;
		}
		((Buffer) buffer).rewind();

		float opacity = buffer.getFloat();
		((Buffer) buffer).rewind();
		Debugger.print("Opacity = " + opacity);
		this.opacity = opacity;

		i = buf.read();
		buffer.put((byte) i);
		if(i != -1) {
			for(int n = 1; n < 2; n++) {
				buffer.put((byte) buf.read());
			}
		} else {
			return;
		}
		((Buffer) buffer).rewind();

		short flags = buffer.getShort();
		((Buffer) buffer).rewind();
		Debugger.print("flags = " + flags);

		visible = flags == 1;

		i = buf.read();
		buffer.put((byte) i);
		if(i != -1) {
			for(int n = 1; n < 4; n++) {
				buffer.put((byte) buf.read());
			}
		} else {
			return;
		}
		((Buffer) buffer).rewind();

		// Counts stroke lists, not strokes; save writes 1.
		int numOfStrokes = buffer.getInt();
		((Buffer) buffer).rewind();

		for(i = 0; i < numOfStrokes; i++) {
			Debugger.print("stroke " + i + " of " + numOfStrokes);
			// Version 6 and later use softLoad and raise the static StrokeList.strokeId to at
			// least the loaded list's id. Older streams go through StrokeList.load with the shared
			// buffer and add straight to the list.
			if(versionNumber >= 6) {
				StrokeList strokeList = StrokeList.softLoad(buf);
				for(Stroke s : strokeList.strokes) addStroke(s);
				StrokeList.strokeId = Math.max(StrokeList.strokeId, strokeList.id);
				Debugger.print("Stroke ID = " + StrokeList.strokeId);
			} else {
				StrokeList strokeList = new StrokeList(new LinkedList<Stroke>());
				strokeList.load(buf, buffer);
				for(Stroke s : strokeList.strokes) strokes.add(s);
			}
			Debugger.print("strokes = " + strokes.size());
			// Calls getPoints on every pass, so each loaded stroke must already have a non-null
			// path.
			Debugger.print("points = " + getPoints().size());
		}
	}

	public synchronized void populateSwatch(Swatch swatch) {
		synchronized (strokes) {
			for(Stroke list : strokes) {
				list.populateSwatch(swatch);
			}
		}
	}

	public void replaceAllColors(int from, int to) {
		synchronized (strokes) {
			for(Stroke list : strokes) {
				list.replaceAllColors(from, to);
			}
		}
	}

	/**
	 * Opens the stamp from the "Stamps" folder, adding ".stamp2" when missing, and skips its
	 * leading 4-byte int. It then replaces this layer's strokes. Passing version 0 makes load
	 * always take the pre-6 StrokeList.load path.
	 */
	public synchronized void loadStamp(Context contex, String name) throws IOException {
		FileInputStream fileIn = FileManager.getFileInputStream("Stamps", name.endsWith(".stamp2") ? name : name + ".stamp2");
		InputStream buf = new BufferedInputStream(fileIn);
		FileChannel ch = fileIn.getChannel();
		ch.size();
		ByteBuffer buffer = ByteBuffer.wrap(new byte[4]);

		//stroke version
		int i = buf.read();
		buffer.put((byte) i);
		if(i != -1) {
			for(int n = 1; n < 4; n++) {
				buffer.put((byte) buf.read());
			}
		} else {
			return;
		}
		((Buffer) buffer).rewind();
		buffer.getInt();
		((Buffer) buffer).rewind();

		strokes.clear();
		load(buf, 0, ByteBuffer.allocate(4));

		buf.close();
		fileIn.close();
	}

	/**
	 * Same scheme as draw(Canvas), but each stroke is drawn from Stroke.getTransformedCopy with
	 * the given matrix instead of the camera.
	 */
	public void draw(Canvas mCanvas, Matrix matrix) {
		if(opacity > 0f && visible) {
			LayersManager.fader.eraseColor(Color.argb(0, 0, 0, 0)); //reset layer
			LayersManager.temp.eraseColor(Color.argb(0, 0, 0, 0));  //reset temp layer
			synchronized (strokes) {
				for(Stroke stroke : strokes) {
					Stroke stroke1 = Stroke.getTransformedCopy(stroke, matrix, true);
					Brush brush = stroke1.brush;
					if(brush.type == -4 || brush.type == -2) {
						ClipManager.drawXfer(LayersManager.tCanvas);
						LayersManager.fCanvas.drawBitmap(LayersManager.temp, 0, 0, LayersManager.filter);
						LayersManager.temp.eraseColor(Color.argb(0, 0, 0, 0));  //reset temp layer
					} else if(brush.type == 6)	{
						LayersManager.fCanvas.drawBitmap(LayersManager.temp, 0, 0, LayersManager.filter);
						LayersManager.temp.eraseColor(Color.argb(0, 0, 0, 0));  //reset temp layer
					}
					stroke1.redraw(LayersManager.tCanvas);
				}
			}
			LayersManager.fCanvas.drawBitmap(LayersManager.temp, 0, 0, LayersManager.filter);
			int alpha = (int) (255 * opacity);
			Paint paint = new Paint();
			paint.setAlpha(alpha);
			mCanvas.drawBitmap(LayersManager.fader, 0, 0, paint);
		}
	}

	/**
	 * One entry per stroke, in list order; an entry is null where a stroke has no path. The list
	 * is not locked here.
	 */
	public List<PathTracer> getPathTracers() {
		List<PathTracer> ps = new LinkedList<PathTracer>();
		for(Stroke stroke : strokes) {
			PathTracer path = stroke.getPath();
			ps.add(path);
		}
		return ps;
	}

	public void destroy() {
		for(Stroke path : strokes) {
			path.destroy();
		}
		clear();
	}

	/**
	 * Returns stroke if this list holds it. Otherwise it searches further only when the first
	 * stroke is type 6, looking in that nested layer; nested layers at other positions are not
	 * searched.
	 */
	public Stroke getStroke(Stroke stroke) {
		synchronized (strokes) {
			int i = strokes.indexOf(stroke);
			if(i != -1) return stroke;
			if(!strokes.isEmpty()) {
				Stroke str = strokes.get(0);
				if(str.brush.type == 6) return str.attributes.layer.getStroke(stroke);
			}
			return null;
		}
	}

	public synchronized int getStrokeIndex(Stroke stroke) {
		synchronized (strokes) {
			int i = strokes.indexOf(stroke);
			return i == -1 ? i : i;
		}
	}

	/**
	 * Text format: a header such as "LAYER: true 0.75", each stroke's write output, then
	 * "END-LAYER", each on its own line.
	 */
	public void save(FileWriter writer) throws IOException {
		//opacity and visibility
		writer.write("LAYER: " + visible + " " + opacity);
		writer.write(System.getProperty("line.separator"));

		for(Stroke stroke : strokes) {
			stroke.write(writer);
		}

		writer.write("END-LAYER");
		writer.write(System.getProperty("line.separator"));
	}

	/**
	 * s is the header line the caller already read. "LAYER: false 0.5" splits into "" and "false
	 * 0.5", giving visible false and opacity 0.5. A bad number leaves opacity unchanged, but
	 * visible is already set by then.
	 */
	public void load(String s, BufferedReader reader) throws IOException {
		String[] sa = s.split("LAYER: ");
		if(sa.length > 1) {
			String[] paths = sa[1].trim().split(" ");
			if(paths.length > 1) {
				String visString = paths[0].trim();
				String opacityString = paths[1].trim();
				try {
					visible = Boolean.parseBoolean(visString);
					opacity = Float.parseFloat(opacityString);
				} catch(Exception e) {}
			}
		}
		boolean done = false;
		while(!done) {
			// Lines are consumed up to "END-LAYER" or end of input. Only lines starting with
			// "STROKE: " create strokes, each seeded with the current BrushManager.brush and
			// filled by Stroke.load.
			s = reader.readLine();
			if(s == null) break;
			if(s.startsWith("END-LAYER")) break;
			if(s.startsWith("STROKE: ")) {
				Stroke str = new Stroke(BrushManager.brush, new Attributes());
				str.load(s, reader);
				strokes.add(str);
			}
		}
	}

	/**
	 * Reads the same header as the binary load, then hands each stroke list to
	 * StrokeList.convertToNewProject with baseId and the list's position. No strokes are added to
	 * this layer here.
	 */
	public void convertToNewProject(InputStream buf, int versionNumber, ByteBuffer buffer, int baseId) throws IOException {
		int i = buf.read();
		buffer.put((byte) i);
		if(i != -1) {
			for(int n = 1; n < 4; n++) {
				buffer.put((byte) buf.read());
			}
		} else {
			return;
		}
		((Buffer) buffer).rewind();

		float opacity = buffer.getFloat();
		((Buffer) buffer).rewind();
		Debugger.print("Opacity = " + opacity);
		this.opacity = opacity;

		i = buf.read();
		buffer.put((byte) i);
		if(i != -1) {
			for(int n = 1; n < 2; n++) {
				buffer.put((byte) buf.read());
			}
		} else {
			return;
		}
		((Buffer) buffer).rewind();

		short flags = buffer.getShort();
		((Buffer) buffer).rewind();
		Debugger.print("flags = " + flags);

		visible = flags == 1;

		i = buf.read();
		buffer.put((byte) i);
		if(i != -1) {
			for(int n = 1; n < 4; n++) {
				buffer.put((byte) buf.read());
			}
		} else {
			return;
		}
		((Buffer) buffer).rewind();

		int numOfStrokes = buffer.getInt();
		((Buffer) buffer).rewind();

		for(i = 0; i < numOfStrokes; i++) {
			Debugger.print("stroke " + i + " of " + numOfStrokes);

			StrokeList strokeList = new StrokeList(new LinkedList<Stroke>());
			strokeList.convertToNewProject(buf, buffer, baseId, i);
		}
	}

	/**
	 * Builds one row of the layer list. The selected row gets a translucent dark background, and
	 * the thumbnail is fetched once and cached. Taps on the image select the layer, and the eye
	 * button toggles visible; both redraw and send message 20 to Container.handler.
	 */
	public View getView(DesignMain activity, LayoutInflater inflater, final int i) {
		ViewGroup parent = (ViewGroup)inflater.inflate(R.layout.layer_thumb, null);

		if(i == LayersManager.selected) {
			View menu = parent.findViewById(R.id.layer_thumb_container);
			menu.setBackgroundColor(Color.argb(120, 0, 0, 0));
		} else {
			View menu = parent.findViewById(R.id.layer_thumb_container);
			menu.setBackgroundColor(Color.argb(0, 0, 0, 0));
		}

		ImageView iv = (ImageView) parent.findViewById(R.id.layer_thumb_image);
		if(thumb == null) {
			thumb = LayersManager.getLayerThumb(i);
		}
		Bitmap thumb = this.thumb;
		iv.setImageBitmap(thumb);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setPadding(10, 10, 10, 10);
		final int index = i;
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LayersManager.selected = index;
				LayersManager.redraw();
				Container.handler.sendEmptyMessage(20);
			}
		});

		View seekView = parent.findViewById(R.id.opacity_seek);
		TextView seekLabel = (TextView) seekView.findViewById(R.id.seek_label);
		seekLabel.setText(Strings.get(R.string.opacity));
		final TextView seekValue = (TextView) seekView.findViewById(R.id.seek_value);
		final SeekBar opacityBar = (SeekBar) seekView.findViewById(R.id.seek);
		opacityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				opacity = opacityBar.getProgress() / 100f;
				seekValue.setText("" + (int)(opacity * 100));
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				opacity = seekBar.getProgress() / 100f;
				DesignMainView.redraw();
				LayersManager.redraw();
				seekValue.setText("" + (int)(opacity * 100));
				Container.handler.sendEmptyMessage(20);
			}
		});
		// Done after the listener is attached. If the value differs from the bar's current
		// progress, onProgressChanged runs and rounds opacity to whole percent; 0.755 becomes
		// 0.75.
		opacityBar.setProgress((int) (opacity * 100f));

		final ImageView vis = (ImageView) parent.findViewById(R.id.eye_button);
		Gallery.setPressAction(vis, 0.8f);
		vis.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				visible = !visible;
				LayersManager.redraw();
				Container.handler.sendEmptyMessage(20);
			}
		});
		vis.setImageResource(visible ? R.drawable.layers_vis_button_active : R.drawable.layers_vis_button );

		return parent;
	}

	public void destroyThumb() {
		thumb = null;
	}

	/**
	 * Writes only the header and "END-LAYER", so load reading it back finds no STROKE lines.
	 */
	public void softSave(FileWriter writer) throws IOException {
		//opacity and visibility
		writer.write("LAYER: " + visible + " " + opacity);
		writer.write(System.getProperty("line.separator"));
		writer.write("END-LAYER");
		writer.write(System.getProperty("line.separator"));
	}

	/**
	 * Writes each stroke to its own file named layerNum_index under path. Layer 2's third stroke
	 * goes to "2_2". A failed stroke is printed and the loop continues.
	 */
	public void saveStrokes(String path, int layerNum) {
		Debugger.print("strokes = " + strokes.size());
		for(int i = 0; i < strokes.size(); i++) {
			File savefile = new File(FileManager.getFilePath(path, layerNum + "_" + i));
			try {
				FileWriter saveWriter = new FileWriter(savefile);
				strokes.get(i).write(saveWriter);
				saveWriter.flush();
				saveWriter.close();
			} catch(IOException fnfe) {
				fnfe.printStackTrace();
			}
		}
	}

	/**
	 * True only when the first stroke's brush is type 10; an empty layer or a null brush gives
	 * false.
	 */
	public synchronized boolean isImageLayer() {
		synchronized (strokes) {
			if(!strokes.isEmpty()) {
				Stroke s = strokes.get(0);
				if(s.brush != null) {
					if(s.brush.type == 10) {
						return true;
					}
				}
			}
			return false;
		}
	}
}
