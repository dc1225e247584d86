package jp.co.lorneto.eof;

import android.content.Context;
import android.net.Uri;

import jp.co.lorneto.crossborder.lib.Storage;

/**
 * Keeps the last tutorial page (a page under /tutorial/) the player reached, under "url" in the
 * preferences "skip_tutorial"; other pages leave it as it is.
 */
public class SkipTutorial {
    private static final String TUTORIAL_PATH = "/tutorial/";
    private final Storage storage = new Storage();

    public SkipTutorial(Context context) {
        storage.setLocalStorage(context.getSharedPreferences("skip_tutorial", Context.MODE_PRIVATE));
    }

    public void storeUrl(String url) {
        String path = Uri.parse(url).getPath();
        if (path != null && path.startsWith(TUTORIAL_PATH)) {
            storage.setLocalStorageString("url", url);
        }
    }
}
