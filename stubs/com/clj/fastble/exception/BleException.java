// A small replacement for the BLE library, written from the app's calls; it works on android.bluetooth.
package com.clj.fastble.exception;

/**
 * Why a BLE operation failed. It is handed to failure callbacks, not thrown.
 */
public class BleException extends Exception {

    public BleException(String description) {
        super(description);
    }

    public String getDescription() {
        return getMessage();
    }
}
