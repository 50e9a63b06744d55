/*
 * An Image whose bitmap is a saved painter project's preview: it lists the folder named by
 * imageLoc and returns the preview of the first ".painter" entry that loads, or null.
 */
package com.dalvetec.design.brushes;

import android.graphics.Bitmap;

import com.dalvetec.design.FileManager;
import com.dalvetec.design.views.PainterProjects;

import java.io.File;
import java.io.IOException;

public class PainterImage extends Image {

	public PainterImage(String imageLoc) {
		super(imageLoc);
		type = 71;
	}
	
	@Override
	public Bitmap loadBitmap() {
		String[] files = FileManager.getEntries(FileManager.PAINTER_PROJECTS + File.separator + imageLoc, false);
		// An IOException is printed and the next ".painter" entry is tried.
		for(String file : files) {
			if(file.endsWith(".painter")) {
				try {
					return PainterProjects.loadPreview(imageLoc, file);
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
