package com.ixtevex.thingcom.mower_wifi_ble.MyActivity;

import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtevex.thingcom.mower_wifi_ble.DeviceSearchRunnable;
import com.ixtevex.thingcom.mower_wifi_ble.R;
import com.ixtevex.thingcom.mower_wifi_ble.ViewAdapter.WifiAdapter;
import com.ixtevex.thingcom.mower_wifi_ble.add.WifiAddActivity;
import com.ixtevex.thingcom.mower_wifi_ble.utils.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists Wi-Fi devices. Its buttons lead to adding a device or back to the main screen.
 */
public class WifiSearchActivity extends BaseActivity implements View.OnClickListener {
    private ImageView madd, mback;


    /**
     * The adapter keeps this list, so entries added to it appear in the ListView once the adapter
     * is notified.
     */
    private List<Device> wifiList = new ArrayList<>();

    private WifiInfo currentWifiInfo;
    private TextView mWifistatus;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wife_search);
        madd = findViewById(R.id.iv_wifi_search_add);
        mback = findViewById(R.id.iv_wifi_search_back);
        mWifistatus = findViewById(R.id.tv_wifi_search_status);
        madd.setOnClickListener(this);
        mback.setOnClickListener(this);
        mWifistatus.setOnClickListener(this);

        WifiAdapter wifiAdapter = new WifiAdapter(WifiSearchActivity.this, R.layout.wifi_item, wifiList);

        ListView listView = findViewById(R.id.liv_wifi_device);
        listView.setAdapter(wifiAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_wifi_search_add:
                startActivity(new Intent(WifiSearchActivity.this, WifiAddActivity.class));
                break;
            case R.id.iv_wifi_search_back:
                // This starts MainActivity as a new screen instead of finishing the current one.
                startActivity(new Intent(WifiSearchActivity.this, MainActivity.class));
                break;
            case R.id.tv_wifi_search_status:
                DeviceSearchRunnable deviceSearchRunnable = new DeviceSearchRunnable("172.16.1.105");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // Broadcast address of the current /24 network
    private String getCurrentUdpSendIp() {
        int broadip = currentWifiInfo.getIpAddress();
        int netid = broadip & 0xff;
        int broadcast1 = (broadip >> 8) & 0xff;
        int broadcast2 = (broadip >> 16) & 0xff;
        return netid + "." + broadcast1 + "." + broadcast2 + "." + 0xff;
    }


}
