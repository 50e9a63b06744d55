/*
 * An Image brush whose bitmap is the preview of a painter project folder named by imageLoc.
 * loadBitmap returns the preview of the first ".painter" file in that folder that loads without an
 * IOException, or null if none loads; copy builds a new instance for the same folder.
 */
package com.drabelio.sketch.brushes;

import android.graphics.Bitmap;

import com.drabelio.sketch.FileManager;
import com.drabelio.sketch.views.PainterProjects;

import java.io.File;
import java.io.IOException;

public class PainterImage extends Image {

	public PainterImage(String path) {
		super(path);
		type = 71;
	}	
	
	@Override
	public Bitmap loadBitmap() {
		String[] list = FileManager.getFiles2(FileManager.PAINTER_PROJECTS + File.separator + this.imageLoc, false);
		for (String s : list) {
			if (s.endsWith(".painter")) {
				try {
					return PainterProjects.loadPreview(imageLoc, s);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return null;
	}

	@Override
	public Brush copy() {
		return new PainterImage(this.imageLoc);
	}

}
