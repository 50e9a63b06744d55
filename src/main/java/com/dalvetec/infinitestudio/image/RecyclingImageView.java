package com.dalvetec.infinitestudio.image;

import android.content.Context;
import android.widget.ImageView;

/**
 * An ImageView for recycled grid cells. It lets go of its image when it leaves the window, so the
 * bitmap is held only by the ImageCache and can be evicted there.
 */
public class RecyclingImageView extends ImageView {

	public RecyclingImageView(Context context) {
		super(context);
	}

	@Override
	protected void onDetachedFromWindow() {
		setImageDrawable(null);
		super.onDetachedFromWindow();
	}
}
