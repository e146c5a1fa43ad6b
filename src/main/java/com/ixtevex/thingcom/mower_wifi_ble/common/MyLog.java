/*
 * Forwards info and debug messages unchanged to android.util.Log under the caller's tag.
 */
package com.ixtevex.thingcom.mower_wifi_ble.common;

import android.util.Log;

/**
 * The app's log, over android.util.Log.
 */
public class MyLog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
