/*
 * Routes every message between the app and the mower over one of two links: a Wi-Fi device object
 * or a BLE service and characteristic. The static status flag picks the link on each write: true
 * sends through the Wi-Fi device, false (the default) through BLE. Data arriving on either link
 * goes to DataObManger.notifyObserver, so observers see the same byte arrays whichever link is
 * active. One shared instance is expected to be set up first: init(context) before any BLE write
 * can fail, setDevice before Wi-Fi writes, and initBle before BLE writes. BLE writes are refused
 * until the notification subscription has succeeded.
 */
package com.ixtevex.thingcom.mower_wifi_ble.data;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;
import com.ixtevex.thingcom.mower_wifi_ble.Ob.DataObManger;
import com.ixtevex.thingcom.mower_wifi_ble.R;
import com.ixtevex.thingcom.mower_wifi_ble.common.MyLog;
import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiDeviceListener;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 单例设计
 * <p>
 * 提供写方法，在不同的情况下进行通信
 * <p>
 * getInstance().setDevice(mDevice);
 * getInstance().initBle(bluetoothGattService,characteristic,mBleDevice);
 * <p>
 * DataManger.getInstance().write(byte [] data ,OnWriteInterface onWriteInterface)
 */
public class DataManger {
    private static final String TAG = "Data123";

    private GizWifiDevice mDevice;

    /**
     * Reused for every Wi-Fi write: only the "binary" key is ever put, so each write overwrites
     * the previous payload.
     */
    ConcurrentHashMap<String, Object> dataMap = new ConcurrentHashMap<>();
    private BluetoothGattCharacteristic characteristic;
    /**
     * Becomes true only in onNotifySuccess and false again on notify failure; bleWrite refuses to
     * send while it is false.
     */
    private boolean isNotifySuccess;
    private boolean isBleConnect;
    private BleDevice mBleDevice;
    private BluetoothGattService bluetoothGattService;
    private Context mContext;

    private DataManger() {
    }

    /**
     * Holder idiom: the JVM creates the single instance on the first getInstance call, and class
     * initialization makes that creation happen once even across threads.
     */
    private static class DataHolder {
        public static final DataManger instance = new DataManger();
    }

    public static DataManger getInstance() {

        return DataHolder.instance;
    }

    public static byte[] spinNumByte = new byte[4];
    /**
     * Read by write() on every call; true sends over Wi-Fi and false over BLE, so changing it
     * switches the link for all later writes.
     */
    public static boolean status = false;

    /**
     * Keeps the application context rather than the caller, because bleWrite's failure paths use
     * it for toasts and strings; a BLE write that fails before init has run has no context to use.
     */
    public void init(Context context) {
        this.mContext = context.getApplicationContext();
    }

    /**
     * Registering mListener here is what routes incoming data from this device to the observers; a
     * null device fails at setListener.
     */
    public void setDevice(GizWifiDevice device) {
        mDevice = device;
        mDevice.setListener(mListener);
    }

    public GizWifiDevice getDevice() {
        return mDevice;
    }


