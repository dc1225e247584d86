/*
 * Starts GameServer, points AppConsts at it and builds the launcher activity. It then loops: idle
 * the main looper, build any activity the app asked to start, complete pending sound-effect loads
 * and report. report gathers labelled strings, and show prints only those whose value changed
 * since the last pass. The loop ends after 3 s with no change, or after 60 s in all.
 */
package jp.co.lorneto.eof;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jp.co.lorneto.eof.lib.DownloadManager;
import jp.co.lorneto.eof.sound.SoundEffectManager;
import stubs.server.GameServer;

/**
 * The start: the stand-in game server on this machine, and the app launched under Robolectric as
 * Android launches it (the manifest's launcher activity, from the launcher intent, then each
 * activity it starts). The app runs until nothing changes for 3 s; what it shows is printed as it
 * comes: the activity, the title (splash), the pages the game view loads or posts, the server's
 * requests, dialogs and toasts.
 *
 *     mvn -B test -Dtest=StartGame -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPostWebView.class)
public class StartGame {
    /**
     * The last value printed for each label; show compares against it.
     */
    private final Map<String, String> shown = new HashMap<String, String>();

    @Test
    public void start() throws Exception {
        GameServer server = new GameServer();
        server.start();
        AppConsts.setHost(server.getUrl());
        System.out.println("game server: " + server.getUrl());
        Application app = RuntimeEnvironment.getApplication();
        // The package manager resolves the manifest's launcher activity into this intent.
        ActivityController<? extends Activity> running = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        report(running.get(), server);

        // quiet is the time of the last change; end caps the run at 60 s even if output keeps
        // changing.
        long quiet = System.currentTimeMillis(), end = quiet + 60000;
        while (System.currentTimeMillis() - quiet < 3000 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric records startActivity calls instead of acting on them; each recorded
            // intent is built here in turn.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                // The previous activity is destroyed only if it called finish; otherwise it is
                // left as it is and no longer reported.
                if (running.get().isFinishing()) {
                    running.pause().stop().destroy();
                }
                running = launch(next);
                report(running.get(), server);
            }
            // Runs before report, so a load finished here shows in the same pass.
            decodeEffects(app);
            // Only a pass that printed something resets the quiet timer.
            if (report(running.get(), server)) {
                quiet = System.currentTimeMillis();
            }
            // Gives the server and the app's background threads time to move between passes.
            Thread.sleep(50);
        }
        System.out.println("idle");
        server.stop();
    }

    private ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
        System.out.println("intent: " + intent);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The device's part: its SoundPool decodes the effects it is given (Robolectric's waits to be told). */
    private static void decodeEffects(Application app) {
        // Reads the manager's private pool by field name; 1 is SoundEffectManager.LOADING.
        SoundPool pool = ReflectionHelpers.getField(SoundEffectManager.getInstance(), "soundPool");
        if (pool != null && SoundEffectManager.getInstance().getLoadComplete() == 1) {
            for (File file : new File(app.getFilesDir(), DownloadManager.SE_DIR).listFiles()) {
                // Marks each file as successfully loaded, which fires the pool's completion
                // listener so the manager can reach LOADED.
                shadowOf(pool).notifyPathLoaded(file.getPath(), true);
            }
        }
    }

    /** Prints what changed; true when something did. */
    private boolean report(Activity activity, GameServer server) {
        // Labels activity reports with " (finishing)" once finish was called.
        boolean changed = show("activity", activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        List<String> requests = server.getRequests();
        for (int i = 0; i < requests.size(); i++) {
            // One label per request index, so each new request prints once.
            changed |= show("server " + i, requests.get(i));
        }
        if (activity instanceof GameActivity) {
            View title = activity.findViewById(R.id.GameLoadingView1);
            String splash = "closed";
            if (title.getVisibility() == View.VISIBLE) {
                // Lists the visible parts of the title screen: spinner, start message and
                // change-device message; "closed" when the title is hidden.
                splash = "title" + (visible(activity.findViewById(R.id.progressBar1)) ? ", spinner" : "")
                        + (visible(((ViewGroup) activity.findViewById(R.id.GameLoadingView2)).getChildAt(0)) ? ", start message (tap to start)" : "")
                        + (visible(activity.findViewById(R.id.changeMsg)) ? ", change-device message" : "");
            }
            changed |= show("splash", splash);
            changed |= show("sound effects loading", String.valueOf(visible(activity.findViewById(R.id.seLoading))));
            WebView game = activity.findViewById(R.id.game_wv);
            ShadowPostWebView view = Shadow.extract(game);
            String url = game.getUrl();
            // When the view has no URL but loaded data with a base URL, the base URL is reported
            // instead.
            if (url == null && view.getLastLoadDataWithBaseURL() != null) {
                url = "data at " + view.getLastLoadDataWithBaseURL().baseUrl;
            }
            changed |= show("game view", String.valueOf(url));
            for (int i = 0; i < view.requests.size(); i++) {
                String[] r = view.requests.get(i);
                // r[0] is the address and r[1] the posted body, or null for a plain load.
                changed |= show("game view request " + i, (r[1] == null ? "load " + r[0] : "post " + r[0] + " " + r[1]));
            }
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            // Only the latest dialog is reported, with "(closed) " once it is dismissed.
            changed |= show("dialog", (dialog.isShowing() ? "" : "(closed) ") + shadowOf(dialog).getMessage());
        }
        if (ShadowToast.shownToastCount() > 0) {
            // The count is in the label, so a new toast prints even when its text repeats.
            changed |= show("toast " + ShadowToast.shownToastCount(), ShadowToast.getTextOfLatestToast());
        }
        return changed;
    }

    private static boolean visible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private boolean show(String what, String value) {
        // put returns the previous value, null on first use. For example, a first "closed" prints,
        // and the same "closed" next pass does not.
        if (Objects.equals(shown.put(what, value), value)) {
            return false;
        }
        System.out.println(what + ": " + value);
        return true;
    }
}
