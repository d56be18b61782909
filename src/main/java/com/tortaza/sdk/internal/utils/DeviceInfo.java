/*
 * Gathers device identity and status values from Android system services. The MAC address is
 * cached in InternalPreferences after its first successful lookup, while the other getters query
 * the platform each time and substitute fallbacks for null results. getDeviceStatus combines
 * BatteryUtil readings, the Wi-Fi name and signal bars, and a supplied Location into one
 * DeviceStatus, scaling location values to integers.
 */
package com.tortaza.sdk.internal.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.tortaza.sdk.internal.DeviceStatus;
import com.tortaza.sdk.internal.InternalPreferences;

public class DeviceInfo {
    /**
     * calculateSignalLevel maps the RSSI onto this many levels, so the stored strength runs from 0
     * to 4.
     */
    private static final int NUM_OF_SIGNAL_STRENGTH_BARS = 5;

    public static String getMacAddress(Context context) {

        String macAddress = InternalPreferences.getDeviceMacAddress(context);

        // Hardware is queried only when nothing is cached, and only a non-null result is cached,
        // so a missing address is retried on the next call.
        if (null == macAddress) {

            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            if (wifiInfo == null) return null;
            macAddress = wifiInfo.getMacAddress();
            if (macAddress != null) {
                // Colons become dashes and letters become lower-case, so the cached and returned
                // form differs from the platform's.
                macAddress = macAddress.replace(":", "-");
                macAddress = macAddress.toLowerCase();
                InternalPreferences.setDeviceMacAddress(macAddress, context);
            }
        }

        return macAddress;
    }

    public static String getDeviceIdentificationNumber(Context context) {
        TelephonyManager mngr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = mngr.getDeviceId();
        // Callers never receive null; a fixed placeholder replaces a missing id.
        if (deviceId == null) deviceId = "0000000000";
        return deviceId;
    }

    public static String getPhoneNumber(Context context) {
        TelephonyManager mngr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNum = mngr.getLine1Number();
        // A missing number comes back as an empty string rather than null.
        if (null == phoneNum) phoneNum = "";
        return phoneNum;
    }

    public static String getPhoneName() {
        String phoneStr;
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            phoneStr = bluetoothAdapter.getName();
            // Falls back to the model name when the adapter name is null or blank, or when any
            // exception occurs, such as a device with no Bluetooth adapter.
            if (null == phoneStr || phoneStr.trim().equalsIgnoreCase("")) {
                phoneStr = Build.MODEL;
            }
        } catch (Exception ex) {
            phoneStr = Build.MODEL;
        }
        return phoneStr;
    }


    public static String getCurrentConnectionSsid(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        String ssid;
        // Returns a fixed text rather than null when Wi-Fi is not connected; otherwise the SSID
        // exactly as the platform reports it.
        if (!wifiNetworkInfo.isConnected()) {
            ssid = "Not Connected";
        } else {
            WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            ssid = wifiInf.getSSID();
        }
        return ssid;
    }

    public static DeviceStatus getDeviceStatus(Context context, Location userLocation) {
        DeviceStatus phoneStat = new DeviceStatus();
        phoneStat.setBattery((int) BatteryUtil.getBatteryPercentage(context));
        phoneStat.setPluggedIn(BatteryUtil.isBatteryCharging(context) ? 1 : 0);

        phoneStat.setWifiSsid(getCurrentConnectionSsid(context));
        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (null != wifiMan && null != wifiMan.getConnectionInfo()) {
            // Signal strength is set only when connection info is present; otherwise it is left
            // unset on the DeviceStatus.
            int signalStrength = WifiManager.calculateSignalLevel(wifiMan.getConnectionInfo().getRssi(), NUM_OF_SIGNAL_STRENGTH_BARS);

            phoneStat.setSignalStrength(signalStrength);
        }
        phoneStat.setWifiSsid(getCurrentConnectionSsid(context));

        // userLocation must not be null. Coordinates become integer microdegrees, e.g. 51.5074
        // becomes 51507400; accuracy becomes hundredths of a metre, e.g. 12.34 gives 1234; the fix
        // time goes from milliseconds to seconds.
        int lat = (int) (userLocation.getLatitude() * 1000000);
        int lon = (int) (userLocation.getLongitude() * 1000000);
        int accuracy = (int) (userLocation.getAccuracy() * 100);
        float speed = (userLocation.getSpeed());
        float bearing = (userLocation.getBearing());
        long timeSec = (userLocation.getTime() / 1000);

        phoneStat.setLatitude(lat);
        phoneStat.setLongitude(lon);
        phoneStat.setLocationAccuracy(accuracy);
        phoneStat.setSpeed(speed);
        phoneStat.setBearing(bearing);
        phoneStat.setTimeSec(timeSec);
        return phoneStat;
    }
}
