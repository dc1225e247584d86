package jp.co.lorneto.eof;

import android.content.Context;

public class SkipTutorial {
    public SkipTutorial(Context context) {
    }

    public void storeUrl(String url) { throw new UnsupportedOperationException("TODO"); }
}
