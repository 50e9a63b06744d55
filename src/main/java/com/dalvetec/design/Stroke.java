/*
 * Holds one drawn stroke (a Brush plus its Attributes) and moves it between the editor's formats:
 * a plain-text block, a big-endian binary record, SVG and EPS output, and per-project cache files.
 * Geometry changes go through transform or getTransformedCopy, which scale paint sizes by a zoom
 * factor measured from the matrix. Symmetry is expanded on demand: redraw, getPath and
 * getSymmetryStrokes each build one copy per matrix from Symmetry.getMatricesFromAttributes. The
 * class also builds the layer-panel thumbnail row with its option menu and the dialog that refits
 * the path from sampled points.
 */
package com.dalvetec.design;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetec.design.brushes.Brush;
import com.dalvetec.design.brushes.BrushEditor;
import com.dalvetec.design.brushes.PathEditor;
import com.dalvetec.design.brushes.PathTransformer;
import com.dalvetec.design.brushes.Simple;
import com.dalvetec.design.brushes.Symmetry;
import com.dalvetec.design.views.BrushStrokeView;
import com.dalvetec.design.views.DesignMainView;
import com.dalvetec.design.views.PathView;
import com.dalvetec.id.DesignMain;
import com.dalvetec.id.Gallery;
import com.dalvetec.id.R;

import custom.utils.Debugger;
import custom.utils.Line;
import custom.utils.Point;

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

public class Stroke implements Comparable<Stroke>{

	/**
	 * Replaced by BrushManager.getBrush whenever a stroke is loaded; most behaviour below branches
	 * on brush.type.
	 */
	public Brush brush;
	public Attributes attributes;
	/**
	 * Sort key for compareTo and written by both save formats; the binary load leaves it
	 * unchanged.
	 */
	public int id;
	
	public Stroke(Brush brush, Attributes attributes){
		this.brush = brush;
		this.attributes = attributes;
	}
	
	/**
	 * Reads the text block that write produces: a header such as "STROKE: 5 3" gives id 5 and
	 * brush type 3, then lines are consumed up to END-STROKE or end of input. Parse errors in the
	 * header are swallowed, so a bad type field leaves type 0.
	 */
	public void load(String line, BufferedReader in) throws IOException {
		String[] data = line.split("STROKE: ");
		int type = 0;
		if(data.length > 1){
			String[] values = data[1].trim().split(" ");
			if(values.length > 1){
				String idString = values[0].trim();
				String typeString = values[1].trim();
				try{
					this.id = Integer.parseInt(idString);
					type = Integer.parseInt(typeString);
					brush = BrushManager.getBrush(type);
				}catch (Exception e){};
			}
		}
		boolean looping = true;
		while(looping){
			String input = in.readLine();
			if(input == null || input.startsWith("END-STROKE")){
				break;
			}
			// If several ATTRIBUTES lines appear, the last one wins; Attributes reads its own
			// lines from the same reader.
			if(input.startsWith("ATTRIBUTES: ")){
				Attributes a = new Attributes(input, in);
				attributes = a;
			}
		}
		// The brush is fetched again after the loop and wired to the loaded attributes, so the
		// earlier lookup at the header does not decide the result.
		brush = BrushManager.getBrush(type);
		brush.attributes = attributes;
		brush.refresh();
		
		if(brush.type == 11){
			attributes.applyTextAttributes();
		}
	}
	
	public String toString(){
		return "";
	}

	/**
	 * Prefixes an "s" marker before the brush serializes the attributes.
	 */
	public void save(BufferedWriter buffer) throws IOException {
		buffer.write("s");
		brush.save(buffer, attributes);
	}

	public static Stroke createFromString(String s){
		return BrushManager.createFromString(s);
	}

	public int compareTo(Stroke other) {
		return id - other.id;
	}
	
