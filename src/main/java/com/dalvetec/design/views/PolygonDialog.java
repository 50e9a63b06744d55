package com.dalvetec.design.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dalvetec.id.R;

/**
 * Holds the polygon wheel. The wheel sets the polygon shape brush itself; the dialog closes once
 * it reports the new shape.
 */
public class PolygonDialog extends Dialog {

	public PolygonDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.polygon_wheel);
		RoundedRectView wheel = (RoundedRectView) findViewById(R.id.polygonwheel);
		wheel.setHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				dismiss();
			}
		});
	}
}
