/*
 * Draws a seek bar whose track is a row of coloured rectangles laid end to end across the padded
 * width, each as wide as its item's percentage. initData supplies the items and swaps in a
 * transparent progress drawable, so only the spans and the thumb show.
 */
package com.torrevex.cashewnut.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.SeekBar;

import java.util.ArrayList;

/**
 * SeekBar whose track is drawn as consecutive coloured spans, one per ProgressItem, left to right.
 */
public class CustomSeekBar extends SeekBar {

	private ArrayList<ProgressItem> mProgressItemsList = new ArrayList<ProgressItem>();
	private final Paint paint = new Paint();
	private final Rect rect = new Rect();

	public CustomSeekBar(Context context) {
		super(context);
	}

	public CustomSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Keeps the caller's list itself, not a copy. Until this is called the list is empty and no
	 * spans are drawn.
	 */
	public void initData(ArrayList<ProgressItem> progressItemsList) {
		this.mProgressItemsList = progressItemsList;
		// The spans replace the default track.
		setProgressDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		// The spans fill the middle quarter of the height: for a height of 80, top is 30 and
		// bottom is 50.
		int top = getHeight() / 2 - getHeight() / 8;
		int bottom = getHeight() / 2 + getHeight() / 8;
		float left = getPaddingLeft();
		for (ProgressItem item : mProgressItemsList) {
			// Each span starts where the previous one ended; with a width of 200, items of 25 and
			// 50 give spans 0–50 and 50–150 past the left padding. item.color is a colour resource
			// id, resolved through ContextCompat.
			float right = left + width * item.progressItemPercentage / 100f;
			paint.setColor(ContextCompat.getColor(getContext(), item.color));
			rect.set((int) left, top, (int) right, bottom);
			canvas.drawRect(rect, paint);
			left = right;
		}
		// Called last so the thumb is drawn over the spans.
		super.onDraw(canvas);
	}
}
