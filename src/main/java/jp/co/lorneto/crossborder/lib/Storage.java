package jp.co.lorneto.crossborder.lib;

import android.content.SharedPreferences;

/**
 * String values kept in one SharedPreferences file.
 */
public class Storage {
    private SharedPreferences localStorage;

    public void setLocalStorage(SharedPreferences preferences) {
        localStorage = preferences;
    }

    /** The stored value, or null when the key was never set. */
    public String getLocalStorageString(String key) {
        return localStorage.getString(key, null);
    }

    public void setLocalStorageString(String key, String value) {
        localStorage.edit().putString(key, value).commit();
    }
}
