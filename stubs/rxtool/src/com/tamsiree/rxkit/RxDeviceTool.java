// Stand-in for RxTool's RxDeviceTool class, written from this app's calls.
package com.tamsiree.rxkit;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

public class RxDeviceTool {

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The Wi-Fi MAC address, or the platform's "02:00:00:00:00:00" when none is given. */
    public static String getMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        String mac = info == null ? null : info.getMacAddress();
        return mac == null ? "02:00:00:00:00:00" : mac;
    }

    /** Build.SERIAL, or manufacturer and model where the platform hides the serial. */
    @SuppressWarnings("deprecation")
    public static String getUniqueSerialNumber() {
        String serial = Build.SERIAL;
        if (serial == null || serial.isEmpty() || Build.UNKNOWN.equals(serial)) {
            serial = Build.MANUFACTURER + "-" + Build.MODEL;
        }
        return serial;
    }
}
