package com.ixtevex.thingcom.mower_wifi_ble;

import com.tencent.bugly.crashreport.CrashReport;

/**
 * The app's own Application for tests: Bugly reports go to a closed port on this machine, then
 * MowerApplication.onCreate runs as on a phone.
 */
public class TestMowerApplication extends MowerApplication {
    @Override
    public void onCreate() {
        CrashReport.setServerUrl("http://127.0.0.1:9/");
        super.onCreate();
    }
}
