package com.ixtevex.thingcom.mower_wifi_ble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import standin.MowerStandIn;

/**
 * Test helper: the mower's BLE side over Robolectric's gatt shadows. When the app connects, the
 * device offers the mower's service, accepts the link, hands every frame the app writes to the
 * stand-in and notifies the stand-in's replies back (only once the app enabled notifications).
 * All gatt callbacks run synchronously inside the app's gatt calls.
 */
public class MowerGatt {
    public static final UUID SERVICE = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    public static final UUID CHARACTERISTIC = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final MowerStandIn mower;
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    private Relay relay;                 // wraps the app's own callback for the current gatt
    private boolean notifying;

    /** False: connectGatt gets no answer until accept(); drop() cannot refuse it (no callback). */
    public boolean acceptConnections = true;

    /** The MTU the app last asked for. */
    public int mtu;

    /** BLE feature on, adapter enabled, location (and Android 12 Bluetooth) permissions granted. */
    public static void enablePhone(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
    }

    public MowerGatt(MowerStandIn mower, String address, String name) {
        this.mower = mower;
        device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    /** One scan result for this device to every scan the app is running. */
    public void advertise() {
        ScanResult result = new ScanResult(device, null, -55, 0L);
        for (ScanCallback cb : new ArrayList<>(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks())) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Accepts a link that was held back with acceptConnections = false. */
    public void accept() {
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    /** The mower drops the link. */
    public void drop() {
        notifying = false;
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    /** The mower notifies one frame by itself; dropped, like on a real device, unless enabled. */
    public void send(byte[] frame) {
        if (notifying && gatt != null) {
            characteristic.setValue(frame);
            relay.app.onCharacteristicChanged(gatt, characteristic, frame.clone());
        }
    }

    public BluetoothGatt gatt() {
        return gatt;
    }

    public BluetoothDevice device() {
        return device;
    }

    public boolean isNotifying() {
        return notifying;
    }

    private static BluetoothAdapter adapter() {
        Context context = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    // Runs inside the app's connectGatt: give the device its service and take over the callback.
    private void onNewGatt(BluetoothGatt g) {
        gatt = g;
        notifying = false;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        ShadowBluetoothGatt sg = shadowOf(g);
        sg.addDiscoverableService(service);
        sg.allowCharacteristicNotification(characteristic);
        relay = new Relay(sg.getGattCallback());
        sg.setGattCallback(relay);
        if (acceptConnections) {
            accept();
        }
    }

    /** Passes every callback on to the app's, and answers writes through the stand-in. */
    private class Relay extends BluetoothGattCallback {
        final BluetoothGattCallback app;

        Relay(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int size, int status) {
            mtu = size;
            app.onMtuChanged(g, size, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS && CCCD.equals(d.getUuid())) {
                notifying = Arrays.equals(shadowOf(g).getLatestWrittenBytes(),
                        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] frame = shadowOf(g).getLatestWrittenBytes();
            app.onCharacteristicWrite(g, c, status);
            if (status == BluetoothGatt.GATT_SUCCESS && CHARACTERISTIC.equals(c.getUuid()) && frame != null) {
                for (byte[] reply : mower.handle(frame.clone())) {
                    send(reply);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            app.onCharacteristicChanged(g, c, value);
        }
    }
}
