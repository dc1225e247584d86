/*
 * Checks the device-info JSON the app builds from telephony, Wi-Fi, build values and the secure
 * settings under Robolectric: version 1 gives fixed keys in a fixed order, with null for each
 * value that was not obtained. Versions below 1 give null from the object form and an empty string
 * from the string form.
 */
package jp.co.lorneto.eof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DigupDeviceInfoTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void versionOneJsonWithNullForMissingOrEmptyValues() {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId("358240051111110");
        // An empty subscriber id is expected as JSON null, not as an empty string.
        shadowOf(phone).setSubscriberId("");
        shadowOf(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()).setMacAddress("0a:1b:2c:3d:4e:5f");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");

        String json = "{\"version\":1,\"data\":{\"appPackage\":\"jp.co.lorneto.eof\",\"appVersion\":1,"
                + "\"deviceId\":\"358240051111110\",\"subscriberId\":null,\"wifiMac\":\"0a:1b:2c:3d:4e:5f\","
                + "\"bluetoothAddress\":null,\"productName\":\"" + Build.MODEL + "\",\"productSerial\":\"" + Build.SERIAL
                + "\",\"androidId\":\"a1b2c3d4\"}}";
        assertEquals(json, DigupDeviceInfo.getDeviceInfoToString(app));
        // Asking getDeviceInfo for version 2 still gives the same text, with "version":1, as the
        // no-argument string call.
        assertEquals(json, DigupDeviceInfo.getDeviceInfo(app, 2).toString());

        // Without the phone-state permission the device id counts as not obtained.
        shadowOf(phone).setReadPhoneStatePermission(false);
        assertEquals(json.replace("\"358240051111110\"", "null"), DigupDeviceInfo.getDeviceInfoToString(app));
    }

    @Test
    public void versionBelowOneGivesNullAndEmptyString() {
        // Version 0 is below 1: the object form is null and the string form is the empty string.
        assertNull(DigupDeviceInfo.getDeviceInfo(app, 0));
        assertEquals("", DigupDeviceInfo.getDeviceInfoToString(app, 0));
    }
}
