package com.ixtevex.thingcom.mower_wifi_ble;

import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.FragCollectionActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class BleJobsTest extends AppTestBase {

    @Test
    public void rightPinEntersControl() {
        FragCollectionActivity control = enterControl();
        assertEquals(1, received(3));
        assertEquals(1, received(1));
    }
}
