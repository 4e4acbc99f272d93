/*
 * Implements WebResourceRequest with a fixed URL and method, so tests can call a client's
 * shouldInterceptRequest without a live web view. It reports a subframe request that is not a
 * redirect, has no gesture and carries no headers.
 */
package com.dralanix.uniwebview;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Collections;
import java.util.Map;

/** A request as the web view hands it to its client. */
class TestRequest implements WebResourceRequest {
    private final String url;
    private final String method;

    TestRequest(String url, String method) {
        this.url = url;
        this.method = method;
    }

    @Override public Uri getUrl() { return Uri.parse(url); }
    @Override public boolean isForMainFrame() { return false; }
    @Override public boolean isRedirect() { return false; }
    @Override public boolean hasGesture() { return false; }
    @Override public String getMethod() { return method; }
    @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
}
