/*
 * Shows the mower control screen: four buttons write command or query frames over BLE through
 * DataManger, and two ask the host FragCollectionActivity to switch pages. The fragment registers
 * with DataObManger while its view exists, and dataChange handles two kinds of returned frame. A
 * frame of type 20 becomes an alert dialog, with a timestamp title and a message picked from a
 * resource string. A frame of type 21 becomes a list dialog of three running times shown as days,
 * hours, minutes and seconds.
 */
package com.ixtevex.thingcom.mower_wifi_ble.MyFragment;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.utils.HexUtil;
import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.FragCollectionActivity;
import com.ixtevex.thingcom.mower_wifi_ble.Ob.DataOb;
import com.ixtevex.thingcom.mower_wifi_ble.Ob.DataObManger;
import com.ixtevex.thingcom.mower_wifi_ble.R;
import com.ixtevex.thingcom.mower_wifi_ble.common.BleFrameUtil;
import com.ixtevex.thingcom.mower_wifi_ble.data.DataManger;

public class ControlFragment extends Fragment implements DataOb {
    private static final String TAG = "ControlFragment";
    private Button mStart;
    private Button mStop;
    private Button mTime;
    private Button mAlerts;
    private Button mSetting;
    private Button mManuallyControl;

    private FragCollectionActivity activityParent;
    private BleDevice mBleDevice;
    private BluetoothGattService bluetoothGattService;
    private BluetoothGattCharacteristic bluetoothGattCharacteristic;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a FragCollectionActivity, because the page switches and the BLE handles
        // below come from it.
        activityParent = (FragCollectionActivity) getActivity();

        DataManger.getInstance().init(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.control_layout, container, false);

        MListener listener = new MListener();

        mStart = view.findViewById(R.id.bt_start);
        mStop = view.findViewById(R.id.bt_stop);
        mTime = view.findViewById(R.id.bt_time);
        mAlerts = view.findViewById(R.id.bt_alerts);
        mSetting = view.findViewById(R.id.bt_setting);
        mManuallyControl = view.findViewById(R.id.bt_manually_control);

        mStart.setOnClickListener(listener);
        mStop.setOnClickListener(listener);
        mTime.setOnClickListener(listener);
        mAlerts.setOnClickListener(listener);
        mSetting.setOnClickListener(listener);
        mManuallyControl.setOnClickListener(listener);

        // Registers as an observer so returned frames arrive in dataChange, until the view goes.
        DataObManger.getInstance().addObserver(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DataObManger.getInstance().deleteObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The BLE handles are fetched again on every resume, so they follow whatever the activity
        // holds at that moment.
        mBleDevice = activityParent.getBleDevice();
        bluetoothGattService = activityParent.getBluetoothGattService();
        bluetoothGattCharacteristic = activityParent.getCharacteristic();

    }

