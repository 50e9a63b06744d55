/*
 * Reads the trimmed text of the name prompt and passes it to InspireDialog.uploadImageToServer,
 * which sends an empty name as "-" and uploads on its own thread.
 */
package com.dalvetec.design.views;

import android.content.DialogInterface;
import android.widget.EditText;

class InspireDialogUploadListener implements DialogInterface.OnClickListener{
	private final EditText input;
	final InspireDialogChoiceListener owner;
	InspireDialogUploadListener(InspireDialogChoiceListener o, EditText text){
		owner = o;
		input = text;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		String item = input.getText().toString().trim();
		InspireDialog.uploadImageToServer( item );
	}
}
