package com.jalridor.android.utils;

import android.content.Context;
import android.graphics.Typeface;

import com.tortaza.sdk.TortazaDeveloper;

import java.lang.reflect.Field;

public class FontUtil {

    /**
     * Replaces Typeface.MONOSPACE with the asset font; views pick it up through the theme's
     * android:typeface="monospace". Any failure (missing asset, field not writable) is logged and
     * the system font stays.
     */
    public static void setDefaultFont(Context context, String assetName) {
        try {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), assetName);
            Field field = Typeface.class.getDeclaredField("MONOSPACE");
            field.setAccessible(true);
            field.set(null, typeface);
        } catch (Exception e) {
            TortazaDeveloper.Log.e("FontUtil", "Default font not set: " + e);
        }
    }
}
