/*
 * Keeps BLE devices in a list with one entry per MAC address. addDevice replaces any entry with
 * the same MAC and appends the device at the end. The two clear methods drop entries by the
 * connection state that BleManager reports at the time of the call. getView asks for each device's
 * connection state at bind time, and uses it for both the button label and which listener call a
 * click makes. None of the methods that change the list call notifyDataSetChanged, so callers
 * must.
 */
package com.ixtevex.thingcom.mower_wifi_ble.ViewAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.ixtevex.thingcom.mower_wifi_ble.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * BleSearchActivity's device list: each row shows a device's name and MAC, and a button that
 * connects it, or disconnects it when it is connected.
 */
public class DeviceAdapter extends BaseAdapter {
    private Context context;
    private List<BleDevice> bleDeviceList = new ArrayList<>();
    private OnDeviceClickListener mListener;

    public DeviceAdapter(Context context) {
        this.context = context;
    }

    public void addDevice(BleDevice bleDevice) {
        // Removing first keeps one row per MAC, and a device that is added again moves to the end.
        removeDevice(bleDevice);
        bleDeviceList.add(bleDevice);
    }

    public void removeDevice(BleDevice bleDevice) {
        Iterator<BleDevice> iterator = bleDeviceList.iterator();
        while (iterator.hasNext()) {
            // Devices match by MAC string, not by object identity.
            if (iterator.next().getMac().equals(bleDevice.getMac())) {
                iterator.remove();
            }
        }
    }

    /**
     * Removes connected devices; clearScanDevice removes the ones not connected.
     */
    public void clearConnectedDevice() {
        clear(true);
    }

    public void clearScanDevice() {
        clear(false);
    }

    private void clear(boolean connected) {
        Iterator<BleDevice> iterator = bleDeviceList.iterator();
        while (iterator.hasNext()) {
            if (BleManager.getInstance().isConnected(iterator.next()) == connected) {
                iterator.remove();
            }
        }
    }

    @Override
    public int getCount() {
        return bleDeviceList.size();
    }

    @Override
    public BleDevice getItem(int position) {
        return bleDeviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever the list does.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused. Every field and the click listener are set again below, so no
        // stale device is left in a row.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_device, parent, false);
        }
        final BleDevice bleDevice = getItem(position);
        // Captured at bind time, so a click acts on the state the row shows, even if the
        // connection has changed since.
        final boolean isConnected = BleManager.getInstance().isConnected(bleDevice);
        ((TextView) convertView.findViewById(R.id.txt_name)).setText(bleDevice.getName());
        ((TextView) convertView.findViewById(R.id.txt_mac)).setText(bleDevice.getMac());
        Button button = convertView.findViewById(R.id.btn_connect);
        button.setText(isConnected ? R.string.bt_disconnect : R.string.bt_connect);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, clicks do nothing.
                if (mListener == null) {
                    return;
                }
                if (isConnected) {
                    mListener.onDisConnect(bleDevice);
                } else {
                    mListener.onConnect(bleDevice);
                }
            }
        });
        return convertView;
    }

    public interface OnDeviceClickListener {
        void onConnect(BleDevice bleDevice);

        void onDisConnect(BleDevice bleDevice);
    }

    public void setOnDeviceClickListener(OnDeviceClickListener listener) {
        this.mListener = listener;
    }
}
