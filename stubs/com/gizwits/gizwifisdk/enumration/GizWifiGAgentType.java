package com.gizwits.gizwifisdk.enumration;

// Stand-in for the cloud SDK, which is not served here: Wi-Fi module kinds (ESP only).
public enum GizWifiGAgentType {
    GizGAgentESP
}
