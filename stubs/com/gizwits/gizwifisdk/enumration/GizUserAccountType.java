package com.gizwits.gizwifisdk.enumration;

// Stand-in for the cloud SDK, which is not served here: account kinds (mail only).
public enum GizUserAccountType {
    GizUserEmail
}