	/**
	 * Writes SVG for every symmetry copy of this stroke, using index to name masks. Types -2 and
	 * -4 open a mask definition plus a masked group that is left open; a later -3 or -1 stroke
	 * writes the closing tag, so strokes must be exported in drawing order.
	 */
	public void toSVG(int index, BufferedWriter buffer) throws IOException{
		List<Stroke> symStrokes = this.getSymmetryStrokes();
		
		for(Stroke s : symStrokes){
			
			// Type 6 strokes hold a whole layer; each of its strokes is camera-adjusted and
			// exported recursively with the same index.
			if(s.brush.type == 6){
				Layer l = s.attributes.layer;
				List<Stroke> strokes = l.getStrokes();
				for(Stroke stroke : strokes){
					Stroke str = Camera.applyMatrixToStroke(stroke, true);
					str.toSVG(index, buffer);
				}
				continue;
			}
			
			if(s.brush.type == -2){
				buffer.write("<defs>\n");
				buffer.write("<mask id=\"mask" + index + "\">\n");
				// A white rectangle spanning almost the whole int range makes everything visible
				// by default; the path drawn next in black hides the area it covers, since SVG
				// masks use luminance.
				buffer.write("<rect x= \"-1073741823\" y=\"-1073741823\" width=\"2147483647\" height=\"2147483647\" style = \"fill: rgb(255,255,255)\"/>\n");
				buffer.write("<g style=\"");
				
					PaintTracer paint = new PaintTracer(1);
					paint.setColor(Color.BLACK);
					// Only this variant sets FILL on the mask paint; the -4 variant keeps
					// PaintTracer's default style.
					paint.setStyle(Paint.Style.FILL);
					buffer.write(" " + paint.toSVG() + "\">\n");
					
					s.attributes.path.toSVG(null, buffer);
					
				buffer.write("</g>\n");
				buffer.write("</mask>\n");
				buffer.write("</defs>\n");
				buffer.write("<g style=\"mask:url(#mask" + index + ")\">");
				continue;
			}
			if(s.brush.type == -4){
				buffer.write("<defs>\n");
				buffer.write("<mask id=\"mask" + index + "\">\n");
				
				buffer.write("<rect x= \"-1073741823\" y=\"-1073741823\" width=\"2147483647\" height=\"2147483647\" style = \"fill: rgb(255,255,255)\"/>\n");
				
				buffer.write("<g style=\"");
				
					PaintTracer paint = new PaintTracer(1);
					paint.setColor(Color.BLACK);
					buffer.write(" " + paint.toSVG() + "\">\n");
					
					s.attributes.path.toSVG(null, buffer);
					
				buffer.write("</g>\n");
				buffer.write("</mask>\n");
				buffer.write("</defs>\n");
				buffer.write("<g style=\"mask:url(#mask" + index + ")\">");
				continue;
			}
			if(brush.type == -3 || brush.type == -1){
				buffer.write("</g>\n");
				continue;
			}
			if(brush.type == 11)
				continue;
			s.attributes.style.toSVG(buffer, s.attributes.path);
		}
	}

	public void transform(Matrix m){
		this.transform(m, true);
	}
	
	/**
	 * Applies m in place. Zoom is the length scale of m, used to rescale layer paints, style and
	 * text size. Passing false for checkForSymmetry leaves the symmetry settings untransformed.
	 */
	public void transform(Matrix m, boolean checkForSymmetry){
		float zoomScale = getZoom(m);
		
		if(brush.type == 6){
			Layer l = attributes.layer;
			l.transform(m, false, zoomScale);
			if(PaintManager.scale)
				l.transformPaints(zoomScale);
		}else{
			PathTracer p = attributes.path;
			
			if(p != null){
				// For these types the raw data array holds coordinates that must move with the
				// path.
				if(brush.type == 10 
						|| brush.type == 70 
						|| brush.type == 71
						|| brush.type == 11)
					m.mapPoints(attributes.data);
				
				p.transform(m);
			}

			if(PaintManager.scale)
				attributes.style.transform(zoomScale);
			// Text size is scaled even when PaintManager.scale is off.
			attributes.textSize *= zoomScale;

		}
		attributes.transform(m);
		
		if(checkForSymmetry)
			attributes.transformSymmetry(m);
	}
	
	/**
	 * For non-layer strokes, returns the union of the path copied once per symmetry matrix;
	 * attributes.path itself is not modified.
	 */
	public PathTracer getPath(){
		PathTracer temp = null;
		if(brush.type == 6){
			temp = attributes.layer.getPath(attributes.layer);
		}else{
			temp = new PathTracer();
			List<Matrix> matrices = Symmetry.getMatricesFromAttributes((attributes));
			for(Matrix m : matrices){
				PathTracer t = new PathTracer();
				t.set(attributes.path);
				t.transform(m);
				temp.addPath(t);
			}
		}
		return temp;
	}
	
