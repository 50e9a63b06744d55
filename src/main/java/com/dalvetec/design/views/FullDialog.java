/*
 * Shows a dialog built from the full_dialog layout with two buttons. The positive button opens a
 * fixed URI through an ACTION_VIEW intent started from the activity and then closes the dialog,
 * and the negative button only closes it. The activity's base context is stored in a static field
 * each time the dialog is shown.
 */
package com.dalvetec.design.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalvetec.id.R;

public class FullDialog 
{	
	public static final int CLOSE = 0;
	
	private LinearLayout linear;
	private static Context context;
	private SharedPreferences prefs;
	
	public static void show(final Activity activity)
	{
		context = activity.getBaseContext();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	
		RelativeLayout items = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.full_dialog, null);
		
		
		builder.setView(items);
		
		builder.setPositiveButton("Get Full Version",new 
				DialogInterface.OnClickListener() 
		{
                public void onClick(DialogInterface dialog,int whichButton) 
                {
                    String uri = "market://details?id=com.dalvetec.id";

					Intent i = new Intent(Intent.ACTION_VIEW, 
					Uri.parse(uri));

					activity.startActivity(i);
					
					dialog.dismiss();
                }
        });
		
		// Being cancelable lets the back key or an outside touch dismiss the dialog without a
		// button.
		builder.setCancelable(true);
		
		builder.setNegativeButton("No", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
			}
		});

		builder.show();
	}

}
