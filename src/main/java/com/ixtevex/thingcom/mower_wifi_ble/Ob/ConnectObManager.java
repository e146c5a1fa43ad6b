package com.ixtevex.thingcom.mower_wifi_ble.Ob;

import com.clj.fastble.data.BleDevice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells every registered ConnectOb that a BLE device has disconnected. Observers may add or
 * delete themselves while they are notified.
 */
public class ConnectObManager {
    private static final ConnectObManager instance = new ConnectObManager();
    private final List<ConnectOb> observers = new CopyOnWriteArrayList<>();

    private ConnectObManager() {
    }

    public static ConnectObManager getInstance() {
        return instance;
    }

    public void addObserver(ConnectOb observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void deleteObserver(ConnectOb observer) {
        observers.remove(observer);
    }

    public void notifyObserver(BleDevice bleDevice) {
        for (ConnectOb observer : observers) {
            observer.disConnected(bleDevice);
        }
    }
}
