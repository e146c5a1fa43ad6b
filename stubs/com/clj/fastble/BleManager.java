// A small replacement for the BLE library, written from the app's calls; it works on android.bluetooth.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static android.bluetooth.BluetoothGatt.GATT_SUCCESS;

/**
 * Used from the main thread: gatt callbacks are handed over to it, and every app callback is posted
 * to it.
 */
public class BleManager {

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager INSTANCE = new BleManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable scanTimeout = this::cancelScan;
    private Application context;
    private BluetoothAdapter adapter;
    private boolean log;
    private int maxConnectCount = 7;
    private long operateTimeout = 5000;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private ScanCallback scanCallback;
    private BleScanCallback appScanCallback;
    private final Map<String, BleDevice> scanned = new LinkedHashMap<>();
    // Connecting and connected devices by address, in connect order.
    private final Map<String, Connection> connections = new LinkedHashMap<>();

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        context = app;
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public BleManager enableLog(boolean enable) {
        log = enable;
        return this;
    }

    public BleManager setMaxConnectCount(int count) {
        maxConnectCount = count;
        return this;
    }

    /** Time-out in ms for connect. */
    public BleManager setOperateTimeout(long timeout) {
        // The stub uses this value only as the connect time-out; in FastBle it limits operations
        // such as write and notify, while connects use setConnectOverTime. Writes, notify and MTU
        // requests here never time out.
        operateTimeout = timeout;
        return this;
    }

