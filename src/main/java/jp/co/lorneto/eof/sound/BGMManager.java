package jp.co.lorneto.eof.sound;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import jp.co.lorneto.eof.lib.DownloadManager;

/**
 * The game's music: the tracks DownloadManager put under the app's files dir (DownloadManager.BGM_DIR),
 * played by name. The player's sound setting is kept in preferences and lasts across starts.
 */
public class BGMManager extends MediaPlayerManager {
    static final String PREFERENCES = "sound";
    private static final String KEY_ENABLED = "bgm_enabled";
    private static BGMManager instance;
    private Context context;

    public static synchronized BGMManager getInstance() {
        if (instance == null) {
            instance = new BGMManager();
        }
        return instance;
    }

    /** Binds the manager to the app (a new app starts afresh) and reads the stored setting. */
    public synchronized void init(Context context) {
        if (context != this.context) {
            reset();
            this.context = context;
            dir = new File(context.getFilesDir(), DownloadManager.BGM_DIR);
        }
        enabled = preferences().getBoolean(KEY_ENABLED, true);
    }

    public void playBGM(String name) {
        play(name);
    }

    @Override
    public synchronized void setEnabled(boolean enabled) {
        preferences().edit().putBoolean(KEY_ENABLED, enabled).apply();
        super.setEnabled(enabled);
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
