/*
 * Event carrying whether an update completed, plus the source object inherited from Event.
 */
package com.ixtevex.thingcom.mower_wifi_ble.EventBus;

public class UpdateCompleteEvent extends Event {
    public boolean complate;

    public UpdateCompleteEvent(Object source, boolean complate) {
        super(source);
        this.complate = complate;
    }
}
