// A small replacement for the BLE library, written from the app's calls; it works on android.bluetooth.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One scan at a time and one BluetoothGatt per device. State is guarded by this object's lock,
 * because the phone calls the gatt callbacks on a binder thread (and Robolectric calls them
 * synchronously inside the gatt method). Every app callback is posted to the main thread.
 */
public class BleManager {

    private static final String TAG = "BleManager";
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager INSTANCE = new BleManager();

    private Application context;
    private BluetoothAdapter adapter;
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean logEnabled;
    private int maxConnectCount = 7;
    private long operateTimeout = 5000;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();

    // The running scan, if any.
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    private BleScanCallback appScanCallback;
    private Runnable scanTimeout;
    private final Map<String, BleDevice> scanned = new LinkedHashMap<>();

    // Connecting and connected devices by address, in connect order.
    private final Map<String, Connection> connections = new LinkedHashMap<>();

    public static BleManager getInstance() {
        return INSTANCE;
    }

    /** Binds the manager to the app; anything left from before is closed without callbacks. */
    public synchronized void init(Application app) {
        forget();
        context = app;
        handler = new Handler(Looper.getMainLooper());
        BluetoothManager bm = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bm != null ? bm.getAdapter() : BluetoothAdapter.getDefaultAdapter();
    }

    public BleManager enableLog(boolean enable) {
        logEnabled = enable;
        return this;
    }

    public synchronized BleManager setMaxConnectCount(int count) {
        maxConnectCount = count;
        return this;
    }

    /** Time-out in ms for connect, setMtu, notify and write. */
    public synchronized BleManager setOperateTimeout(long timeout) {
        operateTimeout = timeout;
        return this;
    }

    public boolean isSupportBle() {
        return context != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        return adapter != null && adapter.isEnabled();
    }

    public synchronized void initScanRule(BleScanRuleConfig config) {
        scanRule = config != null ? config : new BleScanRuleConfig.Builder().build();
    }

    // ---- scanning ----

