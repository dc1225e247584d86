package jp.co.lorneto.cropro;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.UUID;

import jp.co.lorneto.cropro.entity.RequestParams;

/**
 * Sends the attendance event.
 */
public class EventManager {
    private static final String PREF_KEY_UUID = "uuid";

    private static EventManager sInstance;

    private final Context mContext;

    private EventManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Makes the instance getInstance returns, bound to the application context of context.
     */
    public static void createInstance(Context context) {
        sInstance = new EventManager(context);
    }

    public static EventManager getInstance() {
        return sInstance;
    }

    /**
     * Sends the event off the main thread: the advertising ID and its tracking setting, a uuid made
     * once for this install and kept in preferences, and created_at, the event's time in seconds.
     */
    public void sendEvent() {
        final long createdAt = System.currentTimeMillis() / 1000;
        CroProCore.execute(new Runnable() {
            @Override
            public void run() {
                AdvertisingIdClient.Info info;
                try {
                    info = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                } catch (Exception e) {
                    Logger.w("advertising id is not available: " + e);
                    return;
                }
                Config config = CroProCore.loadConfig(mContext);
                CroProCore.post(config, RequestParams.getEventParams(config.getConsumerKey(), info.getId(),
                        !info.isLimitAdTrackingEnabled(), getUuid(), createdAt), CroProCore.LOG_RESULT);
            }
        });
    }

    private String getUuid() {
        SharedPreferences prefs = mContext.getSharedPreferences(CroProCore.PREF_NAME, Context.MODE_PRIVATE);
        String uuid = prefs.getString(PREF_KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_KEY_UUID, uuid).apply();
        }
        return uuid;
    }
}
