// Stand-in for the web-view plug-in's client, which the game brings: a WebViewClient made for a
// dialog. Not packed into the jar.
package com.dralanix.uniwebview;

import android.webkit.WebViewClient;

public class UniWebViewClient extends WebViewClient {
    public UniWebViewClient(UniWebViewDialog dialog) {
    }
}