    /**
     * Stores the device, service and characteristic that bleWrite later addresses, then subscribes
     * to notifications on that same characteristic; writes stay blocked until the subscription
     * reports success.
     */
    public void initBle(BluetoothGattService bluetoothGattService, BluetoothGattCharacteristic characteristic,BleDevice bleDevice) {
        this.bluetoothGattService = bluetoothGattService;
        this.characteristic = characteristic;
        mBleDevice = bleDevice;

        BleManager.getInstance().notify(
                mBleDevice,
                bluetoothGattService.getUuid().toString(),
                characteristic.getUuid().toString(),
                new BleNotifyCallback() {

                    @Override
                    public void onNotifySuccess() {
                        try {
                            // The link is marked ready only after this 100 ms pause, so bleWrite
                            // keeps rejecting writes during it.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        isNotifySuccess = true;
                        isBleConnect =true;
                    }

                    @Override
                    public void onNotifyFailure(final BleException exception) {
                        // Clearing the flag makes later writes take the "bluetooth disconnected"
                        // branch instead of being sent.
                        isNotifySuccess = false;
                        isBleConnect =false;

                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        MyLog.i(TAG, "onCharacteristicChanged: " + HexUtil.formatHexString(data, true));
                        // Each notification payload is passed on unchanged, which is the same
                        // route the Wi-Fi listener uses for its data.
                        DataObManger.getInstance().notifyObserver(data);


                    }
                });


    }

    /**
     * The result always comes back through onWriteInterface rather than a return value; the
     * callback may be null on either link.
     */
    public void write(byte[] data, OnWriteInterface onWriteInterface) {
        if (status) {
            GizWrite(data,onWriteInterface);

        } else {
            bleWrite(data,onWriteInterface);
        }
    }


    private GizWifiDeviceListener mListener = new GizWifiDeviceListener() {
        @Override
        public void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
            // Only successful reports that carry a non-null byte array under "binary" are
            // forwarded; any other keys in the map are ignored.
            if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
                byte[] mData = (byte[]) dataMap.get("binary");
                if (null != mData) {
                    DataObManger.getInstance().notifyObserver(mData);

                    MyLog.i(TAG, "Binary data: " + HexUtil.formatHexString(mData, true));
                }
            }
        }
    };

    /**
     * onWriteSuccess receives the exact bytes that were sent; onFailed receives a readable
     * message, either a BLE error description or a localized string.
     */
    public interface OnWriteInterface {
        void onFailed(String message);

        void onWriteSuccess(byte[] data);

    }

    private void GizWrite(byte[] sendByte, OnWriteInterface onWriteInterface) {
        dataMap.put("binary", sendByte);
        // Success is reported as soon as the map has been handed to the device's write, without
        // waiting for any reply, so this path never calls onFailed.
        mDevice.write(dataMap, 0);
        if (onWriteInterface != null) {
            onWriteInterface.onWriteSuccess(sendByte);
        }
        MyLog.i(TAG, "onWriteSuccessGiz: " + HexUtil.formatHexString(sendByte, true));
    }

    private void bleWrite(byte[] sendByte,OnWriteInterface onWriteInterface) {

        // Both conditions are required: a connected device whose notification subscription has not
        // succeeded still gets the disconnected message.
        if (BleManager.getInstance().isConnected(mBleDevice) && isNotifySuccess) {
            try {
                BleManager.getInstance().write(
                        mBleDevice,
                        bluetoothGattService.getUuid().toString(),
                        characteristic.getUuid().toString(),
                        sendByte,

                        new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess() {
                                MyLog.i(TAG, "onWriteSuccess: " + HexUtil.formatHexString(sendByte, true));

                                if (onWriteInterface != null) {
                                    onWriteInterface.onWriteSuccess(sendByte);
                                }

                            }

                            @Override
                            public void onWriteFailure(final BleException exception) {
                                MyLog.i(TAG, "onWriteFailure: " + exception.getDescription());
                                if (onWriteInterface != null) {
                                    onWriteInterface.onFailed(exception.getDescription());
                                }
                                // The user sees a toast on top of the callback, so callers don't
                                // need to show their own failure message.
                                Toast.makeText(mContext.getApplicationContext(), R.string.label_failed, Toast.LENGTH_SHORT).show();

                            }
                        });
            } catch (Exception e) {
                if (onWriteInterface != null) {
                    onWriteInterface.onFailed(e.getMessage());
                }
                Toast.makeText(mContext, R.string.label_failed, Toast.LENGTH_SHORT).show();

            }

        } else {
            // The message passed to onFailed is the same localized text the toast shows.
            if (onWriteInterface != null) {
                onWriteInterface.onFailed(mContext.getString(R.string.label_bluetooth_disconnected));
            }
            Toast.makeText(mContext, R.string.label_bluetooth_disconnected, Toast.LENGTH_SHORT).show();
        }

    }

}
