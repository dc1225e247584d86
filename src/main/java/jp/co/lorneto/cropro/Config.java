/*
 * Builds the settings for sending attendance events: a consumer key, a consumer secret and an
 * endpoint URL read from the app's manifest meta-data. load targets the production host and
 * testConfig targets a local port, and both go through loadWithHost. When the meta-data is
 * missing, loadWithHost falls back to placeholder credentials and the production host. Instances
 * cannot change once they are built.
 */
package jp.co.lorneto.cropro;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class Config {
    public static final boolean DEBUG = false;
    private static final String API_HOST = "api.cropro.jp";
    private static final String API_PATH = "/attendance/receive";
    private final String mConsumerKey;
    private final String mConsumerSecret;
    private final String mApiUrl;

    private Config(String consumerKey, String consumerSecret, String host) {
        mConsumerKey = consumerKey;
        mConsumerSecret = consumerSecret;
        mApiUrl = (API_HOST.equals(host) ? "https://" : "http://") + host + API_PATH;
    }

    public String getConsumerSecret() {
        return mConsumerSecret;
    }

    public String getConsumerKey() {
        return mConsumerKey;
    }

    public String getApiUrl() {
        return mApiUrl;
    }

    private static final String META_APP_ID = "jp.cropro.app.id";
    private static final String META_CONSUMER_KEY = "jp.cropro.consumer.key";
    private static final String META_CONSUMER_SECRET = "jp.cropro.consumer.secret";

    public static Config load(Context context) {
        return loadWithHost(context, API_HOST);
    }

    public static Config testConfig(Context context) {
        return loadWithHost(context, "localhost:12345");
    }

    private static Config loadWithHost(Context context, String host) {
        Logger.v("runnning DEBUG_MODE with " + host);

        // If the package lookup throws, info stays null and the fallback branch below is taken.
        ApplicationInfo info = null;
        try {
            info = context.getPackageManager().getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        Config config;
        // Requires the secret plus either the key or the numeric app id; when both are present,
        // the key wins.
        if (info != null && info.metaData != null
                && info.metaData.containsKey(META_CONSUMER_SECRET)
                && (info.metaData.containsKey(META_CONSUMER_KEY) || info.metaData.containsKey(META_APP_ID))) {
            // The app id is read with getInt, so it must be declared as integer meta-data; for
            // example, 42 becomes the key "42".
            String consumerKey = info.metaData.containsKey(META_CONSUMER_KEY)
                ? info.metaData.getString(META_CONSUMER_KEY) : Integer.toString(info.metaData.getInt(META_APP_ID));
            String consumerSecret = info.metaData.getString(META_CONSUMER_SECRET);

            config = new Config(consumerKey, consumerSecret, host);
        } else {
            Logger.w("meta-data is not defined");
            // This branch uses API_HOST whatever host was requested, so testConfig also ends up on
            // the production URL with "not set" credentials.
            config = new Config("not set", "not set", API_HOST);
        }
        return config;
    }
}
