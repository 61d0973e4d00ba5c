/*
 * A WebView made focusable, including in touch mode, so a tap can give it focus and the page
 * inside receives keyboard input.
 */
package com.braririx.iviewercore.view;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView that WebWidget holds for a web element. It takes focus on touch, so pages can take
 * keyboard input.
 */
public class CustomWebView extends WebView
{
	public CustomWebView(Context context)
	{
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}
}
