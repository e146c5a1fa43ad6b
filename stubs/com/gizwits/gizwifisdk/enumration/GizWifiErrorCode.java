package com.gizwits.gizwifisdk.enumration;

// Stand-in for the cloud SDK, which is not served here: the result codes the app checks.
public enum GizWifiErrorCode {
    GIZ_SDK_SUCCESS(0),
    GIZ_SDK_DEVICE_CONFIG_IS_RUNNING(1),
    GIZ_SDK_FAILED(-1);

    private final int result;

    GizWifiErrorCode(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }
}