	public void changeColor(int color, int alpha){
		attributes.style.setColor(color);
		attributes.style.setAlpha(alpha);
	}
	
	public void changeSize(float size){
		attributes.style.setSize(size);
	}

	/**
	 * Gives the stroke its own Style instance instead of keeping a reference to the argument.
	 */
	public void changeStyle(Style style){
		attributes.style = new Style();
		attributes.style.set(style);
	}
	
	public Integer getColor(){
		return attributes.style.getColor();
	}
	
	public Integer getAlpha(){
		return attributes.style.getAlpha();
	}
	
	public Float getSize(){
		return attributes.style.getSize();
	}
	
	public Style getStyle(){
		return attributes.style;
	}

	/**
	 * Binary record: id and brush type as 4-byte big-endian ints (the ByteBuffer default), then
	 * the attributes; load reads the same order.
	 */
	public void save(FileOutputStream fo) throws IOException {
		fo.write(ByteBuffer.allocate(4).putInt(id).array());		
		fo.write(ByteBuffer.allocate(4).putInt(brush.type).array());
		attributes.save(fo, brush);
	}
	
	/**
	 * Reads one binary record, using temp as scratch, which must have at least 4 bytes of capacity
	 * and position 0 on entry; the rewinds keep it at position 0 for Attributes.load. At end of
	 * input it returns with a default Simple brush and empty attributes.
	 */
	public void load(InputStream buf, ByteBuffer temp) throws IOException{
		brush = new Simple(new Style(), false);
		attributes = new Attributes();

		int read = buf.read();
		temp.put((byte) read);
		if(read != -1){
			// Only the first byte is checked against -1; the next three are read without that
			// check.
			for(int i = 1; i < 4; i++){
				temp.put((byte) buf.read());
			}
			temp.rewind();
			// stored id is skipped
			temp.getInt();
			temp.rewind();
		} else return;

		read = buf.read();
		temp.put((byte) read);
		if(read != -1){
			for(int i = 1; i < 4; i++){
				temp.put((byte) buf.read());
			}
			temp.rewind();
			int brushType = temp.getInt();
			temp.rewind();
			
			attributes.load(buf, temp);
			
			brush = BrushManager.getBrush(brushType);
			if(brush.type == 11){
				attributes.applyTextAttributes();
			}
		} else return;
	}

	/**
	 * Layer strokes recurse into their layer; types -2, -3 and -4 are skipped and contribute no
	 * colours.
	 */
	public void populateSwatch(Swatch swatch) {
		if(brush.type == 6)
			attributes.layer.populateSwatch(swatch);
		else if(brush.type != -2 && brush.type != -3 && brush.type != -4){
			Style style = attributes.style;
			style.populateSwatch(swatch);
		}
	}
	
	public void replaceAllColors(int color, int newColor){
		if(brush.type == 6)
			attributes.layer.replaceAllColors(color, newColor);
		else if(brush.type != -2 && brush.type != -3 && brush.type != -4){
			Style style = attributes.style;
			style.replaceAllColors(color, newColor);
		}
	}
	
	/**
	 * Builds a transformed copy and leaves the source stroke untouched. Unlike transform, it only
	 * maps data for types 10 and 11, scales text size only for type 11, skips attributes.transform
	 * and symmetry, and uses a zoom of 1 when showAppliedBrushSize is false.
	 */
	public static Stroke getTransformedCopy(Stroke stroke, Matrix m, boolean showAppliedBrushSize){
		Stroke temp = new Stroke(stroke.brush.copy(), stroke.attributes.copy());
		
		float zoomScale = getZoom(m);
		if(!showAppliedBrushSize)
			zoomScale = 1;

		if(temp.brush.type == 6){
			Layer l = temp.attributes.layer;
			l.transform(m, false, zoomScale);
			if(PaintManager.scale)
				l.transformPaints(zoomScale);
		}else{
			PathTracer p = temp.attributes.path;
			if(p != null){
				if(temp.brush.type == 10 
						|| temp.brush.type == 11){
					m.mapPoints(temp.attributes.data);
				}
				if(temp.brush.type == 11)
					temp.attributes.textSize *= zoomScale; 
					

				p.transform(m);
			}
			if(PaintManager.scale)
				temp.attributes.style.transform(zoomScale);
		}
		return temp;
	}

