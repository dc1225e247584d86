// Stand-in for the metaps ad SDK (an ad service, not rebuilt): start hooks it on a game view; the
// stand-in only logs that the hook was asked for, with its app id.
package net.metaps.sdk;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

public class JSController {
    public static void start(Activity activity, WebView view, String appId, int mode) {
        Log.d("metaps", "JSController started for " + appId + " on " + view);
    }
}
