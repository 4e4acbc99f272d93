/*
 * Plays the host's sequence once against the stubs. It registers a dialog under a view name, sets
 * the log target, prints the activity's paths, sets the parameters, locks, enables and feeds each
 * URL to the client, then unlocks and clears. The properties view, params and urls choose the
 * name, the JSON and a comma-separated URL list; blank entries are skipped.
 */
package com.dralanix.uniwebview;

import android.app.Activity;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part, as the game's scripts and its web view would play it:
 * mvn -q test -Dtest=UnityHostExample -Dview=NAME -Dparams=JSON -Durls=URL,URL
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void start() throws Exception {
        String view = System.getProperty("view", "MainView");
        String params = System.getProperty("params", "{\"type\":\"example\"}");
        String urls = System.getProperty("urls", "");

        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UniWebViewDialog dialog = new UniWebViewDialog(UnityPlayer.currentActivity);
        UniWebViewManager.getInstance().setUniWebViewDialog(view, dialog);

        JfWrap.SetLogMethod("WebViewCache", "OnLog");
        new JfWrap().Test();
        JfWrap.SetCacheParams(params);
        System.out.println("LockCache: " + JfWrap.LockCache(view));
        JfWrap.EnableCache(view);

        WebView webView = dialog.getWebView();
        for (String url : urls.split(",")) {
            if (url.trim().isEmpty()) continue;
            // A null response means the web view would load the URL itself and is printed as
            // default. Otherwise the line gives the type and the byte count that available()
            // reports.
            WebResourceResponse res = webView.getWebViewClient()
                    .shouldInterceptRequest(webView, new TestRequest(url.trim(), "GET"));
            System.out.println(url.trim() + " -> " + (res == null ? "default"
                    : res.getMimeType() + ", " + res.getData().available() + " bytes"));
        }

        JfWrap.UnlockCache(view);
        // Clearing the type just used removes what the run stored.
        JfWrap.ClearCache(JfWrap._cacheType);
    }
}
