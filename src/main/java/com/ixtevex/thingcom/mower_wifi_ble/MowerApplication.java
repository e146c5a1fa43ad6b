/*
 * Process-wide setup run once when the application starts. It initializes the data manager,
 * configures the BLE manager, starts tracking network state, starts GizWifiSDK with the app
 * credentials and one product, and turns on crash reporting.
 */
package com.ixtevex.thingcom.mower_wifi_ble;

import android.app.Application;

import com.clj.fastble.BleManager;
import com.ixtevex.thingcom.mower_wifi_ble.data.DataManger;
import com.ixtevex.thingcom.mower_wifi_ble.utils.NetState;
import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class MowerApplication extends Application {

    /**
     * 机智云帐号
     */
    public static final String APP_ID = "YOUR_GIZWITS_APP_ID";
    /**
     * Paired with APP_ID in the appInfo map given to GizWifiSDK at startup; the product pair goes
     * into the product list.
     */
    public static final String APP_S = "YOUR_GIZWITS_APP_SECRET";
    public static final String PRODUCT_KEY = "YOUR_GIZWITS_PRODUCT_KEY";
    public static final String PRODUCT_S = "YOUR_GIZWITS_PRODUCT_SECRET";


    @Override
    public void onCreate() {
        super.onCreate();
        DataManger.getInstance().init(getApplicationContext());
        //蓝牙连接的初始化
        BleManager.getInstance().init(this);
        // Allows up to seven BLE connections at once, with a 5000 ms timeout on each BLE
        // operation.
        BleManager.getInstance()
                .enableLog(true)
                .setMaxConnectCount(7)
                .setOperateTimeout(5000);
        //网络状态
        NetState.getInstance().init(getApplicationContext());

        //初始化SDK，得到需要兼容的设备的列表,在启动设备注册之前就应该初始化
        ConcurrentHashMap<String, String> appInfo = new ConcurrentHashMap<>();
        // The SDK takes the app credentials as one key map and a list with one map per product;
        // only one product is registered here.
        appInfo.put("appId", APP_ID);
        appInfo.put("appSecret", APP_S);
        List<ConcurrentHashMap<String, String>> productInfos = new LinkedList<>();
        ConcurrentHashMap<String, String> product0 = new ConcurrentHashMap<>();
        product0.put("productKey", PRODUCT_KEY);
        product0.put("productSecret", PRODUCT_S);
        productInfos.add(product0);
        GizWifiSDK.sharedInstance().startWithAppInfo(getApplicationContext(), appInfo, productInfos, null, true);

        //初始化腾讯bugly框架
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }
}
