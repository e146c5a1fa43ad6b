package com.ixtevex.thingcom.mower_wifi_ble.Ob;

/**
 * Receives each frame that arrives from the mower, over BLE or Wi-Fi.
 */
public interface DataOb {
    void dataChange(byte[] data);
}
