/*
 * Searches the local network for mowers and lists them. A tap on the status label reads the
 * phone's Wi-Fi IP, builds the /24 broadcast address and clears the list. It then runs a
 * DeviceSearchRunnable on a new thread. Its callbacks post added devices, the finished label and
 * failure toasts back to the UI thread, so wifiList, shared with the adapter, is changed only
 * there.
 */
package com.ixtevex.thingcom.mower_wifi_ble.MyActivity;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtevex.thingcom.mower_wifi_ble.DeviceSearchRunnable;
import com.ixtevex.thingcom.mower_wifi_ble.R;
import com.ixtevex.thingcom.mower_wifi_ble.ViewAdapter.WifiAdapter;
import com.ixtevex.thingcom.mower_wifi_ble.utils.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the mowers found on the LAN; a tap on the status label searches again. Its buttons lead to
 * adding a mower to Wi-Fi or back to the main screen.
 */
public class WifiSearchActivity extends BaseActivity implements View.OnClickListener {
    private ImageView madd, mback;


    /**
     * Backing list of wifiAdapter; it is cleared and filled in place, and the adapter reflects
     * each change after notifyDataSetChanged.
     */
    private List<Device> wifiList = new ArrayList<>();

    /**
     * Read again on every tap on the status label and used by getCurrentUdpSendIp.
     */
    private WifiInfo currentWifiInfo;
    private TextView mWifistatus;
    private WifiAdapter wifiAdapter;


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

        // The adapter holds this same list, so later changes to wifiList show without a new
        // adapter.
        wifiAdapter = new WifiAdapter(WifiSearchActivity.this, R.layout.wifi_item, wifiList);

        ListView listView = findViewById(R.id.liv_wifi_device);
        listView.setAdapter(wifiAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_wifi_search_add:
                startActivity(new Intent(WifiSearchActivity.this, AirLinkActivity.class));
                break;
            case R.id.iv_wifi_search_back:
                // Starts MainActivity rather than finishing, so this screen stays on the back
                // stack.
                startActivity(new Intent(WifiSearchActivity.this, MainActivity.class));
                break;
            case R.id.tv_wifi_search_status:
                // Searches the broadcast address of the network the phone's Wi-Fi is on.
                currentWifiInfo = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                DeviceSearchRunnable deviceSearchRunnable = new DeviceSearchRunnable(getCurrentUdpSendIp());
                // Earlier results are removed before the new search starts adding devices.
                wifiList.clear();
                wifiAdapter.notifyDataSetChanged();
                // The callbacks come on the search thread, so the views are changed on the UI thread.
                deviceSearchRunnable.setSearchCallback(new DeviceSearchRunnable.SearchDeviceCallback() {
                    @Override
                    public void onSearchFinished(boolean isCall) {
                        // isCall is ignored; the label is reset to the refresh text whenever the
                        // search ends.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mWifistatus.setText(R.string.search_refresh);
                            }
                        });
                    }

                    @Override
                    public void onSearchDevice(final Device device) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                wifiList.add(device);
                                wifiAdapter.notifyDataSetChanged();
                            }
                        });
                    }

                    @Override
                    public void onFailed(String msg) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(WifiSearchActivity.this, R.string.label_failed, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
                // Each tap starts a separate search thread.
                new Thread(deviceSearchRunnable).start();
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
        int ip = currentWifiInfo.getIpAddress();
        int octet1 = ip & 0xff;
        int octet2 = (ip >> 8) & 0xff;
        int octet3 = (ip >> 16) & 0xff;
        return octet1 + "." + octet2 + "." + octet3 + "." + 0xff;
    }


}
