/*
 * Wraps one private SharedPreferences file in a process-wide singleton that getInstance hands out.
 * Every put writes through apply, and every get falls back to the caller's default when the key is
 * absent.
 */
package com.ixtevex.thingcom.mower_wifi_ble.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's settings in one SharedPreferences file.
 */
public class PreferencesUtil {
    private static final String FILE_NAME = "mower_preferences";
    private static PreferencesUtil instance;
    private SharedPreferences sp;

    private PreferencesUtil(SharedPreferences sp) {
        this.sp = sp;
    }

    public static synchronized PreferencesUtil getInstance(Context context) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // Compared by identity: if the context now yields a different SharedPreferences object
        // than the cached one, the wrapper is rebuilt around it, so getInstance does not keep
        // serving an old handle.
        if (instance == null || instance.sp != sp) {
            instance = new PreferencesUtil(sp);
        }
        return instance;
    }

    public void putString(String key, String value) {
        // apply updates the in-memory values at once, so a following get sees them, and writes to
        // disk in the background without reporting failure.
        sp.edit().putString(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public void putInt(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }
}
