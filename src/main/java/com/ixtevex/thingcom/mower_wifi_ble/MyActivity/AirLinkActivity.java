/*
 * Screen that starts Wi-Fi onboarding of a device through GizWifiSDK in AirLink mode as soon as it
 * is created, and shows the outcome in a status label. The SDK reports back through mListener,
 * which the activity registers as the SDK listener before starting onboarding.
 */
package com.ixtevex.thingcom.mower_wifi_ble.MyActivity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.ixtevex.thingcom.mower_wifi_ble.R;
import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.gizwits.gizwifisdk.enumration.GizWifiConfigureMode;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.enumration.GizWifiGAgentType;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;

import java.util.ArrayList;
import java.util.List;

public class AirLinkActivity extends BaseActivity implements View.OnClickListener{

    private TextView mStatus;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_wifi_add_airliink);
        mStatus = findViewById(R.id.tv_airlink_status);
        // mListener is set by a field initializer, so it already exists before onCreate.
        // Registering it before the onboarding call lets the result reach this screen, and mStatus
        // is found first so the listener can write to it.
        GizWifiSDK.sharedInstance().setListener(mListener);
        String ssid = "your_ssid";
        String key = "your_key";
        GizWifiConfigureMode mode = GizWifiConfigureMode.GizWifiAirLink;
        String softAPSSIDPrefix = null; //softAP发现模式的热点前缀
        int timeout = 60; //等待配置完成或超时的时间
        List<GizWifiGAgentType> gAgentTypes = new ArrayList<>();
        // Only ESP-type modules are targeted by this onboarding.
        gAgentTypes.add(GizWifiGAgentType.GizGAgentESP);

        boolean bind = false; //指定是否绑定当前用户
        GizWifiSDK.sharedInstance().setDeviceOnboardingDeploy(ssid, key, mode, softAPSSIDPrefix, timeout, gAgentTypes, bind);

    }

    @Override
    public void onClick(View view) {

    }

    GizWifiSDKListener mListener = new GizWifiSDKListener() {

        //设置设备配置信息的时候会调用这个
        @Override
        public void didSetDeviceOnboarding(GizWifiErrorCode result, String mac, String did, String productKey) {
            // Any code other than success or the running state counts as failure; the running code
            // means the task has started, not that it has finished.
            if(result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
                // 配置成功
                mStatus.setText(R.string.toast_secsecondary_true);
            } else if(result == GizWifiErrorCode.GIZ_SDK_DEVICE_CONFIG_IS_RUNNING) {
                // 开启配置任务成功
                mStatus.setText("waiting..");
            } else {
                // 配置失败
                mStatus.setText(R.string.label_failed);
            }
        }

    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
