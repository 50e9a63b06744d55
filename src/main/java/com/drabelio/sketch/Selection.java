/*
 * Tracks which strokes are selected, one list per layer index, and draws a dashed outline around
 * them. Three lists run in parallel by that index: `strokes` holds the selected strokes,
 * `selections` holds their combined outline, and `transforms` holds a preview copy of that outline
 * while it is being moved. `prepareStrokeLists` must make a slot before `add` can store anything
 * in it, and `createPath` rebuilds the outline after each change. Stroke edits (colour, size,
 * style, transform) and the context-menu `Option`s are recorded in `ActionManager` as `Action`s
 * with `undo`/`redo` bodies. Nested locks are taken in the order strokes, selections, transforms;
 * keep that order.
 */
package com.drabelio.sketch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.dalvetec.id.Main;
import com.drabelio.custom.anim.AnimControl;
import com.drabelio.custom.anim.interpolators.LinearInterpolator;
import com.drabelio.sketch.views.MainView;

import custom.utils.Debugger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Selection{
	/**
	 * Set by `init` and used as the parent context for the Edit Text dialog, so `init` must run
	 * before that option is clicked.
	 */
	static Context context;
	
	/**
	 * The collection of selected strokes, one list per layer index
	 */
	public static List<LinkedList<Stroke>> strokes = new LinkedList<LinkedList<Stroke>>();
	/**
	 * The actual selections to draw and manipulate
	 */
	static List<PathTracer> selections = new LinkedList<PathTracer>();
	/**
	 * Used while performing manipulation of the selections
	 */
	static List<PathTracer> transforms = new LinkedList<PathTracer>();
	/**
	 * Is the selection process in transform mode
	 */
	static boolean transforming = false;
	
	/**
	 * Its `frame` value becomes the dash phase in `draw`, which makes the outline's dashes shift
	 * from one frame to the next.
	 */
	private static AnimControl aControl = new AnimControl("a");
	
	private static LinearInterpolator linear = new LinearInterpolator();
	
	/**
	 * Shared by every outline drawn in `draw`; `init` sets its style and `draw` replaces its path
	 * effect on each frame.
	 */
	static public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	/**
	 * Initialize selection settings such as color, brush properties, and animation data
	 * @param mContext
	 */
	public static void init(Context mContext){
		// Kept in a static field, so it outlives the caller; the dialog in `addEditTextOption`
		// depends on it.
		context = mContext;
		paint.setColor(0xffcccccc);
		paint.setDither(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(2);
		paint.setShadowLayer(2, 0, 0, 0xff444444);
		// Intervals of 5 on and 5 off give even dashes; `draw` replaces this effect with one whose
		// phase changes over time.
		DashPathEffect dash = new DashPathEffect(new float[]{
				5, 5, 5, 5
		}, 1f);
		paint.setPathEffect(dash);
		aControl.init(0);
	}
	
	/**
	 * Draw all the selections. Does not collect any points to draw a new curve
	 * @param canvas
	 */
	public static synchronized void draw(Canvas canvas){
		// With no outline slots there is nothing to draw, and the animation frame is not advanced.
		if(!selections.isEmpty()){
			aControl.next();
			// Resetting once the frame passes 20 keeps the dash phase within a small range, so the
			// dashes cycle instead of drifting without limit.
			if(aControl.frame > 20f){
				aControl.reset();
			}
			DashPathEffect dash = new DashPathEffect(new float[]{
					5, 5, 5, 5
			}, aControl.frame);
			paint.setPathEffect(dash);
			synchronized(strokes){
				synchronized(selections){
					synchronized(transforms){
						// `transform` sets the flag to true and `applyTransform` sets it back to
						// false; while it is true, the preview outlines are drawn in place of the
						// committed ones.
						if(!transforming){
							Path bounds = new Path();
							for(PathTracer p : selections){
								canvas.drawPath(p, paint);
								bounds.addPath(p);
							}
							if(!strokes.isEmpty()){
							}
						}else{
							Path bounds = new Path();
							for(Path p : transforms){
								canvas.drawPath(p, paint);
								bounds.addPath(p);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Adds at most one slot to each of the three lists per call. With size 2, index 2 gives size
	 * 3, and index 4 also gives only size 3, so callers should grow the lists one index at a time.
	 */
	public static synchronized void prepareStrokeLists(int index) {
		synchronized(strokes){
			synchronized(selections){
				synchronized(transforms){
					if((strokes.size()-1)<index){
						strokes.add(new LinkedList<Stroke>());
						selections.add(new PathTracer());
						transforms.add(new PathTracer());
					}
				}
			}
		}
	}
	
	public void invertSelection(){
		Region region = new Region();
	}
	
	/**
	 * Updates the selection path to be transformed to match a specific matrix
	 * @param matrix
	 * @param index
	 */
	public static synchronized void transform(Matrix matrix, int index){
		synchronized(selections){
			synchronized(transforms){
				if(!selections.isEmpty()){
					if(selections.size() > index && transforms.size() > index){
						// The matrix is applied to a temporary copy, so the outline in
						// `selections` stays at its starting position. Each call replaces the
						// preview instead of stacking on the previous one.
						PathTracer temp = new PathTracer();
						temp.set(selections.get(index));
						temp.transform(matrix);
						transforms.get(index).set(temp);
						transforming = true;
					}
				}
			}
		}
	}
	
	public static synchronized void duplicate(){
		synchronized(strokes){
				List<Stroke> list = new LinkedList<Stroke>();
				for(LinkedList<Stroke> strokelist : strokes){
					for(Stroke stroke : strokelist){
						list.add(new Stroke(stroke.brush.copy(), stroke.attributes.copy()));
					}
				}
				StrokeList strokeList = new StrokeList(list);
				Layer selected = LayersManager.getSelected();
				LayersManager.redrawAndShowDialog();
		}
	}
	
	/**
	 * Clears all strokes collected
	 */
	public static synchronized void clear(){
		synchronized(strokes){
			synchronized(selections){
				synchronized(transforms){
					selections.clear();
					transforms.clear();
					strokes.clear();
				}
			}
		}
		Container.handler.sendEmptyMessage(4);
	}
	
	/**
	 * The old colour and alpha are stored in lists that run parallel to `s`, so `undo` can restore
	 * each stroke's own values, while `redo` applies the single new colour to all of them.
	 */
	public static synchronized void changeColor(final int color, final int alpha){
		synchronized(strokes){
			final List<Stroke> s = new LinkedList<Stroke>();
			final List<Integer> colors = new LinkedList<Integer>();
			final List<Integer> alphas = new LinkedList<Integer>();
			for(LinkedList<Stroke> strokelist : strokes){
				for(Stroke stroke : strokelist){
					s.add(stroke);
					colors.add(stroke.getColor());
					alphas.add(stroke.getAlpha());
				}
			}
			// Only the action is recorded here; the colour is then applied by the loop below
			// instead of by calling `redo`.
			ActionManager.add(new Action() {
				public void undo() {
					int size = s.size();
					for(int i = 0; i < size; i++){
						s.get(i).changeColor(colors.get(i),alphas.get(i));
					}
					LayersManager.redraw();
				}
				public void redo() {
					for(Stroke stroke : s){
						stroke.changeColor(color, alpha);
					}
					LayersManager.redraw();
				}
			});
			for(LinkedList<Stroke> strokelist : strokes){
				for(Stroke stroke : strokelist){
					stroke.changeColor(color, alpha);
				}
			}
		}
	}
	
	/**
	 * Applys the current selection path transformation to the actual brush strokes,
	 * and saves the action to the ActionManager
	 */
	public static synchronized void applyTransform(final Matrix m, final Matrix rm, int index){
		synchronized(strokes){
			synchronized(selections){
				synchronized(transforms){
					if(!selections.isEmpty()){
						if(selections.size() > index && transforms.size() > index && strokes.size() > index){
							final Matrix matrix = new Matrix();
							matrix.set(m);
							final Matrix reverseMatrix = new Matrix();
							reverseMatrix.set(rm);
							transforming = false;
							// Takes a snapshot of the strokes in this slot, so later selection
							// changes do not affect which strokes `undo` and `redo` move.
							final List<Stroke> s = new LinkedList<Stroke>();
							for(Stroke stroke : strokes.get(index)){
								s.add(stroke);
							}
							ActionManager.add(new Action(41) {
								public void undo() {
									for(Stroke stroke : s){
										stroke.transform(reverseMatrix);
									}
									// After the strokes move, the outlines are rebuilt from their
									// new geometry so the dashed outline follows them.
									Selection.createAllPaths();
									LayersManager.redraw();
								}
								public void redo() {
									for(Stroke stroke : s){
										stroke.transform(matrix);
									}
									Selection.createAllPaths();
									LayersManager.redraw();
								}
							});
							for(Stroke stroke : s){
								stroke.transform(matrix);
							}
							// Rebuilding every slot here also replaces the stale committed outline
							// that `draw` shows now that `transforming` is false.
							createAllPaths();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Add a stroke for a particular layer to the collection
	 * @param s
	 * @param index
	 */
	public static synchronized void add(Stroke s, int index){
		synchronized(strokes){
			if(strokes.size()<=index){
				return;
			}
			boolean found = false;
			for(LinkedList<Stroke> list : strokes){
				if(list.contains(s)){
					found = true;
				}
			}
			if(!found){
				strokes.get(index).add(s);
				createPath(index);
			}
		}
		Container.handler.sendEmptyMessage(4);
	}
	
	/**
	 * Remove a stroke for a particular layer from the collection
	 * @param s
	 * @param index
	 */
	public static synchronized void remove(Stroke s, int index){
		synchronized(strokes){
			if(strokes.size()<=index){
				return;
			}
			strokes.get(index).remove(s);
			createPath(index);
		}
		Container.handler.sendEmptyMessage(4);
	}
	
	/**
	 * Creates the selection path(s) which are used to draw the selection and transform
	 */
	private static synchronized void createPath(int index){
		synchronized(strokes){
			synchronized(selections){
				if(selections.size() > index && strokes.size() > index){
					PathTracer path = new PathTracer();
					for(Stroke str : strokes.get(index)){
						Stroke stroke = Camera.applyMatrixToStroke(str);
						path.addPath(stroke.getPath());
					}
					selections.get(index).set(path);
				}
			}
		}
	}
	
	/**
	 * Rebuilds the selection path for every layer index
	 */
	public static synchronized void createAllPaths(){
		synchronized(strokes){
			for(int i = 0; i < strokes.size(); i++){
				createPath(i);
			}
		}
	}
	
	/**
	 * Returns whether there are selection paths
	 * @return true if empty
	 */
	public static synchronized boolean isEmpty(){
		synchronized(selections){
			return selections.isEmpty();
		}
	}
	
	/**
	 * Returns a list of all selected strokes
	 * @return
	 */
	public static List<Stroke> getStrokes(){
		List<Stroke> strs = new LinkedList<Stroke>();
		for(LinkedList<Stroke> list : strokes){
			for(Stroke st : list){
				strs.add(st);
			}
		}
		return strs;
	}
	
	/**
	 * Returns the brush type of the first stroke in slot order, or 0 when nothing is selected.
	 */
	public static synchronized int getType(){
		synchronized(strokes){
			for(LinkedList<Stroke> ss : strokes){
				for(Stroke s : ss){
					return s.brush.type;
				}
			}
			return 0;
		}
	}
	
	/**
	 * Returns the first stroke in slot order, or null when nothing is selected. The Edit Text and
	 * Change Image options act on this stroke.
	 */
	public static synchronized Stroke getStroke(){
		synchronized(strokes){
			for(LinkedList<Stroke> ss : strokes){
				for(Stroke s : ss){
					return s;
				}
			}
			return null;
		}
	}
	
	/**
	 * Follows the same pattern as `changeColor`: the old sizes are kept in a list parallel to `s`
	 * for `undo`, and the new size is applied directly after the action is recorded.
	 */
	public static synchronized void changeSize(final float size){
		synchronized(strokes){
			final List<Stroke> s = new LinkedList<Stroke>();
			final List<Float> sizes = new LinkedList<Float>();
			for(LinkedList<Stroke> strokelist : strokes){
				for(Stroke stroke : strokelist){
					s.add(stroke);
					sizes.add(stroke.getSize());
				}
			}
			ActionManager.add(new Action() {
				public void undo() {
					int size = s.size();
					for(int i = 0; i < size; i++){
						s.get(i).changeSize(sizes.get(i));
					}
					LayersManager.redraw();
				}
				public void redo() {
					for(Stroke stroke : s){
						stroke.changeSize(size);
					}
					LayersManager.redraw();
				}
			});
			for(LinkedList<Stroke> strokelist : strokes){
				for(Stroke stroke : strokelist){
					stroke.changeSize(size);
				}
			}
		}
	}
	
	/**
	 * Follows the same pattern as `changeColor`: each stroke's previous style is kept in order for
	 * `undo`, and one style is applied to all strokes.
	 */
	public static synchronized void changeStyle(final Style style){
		synchronized(strokes){
			final List<Stroke> s = new LinkedList<Stroke>();
			final List<Style> styles = new LinkedList<Style>();
			for(LinkedList<Stroke> strokelist : strokes){
				for(Stroke stroke : strokelist){
					s.add(stroke);
					styles.add(stroke.getStyle());
				}
			}
			ActionManager.add(new Action() {
				public void undo() {
					int size = s.size();
					for(int i = 0; i < size; i++){
						s.get(i).changeStyle(styles.get(i));
					}
					LayersManager.redraw();
				}
				public void redo() {
					for(Stroke stroke : s){
						stroke.changeStyle(style);
					}
					LayersManager.redraw();
				}
			});
			for(LinkedList<Stroke> strokelist : strokes){
				for(Stroke stroke : strokelist){
					stroke.changeStyle(style);
				}
			}
		}
	}
	
	/**
	 * Create a list of options based on what stroke types are selected
	 * @param transform
	 * @param duplicate
	 * @param editPath
	 * @return List<Option>
	 */
	public static List<Option> getOptions(OnClickListener transform, OnClickListener duplicate, OnClickListener editPath){
		List<Option> options = new LinkedList<Option>();
		int images = 0;
		int text = 0;
		int stamps = 0;
		int brushes = 0;
		for(LinkedList<Stroke> strokelist : strokes){
			for(Stroke stroke : strokelist){
				int type = stroke.brush.type;
				if(type == 10){//image
					images++;
				}else if(type == 6){//stamp
					stamps++;
				}else if(type == 11){//text
					text++;
				}else{
					brushes++;
				}
			}
		}
		if(images == 1 && text == 0 && stamps == 0 && brushes == 0){
			addChangeImageOption(options);
			addSingleOptions(options,transform,duplicate);
		}else if(images == 0 && text == 1 && stamps == 0 && brushes == 0){
			addEditTextOption(options);
			addSingleOptions(options,transform,duplicate);
		}else if(images == 0 && text == 0 && stamps == 1 && brushes == 0){
			addSingleOptions(options,transform,duplicate);
		}else if(images == 0 && text == 0 && stamps == 0 && brushes == 1){
			addEditPathOption(options,editPath);
			addSingleOptions(options,transform,duplicate);
		}else if(images == 0 && text == 0 && stamps == 0 && brushes == 0){
			
		}else{
			Debugger.print("brushes = " + brushes);
			if(images == 0 && text == 0 && stamps == 0 && brushes == 2){
				addBooleanOpsOptions(options);
			}
			addSingleOptions(options,transform,duplicate);
		}
		return options;
	}
	
	/**
	 * The call order here sets the menu order, because each option's `index` is `options.size()`
	 * at the moment it is added.
	 */
	private static void addSingleOptions(List<Option> options, OnClickListener transform, OnClickListener duplicate){
		addTransformOption(options,transform);
		addDuplicateOption(options,duplicate);
		addFlipHOption(options);
		addFlipVOption(options);
		addMoveUpOption(options);
		addMoveDownOption(options);
		addMoveToTopOption(options);
		addMoveToBottomOption(options);
		addSaveOption(options);
		addDeleteOption(options);
	}
	
	private static void addBooleanOpsOptions(List<Option> options){
		addUnionOption(options);
		addIntersectOption(options);
		addSubtractOption(options);
		addXorOption(options);
	}
	
	/**
	 * Uses the first two selected strokes in slot order. It saves a copy of the first stroke's
	 * path and records where the second stroke's list sits in the layer, both taken when the menu
	 * is built. `redo` writes the combined path into the first stroke and removes the second
	 * stroke's list at that position. `undo` restores the saved path and puts the list back at the
	 * same position.
	 */
	private static void addUnionOption(List<Option> options){
		List<Stroke> strs = new LinkedList<Stroke>();
		for(LinkedList<Stroke> strokelist : strokes){
			for(Stroke stroke : strokelist){
				strs.add(stroke);
			}
		}
		if(strs.size() >= 2){
			final Stroke first = strs.get(0);
			final Stroke second = strs.get(1);
			PathTracer p = first.attributes.path;
			final PathTracer locked = new PathTracer();
			locked.set(p);
			final StrokeList bs = LayersManager.getStrokeList(second);
			final int index = LayersManager.getStrokeListIndex(second);
			synchronized(strokes){
				options.add(new Option("Union", options.size(), new Action(){
					public void undo() {
						first.attributes.path.set(locked);
						LayersManager.getSelected().paths.add(index, bs);
						LayersManager.redrawAndShowDialog();
					}
					public void redo() {
						PathTracer c = PathTracer.booleanOp(first.getPath(), second.getPath(), 1);
						first.attributes.path.set(c);
						LayersManager.getSelected().paths.remove(index);
						LayersManager.redrawAndShowDialog();
					}
				},null));
			}
		}
	}
	
	/**
	 * Same structure as `addUnionOption`; only the operation code passed to `PathTracer.booleanOp`
	 * and the label differ.
	 */
	private static void addIntersectOption(List<Option> options){
		List<Stroke> strs = new LinkedList<Stroke>();
		for(LinkedList<Stroke> strokelist : strokes){
			for(Stroke stroke : strokelist){
				strs.add(stroke);
			}
		}
		if(strs.size() >= 2){
			final Stroke first = strs.get(0);
			final Stroke second = strs.get(1);
			PathTracer p = first.attributes.path;
			final PathTracer locked = new PathTracer();
			locked.set(p);
			final StrokeList bs = LayersManager.getStrokeList(second);
			final int index = LayersManager.getStrokeListIndex(second);
			synchronized(strokes){
				options.add(new Option("Intersect", options.size(), new Action(){
					public void undo() {
						first.attributes.path.set(locked);
						LayersManager.getSelected().paths.add(index, bs);
						LayersManager.redrawAndShowDialog();
					}
					public void redo() {
						PathTracer c = PathTracer.booleanOp(first.getPath(), second.getPath(), 0);
						first.attributes.path.set(c);
						LayersManager.getSelected().paths.remove(index);
						LayersManager.redrawAndShowDialog();
					}
				},null));
			}
		}
	}
	
	/**
	 * Same structure as `addUnionOption`, with its own operation code passed to
	 * `PathTracer.booleanOp`.
	 */
	private static void addSubtractOption(List<Option> options){
		List<Stroke> strs = new LinkedList<Stroke>();
		for(LinkedList<Stroke> strokelist : strokes){
			for(Stroke stroke : strokelist){
				strs.add(stroke);
			}
		}
		if(strs.size() >= 2){
			final Stroke first = strs.get(0);
			final Stroke second = strs.get(1);
			PathTracer p = first.attributes.path;
			final PathTracer locked = new PathTracer();
			locked.set(p);
			final StrokeList bs = LayersManager.getStrokeList(second);
			final int index = LayersManager.getStrokeListIndex(second);
			synchronized(strokes){
				options.add(new Option("Subtract", options.size(), new Action(){
					public void undo() {
						first.attributes.path.set(locked);
						LayersManager.getSelected().paths.add(index, bs);
						LayersManager.redrawAndShowDialog();
					}
					public void redo() {
						PathTracer c = PathTracer.booleanOp(first.getPath(), second.getPath(), 2);
						first.attributes.path.set(c);
						LayersManager.getSelected().paths.remove(index);
						LayersManager.redrawAndShowDialog();
					}
				},null));
			}
		}
	}
	
	/**
	 * Same structure as `addUnionOption`, with its own operation code passed to
	 * `PathTracer.booleanOp`.
	 */
	private static void addXorOption(List<Option> options){
		List<Stroke> strs = new LinkedList<Stroke>();
		for(LinkedList<Stroke> strokelist : strokes){
			for(Stroke stroke : strokelist){
				strs.add(stroke);
			}
		}
		if(strs.size() >= 2){
			final Stroke first = strs.get(0);
			final Stroke second = strs.get(1);
			PathTracer p = first.attributes.path;
			final PathTracer locked = new PathTracer();
			locked.set(p);
			final StrokeList bs = LayersManager.getStrokeList(second);
			final int index = LayersManager.getStrokeListIndex(second);
			synchronized(strokes){
				options.add(new Option("XOR", options.size(), new Action(){
					public void undo() {
						first.attributes.path.set(locked);
						LayersManager.getSelected().paths.add(index, bs);
						LayersManager.redrawAndShowDialog();
					}
					public void redo() {
						PathTracer c = PathTracer.booleanOp(first.getPath(), second.getPath(), 3);
						first.attributes.path.set(c);
						LayersManager.getSelected().paths.remove(index);
						LayersManager.redrawAndShowDialog();
					}
				},null));
			}
		}
	}
	
	
	
	/**
	 * Has no action, so clicking it only runs the caller's listener, and nothing is recorded for
	 * undo.
	 */
	private static void addTransformOption(List<Option> options, OnClickListener transform){
		options.add(new Option("Transform", options.size(), null, transform));
	}
	
	private static void addSaveOption(List<Option> options){
		options.add(new Option("Save As...", options.size(), null, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The save itself is started by whoever handles this message on
				// `Container.handler`; `saveAsStamp` and `saveAsShape` do the writing.
				Container.handler.sendEmptyMessage(108);
			}
		}));
	}
	
	/**
	 * The copies are made once, when the menu is built, and the same `StrokeList` object is added
	 * by `redo` and removed by reference in `undo`. This option carries both an action and the
	 * caller's listener, so `Option.click` runs both.
	 */
	private static void addDuplicateOption(List<Option> options, OnClickListener duplicate){
		synchronized(strokes){
				final List<Stroke> list = new LinkedList<Stroke>();
				for(LinkedList<Stroke> strokelist : strokes){
					for(Stroke stroke : strokelist){
						list.add(new Stroke(stroke.brush.copy(), stroke.attributes.copy()));
					}
				}
				final StrokeList strokeList = new StrokeList(list);
				final Layer selected = LayersManager.getSelected();
				options.add(new Option("Duplicate", options.size(), new Action(){
					public void undo() {
						selected.paths.remove(strokeList);
						LayersManager.redrawAndShowDialog();
					}
					public void redo() {
						if(MainView.mode == 7){//select duplicates
							for(Stroke stroke : list){
								// Only stores anything if slot 0 has already been prepared,
								// because `add` returns early otherwise.
								Selection.add(stroke,0);
							}
						}
						selected.paths.add(strokeList);
						LayersManager.redrawAndShowDialog();
					}
				},duplicate));
		}
	}
	
	/**
	 * Builds a replacement layer with the selected strokes moved one place up, and `undo`/`redo`
	 * swap the layer objects at `selectedIndex`. A list that holds a selected stroke is set aside,
	 * whole if it holds one stroke, otherwise split so the rest stays in place. Lists set aside
	 * are written out after the next unselected list. For lists [A,B,C] with B selected, the
	 * result is [A,C,B].
	 */
	private static void addMoveUpOption(List<Option> options){
		synchronized(strokes){
			final Layer selected = LayersManager.getSelected();
			final int selectedIndex = LayersManager.selected;
			final Layer newLayer = new Layer(selected.id);
			newLayer.opacity = selected.opacity;
			newLayer.visible = selected.visible;
			newLayer.paths = new LinkedList<StrokeList>();
			
			List<StrokeList> moving = new LinkedList<StrokeList>();
			
			boolean skip = false;
			for(StrokeList sl : selected.paths){
				for(LinkedList<Stroke> strokeList : strokes){
					for(Stroke stroke : strokeList){
						if(sl.strokes.contains(stroke)){
							if(sl.strokes.size()==1){
								moving.add(sl);
							}else{
								List<Stroke> strs = new LinkedList<Stroke>();
								strs.add(stroke);
								StrokeList newSL = new StrokeList(strs);
								moving.add(newSL);
								List<Stroke> strs2 = new LinkedList<Stroke>();
								for(Stroke s : sl.strokes){
									if(s!=stroke){
										strs2.add(s);
									}
								}
								StrokeList newSL2 = new StrokeList(strs2);
								newLayer.paths.add(newSL2);
							}
							skip = true;
						}
					}
				}
				if(!skip){
					newLayer.paths.add(sl);
					if(!moving.isEmpty()){
						for(StrokeList sl2 : moving){
							newLayer.paths.add(sl2);
						}
						moving.clear();
					}
				}
				skip = false;
			}
			// Lists still waiting here belonged at the end of the layer, so they are appended and
			// stay on top.
			for(StrokeList sl : moving){
				newLayer.paths.add(sl);
			}
			
			options.add(new Option("Move Up", options.size(), new Action(){
				public void undo() {
					LayersManager.layers.remove(selectedIndex);
					LayersManager.layers.add(selectedIndex,selected);
					LayersManager.redrawAndShowDialog();
				}
				public void redo() {
					LayersManager.layers.remove(selectedIndex);
					LayersManager.layers.add(selectedIndex,newLayer);
					LayersManager.redrawAndShowDialog();
				}
			},null));
		}
	}
	
	/**
	 * Moves each selected list one place down by inserting it before the list added most recently.
	 * For [A,B,C] with B selected: A is added giving [A]; B is inserted at 0 giving [B,A]; then C
	 * gives [B,A,C].
	 */
	private static void addMoveDownOption(List<Option> options){
		synchronized(strokes){
			final Layer selected = LayersManager.getSelected();
			final int selectedIndex = LayersManager.selected;
			final Layer newLayer = new Layer(selected.id);
			newLayer.opacity = selected.opacity;
			newLayer.visible = selected.visible;
			newLayer.paths = new LinkedList<StrokeList>();
			for(StrokeList sl : selected.paths){
				boolean held = false;
				for(LinkedList<Stroke> strokeList : strokes){
					List<StrokeList> moving = new LinkedList<StrokeList>();
					int startIndex = (newLayer.paths.size()-1);
					if(startIndex<0){
						startIndex = 0;
					}
					for(Stroke stroke : strokeList){
						if(sl.strokes.contains(stroke)){
							if(sl.strokes.size()==1){
								moving.add(sl);
							}else{
								List<Stroke> strs = new LinkedList<Stroke>();
								strs.add(stroke);
								StrokeList newSL = new StrokeList(strs);
								moving.add(newSL);
								List<Stroke> strs2 = new LinkedList<Stroke>();
								for(Stroke s : sl.strokes){
									if(s!=stroke){
										strs2.add(s);
									}
								}
								StrokeList newSL2 = new StrokeList(strs2);
								newLayer.paths.add(newSL2);
							}
							held = true;
						}
					}
					// Each list is inserted at the same position, which reverses the order;
					// reversing first keeps the lists in their original order. For [X,Y] reversed
					// to [Y,X], Y goes in at i and then X at i, giving X,Y.
					Collections.reverse(moving);
					for(StrokeList s : moving){
						newLayer.paths.add(startIndex, s);
					}
				}
				if(!held){
					newLayer.paths.add(sl);
				}
			}
			
			options.add(new Option("Move Down", options.size(), new Action(){
				public void undo() {
					LayersManager.layers.remove(selectedIndex);
					LayersManager.layers.add(selectedIndex,selected);
					LayersManager.redrawAndShowDialog();
				}
				public void redo() {
					LayersManager.layers.remove(selectedIndex);
					LayersManager.layers.add(selectedIndex,newLayer);
					LayersManager.redrawAndShowDialog();
				}
			},null));
		}
	}
	
	/**
	 * Lists without selected strokes keep their order, and everything set aside is appended at the
	 * end, so the selected strokes end up on top within the layer.
	 */
	private static void addMoveToTopOption(List<Option> options){
		synchronized(strokes){
			final Layer selected = LayersManager.getSelected();
			final int selectedIndex = LayersManager.selected;
			final Layer newLayer = new Layer(selected.id);
			newLayer.opacity = selected.opacity;
			newLayer.visible = selected.visible;
			newLayer.paths = new LinkedList<StrokeList>();
			
			List<StrokeList> moving = new LinkedList<StrokeList>();
			
			for(StrokeList sl : selected.paths){
				boolean held = false;
				for(LinkedList<Stroke> strokeList : strokes){
					for(Stroke stroke : strokeList){
						if(sl.strokes.contains(stroke)){
							if(sl.strokes.size()==1){
								moving.add(sl);
							}else{
								List<Stroke> strs = new LinkedList<Stroke>();
								strs.add(stroke);
								StrokeList newSL = new StrokeList(strs);
								moving.add(newSL);
								List<Stroke> strs2 = new LinkedList<Stroke>();
								for(Stroke s : sl.strokes){
									if(s!=stroke){
										strs2.add(s);
									}
								}
								StrokeList newSL2 = new StrokeList(strs2);
								newLayer.paths.add(newSL2);
							}
							held = true;
						}
					}
				}
				if(!held){
					newLayer.paths.add(sl);
				}
			}
			for(StrokeList sl : moving){
				newLayer.paths.add(sl);
			}
			
			options.add(new Option("Move To Top", options.size(), new Action(){
				public void undo() {
					LayersManager.layers.remove(selectedIndex);
					LayersManager.layers.add(selectedIndex,selected);
					LayersManager.redrawAndShowDialog();
				}
				public void redo() {
					LayersManager.layers.remove(selectedIndex);
					LayersManager.layers.add(selectedIndex,newLayer);
					LayersManager.redrawAndShowDialog();
				}
			},null));
		}
	}
	
	/**
	 * `moving` is built by inserting at the front, and each entry is then inserted at the front of
	 * the layer; the two reversals cancel out. For X then Y, `moving` is [Y,X], and the layer
	 * starts with X,Y.
	 */
	private static void addMoveToBottomOption(List<Option> options){
		synchronized(strokes){
			final Layer selected = LayersManager.getSelected();
			final int selectedIndex = LayersManager.selected;
			final Layer newLayer = new Layer(selected.id);
			newLayer.opacity = selected.opacity;
			newLayer.visible = selected.visible;
			newLayer.paths = new LinkedList<StrokeList>();
			
			List<StrokeList> moving = new LinkedList<StrokeList>();
			
			for(StrokeList sl : selected.paths){
				boolean held = false;
				for(LinkedList<Stroke> strokeList : strokes){
					for(Stroke stroke : strokeList){
						if(sl.strokes.contains(stroke)){
							if(sl.strokes.size()==1){
								moving.add(0,sl);
							}else{
								List<Stroke> strs = new LinkedList<Stroke>();
								strs.add(stroke);
								StrokeList newSL = new StrokeList(strs);
								moving.add(0,newSL);
								List<Stroke> strs2 = new LinkedList<Stroke>();
								for(Stroke s : sl.strokes){
									if(s!=stroke){
										strs2.add(s);
									}
								}
								StrokeList newSL2 = new StrokeList(strs2);
								newLayer.paths.add(newSL2);
							}
							held = true;
						}
					}
				}
				if(!held){
					newLayer.paths.add(sl);
				}
			}
			for(StrokeList sl : moving){
				newLayer.paths.add(0,sl);
			}
			
			options.add(new Option("Move To Bottom", options.size(), new Action(){
				public void undo() {
					LayersManager.layers.remove(selectedIndex);
					LayersManager.layers.add(selectedIndex,selected);
					LayersManager.redrawAndShowDialog();
				}
				public void redo() {
					LayersManager.layers.remove(selectedIndex);
					LayersManager.layers.add(selectedIndex,newLayer);
					LayersManager.redrawAndShowDialog();
				}
			},null));
		}
	}
	
	/**
	 * Records each stroke's owning `StrokeList` and its position in that list when the menu is
	 * built, so `undo` can put each stroke back where it was. `redo` removes by reference and then
	 * clears the selection.
	 */
	private static void addDeleteOption(List<Option> options){
		synchronized(strokes){
			final List<StrokeList> sl = new LinkedList<StrokeList>();
			final List<Stroke> s = new LinkedList<Stroke>();
			final List<Integer> index = new LinkedList<Integer>();
			for(LinkedList<Stroke> strokelist : strokes){
				for(Stroke stroke : strokelist){
					StrokeList list = LayersManager.getStrokeList(stroke);
					sl.add(list);
					int i = list.strokes.indexOf(stroke);
					index.add(i);//index in stroke list
					// Takes the element from the list itself, so `redo` removes exactly the object
					// that the list holds.
					s.add(list.strokes.get(i));//get same reference
				}
			}
			options.add(new Option("Delete", options.size(), new Action(){
				public void undo() {
					int size = s.size();
					for(int i = 0; i < size; i++){
						sl.get(i).strokes.add(index.get(i),s.get(i));
					}
					LayersManager.redrawAndShowDialog();
				}
				public void redo() {
					int size = s.size();
					for(int i = 0; i < size; i++){
						sl.get(i).strokes.remove(s.get(i));
					}
					LayersManager.redrawAndShowDialog();
					Selection.clear();
				}
			},null));
		}
	}
	
	/**
	 * Wraps all selected strokes in a temporary layer to find their combined bounds, then mirrors
	 * them across the vertical line through the centre. A mirror undoes itself, so `undo` and
	 * `redo` apply the same matrix: with centre x=100, a point at 130 maps to 70 and back to 130.
	 */
	private static void addFlipHOption(List<Option> options){
		synchronized(strokes){
			final Matrix m = new Matrix();
			List<Stroke> s = new LinkedList<Stroke>();
			final Layer layer = new Layer(0);
			for(LinkedList<Stroke> strokelist : strokes){
				for(Stroke stroke : strokelist){
					s.add(stroke);
				}
			}
			StrokeList sl = new StrokeList(s);
			layer.paths.add(sl);
			RectF rect = new RectF();
			layer.computeBounds(rect,false);
			float cx = rect.centerX();
			float cy = rect.centerY();
			m.setScale(-1, 1, cx, cy);
			options.add(new Option("Flip Horizontal", options.size(), new Action(){
				public void undo() {
					layer.transform(m,false,1);
					Selection.createAllPaths();
					LayersManager.redrawAndShowDialog();
				}
				public void redo() {
					layer.transform(m,false,1);
					Selection.createAllPaths();
					LayersManager.redrawAndShowDialog();
				}
			},null));
		}
	}
	
	/**
	 * Same as `addFlipHOption`, but it mirrors across the horizontal line through the centre of
	 * the bounds.
	 */
	private static void addFlipVOption(List<Option> options){
		synchronized(strokes){
			final Matrix m = new Matrix();
			List<Stroke> s = new LinkedList<Stroke>();
			final Layer layer = new Layer(0);
			for(LinkedList<Stroke> strokelist : strokes){
				for(Stroke stroke : strokelist){
					s.add(stroke);
				}
			}
			StrokeList sl = new StrokeList(s);
			layer.paths.add(sl);
			RectF rect = new RectF();
			layer.computeBounds(rect,false);
			float cx = rect.centerX();
			float cy = rect.centerY();
			m.setScale(1, -1, cx, cy);
			options.add(new Option("Flip Vertical", options.size(), new Action(){
				public void undo() {
					layer.transform(m,false,1);
					Selection.createAllPaths();
					LayersManager.redrawAndShowDialog();
				}
				public void redo() {
					layer.transform(m,false,1);
					Selection.createAllPaths();
					LayersManager.redrawAndShowDialog();
				}
			},null));
		}
	}
	
	private static void addEditPathOption(List<Option> options,OnClickListener editPath){
		options.add(new Option("Edit Path", options.size(), null, editPath));
	}
	
	private static void addSmoothPathOption(List<Option> options){
		options.add(new Option("Smooth Path", options.size(), new Action(){
			public void undo() {
			}
			public void redo() {
			}
		},null));
	}
	private static void addGroupOption(List<Option> options){
		options.add(new Option("Group", options.size(), new Action(){
			public void undo() {
			}
			public void redo() {
			}
		},null));
	}
	private static void addUnGroupOption(List<Option> options){
		options.add(new Option("Ungroup", options.size(), new Action(){
			public void undo() {
			}
			public void redo() {
			}
		},null));
	}
	/**
	 * The text is stored in `attributes.image` of the first selected stroke. An entry that is
	 * empty after trimming is ignored. An accepted entry is applied straight away and then
	 * recorded, so its `redo` is not run when it is recorded.
	 */
	private static void addEditTextOption(List<Option> options){
		options.add(new Option("Edit Text", options.size(), null, new OnClickListener(){
			@Override
			public void onClick(View v) {
				final Stroke stroke = getStroke();
				final String prevText = stroke.attributes.image;
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				final EditText input = new EditText(context);
				input.setText(prevText);
				alert.setView(input);
				alert.setMessage("Enter Text:");
				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = input.getText().toString().trim();
						if(value.compareTo("")!=0){
							final String value2 = value;
							stroke.attributes.image = value2;
							LayersManager.redrawAndShowDialog();
							ActionManager.add(new Action(){
								public void undo() {
									stroke.attributes.image = prevText;
									LayersManager.redrawAndShowDialog();
								}
								public void redo() {
									stroke.attributes.image = value2;
									LayersManager.redrawAndShowDialog();
								}
							});
						}
					}
				});
				alert.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				alert.setCancelable(true);
				alert.show();
			}
		}));
	}
	
	/**
	 * The stroke to change is passed on through `Main.changePictureStroke` before the handler
	 * message is sent, so the stroke is already set when the message is handled.
	 */
	private static void addChangeImageOption(List<Option> options){
		options.add(new Option("Change Image", options.size(), null, new OnClickListener(){
			@Override
			public void onClick(View v) {
				Main.changePictureStroke = getStroke();
				Container.handler.sendEmptyMessage(60);
			}
		}));
	}

	/**
	 * One context-menu entry: `index` is its position in the menu, `action` goes into the undo
	 * history and is run, and `listener` handles anything else needed for the entry. Either may be
	 * null.
	 */
	public static class Option{
		public String name;
		public int index;
		public boolean add = false;
		public Action action;
		public OnClickListener listener;
		public Option(String name, int index, Action action, OnClickListener listener){
			this.name = name;
			this.index = index;
			this.action = action;
			this.listener = listener;
		}
		
		/**
		 * The action is recorded and then run through `redo`; after that the listener is called
		 * with a null view, so listeners used here must not rely on their argument.
		 */
		public void click(){
			if(action!=null){
				ActionManager.add(action);
				action.redo();
			}
			if(listener!=null){
				listener.onClick(null);
			}
		}
		
	}

	/**
	 * Removes selected strokes that `LayersManager.getStrokeList` no longer finds (null), such as
	 * strokes deleted elsewhere, and then rebuilds the outlines. Removals are collected first so
	 * the list is not changed while it is being looped over.
	 */
	public static void refresh() {
		synchronized(strokes){
			List<LinkedList<Stroke>> rs = new LinkedList<LinkedList<Stroke>>();
			for(LinkedList<Stroke> ss : strokes){
				List<Stroke> removals = new LinkedList<Stroke>();
				for(Stroke s : ss){
					StrokeList sl = LayersManager.getStrokeList(s);
					if(sl==null){
						removals.add(s);
					}
				}
				for(Stroke s : removals){
					ss.remove(s);
				}
			}
			for(LinkedList<Stroke> s : rs){
				strokes.remove(s);
			}
		}
		Selection.createAllPaths();
	}

	/**
	 * Returns true for brush types 1 and 8. Otherwise it returns whether the first selected stroke
	 * has no points, and false when nothing is selected.
	 */
	public static boolean isEditPath() {
		if(getType()==1 || getType()==8){
			return true;
		}
		synchronized(strokes){
			for(LinkedList<Stroke> ss : strokes){
				for(Stroke s : ss){
					return s.attributes.points.isEmpty();
				}
			}
		}
		return false;
	}

	/**
	 * Puts each slot's stroke list into a temporary layer and shifts it so the centre of its
	 * bounds sits at the origin. For bounds left 100 and width 50, x moves by -125. It then writes
	 * a 4-byte big-endian int header and the layer, and shifts it back. The `.stamp2` suffix is
	 * added only if it is missing.
	 */
	public static synchronized void saveAsStamp(Main main, String pathName) {
		final Layer newLayer = new Layer(0);
		synchronized(strokes){
			for(LinkedList<Stroke> s : strokes){
				newLayer.paths.add(new StrokeList(s));
			}
			RectF bounds = new RectF();
			newLayer.computeBounds(bounds, false);
			Matrix matrix = new Matrix();
			matrix.setTranslate(-(bounds.left+bounds.width()/2f),-(bounds.top+bounds.height()/2f));
			newLayer.transform(matrix, true, 1f);
			try {
				FileOutputStream fo = FileManager
						.getFileOutputStream("Stamps",
								pathName + (pathName.endsWith(".stamp2") ? "" : ".stamp2"));
				try {
					fo.write(ByteBuffer.allocate(4).putInt(5).array());
					newLayer.save(fo);
					fo.flush();
				} finally {
					fo.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			Matrix revert = new Matrix();
			revert.setTranslate((bounds.left+bounds.width()/2f),(bounds.top+bounds.height()/2f));
			newLayer.transform(revert, true, 1f);
		}
	}

	/**
	 * Joins every slot's outline into a new path, centres it at the origin in the same way as
	 * `saveAsStamp`, and writes it under `Paths` with a 4-byte int header. The `.shape` suffix is
	 * added only if it is missing.
	 */
	public static synchronized void saveAsShape(Main main, String pathName) {
		final PathTracer shape = new PathTracer();
		synchronized(selections){
			for(PathTracer p : selections){
				shape.addPath(p);
			}
			RectF bounds = new RectF();
			shape.computeBounds(bounds, false);
			Matrix matrix = new Matrix();
			matrix.setTranslate(-(bounds.left+bounds.width()/2f),-(bounds.top+bounds.height()/2f));
			shape.transform(matrix);
			try {
				FileOutputStream fo = FileManager.getFileOutputStream("Paths",
						pathName + (pathName.endsWith(".shape") ? "" : ".shape"));
				try {
					fo.write(ByteBuffer.allocate(4).putInt(5).array());
					shape.save(fo);
				} finally {
					fo.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			Matrix reverse = new Matrix();
			reverse.setTranslate((bounds.left+bounds.width()/2f),(bounds.top+bounds.height()/2f));
			shape.transform(reverse);
		}
	}
	
}
