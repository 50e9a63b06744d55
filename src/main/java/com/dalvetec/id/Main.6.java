package com.dalvetec.id;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.drabelio.sketch.ActionManager;
import com.drabelio.sketch.BrushManager;
import com.drabelio.sketch.Camera;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.FileManager;
import com.drabelio.sketch.FloodFill;
import com.drabelio.sketch.GuideLines;
import com.drabelio.sketch.ImageManager;
import com.drabelio.sketch.LayersManager;
import com.drabelio.sketch.Selection;
import com.drabelio.sketch.brushes.PaintBucket;
import com.drabelio.sketch.brushes.Symmetry;
import com.drabelio.sketch.views.FullDialog;
import com.drabelio.sketch.views.MainView;

import custom.utils.Debugger;
import custom.utils.HttpFileUploader;
import custom.utils.HttpUtil;
import custom.utils.Point;
import custom.utils.UsefulMethods;

import google.analytics.easytracker.TrackedActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

public class Main extends TrackedActivity implements SensorEventListener {
	
	private int size;//image size when saving
	
	boolean progress = false;
		
	private ProgressDialog pd;
	
	private MainView view;
	private TextView zoom;
	
	private Handler mHandler;
			
	private void launchFreeExportDialog(final String fileType){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		TableLayout items = (TableLayout)getLayoutInflater().inflate(R.layout.export, null);
		final EditText nameEdit = (EditText)items.findViewById(R.id.edit_name);
		nameEdit.setText(getNewImageName(".png", false));
		final TableRow backRow = (TableRow)items.findViewById(R.id.back_row);
		final TableRow sizeTextRow = (TableRow)items.findViewById(R.id.size_text_row);
		final TableRow sizeSeekRow = (TableRow)items.findViewById(R.id.size_seek_row);
		final ToggleButton backToggle = (ToggleButton)items.findViewById(R.id.back_toggle);
		if(LayersManager.bounds != null){
			size = Math.max(LayersManager.imageW, LayersManager.imageH);
		}else {
			size = Math.max(Camera.image_w, Camera.image_h);
		}
		final TextView sizeSeekVal = (TextView)items.findViewById(R.id.size_seek_value);
		SeekBar sizeSeek = (SeekBar)items.findViewById(R.id.size_seek);
		sizeSeek.setMax(9990);
		sizeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				size = progress + 10;
				if(LayersManager.bounds != null){
					if(LayersManager.imageW > LayersManager.imageH){
						sizeSeekVal.setText(size + " x " + UsefulMethods.getAdjustedValue(LayersManager.imageW, size, LayersManager.imageH));
					}else {
						sizeSeekVal.setText(UsefulMethods.getAdjustedValue(LayersManager.imageH, size, LayersManager.imageW) + " x " + size);
					}
				}else {
					if(Camera.screen_w > Camera.screen_h){
						sizeSeekVal.setText(size + " x " + UsefulMethods.getAdjustedValue(Camera.screen_w, size, Camera.screen_h));
					}else {
						sizeSeekVal.setText(UsefulMethods.getAdjustedValue(Camera.screen_h, size, Camera.screen_w) + " x " + size);
					}
				}
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}});
		sizeSeek.setProgress(size - 10);
		
		final Spinner typeSpinner = (Spinner)items.findViewById(R.id.type_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.image_save_types, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(adapter);
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int frmt, long arg3) {
				// any type other than index 1 shows the full-version dialog
				if (frmt != 1) {
					FullDialog.show(Main.this);
					typeSpinner.setSelection(1);
				}
				StitchingService.imageType = 1;
				if (nameEdit.getText().toString().startsWith("Untitled")) {
					nameEdit.setText(getNewImageName(
							StitchingService.getSuffix(), false));
				}
				if (frmt == 0) {
					sizeTextRow.setVisibility(View.VISIBLE);
					sizeSeekRow.setVisibility(View.VISIBLE);
					backRow.setVisibility(View.VISIBLE);
				} else if (frmt == 3) {
					sizeTextRow.setVisibility(View.GONE);
					sizeSeekRow.setVisibility(View.GONE);
					backRow.setVisibility(View.VISIBLE);
				} else {
					sizeTextRow.setVisibility(View.GONE);
					sizeSeekRow.setVisibility(View.GONE);
					backRow.setVisibility(View.GONE);
				}
			}
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		typeSpinner.setSelection(0);
		
		alert.setView(items);
		
		alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String name = nameEdit.getText().toString();
				Container.handler = mHandler;
				StitchingService.progressContext = Main.this;
				StitchingService.saveName = StitchingService.setName(name);
				StitchingService.keepBack = backToggle.isChecked();
				StitchingService.size = size;
				
				if(StitchingService.imageType == 3){
					new CreatePSDTask().execute();
				}else {
					startService(new Intent(Main.this, StitchingService.class));
				}
				mHandler.sendEmptyMessage(100);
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
	
	private CharSequence getNewImageName(String frmt, boolean withFormat){
		int i = 0;
		//get file name
		boolean nameFound = false;
		String fName = "";
		while(!nameFound){
			String name = "Untitled" + (i == 0 ? "" : i);
			String fileName = name + frmt;
			boolean svg = (frmt.compareTo(".svg") == 0);
			if(!FileManager.fileExists(svg ? "SVG" : "Paintings", fileName)){
				fName = (withFormat ? fileName : name);
				break;
			}
			i++;
		}
		return fName;
	}
	
	protected void clear() {
		if(MainView.touch){
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
	
			alert.setMessage("Would you like to clear the canvas?");
			
			TableLayout items = (TableLayout)getLayoutInflater().inflate(R.layout.clear, null);
			
			boolean clearLayers = true;
			boolean clearSymmetry = true;
			boolean clearGuides = true;
			
			final ToggleButton layersToggle = (ToggleButton)items.findViewById(R.id.checkbox_1);
			layersToggle.setChecked(clearLayers);
			final ToggleButton symmetryToggle = (ToggleButton)items.findViewById(R.id.checkbox_3);
			symmetryToggle.setChecked(clearSymmetry);
			final ToggleButton guidesToggle = (ToggleButton)items.findViewById(R.id.checkbox_4);
			guidesToggle.setChecked(clearGuides);
			
			alert.setView(items);
			alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					
					ImageManager.imageUri = "";
					
					if(MainView.mode == -1){
						BrushManager.brush = BrushManager.prevBrush();
						Symmetry.init();
					}
					if(MainView.mode != 0)view.changeMode(0);
						
					if(guidesToggle.isChecked())
						GuideLines.clear();
					if(symmetryToggle.isChecked()){
						Symmetry.type = 0;
						Symmetry.init();
					}
					if(layersToggle.isChecked()){
						ActionManager.destroy();
						view.reset();

					}
					
					Selection.clear();
					Camera.tx = 0;
					Camera.ty = 0;
					Camera.zoom = 1;
					Camera.deg = 0;
					
					mHandler.sendEmptyMessage(2);
					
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
	}
	
	private void nullButtons(){
	}
	
	public void uploadImageToServer(final String fName) {
		final String name = fName.length() == 0 ? "-" : fName;
		Container.handler.sendEmptyMessage(8);
		Runnable runner = new Runnable() {
			public synchronized void run() {
				try {
					LayersManager.draw(true);
					Bitmap myImage = LayersManager.image;
					Bitmap.CompressFormat compressor = Bitmap.CompressFormat.JPEG;
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					myImage.compress(compressor, 100, bytes);
					String myserver = "http://www.uploads.example/uploader.php";
					HttpFileUploader htfu = new HttpFileUploader(myserver, "", "");
					htfu.doStart(new ByteArrayInputStream(bytes.toByteArray()), name);
				} catch (Exception e) {
			        Debugger.print("Error Reading" + "file", e.toString());
				}
		    	Container.handler.sendEmptyMessage(9);
			}
		};
		Thread thread = new Thread(runner);
		thread.start();
	}
		
	private class CreatePSDTask extends AsyncTask<Object,Integer,Void>{
		
		private final static int PREPARING_LAYER = 0;
		private final static int UPLOADING_LAYERS = 1;
		private final static int GENERATING_PSD = 2;
		private final static int DOWNLOADING_PSD = 3;
		
		private ProgressDialog dialog;
		Handler pHandler;
		
		String FORM_TARGET_URL = "http://www.uploads.example/painter/psd/psd_creator.php";
		String PSD_TARGET_URL = "http://www.uploads.example/painter/psd/";
		String HTTP_FIELD_BOUNDARY = "==================================";
		
		protected void onPreExecute() {
			dialog = new ProgressDialog(Main.this);
			dialog.setMessage("Preparing...");
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setIndeterminate(false);
            dialog.setProgress(0);
			dialog.setCancelable(false);
			dialog.show();
			
			pHandler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case PREPARING_LAYER:
						int progress = msg.arg1;
						dialog.setMessage("Preparing layer " + progress + "...");
						break;
					case UPLOADING_LAYERS:
						dialog.setMessage("Sending layers...");
						break;
					case GENERATING_PSD:
						dialog.setMessage("Generating PSD...");
						break;
					case DOWNLOADING_PSD:
						dialog.setMessage("Downloading PSD...");
						break;
					default:
						break;
					}
				}
			};
		}
		
		protected Void doInBackground(Object... objects) {
			List<String> files = new LinkedList<String>();
			Bitmap myImage;
			Bitmap.CompressFormat compressor;
			ByteArrayOutputStream l_bos;
			
			if(StitchingService.keepBack){
				LayersManager.drawBackgroundToTemp();
				myImage = LayersManager.temp;
				String fName = "background";
				String frmt = "";
				compressor = Bitmap.CompressFormat.PNG;
				l_bos = new ByteArrayOutputStream();
				myImage.compress(compressor, 100, l_bos);
				
				files.add(FileManager.save("Extra", fName + frmt, l_bos.toByteArray()));
			}
			
			int size = LayersManager.layers.size();
			for(int i = 0; i < size ; i++){
				// preparing the layers covers the first half of the progress bar
				publishProgress((int)((((float)(i+1) / (size + 1)) * 50)));
				
				Message msg = pHandler.obtainMessage(PREPARING_LAYER);
				msg.arg1 = i+1;
				pHandler.sendMessage(msg);
				LayersManager.drawLayerToTemp(i);
				myImage = LayersManager.temp;
				String fName = "layer" + i;
				String frmt = "";
				compressor = Bitmap.CompressFormat.PNG;
				l_bos = new ByteArrayOutputStream();
				myImage.compress(compressor, 100, l_bos);
				
				files.add(FileManager.save("Extra", fName + frmt, l_bos.toByteArray()));
			}
			publishProgress(50);
			
			try {
				int maxBufferSize = 1024*1024;
				
				URL url = new URL(FORM_TARGET_URL);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+HTTP_FIELD_BOUNDARY);
				DataOutputStream dataOS = new DataOutputStream(conn.getOutputStream());
				dataOS.writeBytes(HttpUtil.getRequestParameter(HTTP_FIELD_BOUNDARY,"submit","submit"));
				
				for(int i = 0 ; i < files.size() ; i++){
					
					pHandler.sendEmptyMessage(UPLOADING_LAYERS);
					Debugger.print(files.get(i));
					File fileToUpload = new File(files.get(i));
					
					// multipart header of the file part
					dataOS.writeBytes("--"+HTTP_FIELD_BOUNDARY+"\r\n" +
									  "Content-Disposition: form-data; name=\"upload[]\"; filename=\"" + fileToUpload.getAbsoluteFile() + "\";\r\n" +
									  "Content-Type: image/png\r\n" +
									  "\r\n");
					FileInputStream fileInputStream = new FileInputStream(fileToUpload);
					int bytesAvailable = fileInputStream.available();
					int bufferSize = Math.min(bytesAvailable, maxBufferSize);
					byte[] buffer = new byte[bufferSize];
					
					// Read file
					int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
					
					while(bytesRead > 0){
						dataOS.write(buffer, 0, bufferSize);
						bytesAvailable = fileInputStream.available();
						bufferSize = Math.min(bytesAvailable, maxBufferSize);
						bytesRead = fileInputStream.read(buffer, 0, bufferSize);
					}
					
					dataOS.writeBytes("\r\n");
				}
				
				dataOS.writeBytes("--" + HTTP_FIELD_BOUNDARY + "--\r\n");
				dataOS.writeBytes("\r\n");
				
				publishProgress(60);
				
				pHandler.sendEmptyMessage(GENERATING_PSD);
				int responseCode = conn.getResponseCode();
				if(responseCode != 200){
					Log.i("LOG",String.format("Received the response code %d from the URL %s", responseCode, url));
					return null;
				}
				publishProgress(100);
				pHandler.sendEmptyMessage(DOWNLOADING_PSD);
				InputStream is = conn.getInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] byteChunk = new byte[1024];
				int n;
				while((n = is.read(byteChunk)) != -1){
					baos.write(byteChunk, 0, n);
				}
				byte[] bytesReceived = baos.toByteArray();
				baos.close();
				is.close();
				String psdURL = new String(bytesReceived);
				conn.disconnect();
			
				Debugger.print(psdURL);
				
				psdURL = PSD_TARGET_URL + psdURL;
				
				SpannableStringBuilder html=new SpannableStringBuilder();
				
				html.append("This PSD was created in Infinite Design. Click the url to download it: ");
				
				int start=html.length();
				
				html.append(psdURL);
				
				int end=html.length();
				
				html.setSpan(new URLSpan(psdURL), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Infinite Design PSD");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, html);
				startActivity(Intent.createChooser(emailIntent, "Select application"));
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		protected void onProgressUpdate(Integer... progress){
			dialog.setProgress(progress[0]);
		}
		
		protected void onPostExecute(Void result) {
			try {
				dialog.dismiss();
			} catch (Exception e) {}
		}
	}
	
	public class FloodFillThread extends Thread {
		Bitmap mBitmap;
		Point mPoint;
		int mTargetColor;
		int mNewColor;
		ProgressDialog mProgressDialog;
		Runnable mCallback;
		int mTolerance;
		public FloodFillThread(ProgressDialog progressDialog, Runnable callback, Bitmap bitmap, Point pt, int targetColor, int newColor, int tolerance) {
			Debugger.print("!!!!!!!!!!!!  alpha = " + Color.alpha(targetColor));
			mBitmap = bitmap;
			mPoint = pt;
			mTargetColor = targetColor;
			mNewColor = newColor;
			mProgressDialog = progressDialog;
			mCallback = callback;
			mTolerance = tolerance;
		}
		public void run() {
			FloodFill filler = new FloodFill(mBitmap, mTargetColor, mNewColor);
			filler.setTolerance(mTolerance);
			filler.floodFill((int)mPoint.x, (int)mPoint.y);
			Debugger.print("DONE!!!!!!");
			boolean[] pixelsChanged = filler.getChangedPixels();
			PaintBucket.addFillPath(pixelsChanged);
			handler.sendEmptyMessage(0);
		}

        private Handler handler = new Handler() {
		    public void handleMessage(Message msg) {
		        Debugger.print("!!!!!!!!!!!! "+" bahhhh " +" !!!!!!!!!!!!!!!!!!!! ");
				mProgressDialog.dismiss();
				mCallback.run();
		    }
		};

	}
	
}
