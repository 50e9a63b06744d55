/*
 * Saves the current painting in the background. Each start builds a main-thread Handler and runs a
 * PollTask that writes the image in the format held by the static imageType, then stops the
 * service. The task reports through handler messages: LAUNCH_SAVE_DIALOG opens a progress dialog
 * on progressContext, UPDATE moves the notification bar and the dialog, and DONE or ERROR finish
 * the notification and queue DISMISS_SAVE_DIALOG, which closes the dialog and offers to share the
 * file. The statics saveName, imageType, keepBack, size and progressContext are shared with the
 * rest of the app and are read when the task runs.
 */
package com.dalvetec.id;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.dalvetec.design.FileManager;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.views.DesignMainView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class StitchingService extends Service {
		
	/**
	 * Reapplied on every UPDATE_SAVE_DIALOG, so a change made while saving shows on the next
	 * progress update.
	 */
	protected CharSequence progressString = "Processing...";
	/**
	 * Null while no dialog is shown; DISMISS_SAVE_DIALOG resets it to null and UPDATE_SAVE_DIALOG
	 * recreates it when it is null.
	 */
	protected ProgressDialog progressBar;

	protected static String saveName = "Test";
	protected static int imageType = 0;
	protected static boolean keepBack = false;
	/**
	 * Passed as is to the whole-canvas PNG save; for a cropped PNG it is turned into a scale
	 * against the longer image side.
	 */
	protected static int size = 1000;
		
	/**
	 * Format codes compared with imageType by setName, getSuffix and PollTask.
	 */
	public static final int PNG = 0, JPEG = 1, SVG = 2, PSD = 3, PNG_LAYERS = 5;
	
	/**
	 * Message codes for the handler; UPDATE and UPDATE_SAVE_DIALOG carry a 0 to 100 progress value
	 * in arg1.
	 */
	public static final int UPDATE = 0;
	public static final int DONE = 1;
	public static final int LAUNCH_SAVE_DIALOG = 2;
	public static final int UPDATE_SAVE_DIALOG = 3;
	public static final int DISMISS_SAVE_DIALOG = 4;
	public static final int ERROR = -1;
	
	/**
	 * When null, no dialogs are shown, but the notification is still posted and updated.
	 */
	protected static Context progressContext;
	private Handler handler;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	/**
	 * The intent's contents are not read; every start rebuilds the notification builder and
	 * handler and runs a new save.
	 */
	private void handleIntent(final Intent intent) {
				
		Intent intent2 = new Intent(getBaseContext(), DesignMain.class);
		PendingIntent pIntent2 = PendingIntent.getActivity(getBaseContext(), 0, intent2, 0);
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext())
	    .setContentTitle("Infinite Design")
	    .setContentText("Saving Image...")
	    .setSmallIcon(R.drawable.is_icon_small);
	    
		final NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Built without a Looper, the Handler binds to the thread calling handleIntent, the main
		// thread for service callbacks, so dialogs and notifications are touched there while
		// PollTask posts from its background thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Intent intent = new Intent("android.intent.action.MAIN");
				intent.setClass(getApplicationContext(), DesignMain.class);
				// Opens DesignMain; it is attached only on DONE and ERROR, so tapping the finished
				// notification returns to the editor.
				PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | 16);
			    
				switch (msg.what) {
					case UPDATE: {
						// Notification failures are swallowed so the dialog update below still
						// runs.
						try {
							builder.setProgress(100, msg.arg1, false);
				        	// Displays the progress bar for the first time.
				        	mNotificationManager.notify(42, builder.build());
						} catch(Exception e){}
						
			        	// Forwards the same percentage, so the notification and the dialog show
			        	// one value, such as 40 in both.
			        	Message msg2 = handler.obtainMessage(UPDATE_SAVE_DIALOG);
						msg2.arg1 = msg.arg1;
						handler.sendMessage(msg2);
						break;
					}
					case LAUNCH_SAVE_DIALOG: {
						if(progressContext != null) {
							progressBar = new ProgressDialog(progressContext);
							progressBar.setCancelable(false);
							progressBar.setMessage(progressString);
							progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							progressBar.setProgress(0);
							progressBar.setMax(100);
							progressBar.show();
						}
						break;
					}
					case UPDATE_SAVE_DIALOG: {
						//Update progress bar
						if(progressBar != null) {
							progressBar.setMessage(progressString);
							progressBar.setProgress(msg.arg1);
						} 
						//Open the dialog in case it was closed
						else {
							if(progressContext != null) {
								progressBar = new ProgressDialog(progressContext);
								progressBar.setCancelable(false);
								progressBar.setMessage(progressString);
								progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								progressBar.setProgress(msg.arg1);
								progressBar.setMax(100);
								progressBar.show();
							}
						}
						break;
					}
					case DISMISS_SAVE_DIALOG: {
						if(progressBar != null) {
							progressBar.dismiss();
							progressBar = null;
						}
						if(progressContext != null) {
							AlertDialog.Builder alert = new AlertDialog.Builder(progressContext);
							// The same folder and name are used by the share action below, so the
							// shown path matches the shared file.
							String path = FileManager.getFilePath(imageType == SVG ? "SVG" : "Paintings", saveName);
					        alert.setMessage("Your painting has been saved to " + path + ". Would you like to share it?");
					        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					          public void onClick(DialogInterface dialog, int whichButton) {
					        	  if(imageType == SVG) {
					        		  Intent sendIntent = new Intent();
					        		  sendIntent.setAction(Intent.ACTION_SEND);
					        		  sendIntent.setType("image/svg");
					        		  Uri uri = Uri.fromFile(new File(FileManager.getFilePath("SVG", saveName)));
					        		  sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
					        		  progressContext.startActivity(Intent.createChooser(sendIntent, "Share"));
					        	  } else {
					        		  Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					        		  shareIntent.setType("image/jpeg");
					        		  Uri uri = Uri.fromFile(new File(FileManager.getFilePath("Paintings", saveName)));
					        		  shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
					        		  progressContext.startActivity(Intent.createChooser(shareIntent, "Share Image"));
					        	  }
					        	  dialog.dismiss();
					          }
					        }); 
					
					        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
					          public void onClick(DialogInterface dialog, int whichButton) {
					            dialog.dismiss();
					          }
					        });
					        alert.setCancelable(true);
					        alert.show();
						}
						// Runs even with no progressContext, so the editor view is refreshed after
						// every finished or failed save.
						DesignMainView.redraw();
						break;
					  }
					case DONE:
					{
						try {
							builder.setContentText("Saving Completed");
							// A progress of (0, 0, false) removes the bar from the notification.
							builder.setContentIntent(pIntent).setProgress(0, 0, false);
							// Removes the progress bar
							mNotificationManager.notify(42, builder.build());
						} catch(Exception e){}
						// Queued after the notification change, so the dialog closes and the share
						// prompt appears only once the final notification is posted.
						handler.sendEmptyMessage(DISMISS_SAVE_DIALOG);				        
						break;
					}
					case ERROR:
					{
						try {
							builder.setContentText("An Error Occured");
							builder.setContentIntent(pIntent).setProgress(0, 0, false);
							// Removes the progress bar
							mNotificationManager.notify(42, builder.build());
						} catch(Exception e){}
						// An error also goes through DISMISS_SAVE_DIALOG, so the user is still
						// offered the share prompt.
						handler.sendEmptyMessage(DISMISS_SAVE_DIALOG);				        
						break;
					}
				}
			}
		};
				
		new PollTask().execute();
    }
	
	/**
	 * Kept for the older start callback; it does the same work as onStartCommand.
	 */
	public void onStart(Intent intent, int startId) {
	    handleIntent(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // super.onStartCommand is not called, so onStart is not also triggered and handleIntent
	    // runs once per start; START_NOT_STICKY keeps a killed service from restarting on its own.
	    handleIntent(intent);
	    return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Appends the extension for imageType: with JPEG, "Art" becomes "Art.jpg"; PNG_LAYERS and
	 * unknown types leave the name unchanged.
	 */
	public static String setName(String name) {
    	if(imageType == PNG) 
    		name += ".png";
    	else if (imageType == JPEG) 
    		name += ".jpg";
    	else if (imageType == PSD) 
    		name += ".psd";
    	else if (imageType == PNG_LAYERS) 
    		name += "";
    	else if (imageType == SVG) 
    		name += ".svg";
    	return name;
    }
	
	/**
	 * Like setName but returns only the suffix: PNG_LAYERS gives "_0.png" where setName adds
	 * nothing, and an unknown type gives an empty string.
	 */
	public static String getSuffix() {
    	String name = "";
    	if(imageType == PNG) 
    		name = ".png";
    	else if (imageType == PNG_LAYERS) 
    		name = "_0.png";
    	else if (imageType == JPEG) 
    		name = ".jpg";
    	else if (imageType == PSD) 
    		name = ".psd";
    	else if (imageType == SVG) 
    		name = ".svg";
    	return name;
    }
	
	/**
	 * Does the save off the main thread and sends its results to the handler; the save helpers
	 * receive the handler too.
	 */
	private class PollTask extends AsyncTask<Void, Void, Void> {
	 	@Override
		protected Void doInBackground(Void... params) {
	 				 		 		
	 		// Sent before any save work, so the dialog is queued ahead of the progress messages
	 		// the save produces.
	 		handler.sendEmptyMessage(LAUNCH_SAVE_DIALOG);
	 		
	 		boolean saved = false;
	 		if (imageType == JPEG) {
				if(LayersManager.bounds == null) {// Whole canvas, no crop
					LayersManager.draw(true);
					Bitmap save = LayersManager.image;
					String finalName = saveName;
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					// Quality 100 with JPEG, written to the Paintings folder under saveName with
					// no extension added here.
					save.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
					String path = FileManager.save("Paintings", finalName, bytes.toByteArray());
					// Restores the normal canvas after draw(true) prepared the image for export.
					LayersManager.redraw();
					FileManager.updateGallery(progressContext, path);
					
				} else {// Crop
					LayersManager.saveToImageSizePreview(saveName, progressContext, handler);
				}
				saved = true;
			} else if (imageType == PNG) {
				if(LayersManager.bounds == null) {// Whole canvas, no crop
					LayersManager.saveHD(saveName, progressContext, keepBack, size, handler);
				} else {// Crop
					LayersManager.saveToImageSize(saveName, progressContext, keepBack, 
							(float)size / (float) Math.max(LayersManager.imageW, LayersManager.imageH), handler);
				}
				saved = true;
			} else if (imageType == PNG_LAYERS) {
				// layered PNG is not saved here
			} else if (imageType == SVG) {
				saved = true;
				try {
					LayersManager.saveAsSVG(progressContext, saveName, handler);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			// Any imageType not handled above also leaves saved false and leads to ERROR.
			if(saved) {
				handler.sendEmptyMessage(DONE);
			} else {
				handler.sendEmptyMessage(ERROR);
			}
			
			// stopSelf is called only after DONE or ERROR is queued; the handler sits on the main
			// looper, so those queued messages are still handled.
			stopSelf();
	        return null;
	 	}
	 	
	 	@Override
		protected void onPostExecute(Void result) {
	 		//do nothing
	 	}
	}
	
}
