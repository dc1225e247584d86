package jp.co.lorneto.eof;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

import jp.co.lorneto.eof.lib.Analytics;

/**
 * The play data of a run, kept in the preferences prefsName: the visits to each page (by path), the
 * time played in the foreground (ms) and the page the run ended on, with the player's user id. At the
 * next start sendEvaluationData sends them through Analytics and clears them; the user id stays.
 */
public class EvaluationDataManager {
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_PAGES = "pages";
    private static final String KEY_PLAY_TIME = "play_time";
    private static final String KEY_END_PAGE = "end_page";

    private final SharedPreferences prefs;
    private final Analytics analytics;
    // Start of the foreground time not counted yet (elapsed realtime), -1 when none.
    private long resumeTime = -1;
    private String lastPage;

    public EvaluationDataManager(Activity activity, String prefsName, Analytics analytics) {
        prefs = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        this.analytics = analytics;
    }

    /** Sends the play data recorded so far (one event a page, the play time, the end page) and clears it. */
    public synchronized void sendEvaluationData() {
        String userId = prefs.getString(KEY_USER_ID, null);
        JSONObject pages = getPages();
        for (Iterator<String> paths = pages.keys(); paths.hasNext(); ) {
            String path = paths.next();
            analytics.sendEvaluationEvent(userId, "page", path, pages.optLong(path));
        }
        long playTime = prefs.getLong(KEY_PLAY_TIME, 0);
        if (playTime > 0) {
            analytics.sendEvaluationEvent(userId, "play_time", null, playTime);
        }
        String endPage = prefs.getString(KEY_END_PAGE, null);
        if (endPage != null) {
            analytics.sendEvaluationEvent(userId, "end_page", endPage, 1);
        }
        prefs.edit().remove(KEY_PAGES).remove(KEY_PLAY_TIME).remove(KEY_END_PAGE).commit();
    }

    /** Counts a visit to the page of url; only its path is kept, as queries may carry passwords. */
    public synchronized void addPageData(String url) {
        String path = Uri.parse(url).getPath();
        if (path == null || path.isEmpty()) {
            return;
        }
        JSONObject pages = getPages();
        try {
            pages.put(path, pages.optLong(path) + 1);
        } catch (JSONException e) {
            return;
        }
        lastPage = path;
        prefs.edit().putString(KEY_PAGES, pages.toString()).commit();
    }

    /** Adds the time played since setResumeTime to the play time. */
    public synchronized void setLifeTime() {
        if (resumeTime < 0) {
            return;
        }
        long played = SystemClock.elapsedRealtime() - resumeTime;
        prefs.edit().putLong(KEY_PLAY_TIME, prefs.getLong(KEY_PLAY_TIME, 0) + played).commit();
        resumeTime = -1;
    }

    /** The app comes to the foreground: play time runs from now. */
    public synchronized void setResumeTime() {
        resumeTime = SystemClock.elapsedRealtime();
    }

    /** The run ends: counts the time still running and keeps the page it ended on. */
    public synchronized void setEndData() {
        setLifeTime();
        if (lastPage != null) {
            prefs.edit().putString(KEY_END_PAGE, lastPage).commit();
        }
    }

    public synchronized void setUserID(String userId) {
        prefs.edit().putString(KEY_USER_ID, userId).commit();
    }

    private JSONObject getPages() {
        try {
            return new JSONObject(prefs.getString(KEY_PAGES, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
