/*
 * Draws shapes with a drag gesture. The pressed point becomes an anchor, and each move rebuilds a
 * path from the anchor to the finger: a line, a rounded rectangle, or a scaled and rotated copy of
 * a template path. Static settings shared by all instances choose the shape type, whether the
 * anchor is the shape's center or top-left corner, and whether touches snap to shapes from
 * LayersManager. The constructor normalizes the template once, onDown fixes the anchor, onMove
 * writes the result into temp and path, and onUp turns temp into a Stroke before destroy clears
 * it. Two-finger input goes to Hand and cancels the stroke.
 */
package com.dalvetec.design.brushes;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalvetec.design.Attributes;
import com.dalvetec.design.BrushManager;
import com.dalvetec.design.Camera;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.PaintManager;
import com.dalvetec.design.PathManager;
import com.dalvetec.design.PathTracer;
import com.dalvetec.design.Stroke;
import com.dalvetec.design.Style;
import com.dalvetec.design.views.StrokePreview;
import com.dalvetec.id.R;

import custom.utils.Debugger;
import custom.utils.Line;
import custom.utils.Point;
import custom.utils.UsefulMethods;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class Shape extends Brush
{
	public static final String _PREF_KEY = "SHAPE";
	
	public static final int RECT = 0,
							ROUNDED_RECT = 1,
							CIRCLE = 2,
							POLYGON = 3,
							LINE = 4,
							CUSTOM = 5;
	/**
	 * Where the pressed point sits on the shape: its center or its top-left corner.
	 */
	public static final int CENTER = 0,
							TOP_LEFT = 1;
	
	/**
	 * Global settings read by every instance; the constructor reads shapeType and anchor, so
	 * changing them also changes how the next Shape normalizes its template.
	 */
	public static boolean align = true;
	public static int anchor = TOP_LEFT;
	public static int shapeType = RECT;
	public static int sides = 3;
	public static boolean prevSkew = false;
	public static boolean skewable = false;
	public static boolean snapRotate = false;

	public static int snapDist = 10;
	
	public static final String PREF_PEN_CAP = "PREF_PEN_CAP";
	public static final int DEFAULT_PEN_CAP = 1;
	
	/**
	 * Reused for each transform step in onMove and drawCursor; each use starts with reset or a set
	 * call, so no earlier state carries over.
	 */
	Matrix matrix = new Matrix();
	float pTX,pTY;
	float pAngle;
	private float prevAngle;
	int prevPath;
	float startAngle;
	/**
	 * Scale applied to the template: per axis when skewable, otherwise one value for both axes.
	 */
	float sX,sY;
	/**
	 * Width and height of the template's bounds; they divide a drag distance to turn it into a
	 * scale.
	 */
	float pW,pH;
	/**
	 * Anchor fixed in onDown after snapping; onMove moves the template onto it and rotates about
	 * it.
	 */
	float tX,tY;
	/**
	 * Latest built shape; getStroke copies it, so it must still hold the final onMove result when
	 * onUp runs.
	 */
	PathTracer temp = new PathTracer();
	Line line = new Line(0,0,0,0);
	/**
	 * Rectangle around the template, normalized like myPath, which drawCursor transforms to
	 * outline the shape.
	 */
	Path bounds = new Path();
	/**
	 * Template moved so its center (or its top-left corner for TOP_LEFT) sits at the origin;
	 * onMove copies it on every move, so transforms never pile up.
	 */
	PathTracer myPath = new PathTracer();
	float prevTX,prevTY;
	Paint cPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public Shape(PathTracer path, Style style)
	{
		this.style.set(style);
		type = 8;
		
		switch(shapeType)
		{
		// Only template-based shapes keep a template; LINE and ROUNDED_RECT are built directly
		// from the touch points in onMove.
		case RECT:case POLYGON:case CIRCLE:case CUSTOM:
			
			myPath.set(path);
			startAngle = angle;

			RectF rect = new RectF();
			myPath.computeBounds(rect, false);
			bounds.addRect(rect, Path.Direction.CCW);
			pW = rect.width();
			pH = rect.height();
			Debugger.print("pW = " + pW);
			Debugger.print("pH = " + pH);
			Debugger.print("left = " + rect.left);
			Debugger.print("top = " + rect.top);
			Debugger.print("right = " + rect.right);
			Debugger.print("bottom = " + rect.bottom);
			Debugger.print("cx = " + rect.centerX());
			Debugger.print("cy = " + rect.centerY());
			
			// Shifting by left/top plus half the size puts the bounds' center at the origin; for
			// example, bounds 20..60 by 10..30 give pW 40, pH 20 and an offset of (-40, -20).
			myPath.translate(-rect.left - pW / 2, -rect.top - pH / 2);
			bounds.offset(-rect.left - pW / 2, -rect.top - pH / 2);

			switch(anchor)
			{
			default: case CENTER:
				break;
			case TOP_LEFT:
				Matrix matrix = new Matrix();
				// centerX minus right is minus half the width, so this shifts by (+pW/2, +pH/2)
				// and leaves the top-left corner at the origin; with pW 40 and pH 20 the shift is
				// (20, 10).
				matrix.setTranslate(-(rect.centerX() - rect.right), -(rect.centerY() - rect.bottom));
				myPath.transform(matrix);
				bounds.transform(matrix);
				break;
			}

			Debugger.print("w = " + pW);
			Debugger.print("h = " + pH);
			
			break;
		}
		
		// Light gray, dashed, 2-pixel stroke that drawCursor uses for the guide outline.
		cPaint.setColor(Color.LTGRAY);
		cPaint.setDither(true);
		PathEffect mEffect = new DashPathEffect(new float[] {5, 5, 5, 5},1);
		cPaint.setPathEffect(mEffect);
		cPaint.setStyle(Paint.Style.STROKE);
		cPaint.setStrokeJoin(Paint.Join.ROUND);
		cPaint.setStrokeCap(Paint.Cap.ROUND);
		cPaint.setStrokeWidth(2);		
	}

	@Override public void onDown(float x, float y)
	{
		// Clears any shape left from the previous gesture and sets angle back to 0 before the new
		// anchor is taken.
		destroy();
		
    	if(align)
    	{
    		List<RectF> aligns = LayersManager.getAlignShapes();
    		
    		switch(anchor)
    		{
    		// With a center anchor, the touch jumps to the nearest shape center if one lies within
    		// 20 pixels.
    		case CENTER:
    			List<Point> points = new LinkedList<Point>();
    			
    			for(RectF r : aligns)
    			{
    				points.add(new Point(r.centerX(), r.centerY()));
    			}
    			
    			Point closest = null;
    			float dist = 0;
    			
    			for(Point p : points)
    			{
    				float d = UsefulMethods.dist(x, y, p.x, p.y);
    				
    				if(closest == null || d < dist)
    				{
    					dist = d;
    					closest = p;
    				}
    			}
    			
    			if(closest != null && dist < 20)
    			{
    				x = closest.x;
    				y = closest.y;
    			}    			
    			
    			break;
    		// Other anchors snap to shape corners: the chosen corner has the smallest gap on
    		// either single axis, and each axis then snaps on its own if within 10.
    		default:
    			points = new LinkedList<Point>();
    			
    			for(RectF r : aligns)
    			{
    				points.add(new Point(r.left, r.top));
    				points.add(new Point(r.right, r.top));
    				points.add(new Point(r.right, r.bottom));
    				points.add(new Point(r.left, r.bottom));
    			}
    			
    			closest = null;
    			dist = 0;
    			
    			for(Point p : points)
    			{
    				float dx = Math.abs(x - p.x);
    				float dy = Math.abs(y - p.y);
    				
    				// A corner wins when either its horizontal or vertical gap beats the best so
    				// far, and dist keeps the smaller of its two gaps.
    				if(closest == null || dx < dist || dy < dist)
    				{
    					dist = Math.min(dx, dy);
    					closest = p;
    				}
    			}
    			
    			if(closest != null && dist < 20)
    			{
    				// Example: touch (105, 230) and corner (100, 200) give dx 5 and dy 30; dist 5
    				// passes the 20 test, so x becomes 100 and y stays 230.
    				float dx = Math.abs(x - closest.x);
    				float dy = Math.abs(y - closest.y);
    				
    				if(dx < 10)
    					x = closest.x;
    				
    				if(dy < 10)
    					y = closest.y;
    			}
    			break;
    		}
    	}
		
		// The snapped touch becomes the anchor; prevX/prevY get the same point, and the skewable
		// branch of onMove measures the drag from it.
		tX = x;
		tY = y;
		matrix.setRotate((float)Math.toDegrees(angle), tX, tY);
		prevX = x;
		prevY = y;
		
		Line line = new Line(tX,tY,x,y);
		
		pAngle = line.getAngle();
		prevAngle = angle;
		
		attributes.style.set(style);
	}

	@Override public void onMove(float x, float y)
	{
		if(align)
    	{
    		List<RectF> aligns = LayersManager.getAlignShapes();
    		
    		switch(anchor)
    		{
    		// No snapping while dragging with a center anchor; only onDown snaps the anchor.
    		case CENTER:
    			break;
    		// Same corner snapping as onDown, applied to the finger so the far side can line up
    		// with other shapes.
    		default:
    			List<Point> points = new LinkedList<Point>();
    			
    			for(RectF r : aligns)
    			{
    				points.add(new Point(r.left, r.top));
    				points.add(new Point(r.right, r.top));
    				points.add(new Point(r.right, r.bottom));
    				points.add(new Point(r.left, r.bottom));
    			}
    			
    			Point closest = null;
    			float dist = 0;
    			
    			for(Point p : points)
    			{
    				float dx = Math.abs(x - p.x);
    				float dy = Math.abs(y - p.y);
    				
    				if(closest == null || dx < dist || dy < dist)
    				{
    					dist = Math.min(dx, dy);
    					closest = p;
    				}
    			}
    			
    			if(closest != null && dist < 20)
    			{
    				float dx = Math.abs(x - closest.x);
    				float dy = Math.abs(y - closest.y);
    				
    				if(dx < 10)
    					x = closest.x;
    				
    				if(dy < 10)
    					y = closest.y;
    			}
    			break;
    		}
    	}
		
		float mx,my;
		List<Point> corners;

		switch(shapeType)
		{
		case LINE:
			
			temp = new PathTracer();
			
			Line line = new Line(tX,tY,x,y);
			float angle = line.getAngle();
			float magnitude = line.getLength();
			// angle is used with cos and sin as radians; lw times PaintManager.width is half the
			// drawn thickness, since b and c sit that far on each side of the finger.
			float lw = BrushManager.sizeMul / 2f;
			
			switch(anchor)
			{
			case CENTER:
				
				// With fill the line is a closed quad: b and c lie perpendicular to the line on
				// either side of the finger, and d and e are those points moved 2*magnitude back
				// along the angle, so the quad runs as far past the anchor as the finger is before
				// it.
				if(style.hasFill())
				{
					float ax = (float) (tX - (magnitude) * Math.cos(angle));
					float ay = (float) (tY - (magnitude) * Math.sin(angle));

					float bx = (float) (x + lw * PaintManager.width * Math.cos(angle + Math.PI/2));
					float by = (float) (y + lw * PaintManager.width * Math.sin(angle + Math.PI/2));
					float cx = (float) (x - lw * PaintManager.width * Math.cos(angle + Math.PI/2));
					float cy = (float) (y - lw * PaintManager.width * Math.sin(angle + Math.PI/2));

					float dx = (float) (bx - 2 * magnitude * Math.cos(angle));
					float dy = (float) (by - 2 * magnitude * Math.sin(angle));
					float ex = (float) (cx - 2 * magnitude * Math.cos(angle));
					float ey = (float) (cy - 2 * magnitude * Math.sin(angle));

					temp.moveTo(bx, by);
					temp.lineTo(dx, dy);
					temp.lineTo(ex, ey);
					temp.lineTo(cx, cy);
					temp.close();
					
				}
				else
				{
					// Without fill, a single segment runs from the finger to a, the anchor moved
					// magnitude back along the angle.
					float ax = (float) (tX - (magnitude) * Math.cos(angle));
					float ay = (float) (tY - (magnitude) * Math.sin(angle));

					temp.moveTo(x, y);
					temp.lineTo(ax, ay);			
				}
				break;
			case TOP_LEFT:
				// With a top-left anchor the line starts at the anchor: the filled quad steps back
				// only one magnitude, and the unfilled case is the segment from finger to anchor.
				if(style.hasFill())
				{		
					float ax = tX;
					float ay = tY;

					float bx = (float) (x + lw * PaintManager.width * Math.cos(angle + Math.PI/2));
					float by = (float) (y + lw * PaintManager.width * Math.sin(angle + Math.PI/2));
					float cx = (float) (x - lw * PaintManager.width * Math.cos(angle + Math.PI/2));
					float cy = (float) (y - lw * PaintManager.width * Math.sin(angle + Math.PI/2));

					float dx = (float) (bx - 1 * magnitude * Math.cos(angle));
					float dy = (float) (by - 1 * magnitude * Math.sin(angle));
					float ex = (float) (cx - 1 * magnitude * Math.cos(angle));
					float ey = (float) (cy - 1 * magnitude * Math.sin(angle));

					temp.moveTo(bx, by);
					temp.lineTo(dx, dy);
					temp.lineTo(ex, ey);
					temp.lineTo(cx, cy);
					temp.close();				
				}
				else
				{
					float ax = tX;
					float ay = tY;

					temp.moveTo(x, y);
					temp.lineTo(ax, ay);			
				}
				break;
			}

			// path is what draw shows while dragging, and temp keeps the same shape for getStroke.
			path.set(temp);

			break;
		case ROUNDED_RECT:
			// mx and my are the drag offsets. With a center anchor the rectangle spans anchor ±
			// offset, so a drag of (30, 20) gives a 60 by 40 rectangle; a top-left anchor puts the
			// opposite corner under the finger.
			corners = new LinkedList<Point>();
			mx = x - tX;
			my = y - tY;
			switch(anchor)
			{
			case CENTER:
				corners.add(new Point(tX - mx, tY - my));
				corners.add(new Point(tX + mx, tY - my));
				corners.add(new Point(tX + mx, tY + my));
				corners.add(new Point(tX - mx, tY + my));
				break;
			case TOP_LEFT:
				corners.add(new Point(tX, tY));
				corners.add(new Point(tX + mx, tY));
				corners.add(new Point(tX + mx, tY + my));
				corners.add(new Point(tX, tY + my));
				break;
			}
			
			temp = new PathTracer();
			// Corner radius in pixels; it does not grow with the shape.
			float r = 10;
			
			// Each pass draws a straight run from the incoming edge's midpoint to r before the
			// corner, then a quadratic curve using the corner as control point, then a line to the
			// outgoing edge's midpoint, where the next pass begins.
			for(int i = 0; i < corners.size(); i++)
			{
				Point point = corners.get(i);
				
				Point last;
				
				// last and next wrap around the four corners, so the first and last edges close
				// the loop.
				if(i == 0)
					last = corners.get(corners.size() - 1);
				else
					last = corners.get(i - 1);
				
				Point next;
				
				if(i == corners.size() - 1)
					next = corners.get(0);
				else
					next = corners.get(i + 1);
				
				Line l1 = new Line(last, point);
				Point p1 = l1.getCenter();
				
				// Only the first corner needs moveTo; later passes begin at the midpoint the
				// previous pass ended on.
				if(i == 0)
					temp.moveTo(p1.x, p1.y);
				
				// mg is how far to run from the edge midpoint before curving: a 100-pixel edge
				// gives 40, leaving 10 for the curve, and edges under 20 pixels clamp it to 0.
				float mg = l1.getLength() / 2 - r;
				
				if(mg < 0)
					mg = 0;
				
				float ang = l1.getAngle();
				
				float ax = (float) (p1.x + mg * Math.cos(ang));
				float ay = (float) (p1.y + mg * Math.sin(ang));
				temp.lineTo(ax, ay);
				
				float bx = point.x;
				float by = point.y;
				
				// l2 runs from next to point, mirroring l1, so the same step along its angle lands
				// on the outgoing edge as far from the corner as a is on the incoming one.
				Line l2 = new Line(next, point);
				Point p2 = l2.getCenter();
				
				mg = l2.getLength() / 2 - r;
				
				if(mg < 0)
					mg = 0;

				ang = l2.getAngle();
				
				float cx = (float) (p2.x + mg * Math.cos(ang));
				float cy = (float) (p2.y + mg * Math.sin(ang));
				temp.quadTo(bx, by, cx, cy);
				temp.lineTo(p2.x, p2.y);
				
			}
			
			temp.close();
			
			path.set(temp);
			
			break;
		case RECT:case CIRCLE:case POLYGON:case CUSTOM:
			if(skewable)
			{
    			// Skewable shapes stretch each axis so the bounds span the drag from the anchor:
    			// pW 50 and a 100-pixel horizontal drag give sX 2, and dragging left or up gives a
    			// negative, mirrored scale.
    			sX = (x-prevX)/pW;
    			sY = (y-prevY)/pH;
			}
			else
			{
    			// Otherwise the drag direction sets the rotation and the drag length sets the
    			// size.
    			Line line2 = new Line(tX,tY,x,y);
    			
    			magnitude = line2.getLength();
    	
    			this.angle = line2.getAngle();

    			if(snapRotate)
    			{
	    			// Snapping works in whole degrees: values above 356 or below 4 become 0, and
	    			// values within 8 of a multiple of 45 take that multiple, so 50 becomes 45
	    			// while 60 is kept.
	    			int ang = (int)Math.toDegrees(this.angle);
	    			
	    			if(ang > 356 || ang < 4)
	    			{
	    				ang = 0;
	    			}
	    			else if(Math.abs(ang - 45) <= 8)
	    			{
	    				ang = 45;
	    			}
	    			else if(Math.abs(ang - 90) <= 8)
	    			{
	    				ang = 90;
	    			}
	    			else if(Math.abs(ang - 135) <= 8)
	    			{
	    				ang = 135;
	    			}
	    			else if(Math.abs(ang - 180) <= 8)
	    			{
	    				ang = 180;
	    			}
	    			else if(Math.abs(ang - 225) <= 8)
	    			{
	    				ang = 225;
	    			}
	    			else if(Math.abs(ang - 270) <= 8)
	    			{
	    				ang = 270;
	    			}
	    			else if(Math.abs(ang - 315) <= 8)
	    			{
	    				ang = 315;
	    			}
	    			
	    			this.angle = (float) Math.toRadians(ang);
    			}
    			
    			// uniform scale based on the drag distance
    			sX = magnitude / pW;
    			// Both axes divide by pW, so the template keeps its proportions and its width
    			// matches the drag length: pW 40 and a 120-pixel drag scale it by 3.
    			sY = magnitude / pW;
			}
			
			temp.set(myPath);

			// Order matters: scaling first keeps the normalized template's anchor point at the
			// origin, the translate puts it on the anchor, and rotating about tX, tY turns the
			// shape around the pressed point.
			matrix.reset();
			matrix.setScale(sX,sY);
			temp.transform(matrix);
			
			matrix.setTranslate(tX,tY);
			temp.transform(matrix);

			matrix.setRotate((float)Math.toDegrees(this.angle),tX,tY);
			temp.transform(matrix);
			
			path.set(temp);
			
			break;
		}
			
	}

	@Override public Stroke onUp()
	{
		// getStroke must run before destroy, which rewinds temp; a gesture that became two-finger
		// returns null, so nothing is committed.
		Stroke stroke = getStroke();
		if(multi)
			stroke = null;
		destroy();
		return stroke;
	}

	/**
	 * Set by onMultiDown and cleared by destroy; marks a gesture that was passed to Hand.
	 */
	private boolean multi = false;
	@Override public void onMultiDown(float x1,float y1,float x2,float y2)
	{
		destroy();
		multi = true;
		Hand.onMultiDown(x1, y1, x2, y2);
	}
	@Override public void onMultiMove(float x1,float y1,float x2,float y2)
	{
		Hand.onMultiMove(x1, y1, x2, y2);
	}
	@Override public void onMultiUp()
	{
		Hand.onMultiUp();
	}

	@Override public void draw(Canvas canvas)
	{
		style.drawPath(canvas, path);
	}

	/**
	 * Replays a saved stroke with its own style and path rather than this brush's current ones.
	 */
	@Override public void redraw(Canvas canvas,Attributes attributes)
	{
		attributes.style.drawPath(canvas, attributes.path);
	}

	@Override public Brush copy()
	{
		// The constructor reads the static shapeType and anchor again, so the copy keeps a
		// template only for template types; the already normalized myPath lands back in the same
		// place.
		Style s = new Style();
		s.set(style);
		PathTracer pt = new PathTracer();
		pt.set(myPath);
		return new Shape(pt,s);
	}

	@Override public void destroy()
	{
		// Resets per-gesture state, including the rotation; sX, sY and tX, tY are kept, so
		// drawCursor still uses the last values.
		path.rewind();
		temp.rewind();
		matrix.reset();
		attributes.reset();
		angle = 0;
		multi = false;
	}

	@Override public Stroke getStroke()
	{
		// Pairs a fresh copy of this brush with a copy of temp run through
		// Camera.applyReverseMatrix, and with the current style scaled by 1/sizeMul.
		Attributes attributes = this.attributes.copy();
		
		PathTracer path = new PathTracer();
		path.set(temp);
		attributes.style.set(style);
		attributes.style.transform(1f / BrushManager.sizeMul);
		attributes.path = Camera.applyReverseMatrix(path);
		
		return new Stroke(copy(),attributes);
	}

	/**
	 * Outlines the template's bounds with the same scale, translate and rotate steps as onMove,
	 * drawn dashed through Camera.applyMatrix; it shares the matrix field with onMove.
	 */
	public void drawCursor(Canvas canvas, int x, int y)
	{		
		PathTracer temp = new PathTracer();
		temp.set(bounds);

		matrix.reset();
		matrix.setScale(sX, sY);

		temp.transform(matrix);
		matrix.setTranslate(tX, tY);
		temp.transform(matrix);

		matrix.setRotate((float)Math.toDegrees(angle),tX, tY);
		temp.transform(matrix);
		
		canvas.drawPath(Camera.applyMatrix(temp),cPaint);
	}

	private void loadFileNames(final View brushDialog)
    {
        Spinner paths = (Spinner) brushDialog.findViewById(R.id.spinner1);
        
        // Lists the Paths folder on external storage, creating it if missing; names are cut at
        // their first dot, so star.path shows as star after the three fixed entries.
        File pathDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Infinite Design" + File.separator + "Paths");
        if(!pathDir.isDirectory())
        	pathDir.mkdirs();
        
        final String[] pathFiles = pathDir.list();
        
        final CharSequence[] fileList = new CharSequence[pathFiles.length + 3];
        fileList[0] = "LAUNCH SHAPE CREATOR";
        fileList[1] = "CIRCLE";
        fileList[2] = "RECTANGLE";
        
        for(int i = 3; i < pathFiles.length + 3; i ++)
        {
        	fileList[i] = pathFiles[i - 3].split("[.]")[0];
        }

        final TableRow buttonRow = (TableRow) brushDialog.findViewById(R.id.button_row);
        
    	ArrayAdapter<CharSequence> pathsAdapter = new ArrayAdapter<CharSequence>(brushDialog.getContext(), android.R.layout.simple_spinner_item,fileList);
    	pathsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	paths.setAdapter(pathsAdapter);
        paths.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
			@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{	
				// Positions above 2 are files: the name plus .path goes into
				// BrushManager.shapePath, and the file loads into PathManager.path on a new thread
				// behind a progress dialog, which is also dismissed after an IOException.
				if(position > 2)
				{
					buttonRow.setVisibility(View.VISIBLE);
					
					final String s = fileList[position].toString().trim();
					
			        BrushManager.shapePath = s + ".path";
					final ProgressDialog pd = ProgressDialog.show(brushDialog.getContext(), "Loading...", "Loading Path Data", true, false);
					Runnable runner = new Runnable()
					{
						@Override public void run()
						{
							try
							{
								PathTracer.load(brushDialog.getContext(), PathManager.path, s);
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
							pd.dismiss();
						}			
					};
					Thread thread = new Thread(runner);
					thread.start();
				}
				else
				{
					// CIRCLE and RECTANGLE store their label as shapePath, while the creator entry
					// leaves it unchanged; constructAndSetPath receives the raw position 0, 1 or
					// 2.
					if(position != 0)
						BrushManager.shapePath = (String) fileList[position];
						
					PathManager.constructAndSetPath(position);
					buttonRow.setVisibility(View.GONE);
				}
			}

			@Override public void onNothingSelected(AdapterView<?> arg0)
			{}
        	
        });
        // Preselects CIRCLE.
        paths.setSelection(1);
    }

	@Override
	public String toString()
	{
		// Matches the type code 8 set in the constructor and written first by save.
		return 8 + "";
	}

	@Override
	public void createFromString(String s)
	{
		// Parses a serialized path into temp, the path that getStroke copies.
		temp = PathTracer.createPathFromString(s);
	}

	@Override
	public void save(BufferedWriter buf,Attributes attrs) throws IOException
	{
		// Record layout: type code 8, two b markers, then the path's own serialized form.
		buf.write(Integer.toString(8));
		buf.write("b");
		buf.write("b");
		attrs.path.save(buf);
	}
	
	/**
	 * Adds a Join spinner as the first row of the attributes table; its position (0 Bevel, 1
	 * Miter, 2 Round) goes into PaintManager.join, then PaintManager.create rebuilds and the
	 * preview redraws.
	 */
	@Override
	public void setupDialog(final View brushDialog,final StrokePreview strokeView)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(brushDialog.getContext());
        int count = 0;
        
        TableRow.LayoutParams r2p = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        r2p.span = 2;
    	TableLayout tb = (TableLayout) brushDialog.findViewById(R.id.brush_attributes_table);
        
    	//pen join (BEVEL,MITER,ROUND)
    	TableRow row2 = new TableRow(brushDialog.getContext());
    	TextView text2 = new TextView(brushDialog.getContext());
    	text2.setText("Join");
    	text2.setTextSize(TypedValue.COMPLEX_UNIT_PT, 6);
    	row2.addView(text2);
    	Spinner edges2 = new Spinner(brushDialog.getContext());
    	ArrayAdapter<CharSequence> edgesAdapter2 = new ArrayAdapter<CharSequence>(brushDialog.getContext(), android.R.layout.simple_spinner_item,new String[] { "Bevel", "Miter", "Round" });
    	edgesAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	edges2.setAdapter(edgesAdapter2);
    	edges2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				PaintManager.join = position;
				PaintManager.create();
				strokeView.invalidate();
			}
			@Override public void onNothingSelected(AdapterView<?> arg0)
			{}
		});
    	edges2.setSelection(PaintManager.join);
    	row2.addView(edges2);
    	tb.addView(row2, count);
        count++;	
		
	}

	@Override public void save(SharedPreferences prefs)
	{
		// PREF_KEY must be set before super.save so the base class writes under SHAPE; the cap is
		// stored per preset, for example PREF_PEN_CAP_PRESET_2 when preset is 2.
		PREF_KEY = _PREF_KEY;
		
		super.save(prefs);
		
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(PREF_PEN_CAP + "_PRESET_" + preset, PaintManager.cap);
		edit.commit();
	}

	@Override public void load(SharedPreferences prefs)
	{		
		// The key and defaults are set before super.load reads them; the cap falls back to 1 when
		// this preset has no stored value.
		PREF_KEY = _PREF_KEY;
		
		DEFAULT_SIZE = 10;
		DEFAULT_OPACITY = 255;
		super.load(prefs);
		
		PaintManager.cap = prefs.getInt(PREF_PEN_CAP + "_PRESET_" + preset, DEFAULT_PEN_CAP);
	}

}
