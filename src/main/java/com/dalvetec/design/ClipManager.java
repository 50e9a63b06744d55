/*
 * Keeps static lists of clip strokes, cut paths and temporary paths. drawXfer redraws each clip
 * stroke with CLEAR mode so it erases the canvas beneath it, and cutSpecial subtracts every cut
 * path from a given path using regions.
 */
package com.dalvetec.design;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Region;

import com.dalvetec.design.brushes.Brush;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ClipManager
{
	private static List<Stroke> clips = new LinkedList<Stroke>();
	private static List<PathTracer> cuts = new LinkedList<PathTracer>();
	static List<PathTracer> temps = new LinkedList<PathTracer>();
	public static int clipNum = 1;
	public static synchronized void drawXfer(Canvas canvas)
	{
		synchronized (clips)
		{
			for (Stroke stroke : clips)
			{
				Brush brush = stroke.brush;
				if (brush != null)
				{
					// CLEAR is set on the stroke's own style, so that paint keeps the mode after
					// this call.
					stroke.attributes.style.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
					brush.redraw(canvas, stroke.attributes);
				}
			}
		}
	}
	public static synchronized Path cutSpecial(Path path)
	{
		// The clip reaches 100 pixels past each side of w by h, and setPath drops any path part
		// outside it.
		Region clip = new Region(-100, -100, Camera.w + 100, Camera.h + 100);
		Region result = new Region();
		result.setPath(path, clip);
		synchronized (cuts)
		{
			for (PathTracer cut : cuts)
			{
				Region region = new Region();
				region.setPath(cut, clip);
				result.op(region, Region.Op.DIFFERENCE);
			}
		}
		// Returns the outline of what remains; a square with a cut over its right half yields its
		// left half.
		return result.getBoundaryPath();
	}
	public static void restoreAll(Canvas canvas)
	{}
	public static synchronized void cutAll(Canvas canvas)
	{}
	public static synchronized void clear()
	{
		synchronized (temps)
		{
			temps.clear();
		}
		synchronized (clips)
		{
			clips.clear();
		}
		// clipNum returns to its starting value 1.
		clipNum = 1;
	}
	public static synchronized void popClip()
	{
		synchronized (clips)
		{
			// Sorting uses Stroke's natural ordering, so the clip removed is the first in that
			// order, not necessarily the oldest.
			Collections.sort(clips);
			if (!clips.isEmpty()) clips.remove(0);
		}
	}
	public static synchronized void popCut()
	{}
	public static void clearTemps()
	{
		synchronized (temps)
		{
			temps.clear();
		}
	}
	public static void addTemp(PathTracer path)
	{
		synchronized (temps)
		{
			temps.add(path);
		}
	}
	public static void addCut(PathTracer path)
	{}
	public static void addClips(Stroke stroke)
	{
		synchronized (clips)
		{
			clips.add(stroke);
		}
	}
}
