package jp.co.lorneto.eof.lib;

import android.app.Activity;

public class Analytics {
    public Analytics(String trackingId, Activity activity) {
    }

    public void sendLaunchFromEvent(String message) { throw new UnsupportedOperationException("TODO"); }

    public void sendInviteEvent(String url) { throw new UnsupportedOperationException("TODO"); }
}
