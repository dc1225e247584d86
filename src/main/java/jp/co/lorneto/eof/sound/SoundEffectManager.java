/*
 * Tracks loading in the volatile state field through NOTHING_LOADED, LOADING, LOADED, UNLOADING
 * and UNLOADED. load lists the effect files, starts one SoundPool load per file and counts them in
 * pendingLoads. SoundPool's completion listener sends each result to onSampleLoaded, which moves
 * to LOADED once the count reaches zero. unload drops the pool from the fields and releases it on
 * its own thread, which sets UNLOADED under the instance lock. The methods touching the pool are
 * synchronized, while getLoadComplete reads state without the lock.
 */
package jp.co.lorneto.eof.sound;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.LinkedList;

import jp.co.lorneto.crossborder.lib.AppUtil;
import jp.co.lorneto.eof.lib.DownloadManager;

/**
 * The game's sound effects: every NAME.wav that DownloadManager put under the app's files dir
 * (DownloadManager.SE_DIR), loaded into a SoundPool and played by NAME. The player's sound setting,
 * kept in preferences across starts, loads or unloads them; the callback hears each step.
 */
public class SoundEffectManager {
    /**
     * load, onSampleLoaded and unload call these on the thread that changed the state;
     * onUnloadComplete comes from the releasing thread.
     */
    public interface SoundEffectLoadCallBack {
        void onLoadStart();
        void onLoadStarted();
        void onLoadComplete();
        void onLoadError();
        void onDisabled();
        void onUnLoadStart();
        void onUnloadAlreadyStarted();
        void onUnloadComplete();
    }

    // getLoadComplete()
    public static final int NOTHING_LOADED = 0;
    public static final int LOADING = 1;
    public static final int LOADED = 2;
    public static final int UNLOADED = 3;
    public static final int UNLOADING = 4;

    /**
     * Stored in the same preferences file as BGMManager's setting.
     */
    private static final String KEY_ENABLED = "se_enabled";
    /**
     * Caps both the SoundPool's streams and the list of stream ids kept for stopAll.
     */
    private static final int MAX_STREAMS = 8;
    private static SoundEffectManager instance;

    private Context context;
    private SoundEffectLoadCallBack callBack;
    private boolean enabled = true;
    private volatile int state = NOTHING_LOADED;
    private SoundPool soundPool;
    /**
     * Maps each effect name (file name without ".wav") to its SoundPool sample id; a sample that
     * failed to load is removed.
     */
    private final HashMap<String, Integer> sampleIds = new HashMap<String, Integer>();
    /**
     * Stream ids of the most recent plays, oldest first; at most MAX_STREAMS are kept.
     */
    private final LinkedList<Integer> streamIds = new LinkedList<Integer>();
    /**
     * Loads still awaiting a completion callback during LOADING.
     */
    private int pendingLoads;
    private boolean loadFailed;

    public static synchronized SoundEffectManager getInstance() {
        if (instance == null) {
            instance = new SoundEffectManager();
        }
        return instance;
    }

    /** Binds the manager to the app (a new app starts with nothing loaded) and reads the stored setting. */
    public synchronized void init(Context context) {
        // With a new context, the old pool is released and all ids are dropped. A sample load
        // still pending for the old pool is ignored because its pool no longer matches soundPool.
        if (context != this.context) {
            if (soundPool != null) {
                soundPool.release();
            }
            forgetPool();
            state = NOTHING_LOADED;
            this.context = context;
        }
        enabled = preferences().getBoolean(KEY_ENABLED, true);
    }

    public synchronized void setCallBack(SoundEffectLoadCallBack callBack) {
        this.callBack = callBack;
    }

    /** Loads the effects, unless sound is off (then onDisabled). */
    public synchronized void loadStart() {
        if (enabled) {
            load();
        } else if (callBack != null) {
            callBack.onDisabled();
        }
    }

    /** The player's sound setting: on loads the effects, off unloads them. */
    public synchronized void setEnabled(boolean enabled) {
        // The setting is saved before loading or unloading, so it persists even if the load then
        // fails.
        this.enabled = enabled;
        preferences().edit().putBoolean(KEY_ENABLED, enabled).apply();
        if (enabled) {
            load();
        } else {
            unload();
        }
    }

