// Stand-in for Firebase Crashlytics (no crash reporting service here): it keeps the user id and
// custom keys it is given, as the reports it would send would carry them.
package com.google.firebase.crashlytics;

import java.util.HashMap;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    private String userId;
    private final Map<String, String> customKeys = new HashMap<String, String>();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public synchronized void setUserId(String id) {
        userId = id;
    }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    public synchronized String getUserId() {
        return userId;
    }

    public synchronized String getCustomKey(String key) {
        return customKeys.get(key);
    }
}
