/*
 * A WebView subclass that only forwards its three constructors, so it can be built in code or
 * inflated from layout XML, with or without a default style.
 */
package com.quarivio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of the growth helper page.
 */
public class OnScrollWebView extends WebView {

	public OnScrollWebView(Context context) {
		super(context);
	}

	public OnScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OnScrollWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
