package jp.co.lorneto.eof.lib;

import android.app.Activity;
import android.net.Uri;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the app's events as Google Analytics event hits (t, ec, ea, el, ev, uid) through a tracker
 * for the tracking id.
 */
public class Analytics {
    private final Tracker tracker;

    public Analytics(String trackingId, Activity activity) {
        tracker = GoogleAnalytics.getInstance(activity).newTracker(trackingId);
    }

    /** The player opened the app from a push notification carrying message. */
    public void sendLaunchFromEvent(String message) {
        sendEvent(null, "launch", "notification", message, null);
    }

    /** The player sent an invitation through url; the action is its scheme (line, mailto, ...). */
    public void sendInviteEvent(String url) {
        sendEvent(null, "invite", Uri.parse(url).getScheme(), url, null);
    }

    /** One figure of the play data of the player userId (none when null). */
    public void sendEvaluationEvent(String userId, String action, String label, long value) {
        sendEvent(userId, "evaluation", action, label, value);
    }

    private void sendEvent(String userId, String category, String action, String label, Long value) {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("t", "event");
        hit.put("ec", category);
        hit.put("ea", action);
        if (label != null) {
            hit.put("el", label);
        }
        if (value != null) {
            hit.put("ev", String.valueOf(value));
        }
        if (userId != null) {
            hit.put("uid", userId);
        }
        tracker.send(hit);
    }
}
