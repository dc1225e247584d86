/*
 * Checks CroProPlugin and CroProManager against a CroProApiServer started for each test with the
 * config's consumer key, secret and the campaign "spring". Tests trigger plugin calls, then wait
 * through await, which pumps the main looper for up to 10 s. They assert on the server's received
 * requests, the messages Unity got, the plugin's last message, and the DialogActivity the plugin
 * asked to start.
 */
package jp.co.lorneto.cropro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import jp.co.lorneto.cropro.activity.DialogActivity;
import jp.co.lorneto.cropro.entity.CommonResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.server.CroProApiServer;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ShadowCroProConfig.class)
public class CroProTest {
    private final CroProPlugin plugin = new CroProPlugin();
    private Application app;
    private CroProApiServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Config config = Config.testConfig(app);
        server = new CroProApiServer(config.getConsumerKey(), config.getConsumerSecret(), "spring");
        server.start();
        // The plugin reaches Unity through currentActivity; some tests set it to null to run
        // without Unity.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The list is static and would otherwise keep messages from earlier tests.
        UnityPlayer.sentMessages.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Checks every 20 ms, idling the main looper each time so posted callbacks run; fails with
        // "timed out" after 10 s.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for n requests, all accepted, and gives their parameters. */
    private Map<String, String> accepted(int n, int index) throws InterruptedException {
        // Waits for at least n, then asserts exactly n, so an extra request by then fails. Every
        // request must carry errorCode 0.
        await(() -> server.getReceived().size() >= n);
        List<CroProApiServer.Request> received = server.getReceived();
        for (CroProApiServer.Request request : received) {
            assertEquals(0, request.errorCode);
        }
        assertEquals(n, received.size());
        return received.get(index).params;
    }

    private String awaitUnity(int n) throws InterruptedException {
        await(() -> UnityPlayer.sentMessages.size() >= n);
        // n counts from 1, so awaitUnity(2) returns the second message.
        return UnityPlayer.sentMessages.get(n - 1);
    }

    @Test
    public void pluginAndManagerSendTheAttendanceEvent() throws Exception {
        plugin.croproPluginSendEvent();
        CroProManager.sendEvent(app);
        Map<String, String> event = accepted(2, 0);
        assertEquals("1", event.get("tracking"));
        // The plugin's request and the manager's request carry the same uuid.
        assertEquals(event.get("uuid"), accepted(2, 1).get("uuid"));
    }

    @Test
    public void sendConfigSendsThePid() throws Exception {
        plugin.croproPluginSendConfig("p1");
        assertEquals("p1", accepted(1, 0).get("pid"));
    }

    @Test
    public void configAlreadyAcceptedIsNotSentAgain() throws Exception {
        plugin.croproPluginSendConfig("p1");
        plugin.croproPluginSendConfig("p1");
        plugin.croproPluginSendConfig("p2");
        // The repeated "p1" sends nothing, so exactly two requests arrive and the second carries
        // "p2".
        assertEquals("p2", accepted(2, 1).get("pid"));
    }

    @Test
    public void sendPurchaseSendsPriceAndCurrencyWithoutUnityActivity() throws Exception {
        plugin.croproPluginSendEvent();
        UnityPlayer.currentActivity = null;
        plugin.croproPluginSendPurchase(1500, "JPY");
        // The event is sent first, so the purchase is request index 1; the int 1500 arrives as
        // "1500.0".
        Map<String, String> purchase = accepted(2, 1);
        assertEquals("1500.0", purchase.get("purchase"));
        assertEquals("JPY", purchase.get("currency"));
    }

    @Test
    public void shareGivesTheServersCodeAndMessage() throws Exception {
        plugin.croproPluginSendShares("p1", "spring", true, true, "Handler");
        assertEquals("Handler.onCroProCallBack(0)", awaitUnity(1));
        assertEquals("accepted", plugin.croproPluginGetMessage());
        assertEquals("spring", server.getReceived().get(0).params.get("cpn"));
        plugin.croproPluginSendShares("p1", "autumn", true, true, "Handler");
        // "autumn" is not the server's campaign, so Unity gets code 7 and the message "campaign
        // not found"; neither share starts an activity.
        assertEquals("Handler.onCroProCallBack(7)", awaitUnity(2));
        assertEquals("campaign not found", plugin.croproPluginGetMessage());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void optedOutShareGives9AndTheSettingsDialog() throws Exception {
        // With ad tracking limited, the share gives code 9 and the ad-id dialog, and no request
        // reaches the server.
        Settings.Secure.putInt(app.getContentResolver(), "limit_ad_tracking", 1);
        plugin.croproPluginSendShares("p1", "spring", true, true, "Handler");
        assertEquals("Handler.onCroProCallBack(9)", awaitUnity(1));
        assertEquals(CommonResponse.ERROR_MESSAGE_ADVERTISION_ID, plugin.croproPluginGetMessage());
        assertEquals(DialogActivity.TYPE_ADID_FAIL, dialogType(shadowOf(app).getNextStartedActivity()));
        assertTrue(server.getReceived().isEmpty());
    }

    @Test
    public void networkFailureGives8AndTheDialogRetriesTheShare() throws Exception {
        // With the server down, the share gives code 8 and the network dialog. After a restart,
        // the dialog's positive button sends the share again, which gives code 0 and the only
        // request the server receives.
        server.stop();
        plugin.croproPluginSendShares("p1", "spring", true, true, "Handler");
        assertEquals("Handler.onCroProCallBack(8)", awaitUnity(1));
        assertEquals(CommonResponse.ERROR_MESSAGE_NETWORK, plugin.croproPluginGetMessage());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.TYPE_NETWORK_FAIL, dialogType(intent));

        server.start();
        Robolectric.buildActivity(DialogActivity.class, intent).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Handler.onCroProCallBack(0)", awaitUnity(2));
        assertEquals("spring", accepted(1, 0).get("cpn"));
    }

    @Test
    public void shareWithoutCallbackOrUnityActivitySendsNothingToUnity() throws Exception {
        // Three shares: one without a Unity activity, one with the fourth argument false, and one
        // normal. Exactly two reach the server, and only the last sends a message to Unity.
        UnityPlayer.currentActivity = null;
        plugin.croproPluginSendShares("p1", "spring", true, true, "Handler");
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.croproPluginSendShares("p1", "spring", true, false, "Handler");
        plugin.croproPluginSendShares("p1", "spring", true, true, "Handler");
        awaitUnity(1);
        accepted(2, 0);
        assertEquals(Arrays.asList("Handler.onCroProCallBack(0)"), UnityPlayer.sentMessages);
    }

    private static int dialogType(Intent intent) {
        assertEquals(DialogActivity.class.getName(), intent.getComponent().getClassName());
        // The dialog type is the int extra keyed by DialogActivity's simple name; TYPE_NONE when
        // it is missing.
        return intent.getIntExtra(DialogActivity.class.getSimpleName(), DialogActivity.TYPE_NONE);
    }
}
