/*
 * Shows the mower's date and time in two PickTimeView wheels and keeps the date and time it shows
 * or the user picks as bytes: year high, year low, month, day, hour and minute. updateUI turns a
 * 6-byte reply into epoch milliseconds with getMillis, which also stores those bytes, and then
 * sets both pickers. Each time the user picks a value, onSelected formats it with sdfTime or
 * sdfDate and parses the string back into the byte fields. The formats are created by initTime()
 * in onCreateView, before any selection can arrive. queryTime writes the frame built by
 * BleFrameUtil.queryTime.
 */
package com.ixtevex.thingcom.mower_wifi_ble.MyFragment;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.clj.fastble.data.BleDevice;
import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.SettingDetailActivity;
import com.ixtevex.thingcom.mower_wifi_ble.R;
import com.ixtevex.thingcom.mower_wifi_ble.Weight.PickTimeView;
import com.ixtevex.thingcom.mower_wifi_ble.common.BleFrameUtil;
import com.ixtevex.thingcom.mower_wifi_ble.common.MyLog;
import com.ixtevex.thingcom.mower_wifi_ble.data.DataManger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;

public class TimeFragment extends Fragment implements PickTimeView.onSelectedChangeListener {
    private static final String TAG = "TimeFragment";
    private SettingDetailActivity activityParent;
    private BleDevice mBleDevice;
    private BluetoothGattService bluetoothGattService;
    private BluetoothGattCharacteristic bluetoothGattCharacteristic;
    private Button btSendTime;
    SimpleDateFormat sdfDate;
    SimpleDateFormat sdfTime;
    PickTimeView pickTime;
    PickTimeView pickDate;

    byte currentSelectDay;
    byte currentSelectMonth;
    byte currentSelectYearLow;
    byte currentSelectYearHigh;
    byte currentSelectHour;
    byte currentSelectMinute;
    ConcurrentHashMap<String, Object> dataMap = new ConcurrentHashMap<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityParent = (SettingDetailActivity) getActivity();
        mBleDevice = activityParent.getBleDevice();
        bluetoothGattService = activityParent.getBluetoothGattService();
        bluetoothGattCharacteristic = activityParent.getCharacteristic();

    }

    public void queryTime(){
        DataManger.getInstance().write(BleFrameUtil.queryTime(),null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.time_layout, container, false);
        pickDate = view.findViewById(R.id.pick_date);
        pickTime = view.findViewById(R.id.pick_time);
        pickDate.setOnSelectedChangeListener(this);
        pickTime.setOnSelectedChangeListener(this);
        btSendTime = view.findViewById(R.id.bt_sendTime);
        btSendTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        initTime();
        return view;
    }

    public void updateUI(byte[] message) {
        long ms = getMillis(message);
        initTime(ms);
    }

    private void initTime() {
        sdfDate = new SimpleDateFormat("yyyy-MM-dd");
        // The time format still includes month and day, so setCurrentTime has to read the hour and
        // minute at fixed offsets.
        sdfTime = new SimpleDateFormat("MM-dd HH:mm");
        pickDate.setViewType(PickTimeView.TYPE_DATE);
        pickTime.setViewType(PickTimeView.TYPE_TIME);
    }

    private void initTime(long ms) {
        pickTime.setTimeMillis(ms);
        pickDate.setTimeMillis(ms);
    }

    @Override
    public void onSelected(PickTimeView view, long selectTime) {
        if (view == pickTime) {
            String date = sdfTime.format(selectTime);
            MyLog.i(TAG, "onSelected: " + date);
            setCurrentTime(date);
        } else if (view == pickDate) {
            String date1 = sdfDate.format(selectTime);
            MyLog.i(TAG, "onSelected: " + date1);
            setCurrentDate(date1);
        }
    }

    // Frame layout: year high, year low, month, day, hour (24h), minute
    private long getMillis(byte[] message) {
        // The instance starts at the current local time, so the seconds and milliseconds of the
        // result come from now, not from the message.
        Calendar calendar = Calendar.getInstance();
        // Byte 4 is a 24-hour value that is split into AM_PM and a 12-hour HOUR. For example, 0x0E
        // (14) gives PM with HOUR 2.
        if (message[4] >= 0x0c) {
            calendar.set(Calendar.AM_PM, 1);
            calendar.set(Calendar.HOUR, message[4] - 0x0c);
        }else {
            calendar.set(Calendar.AM_PM, 0);
            calendar.set(Calendar.HOUR, message[4]);
        }
        // The year is sent as two base-100 parts, so 20 and 24 give 2024.
        calendar.set(Calendar.YEAR, message[0] * 100 + message[1]);
        // Calendar months start at 0, so a wire month of 5 becomes 4.
        calendar.set(Calendar.MONTH, message[2] - 1);
        calendar.set(Calendar.DATE, message[3]);
        calendar.set(Calendar.MINUTE, message[5]);
        currentSelectYearHigh = message[0];
        currentSelectYearLow = message[1];
        currentSelectMonth = message[2];
        currentSelectDay = message[3];
        currentSelectHour = message[4];
        currentSelectMinute = message[5];
        return calendar.getTimeInMillis();
    }

    private void setCurrentTime(String currentTime) {
        // "05-17 14:30" gives "14" from characters 6-8 and "30" from characters 9-11.
        currentSelectHour = (byte) Integer.parseInt(currentTime.substring(6, 8));
        currentSelectMinute = (byte) Integer.parseInt(currentTime.substring(9, 11));
    }

    private void setCurrentDate(String currentDate) {
        String[] split = currentDate.split("-");
        // "2024-05-17" splits into three parts, so mtime is {5, 17}. The year goes to yearHigh 20
        // and yearLow 24.
        byte[] mtime = new byte[split.length - 1];
        for (int i = 0; i < split.length - 1; i++) {
            mtime[i] = (byte) Integer.parseInt(split[i + 1]);
        }
        currentSelectYearHigh = (byte) (Integer.parseInt(split[0]) / 100);
        currentSelectYearLow = (byte) (Integer.parseInt(split[0]) % 100);
        currentSelectMonth = mtime[0];
        currentSelectDay = mtime[1];
    }
}
