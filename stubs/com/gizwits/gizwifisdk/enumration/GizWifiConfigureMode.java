package com.gizwits.gizwifisdk.enumration;

// Stand-in for the cloud SDK, which is not served here: onboarding modes (AirLink only).
public enum GizWifiConfigureMode {
    GizWifiAirLink
}
