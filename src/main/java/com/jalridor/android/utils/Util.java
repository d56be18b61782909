package com.jalridor.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Patterns;

import java.util.Locale;
import java.util.regex.Pattern;

public class Util {

    /**
     * Digits, spaces, '-', '(' and ')', with an optional leading '+', as
     * PhoneNumberFormattingTextWatcher writes them. Blank text also matches.
     */
    private static final Pattern PHONE_NUMBER = Pattern.compile("\\s*\\+?[0-9 ()\\-]*");

    /**
     * Same test as the engine's startConnection, so a host with or without ":port" (a host name
     * or an IP address) passes here only if the engine accepts it too. Null or blank fails.
     */
    public static boolean validateServiceUrl(String url) {
        return url != null && url.trim().length() > 0
                && (Patterns.WEB_URL.matcher(url).matches() || Patterns.IP_ADDRESS.matcher(url).matches());
    }

    /**
     * Blank is valid; callers store it as the no-number marker. Null fails.
     */
    public static boolean validatePhoneNumber(String phoneNumber) {
        return phoneNumber != null && PHONE_NUMBER.matcher(phoneNumber).matches();
    }

    /**
     * @return the package's versionName, or "" if it cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * For example, 3725 gives "01:02:05".
     */
    public static String formatIntoHHMMSS(long seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }
}
