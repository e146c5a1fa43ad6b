package com.ixtevex.thingcom.mower_wifi_ble.utils;

import android.content.Context;

/**
 * Holds the application context for the app's network state, set once at start.
 */
public class NetState {
    private static final NetState instance = new NetState();
    private Context mContext;

    private NetState() {
    }

    public static NetState getInstance() {
        return instance;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
    }
}
