/*
 * A plain ViewPager subclass with the two constructors needed for code and for layout inflation;
 * it changes no behaviour.
 */
package com.quarivio.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The ViewPager of the guide pages.
 */
public class GuideViewPager extends ViewPager {

	public GuideViewPager(Context context) {
		super(context);
	}

	public GuideViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
