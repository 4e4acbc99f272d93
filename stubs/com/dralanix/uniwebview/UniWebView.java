// Stand-in for the web-view plug-in's web view, which the game brings: a WebView that hands its
// client on to setWebViewClient. Not packed into the jar.
package com.dralanix.uniwebview;

import android.content.Context;
import android.webkit.WebView;

public class UniWebView extends WebView {
    public UniWebView(Context context) {
        super(context);
    }

    public void setClient(UniWebViewClient client) {
        setWebViewClient(client);
    }
}
