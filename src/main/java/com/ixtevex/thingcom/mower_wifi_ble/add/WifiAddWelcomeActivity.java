/*
 * Lists the mowers bound to the logged-in account. On each resume it registers the Wi-Fi SDK
 * listener and requests the bound devices, using the UID and token saved at login. didDiscovered
 * refills the device list and the row texts together, so a row's position indexes mDevices.
 * Tapping a row subscribes to that mower, makes it DataManger's device and sends a PIN query
 * through it. It then opens a PIN dialog. A matching PIN opens FragCollectionActivity; any other
 * PIN shows a toast. The add icon opens WifiSearchActivity.
 */
package com.ixtevex.thingcom.mower_wifi_ble.add;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.ixtevex.thingcom.mower_wifi_ble.MowerApplication;
import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.BaseActivity;
import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.FragCollectionActivity;
import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.MainActivity;
import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.WifiSearchActivity;
import com.ixtevex.thingcom.mower_wifi_ble.MyFragment.PinInputDialogFragment;
import com.ixtevex.thingcom.mower_wifi_ble.R;
import com.ixtevex.thingcom.mower_wifi_ble.common.BleFrameUtil;
import com.ixtevex.thingcom.mower_wifi_ble.data.DataManger;
import com.ixtevex.thingcom.mower_wifi_ble.login.LoginActivity;
import com.ixtevex.thingcom.mower_wifi_ble.utils.PreferencesUtil;
import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi home after login: lists the account's mowers, opens the search screen to add one, and
 * hands a tapped mower to DataManger for control over Wi-Fi once its PIN is given.
 */
public class WifiAddWelcomeActivity extends BaseActivity {

    /** Same order as the adapter's rows. */
    private final List<GizWifiDevice> mDevices = new ArrayList<>();
    /**
     * Each row shows the device id and MAC, separated by two spaces.
     */
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_welcome);
        findViewById(R.id.iv_wifi_welcome_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WifiAddWelcomeActivity.this, WifiSearchActivity.class));
            }
        });
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = findViewById(R.id.liv_wifi_mower);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position matches because both lists are refilled together in didDiscovered.
                GizWifiDevice device = mDevices.get(position);
                // Only subscribers get the mower's replies from the cloud.
                device.setSubscribe(MowerApplication.PRODUCT_S, true);
                DataManger.getInstance().setDevice(device);
                DataManger.status = true;
                // As over BLE: the mower's PIN reply reaches MainActivity, which keeps it in sPinNumString.
                DataManger.getInstance().write(BleFrameUtil.queryPIN(), null);
                // The entered PIN is compared with MainActivity.sPinNumString only when input
                // completes, not when the dialog opens.
                PinInputDialogFragment dialog = new PinInputDialogFragment();
                dialog.show(getSupportFragmentManager(), "pin_input_dialog");
                dialog.setOnPinInputListener(new PinInputDialogFragment.PinInputListener() {
                    @Override
                    public void onPinInputComplete(String pinNumber) {
                        // A null sPinNumString never matches, which gives the wrong-PIN toast.
                        if (pinNumber.equals(MainActivity.sPinNumString)) {
                            FragCollectionActivity.actionStart(WifiAddWelcomeActivity.this, "");
                        } else {
                            Toast.makeText(WifiAddWelcomeActivity.this, R.string.wrong_pin, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-listed on every resume, so a mower added meanwhile shows up.
        PreferencesUtil prefs = PreferencesUtil.getInstance(getApplicationContext());
        // mListener is a field set up when the activity is constructed, so it is non-null here
        // even though it is declared below. It is registered before the request so that the result
        // reaches this activity.
        GizWifiSDK.sharedInstance().setListener(mListener);
        GizWifiSDK.sharedInstance().getBoundDevices(prefs.getString(LoginActivity.UID, null),
                prefs.getString(LoginActivity.TOKEN, null));
    }

    private final GizWifiSDKListener mListener = new GizWifiSDKListener() {
        @Override
        public void didDiscovered(GizWifiErrorCode result, List<GizWifiDevice> deviceList) {
            // On failure, the previous list stays on screen.
            if (result != GizWifiErrorCode.GIZ_SDK_SUCCESS) {
                Toast.makeText(getApplicationContext(), R.string.label_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            mDevices.clear();
            mDevices.addAll(deviceList);
            // ArrayAdapter's clear and add refresh the list view themselves.
            mAdapter.clear();
            for (GizWifiDevice device : deviceList) {
                mAdapter.add(device.getDid() + "  " + device.getMacAddress());
            }
        }
    };
}
