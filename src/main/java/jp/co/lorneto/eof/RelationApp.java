package jp.co.lorneto.eof;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import jp.co.lorneto.crossborder.lib.AppUtil;
import jp.co.lorneto.crossborder.lib.Storage;

/**
 * Links the player's accounts in the maker's apps. Each app publishes its player's id under its own
 * package name in its preferences "appjoin_share" (share); the others, signed alike under one shared
 * user id, read that file through a package context. An id once read is kept in "appjoin" (local), so
 * it stays known when that app's file can no longer be read.
 */
public class RelationApp {
    static final String SHARE_PREFS = "appjoin_share";

    private final Activity activity;
    private final String packageName;
    private final Storage local, share;

    public RelationApp(Activity activity, String packageName, Storage local, Storage share) {
        this.activity = activity;
        this.packageName = packageName;
        this.local = local;
        this.share = share;
    }

    public void setMyAppUsrId(String id) {
        share.setLocalStorageString(packageName, id);
    }

    /** The id the app packageName published, or null when it published none. */
    public String getFriendAppUsrId(String packageName) {
        try {
            // MODE_MULTI_PROCESS: the other app writes the file, so it is read again when it changed.
            String id = activity.createPackageContext(packageName, 0)
                    .getSharedPreferences(SHARE_PREFS, Context.MODE_MULTI_PROCESS).getString(packageName, null);
            if (id != null) {
                local.setLocalStorageString(packageName, id);
                return id;
            }
        } catch (PackageManager.NameNotFoundException e) {
            AppUtil.log("RelationApp", packageName + " is not installed");
        }
        return local.getLocalStorageString(packageName);
    }
}
