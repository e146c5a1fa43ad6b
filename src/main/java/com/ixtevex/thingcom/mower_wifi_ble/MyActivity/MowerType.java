/*
 * Mower model constants, each holding a zoning flag that starts false and is changed at runtime
 * through setFen.
 */
package com.ixtevex.thingcom.mower_wifi_ble.MyActivity;

public enum MowerType {

    SIMPLE_VERSION_35(false),
    STANDARD_VERSION_35(false),
    STANDARD_VERSION_42(false),
    STANDARD_VERSION_ROLA(false);
    boolean isFen;

    MowerType(boolean isFen) {
        this.isFen = isFen;
    }

    public boolean isFen() {
        return isFen;
    }

    public void setFen(boolean fen) {
        isFen = fen;
    }
}