    /** Plays the named effect once; the stream id, or 0 when it is not loaded. */
    public synchronized int playSe(String name) {
        // Before LOADED, a name yields nothing, so an effect whose load succeeded early still
        // cannot play while others are loading.
        Integer sampleId = (state == LOADED) ? sampleIds.get(name) : null;
        if (sampleId == null) {
            return 0;
        }
        // Plays at full volume on both sides, priority 1, no loop, normal rate; 0 means SoundPool
        // started no stream.
        int streamId = soundPool.play(sampleId, 1f, 1f, 1, 0, 1f);
        if (streamId != 0) {
            streamIds.add(streamId);
            // On the ninth recorded play, the oldest id leaves the list, so stopAll reaches only
            // the eight latest.
            if (streamIds.size() > MAX_STREAMS) {
                streamIds.removeFirst();
            }
        }
        return streamId;
    }

    public synchronized void stop(int streamId) {
        if (soundPool != null) {
            soundPool.stop(streamId);
        }
        // Boxed explicitly so the list removes the value, not the element at that index.
        streamIds.remove(Integer.valueOf(streamId));
    }

    public synchronized void stopAll() {
        if (soundPool != null) {
            for (int streamId : streamIds) {
                soundPool.stop(streamId);
            }
        }
        streamIds.clear();
    }

    public int getLoadComplete() {
        return state;
    }

    private void load() {
        // A repeated load during LOADING or after LOADED only repeats the callback; during
        // UNLOADING nothing is loaded.
        if (state == LOADING) {
            if (callBack != null) callBack.onLoadStarted();
            return;
        }
        if (state == LOADED) {
            if (callBack != null) callBack.onLoadComplete();
            return;
        }
        if (state == UNLOADING) {
            if (callBack != null) callBack.onUnloadAlreadyStarted();
            return;
        }
        File[] files = new File(context.getFilesDir(), DownloadManager.SE_DIR).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".wav");
            }
        });
        // With no effect files, state and soundPool stay as they were, and the callback hears
        // onLoadError.
        if (files == null || files.length == 0) {
            AppUtil.log("SoundEffectManager", "no sound effects in " + DownloadManager.SE_DIR);
            if (callBack != null) callBack.onLoadError();
            return;
        }
        soundPool = new SoundPool.Builder()
                .setMaxStreams(MAX_STREAMS)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build())
                .build();
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                onSampleLoaded(pool, sampleId, status);
            }
        });
        // The state and counter are set before any load starts, so completions always find LOADING
        // and the full count.
        state = LOADING;
        pendingLoads = files.length;
        loadFailed = false;
        for (File file : files) {
            String name = file.getName();
            // Strips the four characters of ".wav", for example "hit.wav" becomes "hit".
            sampleIds.put(name.substring(0, name.length() - 4), soundPool.load(file.getPath(), 1));
        }
        if (callBack != null) callBack.onLoadStart();
    }

    private synchronized void onSampleLoaded(SoundPool pool, int sampleId, int status) {
        // Ignores results from a pool that was already dropped, or those arriving after the state
        // left LOADING.
        if (pool != soundPool || state != LOADING) {
            return;
        }
        // A nonzero status is a failed load. For example, with 3 files and 1 failure, the count
        // goes 3, 2, 1, 0, state becomes LOADED, and onLoadError is called.
        if (status != 0) {
            loadFailed = true;
            sampleIds.values().remove(sampleId);
        }
        if (--pendingLoads == 0) {
            state = LOADED;
            if (callBack != null) {
                if (loadFailed) callBack.onLoadError();
                else callBack.onLoadComplete();
            }
        }
    }

    private void unload() {
        if (state == UNLOADING) {
            if (callBack != null) callBack.onUnloadAlreadyStarted();
            return;
        }
        // Nothing was loaded, so completion is reported at once and the state is left unchanged.
        if (soundPool == null) {
            if (callBack != null) callBack.onUnloadComplete();
            return;
        }
        final SoundPool pool = soundPool;
        // The fields are cleared at once, so playSe and load stop using the pool while it is still
        // being released.
        forgetPool();
        state = UNLOADING;
        if (callBack != null) callBack.onUnLoadStart();
        // Freeing the samples takes a while: the overlay shows meanwhile (state UNLOADING).
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Released outside the lock, so playSe and other synchronized calls are not
                // blocked meanwhile.
                pool.release();
                synchronized (SoundEffectManager.this) {
                    state = UNLOADED;
                    if (callBack != null) callBack.onUnloadComplete();
                }
            }
        }).start();
    }

    /**
     * Clears references only; the caller decides whether to release the pool.
     */
    private void forgetPool() {
        soundPool = null;
        sampleIds.clear();
        streamIds.clear();
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(BGMManager.PREFERENCES, Context.MODE_PRIVATE);
    }
}
