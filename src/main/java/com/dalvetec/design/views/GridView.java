/*
 * A View that draws a grid overlay in screen coordinates, driven by static settings (type, cell
 * sizes, grid and snap flags) shared with other code. Each pass combines Camera.globalMatrix with
 * the camera's translation and zoom to find where the origin lands and how large a cell is on
 * screen. It then builds lines for the standard and isometric types or rings for the radial type.
 * When snap is on, the standard and isometric types show dots from getPoints() instead. snapToGrid
 * moves a point to the nearest of those dots, or for the radial type to the nearest ring along the
 * same direction from the centre.
 */
package com.dalvetec.design.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.dalvetec.design.Camera;
import com.dalvetec.design.GuideLines;

import custom.utils.Line;
import custom.utils.Point;
import custom.utils.UsefulMethods;

import java.util.LinkedList;
import java.util.List;

public class GridView extends View 
{
	public static final int STANDARD = 0;
	public static final int ISOMETRIC = 1;
	public static final int RADIAL = 2;
	public static int type = GridView.STANDARD;
	/**
	 * cellWidth and cellHeight size the standard grid, and cellSize sizes the isometric and radial
	 * grids; all are in canvas units before the camera mapping.
	 */
	public static float cellHeight = 50, cellWidth = 50, cellSize = 50;
	
	private int w, h;
	private Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint fill;
	public static boolean grid = false, snap = false;
	
	public GridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		stroke.setColor(Color.BLACK);
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setStrokeWidth(1);
		stroke.setAlpha(50);
		
		fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		fill.setColor(Color.BLACK);
	}
	
	/**
	 * Nothing is drawn while grid is false.
	 */
	public void draw(Canvas canvas)
	{
		w = getWidth();
		h = getHeight();
		
		if (grid)
		{
			Path path = new Path();
			
			if (type==STANDARD&&!snap)
			{
				Point a = new Point(0,0);
				Matrix m = new Matrix();
				// The mapping is globalMatrix, then the camera translation, then zoom about (px,
				// py); the origin mapped through it anchors the grid.
				m.set(Camera.globalMatrix);
				Matrix n = new Matrix();
				n.setTranslate(Camera.tx, Camera.ty);
				n.postScale(Camera.zoom, Camera.zoom, Camera.px, Camera.py);
				m.postConcat(n);
				a.transform(m);
				// mapRadius gives a cell's on-screen length; with an identity global matrix and
				// zoom 2, cellWidth 50 becomes 100.
				float fx = m.mapRadius(cellWidth);
				float fy = m.mapRadius(cellHeight);
				// Lines are skipped when a cell is 10 px or smaller on screen.
				if (fx > 10f && fy > 10f)
				{
					// With a screen width of 1080 and fx = 100, this gives 10, plus 2, so 13 lines
					// are drawn.
					int xTimes = (int) (Camera.screen_w/fx);
					int yTimes = (int) (Camera.screen_h/fy);
					xTimes += 2;
					yTimes += 2;
					
					// The remainder keeps the sign of a.x, so startX lies between -fx and fx; the
					// two extra lines still reach the far edge when it is negative.
					int startX = (int) (a.x % fx);
					int startY = (int) (a.y % fy);
					if (xTimes < Camera.screen_w && yTimes < Camera.screen_h)
					{
						for (int i = 0; i <= xTimes; i++)
						{
							path.moveTo(startX+(i*fx), 0);
							path.lineTo(startX+(i*fx), Camera.screen_h);
						}
						
						for (int i = 0; i <= yTimes; i++)
						{
							path.moveTo(0,startY+(i*fy));
							path.lineTo(Camera.screen_w, startY+(i*fy));
						}
					}
				}
			}
			else if (type==ISOMETRIC&&!snap)
			{
				Point a = new Point(0,0);
				Matrix m = new Matrix();
				m.set(Camera.globalMatrix);
				Matrix n = new Matrix();
				n.setTranslate(Camera.tx, Camera.ty);
				n.postScale(Camera.zoom, Camera.zoom, Camera.px, Camera.py);
				m.postConcat(n);
				a.transform(m);
				float fx = m.mapRadius(cellSize);
				// Row spacing is cellSize/√3; for example, 50 gives about 28.87 before mapping.
				float fy = m.mapRadius((float)(cellSize*1f/Math.sqrt(3)));
				if (fx > 10f && fy > 10f)
				{
					int xTimes = (int) (Camera.screen_w/fx);
					int yTimes = (int) (2*Camera.screen_h/fy);
					xTimes += 2;
					yTimes += 2;
					
					int startX = (int) (a.x % fx); 
					int startY = (int) (a.y % fy);
					if (xTimes < Camera.screen_w && yTimes < Camera.screen_h)
					{
						// Vertical lines are spaced half a cell apart, which is why the loop runs
						// to xTimes*2 and steps by fx/2.
						for (int i = 0; i <= xTimes*2; i++)
						{
							path.moveTo(startX+(i*fx)/2f, 0);
							path.lineTo(startX+(i*fx)/2f, Camera.screen_h);
						}
						
						// Rays at 30° and 150° from (startX, startY), twice the screen width long,
						// so each shifted copy crosses the whole screen.
						Line a1 = new Line(startX,startY,(float) (startX + Camera.screen_w*2 * Math.cos(Math.toRadians(30))),(float) (startY + Camera.screen_w*2 * Math.sin(Math.toRadians(30))));
						Line b1 = new Line(startX,startY,(float) (startX + Camera.screen_w*2 * Math.cos(Math.toRadians(30+120))),(float) (startY + Camera.screen_w*2 * Math.sin(Math.toRadians(30+120))));
						for (int i = 0; i <= yTimes; i++)
						{
							int yt = yTimes;
							int xt = xTimes;
							// The counts are forced odd; for example, 40 becomes 39. These values
							// set how far up, and for the 150° ray also how far right, the
							// diagonals start.
							if (yt % 2 == 0) yt -= 1;
							if (xt % 2 == 0) xt -= 1;
							
							Path temp = new Path();
							temp.moveTo(a1.x1, a1.y1-yt*fy/2f);
							temp.lineTo(a1.x2, a1.y2-yt*fy/2f);
							temp.moveTo(b1.x1+xt*fx, b1.y1-yt*fy/2f);
							temp.lineTo(b1.x2+xt*fx, b1.y2-yt*fy/2f);
							
							Matrix temp_matrix = new Matrix();
							// Each copy moves down by one more row spacing, so both diagonal
							// families repeat every fy.
							temp_matrix.setTranslate(0, i*fy);
							temp.transform(temp_matrix);
							path.addPath(temp);
						}
					}
				}
			}
			else if (type==RADIAL)
			{
				// The local copy shadows the static field, so the mapping below leaves the setting
				// unchanged.
				float cellSize = GridView.cellSize;
				Point a = new Point(Camera.screen_w/2,Camera.screen_h/2);
				Matrix m = new Matrix();
				m.set(Camera.globalMatrix);
				Matrix n = new Matrix();
				n.setTranslate(Camera.tx, Camera.ty);
				n.postScale(Camera.zoom, Camera.zoom, Camera.px, Camera.py);
				m.postConcat(n);
				a.transform(m);
				cellSize = m.mapRadius(cellSize);
				if (cellSize > 10f)
				{
					// The ring count covers the larger screen side plus the centre's distance from
					// the screen origin, with two extra rings.
					int times = (int) ((Math.max(Camera.screen_w,Camera.screen_h)+UsefulMethods.dist(0, 0, a.x, a.y))/cellSize);
					times += 2;
					for (int i = 0; i <= times; i++)
					{
						path.addCircle(a.x, a.y, i*cellSize, Path.Direction.CW);
					}
				}
			}
			else
			{
				// Dots come from getPoints() and are drawn with radius 2 using GuideLines.fill;
				// the path stays empty in this branch.
				List<Point> points = getPoints();
				for (Point point: points)
				{
					canvas.drawCircle(point.x, point.y, 2, GuideLines.fill);
				}
			}
			canvas.drawPath(path, stroke);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasfocus)
	{
		super.onWindowFocusChanged(hasfocus);
		w = getWidth();
		h = getHeight();
	}
	
	/**
	 * Returns lattice points in screen coordinates for the standard and isometric types. The list
	 * is empty for other types, or when a cell maps to 5 px or less. That threshold is lower than
	 * the 10 px used for lines, so snapping still works at zoom levels where no lines are drawn.
	 */
	public static List<Point> getPoints()
	{
		List<Point> points = new LinkedList<Point>();
		if (type==STANDARD)
		{
			Point a = new Point(0,0);
			Matrix m = new Matrix();
			m.set(Camera.globalMatrix);
			Matrix n = new Matrix();
			n.setTranslate(Camera.tx, Camera.ty);
			n.postScale(Camera.zoom, Camera.zoom, Camera.px, Camera.py);
			m.postConcat(n);
			a.transform(m);
			float fx = m.mapRadius(cellWidth);
			float fy = m.mapRadius(cellHeight);
			if (fx > 5f && fy > 5f)
			{
				int xTimes = (int) (Camera.screen_w/fx);
				int yTimes = (int) (Camera.screen_h/fy);
				xTimes += 2;
				yTimes += 2;
				
				int startX = (int) (a.x % fx);
				int startY = (int) (a.y % fy);
				if (xTimes < Camera.screen_w && yTimes < Camera.screen_h)
				{
					for (int y = 0; y <= yTimes; y++)
					{
						for (int x = 0; x <= xTimes; x++)
						{
							points.add(new Point(startX+(x*fx),startY+(y*fy)));
						}
					}
				}
			}
		}
		else if (type==ISOMETRIC)
		{
			Point a = new Point(0,0);
			Matrix m = new Matrix();
			m.set(Camera.globalMatrix);
			Matrix n = new Matrix();
			n.setTranslate(Camera.tx, Camera.ty);
			n.postScale(Camera.zoom, Camera.zoom, Camera.px, Camera.py);
			m.postConcat(n);
			a.transform(m);
			float fx = m.mapRadius(cellSize);
			float fy = m.mapRadius((float)(cellSize*1f/Math.sqrt(3)));
			if (fx > 5f && fy > 5f)
			{
				int xTimes = (int) (Camera.screen_w/fx);
				int yTimes = (int) (Camera.screen_h/fy);
				xTimes += 2;
				yTimes += 2;
				int startX = (int) (a.x % fx);
				int startY = (int) (a.y % fy);
				// The compound assignment truncates back to int, so startY 7 with fy 25 becomes
				// 19.
				startY += fy/2f;
				if (xTimes < Camera.screen_w && yTimes < Camera.screen_h)
				{
					for (int y = 0; y <= yTimes; y++)
					{
						for (int x = 0; x <= xTimes; x++)
						{
							points.add(new Point(startX+(x*fx),startY+(y*fy)));
						}
					}
					// second lattice offset by half a cell in both directions
					for (int y = 0; y <= yTimes; y++)
					{
						for (int x = 0; x <= xTimes; x++)
						{
							points.add(new Point(startX+(x*fx)-fx/2f,startY+(y*fy)-fy/2f));
						}
					}
				}
			}
		}
		return points;
	}
	
	/**
	 * Changes xy in place, and only when both grid and snap are true.
	 */
	public static void snapToGrid(Point xy)
	{
		if (grid&&snap)
		{
			if (type!=RADIAL)
			{
				List<Point> points = getPoints();
				// A linear scan over all points in which the first point seeds min; on equal
				// distances the earlier point is kept.
				float dist = -1;
				Point min = null;
				for (Point point: points)
				{
					float d = UsefulMethods.dist(point.x, point.y, xy.x, xy.y);
					if (min==null||d<dist)
					{
						min = point;
						dist = d;
					}
				}
				// An empty point list leaves xy unchanged.
				if (min!=null)
				{
					xy.x = min.x;
					xy.y = min.y;
				}
			}
			else
			{
				float cellSize = GridView.cellSize;
				Point a = new Point(Camera.screen_w/2,Camera.screen_h/2);
				Matrix m = new Matrix();
				m.set(Camera.globalMatrix);
				Matrix n = new Matrix();
				n.setTranslate(Camera.tx, Camera.ty);
				n.postScale(Camera.zoom, Camera.zoom, Camera.px, Camera.py);
				m.postConcat(n);
				a.transform(m);
				cellSize = m.mapRadius(cellSize);
				if (cellSize > 5f)
				{
					Line line = new Line(a.x,a.y,xy.x,xy.y);
					float d = line.getLength();
					float angle = line.getAngle();
					// Rounds to the nearest ring while keeping the direction: with d 130 and
					// cellSize 50, r is 3, so the point moves to distance 150. A point at the
					// centre stays there.
					float r = Math.round((d/cellSize));
					xy.x = (float) (a.x + r*cellSize*Math.cos(angle));
					xy.y = (float) (a.y + r*cellSize*Math.sin(angle));
				}
			}
		}
	}
}
