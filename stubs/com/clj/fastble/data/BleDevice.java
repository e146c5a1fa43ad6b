// A small replacement for the BLE library, written from the app's calls; it works on android.bluetooth.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

/**
 * A remote BLE device.
 */
public class BleDevice {

    private final BluetoothDevice device;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** The device name, or null when unknown. */
    public String getName() {
        return device.getName();
    }

    /** The Bluetooth address. */
    public String getMac() {
        return device.getAddress();
    }

    @Override
    public String toString() {
        return "BleDevice{" + getName() + ", " + getMac() + "}";
    }
}
