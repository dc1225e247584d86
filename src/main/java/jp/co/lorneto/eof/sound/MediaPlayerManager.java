package jp.co.lorneto.eof.sound;

public class MediaPlayerManager {
    public interface Callback {
        void onEnabled(boolean isEnabled);
        void onContinue(String name);
        void onPause(String name);
        void onPlay(String name);
        void onStop(String name);
    }
}
