/*
 * Draws the 27 index characters evenly down its height and turns touches into jumps in an attached
 * ListView. On down and move it maps the y coordinate to a slot, shows that character in the
 * TextView and asks the adapter for the section's row. The adapter is first unwrapped from a
 * HeaderViewListAdapter when the list has headers or footers. On up or cancel it hides the
 * TextView again. setListView and setTextView must both be called before the first touch, since
 * onTouchEvent uses both fields unchecked, and the adapter must implement SectionIndexer.
 */
package com.quarivio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

/**
 * Letter index beside a list: touching a letter shows it in the text view and moves the list to
 * that letter's section of its SectionIndexer adapter.
 */
public class SideBar extends View {

	/**
	 * 27 slots, with '#' in slot 0 above A to Z.
	 */
	private static final char[] LETTERS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	private ListView mListView;
	private TextView mTextView;
	private Paint mPaint;

	public SideBar(Context context) {
		super(context);
		init();
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Shared by all three constructors so the paint exists before the first onDraw.
	 */
	private void init() {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(Color.GRAY);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setListView(ListView listView) {
		mListView = listView;
	}

	public void setTextView(TextView textView) {
		mTextView = textView;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Example: height 540 gives slots of 20 px; y = 45 maps to 45 / 540 * 27 = 2.25, which
		// truncates to 2, 'B'. The clamp covers drags that report y above or below the view.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		if (index < 0)
			index = 0;
		else if (index >= LETTERS.length)
			index = LETTERS.length - 1;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				mTextView.setText(String.valueOf(LETTERS[index]));
				mTextView.setVisibility(View.VISIBLE);
				ListAdapter adapter = mListView.getAdapter();
				if (adapter instanceof HeaderViewListAdapter)
					adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
				// The char widens to its character code, so 'B' is passed as section 66; the
				// adapter's sections must be keyed that way.
				int position = ((SectionIndexer) adapter).getPositionForSection(LETTERS[index]);
				// With -1 the adapter has no row for that letter and the list stays where it is.
				if (position != -1)
					mListView.setSelection(position + mListView.getHeaderViewsCount());
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mTextView.setVisibility(View.INVISIBLE);
				break;
		}
		// Consuming every event keeps the move and up events coming to this view.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float itemHeight = (float) getHeight() / LETTERS.length;
		// Example: height 540 gives 20 px slots and 14 px text; 'A' in slot 1 has its baseline at
		// 20 * 1.8 = 36.
		mPaint.setTextSize(itemHeight * 0.7f);
		float x = getWidth() / 2f;
		for (int i = 0; i < LETTERS.length; i++)
			canvas.drawText(String.valueOf(LETTERS[i]), x, itemHeight * (i + 0.8f), mPaint);
	}
}
