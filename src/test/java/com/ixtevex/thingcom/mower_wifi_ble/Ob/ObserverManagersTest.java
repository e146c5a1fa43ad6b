/*
 * Drives the two singleton observer managers through add, notify and delete. Each call is recorded
 * as the observer's name followed by the first byte of the data, so the list shows who was reached
 * by which notification. The second test covers an observer that removes itself and adds another
 * during its own callback. Each test deletes whatever it added, because getInstance returns the
 * same manager to every test in the run.
 */
package com.ixtevex.thingcom.mower_wifi_ble.Ob;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class ObserverManagersTest {
    /**
     * Shared by every observer a test creates; the order of entries is the order in which the
     * managers called them.
     */
    private final List<String> calls = new ArrayList<>();

    private DataOb data(final String name) {
        return new DataOb() {
            @Override
            public void dataChange(byte[] data) {
                calls.add(name + data[0]);
            }
        };
    }

    @Test
    public void everyDataObserverIsReachedUntilDeleted() {
        DataObManger manager = DataObManger.getInstance();
        DataOb a = data("a");
        DataOb b = data("b");
        manager.addObserver(a);
        manager.addObserver(b);
        manager.notifyObserver(new byte[]{1});
        manager.deleteObserver(a);
        manager.notifyObserver(new byte[]{2});
        manager.deleteObserver(b);
        manager.notifyObserver(new byte[]{3});
        // Byte 3 goes out after both observers were deleted, so it adds no entry.
        assertEquals(Arrays.asList("a1", "b1", "b2"), calls);
    }

    @Test
    public void observersMayRemoveThemselvesOrAddOthersWhileNotified() {
        final DataObManger manager = DataObManger.getInstance();
        final DataOb late = data("late");
        DataOb once = new DataOb() {
            @Override
            public void dataChange(byte[] data) {
                calls.add("once" + data[0]);
                manager.deleteObserver(this);
                manager.addObserver(late);
            }
        };
        DataOb b = data("b");
        manager.addObserver(once);
        manager.addObserver(b);
        // In this pass, once removes itself and adds late, yet b is still reached, while late is
        // not called for byte 1.
        manager.notifyObserver(new byte[]{1});
        manager.notifyObserver(new byte[]{2});
        manager.deleteObserver(b);
        manager.deleteObserver(late);
        // Late is reached only from the next pass, and once is gone by then; deleting b and late
        // leaves the singleton empty for later tests.
        assertEquals(Arrays.asList("once1", "b1", "b2", "late2"), calls);
    }

    @Test
    public void connectObserversAreToldUntilDeleted() {
        ConnectObManager manager = ConnectObManager.getInstance();
        // A one-element array lets the anonymous observer refer to itself when it deletes itself.
        final ConnectOb[] self = new ConnectOb[1];
        self[0] = new ConnectOb() {
            @Override
            public void disConnected(com.clj.fastble.data.BleDevice bleDevice) {
                calls.add("gone");
                ConnectObManager.getInstance().deleteObserver(self[0]);
            }
        };
        manager.addObserver(self[0]);
        manager.notifyObserver(null);
        // The second notification finds no observer left, so "gone" appears only once.
        manager.notifyObserver(null);
        assertEquals(Arrays.asList("gone"), calls);
    }
}
