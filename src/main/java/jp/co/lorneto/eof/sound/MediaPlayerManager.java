package jp.co.lorneto.eof.sound;

import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;

import jp.co.lorneto.crossborder.lib.AppUtil;

/**
 * Plays one looping track at a time, a NAME.wav file of a directory, on a MediaPlayer, and tells a
 * Callback what it does. The track sounds only while the player's sound setting (enabled) and the
 * app's momentary switch (tempEnabled) are both on; the track asked for is kept meanwhile and
 * sounds as soon as both are on again.
 */
public class MediaPlayerManager {
    public interface Callback {
        void onEnabled(boolean isEnabled);
        void onContinue(String name);
        void onPause(String name);
        void onPlay(String name);
        void onStop(String name);
    }

    /** Where the NAME.wav tracks are. */
    protected File dir;
    protected boolean enabled = true;
    private boolean tempEnabled = true;
    private Callback callback;
    private MediaPlayer player;
    private String name;

    public synchronized void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** Makes the named track the current one; it plays from its start unless it is already the current one. */
    protected synchronized void play(String name) {
        if (!name.equals(this.name)) {
            stopPlayer();
            this.name = name;
        }
        continueMp();
    }

    /** Sounds the current track: on where it was paused, or from its start when no player holds it. */
    public synchronized void continueMp() {
        if (name == null || !enabled || !tempEnabled) {
            return;
        }
        if (player != null) {
            if (!player.isPlaying()) {
                player.start();
                if (callback != null) callback.onContinue(name);
            }
            return;
        }
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(new File(dir, name + ".wav").getPath());
            mp.setLooping(true);
            mp.prepare();
        } catch (IOException e) {
            AppUtil.log("MediaPlayerManager", "cannot play " + name + ": " + e);
            mp.release();
            return;
        }
        mp.start();
        player = mp;
        if (callback != null) callback.onPlay(name);
    }

    /** Stops the music and forgets the current track. */
    public synchronized void stopMpAll() {
        stopPlayer();
        name = null;
    }

    /** The app's momentary switch: off pauses the track, on sounds it again. */
    public synchronized void setTempEnabled(boolean enabled) {
        tempEnabled = enabled;
        if (enabled) {
            continueMp();
        } else if (player != null && player.isPlaying()) {
            player.pause();
            if (callback != null) callback.onPause(name);
        }
    }

    /** The player's sound setting: off stops the track (it stays the current one); the callback hears it either way. */
    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            stopPlayer();
        }
        if (callback != null) callback.onEnabled(enabled);
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    /** A fresh start: no player, no current track, the momentary switch on. */
    protected void reset() {
        if (player != null) {
            player.release();
            player = null;
        }
        name = null;
        tempEnabled = true;
    }

    private void stopPlayer() {
        if (player != null) {
            player.release();
            player = null;
            if (callback != null) callback.onStop(name);
        }
    }
}