	/**
	 * Maps two points 20000 apart on the x axis and divides their new distance by 20000;
	 * translation cancels out. A matrix scaling by 2 gives 40000/20000 = 2, and a pure rotation
	 * gives 1.
	 */
	private static float getZoom(Matrix m){
		Point a = new Point(-10000, 0);
		Point b = new Point(10000, 0);
		a.transform(m);
		b.transform(m);
		Line line = new Line(a, b);
		float zoom = line.getLength()/20000;
		return zoom;
	}

	public RectF getBounds() {
		RectF bounds = new RectF();
		getPath().computeBounds(bounds, false);
		return bounds;
	}

  /**
   * After this call brush and attributes are null; redraw checks for that, but most other methods
   * would throw NullPointerException.
   */
  public void destroy(){
  	attributes.destroy();
  	brush = null;
  	attributes = null;
  }

	/**
	 * Writes path geometry first and style second.
	 */
	public void toEPS(FileWriter fw) throws IOException {
		attributes.path.toEPS(fw);
		attributes.style.toEPS(fw);
	}
	
	/**
	 * Text format read back by load(String, BufferedReader): header line, attribute lines, then
	 * END-STROKE.
	 */
	public void write(FileWriter fw) throws IOException{
		fw.write("STROKE: " + this.id + " " + brush.type);
		fw.write(System.getProperty("line.separator"));
		attributes.save(fw, brush);
		fw.write("END-STROKE");
		fw.write(System.getProperty("line.separator"));
	}
	
	/**
	 * Same binary read as load, but also writes the result to the text cache under the given
	 * layer, paint and mask numbers. Nothing is cached when input ends early.
	 */
	public void convertToNewProject(InputStream buf, ByteBuffer temp, int layer, int paint, int mask) throws IOException{
		brush = new Simple(new Style(), false);
		attributes = new Attributes();

		int read = buf.read();
		temp.put((byte) read);
		if(read != -1){
			for(int i = 1; i < 4; i++){
				temp.put((byte) buf.read());
			}
			temp.rewind();
			// stored id is skipped
			temp.getInt();
			temp.rewind();
		} else return;

		read = buf.read();
		temp.put((byte) read);
		if(read != -1){
			for(int i = 1; i < 4; i++){
				temp.put((byte) buf.read());
			}
			temp.rewind();
			int brushType = temp.getInt();
			temp.rewind();
			
			attributes.load(buf, temp);
			
			brush = BrushManager.getBrush(brushType);
			if(brush.type == 11){
				attributes.applyTextAttributes();
			}
		} else return;
		
		saveToCache(layer, paint, mask);
	}
	
