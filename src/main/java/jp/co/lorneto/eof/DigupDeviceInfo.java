/*
 * Gathers app and device identifiers into a versioned JSON object shaped
 * {"version":1,"data":{...}}. The public getters choose a version (MAX_VER by default) and go
 * through getDeviceInfoMake, which rejects versions below 1 and otherwise builds the version-1
 * layout. Each data field comes from a small private reader. retStringOrJsonNull stores JSON null
 * when a reader returns null or an empty string, so all nine keys are present whenever the build
 * succeeds. The string getters turn a null result into "".
 */
package jp.co.lorneto.eof;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import jp.co.lorneto.crossborder.lib.AppUtil;
import jp.co.lorneto.crossborder.lib.Wifi;

import org.json.JSONException;
import org.json.JSONObject;

public class DigupDeviceInfo {

    /**
     * getDeviceInfoMake builds the same version-1 layout for any ver of 1 or more, so raising this
     * value alone does not change the output.
     */
    private static final int MAX_VER = 1; // ここをVERSION追加と共に変える

    public static JSONObject getDeviceInfo(Context context) {
        return getDeviceInfoMake(context, MAX_VER);
    }

    public static JSONObject getDeviceInfo(Context context, int ver) {
        return getDeviceInfoMake(context, ver);
    }

    public static String getDeviceInfoToString(Context context) {
        JSONObject resJson = getDeviceInfo(context);

        // Gives "" when the build fails, for example on a JSONException.
        return (resJson != null) ? resJson.toString() : "";
    }

    public static String getDeviceInfoToString(Context context, int ver) {
        JSONObject resJson = getDeviceInfo(context, ver);

        return (resJson != null) ? resJson.toString() : "";
    }

    /*
     * 取得端末情報を生成する
     */
    private static JSONObject getDeviceInfoMake(Context context, int ver) {
        JSONObject json = null;

        // A ver of 0 or below yields null. Any value of 1 or more, for example 5, still yields
        // JSON whose "version" is 1.
        if (ver < 1) {
            AppUtil.log("DigupDeviceInfo", "ver < 1");
            return json;
        }
        json = editJsonObj_ver1(context);

        return json;
    }

    /*
     * 端末情報 Version1 JSONを編集する
     */
    private static JSONObject editJsonObj_ver1(Context context) {
        // The version written out is fixed at 1, whatever ver the caller asked for.
        int ver = 1;

        JSONObject json = new JSONObject();
        JSONObject dataObj = new JSONObject();

        if(null == json || null == dataObj) {
            AppUtil.log("DigupDeviceInfo", "JSONObject cant new");
            return null;
        }

        try {
            retStringOrJsonNull(dataObj, "appPackage", getAppPackage(context));
            // getAppVersion returns an int, so this calls the int overload. Its failure value 0 is
            // stored as 0, not null, because only negative values count as failure.
            retStringOrJsonNull(dataObj, "appVersion", getAppVersion(context));
            retStringOrJsonNull(dataObj, "deviceId", getDeviceId(context)); // IMEI
            retStringOrJsonNull(dataObj, "subscriberId", getSubscriberId(context)); // IMSI
            retStringOrJsonNull(dataObj, "wifiMac", getWifiMac(context)); // WiFiMACアドレス
            retStringOrJsonNull(dataObj, "bluetoothAddress", getBluetoothAddress()); // Bluetoothアドレス
            retStringOrJsonNull(dataObj, "productName", getProductName()); // Model
            retStringOrJsonNull(dataObj, "productSerial", getProductSerial());
            retStringOrJsonNull(dataObj, "androidId", getAndroidId(context));

            // "version" and "data" are the only top-level keys.
            json.put("version", ver);
            json.put("data", dataObj);

            json.toString();

        } catch (JSONException ex) {
            AppUtil.log("DigupDeviceInfo", "editJsonObj_ver1 JSONException");
            // Returning null here makes the string getters produce "".
            return null;
        }

        AppUtil.log("DigupDeviceInfo", "editJsonObj_ver1 Success");

        return json;
    }

    /*
     * JSON追加関数
     */
    private static void retStringOrJsonNull(JSONObject json, String dataName, String retStr) throws JSONException {
        if(retStr == null || "".equals(retStr)) { // 取得失敗
            json.put(dataName, JSONObject.NULL);
        }
        else {
            json.put(dataName, retStr);
        }
    }

    private static void retStringOrJsonNull(JSONObject json, String dataName, int retInt) throws JSONException {
        if(retInt < 0) {  // 取得失敗(あくまでもプラスの値)
            json.put(dataName, JSONObject.NULL);
        }
        else {
            json.put(dataName, retInt);
        }
    }

    /*
     * 各項目の取得関連
     */

    /*
     * 端末の取得情報を取得する（パッケージ）
     */
    private static String getAppPackage(Context context) {
        return context.getPackageName();
    }

    /*
     * 端末の取得情報を取得する（アプリバージョン）
     */
    private static int getAppVersion(Context context) {
        // Stays 0 when the package manager is null or the package lookup throws.
        int versionCode = 0;
        PackageInfo packageInfo;

        PackageManager packageManager = context.getPackageManager();

        if (packageManager != null) {
            try {
                // The version code is read from the running app's own package.
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
                if (packageInfo != null) {
                    versionCode = packageInfo.versionCode;
                }
            } catch (PackageManager.NameNotFoundException e) {
                AppUtil.log("DigupDeviceInfo", "getAppVersion NameNotFoundException");
                return versionCode;
            }
        }

        return versionCode;
    }

    /**
     * 端末の取得情報を取得する（IMEI）
     */
    private static String getDeviceId(Context context) {

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return null;
        }
        // Needs the phone-state permission; without it, or where the platform keeps device
        // identifiers from apps, it throws SecurityException and the value counts as not obtained.
        try {
            return telephonyManager.getDeviceId();
        } catch (SecurityException e) {
            AppUtil.log("DigupDeviceInfo", "getDeviceId SecurityException");
            return null;
        }
    }

    /**
     * 端末の取得情報を取得する（IMSI）
     */
    private static String getSubscriberId(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return null;
        }
        // Follows the same permission rule as getDeviceId: a SecurityException yields null, which
        // is stored as JSON null.
        try {
            return telephonyManager.getSubscriberId();
        } catch (SecurityException e) {
            AppUtil.log("DigupDeviceInfo", "getSubscriberId SecurityException");
            return null;
        }
    }


    /*
     * 端末の取得情報を取得する（WiFi Mac）
     */
    private static String getWifiMac(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // The MAC lookup is handed to the Wifi helper, which receives the system WifiManager as
        // returned.
        Wifi wifiLib = new Wifi(wifiManager);
        if(wifiLib == null) {
            return null;
        }

        return wifiLib.getWifiMacAddress();
    }

    /*
     * 端末の取得情報を取得する（Bluetooth Address）
     */
    private static String getBluetoothAddress() {
        // TODO: Bluetoothの処理を入れる
        return null;
    }

    /*
     * 端末の取得情報を取得する（Product Name）
     */
    private static String getProductName() {
        return android.os.Build.MODEL;
    }

    /*
     * 端末の取得情報を取得する（Product Serial）
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static String getProductSerial() {
        // Build.SERIAL exists only from API 9, so older devices yield null, stored as JSON null.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return android.os.Build.SERIAL;
        } else {
            return null;
        }
    }

    /*
     * 端末の取得情報を取得する（Android ID）
     */
    private static String getAndroidId(Context context) {
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) {
            return null;
        }

        // A null result is stored as JSON null.
        String androidId = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
        return androidId;
    }

}
