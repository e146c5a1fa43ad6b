/*
 * Base event that keeps its sender, so a receiver can test by reference identity whether it posted
 * the event itself.
 */
package com.ixtevex.thingcom.mower_wifi_ble.EventBus;

public class Event {
    private Object mSource;

    public Event(Object mSource){
        this.mSource = mSource;
    }
    public boolean isFromMySelf(Object source) {
        if (source == mSource) {
            return true;
        }
        return false;
    }
}
