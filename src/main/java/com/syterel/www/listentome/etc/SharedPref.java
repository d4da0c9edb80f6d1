/*
 * Wraps the private "setting" preferences file for integer levels.
 */
package com.syterel.www.listentome.etc;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored levels ("sound", "speed", "record"), kept across restarts.
 */
public class SharedPref {
    private SharedPreferences preferences;

    public SharedPref(Context context) {
        preferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    public int getValue(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void put(String key, int value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value.
        preferences.edit().putInt(key, value).apply();
    }
}
