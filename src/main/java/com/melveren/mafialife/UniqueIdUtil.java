/*
 * Builds a device identifier once and caches it in the unique SharedPreferences file. The first
 * call joins a wlan MAC string, Build.SERIAL and ANDROID_ID, then commits the result. Later calls
 * return the stored value.
 */
package com.melveren.mafialife;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.net.NetworkInterface;
import java.util.Enumeration;

public class UniqueIdUtil {

    public static String getUniqueId(Context context) {
        SharedPreferences settings = context.getSharedPreferences("unique", Context.MODE_PRIVATE);
        String uniqueId = settings.getString("uniqueId", "");
        // Only a missing or empty stored value triggers a rebuild, so the id stays fixed even if
        // its sources change.
        if (TextUtils.isEmpty(uniqueId)) {
            String addressMAC = getAddressMAC();// 网络层信息，只取网卡信息
            String deviceId = android.os.Build.SERIAL;
            String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID); // 不同的设备加上每次恢复出厂设备以后的Android ID值都可能不同
            // Joined with no separators; an empty MAC simply drops out of the string.
            uniqueId = addressMAC + deviceId + androidId;
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("uniqueId", uniqueId);
            editor.commit();
        }
        return uniqueId;
    }

    /**
     * 获取MAC地址
     */
    public static String getAddressMAC() {
        String mac = "";
        try {
            Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
            // Every interface with a hardware address is formatted, but mac keeps only the last
            // one whose name contains wlan; with no match the result is empty.
            while (enumeration.hasMoreElements()) {
                NetworkInterface nif = enumeration.nextElement();
                byte[] address = nif.getHardwareAddress();
                if (address == null || address.length == 0) {
                    continue;
                }
                StringBuilder stringBuilder = new StringBuilder();
                for (byte a : address) {
                    // Each byte becomes two uppercase hex digits and a colon, and the trailing
                    // colon is removed: 0x0A, 0xFF gives 0A:FF.
                    stringBuilder.append(String.format("%02X:", a));
                }
                if (stringBuilder.length() > 0) {
                    stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                }
                String address_str = stringBuilder.toString();
                if (nif.getName().contains("wlan")) {
                    mac = address_str;
                }
                Log.i("mac", "iF.getName()=" + nif.getName());
                Log.i("mac", "mac=" + address_str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mac;
    }
}
