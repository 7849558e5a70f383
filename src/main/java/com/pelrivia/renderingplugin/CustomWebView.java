/*
 * Subclasses WebView without changes, giving the offscreen view a type of its own.
 */
package com.pelrivia.renderingplugin;

import android.content.Context;
import android.webkit.WebView;

/**
 * The offscreen WebView that ETWebView draws into its texture.
 */
public class CustomWebView extends WebView
{
    public CustomWebView(Context context) {
        super(context);
    }
}
