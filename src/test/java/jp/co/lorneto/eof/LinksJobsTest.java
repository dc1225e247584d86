/*
 * Tests the app's links and tracking: the page script interface, called by reflection through
 * GameTestSupport.js, copying invites and opening schemes, other apps, the store, Google account
 * OAuth and DID linking. It also covers push registration and notifications, Adjust events,
 * Crashlytics keys, and Analytics hits for pages and play time. Each test gets a fresh harness and
 * a launched GameActivity from launch(). Helpers wait on the main looper for toasts, started
 * intents, the game view's last request and the first matching Analytics hit. Tests that need a
 * finished startup wait for the static initialization flag themselves.
 */
package jp.co.lorneto.eof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.IActivityHandler;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The links jobs, from GameActivity, GCMIntentService and LinkDidActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPostWebView.class)
public class LinksJobsTest {
    /**
     * The application context, used for system services, preferences and strings.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private GameTestSupport app;
    private GameActivity a;
    private String host;

    @Before
    public void launch() throws Exception {
        app = new GameTestSupport();
        a = app.launch();
        host = app.server.getUrl();
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void invite() throws Exception {
        js("jsCopyInvite", "INV42");
        assertToast(R.string.SuccessCopied);
        assertEquals("INV42", ((ClipboardManager) ctx.getSystemService("clipboard")).getPrimaryClip().getItemAt(0).getText());
        // A scheme link starts an activity with exactly that URI and logs an Analytics hit whose
        // category, action and label read "invite line" plus the URI.
        js("jsOpenScheme", "line://msg/text/INV42");
        assertEquals("line://msg/text/INV42", started().getDataString());
        assertEquals("invite line line://msg/text/INV42", hit("invite", "ec", "ea", "el"));
        // An https address given to jsOpenScheme is refused with a toast rather than opened.
        js("jsOpenScheme", "https://example.com/");
        assertToast(R.string.ThisVersionCanNotOpenLink);
        // A link off the game's host opens in another app; the game page stays, even when no app takes it.
        assertNull(app.click(a, "https://example.com/news"));
        assertEquals("https://example.com/news", started().getDataString());
        // checkActivities(true) makes Robolectric throw ActivityNotFoundException when no activity
        // resolves an intent. Even then the clicked link returns null, so the page stays, while
        // jsOpenScheme shows the not-installed toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertNull(app.click(a, "mailto:friend@example.com"));
        js("jsOpenScheme", "mailto:friend@example.com");
        assertToast(R.string.AppNotInstalled);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        js("jsOpenGooglePlay");
        // The store URI is built from the app's own package name.
        assertEquals("market://details?id=jp.co.lorneto.eof", started().getDataString());
    }

    @Test
    public void otherApps() throws Exception {
        String other = "jp.co.lorneto.kznbtl", store = "market://details?id=" + other;
        assertFalse((Boolean) js("jsIsInstalledPackage", other));
        js("jsStartAppOrGooglePlay", other, store);
        assertEquals(store, started().getDataString());

        PackageInfo info = new PackageInfo();
        info.packageName = other;
        info.applicationInfo = new ApplicationInfo();
        // The other package gets a data dir beside the app's own, under the same parent.
        info.applicationInfo.dataDir = new File(ctx.getDataDir().getParentFile(), other).getPath();
        shadowOf(ctx.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = other;
        launcher.activityInfo.name = "Main";
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(other);
        // With the package and a launcher activity both registered, the package counts as
        // installed, and jsStartAppOrGooglePlay starts it instead of the store.
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(main, launcher);
        assertTrue((Boolean) js("jsIsInstalledPackage", other));
        js("jsStartAppOrGooglePlay", other, store);
        assertEquals(other, started().getPackage());
        // An empty package, an empty store URI and the app's own package each start nothing.
        // started() consumes one intent per call, so null here shows that none of the three queued
        // one.
        js("jsStartAppOrGooglePlay", "", store);
        js("jsStartAppOrGooglePlay", other, "");
        js("jsStartAppOrGooglePlay", ctx.getPackageName(), store);
        assertNull(started());

        // jsGetKizunaUid is called only after startup has finished.
        GameTestSupport.until(() -> GameActivity.is_initialization_complete);
        assertNull(js("jsGetKizunaUid"));
        // The uid is written under the package's own name in the other package's "appjoin_share"
        // preferences. It is still answered after the package is deleted.
        ctx.createPackageContext(other, 0).getSharedPreferences("appjoin_share", 0).edit().putString(other, "K7").commit();
        assertEquals("K7", js("jsGetKizunaUid"));
        shadowOf(ctx.getPackageManager()).deletePackage(other);
        assertEquals("K7", js("jsGetKizunaUid"));
    }

    /** Robolectric's AccountManager lacks getAuthTokenByFeatures: the type's first account answers it. */
    @Implements(AccountManager.class)
    public static class ShadowTokenAccountManager extends ShadowAccountManager {
        /**
         * Answers with the first account of the type; with no such account, the [0] throws
         * ArrayIndexOutOfBoundsException.
         */
        @Implementation
        protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String type, String tokenType, String[] features,
                Activity activity, Bundle addOptions, Bundle options, AccountManagerCallback<Bundle> callback, Handler handler) {
            return getAuthToken(getAccountsByType(type)[0], tokenType, options, activity, callback, handler);
        }
    }

    @Test
    @Config(shadows = {ShadowPostWebView.class, ShadowTokenAccountManager.class})
    public void googleAccount() throws Exception {
        AccountManager accounts = AccountManager.get(ctx);
        Account account = new Account("player@example.com", "com.google");
        shadowOf(accounts).addAccount(account);
        // The call runs on its own thread. An exception there fails only that thread, so the test
        // relies on waiting for the toast; with no token set, the error toast appears.
        inBackground("jsStartOAuth");
        assertToast(R.string.GoogleOAccountOAuthError);

        // The token is set for exactly this scope string. The restore request must then be a
        // request to /migration/google/restore with token=TOKEN1 as post data, which lastPage
        // joins with a space.
        accounts.setAuthToken(account, "oauth2:https://www.googleapis.com/auth/userinfo.email"
                + " https://www.googleapis.com/auth/userinfo.profile", "TOKEN1");
        inBackground("jsRestoreByOAuth");
        GameTestSupport.until(() -> lastPage().equals(host + "/migration/google/restore token=TOKEN1"));
    }

    @Test
    public void tracking() throws Exception {
        List<String> events = new ArrayList<String>();
        // Swaps Adjust's activity handler for a dynamic proxy that records each trackEvent as its
        // event token followed by its callback parameters. Methods returning boolean get false and
        // all others get null.
        ReflectionHelpers.setField(Adjust.getDefaultInstance(), "activityHandler", Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IActivityHandler.class}, (p, m, args) -> {
                    if (m.getName().equals("trackEvent")) {
                        events.add(((AdjustEvent) args[0]).eventToken + ((AdjustEvent) args[0]).callbackParameters);
                    }
                    return m.getReturnType() == boolean.class ? false : null;
                }));
        String userId = register();
        js("jsOnTutorialFinish");
        js("jsRegisterAdsSdkCollabo", "p1", "c1");
        ReflectionHelpers.setField(Adjust.getDefaultInstance(), "activityHandler", null);
        // Events in order: the one sent at registration carries user_id, the tutorial one has no
        // parameters (printed as null), and the collaboration one carries cpn and pid.
        assertEquals(List.of("na0sil{user_id=" + userId + "}", "cbcvh2null", "tprr40{cpn=c1, pid=p1}"), events);

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // With the user id cleared, a new launch must set it again from the stored account.
        crashlytics.setUserId(null);
        a = app.launch();
        assertEquals(userId, crashlytics.getUserId());
        app.open(a, host + "/mypage", null);
        app.click(a, host + "/quest");
        // After my page and then a clicked link to the quest page, the referrer key holds the
        // earlier page and the occurred key the later one.
        assertEquals(host + "/mypage " + host + "/quest",
                crashlytics.getCustomKey("referrer_page") + " " + crashlytics.getCustomKey("occurred_page"));
    }

    @Test
    public void didLink() throws Exception {
        js("jsLinkDid", "did:example:1");
        // The auth URL carries the did and the redirect URI as percent-encoded query values.
        assertEquals("https://auth.community.example/top?api_key=%7BBRINEDEX_API_KEY%7D&did=did%3Aexample%3A1"
                + "&redirect_uri=falkyrie%3A%2F%2Fverification.did", started().getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // When no activity takes the auth URL, the game view loads the result page with succeed=0
        // and the code " null".
        js("jsLinkDid", "did:example:1");
        GameTestSupport.until(() -> lastPage().equals(host + "/official_community/link/result?succeed=0&code= null"));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // Each callback URI goes through LinkDidActivity, and the intent it starts is passed to
        // GameActivity.onNewIntent. C0DE gives succeed=1 with the code, and "failed" gives
        // succeed=0 with an empty code.
        for (String code : new String[] {"C0DE", "failed"}) {
            Intent view = Intent.parseUri("falkyrie://verification.did?code=" + code, 0).setAction(Intent.ACTION_VIEW);
            Robolectric.buildActivity(LinkDidActivity.class, view).create();
            a.onNewIntent(started());
        }
        List<String[]> pages = GameTestSupport.shadow(GameTestSupport.gameView(a)).requests;
        // Three requests in all: the earlier failure and the two callbacks.
        GameTestSupport.until(() -> pages.size() == 3);
        assertEquals(host + "/official_community/link/result?succeed=1&code=C0DE", pages.get(1)[0]);
        assertEquals(host + "/official_community/link/result?succeed=0&code=", pages.get(2)[0]);
    }

    @Test
    public void push() throws Exception {
        push(new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("registration_id", "REG-1"));
        // The registration id is kept under "gcm-registration-id" in the "config" preferences; it
        // reaches the server once the player registers.
        GameTestSupport.until(() -> "REG-1".equals(ctx.getSharedPreferences("config", 0).getString("gcm-registration-id", null)));
        String userId = register();
        assertEquals("REG-1", app.server.getGcmId(userId));

        NotificationManager notifications = (NotificationManager) ctx.getSystemService("notification");
        push(new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("title", "News"));
        push(new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("title", "News")
                .putExtra("body", "0123456789abcdefghij0123456789%2BXYZ"));
        // After a title-only push and a push with a body, exactly one notification is present.
        GameTestSupport.until(() -> shadowOf(notifications).size() == 1);
        shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
        Robolectric.buildActivity(GameActivity.class, started()).create();
        // Opening the notification logs a launch hit labelled "notification" plus the body without
        // its trailing part.
        assertEquals("notification 0123456789abcdefghij0123456789", hit("launch", "ea", "el"));
    }

    @Test
    public void playData() throws Exception {
        app.open(a, host + "/terms?lang=ja", null);
        // Clock time is advanced 90 s before the pause and 60 s after it. The reported play time
        // must fall in 90 to 95 s, so the time after the pause is not counted.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(90));
        Instrumentation instrumentation = ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        instrumentation.callActivityOnPause(a);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        instrumentation.callActivityOnDestroy(a);
        app.launch();
        // The page hit's label is the path without its query, and its value is 1; the end page is
        // the same path.
        assertEquals("/terms 1", hit("page", "el", "ev"));
        assertEquals("/terms", hit("end_page", "el"));
        long played = Long.parseLong(hit("play_time", "ev"));
        assertTrue(played >= 90000 && played < 95000);
    }

    private Object js(String name, Object... args) throws Exception {
        return GameTestSupport.js(a, name, args);
    }

    private void inBackground(String name) {
        new Thread(() -> {
            try {
                js(name);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }).start();
    }

    private Intent started() {
        // Waiting on a condition that is already true runs the looper once, so pending starts are
        // recorded. The call then returns the next started intent, consuming it, or null when none
        // is queued.
        GameTestSupport.until(() -> true);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void assertToast(int text) {
        GameTestSupport.until(() -> ctx.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    private String lastPage() {
        List<String[]> pages = GameTestSupport.shadow(GameTestSupport.gameView(a)).requests;
        // Returns the URL and post data joined by a space; null post data prints as "null", and no
        // requests give "".
        return pages.isEmpty() ? "" : pages.get(pages.size() - 1)[0] + " " + pages.get(pages.size() - 1)[1];
    }

    /** Fields of the first Analytics hit of category or action kind. */
    private String hit(String kind, String... fields) {
        Map<String, String> hit = GameTestSupport.waitFor(() -> GoogleAnalytics.getInstance(ctx).getHits().stream()
                .filter(h -> kind.equals(h.get("ec")) || kind.equals(h.get("ea"))).findFirst().orElse(null));
        List<String> values = new ArrayList<String>();
        for (String field : fields) {
            values.add(hit.get(field));
        }
        return String.join(" ", values);
    }

    private String register() {
        // Registers a new player: the title tap, the terms page, the new-registration link and the
        // page after it. It then returns the user_id the app stored in the "config" preferences.
        GameTestSupport.until(() -> GameActivity.is_initialization_complete);
        a.findViewById(R.id.GameLoadingView1).performClick();
        app.serveNext(a);
        app.click(a, host + "/regist/new");
        app.serveNext(a);
        return ctx.getSharedPreferences("config", 0).getString("user_id", null);
    }

    private void push(Intent intent) {
        // Feeds the intent straight to a freshly created service's onStartCommand, with flags 0
        // and start id 1.
        Robolectric.buildService(GCMIntentService.class).create().get().onStartCommand(intent, 0, 1);
    }
}
