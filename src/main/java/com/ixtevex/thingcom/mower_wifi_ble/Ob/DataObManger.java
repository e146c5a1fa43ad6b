package com.ixtevex.thingcom.mower_wifi_ble.Ob;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each frame from the mower to every registered DataOb. Observers may add or delete
 * themselves while they are notified.
 */
public class DataObManger {
    private static final DataObManger instance = new DataObManger();
    private final List<DataOb> observers = new CopyOnWriteArrayList<>();

    private DataObManger() {
    }

    public static DataObManger getInstance() {
        return instance;
    }

    public void addObserver(DataOb observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void deleteObserver(DataOb observer) {
        observers.remove(observer);
    }

    public void notifyObserver(byte[] data) {
        for (DataOb observer : observers) {
            observer.dataChange(data);
        }
    }
}
