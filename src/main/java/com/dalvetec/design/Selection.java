/*
 * Keeps the editor's current stroke selection in static shared lists and builds the menu options
 * that act on it. The strokes list holds the selected strokes. createAllPaths rebuilds one outline
 * path per stroke into selections, and draw paints those outlines dashed, or paints the transforms
 * previews while transforming is set. Property and geometry edits each register an Action with
 * ActionManager that holds the old values, then apply the change, so undo can restore them.
 * getOptions sorts the selection by brush type and returns Option entries whose click registers
 * and runs an Action, calls a listener, or both.
 */
package com.dalvetec.design;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.dalvetec.design.brushes.PathTransformer;
import com.dalvetec.design.views.DesignMainView;
import com.dalvetec.id.DesignMain;
import com.dalvetec.infinitestudio.interpolators.LinearInterpolator;

import custom.utils.Debugger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Selection {
	
	/**
	 * The selected Stroke objects themselves: invert fills it from the layer's own strokes, and
	 * the edit methods below change them in place. Membership tests use contains and remove.
	 */
	public static List<Stroke> strokes = new LinkedList<Stroke>();
	/**
	 * Outline paths kept index-aligned with strokes; createAllPaths clears this list and refills
	 * it one entry per stroke.
	 */
	static List<PathTracer> selections = new LinkedList<PathTracer>();
	/**
	 * Preview paths per selection index, written by transform(); prepareStrokeLists and clear are
	 * the only methods here that grow or empty it.
	 */
	static List<PathTracer> transforms = new LinkedList<PathTracer>();
	/**
	 * Clipboard. Copy and Cut put the selected stroke objects here. Paste makes brush and
	 * attribute copies when its menu entry is built, so each pasted stroke is a new object.
	 */
	public static List<Stroke> paste = new LinkedList<Stroke>();

	/**
	 * Chooses which list draw renders: set by transform, reset by applyTransform once a preview is
	 * committed.
	 */
	static boolean transforming = false;
	private static LinearInterpolator linear = new LinearInterpolator();

	/**
	 * Outline style shared by every selection path; init configures it, so call init before the
	 * first draw.
	 */
	public static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	static Context context;

	public boolean invert;
	
	public Selection(){

	}
	
	public void invertSelection(){
		Region r = new Region();
	}
	
	/**
	 * Stores the context that the Edit Text dialog is built with, and styles the outline paint:
	 * light gray, 2 px wide, round joins and caps, dark gray shadow, dashed.
	 */
	public static void init(Context mContext){
		Selection.context = mContext;
		paint.setColor(Color.LTGRAY);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(2);
		paint.setShadowLayer(2, 0,0, Color.DKGRAY);
		
		// Intervals alternate on and off lengths, so this gives 5 px dashes with 5 px gaps,
		// started 1 px into the pattern.
		DashPathEffect dash = new DashPathEffect(new float[]{5, 5, 5, 5}, 1);
		paint.setPathEffect(dash);
	}
	
	/**
	 * Locks strokes, selections and transforms in the same order as prepareStrokeLists, clear and
	 * applyTransform, so an outline is never drawn while another method is halfway through
	 * rebuilding the lists. Nothing is drawn when selections is empty, even in transform mode.
	 */
	public static synchronized void draw(Canvas canvas) {

		if (!selections.isEmpty()) {
			
			synchronized (strokes) {

				synchronized (selections) {

					synchronized (transforms) {

						// Normal mode draws the committed outlines; during a transform preview
						// only the moved copies in transforms are shown, so the original outline
						// does not stay on screen next to them.
						if (!transforming) {

							Path allPaths = new Path();

							for (PathTracer p : selections) {
								canvas.drawPath(p, paint);
								allPaths.addPath(p);
							}
							
						} else {

							Path allPaths = new Path();

							for (Path p : transforms) {

								canvas.drawPath(p, paint);
								allPaths.addPath(p);

							}
							
						}

					}

				}
				
			}
			
			
		}
		
	}


	/**
	 * Adds one empty path to both selections and transforms when index s is past the last stroke
	 * index. For example, with 3 strokes and s = 3, the test 2 < 3 passes and one entry is
	 * appended. Only one entry is added per call, however far s is past the end.
	 */
	public synchronized static void prepareStrokeLists(int s) {
		synchronized (strokes) {

			synchronized (selections) {

				synchronized (transforms) {

					if (strokes.size() - 1 < s) {
						selections.add(new PathTracer());
						transforms.add(new PathTracer());
					}

				}

			}
			
		}

	}

	/**
	 * Builds a preview for selection index s: it copies that outline, applies the matrix to the
	 * copy, and stores the result in transforms, leaving the committed outline unchanged. Any
	 * index not present in both lists is ignored, and then transforming stays as it was.
	 */
	public static synchronized void transform(Matrix matrix, int s) {
		synchronized (selections) {

			synchronized (transforms) {

				if (!selections.isEmpty() && selections.size() > s && transforms.size() > s) {

					PathTracer temp = new PathTracer();
					temp.set(selections.get(s));
					temp.transform(matrix);
					transforms.get(s).set(temp);

					transforming = true;

				}

			}
			
		}

	}

	/**
	 * Reads the selected strokes under the strokes lock, then asks LayersManager to redraw and
	 * show its dialog after the lock is released.
	 */
	public static synchronized void duplicate() {
		synchronized (Selection.strokes) {
			List<Stroke> list = new LinkedList<Stroke>();
			for (Stroke stroke : Selection.strokes) {
				list.add(new Stroke(stroke.brush.copy(), stroke.attributes.copy()));
			}
		}
		Layer layer = LayersManager.getSelected();
		LayersManager.redrawAndShowDialog();
	}

	/**
	 * Empties the selection, its outlines and its previews together under all three locks. After
	 * the locks are released it sends message 4 to Container.handler, when a handler exists, and
	 * redraws the main view.
	 */
	public static synchronized void clear() {
		synchronized (strokes) {

			synchronized (selections) {

				synchronized (transforms) {

					selections.clear();
					transforms.clear();
					strokes.clear();

				}

			}
			
		}
		if (Container.handler != null) {
			Container.handler.sendEmptyMessage(4);
		}

		DesignMainView.redraw();

	}

	/**
	 * Swaps selected and unselected strokes within the selected layer. For example, with layer
	 * strokes A, B, C, D and B and D selected, the selection becomes A, C. Selected strokes that
	 * are not in that layer are dropped.
	 */
	public static synchronized void invert() {

		synchronized (strokes) {

			Layer layer = LayersManager.getSelected();
			// The new selection is every stroke of the selected layer that was not selected, in
			// layer order. strokes keeps its list object and takes this new content.
			List<Stroke> invert = new LinkedList<Stroke>();
			for (Stroke p : layer.strokes) {
				if (!strokes.contains(p))
					invert.add(p);
			}
			strokes.clear();
			strokes.addAll(invert);
			createAllPaths();

			DesignMainView.redraw();
			
		}

	}

	/**
	 * Snapshots each selected stroke with its current color and alpha in three parallel lists.
	 * Undo restores every stroke's own old values by index, and later changes to the selection do
	 * not affect which strokes it touches.
	 */
	public static synchronized void changeColor(final int color, final int alpha) {

		synchronized (strokes) {

			final List<Stroke> s = new LinkedList<Stroke>();
			final List<Integer> c = new LinkedList<Integer>();
			final List<Integer> a = new LinkedList<Integer>();

			for (Stroke p : strokes) {
				s.add(p);
				c.add(p.getColor());
				a.add(p.getAlpha());
			}

			// The Action is registered before the change is made. The loop below applies the
			// change directly instead of calling redo, so no redraw is requested here.
			ActionManager.add(new Action() {

				@Override
				public void redo() {
					for (Stroke sl : s) {
						sl.changeColor(color, alpha);
					}

					LayersManager.redraw();

				}

				@Override
				public void undo() {
					int size = s.size();
					for (int i = 0; i < size; i++) {
						s.get(i).changeColor(c.get(i), a.get(i));
					}
					LayersManager.redraw();
				}

			});

			for (Stroke p : strokes) {
				p.changeColor(color, alpha);
			}
			
		}

	}

	/**
	 * Commits a previewed transform of stroke s. Both matrices are copied so that later changes by
	 * the caller do not alter what undo and redo replay. Undo applies rm, so rm must be the
	 * inverse of m for undo to restore the stroke.
	 */
	public static synchronized void applyTransform(final Matrix m, final Matrix rm, final int s) {
		synchronized (strokes) {

			synchronized (selections) {

				synchronized (transforms) {

					// Index s must exist in all three lists; otherwise nothing happens and
					// transforming stays set.
					if (!selections.isEmpty() && selections.size() > s && transforms.size() > s
							&& strokes.size() > s) {

						final Matrix matrix = new Matrix();
						matrix.set(m);

						final Matrix reverseMatrix = new Matrix();
						reverseMatrix.set(rm);

						transforming = false;

						// The stroke itself is transformed, not only its outline, and
						// createAllPaths then rebuilds every outline from the new geometry.
						final Stroke stroke = strokes.get(s);
						ActionManager.add(new Action(41) {
							@Override
							public void redo() {
								stroke.transform(matrix);
								createAllPaths();
								LayersManager.redraw();
							}

							@Override
							public void undo() {
								stroke.transform(reverseMatrix);
								createAllPaths();
								LayersManager.redraw();
							}
						});

						stroke.transform(matrix);
						createAllPaths();

					}

				}

			}
			
		}

	}

	/**
	 * With add true, selecting a stroke that is already selected leaves it selected. With add
	 * false, a second call on the same stroke removes it, so the call acts as a toggle. Outlines
	 * are rebuilt in both cases.
	 */
	public static synchronized void add(Stroke p, boolean add) {
		synchronized (strokes) {
			boolean contains = strokes.contains(p);
			if (!contains) {
				strokes.add(p);
				createAllPaths();
			} else {
				if (!add)
					strokes.remove(p);
				createAllPaths();
			}
		}
		// Sent after the strokes lock is released; clear, remove and the Paste listener send the
		// same message.
		Container.handler.sendEmptyMessage(4);

	}

	/**
	 * Removing a stroke that is not selected leaves the list unchanged but still rebuilds outlines
	 * and sends message 4.
	 */
	public static synchronized void remove(Stroke p) {
		synchronized (strokes) {
			strokes.remove(p);
			createAllPaths();
		}
		Container.handler.sendEmptyMessage(4);
	}

	/**
	 * Rebuilds selections from scratch so that entry i matches strokes entry i. Each outline comes
	 * from the stroke returned by Camera.applyMatrixToStroke with flag true, not from the stored
	 * stroke. transforms is not touched here.
	 */
	public static synchronized void createAllPaths() {
		
		synchronized (strokes) {

			synchronized (selections) {

				selections.clear();

				// Indexed get on a LinkedList walks the list each time, so the loop costs time
				// quadratic in the selection size.
				for (int i=0;i< strokes.size();i++){

					PathTracer path = new PathTracer();
					Stroke stroke = Camera.applyMatrixToStroke(strokes.get(i), true);
					path.set(stroke.getPath());
					selections.add(path);
				}
				
			}
			
		}
		
	}

	/**
	 * Tests the outline list rather than strokes, so the result reflects the state as of the last
	 * createAllPaths or clear.
	 */
	public static synchronized boolean isEmpty() {
		synchronized (selections) {
			return selections.isEmpty();
		}
	}

	/**
	 * Returns a shallow copy, so callers can iterate it while the selection changes. The copy is
	 * made without taking the strokes lock.
	 */
	public static List<Stroke> getStrokes() {
		List<Stroke> strs = new LinkedList<Stroke>();
		for(Stroke st : strokes){
			strs.add(st);
		}
		return strs;
	}
	
	/*
	 * Returns the brush type of the first selected stroke, or 0 if none
	 */
	public static synchronized int getType() {
		synchronized (strokes) {

			for (Stroke s : strokes) {
				
				return s.brush.type;

			}

			return 0;
			
		}

		
	}
	
	/**
	 * Returns the first selected stroke, or null when nothing is selected. The option builders
	 * dereference the result, so they rely on a non-empty selection.
	 */
	public static synchronized Stroke getStroke(){
		synchronized (strokes){

			for (Stroke s : strokes) {

				return s;

			}

			return null;
		}
	}


	/**
	 * Same snapshot, undo and apply pattern as changeColor: each stroke's previous size is stored
	 * at the same index as the stroke.
	 */
	public static synchronized void changeSize(final float size) {

		synchronized (strokes) {

			final List<Stroke> s = new LinkedList<Stroke>();
			final List<Float> sizes = new LinkedList<Float>();

			for (Stroke p : strokes) {
				s.add(p);
				sizes.add(p.getSize());
			}

			ActionManager.add(new Action() {

				@Override
				public void redo() {
					for (Stroke sl : s) {
						sl.changeSize(size);
					}
					LayersManager.redraw();
				}

				@Override
				public void undo() {
					int size = s.size();
					for (int i = 0; i < size; i++) {
						s.get(i).changeSize(sizes.get(i));
					}
					LayersManager.redraw();
				}

			});

			for (Stroke p : strokes) {
				p.changeSize(size);
			}
			
		}

	}

	/**
	 * Same pattern again, with each stroke's previous Style captured for undo.
	 */
	public static synchronized void changeStyle(final Style style) {

		synchronized (strokes) {

			final List<Stroke> s = new LinkedList<Stroke>();
			final List<Style> p = new LinkedList<Style>();

			for (Stroke st : strokes) {
				s.add(st);
				p.add(st.getStyle());
			}

			ActionManager.add(new Action() {

				@Override
				public void redo() {
					for (Stroke sl : s) {
						sl.changeStyle(style);
					}
					LayersManager.redraw();
				}

				@Override
				public void undo() {
					int size = s.size();
					for (int i = 0; i < size; i++) {
						s.get(i).changeStyle(p.get(i));
					}
					LayersManager.redraw();
				}

			});

			for (Stroke p2 : strokes) {
				p2.changeStyle(style);
			}
			
		}

	}

	/**
	 * One context-menu entry. index is options.size() when the entry is added, so entries are
	 * numbered 0, 1, 2 in the order they are built.
	 */
	public static class Option {

		public String name;
		public int index;
		public Action action;
		public OnClickListener listener;

		public boolean add = false;

		public Option(String name, int index, Action action, OnClickListener listener) {
			this.name = name;
			this.index = index;
			this.action = action;
			this.listener = listener;
		}

		/**
		 * The Action is registered and then run through redo, so an Action's redo also performs
		 * the first application. The listener runs after it and receives a null View, so listeners
		 * must not use their argument.
		 */
		public void click() {
			if (action != null) {
				ActionManager.add(action);
				action.redo();
			}
			if (listener != null) {
				listener.onClick(null);
			}
		}

	}

	/**
	 * Chooses menu entries from the mix of brush types in the selection. Selection options always
	 * come first. An empty selection with a non-empty clipboard yields only Paste, and both empty
	 * yields an empty list. Options capture layer indices and copies when they are built, so the
	 * menu must be rebuilt after the layer changes.
	 */
	public static List<Option> getOptions(OnClickListener transform,
			OnClickListener duplicate, 
			OnClickListener editPath, 
			OnClickListener simplify) {

		List<Option> options = new LinkedList<Option>();

		if (!strokes.isEmpty()) {

			int images = 0;
			int text = 0;
			int stamps = 0;
			int brushes = 0;

			// Type 10 counts as images, 11 as text and 6 as stamps; every other type counts as
			// brushes.
			for (Stroke stroke : strokes) {
				int type = stroke.brush.type;
				if (type == 10) {
					images++;
				} else if (type == 11) {
					text++;
				} else if (type == 6) {
					stamps++;
				} else {
					brushes++;
				}
			}

			addSelectionOptions(options);

			if (images == 1 && text == 0 && stamps == 0 && brushes == 0) {

				addChangeImageOption(options, null);
				addSingleOptions(options, transform, duplicate, null);

			} else if (images == 0 && text == 1 && stamps == 0 && brushes == 0) {
				addEditTextOption(options, null);
				addSingleOptions(options, transform, duplicate, null);
			} else if (images == 0 && text == 0 && stamps == 1 && brushes == 0) {
				addSingleOptions(options, transform, duplicate, null);
			} else if (images == 0 && text == 0 && stamps == 0 && brushes == 1) {
				addEditPathOption(options, editPath);
				addSimplifyOption(options, simplify);
				Stroke stroke = getStroke();
				if(stroke.attributes.symmetry != 0){
					addUnlinkSymmetryOption(options);
				}
				addSingleOptions(options, transform, duplicate, null);
				
			} else if (images != 0 || text != 0 || stamps != 0 || brushes != 0) {
				Debugger.print("brushes = " + brushes);
				if (images == 0 && text == 0 && stamps == 0 && brushes == 2) {
					addBooleanOpsOptions(options);
				}
				
				addSingleOptions(options, transform, duplicate, null);
				
			}

		} else if(!paste.isEmpty()) {
			
			addPasteOption(options);
			
		}

		return options;
	}

	/**
	 * Builds, in order, Clear, Invert, Paste (only when the clipboard has strokes), Copy and Cut.
	 */
	static private void addSelectionOptions(List<Option> options) {
		addClearSelectionOption(options);
		addInvertSelectionOption(options);
		if(!paste.isEmpty()){
			addPasteOption(options);
		}
		addCopyOption(options);
		addCutOption(options);
	}

	static private void addClearSelectionOption(List<Option> options) {
		options.add(new Option("Clear Selection", options.size(), null, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clear();
			}
			
		}));
	}
	
	static private void addInvertSelectionOption(List<Option> options) {
		options.add(new Option("Invert Selection", options.size(), null, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				invert();
			}
			
		}));
	}

	/**
	 * Captures the layer, the first selected stroke and its symmetry strokes when the menu is
	 * built. Redo puts the symmetry strokes in place of the stroke. Inserting each one at the same
	 * index reverses their order: for example, S1, S2, S3 at index 4 end up as S3, S2, S1.
	 */
	static private void addUnlinkSymmetryOption(List<Option> options) {

		synchronized (paste) {

			final Layer layer = LayersManager.getSelected();
			final Stroke stroke = getStroke();
			final List<Stroke> strokes = stroke.getSymmetryStrokes();

			options.add(new Option("Unlink Symmetry", options.size(), 
					new Action() {

				@Override
				public void redo() {
					int i = layer.strokes.indexOf(stroke);
					if (i != -1) {
						layer.strokes.remove(stroke);
						for (Stroke s : strokes) {
							layer.strokes.add(i, s);
						}
					}
					LayersManager.redrawAndShowDialog();
				}

				// Finds the smallest index held by any symmetry stroke while removing them, then
				// reinserts the original stroke there. If none are found, the original is not
				// restored.
				@Override
				public void undo() {
					int min = -1;
					for (Stroke s : strokes) {
						int i = layer.strokes.indexOf(s);
						if (i != -1 && (i < min || min == -1))
							min = i;
						layer.strokes.remove(s);
					}
					if (min != -1)
						layer.strokes.add(min, stroke);
					LayersManager.redrawAndShowDialog();
				}
			}, null));
		}
	}
	
	/**
	 * Copies are made now, once, so the same copies are added on redo, removed on undo, and handed
	 * to the transformer.
	 */
	static private void addPasteOption(List<Option> options) {

		synchronized (paste) {

			final Layer layer = LayersManager.getSelected();
			final List<Stroke> s = new LinkedList<Stroke>();

			for (Stroke p : paste) {
				s.add(new Stroke(p.brush.copy(), p.attributes.copy()));
			}

			options.add(new Option("Paste", options.size(), 
					new Action() {

				@Override
				public void redo() {
					for(Stroke stroke : s){
						layer.strokes.add(stroke);
					}
					LayersManager.redrawAndShowDialog();
				}

				@Override
				public void undo() {
					for(Stroke stroke : s){
						layer.strokes.remove(stroke);
					}
					LayersManager.redrawAndShowDialog();
				}
			},
			new OnClickListener(){

				// Runs after the action's redo has appended the copies to the layer. It passes the
				// copies to PathTransformer, turns on stroke transforming in the main view, and
				// then empties the clipboard.
				@Override
				public void onClick(View v) {
					PathTransformer.init(s);
					DesignMainView.transformStrokes = true;
					Container.handler.sendEmptyMessage(4);
					DesignMainView.redraw();
					paste.clear();
				}
				
			}));
		}
		
	}

	/**
	 * Adds the selected stroke objects themselves, not copies, and skips any already present. The
	 * clipboard is not emptied first, so successive Copy clicks add to it.
	 */
	static private void addCopyOption(List<Option> options) {

		options.add(new Option("Copy", options.size(), null,
				new OnClickListener() {

					@Override
					public void onClick(View v) {

						for(Stroke s : strokes){
							if(!paste.contains(s)){
								paste.add(s);
							}
						}
					}
				}));
		
	}
	
	/**
	 * For each selected stroke, records its index in the selected layer when the menu is built.
	 * Every selected stroke must be in that layer, because an indexOf of -1 makes sl.get throw.
	 */
	static private void addCutOption(List<Option> options) {

		synchronized (strokes) {

			final List<Stroke> sl = LayersManager.getSelected().strokes;
			final List<Stroke> s = new LinkedList<Stroke>();
			final List<Integer> index = new LinkedList<Integer>();

			for (Stroke p : strokes) {
				int i = sl.indexOf(p);
				index.add(i);
				s.add(sl.get(i));
			}

			options.add(new Option("Cut", options.size(), 
					new Action() {

				@Override
				public void redo() {
					int size = s.size();
					for (int i = 0; i < size; i++) {
						sl.remove(s.get(i));
					}
					LayersManager.redrawAndShowDialog();
					clear();
				}

				@Override
				public void undo() {
					// Strokes go back at the indices recorded when the menu was built, in
					// ascending index order.
					reinsertInOrder(sl, s, index);
					LayersManager.redrawAndShowDialog();
				}
			},
			new OnClickListener(){

				// Option.click runs the action's redo before this listener, so the strokes are
				// already out of sl and the selection is already cleared. The lasting effect of
				// this listener is putting the strokes on the clipboard.
				@Override
				public void onClick(View v) {

					for(Stroke s : s){
						if(!paste.contains(s))paste.add(s);
					}
					
					int size = s.size();
					for (int i = 0; i < size; i++) {
						sl.remove(s.get(i));
					}
					LayersManager.redrawAndShowDialog();
					clear();
				}
				
			}));
		}
		
	}
	
	/**
	 * When no stroke is given, falls back to the first selected stroke, which throws if the
	 * selection is empty.
	 */
	static private void addExplodeSymmetryOption(List<Option> options, Stroke s) {
		

		Layer layer = LayersManager.getSelected();
		if(s == null)s = strokes.get(0);
		
		options.add(new Option("Explode Symmetry", options.size(),
				new Action() {

					@Override
					public void redo() {
					}

					@Override
					public void undo() {
					}

				}, null));

	}

	static private void addSimplifyOption(List<Option> options, OnClickListener simplify) {
		options.add(new Option("Simplify", options.size(), null, simplify));
	}

	/**
	 * Adds, in order: Delete, Transform, Duplicate, Flip Horizontal, Flip Vertical, and Save As.
	 * Save As appears only when s is null, that is, when the menu acts on the whole selection.
	 */
	static private void addSingleOptions(List<Option> options, OnClickListener transform,
			OnClickListener duplicate, Stroke s) {
		addDeleteOption(options, s);
		addTransformOption(options, transform);
		addDuplicateOption(options, duplicate, s);
		addFlipHOption(options, s);
		addFlipVOption(options, s);
		addSaveOption(options, s);
	}

	static private void addBooleanOpsOptions(List<Option> options) {

	}

	/**
	 * Uses the first two selected strokes a and b. It saves a copy of a's path and records b's
	 * index in the layer when the menu is built. Redo replaces a's path with the boolean result
	 * and removes b by that index. Undo restores the saved path and puts b back at the same index.
	 */
	static private void addUnionOption(List<Option> options) {

		List<Stroke> strs = new LinkedList<Stroke>();

		for (Stroke s : strokes) {
			strs.add(s);
		}

		if (strs.size() >= 2) {

			final Stroke a = strs.get(0);
			final Stroke b = strs.get(1);
			PathTracer p = a.attributes.path;

			final PathTracer locked = new PathTracer();
			locked.set(p);

			final Stroke bs = LayersManager.getStroke(b);
			final int index = LayersManager.getStrokeIndex(b);

			synchronized (strokes) {

				options.add(new Option("Union", options.size(), 
						new Action() {

					@Override
					public void redo() {
						PathTracer c = PathTracer.booleanOp(a.getPath(), b.getPath(), 1);
						a.attributes.path.set(c);
						LayersManager.getSelected().strokes.remove(index);
						LayersManager.redrawAndShowDialog();
					}

					@Override
					public void undo() {
						a.attributes.path.set(locked);
						LayersManager.getSelected().strokes.add(index, bs);
						LayersManager.redrawAndShowDialog();
					}
				}, null));
			}
		}

	}

	/**
	 * Same structure as Union; the only difference is the operation code passed to
	 * PathTracer.booleanOp.
	 */
	static private void addIntersectOption(List<Option> options) {

		List<Stroke> strs = new LinkedList<Stroke>();

		for (Stroke s : strokes) {
			strs.add(s);
		}

		if (strs.size() >= 2) {

			final Stroke a = strs.get(0);
			final Stroke b = strs.get(1);
			PathTracer p = a.attributes.path;

			final PathTracer locked = new PathTracer();
			locked.set(p);
			
			final Stroke bs = LayersManager.getStroke(b);
			final int index = LayersManager.getStrokeIndex(b);

			synchronized (strokes) {

				options.add(new Option("Intersect", options.size(), 
						new Action() {

					@Override
					public void redo() {
						PathTracer c = PathTracer.booleanOp(a.getPath(), b.getPath(), 0);
						a.attributes.path.set(c);
						LayersManager.getSelected().strokes.remove(index);
						LayersManager.redrawAndShowDialog();
					}

					@Override
					public void undo() {
						a.attributes.path.set(locked);
						LayersManager.getSelected().strokes.add(index, bs);
						LayersManager.redrawAndShowDialog();
					}
				}, null));
			}
		}

	}

	/**
	 * Same structure as Union, with its own operation code. The order a, b follows the selection
	 * order and matters for this operation.
	 */
	static private void addSubtractOption(List<Option> options) {

		List<Stroke> strs = new LinkedList<Stroke>();

		for (Stroke s : strokes) {
			strs.add(s);
		}

		if (strs.size() >= 2) {

			final Stroke a = strs.get(0);
			final Stroke b = strs.get(1);
			PathTracer p = a.attributes.path;

			final PathTracer locked = new PathTracer();
			locked.set(p);
			
			final Stroke bs = LayersManager.getStroke(b);
			final int index = LayersManager.getStrokeIndex(b);

			synchronized (strokes) {

				options.add(new Option("Subtract", options.size(), new Action() {

					@Override
					public void redo() {
						PathTracer c = PathTracer.booleanOp(a.getPath(), b.getPath(), 2);
						a.attributes.path.set(c);
						LayersManager.getSelected().strokes.remove(index);
						LayersManager.redrawAndShowDialog();
					}

					@Override
					public void undo() {
						a.attributes.path.set(locked);
						LayersManager.getSelected().strokes.add(index, bs);
						LayersManager.redrawAndShowDialog();
					}
				}, null));

			}
		}
	}

	/**
	 * Same structure as Union, with the fourth operation code.
	 */
	static private void addXorOption(List<Option> options) {

		List<Stroke> strs = new LinkedList<Stroke>();

		for (Stroke s : strokes) {
			strs.add(s);
		}

		if (strs.size() >= 2) {

			final Stroke a = strs.get(0);
			final Stroke b = strs.get(1);
			PathTracer p = a.attributes.path;

			final PathTracer locked = new PathTracer();
			locked.set(p);
			
			final Stroke bs = LayersManager.getStroke(b);
			final int index = LayersManager.getStrokeIndex(b);

			synchronized (strokes) {
				
				options.add(new Option("XOR", options.size(), new Action() {

					@Override
					public void redo() {
						PathTracer c = PathTracer.booleanOp(a.getPath(), b.getPath(), 3);
						a.attributes.path.set(c);
						LayersManager.getSelected().strokes.remove(index);
						LayersManager.redrawAndShowDialog();
					}

					@Override
					public void undo() {
						a.attributes.path.set(locked);
						LayersManager.getSelected().strokes.add(index, bs);
						LayersManager.redrawAndShowDialog();
					}
				}, null));
				
			}
		}
	}

	static private void addTransformOption(List<Option> options, OnClickListener transform) {
		options.add(new Option("Transform", options.size(), null, transform));
	}

	/**
	 * s is null only for the whole-selection menu, so a single-stroke menu has no Save As entry.
	 */
	static private void addSaveOption(List<Option> options, Stroke s) {
		if (s == null) {
			options.add(new Option("Save As...", options.size(), null, new OnClickListener() {

				@Override
				public void onClick(View v) {
					Container.handler.sendEmptyMessage(108);
				}

			}));
		}
	}

	/**
	 * Copies either the one given stroke or every selected stroke when the menu is built. Redo
	 * makes the copies the whole selection and appends them to the end of the layer. Undo removes
	 * them from both. The same copy objects are reused on each redo.
	 */
	static private void addDuplicateOption(List<Option> options, OnClickListener duplicate, Stroke s) {

		synchronized (strokes) {

			List<Stroke> list = new LinkedList<Stroke>();
			if (s != null) {
				list.add(new Stroke(s.brush.copy(), s.attributes.copy()));
			} else {
				for (Stroke stroke : strokes) {
					list.add(new Stroke(stroke.brush.copy(), stroke.attributes.copy()));
				}
			}
			Layer layer = LayersManager.getSelected();

			// The copies go into the layer and the selection; the listener then moves only them.
			options.add(new Option("Duplicate", options.size(), new Action() {

				@Override
				public void redo() {
					strokes.clear();
					for (Stroke stroke : list) {
						layer.strokes.add(stroke);
						strokes.add(stroke);
					}
					createAllPaths();
					LayersManager.redrawAndShowDialog();
				}

				@Override
				public void undo() {
					for (Stroke stroke : list) {
						layer.strokes.remove(stroke);
						strokes.remove(stroke);
					}
					createAllPaths();
					LayersManager.redrawAndShowDialog();
				}
			}, duplicate));
		}

	}

	/**
	 * Builds a replacement layer with the same id, opacity and visibility, in which each run of
	 * selected strokes moves just after the next unselected stroke. For example, A, B, C, D with B
	 * selected becomes A, C, B, D. Selected strokes already at the end stay there.
	 */
	static private void addMoveUpOption(List<Option> options) {

		synchronized (strokes) {

			final Layer selected = LayersManager.getSelected();
			final int selectedIndex = LayersManager.selected;

			final Layer newLayer = new Layer(selected.id);
			newLayer.opacity = selected.opacity;
			newLayer.visible = selected.visible;
			newLayer.strokes = new LinkedList<Stroke>();

			List<Stroke> moving = new LinkedList<Stroke>();
			for (Stroke stroke : selected.strokes) {
				if (strokes.contains(stroke)) {
					moving.add(stroke);
				} else {
					newLayer.strokes.add(stroke);
					if (!moving.isEmpty()) {
						for (Stroke sl2 : moving) {
							newLayer.strokes.add(sl2);
						}
						moving.clear();
					}
				}
			}
			for (Stroke sl2 : moving) {
				newLayer.strokes.add(sl2);
			}
			moving.clear();

			options.add(new Option("Move Up", options.size(), new Action() {

				// Redo and undo swap whole layer objects at the index that was selected when the
				// menu was built. The original layer's stroke list is never reordered.
				@Override
				public void redo() {
					LayersManager.layers.remove(selectedIndex);
					LayersManager.layers.add(selectedIndex, newLayer);
					LayersManager.redrawAndShowDialog();
				}

				@Override
				public void undo() {
					LayersManager.layers.remove(selectedIndex);
					LayersManager.layers.add(selectedIndex, selected);
					LayersManager.redrawAndShowDialog();
				}
			}, null));

		}

	}

	/**
	 * Each selected stroke is inserted one slot before the last stroke placed so far. For example,
	 * A, B, C, D with C selected: after A and B, C goes in at index 1, giving A, C, B, D. A
	 * selected first stroke stays first.
	 */
	static private void addMoveDownOption(List<Option> options) {

		synchronized (strokes) {

			final Layer selected = LayersManager.getSelected();
			final int selectedIndex = LayersManager.selected;

			final Layer newLayer = new Layer(selected.id);
			newLayer.opacity = selected.opacity;
			newLayer.visible = selected.visible;
			newLayer.strokes = new LinkedList<Stroke>();

			for (Stroke p : selected.strokes) {
				List<Stroke> moving = new LinkedList<Stroke>();
				// Clamped to 0 so that a selected first stroke goes into the still-empty list at
				// position 0.
				int startIndex = newLayer.strokes.size() - 1;
				if (startIndex < 0)
					startIndex = 0;

				if (strokes.contains(p)) {
					moving.add(p);
				} else {
					newLayer.strokes.add(p);
				}

				if (!moving.isEmpty()) {
					Collections.<Stroke> reverse(moving);
					for (Stroke s : moving) {
						newLayer.strokes.add(startIndex, s);
					}
				}
			}

			options.add(new Option("Move Down", options.size(), new Action() {

				@Override
				public void redo() {
					LayersManager.layers.remove(selectedIndex);
					LayersManager.layers.add(selectedIndex, newLayer);
					LayersManager.redrawAndShowDialog();
				}

				@Override
				public void undo() {
					LayersManager.layers.remove(selectedIndex);
					LayersManager.layers.add(selectedIndex, selected);
					LayersManager.redrawAndShowDialog();
				}
			}, null));

		}

	}

	/**
	 * Unselected strokes keep their order, and the selected ones follow in their original order.
	 * For example, A, B, C with A and C selected becomes B, A, C.
	 */
	static private void addMoveToTopOption(List<Option> options) {

		synchronized (strokes) {

			final Layer selected = LayersManager.getSelected();
			final int selectedIndex = LayersManager.selected;

			final Layer newLayer = new Layer(selected.id);
			newLayer.opacity = selected.opacity;
			newLayer.visible = selected.visible;
			newLayer.strokes = new LinkedList<Stroke>();

			List<Stroke> moving = new LinkedList<Stroke>();
			for (Stroke stroke : selected.strokes) {
				if (strokes.contains(stroke)) {
					moving.add(stroke);
				} else {
					newLayer.strokes.add(stroke);
				}
			}
			for (Stroke sl2 : moving) {
				newLayer.strokes.add(sl2);
			}
			moving.clear();

			options.add(new Option("Move To Top", options.size(), new Action() {

				@Override
				public void redo() {
					LayersManager.layers.remove(selectedIndex);
					LayersManager.layers.add(selectedIndex, newLayer);
					LayersManager.redrawAndShowDialog();
				}

				@Override
				public void undo() {
					LayersManager.layers.remove(selectedIndex);
					LayersManager.layers.add(selectedIndex, selected);
					LayersManager.redrawAndShowDialog();
				}
			}, null));
		}

	}

	/**
	 * The moving list is reversed and each stroke is inserted at 0, so the selected strokes lead
	 * in their original order. For example, A, B, C, D with B and D selected becomes B, D, A, C.
	 */
	static private void addMoveToBottomOption(List<Option> options) {

		synchronized (strokes) {

			final Layer selected = LayersManager.getSelected();
			final int selectedIndex = LayersManager.selected;

			final Layer newLayer = new Layer(selected.id);
			newLayer.opacity = selected.opacity;
			newLayer.visible = selected.visible;
			newLayer.strokes = new LinkedList<Stroke>();

			List<Stroke> moving = new LinkedList<Stroke>();
			for (Stroke stroke : selected.strokes) {
				if (strokes.contains(stroke)) {
					moving.add(stroke);
				} else {
					newLayer.strokes.add(stroke);
				}
			}
			Collections.<Stroke> reverse(moving);
			for (Stroke sl2 : moving) {
				newLayer.strokes.add(0, sl2);
			}
			moving.clear();

			options.add(new Option("Move To Bottom", options.size(), new Action() {

				@Override
				public void redo() {
					LayersManager.layers.remove(selectedIndex);
					LayersManager.layers.add(selectedIndex, newLayer);
					LayersManager.redrawAndShowDialog();
				}

				@Override
				public void undo() {
					LayersManager.layers.remove(selectedIndex);
					LayersManager.layers.add(selectedIndex, selected);
					LayersManager.redrawAndShowDialog();
				}
			}, null));

		}

	}

	/**
	 * Records the indices of either the given stroke or every selected stroke when the menu is
	 * built, with the same rule as Cut: each must be in the selected layer. Redo removes by
	 * object, redraws, and clears the selection.
	 */
	static private void addDeleteOption(List<Option> options, Stroke str) {

		synchronized (strokes) {

			final List<Stroke> sl = LayersManager.getSelected().strokes;
			final List<Stroke> s = new LinkedList<Stroke>();
			final List<Integer> index = new LinkedList<Integer>();

			if (str != null) {
				int i = sl.indexOf(str);
				index.add(i);
				s.add(sl.get(i));
			} else {
				for (Stroke p : strokes) {
					int i = sl.indexOf(p);
					index.add(i);
					s.add(sl.get(i));
				}
			}

			options.add(new Option("Delete", options.size(), new Action() {

				@Override
				public void redo() {
					int size = s.size();
					for (int i = 0; i < size; i++) {
						sl.remove(s.get(i));
					}
					LayersManager.redrawAndShowDialog();
					clear();
				}

				@Override
				public void undo() {
					reinsertInOrder(sl, s, index);
					LayersManager.redrawAndShowDialog();
				}
			}, null));
		}

	}

	/**
	 * Orders the records by index with an insertion sort, then inserts in ascending order. For
	 * example, with a, Y, b, c, X, d minus Y (at 1) and X (at 4), giving a, b, c, d: Y goes in at
	 * 1 first, then X at 4, restoring the list. Inserting X first would leave it at the end.
	 */
	private static void reinsertInOrder(List<Stroke> sl, List<Stroke> s, List<Integer> index) {
		// Ascending index order, so each stroke lands where it was before removal.
		List<Integer> order = new LinkedList<Integer>();
		for (int i = 0; i < s.size(); i++) {
			int k = 0;
			// The strict comparison places equal indices after earlier records, so among ties the
			// one recorded first is inserted first.
			while (k < order.size() && index.get(order.get(k)) < index.get(i))
				k++;
			order.add(k, i);
		}
		for (int i : order) {
			sl.add(index.get(i), s.get(i));
		}
	}

	/**
	 * Wraps the targets in a temporary layer so that their shared bounds are computed and all of
	 * them are transformed together. Mirroring about the centre of those bounds is its own
	 * inverse: with cx 100, x 130 maps to 70 and back to 130. Undo can therefore reuse m.
	 */
	static private void addFlipHOption(List<Option> options, Stroke str) {

		synchronized (strokes) {

			final Matrix m = new Matrix();
			List<Stroke> s = new LinkedList<Stroke>();
			final Layer l = new Layer(0);

			if (str != null) {
				s.add(str);
			} else {
				for (Stroke p : strokes) {
					s.add(p);
				}
			}

			l.strokes = s;

			RectF rect = new RectF();
			l.computeBounds(rect, false);

			// The centre is fixed when the menu is built. Flipping again after the strokes have
			// moved still mirrors about the old centre.
			final float cx = rect.centerX();
			final float cy = rect.centerY();
			m.setScale(-1, 1, cx, cy);

			options.add(new Option("Flip Horizontal", options.size(), new Action() {

				@Override
				public void redo() {
					l.transform(m, false, 1);
					createAllPaths();
					LayersManager.redrawAndShowDialog();
				}

				@Override
				public void undo() {
					l.transform(m, false, 1);
					createAllPaths();
					LayersManager.redrawAndShowDialog();
				}
			}, null));
		}

	}

	/**
	 * Same as the horizontal flip, but the scale is (1, -1), mirroring across the horizontal line
	 * through the centre of the bounds.
	 */
	static private void addFlipVOption(List<Option> options, Stroke str) {

		synchronized (strokes) {

			final Matrix m = new Matrix();
			List<Stroke> s = new LinkedList<Stroke>();
			final Layer l = new Layer(0);

			if (str != null) {
				s.add(str);
			} else {
				for (Stroke p : strokes) {
					s.add(p);
				}
			}

			l.strokes = s;

			RectF rect = new RectF();
			l.computeBounds(rect, false);

			final float cx = rect.centerX();
			final float cy = rect.centerY();
			m.setScale(1, -1, cx, cy);

			options.add(new Option("Flip Vertical", options.size(), new Action() {

				@Override
				public void redo() {
					l.transform(m, false, 1);
					createAllPaths();
					LayersManager.redrawAndShowDialog();
				}

				@Override
				public void undo() {
					l.transform(m, false, 1);
					createAllPaths();
					LayersManager.redrawAndShowDialog();
				}
			}, null));
		}

	}

	static private void addEditPathOption(List<Option> options, OnClickListener editPath) {
		options.add(new Option("Edit Path", options.size(), null, editPath));
	}

	static private void addSmoothPathOption(List<Option> options) {
		Option o = new Option("Smooth Path", options.size(), new Action() {

			@Override
			public void redo() {
			}

			@Override
			public void undo() {
			}

		}, null);
		options.add(o);
	}

	static private void addGroupOption(List<Option> options) {
		options.add(new Option("Group", options.size(), new Action() {

			@Override
			public void redo() {
			}

			@Override
			public void undo() {
			}

		}, null));
	}

	static private void addUnGroupOption(List<Option> options) {
		options.add(new Option("Ungroup", options.size(), new Action() {

			@Override
			public void redo() {

			}

			@Override
			public void undo() {
			}

		}, null));
	}

	/**
	 * The text of a text stroke is read from and written to attributes.image. The dialog uses the
	 * context stored by init. Input is trimmed, and an empty result changes nothing and adds no
	 * undo step.
	 */
	static private void addEditTextOption(List<Option> options, Stroke str) {

		Stroke s = str;
		if (str == null)
			s = getStroke();
		final Stroke st = s;
		options.add(new Option("Edit Text", options.size(), null, new OnClickListener() {

			@Override
			public void onClick(View v) {

				final String prevText = st.attributes.image;

				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				final EditText input = new EditText(context);

				input.setText(prevText);
				alert.setView(input);
				alert.setMessage("Enter Text:");

				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The edit is applied at once and the Action is then registered without
						// running redo. Undo returns to the text captured when the dialog opened.
						final String value = input.getText().toString().trim();
						if (value.compareTo("") != 0) {
							st.attributes.image = value;
							LayersManager.redrawAndShowDialog();
							ActionManager.add(new Action() {
								@Override
								public void redo() {
									st.attributes.image = value;
									LayersManager.redrawAndShowDialog();
								}

								@Override
								public void undo() {
									st.attributes.image = prevText;
									LayersManager.redrawAndShowDialog();
								}
							});
						}
					}
				});
				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				// Let the user cancel the dialog
				alert.setCancelable(true);
				// Show the dialog
				alert.show();

			}

		}));
	}

	/**
	 * Passes the target stroke to the picture flow through the static
	 * DesignMain.changePictureStroke, then sends message 60 to Container.handler.
	 */
	static private void addChangeImageOption(List<Option> options, Stroke str) {
		Stroke s = str;
		if (str == null)
			s = getStroke();
		final Stroke st = s;
		options.add(new Option("Change Image", options.size(), null, new OnClickListener() {

			@Override
			public void onClick(View v) {
				DesignMain.changePictureStroke = st;
				Container.handler.sendEmptyMessage(60);
			}

		}));
	}

	/*
	 * Drops selected strokes that no longer exist in any layer
	 */
	public static void refresh() {
		// Stale entries are collected first and removed after the loop, because removing from a
		// LinkedList during a for-each would throw ConcurrentModificationException.
		synchronized (strokes) {
			List<Stroke> removals = new LinkedList<Stroke>();
			for (Stroke s : strokes) {
				if (LayersManager.getStroke(s) == null) {
					removals.add(s);
				}
			}
			for (Stroke s : removals) {
				strokes.remove(s);
			}
		}
		createAllPaths();
	}

	/**
	 * True for brush types 1 and 8. For other types, true only when the first selected stroke has
	 * no points. An empty selection makes getType return 0, which leads to false.
	 */
	public static boolean isEditPath() {
		if (getType() == 1 || getType() == 8) {
			return true;
		} else {
			synchronized (strokes) {
				for (Stroke s : strokes) {
					return s.attributes.points.isEmpty();
				}

				return false;
			}
		}
	}
	
	/**
	 * Temporarily moves the selected strokes themselves so that their bounds are centred on the
	 * origin, writes them, then moves them back. For example, with left 100, width 50, top 20 and
	 * height 10, they shift by (-125, -25) and then (+125, +25).
	 */
	public synchronized static void saveAsStamp(final DesignMain main, String pathName) {
		
		Layer newLayer = new Layer(0);

		synchronized(strokes){
		
			for(Stroke s : strokes){
				newLayer.strokes.add(s);
			}
			
			RectF bounds = new RectF();
			newLayer.computeBounds(bounds, false);
			Matrix matrix = new Matrix();
			matrix.setTranslate(-(bounds.left+bounds.width()/2), -(bounds.top+bounds.height()/2));
			newLayer.transform(matrix, true, 1);
			
			FileOutputStream fo = null;
			try {
				fo = FileManager.getFileOutputStream("Stamps", pathName + (pathName.endsWith(".stamp2") ? "" : ".stamp2"));
				// Writes a four-byte int 5 before the layer data; ByteBuffer's default byte order
				// is big-endian. The extension is added only when the name lacks it.
				fo.write(ByteBuffer.allocate(4).putInt(5).array());
				newLayer.save(fo);
				fo.flush();
				fo.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				FileManager.closeQuietly(fo);
			}
			
			// Runs even when writing failed, because the IOException is caught above, so the live
			// strokes always return to where they were.
			Matrix revert = new Matrix();
			revert.setTranslate(bounds.left+bounds.width()/2, bounds.top+bounds.height()/2);
			newLayer.transform(revert, true, 1);
		
		}
	}

	/**
	 * Merges the current outline paths, which come from the camera-mapped strokes, into one new
	 * path, centres it on the origin, and saves it under Paths with a .shape extension. addPath
	 * copies the path data, so moving shape leaves the selection outlines unchanged.
	 */
	public synchronized static void saveAsShape(final DesignMain main, String pathName) {
		
		PathTracer shape = new PathTracer();
		
		synchronized(selections){
			
			for(PathTracer p : Selection.selections){
				shape.addPath(p);
			}
			
			RectF bounds = new RectF();
			shape.computeBounds(bounds, false);
			Matrix matrix = new Matrix();
			matrix.setTranslate(-(bounds.left+bounds.width()/2), -(bounds.top+bounds.height()/2));
			shape.transform(matrix);
			
			FileOutputStream fo = null;
			try {
				
				fo = FileManager.getFileOutputStream("Paths", pathName + (pathName.endsWith(".shape") ? "" : ".shape"));
				
				fo.write(ByteBuffer.allocate(4).putInt(5).array());
				shape.save(fo);
				
				fo.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				FileManager.closeQuietly(fo);
			}
			
			Matrix revert = new Matrix();
			revert.setTranslate(bounds.left+bounds.width()/2, bounds.top+bounds.height()/2);
			shape.transform(revert);
			
		}
		
	}

	/**
	 * Applies getOptions' type rules to one given stroke, with exactly one counter ending at 1.
	 * There are no selection entries and no Unlink Symmetry. Passing the stroke makes Delete,
	 * Duplicate and the flips target only that stroke, and leaves out Save As.
	 */
	public static List<Option> getStrokeOptions(OnClickListener transform,
			OnClickListener duplicate, 
			OnClickListener editPath, 
			OnClickListener simplify, 
			Stroke stroke) {

		List<Option> options = new LinkedList<Option>();

		int images = 0;
		int text = 0;
		int stamps = 0;
		int brushes = 0;

		int type = stroke.brush.type;
		if (type == 10) {
			images++;
		} else if (type == 11) {
			text++;
		} else if (type == 6) {
			stamps++;
		} else {
			brushes++;
		}

		if (images == 1 && text == 0 && stamps == 0 && brushes == 0) {

			addChangeImageOption(options, stroke);
			addSingleOptions(options, transform, duplicate, stroke);

		} else if (images == 0 && text == 1 && stamps == 0 && brushes == 0) {
			addEditTextOption(options, stroke);
			addSingleOptions(options, transform, duplicate, stroke);
		} else if (images == 0 && text == 0 && stamps == 1 && brushes == 0) {
			addSingleOptions(options, transform, duplicate, stroke);
		} else if (images == 0 && text == 0 && stamps == 0 && brushes == 1) {
			addEditPathOption(options, editPath);
			addSimplifyOption(options, simplify);
			addSingleOptions(options, transform, duplicate, stroke);
		} else if (images != 0 || text != 0 || stamps != 0 || brushes != 0) {

			Debugger.print("brushes = " + brushes);
			if (images == 0 && text == 0 && stamps == 0 && brushes == 2) {
				addBooleanOpsOptions(options);
			}

			addSingleOptions(options, transform, duplicate, stroke);

		}

		return options;

	}
	
}
