// A small replacement for the BLE library, written from the app's calls; it works on android.bluetooth.
package com.clj.fastble.scan;

/**
 * Scan rule: only how long (ms) a scan runs before it stops on its own.
 */
public class BleScanRuleConfig {

    private long scanTimeOut = 10000;

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public static class Builder {

        private final BleScanRuleConfig config = new BleScanRuleConfig();

        public Builder setScanTimeOut(long timeOut) {
            config.scanTimeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            return config;
        }
    }
}
