/*
 * Drives the game client through its jobs end to end under Robolectric: each test launches the app
 * through GameTestSupport against the test game server and runs the main looper until the app
 * reaches a state. The test plays the WebView's part by serving, in order, each page the game view
 * asks for, then checks final URLs, dialogs, the stored session, the API requests the server saw,
 * and the menus. Helpers build up states: title() waits for initialization, and inGame() adds a
 * server user, stores its account, taps the title and serves the login pages and menus. setUp
 * gives each test a fresh harness, and tearDown stops its server.
 */
package jp.co.lorneto.eof;

import static jp.co.lorneto.eof.GameTestSupport.until;
import static jp.co.lorneto.eof.GameTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.lorneto.crossborder.lib.AppUtil;
import jp.co.lorneto.eof.lib.CustomHttpRequestSync;
import jp.co.lorneto.eof.lib.DownloadManager;
import jp.co.lorneto.eof.sound.BGMManager;
import jp.co.lorneto.eof.sound.MediaPlayerManager;

/** The jobs of the game client, from the launcher against the stand-in game server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPostWebView.class)
public class GameJobsTest {
    /**
     * Per-test harness: it holds the server, the cookie store and the count of pages already
     * served.
     */
    private GameTestSupport app;
    private String host;

    /**
     * DownloadManager is a singleton that outlives a test, so its flag is reset by reflection. The
     * name "downloadComplete" must match its private field, or setField throws.
     */
    @Before
    public void setUp() throws Exception {
        // Each test has a fresh files dir: the download runs again.
        ReflectionHelpers.setField(DownloadManager.getInstance(), "downloadComplete", DownloadManager.DOWNLOAD_NONE);
        app = new GameTestSupport();
        // Base URL of the server, used as the prefix of every expected page URL.
        host = app.server.getUrl();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Launch alone does not wait for the app's startup; this waits up to 20 s for the static
     * initialization flag before the title can be tapped.
     */
    private GameActivity title() {
        GameActivity a = app.launch();
        until(() -> GameActivity.is_initialization_complete);
        return a;
    }

    /**
     * A click on the loading view is the title tap that starts authentication.
     */
    private static void tap(GameActivity a) {
        a.findViewById(R.id.GameLoadingView1).performClick();
    }

    private static boolean titleShown(GameActivity a) {
        return a.findViewById(R.id.GameLoadingView1).getVisibility() == View.VISIBLE;
    }

    /** A returning player taps the title: login, cookie page, new-terms page, and the menus' pages. */
    private GameActivity inGame() {
        GameActivity a = title();
        String[] user = app.server.addUser();
        // Storing an existing server account before the tap makes the app log in rather than
        // register.
        a.session.storeSession(user[0], user[1]);
        tap(a);
        // Each serveNext serves the oldest page request not yet served and returns the URL after
        // redirects, so these asserts also fix the order of the pages.
        assertEquals(host + "/cookie", app.serveNext(a));
        assertEquals(host + "/terms/check", app.serveNext(a));
        loadMenus(a);
        return a;
    }

    /** The bottom menus' pages load; with the game's page there, the game is on and the title gone. */
    private static void loadMenus(GameActivity a) {
        ViewGroup menu = a.findViewById(R.id.menu);
        // Only children 1 and 2 of the menu group are treated as the menus' WebViews; each one's
        // finish is reported to its own client once it has asked for a URL.
        for (int i = 1; i < 3; i++) {
            WebView view = (WebView) menu.getChildAt(i);
            shadowOf(view).getWebViewClient().onPageFinished(view, waitFor(() -> shadowOf(view).getLastLoadedUrl()));
        }
        // The game counts as on only once both the starting flag is set and the title is hidden.
        until(() -> a.starting_handler__flag && !titleShown(a));
    }

    /** The player leaves the app and comes back to it. */
    private static void leaveAndComeBack(GameActivity a) {
        // Calls the lifecycle in the order Android uses when the user leaves and returns: pause,
        // stop, restart, start, resume. The idle then runs whatever those callbacks posted.
        Instrumentation i = ShadowInstrumentation.getInstrumentation();
        i.callActivityOnPause(a);
        i.callActivityOnStop(a);
        i.callActivityOnRestart(a);
        i.callActivityOnStart(a);
        i.callActivityOnResume(a);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean sent(String... parts) {
        // True only when one request line holds every part; parts spread over different requests
        // do not count. For example, sent("/api/login", "user_id=7") needs a login request
        // carrying that id.
        return app.server.getRequests().stream().anyMatch(r -> List.of(parts).stream().allMatch(r::contains));
    }

    private static AlertDialog dialog(GameActivity a, int message) {
        // Matches only the latest dialog, and only while it is showing with exactly this message;
        // an older or dismissed dialog with the same text is ignored.
        until(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && a.getString(message).equals(String.valueOf(shadowOf(d).getMessage()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void js(GameActivity a, String name, Object... args) throws Exception {
        GameTestSupport.js(a, name, args);
        // The idle lets work that the interface posts to the main thread run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lastLoaded(GameActivity a) {
        // Element 0 of a request is its URL and element 1 its post data. The list must not be
        // empty, or get(-1) throws.
        List<String[]> requests = GameTestSupport.shadow(GameTestSupport.gameView(a)).requests;
        return requests.get(requests.size() - 1)[0];
    }

    @Test
    public void job1_launchDownloadsShowsTitleAndTapStartsAuthentication() {
        GameActivity a = app.launch();
        // The background music file must already exist with content by the time launch returns.
        assertTrue(new File(a.getFilesDir(), DownloadManager.BGM_DIR + "/battle.wav").length() > 0);
        assertTrue(titleShown(a));
        View startMsg = ((ViewGroup) a.findViewById(R.id.GameLoadingView2)).getChildAt(0);
        // The start message becomes visible some time after the title itself, so the test waits
        // for it before tapping.
        until(() -> startMsg.getVisibility() == View.VISIBLE);
        tap(a);
        until(() -> sent("POST /api/check_unique"));
    }

    @Test
    public void job2_newPlayerRegistersLogsInAndGetsTheTutorial() {
        GameActivity a = title();
        tap(a);
        assertEquals(host + "/terms", app.serveNext(a));
        // Element 1 is the post data, so a non-null value means the terms page was requested by
        // POST.
        assertNotNull(GameTestSupport.shadow(GameTestSupport.gameView(a)).requests.get(0)[1]); // posted
        // click returns the URL reached after redirects; its query carries the new user_id and
        // validation_code.
        String registered = app.click(a, host + "/regist/new");
        HashMap<String, String> p = CustomHttpRequestSync.parseRequestParams(registered.split("\\?")[1], "user_id", "validation_code");
        assertEquals(host + "/cookie", app.serveNext(a));
        assertEquals(host + "/tutorial/start", app.serveNext(a));

        // The hash and signature the app sent must equal what AppUtil computes on the device.
        String hash = AppUtil.getUserHash(a, 1, 0);
        assertTrue(sent("/api/check_unique", "user_hash=" + hash, "signature=" + AppUtil.signature(hash)));
        assertTrue(sent("/api/activate", "user_id=" + p.get("user_id"), "validation_code=" + p.get("validation_code")));
        assertTrue(sent("/api/login", "user_id=" + p.get("user_id")));
        assertEquals(p.get("user_id"), a.session.getUserId());
        // The server, too, must map the app's session id to the registered user.
        assertEquals(p.get("user_id"), app.server.userIdForSession(a.session.getSessId()));
    }

    @Test
    public void job3_returningPlayerLogsInAndErrorsOpenTheirDialogs() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // With no Wi-Fi MAC address, the tap ends in the Wi-Fi error dialog instead of a login.
        shadowOf(wifi.getConnectionInfo()).setMacAddress(null);
        GameActivity a = title();
        tap(a);
        AlertDialog noWifi = dialog(a, R.string.WiFiAddressNotConnectionErrorDialogMessage);

        // With Wi-Fi back and the player's account stored, retry logs in.
        shadowOf(wifi.getConnectionInfo()).setMacAddress("02:00:00:00:00:01");
        String[] user = app.server.addUser();
        a.session.storeSession(user[0], user[1]);
        // The neutral button retries with the restored address and the stored account.
        noWifi.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(host + "/cookie", app.serveNext(a));
        assertEquals(host + "/terms/check", app.serveNext(a));
        assertEquals(user[0], app.server.userIdForSession(a.session.getSessId()));

        // Each failure below opens its own dialog: a wrong password, an app version one below the
        // server's minimum, maintenance, and a stopped server.
        a.getSession(user[0], "wrong");
        dialog(a, R.string.RegistedUserErrorMessage);
        app.server.setMinVersion(a.getAppVersionCode() + 1);
        a.getSession(user[0], user[1]);
        dialog(a, R.string.UnsupportedVersionMessage);
        app.server.setMaintenance(true);
        a.getSession(user[0], user[1]);
        dialog(a, R.string.server_maintenance_dialog_message);
        app.server.stop();
        a.getSession(user[0], user[1]);
        AlertDialog network = dialog(a, R.string.NetworkErrorMessage);
        // The positive button restarts GameActivity with intentKeySplashTouched set to true.
        network.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = shadowOf(a).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("intentKeySplashTouched", false));
        // The click dismissed the dialog, so it is shown again to reach its negative button, which
        // finishes the activity.
        network.show();
        network.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void job4_sessionExpiredShowsTitleAndLogsInAgain() {
        GameActivity a = inGame();
        String oldSession = a.session.getSessId();
        // The expired page clears the session id and shows the title again; login then runs by
        // itself, with no tap, and yields a new session.
        app.open(a, host + "/session/expired", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(titleShown(a));
        assertNull(a.session.getSessId());
        assertEquals(host + "/cookie", app.serveNext(a));
        assertEquals(host + "/terms/check", app.serveNext(a));
        until(() -> !titleShown(a));
        assertNotEquals(oldSession, a.session.getSessId());
        assertNotNull(app.server.userIdForSession(a.session.getSessId()));
    }

    @Test
    public void job5_migrationStoresTheIssuedAccountAndLogsIn() {
        GameActivity a = title();
        String[] user = app.server.addUser();
        // The change message opens the migration page and hides the title; coming back to the app
        // must not bring the title back.
        a.findViewById(R.id.changeMsg).performClick();
        assertEquals(host + "/migration", app.serveNext(a));
        assertFalse(titleShown(a));
        leaveAndComeBack(a);
        assertFalse(titleShown(a));

        // A wrong password shows the migration error; its positive button returns the game view to
        // the migration page.
        app.open(a, host + "/migration/issue", "user_id=" + user[0] + "&password=wrong");
        dialog(a, R.string.MigrationErrorMessage).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(host + "/migration", app.serveNext(a));

        String issued = app.open(a, host + "/migration/issue", "user_id=" + user[0] + "&password=" + user[1]);
        // The issued page's final URL carries the new password, inst_id and validation_code that
        // the app stores and reports back.
        HashMap<String, String> p = CustomHttpRequestSync.parseRequestParams(issued.split("\\?")[1], "new_password", "inst_id", "validation_code");
        assertEquals(user[0], a.session.getUserId());
        assertEquals(p.get("new_password"), a.session.getPassword());
        assertEquals(host + "/cookie", app.serveNext(a));
        assertTrue(sent("POST /api/migrated", "user_id=" + user[0], "inst_id=" + p.get("inst_id"), "validation_code=" + p.get("validation_code")));
        assertEquals(user[0], app.server.userIdForSession(a.session.getSessId()));
        assertEquals(host + "/terms/check", app.serveNext(a));
        // Back in the app, the game goes on as after a tap on the title.
        leaveAndComeBack(a);
        assertFalse(titleShown(a));
        // After migration, coming back requests /terms/check once more before the menus load.
        assertEquals(host + "/terms/check", app.serveNext(a));
        loadMenus(a);
    }

    @Test
    public void job6_navigationHistoryReloadAndMenus() throws Exception {
        GameActivity a = inGame();
        assertEquals(0, a.stateGameMenu); // reload only on /terms/check
        js(a, "jsGoMyPage");
        assertEquals(host + "/mypage", app.serveNext(a));
        // Going to my page sets the menu state to 1.
        assertEquals(1, a.stateGameMenu);

        js(a, "jsGoBack");
        assertEquals(host + "/terms/check", app.serveNext(a));
        // The device decodes the sound effects (Robolectric's SoundPool waits to be told); till then keys are locked.
        GameTestSupport.loadEffects();
        // Back at /terms/check, with the effects loaded, the back key shows the can't-go-back
        // toast instead of navigating.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.app_cantGoBack), ShadowToast.getTextOfLatestToast());
        js(a, "jsReloadView");
        assertEquals(host + "/terms/check", app.serveNext(a));

        View subMenu = ((ViewGroup) a.findViewById(R.id.menu)).getChildAt(1);
        js(a, "jsGateSubMenu");
        assertEquals(View.VISIBLE, subMenu.getVisibility());
        // The second toggle hides the sub menu only after 300 ms of looper time.
        js(a, "jsGateSubMenu");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.INVISIBLE, subMenu.getVisibility());

        // Runs every jsGo method except jsGoBack. Dropping "jsGo" gives the requestPath key: for
        // example, jsGoMyPage looks up "viewMyPage", and the game view must load its full path. js
        // finds only zero-argument methods here, so any jsGo method that takes parameters throws
        // NoSuchMethodException.
        for (Method m : GameTestSupport.shadow(GameTestSupport.gameView(a)).getJavascriptInterface("android").getClass().getDeclaredMethods()) {
            String name = m.getName();
            if (name.startsWith("jsGo") && !name.equals("jsGoBack")) {
                js(a, name);
                assertEquals(name, AppConsts.getFullPath(a.requestPath.get("view" + name.substring(4))), lastLoaded(a));
            }
        }
    }

    @Test
    public void job7_finishAppStopsTheMusicAndFinishes() throws Exception {
        // Gives each media source a duration of 1000 ms and no preparation delay, so Robolectric's
        // MediaPlayer can prepare the music.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        GameActivity a = title();
        tap(a);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> heard = new ArrayList<String>();
        // The callback records only play and stop, in order.
        BGMManager.getInstance().setCallback(new MediaPlayerManager.Callback() {
            public void onEnabled(boolean isEnabled) {}
            public void onContinue(String name) {}
            public void onPause(String name) {}
            public void onPlay(String name) { heard.add("play " + name); }
            public void onStop(String name) { heard.add("stop " + name); }
        });
        js(a, "jsPlayBgm", "title");
        assertEquals(List.of("play title"), heard);

        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        assertEquals(a.getString(R.string.FinishApp), menu.getItem(0).getTitle());
        // The FinishApp item stops the playing title music before finishing the activity.
        a.onOptionsItemSelected(menu.getItem(0));
        assertEquals(List.of("play title", "stop title"), heard);
        assertTrue(a.isFinishing());
    }
}
