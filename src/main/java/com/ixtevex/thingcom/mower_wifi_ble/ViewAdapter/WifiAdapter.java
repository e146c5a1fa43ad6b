/*
 * Shows each Device of the list in a row inflated from the layout id given to the constructor,
 * with its MAC and IP.
 */
package com.ixtevex.thingcom.mower_wifi_ble.ViewAdapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixtevex.thingcom.mower_wifi_ble.R;
import com.ixtevex.thingcom.mower_wifi_ble.utils.Device;

import java.util.List;

/**
 * Shows each mower found on the LAN with its MAC and IP address.
 */
public class WifiAdapter extends ArrayAdapter<Device> {
    private int resourceId;

    public WifiAdapter(Context context, int resource, List<Device> objects) {
        super(context, resource, objects);
        // Kept so that getView can inflate new rows from the same layout.
        resourceId = resource;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        Device device = getItem(position);
        // Reuses a recycled row when there is one. The layout must contain tv_wifi_mac and
        // tv_wifi_ip.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
        ((TextView) view.findViewById(R.id.tv_wifi_mac)).setText(device.getMac());
        ((TextView) view.findViewById(R.id.tv_wifi_ip)).setText(device.getIp());
        return view;
    }
}
