package jp.co.lorneto.eof;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** ShadowWebView that keeps each page the app asks for, posts included, which Robolectric's drops. */
@Implements(WebView.class)
public class ShadowPostWebView extends ShadowWebView {
    /** {url, post data or null}, oldest first. */
    public final List<String[]> requests = new ArrayList<String[]>();

    @Implementation
    protected void loadUrl(String url) {
        requests.add(new String[] {url, null});
        super.loadUrl(url);
    }

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        requests.add(new String[] {url, new String(postData, StandardCharsets.UTF_8)});
        super.loadUrl(url, null);
    }
}
