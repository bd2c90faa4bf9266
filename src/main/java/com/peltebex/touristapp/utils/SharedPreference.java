package com.peltebex.touristapp.utils;

import android.content.Context;

/**
 * String values kept in the app's "appstate" preferences. A key that was never set reads as "".
 */
public class SharedPreference {
    private static final String FILE = "appstate";

    public static void setPreference(Context context, String key, String value) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static String getPreference(Context context, String key) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(key, "");
    }
}
