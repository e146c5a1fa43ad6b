// A small replacement for the BLE library, written from the app's calls; it works on android.bluetooth.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/**
 * Result of BleManager.write, delivered on the main thread.
 */
public abstract class BleWriteCallback {

    public abstract void onWriteSuccess();

    public abstract void onWriteFailure(BleException exception);
}