    public synchronized void scan(final BleScanCallback callback) {
        if (callback == null) {
            return;
        }
        BluetoothLeScanner s = isBlueEnable() ? adapter.getBluetoothLeScanner() : null;
        if (s == null || scanCallback != null) {
            log("scan not started: " + (s == null ? "Bluetooth off" : "already scanning"));
            post(() -> callback.onScanStarted(false));
            return;
        }
        final ScanCallback sc = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                found(this, result);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult r : results) {
                    found(this, r);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                log("scan failed: " + errorCode);
                synchronized (BleManager.this) {
                    if (scanCallback == this) {
                        endScan();
                    }
                }
            }
        };
        scanner = s;
        scanCallback = sc;
        appScanCallback = callback;
        scanned.clear();
        try {
            s.startScan(sc);
        } catch (RuntimeException e) {
            log("startScan: " + e);
            scanner = null;
            scanCallback = null;
            appScanCallback = null;
            post(() -> callback.onScanStarted(false));
            return;
        }
        post(() -> callback.onScanStarted(true));
        long time = scanRule.getScanTimeOut();
        if (time > 0) {
            scanTimeout = () -> {
                synchronized (BleManager.this) {
                    if (scanCallback == sc) {
                        endScan();
                    }
                }
            };
            handler.postDelayed(scanTimeout, time);
        }
    }

    /** Stops the scan early; onScanFinished still reports what was found. */
    public synchronized void cancelScan() {
        endScan();
    }

    private synchronized void found(ScanCallback sc, ScanResult result) {
        if (scanCallback != sc || result == null || result.getDevice() == null) {
            return;
        }
        final BleDevice device = new BleDevice(result.getDevice());
        String mac = device.getMac();
        if (scanned.containsKey(mac)) {
            return;
        }
        scanned.put(mac, device);
        final BleScanCallback callback = appScanCallback;
        post(() -> {
            callback.onLeScan(device);
            callback.onScanning(device);
        });
    }

    private void endScan() {
        ScanCallback sc = scanCallback;
        if (sc == null) {
            return;
        }
        final BleScanCallback callback = appScanCallback;
        final List<BleDevice> list = new ArrayList<>(scanned.values());
        scanCallback = null;
        appScanCallback = null;
        if (scanTimeout != null) {
            handler.removeCallbacks(scanTimeout);
            scanTimeout = null;
        }
        try {
            scanner.stopScan(sc);
        } catch (RuntimeException e) {
            log("stopScan: " + e);
        }
        scanner = null;
        post(() -> callback.onScanFinished(list));
    }

    // ---- connections ----

    public synchronized BluetoothGatt connect(BleDevice bleDevice, final BleGattCallback callback) {
        if (callback != null) {
            post(callback::onStartConnect);
        }
        String fail = null;
        Connection old = null;
        if (bleDevice == null || bleDevice.getDevice() == null) {
            fail = "no device";
        } else if (context == null || !isBlueEnable()) {
            fail = "Bluetooth is not enabled";
        } else {
            old = connections.get(bleDevice.getMac());
            if (old != null && !old.connected) {
                fail = "already connecting";
            } else if (old == null && connections.size() >= maxConnectCount) {
                fail = "too many connections (max " + maxConnectCount + ")";
            }
        }
        if (fail != null) {
            failConnect(callback, fail);
            return null;
        }
        if (old != null) {
            // Already connected: the new callback takes over.
            old.callback = callback;
            final Connection c = old;
            if (callback != null) {
                post(() -> callback.onConnectSuccess(c.device, c.gatt, BluetoothGatt.GATT_SUCCESS));
            }
            return old.gatt;
        }
        final Connection c = new Connection(bleDevice, callback);
        connections.put(bleDevice.getMac(), c);
        c.timeout = () -> {
            synchronized (BleManager.this) {
                if (!c.gone && !c.connected) {
                    connectFailed(c, "connect timed out");
                }
            }
        };
        handler.postDelayed(c.timeout, operateTimeout);
        BluetoothGatt gatt;
        try {
            gatt = bleDevice.getDevice().connectGatt(context, false, c);
        } catch (RuntimeException e) {
            log("connectGatt: " + e);
            gatt = null;
        }
        if (c.gatt == null) {
            c.gatt = gatt;
        }
        if (gatt == null && !c.gone) {
            connectFailed(c, "connectGatt failed");
        }
        return gatt;
    }

    public synchronized boolean isConnected(BleDevice bleDevice) {
        return connected(bleDevice) != null;
    }

    public synchronized List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> list = new ArrayList<>();
        for (Connection c : connections.values()) {
            if (c.connected) {
                list.add(c.device);
            }
        }
        return list;
    }

    public synchronized BluetoothGatt getBluetoothGatt(BleDevice bleDevice) {
        Connection c = bleDevice == null ? null : connections.get(bleDevice.getMac());
        return c == null ? null : c.gatt;
    }

    /** Ends a connection (onDisConnected with isActiveDisConnected true) or a connect attempt. */
    public synchronized void disconnect(BleDevice bleDevice) {
        Connection c = bleDevice == null ? null : connections.get(bleDevice.getMac());
        if (c == null) {
            return;
        }
        if (c.connected) {
            c.active = true;
            disconnected(c, BluetoothGatt.GATT_SUCCESS);
        } else {
            connectFailed(c, "connect cancelled");
        }
    }

    public synchronized void disconnectAllDevice() {
        for (Connection c : new ArrayList<>(connections.values())) {
            if (c.connected) {
                c.active = true;
                disconnected(c, BluetoothGatt.GATT_SUCCESS);
            }
        }
    }

    /** Cancels the scan, disconnects and closes everything; init makes the manager usable again. */
    public synchronized void destroy() {
        cancelScan();
        disconnectAllDevice();
        forget();
    }

    // ---- operations on a connected device ----

    public synchronized void setMtu(BleDevice bleDevice, int mtu, final BleMtuChangedCallback callback) {
        final Connection c = connected(bleDevice);
        if (c == null || c.mtu != null) {
            failMtu(callback, c == null ? "not connected" : "MTU request already running");
            return;
        }
        final Op<BleMtuChangedCallback> op = new Op<>(callback);
        c.mtu = op;
        startTimeout(op, () -> {
            if (c.mtu == op) {
                c.mtu = null;
                failMtu(callback, "set MTU timed out");
            }
        });
        boolean ok;
        try {
            ok = c.gatt.requestMtu(mtu);
        } catch (RuntimeException e) {
            ok = false;
        }
        if (!ok && c.mtu == op) {
            c.mtu = null;
            handler.removeCallbacks(op.timeout);
            failMtu(callback, "requestMtu failed");
        }
    }

    public synchronized void notify(BleDevice bleDevice, String serviceUuid, String characteristicUuid,
                                    final BleNotifyCallback callback) {
        final Connection c = connected(bleDevice);
        final BluetoothGattCharacteristic ch = c == null ? null
                : findCharacteristic(c.gatt, serviceUuid, characteristicUuid);
        BluetoothGattDescriptor descriptor = ch == null ? null : ch.getDescriptor(CCCD);
        final UUID key = ch == null ? null : ch.getUuid();
        String fail = null;
        if (c == null) {
            fail = "not connected";
        } else if (ch == null) {
            fail = "characteristic not found";
        } else if (descriptor == null) {
            fail = "characteristic has no notification descriptor";
        } else if (c.notifyPending.containsKey(key)) {
            fail = "notify already being set up";
        } else if (!setNotification(c.gatt, ch)) {
            fail = "setCharacteristicNotification failed";
        }
        if (fail != null) {
            failNotify(callback, fail);
            return;
        }
        // Values may arrive as soon as the descriptor is written, so listen from now on.
        c.notifying.put(key, callback);
        final Op<BleNotifyCallback> op = new Op<>(callback);
        c.notifyPending.put(key, op);
        startTimeout(op, () -> {
            if (c.notifyPending.get(key) == op) {
                c.notifyPending.remove(key);
                c.stopListening(key, callback);
                failNotify(callback, "notify timed out");
            }
        });
        boolean ok;
        try {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            ok = c.gatt.writeDescriptor(descriptor);
        } catch (RuntimeException e) {
            ok = false;
        }
        if (!ok && c.notifyPending.get(key) == op) {
            c.notifyPending.remove(key);
            handler.removeCallbacks(op.timeout);
            c.stopListening(key, callback);
            failNotify(callback, "writeDescriptor failed");
        }
    }

    public synchronized void write(BleDevice bleDevice, String serviceUuid, String characteristicUuid,
                                   byte[] data, final BleWriteCallback callback) {
        final Connection c = connected(bleDevice);
        final BluetoothGattCharacteristic ch = c == null ? null
                : findCharacteristic(c.gatt, serviceUuid, characteristicUuid);
        final UUID key = ch == null ? null : ch.getUuid();
        String fail = null;
        if (c == null) {
            fail = "not connected";
        } else if (ch == null) {
            fail = "characteristic not found";
        } else if (data == null) {
            fail = "no data";
        } else if (c.writes.containsKey(key)) {
            fail = "another write is still running";
        }
        if (fail != null) {
            failWrite(callback, fail);
            return;
        }
        final Op<BleWriteCallback> op = new Op<>(callback);
        c.writes.put(key, op);
        startTimeout(op, () -> {
            if (c.writes.get(key) == op) {
                c.writes.remove(key);
                failWrite(callback, "write timed out");
            }
        });
        boolean ok;
        try {
            ch.setValue(data);
            ok = c.gatt.writeCharacteristic(ch);
        } catch (RuntimeException e) {
            ok = false;
        }
        if (!ok && c.writes.get(key) == op) {
            c.writes.remove(key);
            handler.removeCallbacks(op.timeout);
            failWrite(callback, "writeCharacteristic failed");
        }
    }

    // ---- internals (called with the lock held) ----

    private Connection connected(BleDevice bleDevice) {
        Connection c = bleDevice == null ? null : connections.get(bleDevice.getMac());
        return c != null && c.connected ? c : null;
    }

    private static BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, String serviceUuid,
                                                                  String characteristicUuid) {
        UUID su;
        UUID cu;
        try {
            su = UUID.fromString(serviceUuid);
            cu = UUID.fromString(characteristicUuid);
        } catch (RuntimeException e) {
            return null;
        }
        if (gatt == null) {
            return null;
        }
        for (BluetoothGattService service : gatt.getServices()) {
            if (su.equals(service.getUuid())) {
                for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                    if (cu.equals(ch.getUuid())) {
                        return ch;
                    }
                }
            }
        }
        return null;
    }

    private static boolean setNotification(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
        try {
            return gatt.setCharacteristicNotification(ch, true);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** A connect attempt that did not reach onConnectSuccess. */
    private void connectFailed(Connection c, String reason) {
        log("connect " + c.device.getMac() + " failed: " + reason);
        remove(c);
        closeQuietly(c.gatt);
        failConnect(c.callback, reason);
    }

    /** A connected device went away; the app learns it through onDisConnected. */
    private void disconnected(final Connection c, final int status) {
        log("disconnected " + c.device.getMac() + (c.active ? " by the app" : ", status " + status));
        remove(c);
        if (c.mtu != null) {
            handler.removeCallbacks(c.mtu.timeout);
            failMtu(c.mtu.callback, "disconnected");
            c.mtu = null;
        }
        for (Op<BleNotifyCallback> op : c.notifyPending.values()) {
            handler.removeCallbacks(op.timeout);
            failNotify(op.callback, "disconnected");
        }
        for (Op<BleWriteCallback> op : c.writes.values()) {
            handler.removeCallbacks(op.timeout);
            failWrite(op.callback, "disconnected");
        }
        c.notifyPending.clear();
        c.writes.clear();
        c.notifying.clear();
        final BluetoothGatt gatt = c.gatt;
        closeQuietly(gatt);
        final BleGattCallback callback = c.callback;
        final boolean active = c.active;
        if (callback != null) {
            post(() -> callback.onDisConnected(active, c.device, gatt, status));
        }
    }

    /** Marks a connection gone before its gatt is touched, so callbacks that follow are ignored. */
    private void remove(Connection c) {
        c.gone = true;
        if (connections.get(c.device.getMac()) == c) {
            connections.remove(c.device.getMac());
        }
        if (c.timeout != null) {
            handler.removeCallbacks(c.timeout);
        }
    }

    /** Drops all state without callbacks. */
    private void forget() {
        if (scanCallback != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (RuntimeException e) {
                log("stopScan: " + e);
            }
        }
        if (scanTimeout != null) {
            handler.removeCallbacks(scanTimeout);
        }
        scanner = null;
        scanCallback = null;
        appScanCallback = null;
        scanTimeout = null;
        scanned.clear();
        for (Connection c : new ArrayList<>(connections.values())) {
            remove(c);
            closeQuietly(c.gatt);
        }
        connections.clear();
    }

    private void closeQuietly(BluetoothGatt gatt) {
        if (gatt == null) {
            return;
        }
        try {
            gatt.disconnect();
            gatt.close();
        } catch (RuntimeException e) {
            log("close: " + e);
        }
    }

    private void startTimeout(Op<?> op, final Runnable onTimeout) {
        op.timeout = () -> {
            synchronized (BleManager.this) {
                onTimeout.run();
            }
        };
        handler.postDelayed(op.timeout, operateTimeout);
    }

    private void post(Runnable r) {
        handler.post(r);
    }

    private void failConnect(final BleGattCallback callback, String reason) {
        final BleException e = new BleException(reason);
        if (callback != null) {
            post(() -> callback.onConnectFail(e));
        }
    }

    private void failMtu(final BleMtuChangedCallback callback, String reason) {
        final BleException e = new BleException(reason);
        if (callback != null) {
            post(() -> callback.onSetMTUFailure(e));
        }
    }

    private void failNotify(final BleNotifyCallback callback, String reason) {
        final BleException e = new BleException(reason);
        if (callback != null) {
            post(() -> callback.onNotifyFailure(e));
        }
    }

    private void failWrite(final BleWriteCallback callback, String reason) {
        final BleException e = new BleException(reason);
        if (callback != null) {
            post(() -> callback.onWriteFailure(e));
        }
    }

    private void log(String message) {
        if (logEnabled) {
            Log.d(TAG, message);
        }
    }

    /** A running operation: its app callback and its time-out. */
    private static final class Op<T> {
        final T callback;
        Runnable timeout;

        Op(T callback) {
            this.callback = callback;
        }
    }

    /** One device's link; it is also that link's BluetoothGattCallback. */
    private final class Connection extends BluetoothGattCallback {
        final BleDevice device;
        BleGattCallback callback;
        BluetoothGatt gatt;
        Runnable timeout;
        boolean discovering;
        boolean connected;   // onConnectSuccess was sent
        boolean active;      // the app asked for the disconnect
        boolean gone;        // removed; later gatt callbacks are ignored
        Op<BleMtuChangedCallback> mtu;
        final Map<UUID, Op<BleNotifyCallback>> notifyPending = new HashMap<>();
        final Map<UUID, BleNotifyCallback> notifying = new HashMap<>();
        final Map<UUID, Op<BleWriteCallback>> writes = new HashMap<>();

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        void stopListening(UUID key, BleNotifyCallback cb) {
            if (notifying.get(key) == cb) {
                notifying.remove(key);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            synchronized (BleManager.this) {
                if (gone) {
                    return;
                }
                if (gatt == null) {
                    gatt = g;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    if (!connected && !discovering) {
                        discovering = true;
                        boolean ok;
                        try {
                            ok = g.discoverServices();
                        } catch (RuntimeException e) {
                            ok = false;
                        }
                        if (!ok && !gone && !connected) {
                            connectFailed(this, "discoverServices failed");
                        }
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED
                        || status != BluetoothGatt.GATT_SUCCESS) {
                    if (connected) {
                        disconnected(this, status);
                    } else {
                        connectFailed(this, "disconnected while connecting, status " + status);
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            synchronized (BleManager.this) {
                if (gone || connected) {
                    return;
                }
                if (gatt == null) {
                    gatt = g;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    connectFailed(this, "service discovery failed, status " + status);
                    return;
                }
                connected = true;
                handler.removeCallbacks(timeout);
                log("connected " + device.getMac());
                final BleGattCallback cb = callback;
                if (cb != null) {
                    post(() -> cb.onConnectSuccess(device, g, status));
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, final int mtuSize, int status) {
            synchronized (BleManager.this) {
                final Op<BleMtuChangedCallback> op = mtu;
                if (gone || op == null) {
                    return;
                }
                mtu = null;
                handler.removeCallbacks(op.timeout);
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    failMtu(op.callback, "set MTU failed, status " + status);
                } else if (op.callback != null) {
                    post(() -> op.callback.onMtuChanged(mtuSize));
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            synchronized (BleManager.this) {
                if (gone || !CCCD.equals(d.getUuid()) || d.getCharacteristic() == null) {
                    return;
                }
                UUID key = d.getCharacteristic().getUuid();
                final Op<BleNotifyCallback> op = notifyPending.remove(key);
                if (op == null) {
                    return;
                }
                handler.removeCallbacks(op.timeout);
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    stopListening(key, op.callback);
                    failNotify(op.callback, "enabling notification failed, status " + status);
                } else if (op.callback != null) {
                    post(op.callback::onNotifySuccess);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            synchronized (BleManager.this) {
                final Op<BleWriteCallback> op = gone ? null : writes.remove(ch.getUuid());
                if (op == null) {
                    return;
                }
                handler.removeCallbacks(op.timeout);
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    failWrite(op.callback, "write failed, status " + status);
                } else if (op.callback != null) {
                    post(op.callback::onWriteSuccess);
                }
            }
        }

        // Phones before API 33.
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            changed(ch, ch.getValue());
        }

        // API 33+: the phone calls only this one once it is overridden.
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            changed(ch, value);
        }

        private void changed(BluetoothGattCharacteristic ch, byte[] value) {
            synchronized (BleManager.this) {
                final BleNotifyCallback cb = gone ? null : notifying.get(ch.getUuid());
                if (cb == null || value == null) {
                    return;
                }
                final byte[] copy = value.clone();
                post(() -> cb.onCharacteristicChanged(copy));
            }
        }
    }
}
