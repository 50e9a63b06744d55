/*
 * Holds the static state for one picture being placed: init builds a Stroke whose path is the
 * loaded bitmap's outline, transform moves it, and set commits it to the selected layer with an
 * undo/redo action before clearing it. Calls are expected in the order init, any number of
 * transform, then set. draw paints only normalStroke. getDrawableId maps brush style numbers to
 * icon resources.
 */
package com.dalvetec.design;

import android.content.ContentResolver;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.dalvetec.design.brushes.Brush;
import com.dalvetec.design.brushes.Image;
import com.dalvetec.design.brushes.Symmetry;
import com.dalvetec.design.views.DesignMainView;
import com.dalvetec.id.R;

import custom.utils.Line;
import custom.utils.Point;

import java.util.LinkedList;

public class ImageManager {

	public static String imageUri = null;
	
	public static Stroke normalStroke;

	public static Stroke stroke;

	private static Image image;

	/**
	 * Any style not listed returns 0.
	 */
	public static int getDrawableId(int style) {
		int drawable = 0;

		switch (style) {
		case 0:
			drawable = R.drawable.simple;
			break;
		case 17:
			drawable = R.drawable.smart_pen;
			break;
		case 1:
			drawable = R.drawable.pen2;
			break;
		case 16:
			drawable = R.drawable.pen_line;
			break;
		case 14:
			drawable = R.drawable.constructor;
			break;
		case 4:
			drawable = R.drawable.tapered;
			break;
		case 5:
			drawable = R.drawable.sprayer;
			break;
		case 12:
			drawable = R.drawable.roller;
			break;
		case 18:
			drawable = R.drawable.shape_sprayer;
			break;
		case 2:
			drawable = R.drawable.freepoly;
			break;
		case 15:
			drawable = R.drawable.warp;
			break;
		}

		return drawable;
	}

	public static void init(String uri, Image i) {

		image = i;
		Attributes attributes = new Attributes();

		Matrix matrix = new Matrix();

		PathTracer path = new PathTracer();

		attributes.image = uri;

		// The data line starts at the screen center and runs right by min(200, w/4): a width of
		// 1080 gives 200, and a width of 600 gives 150.
		Point p1 = new Point(Camera.w / 2, Camera.h / 2);
		Point p2 = new Point(Camera.w / 2 + Math.min(200, Camera.w / 4),
				Camera.h / 2);

		Line l = new Line(p1, p2);

		// The bitmap's size sets the path corners, so a 300×200 bitmap traces (0,0), (300,0),
		// (300,200), (0,200).
		LayersManager.tempSmall = i.loadBitmap();
		float width = LayersManager.tempSmall.getWidth();
		float height = LayersManager.tempSmall.getHeight();

		attributes.perception = new float[] { 0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f, 0f, 0f,
				1f, 0f, 1f, 1f, 0f, 1f };

		matrix.reset();

		path.moveTo(0, 0);
		path.lineTo(width, 0);
		path.lineTo(width, height);
		path.lineTo(0, height);
		path.close();

		attributes.data = new float[] { l.x1, l.y1, l.x2, l.y2 };

		RectF bounds = new RectF();
		path.computeBounds(bounds, false);

		attributes.path = path;

		stroke = new Stroke(i.copy(), attributes);

		
		// One unseen frame places the brush's outline where the picture shows, so a picture placed
		// without a touch keeps that outline.
		i.draw(new Canvas());
		i.onUp();

		DesignMainView.redraw();
	}

	/**
	 * Needs init first; once set or clear has run, stroke is null.
	 */
	public static void transform(Matrix matrix) {
		stroke.transform(matrix);
	}

	public static void set() {
		if (stroke != null) {
			
			LinkedList<Stroke> strokeList = new LinkedList<Stroke>();
			strokeList.add(stroke);
			
			final Stroke saveStroke = stroke;
			Brush brush = Symmetry.brush;
			
			// The layer is found by id inside redo and undo. If no layer has this id, both do
			// nothing to the layers. Undo removes that layer's last stroke.
			final int layerId = LayersManager.getSelected().id;
			
			ActionManager.add(new Action() {
				public synchronized void redo() {
					synchronized (LayersManager.layers) {
						for(Layer l : LayersManager.layers) {
							if(l.id==layerId) {
								l.addStroke(saveStroke);
								break;
							}
						}
						LayersManager.redrawAndShowDialog();
					}

				}

				public void undo() {
					synchronized (LayersManager.layers) {
						for(Layer l : LayersManager.layers) {
							if(l.id==layerId) {
								if(!l.isEmpty())
									l.getStrokes().remove(l.getStrokes().size()-1);
							}
						}
						LayersManager.redrawAndShowDialog();
					}
					
				}
			});

			// The stroke is added directly here, after the action is recorded. Clearing then drops
			// both references, so the next transform needs a new init.
			LayersManager.getSelected().add(saveStroke);
			clear();
			image = null;
		}
	}

	public static ContentResolver contentResolver;
	
	public static void refresh() {
	}
	
	public static void clear() {
		stroke = null;
		normalStroke = null;
	}

	/**
	 * Only normalStroke is painted here, and only when it has attributes and data.
	 */
	public static void draw(Canvas g) {
		
		if (normalStroke != null && normalStroke.attributes!=null && normalStroke.attributes.data != null) {
			normalStroke.redraw(g);
		}
		
	}

}
