package com.peltera.watchface.digigen.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's data store: a plain SharedPreferences file named by the caller. The key is kept as it
 * was passed; nothing is encrypted with it.
 */
public class PelteraData {

    private final SharedPreferences preferences;
    private final String key;

    public PelteraData(Context context, String name, String key) {
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        this.key = key;
    }

    public int getInt(String name, int defaultValue) {
        return preferences.getInt(name, defaultValue);
    }

    public void putInt(String name, int value) {
        preferences.edit().putInt(name, value).commit();
    }

    public long getLong(String name, long defaultValue) {
        return preferences.getLong(name, defaultValue);
    }

    public void putLong(String name, long value) {
        preferences.edit().putLong(name, value).commit();
    }
}
