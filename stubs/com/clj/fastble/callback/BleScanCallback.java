// A small replacement for the BLE library, written from the app's calls; it works on android.bluetooth.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

/**
 * Progress of BleManager.scan, delivered on the main thread. Each device is reported once per scan,
 * first to onLeScan and then to onScanning.
 */
public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    public void onLeScan(BleDevice bleDevice) {
    }

    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
