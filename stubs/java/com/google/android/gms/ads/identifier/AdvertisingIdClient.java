// Stand-in for Play services' advertising id client (no Play services here). Like Play services it
// refuses the main thread; it keeps one id per install and reads the user's ad-personalisation
// opt-out from the device setting Settings.Secure "limit_ad_tracking" (1 = opted out).
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import java.util.UUID;

public class AdvertisingIdClient {
    public static final String SETTING_LIMIT_AD_TRACKING = "limit_ad_tracking";

    public static Info getAdvertisingIdInfo(Context context) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        SharedPreferences prefs = context.getSharedPreferences("advertising_id", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).commit();
        }
        boolean limited = Settings.Secure.getInt(context.getContentResolver(), SETTING_LIMIT_AD_TRACKING, 0) == 1;
        return new Info(id, limited);
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
