// Stand-in for the web-view plug-in's dialog, which the game brings: it holds one web view.
// Not packed into the jar.
package com.dralanix.uniwebview;

import android.content.Context;

public class UniWebViewDialog {
    private final UniWebView webView;

    public UniWebViewDialog(Context context) {
        webView = new UniWebView(context);
    }

    public UniWebView getWebView() {
        return webView;
    }
}