    /**
     * A single listener serves all six buttons and branches on the clicked view's id.
     */
    private class MListener implements View.OnClickListener {


        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_start:
                    // The null callback means write results are not reported here; any reply comes
                    // back through dataChange.
                    DataManger.getInstance().write(BleFrameUtil.mowerStart(), null);
                    break;
                case R.id.bt_stop:
                    DataManger.getInstance().write(BleFrameUtil.mowerStop(), null);
                    break;
                case R.id.bt_time:
                    DataManger.getInstance().write(BleFrameUtil.queryRobotTime(), null);
                    break;
                case R.id.bt_alerts:
                    DataManger.getInstance().write(BleFrameUtil.queryAlert(), null);
                    break;
                case R.id.bt_setting:
                    // These page indices are passed on to the host activity unchanged.
                    activityParent.changePage(2);
                    break;
                case R.id.bt_manually_control:
                    activityParent.changePage(4);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called by DataObManger for every frame that comes in while the view exists; a frame that is
     * neither type 20 nor type 21 is ignored.
     */
    @Override
    public void dataChange(final byte[] data) {
        //相应收到的剧剧
        if (BleFrameUtil.getReturnFrameType(data) == 20) {
            //故障数据
            try {
                // The bytes shown come from BleFrameUtil.getDataField rather than from data, and
                // any exception while parsing or showing is caught so the observer keeps running.
                showAlert(BleFrameUtil.getDataField());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (BleFrameUtil.getReturnFrameType(data) == 21) {
            //收到工作时常
            try {
                // The twelve bytes for the dialog come from BleFrameUtil.getTwelveData.
                showListDialog(BleFrameUtil.getTwelveData());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Builds the dialog by hand from two centred TextViews so the title and message can use larger
     * text sizes, 25 and 20; the positive button only closes it.
     */
    private void showAlert(byte[] data) {
        String string1 = title(data);
        String string2 = message(data);
        //TITLE
        TextView textTitle = new TextView(getContext());
        textTitle.setGravity(Gravity.CENTER);
        textTitle.setText(string1);
        textTitle.setTextSize(25);

        //MESSAGE
        TextView textMessage = new TextView(getContext());
        textMessage.setGravity(Gravity.CENTER);
        textMessage.setText(string2);
        textMessage.setTextSize(20);

        final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
        alertDialog.setCustomTitle(textTitle);
        alertDialog.setView(textMessage);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.positive_bt), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                //点击后按钮后執行這段程式碼
                alertDialog.cancel();
            }
        });
        alertDialog.show();

    }


    private String title(byte[] data) {
        // With the separator flag set, HexUtil writes each byte as a two-digit hex pair divided by
        // spaces, so after the split strings[i] parses back to byte i as 0 to 255.
        String string = HexUtil.formatHexString(data, true);
        String[] strings = string.split(" ");

        int year1, year2;
        year1 = Integer.parseInt(strings[0], 16);
        year2 = Integer.parseInt(strings[1], 16);
        // The year takes two bytes, high byte first, so 0x01 then 0x00 gives 256.
        int year = year1 * 256 + year2;
        int monty = Integer.parseInt(strings[2], 16);
        int day = Integer.parseInt(strings[3], 16);
        int hour = Integer.parseInt(strings[4], 16);
        int min = Integer.parseInt(strings[5], 16);
        int sec = Integer.parseInt(strings[6], 16);

        String syear = String.valueOf(year);
        String smonty = String.valueOf(monty);
        String sday = String.valueOf(day);
        // Only the time parts are zero-padded; month and day are not, which gives a string such as
        // "256-3-7 09:05:00".
        String shour = dataLong(hour);
        String smin = dataLong(min);
        String ssec = dataLong(sec);

        StringBuilder text = new StringBuilder();
        text.append(syear);
        text.append("-");
        text.append(smonty);
        text.append("-");
        text.append(sday);
        text.append(" ");
        text.append(shour);
        text.append(":");
        text.append(smin);
        text.append(":");
        text.append(ssec);
        // A month byte of 0xFF makes the title null, and the string built above is thrown away.
        if (monty == 255)
            return null;

        return text.toString();


    }

    private String message(byte[] data) {
        String string = HexUtil.formatHexString(data, true);
        String[] strings = string.split(" ");

        // Byte 7 alone picks the message text; any value without its own case falls back to
        // alert_no.
        int alert = Integer.parseInt(strings[7], 16);
        switch (alert) {
            case 0x42:
                return getResources().getString(R.string.alert_b);
            case 0x43:
                return getResources().getString(R.string.alert_c);
            case 0x4c:
                return getResources().getString(R.string.alert_l);
            case 0x4d:
                return getResources().getString(R.string.alert_m);
            case 0x4E:
                return getResources().getString(R.string.alert_n);
            case 0x52:
                return getResources().getString(R.string.alert_r);
            case 0x53:
                return getResources().getString(R.string.alert_s);
            case 0x54:
                return getResources().getString(R.string.alert_t);
            case 0x58:
                return getResources().getString(R.string.alert_x);
            case 0x70:
                return getResources().getString(R.string.alert_p);
            default:
                return getResources().getString(R.string.alert_no);
        }

    }

    /**
     * Pads values below 10 with a leading zero, so 5 becomes "05" and 12 stays "12"; negative
     * input also gets the zero prefix.
     */
    public String dataLong(int data) {
        if (data >= 10) {
            return String.valueOf(data);
        } else {
            return "0" + data;
        }
    }

    /**
     * Expects at least 12 bytes: three 4-byte counts for the ground motor, the blade motor and the
     * total.
     */
    private void showListDialog(byte[] data) {
        int groundMotorWorkTime1 = (data[0] & 0xff);
        int groundMotorWorkTime2 = (data[1] & 0xff);
        int groundMotorWorkTime3 = (data[2] & 0xff);
        int groundMotorWorkTime4 = (data[3] & 0xff);

        int bladeMotorWorkTime1 = (data[4] & 0xff);
        int bladeMotorWorkTime2 = (data[5] & 0xff);
        int bladeMotorWorkTime3 = (data[6] & 0xff);
        int bladeMotorWorkTime4 = (data[7] & 0xff);

        int totleWorkTime1 = (data[8] & 0xff);
        int totleWorkTime2 = (data[9] & 0xff);
        int totleWorkTime3 = (data[10] & 0xff);
        int totleWorkTime4 = (data[11] & 0xff);

        // Each count is read big-endian; the three lines order their OR terms differently, but OR
        // does not depend on order, so all three decode the same way.
        int groundMotorWorkTime = groundMotorWorkTime1 << 24 | groundMotorWorkTime2 << 16 | groundMotorWorkTime3 << 8 | groundMotorWorkTime4;
        int bladeMotorWorkTime = bladeMotorWorkTime3 << 8 | bladeMotorWorkTime4 | bladeMotorWorkTime2 << 16 | bladeMotorWorkTime1 << 24;
        int totleWorkTime = totleWorkTime4 | totleWorkTime3 << 8 | totleWorkTime2 << 16 | totleWorkTime1 << 24;


        String groundMotorWorkTime_s = intToString(groundMotorWorkTime);
        String bladeMotorWorkTime_s = intToString(bladeMotorWorkTime);
        String totleWorkTime_s = intToString(totleWorkTime);

        // The padding spaces only separate each label from its value inside the list row.
        String[] items = {getString(R.string.robot_walk_motor) + "                " + groundMotorWorkTime_s,
                getString(R.string.robot_Blade_motor) + "                " + bladeMotorWorkTime_s,
                getString(R.string.robot_work) + "                " + totleWorkTime_s};

        AlertDialog.Builder listDialog = new AlertDialog.Builder(getContext());
        // The item listener does nothing; the list is for display only.
        listDialog.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which 下标从0开始
            }
        });
        listDialog.show();
    }

    /**
     * Splits a count of seconds into whole days, hours, minutes and seconds, each padded to two
     * digits, so days above 99 print in full.
     */
    private String intToString(int data) {
        // Example: 90061 gives 1 day (86400), leaving 3661, which gives 1 hour, then 1 minute and
        // 1 second, so "01d 01h 01m 01s".
        int data1 = data / 3600 / 24;
        String data1s;
        if (data1 < 10) {
            data1s = "0" + data1;
        } else {
            data1s = String.valueOf(data1);
        }


        int data2 = (data - data1 * 3600 * 24) / 3600;
        String data2s;
        if (data2 < 10) {
            data2s = "0" + data2;
        } else {
            data2s = String.valueOf(data2);
        }

        int data3 = (data - (data1 * 3600 * 24 + data2 * 3600)) / 60;
        String data3s;
        if (data3 < 10) {
            data3s = "0" + data3;
        } else {
            data3s = String.valueOf(data3);
        }

        int data4 = (data - (data1 * 3600 * 24 + data2 * 3600 + data3 * 60));
        String data4s;
        if (data4 < 10) {
            data4s = "0" + data4;
        } else {
            data4s = String.valueOf(data4);
        }
        return data1s + "d " + data2s + "h " + data3s + "m " + data4s + "s";

    }
}
