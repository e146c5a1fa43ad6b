/*
 * Shows the mower's battery level and whether it is at the station or on the lawn, and sends
 * go-to-work and back-to-station commands over BLE. The view starts in a "not connected" state
 * with both command buttons disabled. updateUI fills in the state from a base-status reply and
 * enables the buttons. setTimerTask starts a Timer that posts QUERY_BASE_MSG to
 * UpdateStatusHandler, which writes a base query through DataManger. onPause stops the timer
 * through cancleTimer. The device, service and characteristic are copied from the
 * FragCollectionActivity host on every resume.
 */
package com.ixtevex.thingcom.mower_wifi_ble.MyFragment;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.FragCollectionActivity;
import com.ixtevex.thingcom.mower_wifi_ble.R;
import com.ixtevex.thingcom.mower_wifi_ble.common.BleFrameUtil;
import com.ixtevex.thingcom.mower_wifi_ble.common.MyLog;
import com.ixtevex.thingcom.mower_wifi_ble.data.DataManger;

import java.util.Timer;
import java.util.TimerTask;

public class StatusFragment extends Fragment{

    private static final String TAG = "StatusFragment";
    private FragCollectionActivity activityParent;
    private BleDevice mBleDevice;
    private BluetoothGattService bluetoothGattService;
    private BluetoothGattCharacteristic bluetoothGattCharacteristic;
    private TextView mbattery;
    private ImageButton mBatteryButton;
    private Button mStatusStation;
    private Button mStatusLawon;
    private Button mOnStationLabel;
    private Button mOnLawnLabel;
    public ImageButton mConnectButton;
    public TextView mConnectLabel;
    private Button mMowerControl;
    private Timer mTimer;
    /**
     * updateUI indexes this table with battery level / 10, so its 11 entries cover levels 0 to
     * 109. For example, 57 gives index 5, which is battery2, and 100 gives index 10, which is
     * battery4.
     */
    private int[] imageId = {
            R.drawable.battery0, R.drawable.battery1,
            R.drawable.battery1,R.drawable.battery2,
            R.drawable.battery2,R.drawable.battery2,
            R.drawable.battery3,R.drawable.battery3,
            R.drawable.battery3,R.drawable.battery4,
            R.drawable.battery4,
    };
    public static final int QUERY_BASE_MSG =0x10;
    private UpdateStatusHandler updateHandler;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityParent = (FragCollectionActivity) getActivity();
        DataManger.getInstance().init(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.status_layout, container, false);
        mbattery = view.findViewById(R.id.tv_battery);
        mStatusStation = view.findViewById(R.id.bt_goto_work);
        mStatusLawon = view.findViewById(R.id.bt_back_station);
        // DataManger.status selects which of two connect buttons in the layout is made visible and
        // wired up as mConnectButton.
        if (DataManger.status) {
            mConnectButton = view.findViewById(R.id.bt_connect_control1);
            mConnectButton.setVisibility(View.VISIBLE);
        }else {
            mConnectButton = view.findViewById(R.id.bt_connect_control);
            mConnectButton.setVisibility(View.VISIBLE);
        }
        mMowerControl = view.findViewById(R.id.bt_mower_control);
        mBatteryButton = view.findViewById(R.id.bt_battery);
        mOnLawnLabel = view.findViewById(R.id.label_status_lawn);
        mOnStationLabel = view.findViewById(R.id.label_status_station);
        mConnectLabel = view.findViewById(R.id.connect_bt_text);
        mStatusStation.setText(R.string.noconnect_label);
        mStatusLawon.setText(R.string.noconnect_label);
        mStatusLawon.setEnabled(false);
        mStatusStation.setEnabled(false);
        mConnectLabel.setText(R.string.label_bluetooth_disconnected);
        mStatusStation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataManger.getInstance().write(BleFrameUtil.goToWork(), null);
            }
        });
        mStatusLawon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataManger.getInstance().write(BleFrameUtil.backToStation(), null);
            }
        });
        mConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the device is connected, a press disconnects it. Otherwise the host
                // activity is closed. mBleDevice is set in onResume, before any click can happen.
                if (BleManager.getInstance().isConnected(mBleDevice)) {
                    BleManager.getInstance().disconnect(mBleDevice);
                } else {
                    activityParent.finish();
                }
            }
        });
        mMowerControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityParent.changePage(3);
            }
        });
        return view;
    }

    private void getBaseStatus() {
        DataManger.getInstance().write(BleFrameUtil.queryBase(), null);
    }

    public void updateUI(byte[] baseMessage) {
        // Byte 0 holds the battery level and byte 3 the status code. updateUI reads no other
        // bytes.
        byte batteryPower = baseMessage[0];
        byte statusCode = baseMessage[3];
        mBatteryButton.setImageDrawable(activityParent.getDrawable(imageId[batteryPower / 10]));
        mStatusStation.setText(R.string.label_go_work);
        mStatusLawon.setText(R.string.label_back_station);
        // Status code 0x01 greys the station label. Any other code greys the lawn label. The other
        // label goes back to normal.
        if (statusCode == 0x01) {
            mOnStationLabel.setBackground(activityParent.getDrawable(R.drawable.bt_shap_gray));
            mOnLawnLabel.setBackground(activityParent.getDrawable(R.drawable.bt_shap_normal));
        }else {
            mOnLawnLabel.setBackground(activityParent.getDrawable(R.drawable.bt_shap_gray));
            mOnStationLabel.setBackground(activityParent.getDrawable(R.drawable.bt_shap_normal));
        }
        mConnectLabel.setText(R.string.label_bluetooth_connected);
        mConnectLabel.bringToFront();
        MyLog.i(TAG, "updateMowerVersion: 割草机状态码 " + statusCode);
        mStatusLawon.setEnabled(true);
        mStatusStation.setEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    public void setTimerTask(){
        // The null check stops a second timer from starting. cancleTimer sets mTimer back to null,
        // so a later call can start it again.
        if (mTimer==null) {
            mTimer = new Timer();
            // Handler() binds to the Looper of the thread that calls setTimerTask. The timer
            // thread only posts a message, so getBaseStatus runs on that Looper's thread.
            updateHandler = new UpdateStatusHandler();
            mTimer.schedule(new TimerTask() {
                public void run() {
                    updateHandler.sendEmptyMessage(QUERY_BASE_MSG);
                }
            }, 700, 10000);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling stops each time the fragment pauses, and onResume here does not start it again.
        cancleTimer();
    }

    public void cancleTimer(){
        if (mTimer!=null) {
            MyLog.i(TAG, "时钟停止");
            mTimer.cancel();
            mTimer = null;
        }
    }



    @Override
    public void onStop() {
        super.onStop();
        MyLog.i(TAG,"onStop: ");
    }

    @Override
    public void onResume() {
        super.onResume();
        MyLog.i(TAG,"onResume: ");
        // The references are read again on each resume, so the connect button always uses the
        // host's current device.
        mBleDevice = activityParent.getBleDevice();
        bluetoothGattService = activityParent.getBluetoothGattService();
        bluetoothGattCharacteristic = activityParent.getCharacteristic();
    }

    private class UpdateStatusHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == QUERY_BASE_MSG) {
                MyLog.i(TAG, "onStart: 当前蓝牙设备"+ mBleDevice);
                getBaseStatus();
            }
        }
    }
}