	/**
	 * File name joins the three numbers, e.g. layer 2, paint 0, mask 1 gives "2_0_1.stroke" in the
	 * project's Strokes folder. FileWriter replaces any earlier content; IO errors are only
	 * logged.
	 */
	public void saveToCache(int layer, int paint, int mask){
		String dir = FileManager.DESIGN_PROJECTS + File.separator + DesignMain.projectName + File.separator + "Strokes";
		FileManager.fileExists(dir, "");
		String filePath = FileManager.getFilePath(dir, layer + "_" + paint + "_" + mask + ".stroke");

		File file = new File(filePath);

		if(!file.exists()) {
      try {
				file.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
    }
		
		try {
			FileWriter fw = new FileWriter(file);
			
			try {
				write(fw);
			} finally {
			
				fw.close();
			}
    } catch (IOException ex) {
			Debugger.print("IO EXCEPTION " + ex);
    }
	}
	
	/**
	 * Opens the file saveToCache writes; a missing file throws from the FileInputStream
	 * constructor. The first line is passed to load as the header.
	 */
	public void loadFromCache(int layer, int paint, int mask) throws IOException{
		String dir = FileManager.DESIGN_PROJECTS + File.separator + DesignMain.projectName + File.separator + "Strokes";
		String filePath = FileManager.getFilePath(dir, layer + "_" + paint + "_" + mask + ".stroke");

		InputStream buf = new FileInputStream(filePath);
		BufferedReader in = new BufferedReader(new InputStreamReader(buf));

		try {
			String line = in.readLine();
			load(line, in);
		
		} finally {
			in.close();
		}
	}

	public void setSymmetry() {
		attributes.setSymmetry();
	}

	/**
	 * Draws once per symmetry matrix. Each copy goes to object space via the camera's reverse
	 * matrix, gets the symmetry matrix, then returns through Camera.globalMatrix; the symmetry
	 * matrices therefore apply in object space, and the order matters.
	 */
	public void redraw(Canvas canvas) {
		if(brush == null || attributes == null)
			return;
		List<Matrix> matrices = Symmetry.getMatricesFromAttributes(attributes);
		Debugger.print("symm = " + attributes.symmetry);
		Debugger.print("matrices = " + matrices.size());
		for(Matrix m : matrices){
			//create temp copy
			Stroke temp = new Stroke(brush.copy(), attributes.copy());
			//get stroke in object-space coordinates
			temp.transform(Camera.getReverseMatrix());
			//transform stroke
			temp.transform(m);
			//transform it back to the global coordinates
			temp.transform(Camera.globalMatrix);
			// The stroke's own brush draws with the transformed copy's attributes, so the stored
			// stroke is never changed by drawing.
			brush.redraw(canvas, temp.attributes);
		}
	}
	
	/**
	 * Builds one thumbnail row for the strokes panel. Tapping the image moves the camera to the
	 * stroke; the menu button opens the option list for this stroke.
	 */
	public View getView(final DesignMain main, final LayoutInflater inflater, final int widthPx){
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.stroke_thumb, null);
		final Stroke stroke = this, prevStroke = this;
		
		if(Selection.strokes.contains(stroke)){
			View container = view.findViewById(R.id.layer_thumb_container);
			// Selected strokes get a translucent dark background (alpha 120); others get a fully
			// transparent one.
			container.setBackgroundColor(Color.argb(120, 0, 0, 0));
		}else{
			View container = view.findViewById(R.id.layer_thumb_container);
			container.setBackgroundColor(Color.argb(0, 0, 0, 0));
		}
		
		BrushStrokeView iv = (BrushStrokeView) view.findViewById(R.id.stroke_thumb_image);
		
		iv.setStroke(this);
		iv.setPadding(10, 10, 10, 10);
		iv.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Camera.navigateTo(stroke);
				DesignMainView.redraw();
			}
		});
		
		
		ImageView options = (ImageView) view.findViewById(R.id.menu_button);
		Gallery.setPressAction(options, .8f);
		options.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				View.OnClickListener transformListener = new View.OnClickListener(){
					public void onClick(View v) {
						List<Stroke> strokes = new LinkedList<Stroke>();
						strokes.add(prevStroke);
						PathTransformer.init(strokes);
						DesignMainView.transformStrokes = true;
						Container.handler.sendEmptyMessage(4);
						DesignMainView.redraw();
					}
				};
				
				// Makes every path selectable before the transformer starts on this stroke.
				final Stroke selectedeStroke = stroke;
				View.OnClickListener allPathsListener = new View.OnClickListener(){
					public void onClick(View v) {
						Selection.createAllPaths();
						List<Stroke> strokes = new LinkedList<Stroke>();
						strokes.add(selectedeStroke);
						PathTransformer.init(strokes);
						DesignMainView.transformStrokes = true;
						Container.handler.sendEmptyMessage(4);
						DesignMainView.redraw();
					}
				};
				
				final Stroke editStroke = stroke;
				final List<Selection.Option> options = Selection.getStrokeOptions(transformListener, allPathsListener,
						new View.OnClickListener(){
							public void onClick(View arg0) {
								// The current brush is remembered before being replaced by an
								// editor. Types 1 and 8 get a PathEditor; every other type gets a
								// BrushEditor.
								if(BrushManager.normalBrush(BrushManager.brush.type)){
									BrushManager.prevBrush = BrushManager.brush;
								}
								List<Stroke> strokes = new LinkedList<Stroke>();
								strokes.add(editStroke);
								if(stroke.brush.type == 1
										|| stroke.brush.type == 8)
									BrushManager.brush = new PathEditor(strokes);
								else
									BrushManager.brush = new BrushEditor(editStroke);
								Symmetry.init();
				 				Container.handler.sendEmptyMessage(4);
				 				DesignMainView.redraw();
							}
						},
						new View.OnClickListener(){
							public void onClick(View v) {
								launchSimplifyDialog(stroke, inflater, main);
							}
						},
						stroke);
				
				// The selection toggle is inserted first; its index argument is the list size
				// before the insert.
				options.add(0, new Selection.Option((Selection.strokes.contains(stroke)?"Remove from Selection":"Add to Selection"), options.size(), null, new View.OnClickListener(){
					public void onClick(View v) {
						Selection.add(stroke, false);
					}
				}));
				
				CharSequence[] items = new CharSequence[options.size()];
				for(int i = 0; i < items.length; i++)
					items[i] = options.get(i).name;
				
				if(items.length == 0){
					Toast.makeText(main, "No strokes are selected.", Toast.LENGTH_LONG).show();
				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(main);
					builder.setTitle("Edit Options");
					builder.setItems(items, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int item) {
								// Dialog rows map by position onto the options list, so items and
								// options must stay in the same order.
								options.get(item).click();
					    }
					});
					AlertDialog alert = builder.create();
					alert.setOnDismissListener(new DialogInterface.OnDismissListener(){
						public void onDismiss(DialogInterface dialog) {
							Container.handler.sendEmptyMessage(19);
						}
					});
					alert.show();
				}
			}
		});
		
		return view;
	}
	
	/**
	 * Collects source points, then refits the path with SmartPathDetector as the three seek bars
	 * change. The preview works on a copy until Apply is pressed.
	 */
	public void launchSimplifyDialog(final Stroke stroke,  LayoutInflater inflater, Context context){
		final boolean close = stroke.attributes.path.isClosed();
		List<Point> points = new LinkedList<Point>();
		
		//Create points if there are none
		if(stroke.brush.type == 4
				|| stroke.attributes.points.isEmpty()){
			// Samples the path every 2 units along its length, plus the endpoint. A length of 5
			// gives points at 0, 2, 4 and 5; an empty path gives a single point at 0.
			PathMeasure pm = new PathMeasure(stroke.attributes.path, false);
			float distance = pm.getLength();
			float[] pos = new float[2];
			float inc = 2;
			for(float d = 0; d < distance; d+= inc){
				pm.getPosTan(d, pos, null);
				points.add(new Point(pos[0], pos[1]));
			}
			pm.getPosTan(distance, pos, null);
			points.add(new Point(pos[0], pos[1]));
		}else{
			List<Point> strokePoints = stroke.attributes.points;
			for(Point p : strokePoints){
				points.add(p);
			}
		}
		
		final PathTracer path = new PathTracer();
		path.set(stroke.attributes.path);
		final List<Point> finalPoints = points;
		
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

	 	TableLayout items = (TableLayout) inflater.inflate(R.layout.simplify, null);
		alert.setView(items);
		
		final PathView pathView = (PathView) items.findViewById(R.id.path_view);
		final TextView origPointsText = (TextView) items.findViewById(R.id.original_points_text);
		final TextView simplePointsText = (TextView) items.findViewById(R.id.simplified_points_text);
		final TextView cornerSeekVal = (TextView) items.findViewById(R.id.corner_seek_value);
		final SeekBar cornerSeek = (SeekBar) items.findViewById(R.id.corner_seek);
		cornerSeek.setMax(100);
		cornerSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				// Progress 0..100 maps to angles 180..0, e.g. progress 50 gives 90. The thresholds
				// are static, so the chosen values carry over to later dialogs and other users of
				// SmartPathDetector.
				SmartPathDetector.CORNER_DETECTION = 180 - (arg0.getProgress()/100f * 180);
				cornerSeekVal.setText("" + SmartPathDetector.CORNER_DETECTION);
			}
			
			public void onStartTrackingTouch(SeekBar arg0) {}
			
			// The path is refit only when the thumb is released, not on every progress tick.
			public void onStopTrackingTouch(SeekBar arg0) {
				PathTracer temp = SmartPathDetector.getPathFromPoints(finalPoints);
				if(close)
					temp.close();
				path.set(temp);
				pathView.setPath(path);
				simplePointsText.setText("" + temp.getMoveablePoints().size());
			}
		});
		// Inverse of the mapping above: 90 degrees gives progress 50. When setProgress changes the
		// value, the listener rewrites the threshold from the integer progress, which can round
		// it.
		cornerSeek.setProgress((int)((180 - SmartPathDetector.CORNER_DETECTION) * (100/180f)));
		
		
		final TextView lineSeekVal = (TextView) items.findViewById(R.id.line_seek_value);
		final SeekBar lineSeek = (SeekBar) items.findViewById(R.id.line_seek);
		lineSeek.setMax(100);
		lineSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				// Progress 0..100 maps to an error of 0..10, e.g. progress 25 gives 2.5.
				SmartPathDetector.LINE_ERROR = (arg0.getProgress()/100f) * 10;
				lineSeekVal.setText("" + SmartPathDetector.LINE_ERROR);
			}
			
			public void onStartTrackingTouch(SeekBar arg0) {}
			
			public void onStopTrackingTouch(SeekBar arg0) {
				PathTracer temp = SmartPathDetector.getPathFromPoints(finalPoints);
				if(close)
					temp.close();
				path.set(temp);
				pathView.setPath(path);
				simplePointsText.setText("" + temp.getMoveablePoints().size());
			}
		});
		// Inverse mapping: an error of 2.5 gives progress 25; an error of 2.55 also gives 25 and
		// is then rewritten as 2.5.
		lineSeek.setProgress((int)(SmartPathDetector.LINE_ERROR * 10));

		final TextView curveSeekVal = (TextView) items.findViewById(R.id.curve_seek_value);
		final SeekBar curveSeek = (SeekBar) items.findViewById(R.id.curve_seek);
		curveSeek.setMax(100);
		curveSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				SmartPathDetector.CURVE_ERROR = (arg0.getProgress()/100f) * 10;
				curveSeekVal.setText("" + SmartPathDetector.CURVE_ERROR);
			}
			
			public void onStartTrackingTouch(SeekBar arg0) {}
			
			public void onStopTrackingTouch(SeekBar arg0) {
				PathTracer temp = SmartPathDetector.getPathFromPoints(finalPoints);
				if(close)
					temp.close();
				path.set(temp);
				pathView.setPath(path);
				simplePointsText.setText("" + temp.getMoveablePoints().size());
			}
		});
		curveSeek.setProgress((int)(SmartPathDetector.CURVE_ERROR * 10));
		
		// The point count of the original path is shown before path is overwritten with the first
		// fitted result.
		pathView.setOriginalPath(path);
		origPointsText.setText("" + (path.getMoveablePoints().size()));
		
		PathTracer temp = SmartPathDetector.getPathFromPoints(finalPoints);
		path.set(temp);
		pathView.setPath(path);
		simplePointsText.setText("" + (path.getMoveablePoints().size()));

		alert.setPositiveButton("Apply", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Snapshot of the path before the change, so undo can restore it.
				final PathTracer originalPath = new PathTracer();
				originalPath.set(stroke.attributes.path);
				
				ActionManager.add(new Action(){
					public void redo() {
						stroke.attributes.path.set(path);
						LayersManager.redrawAndShowDialog();
					}
					
					public void undo() {
						stroke.attributes.path.set(originalPath);
						LayersManager.redrawAndShowDialog();
					}
				});
				
				// The change is made here directly after the undo/redo action is recorded; redo
				// reuses the same fitted path object.
				stroke.attributes.path.set(path);
				LayersManager.redrawAndShowDialog();
				dialog.dismiss();
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		
		alert.setCancelable(true);
		alert.show();
	}
	
	/**
	 * One copy per symmetry matrix, each with symmetry set to 0 so it stands for a single shape.
	 * Unlike redraw, no camera matrices are applied.
	 */
	public List<Stroke> getSymmetryStrokes(){
		List<Stroke> strokes = new LinkedList<Stroke>();
		List<Matrix> matrices = Symmetry.getMatricesFromAttributes((attributes));
		for(Matrix matrix : matrices){
			//create temp copy and disable symmetry
			Stroke temp = new Stroke(brush.copy(), attributes.copy());
			temp.attributes.symmetry = 0;
			temp.transform(matrix);
			strokes.add(temp);
		}
		return strokes;
	}
	
}
