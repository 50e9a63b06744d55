/*
 * Shows a prompt dialog whose positive button opens a store listing, and for every type other than
 * INSPIRE adds a negative button handled by InspireDialogChoiceListener, which reads the static
 * type and context set here. uploadImageToServer renders the current layers to a bitmap on a new
 * thread, encodes it as JPEG in memory and posts it with HttpFileUploader. Progress and outcome go
 * back only as Container.handler messages. Because type and context are shared static fields, a
 * later show call changes what the buttons of an earlier, still-open dialog do.
 */
package com.dalvetec.design.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.widget.RelativeLayout;

import com.dalvetec.design.Camera;
import com.dalvetec.design.Container;
import com.dalvetec.design.LayersManager;
import com.dalvetec.id.DesignMain;
import com.dalvetec.id.R;

import custom.utils.Debugger;
import custom.utils.HttpFileUploader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class InspireDialog {
	
	/**
	 * Written by each show call and read when the negative button is pressed.
	 */
	static int type;
	public static final int CLOSE = 0;
	public static final int SEARCH = 1;
	public static final int UPLOAD = 2;
	public static final int GALLERY = 3;
	
	/**
	 * Shares the value 0 with CLOSE, so both get only the positive button.
	 */
	public static final int INSPIRE = 0;
	
	static Context context;

	public static void show(final Activity activity, final int t) {
		type = t;
		// Kept for InspireDialogChoiceListener, which builds the gallery Intent from it.
		context = activity.getBaseContext();
		
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		
		RelativeLayout relalayout = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.inspire_dialog, null);
		
		alert.setView(relalayout);

		alert.setPositiveButton("Get It!",
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String uri = "";
				// The link depends on the DesignMain.amazon flag; either way it is opened with
				// ACTION_VIEW.
				if(DesignMain.amazon) uri = "http://www.amazon.com/gp/mas/dl/android?p=com.dalvetec.inspirestreamfree";
				else uri = "market://details?id=com.dalvetec.inspirestreamfree";
				Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				activity.startActivity(market);
				dialog.dismiss();
			}
		});
		
		alert.setCancelable(true);
		
		if(type != INSPIRE) alert.setNegativeButton("No Thanks", new InspireDialogChoiceListener(activity));

		alert.setCancelable(true);

		alert.show();

	}
	
	public static void uploadImageToServer(String item){
		// The caller has already trimmed the name; an empty one is sent as "-" instead.
		final String value = item.length()==0?"-":item;
		
		// show progress dialog
		Container.handler.sendEmptyMessage( 8 );
		
		Runnable runner = new Runnable(){
			@Override
			public synchronized void run() {
				try {
					
					Bitmap myImage;
					// With bounds set, the preview is taken first, because the next lines replace
					// LayersManager.image and mCanvas with a blank Camera.w by Camera.h bitmap;
					// otherwise the layers are drawn into image, which is uploaded directly.
					if(LayersManager.bounds!=null){
						myImage = LayersManager.getImagePreview();
						
						LayersManager.image = Bitmap.createBitmap(Camera.w, Camera.h, Bitmap.Config.ARGB_8888);
						LayersManager.mCanvas = new Canvas( LayersManager.image );
					} else{
						LayersManager.draw(true);
						myImage = LayersManager.image;
					}

				    Bitmap.CompressFormat compressor = Bitmap.CompressFormat.JPEG;
				    
			        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			        // Quality 100, with the whole encoded image held in memory before sending.
			        myImage.compress(compressor, 100, bytes);
					
					String myserver = "http://www.uploads.example/uploader.php";
					HttpFileUploader htfu = new HttpFileUploader(myserver, "", "");
					htfu.doStart(new ByteArrayInputStream(bytes.toByteArray()), value);
					// Sent only when doStart returns without throwing.
					Container.handler.sendEmptyMessage(11);
				} catch (Exception e) {
					// A failure is told (message 10); execution still reaches message 9 and the
					// progress dialog opened by message 8 closes.
					Container.handler.sendEmptyMessage(10);
					Debugger.print("Error Readingfile", e.toString());
				}
				
				// close progress dialog
				Container.handler.sendEmptyMessage( 9 );
				// Redrawn after every attempt, since the image may have been replaced above.
				LayersManager.redraw();
			}
		};
	    // The encoding and network work run off the calling thread.
	    Thread thread = new Thread(runner);
		thread.start();
	}
}
