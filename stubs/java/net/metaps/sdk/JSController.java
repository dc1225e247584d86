// Stand-in for the metaps ad SDK (an ad service, not rebuilt): start hooks it on a game view; the
// stand-in keeps the view and app id it was started with.
package net.metaps.sdk;

import android.app.Activity;
import android.webkit.WebView;

public class JSController {
    private static WebView webView;
    private static String appId;

    public static void start(Activity activity, WebView view, String id, int mode) {
        webView = view;
        appId = id;
    }

    public static WebView getWebView() {
        return webView;
    }

    public static String getAppId() {
        return appId;
    }
}
