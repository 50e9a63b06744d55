package com.dalvetec.design;

import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class ImageVectorizor {
	
	public ImageVectorizor() {
		
	}
	
	public void vectorizeImage(String imageUri, int colors) {
		
		try {
			
			File f = new File(imageUri);
			Uri uri = Uri.fromFile(f);
			
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			// This pass only fills outWidth and outHeight; no pixels are decoded.
			BitmapFactory.decodeFile(imageUri, opts);
						
			opts.inJustDecodeBounds = false;
			
			// downsample so the smaller side ends up at most 200 pixels
			int size = Math.min(opts.outWidth, opts.outHeight);
			// Only powers of two are tried, since the decoder rounds other values down. A 1000 px
			// short side gives 500, 250, then 125, so inSampleSize becomes 8.
			int w = 2;
			if(size>200){
				
				while(true){
					if(size/w>200){
						w*=2;
						continue;
					}
					opts.inSampleSize = w;
					break;
				}
			
			}
			
			InputStream in = ImageManager.contentResolver.openInputStream(uri);
			try {
				LayersManager.tempSmall = BitmapFactory.decodeStream(in, null, opts);
			} finally {
				FileManager.closeQuietly(in);
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
	}

}
