package com.ixtevex.thingcom.mower_wifi_ble.Ob;

import com.clj.fastble.data.BleDevice;

/**
 * Told when a BLE device has disconnected.
 */
public interface ConnectOb {
    void disConnected(BleDevice bleDevice);
}
