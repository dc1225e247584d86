package jp.co.lorneto.cropro;

import android.util.Log;

/**
 * SDK log; writes only when Config.DEBUG is on.
 */
public class Logger {
    private static final String TAG = "CroPro";

    public static void v(String msg) {
        if (Config.DEBUG) {
            Log.v(TAG, msg);
        }
    }

    public static void w(String msg) {
        if (Config.DEBUG) {
            Log.w(TAG, msg);
        }
    }
}
