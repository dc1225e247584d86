package jp.co.lorneto.eof;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

/** ShadowWebView that also keeps what postUrl sent, which Robolectric's own shadow drops. */
@Implements(WebView.class)
public class ShadowPostWebView extends ShadowWebView {
    private String lastPostUrl;
    private String lastPostData;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        lastPostUrl = url;
        lastPostData = new String(postData, StandardCharsets.UTF_8);
    }

    public String getLastPostUrl() {
        return lastPostUrl;
    }

    public String getLastPostData() {
        return lastPostData;
    }
}
