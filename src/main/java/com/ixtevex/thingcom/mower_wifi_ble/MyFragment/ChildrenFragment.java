/*
 * Gives child fragments of a SettingDetailActivity one way to send a BLE frame and hear back
 * through a Handler. onCreate copies the host activity's device, GATT service and characteristic
 * and initialises the DataManger singleton. bleSendFrame then writes through DataManger and posts
 * either the frame's type or WRITE_FAILED_MSG to the caller's handler.
 */
package com.ixtevex.thingcom.mower_wifi_ble.MyFragment;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.clj.fastble.data.BleDevice;
import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.SettingDetailActivity;
import com.ixtevex.thingcom.mower_wifi_ble.R;
import com.ixtevex.thingcom.mower_wifi_ble.common.BleFrameUtil;
import com.ixtevex.thingcom.mower_wifi_ble.common.MyLog;
import com.ixtevex.thingcom.mower_wifi_ble.data.DataManger;

public class ChildrenFragment extends Fragment {
    private static final String TAG = "ChildrenFragment";
    /**
     * Handler message code posted when a write fails; frames whose type is -1 are never sent, so
     * this value cannot clash with a real frame type.
     */
    public static final int WRITE_FAILED_MSG = -1;

    private BleDevice mBleDevice;
    private BluetoothGattService bluetoothGattService;
    private BluetoothGattCharacteristic bluetoothGattCharacteristic;
    private SettingDetailActivity activityParent;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a SettingDetailActivity, or the cast throws; the three BLE handles are
        // read once here and not refreshed later.
        activityParent = (SettingDetailActivity) getActivity();
        mBleDevice = activityParent.getBleDevice();
        bluetoothGattService = activityParent.getBluetoothGattService();
        bluetoothGattCharacteristic = activityParent.getCharacteristic();

        DataManger.getInstance().init(getContext());
    }

    public SettingDetailActivity getActivityParent() {
        return activityParent;
    }

    /**
     * 蓝牙写入操作
     *
     * @param writeFrame
     * @param returnHandler
     */
    public void bleSendFrame(final byte[] writeFrame, final Handler returnHandler) {
        // The frame type is worked out before writing so the success callback can report which
        // frame went out.
        final int writeFrameType = BleFrameUtil.getSendFrameType(writeFrame);
        if (writeFrameType == -1) {
            // An unrecognised frame is dropped without writing, and the handler gets no message at
            // all.
            return;
        }
        DataManger.getInstance().write(writeFrame, new DataManger.OnWriteInterface() {
            @Override
            public void onWriteSuccess(byte[] data) {
                MyLog.i(TAG, "onWriteSuccess: ");
                // The handler receives the frame type as msg.what, so callers tell replies apart
                // by switching on that code.
                returnHandler.sendEmptyMessage(writeFrameType);
            }

            @Override
            public void onFailed(String description) {
                // The failure code reaches the handler before the toast is shown.
                returnHandler.sendEmptyMessage(WRITE_FAILED_MSG);
                Toast.makeText(getActivity(), R.string.label_failed, Toast.LENGTH_SHORT).show();
            }
        });

    }

}
