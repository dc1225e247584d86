/*
 * Uses one process-wide instance to fetch a sound list from the server at /sound/list. For each
 * name in the list's "se" and "bgm" arrays, it downloads NAME.wav into sound/se or sound/bgm under
 * the app's files dir, skipping files already there. start runs this on a new thread and, under
 * the instance's lock, lets only one run go at a time. The state moves to RUNNING, then to
 * COMPLETE or ERROR, and the callback last given to start hears the result. A failed run can be
 * started again, and it fetches only the files still missing.
 */
package jp.co.lorneto.eof.lib;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.lorneto.crossborder.lib.AppUtil;
import jp.co.lorneto.eof.AppConsts;
import jp.co.lorneto.eof.lib.CustomHttpRequestSync.ApiResultCode;
import jp.co.lorneto.eof.lib.CustomHttpRequestSync.Method;

/**
 * Downloads the sound files the game plays from the game server into the app's files dir, once:
 * files already there are kept.
 */
public class DownloadManager {
    /** Where the sound files go, under the app's files dir: effects and music, each NAME.wav. */
    public static final String SE_DIR = "sound/se";
    public static final String BGM_DIR = "sound/bgm";

    /** getDownloadComplete(): not started, running, all files there, failed. */
    public static final int DOWNLOAD_NONE = 0, DOWNLOAD_RUNNING = 1, DOWNLOAD_COMPLETE = 2, DOWNLOAD_ERROR = 3;

    private static final String SOUND_LIST_PATH = "/sound/list";
    private static final int TIMEOUT = 30 * 1000;

    public interface DownloadCallBack {
        /** Called on the download's thread. */
        void onDownloadComplete();

        /** Called on the download's thread. */
        void onDownloadError();
    }

    /**
     * Created eagerly, with a private constructor, so every caller shares one download state.
     */
    private static final DownloadManager instance = new DownloadManager();

    /**
     * Read and written only under this instance's lock.
     */
    private int downloadComplete = DOWNLOAD_NONE;
    private DownloadCallBack callBack;

    private DownloadManager() {
    }

    public static DownloadManager getInstance() {
        return instance;
    }

    public synchronized int getDownloadComplete() {
        return downloadComplete;
    }

    /** Starts the download unless it runs already; callBack hears how it ended. */
    public synchronized void start(Context context, DownloadCallBack callBack) {
        // The callback is replaced before the running check, so a second caller takes over the
        // result of a run already going.
        this.callBack = callBack;
        if (downloadComplete == DOWNLOAD_RUNNING) {
            return;
        }
        downloadComplete = DOWNLOAD_RUNNING;
        final File filesDir = context.getApplicationContext().getFilesDir();
        new Thread(new Runnable() {
            public void run() {
                boolean ok = download(filesDir);
                DownloadCallBack done;
                // The state and the callback are read together under the lock. The callback itself
                // is called after the lock is released, so a retry from inside it can call start
                // again without waiting on this block.
                synchronized (DownloadManager.this) {
                    downloadComplete = ok ? DOWNLOAD_COMPLETE : DOWNLOAD_ERROR;
                    done = DownloadManager.this.callBack;
                }
                if (done != null) {
                    if (ok) {
                        done.onDownloadComplete();
                    } else {
                        done.onDownloadError();
                    }
                }
            }
        }).start();
    }

    private boolean download(File filesDir) {
        CustomHttpRequestSync request = new CustomHttpRequestSync();
        // A null data map makes a plain GET with no query. The host comes from AppConsts when the
        // run starts.
        ApiResultCode code = request.execute(AppConsts.getFullPath(SOUND_LIST_PATH), null, Method.METHOD_GET);
        // Every code other than OK fails the run: failed, maintenance, network or system error.
        if (code != ApiResultCode.RESULT_OK) {
            AppUtil.log("DownloadManager", "sound list: " + code);
            return false;
        }
        JSONObject list = request.getResponseJSON();
        // The effects go first. If they fail, the music is not tried. A missing array means
        // nothing to fetch for that kind.
        return downloadAll(list.optJSONArray("se"), SE_DIR, filesDir)
                && downloadAll(list.optJSONArray("bgm"), BGM_DIR, filesDir);
    }

    private boolean downloadAll(JSONArray names, String dir, File filesDir) {
        if (names == null) {
            return true;
        }
        File dest = new File(filesDir, dir);
        // The directory is created only when it is not already there. A failed creation fails the
        // run.
        if (!dest.isDirectory() && !dest.mkdirs()) {
            return false;
        }
        for (int i = 0; i < names.length(); i++) {
            // For example, the name "hit" in the se array gives the file sound/se/hit.wav and the
            // URL path /sound/se/hit.wav.
            String name = names.optString(i) + ".wav";
            File file = new File(dest, name);
            // Only a finished download is renamed into place, so an existing file counts as done.
            // Its size and contents are not checked.
            if (file.exists()) {
                continue;
            }
            try {
                downloadFile(AppConsts.getFullPath("/" + dir + "/" + name), file);
            } catch (IOException e) {
                AppUtil.log("DownloadManager", "download failed: " + name + " " + e);
                // The first failure stops the run. Files fetched before it stay and are skipped on
                // the next try.
                return false;
            }
        }
        return true;
    }

    // Written to a temporary file first, so that a broken download leaves no file behind.
    private void downloadFile(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        File tmp = new File(file.getPath() + ".tmp");
        try {
            // A status other than 200 is treated like a failed connection.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            // The rename runs only after both streams have closed, so the final file is complete.
            if (!tmp.renameTo(file)) {
                throw new IOException("cannot write " + file);
            }
        } finally {
            connection.disconnect();
            // This also runs after a successful rename, when the temporary file no longer exists,
            // so it only clears what a failed attempt left behind.
            tmp.delete();
        }
    }
}
