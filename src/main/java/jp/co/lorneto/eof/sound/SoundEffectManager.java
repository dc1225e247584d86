package jp.co.lorneto.eof.sound;

import android.content.Context;

public class SoundEffectManager {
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

    public static SoundEffectManager getInstance() { throw new UnsupportedOperationException("TODO"); }
    public void init(Context context) { throw new UnsupportedOperationException("TODO"); }
    public void setCallBack(SoundEffectLoadCallBack callBack) { throw new UnsupportedOperationException("TODO"); }
    public void loadStart() { throw new UnsupportedOperationException("TODO"); }
    public void setEnabled(boolean enabled) { throw new UnsupportedOperationException("TODO"); }
    public int playSe(String name) { throw new UnsupportedOperationException("TODO"); }
    public void stop(int streamId) { throw new UnsupportedOperationException("TODO"); }
    public void stopAll() { throw new UnsupportedOperationException("TODO"); }
    public int getLoadComplete() { throw new UnsupportedOperationException("TODO"); }
}
