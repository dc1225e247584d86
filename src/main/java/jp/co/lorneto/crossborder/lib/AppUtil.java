package jp.co.lorneto.crossborder.lib;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Logging, WebView upkeep and the device hash that identifies the player to the game server.
 */
public class AppUtil {
    private static final String TAG = "crossborder";
    private static final String SIGNATURE_KEY = "{SIGNATURE_KEY}";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    /** Starts the timers of the WebView core thread, which all WebViews share. */
    public static void initWebViewCoreThread(WebView webView) {
        webView.resumeTimers();
    }

    /** Lets a paused WebView run its scripts again. */
    public static void resumeWebViewJs(WebView webView) {
        webView.onResume();
    }

    public static void resumeWebViewCoreThread(WebView webView) {
        webView.resumeTimers();
    }

    /**
     * SHA-256 of the Wi-Fi MAC address in hex; tries that many times, waitMs apart, and gives null
     * when no address can be read.
     */
    public static String getUserHash(Context context, int tries, int waitMs) {
        Wifi wifi = new Wifi((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        for (int i = 0; i < tries; i++) {
            String mac = wifi.getWifiMacAddress();
            if (mac != null) {
                try {
                    return hex(MessageDigest.getInstance("SHA-256").digest(mac.getBytes(StandardCharsets.UTF_8)));
                } catch (GeneralSecurityException e) {
                    return null;
                }
            }
            try {
                Thread.sleep(waitMs);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return null;
    }

    /** HMAC-SHA256 of the user hash with the app's key, in hex. */
    public static String signature(String userHash) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGNATURE_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(userHash.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
