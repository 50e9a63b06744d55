package com.dalvetec.design.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.dalvetec.design.OnBrushChangedListener;

/**
 * One entry of the BrushPicker: shows the brush's picture and tells its listener when tapped.
 */
public class StrokeView extends View {

	private Drawable drawable;
	private OnBrushChangedListener listener = null;

	public StrokeView(Context context, int drawableId) {
		super(context);
		drawable = context.getResources().getDrawable(drawableId);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.brushChanged();
			}
		});
	}

	public void setOnBrushChangedListener(OnBrushChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The picture's own size plus the padding of the frame set as background.
		int w = drawable.getIntrinsicWidth() + getPaddingLeft() + getPaddingRight();
		int h = drawable.getIntrinsicHeight() + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Centred in the space left inside the padding.
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		int left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - w) / 2;
		int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - h) / 2;
		drawable.setBounds(left, top, left + w, top + h);
		drawable.draw(canvas);
	}

}
