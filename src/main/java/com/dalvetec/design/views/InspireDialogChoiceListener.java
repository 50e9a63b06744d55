/*
 * Handles the negative button of the dialog built by InspireDialog.show, branching on the static
 * InspireDialog.type. SEARCH posts message 26 to Container.handler when one exists, UPLOAD opens a
 * name prompt whose Ok button goes to InspireDialogUploadListener, and GALLERY starts
 * DesignOnlineGallery. Any other type only dismisses the dialog.
 */
package com.dalvetec.design.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.dalvetec.design.Container;
import com.dalvetec.design.DesignOnlineGallery;

class InspireDialogChoiceListener implements DialogInterface.OnClickListener{
	
	private final Activity activity;
	InspireDialogChoiceListener(Activity a){
		activity = a;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		switch( InspireDialog.type ){
			case InspireDialog.SEARCH :
				if( Container.handler != null ) 
					Container.handler.sendEmptyMessage( 26 );
				break;
			case InspireDialog.UPLOAD :
				//upload dialog
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);
				final EditText input = new EditText(activity);
				alert.setView(input);
				alert.setMessage("Enter Name:");
				// Ok hands the EditText to the upload listener; cancelling the prompt uploads
				// nothing.
				alert.setPositiveButton("Ok",new InspireDialogUploadListener(this,input));
				
				alert.setCancelable(true);

				alert.show();
				break;
			case InspireDialog.GALLERY :
				Intent intent = new Intent(InspireDialog.context, DesignOnlineGallery.class);
				activity.startActivity(intent);
				break;
		}
		dialog.dismiss();
	}
}
