package jp.co.lorneto.eof.lib;

public class DownloadManager {
    /** Where the sound files go, under the app's files dir: effects and music, each NAME.wav. */
    public static final String SE_DIR = "sound/se";
    public static final String BGM_DIR = "sound/bgm";

    public static DownloadManager getInstance() { throw new UnsupportedOperationException("TODO"); }

    public int getDownloadComplete() { throw new UnsupportedOperationException("TODO"); }
}
