/*
 * Loads a saved design project's preview as an image brush with type 70. loadBitmap lists the
 * project folder named by imageLoc and returns the preview of the first entry ending in .design
 * that loads; an IOException is printed and the next entry tried, and null comes back if none
 * loads.
 */
package com.dalvetec.design.brushes;

import android.graphics.Bitmap;

import com.dalvetec.design.FileManager;
import com.dalvetec.design.views.DesignProjects;

import custom.utils.Debugger;

import java.io.File;
import java.io.IOException;

public class DesignImage extends Image {

	public DesignImage(String dir){
		super(dir);
		type = 70;
	}
	
	@Override
	public Bitmap loadBitmap() {
		Debugger.print("dir = " + imageLoc);
		String[] designs = FileManager.getEntries(FileManager.DESIGN_PROJECTS + File.separator + imageLoc, false);
		for(String s : designs){
			Debugger.print("s = " + s);
			if(s.endsWith(".design")){
				try {
					return DesignProjects.loadPreview(imageLoc, s);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	@Override
	public Brush copy() {
		Debugger.print("copying");
		return new DesignImage(imageLoc);
	}
	
}
