/*
 * Entry point for sending an event: it creates the EventManager from the context, then asks that
 * shared instance to send.
 */
package jp.co.lorneto.cropro;

import android.content.Context;

public class CroProManager {
    public interface CroProCallback {
        void onResult(int responseCode, String responseMessage);
    }

    public static void sendEvent(Context context) {
        EventManager.createInstance(context);
        EventManager.getInstance().sendEvent();
    }
}
