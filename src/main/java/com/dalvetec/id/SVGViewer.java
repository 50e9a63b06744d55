/*
 * Opens an SVG given as the launching intent's data URI, parses it and shows it in the layout's
 * gesture image view. A button then hands the parsed SVG to LayersManager, sizes the canvas,
 * stores a fresh project name in the default preferences and starts DesignMain to edit it.
 */
package com.dalvetec.id;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.dalvetec.design.Camera;
import com.dalvetec.design.FileManager;
import com.dalvetec.design.LayersManager;

import custom.utils.Debugger;
import custom.utils.GestureImageView;
import custom.utils.SVG;
import custom.utils.SVGParser;

import java.io.IOException;
import java.io.InputStream;

public class SVGViewer extends Activity {
			
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.svg_viewer);
        GestureImageView imageView = (GestureImageView) findViewById(R.id.svg_image);
        
        FileManager.init(getApplicationContext());
        
        Intent intent = getIntent();
        
        Bundle b = intent.getExtras();
        
        String action = intent.getAction();
        
        String uriString = intent.getDataString();
        
        // The data string is read through ContentResolver below, so both content and file URIs can
        // be opened.
        String path = intent.getDataString();
        
        // With no data URI, only the empty layout is shown and the button gets no listener.
        if(path != null && path.length() > 0) {
        	try {
	        	Uri uri = Uri.parse(path);
	        	ContentResolver resolver = getContentResolver();
	        	InputStream stream = resolver.openInputStream(uri);
	        		        	
	        	SVG svg;
	        	// The stream is closed in finally, so it is released even when parsing throws.
	        	try {
	        		svg = SVGParser.getSVGFromInputStream(stream);
	        	} finally {
	        		stream.close();
	        	}
	        	
	        	imageView.setImageBitmap(svg.createDrawable());
	        	
	        	Button btn = (Button) findViewById(R.id.button);
	        	// The listener is set only after a successful parse, so the button does nothing if
	        	// opening or parsing failed.
	        	btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LayersManager.svg = svg;
						LayersManager.loadType = 6;
						// A null bounds means the editor treats the import as the whole canvas
						// rather than a crop.
						LayersManager.bounds = null;
						// The canvas starts at the screen's size, as Gallery sets it, also in a
						// process that Gallery has not run in.
						Camera.w = getResources().getDisplayMetrics().widthPixels;
						Camera.h = getResources().getDisplayMetrics().heightPixels;
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						// commit writes the preference synchronously, so the new name is stored
						// before DesignMain starts and reads it.
						prefs.edit().putString("PREF_PROJECT_NAME", Gallery.getNewProjectName()).commit();
						Intent intent = new Intent(SVGViewer.this, DesignMain.class);
						startActivity(intent);
					}
				});
	        	
	        	Debugger.print("Success");
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
        }
		
		
	}
			
}
