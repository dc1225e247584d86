package jp.co.lorneto.eof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DigupDeviceInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void versionOneJsonHasEveryKeyWithNullForMissingValues() throws Exception {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId("358240051111110");
        shadowOf(phone).setSubscriberId("");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi.getConnectionInfo()).setMacAddress("0a:1b:2c:3d:4e:5f");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");

        JSONObject json = new JSONObject(DigupDeviceInfo.getDeviceInfoToString(app, 2));
        assertEquals(1, json.getInt("version"));
        JSONObject data = json.getJSONObject("data");
        assertEquals(9, data.length());
        assertEquals("jp.co.lorneto.eof", data.getString("appPackage"));
        assertEquals(1, data.getInt("appVersion"));
        assertEquals("358240051111110", data.getString("deviceId"));
        assertTrue(data.isNull("subscriberId"));
        assertEquals("0a:1b:2c:3d:4e:5f", data.getString("wifiMac"));
        assertTrue(data.isNull("bluetoothAddress"));
        assertEquals(Build.MODEL, data.getString("productName"));
        assertEquals(Build.SERIAL, data.getString("productSerial"));
        assertEquals("a1b2c3d4", data.getString("androidId"));
        assertEquals(json.toString(), DigupDeviceInfo.getDeviceInfo(app).toString());
    }

    @Test
    public void versionBelowOneGivesNullAndEmptyString() {
        assertNull(DigupDeviceInfo.getDeviceInfo(app, 0));
        assertEquals("", DigupDeviceInfo.getDeviceInfoToString(app, 0));
    }
}
