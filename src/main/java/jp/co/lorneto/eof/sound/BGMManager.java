package jp.co.lorneto.eof.sound;

import android.content.Context;

public class BGMManager {
    public static BGMManager getInstance() { throw new UnsupportedOperationException("TODO"); }
    public void init(Context context) { throw new UnsupportedOperationException("TODO"); }
    public void setCallback(MediaPlayerManager.Callback callback) { throw new UnsupportedOperationException("TODO"); }
    public void playBGM(String name) { throw new UnsupportedOperationException("TODO"); }
    public void stopMpAll() { throw new UnsupportedOperationException("TODO"); }
    public void continueMp() { throw new UnsupportedOperationException("TODO"); }
    public void setTempEnabled(boolean enabled) { throw new UnsupportedOperationException("TODO"); }
    public void setEnabled(boolean enabled) { throw new UnsupportedOperationException("TODO"); }
    public boolean isEnabled() { throw new UnsupportedOperationException("TODO"); }
}
