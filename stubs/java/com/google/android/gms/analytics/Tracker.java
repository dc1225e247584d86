// Stand-in for a Google Analytics tracker (no analytics service here): it sends each hit with its
// tracking id to the GoogleAnalytics stand-in, which records it.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final String trackingId;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("v", "1");
        hit.put("tid", trackingId);
        analytics.dispatch(hit);
    }
}
