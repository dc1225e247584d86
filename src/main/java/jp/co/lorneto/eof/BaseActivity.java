/*
 * Sets up, in onCreate, the state each screen builds on: three Storage wrappers over separate
 * preference files, a Session over the config storage, the display size and the sound managers.
 * The protected fields are set only by onCreate, so they are null or zero before it runs. The
 * remaining methods are helpers for logging, connectivity and the app's version.
 */
package jp.co.lorneto.eof;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;

import java.util.HashMap;

import jp.co.lorneto.crossborder.lib.AppUtil;
import jp.co.lorneto.crossborder.lib.Storage;
import jp.co.lorneto.eof.sound.BGMManager;
import jp.co.lorneto.eof.sound.SoundEffectManager;

/**
 * What every screen of the app shares: its storage, the player's session, the server's paths and
 * the display size.
 */
public class BaseActivity extends Activity {
    protected Session session;
    protected Storage storage;
    protected final HashMap<String, String> requestPath = AppConsts.requestPath;
    /**
     * Pixel size of the display as measured in onCreate; nothing here updates it if the display
     * changes later.
     */
    protected int DispWidth, DispHeight;
    protected float DisphwRate;
    protected Storage storageAppjoinLocal, storageAppjoinShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same file that GCMIntentService writes the registration id to.
        storage = new Storage();
        storage.setLocalStorage(getSharedPreferences("config", Context.MODE_PRIVATE));
        // Needs storage set first, so these lines must keep their order.
        session = new Session(storage);
        storageAppjoinLocal = new Storage();
        storageAppjoinLocal.setLocalStorage(getSharedPreferences("appjoin", Context.MODE_PRIVATE));
        storageAppjoinShare = new Storage();
        storageAppjoinShare.setLocalStorage(getSharedPreferences("appjoin_share", Context.MODE_PRIVATE));

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        DispWidth = metrics.widthPixels;
        DispHeight = metrics.heightPixels;
        // The cast makes this a float division: 1920 by 1080 gives about 1.78, where int division
        // would give 1.
        DisphwRate = (float) DispHeight / DispWidth;

        // Both managers get the application context, not this activity, and init is called again
        // on each screen's onCreate.
        BGMManager.getInstance().init(getApplicationContext());
        SoundEffectManager.getInstance().init(getApplicationContext());
    }

    public void log(String msg) {
        AppUtil.log(getClass().getSimpleName(), msg);
    }

    public void log(String tag, String msg) {
        AppUtil.log(tag, msg);
    }

    /** Whether the device has a network connection now. */
    public boolean enableConnectivity() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager == null) ? null : manager.getActiveNetworkInfo();
        // No ConnectivityManager or no active network both count as offline.
        return info != null && info.isConnected();
    }

    public int getAppVersionCode() {
        PackageInfo info = getPackageInfo();
        // 0 when the package info cannot be read; getAppVersionName gives null in that case.
        return (info == null) ? 0 : info.versionCode;
    }

    public String getAppVersionName() {
        PackageInfo info = getPackageInfo();
        return (info == null) ? null : info.versionName;
    }

    private PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