    public boolean isSupportBle() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        return adapter != null && adapter.isEnabled();
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    /** Starts a scan, ending any running one; each device is reported once. */
    public void scan(BleScanCallback callback) {
        cancelScan();
        if (!isBlueEnable()) {
            handler.post(() -> callback.onScanStarted(false));
            return;
        }
        appScanCallback = callback;
        scanned.clear();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BleDevice device = new BleDevice(result.getDevice());
                handler.post(() -> {
                    // This stub passes a device to onLeScan once per scan, on the main thread,
                    // where FastBle calls onLeScan on a worker thread for every result, repeats
                    // included.
                    if (this == scanCallback && scanned.put(device.getMac(), device) == null) {
                        callback.onLeScan(device);
                        callback.onScanning(device);
                    }
                });
            }
        };
        adapter.getBluetoothLeScanner().startScan(scanCallback);
        handler.post(() -> callback.onScanStarted(true));
        handler.postDelayed(scanTimeout, scanRule.getScanTimeOut());
    }

    /** Stops the scan; onScanFinished reports what was found. */
    public void cancelScan() {
        if (scanCallback == null) {
            return;
        }
        handler.removeCallbacks(scanTimeout);
        if (isBlueEnable()) {
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
        scanCallback = null;
        BleScanCallback callback = appScanCallback;
        List<BleDevice> list = new ArrayList<>(scanned.values());
        handler.post(() -> callback.onScanFinished(list));
    }

    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        handler.post(callback::onStartConnect);
        if (!isBlueEnable() || connections.containsKey(bleDevice.getMac())
                || connections.size() >= maxConnectCount) {
            handler.post(() -> callback.onConnectFail(new BleException("cannot connect now")));
            return null;
        }
        Connection c = new Connection(bleDevice, callback);
        connections.put(bleDevice.getMac(), c);
        handler.postDelayed(c.timeout, operateTimeout);
        c.gatt = bleDevice.getDevice().connectGatt(context, false, c);
        return c.gatt;
    }

    public boolean isConnected(BleDevice bleDevice) {
        return connected(bleDevice) != null;
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> list = new ArrayList<>();
        for (Connection c : connections.values()) {
            if (c.connected) {
                list.add(c.device);
            }
        }
        return list;
    }

    public BluetoothGatt getBluetoothGatt(BleDevice bleDevice) {
        Connection c = connected(bleDevice);
        return c == null ? null : c.gatt;
    }

    /** Ends a connection (onDisConnected with isActiveDisConnected true) or a connect attempt. */
    public void disconnect(BleDevice bleDevice) {
        Connection c = bleDevice == null ? null : connections.get(bleDevice.getMac());
        if (c != null) {
            c.active = true;
            end(c, GATT_SUCCESS, "connect cancelled");
        }
    }

    public void disconnectAllDevice() {
        for (BleDevice device : getAllConnectedDevice()) {
            disconnect(device);
        }
    }

    /** Stops everything; connect attempts still running end without a callback. */
    public void destroy() {
        cancelScan();
        disconnectAllDevice();
        for (Connection c : new ArrayList<>(connections.values())) {
            end(c, GATT_SUCCESS, null);
        }
    }

    public void setMtu(BleDevice bleDevice, int mtu, BleMtuChangedCallback callback) {
        Connection c = connected(bleDevice);
        if (c != null) {
            c.mtu = callback;
            if (c.gatt.requestMtu(mtu)) {
                return;
            }
            c.mtu = null;
        }
        handler.post(() -> callback.onSetMTUFailure(new BleException("set MTU failed")));
    }

    /** Enables notifications of one characteristic; its values go to callback from now on. */
    public void notify(BleDevice bleDevice, String serviceUuid, String characteristicUuid,
                       BleNotifyCallback callback) {
        Connection c = connected(bleDevice);
        BluetoothGattCharacteristic ch = c == null ? null : c.find(serviceUuid, characteristicUuid);
        BluetoothGattDescriptor d = ch == null ? null : ch.getDescriptor(CCCD);
        if (d != null && c.gatt.setCharacteristicNotification(ch, true)) {
            c.notify = callback;
            d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (c.gatt.writeDescriptor(d)) {
                return;
            }
            c.notify = null;
        }
        handler.post(() -> callback.onNotifyFailure(new BleException("notify failed")));
    }

    public void write(BleDevice bleDevice, String serviceUuid, String characteristicUuid, byte[] data,
                      BleWriteCallback callback) {
        Connection c = connected(bleDevice);
        BluetoothGattCharacteristic ch = c == null ? null : c.find(serviceUuid, characteristicUuid);
        if (ch != null) {
            c.writes.add(callback);
            // The whole array goes out in one write here; FastBle by default splits data longer
            // than 20 bytes into several writes and reports progress per packet.
            ch.setValue(data);
            if (c.gatt.writeCharacteristic(ch)) {
                return;
            }
            c.writes.removeLast();
        }
        handler.post(() -> callback.onWriteFailure(new BleException("write failed")));
    }

    private Connection connected(BleDevice bleDevice) {
        Connection c = bleDevice == null ? null : connections.get(bleDevice.getMac());
        return c != null && c.connected ? c : null;
    }

    /** Closes a link: onDisConnected once connected, else onConnectFail unless failReason is null. */
    private void end(Connection c, int status, String failReason) {
        c.gone = true;
        connections.remove(c.device.getMac());
        handler.removeCallbacks(c.timeout);
        if (c.gatt != null) {
            c.gatt.disconnect();
            c.gatt.close();
        }
        if (log) {
            Log.d("BleManager", c.device.getMac() + " closed, status " + status + ", " + failReason);
        }
        if (c.connected) {
            handler.post(() -> c.callback.onDisConnected(c.active, c.device, c.gatt, status));
        } else if (failReason != null) {
            handler.post(() -> c.callback.onConnectFail(new BleException(failReason)));
        }
    }

    /** One device's link; it is also that link's BluetoothGattCallback. */
    private final class Connection extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        final Runnable timeout = () -> end(this, BluetoothGatt.GATT_FAILURE, "connect timed out");
        final ArrayDeque<BleWriteCallback> writes = new ArrayDeque<>();
        BluetoothGatt gatt;
        BleMtuChangedCallback mtu;
        BleNotifyCallback notify;
        boolean connected;   // onConnectSuccess was sent
        boolean active;      // the app asked for the disconnect
        boolean gone;        // closed; gatt callbacks still queued are ignored

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        BluetoothGattCharacteristic find(String serviceUuid, String characteristicUuid) {
            BluetoothGattService s = gatt.getService(UUID.fromString(serviceUuid));
            return s == null ? null : s.getCharacteristic(UUID.fromString(characteristicUuid));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> {
                if (gone) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED && status == GATT_SUCCESS) {
                    gatt.discoverServices();
                } else {
                    end(this, status, "link lost, status " + status);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                if (gone || connected) {
                    return;
                }
                if (status != GATT_SUCCESS) {
                    end(this, status, "service discovery failed, status " + status);
                    return;
                }
                connected = true;
                handler.removeCallbacks(timeout);
                callback.onConnectSuccess(device, gatt, status);
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int size, int status) {
            handler.post(() -> {
                BleMtuChangedCallback cb = mtu;
                mtu = null;
                if (cb != null && status == GATT_SUCCESS) {
                    cb.onMtuChanged(size);
                } else if (cb != null) {
                    cb.onSetMTUFailure(new BleException("set MTU failed, status " + status));
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            handler.post(() -> {
                if (notify != null && status == GATT_SUCCESS) {
                    notify.onNotifySuccess();
                } else if (notify != null) {
                    notify.onNotifyFailure(new BleException("notify failed, status " + status));
                    notify = null;
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            handler.post(() -> {
                BleWriteCallback cb = writes.poll();
                if (cb != null && status == GATT_SUCCESS) {
                    cb.onWriteSuccess();
                } else if (cb != null) {
                    cb.onWriteFailure(new BleException("write failed, status " + status));
                }
            });
        }

        // Phones before API 33.
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            onCharacteristicChanged(g, ch, ch.getValue());
        }

        // API 33 and later call only this one.
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            byte[] copy = value.clone();
            handler.post(() -> {
                if (notify != null) {
                    notify.onCharacteristicChanged(copy);
                }
            });
        }
    }
}
