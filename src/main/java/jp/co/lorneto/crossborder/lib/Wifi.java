package jp.co.lorneto.crossborder.lib;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Reads this device's Wi-Fi MAC address.
 */
public class Wifi {
    private final WifiManager wifiManager;

    public Wifi(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    /** The MAC address, or null when there is no Wi-Fi or it gives none. */
    public String getWifiMacAddress() {
        if (wifiManager == null) {
            return null;
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        String mac = (info == null) ? null : info.getMacAddress();
        return (mac == null || mac.isEmpty()) ? null : mac;
    }
}
