package jp.co.lorneto.eof;

import android.app.Activity;
import android.webkit.WebView;

public class SelectHostDialog {
    public static void showSelectHostDialog(Activity activity, WebView webView) { throw new UnsupportedOperationException("TODO"); }
}
