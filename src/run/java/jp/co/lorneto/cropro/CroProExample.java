/*
 * Drives CroProPlugin the way Unity would. It sends the attendance event, the config and a
 * purchase, then a share for each of two campaigns against a local CroProApiServer. After each
 * share it waits for a new Unity message and prints it with the plugin's last message.
 */
package jp.co.lorneto.cropro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.CroProApiServer;

/**
 * Example: does Unity's part against the stand-in API server (reached through ShadowCroProConfig)
 * and prints what Unity receives. Run it with
 * mvn -o -q -B test -Dtest=CroProExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ShadowCroProConfig.class)
public class CroProExample {
    @Test
    public void run() throws Exception {
        Config config = Config.testConfig(RuntimeEnvironment.getApplication());
        // The server is set up with the same consumer key and secret as the plugin's config, and
        // with the campaign "spring".
        CroProApiServer server = new CroProApiServer(config.getConsumerKey(), config.getConsumerSecret(), "spring");
        server.start();
        try {
            // The plugin reaches Unity through UnityPlayer.currentActivity, so an activity must be
            // set first.
            UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
            CroProPlugin plugin = new CroProPlugin();
            plugin.croproPluginSendEvent();
            plugin.croproPluginSendConfig("player1");
            plugin.croproPluginSendPurchase(1500, "JPY");
            for (String cpn : new String[] {"spring", "winter"}) {
                // The message count before the share, so only messages sent in reply to it are
                // printed.
                int sent = UnityPlayer.sentMessages.size();
                plugin.croproPluginSendShares("player1", cpn, true, true, "CroProHandler");
                long end = System.currentTimeMillis() + 10000;
                // Polls for up to 10 s, idling the main looper so that posted callbacks run; on
                // timeout the printed list is empty.
                while (UnityPlayer.sentMessages.size() == sent && System.currentTimeMillis() < end) {
                    Thread.sleep(20);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                System.out.println("share " + cpn + ": UnitySendMessage "
                        + UnityPlayer.sentMessages.subList(sent, UnityPlayer.sentMessages.size())
                        + ", croproPluginGetMessage \"" + plugin.croproPluginGetMessage() + "\"");
            }
        } finally {
            // In finally, so the server stops even when a plugin call throws.
            server.stop();
        }
    }
}
