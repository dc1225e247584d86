/*
 * Holds an immutable set of identifiers: a device fingerprint, the advertising ID, the default
 * time zone ID stored as country, a caller-supplied pid and whether ad tracking is allowed.
 * Factory builds an instance in one of two ways: createWithIds reads the values from the device,
 * and createWithJson parses them from a JSON string. toJson writes the same five keys that
 * createWithJson reads, so a serialized instance can be parsed back and compared with equals.
 * createFormData hands the fields to RequestParams to build a URL-encoded request body.
 */
package jp.co.lorneto.cropro.entity;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.TimeZone;

import jp.co.lorneto.cropro.util.FingerPrint;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 設定値保持エンティティ
 */
public class ConfigInfo {
    public static class Factory {
        /**
         * Returns null if any step throws, for example when the advertising ID lookup fails.
         * AdvertisingIdClient.getAdvertisingIdInfo blocks, so it must not be called on the main
         * thread.
         */
        public static ConfigInfo createWithIds(final Context context, final String pid) {
            ConfigInfo result = null;
            try {
                AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                String adid = advertisingIdInfo.getId();
                String fingerPrint = FingerPrint.getFingerPrint(context);
                String country = TimeZone.getDefault().getID();
                // Tracking is the inverse of the limit-ad-tracking setting, so limit on gives
                // tracking false.
                boolean isTracking = !advertisingIdInfo.isLimitAdTrackingEnabled();
                result = new ConfigInfo(fingerPrint, adid, country, pid, isTracking);
            } catch (Exception ignored) {
            }
            return result;
        }

        public static ConfigInfo createWithJson(final String configInfoJsonString) {
            // A null string yields null, and so does a missing key or malformed JSON through the
            // caught JSONException.
            if (configInfoJsonString == null) {
                return null;
            }
            ConfigInfo result = null;
            try {
                JSONObject json = new JSONObject(configInfoJsonString);
                String fingerPrint = json.getString(PREF_KEY_FINGER_PRINT);
                String adid = json.getString(PREF_KEY_ADID);
                String country = json.getString(PREF_KEY_COUNTRY);
                String pid = json.getString(PREF_KEY_PID);
                boolean isTracking = json.getBoolean(PREF_KEY_TRACKING);
                if (fingerPrint != null && country != null && pid != null) {
                    result = new ConfigInfo(fingerPrint, adid, country, pid, isTracking);
                }
            } catch (JSONException ignored) {
            }
            return result;
        }
    }

    private final static String PREF_KEY_FINGER_PRINT = "fingerprint";
    private final static String PREF_KEY_ADID = "adid";
    private final static String PREF_KEY_COUNTRY = "country";
    private final static String PREF_KEY_PID = "pid";
    private final static String PREF_KEY_TRACKING = "tracking";


    private final String fingerPrint;
    private final String adid;
    private final String country;
    private final String pid;
    private final boolean tracking;

    private ConfigInfo(String fingerPrint, String adid, String country, String pid, boolean tracking) {
        this.fingerPrint = fingerPrint;
        this.adid = adid;
        this.country = country;
        this.pid = pid;
        this.tracking = tracking;
    }

    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;
        if (o != null) {
            if (o instanceof ConfigInfo) {
                ConfigInfo other = (ConfigInfo) o;
                // Instances match only when every string field of this instance is non-null and
                // equal to the other's, and the tracking flags agree.
                isEqual = fingerPrint != null && fingerPrint.equals(other.fingerPrint)
                        && adid != null && adid.equals(other.adid)
                        && country != null && country.equals(other.country)
                        && pid != null && pid.equals(other.pid)
                        && tracking == other.tracking;
            } else {
                isEqual = super.equals(o);
            }
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // Hashes the concatenation of all five fields, so instances that are equal by equals hash
        // alike; a null field is appended as the text null.
        StringBuffer sb = new StringBuffer();
        sb.append(fingerPrint).append(adid).append(country).append(pid).append(tracking);
        return sb.toString().hashCode();
    }

    public String getFingerPrint() {
        return fingerPrint;
    }

    public String getAdid() {
        return adid;
    }

    public String getCountry() {
        return country;
    }

    public String getPid() {
        return pid;
    }

    public boolean isValid() {
        return true;
    }

    public boolean isTracking() {
        return tracking;
    }

    /**
     * JSON文字列に変換
     */
    public String toJson() {
        // Returns null only if a put throws JSONException.
        JSONObject jsonObject = new JSONObject();
        String retString = null;
        try {
            jsonObject.put(PREF_KEY_FINGER_PRINT, fingerPrint);
            jsonObject.put(PREF_KEY_ADID, adid);
            jsonObject.put(PREF_KEY_COUNTRY, country);
            jsonObject.put(PREF_KEY_PID, pid);
            jsonObject.put(PREF_KEY_TRACKING, tracking);

            retString = jsonObject.toString();
        } catch (JSONException ignored) {
        }
        return retString;
    }

    /**
     * appId is sent as the consumer_key parameter, and tracking is sent as 1 or 0.
     */
    public String createFormData(final String appId) {
        return RequestParams.getConfigInfoParams(
                appId,
                adid,
                fingerPrint,
                country,
                pid,
                tracking);
    }

}
