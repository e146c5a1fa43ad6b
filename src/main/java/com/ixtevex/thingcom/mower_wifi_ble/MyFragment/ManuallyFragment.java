/*
 * Turns presses on four arrow buttons into timed BLE command frames for driving a mower by hand,
 * and has two buttons that send a force-stop or go-to-work frame at once. The touch listener sends
 * each arrow press to a go* method that queues frames on a main-looper handler, and each release
 * or cancel to stop(), which queues the control-stop. Every queued frame is wrapped in
 * ChangeStateRunnable and written through the DataManger singleton. pressDownTime and pressUpTime
 * are set in the two touch phases and together decide how soon the stop goes out. onResume copies
 * the device, service and characteristic from the parent activity.
 */
package com.ixtevex.thingcom.mower_wifi_ble.MyFragment;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.FragCollectionActivity;
import com.ixtevex.thingcom.mower_wifi_ble.R;
import com.ixtevex.thingcom.mower_wifi_ble.common.BleFrameUtil;
import com.ixtevex.thingcom.mower_wifi_ble.common.MyLog;
import com.ixtevex.thingcom.mower_wifi_ble.data.DataManger;

/**
 * Manual drive pad. Pressing an arrow sends a blade frame at once and the direction frame 700 ms
 * later. Releasing it, or the gesture being cancelled, sends a control-stop.
 */
public class ManuallyFragment extends Fragment {

    private static final String TAG = "ManuallyFragment";
    private FragCollectionActivity activityParent;
    private BleDevice mBleDevice;
    private BluetoothGattService bluetoothGattService;
    private BluetoothGattCharacteristic bluetoothGattCharacteristic;
    private Handler handler;
    private ImageButton controlLeft,controlRight,controlBottom,controlTop;
    private Button btForceStop,btGoTowork;
    /**
     * Epoch milliseconds of the last arrow press and release; stop() compares them to time the
     * control-stop.
     */
    private long pressDownTime,pressUpTime;

    /**
     * One listener serves all four arrows, and the view id picks the command.
     */
    private View.OnTouchListener myTouchListener=new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    // Frames still pending from an earlier press are dropped, so they can't stop
                    // or turn the mower during this one.
                    handler.removeCallbacksAndMessages(null);
                    pressDownTime=System.currentTimeMillis();
                    switch (v.getId()){
                        case R.id.control_bottom:
                            goBack();
                            break;
                        case R.id.control_left:
                            goLeft();
                            break;
                        case R.id.control_right:
                            goRight();
                            break;
                        case R.id.control_top:
                            goStraight();
                            break;
                        default:break;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    pressUpTime=System.currentTimeMillis();
                    switch (v.getId()){
                        case R.id.control_bottom:
                        case R.id.control_left:
                        case R.id.control_right:
                        case R.id.control_top:
                            stop();
                            break;
                        default:break;
                    }
                    break;
                default:
                    break;
            }
            // Returning false leaves the event unconsumed, so the button's own touch handling
            // still runs.
            return false;
        }
    };
    private View.OnClickListener mClickListener=new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.bt_stop_force:
                    // Written at once rather than through the handler, so this frame is neither
                    // delayed behind queued drive frames nor cleared with them.
                    DataManger.getInstance().write(BleFrameUtil.mowerForceStop(),null);
                    break;
                case R.id.bt_goto_work_manually:
                    DataManger.getInstance().write(BleFrameUtil.goToWork(),null);
                    break;
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host activity to be FragCollectionActivity, and onResume reads the
        // BLE handles from it.
        activityParent=(FragCollectionActivity) getActivity();
        // A main-looper handler runs queued frames on the UI thread, and one
        // removeCallbacksAndMessages(null) call can clear all of them at the next press.
        handler=new Handler(Looper.getMainLooper());
        DataManger.getInstance().init(getContext());
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.control_manually_layout, container, false);
        controlLeft = view.findViewById(R.id.control_left);
        controlRight = view.findViewById(R.id.control_right);
        controlBottom = view.findViewById(R.id.control_bottom);
        controlTop = view.findViewById(R.id.control_top);
        controlLeft.setOnTouchListener(myTouchListener);
        controlRight.setOnTouchListener(myTouchListener);
        controlBottom.setOnTouchListener(myTouchListener);
        controlTop.setOnTouchListener(myTouchListener);
        btForceStop = view.findViewById(R.id.bt_stop_force);
        btForceStop.setOnClickListener(mClickListener);
        btGoTowork = view.findViewById(R.id.bt_goto_work_manually);
        btGoTowork.setOnClickListener(mClickListener);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again on every resume, so these follow whatever the activity holds at that point.
        mBleDevice = activityParent.getBleDevice();
        bluetoothGattService = activityParent.getBluetoothGattService();
        bluetoothGattCharacteristic = activityParent.getCharacteristic();
    }

    /**
     * The blade-start frame is queued with no delay and the turn frame 700 ms later; the straight
     * and right moves follow the same pattern.
     */
    private void goLeft()
    {
        handler.postDelayed(new ChangeStateRunnable(BleFrameUtil.mowerStartBlade()),0);
        handler.postDelayed(new ChangeStateRunnable(BleFrameUtil.mowerLeft()),700L);
    }
    private void goRight()
    {
        handler.postDelayed(new ChangeStateRunnable(BleFrameUtil.mowerStartBlade()),0);
        handler.postDelayed(new ChangeStateRunnable(BleFrameUtil.mowerRight()),700L);
    }
    private void goStraight()
    {
        handler.postDelayed(new ChangeStateRunnable(BleFrameUtil.mowerStartBlade()),0);
        handler.postDelayed(new ChangeStateRunnable(BleFrameUtil.mowerStraight()),700L);
    }
    /**
     * Reversing stops the blade instead of starting it, then sends the back frame after the same
     * 700 ms.
     */
    private void goBack()
    {
        handler.postDelayed(new ChangeStateRunnable(BleFrameUtil.mowerStopBlade()),0);
        handler.postDelayed(new ChangeStateRunnable(BleFrameUtil.mowerBack()),700L);
    }
    /**
     * Sends the control-stop no earlier than 1400 ms after the press. For example, a hold of 2000
     * ms is more than 1400, so the stop is queued at once. A hold of 500 ms queues the stop 1400
     * ms after release, about 1900 ms after the press and well after the direction frame at 700
     * ms.
     */
    private void stop()
    {
        if(Math.abs(pressUpTime-pressDownTime)>1400L)
        {
            handler.postDelayed(new ChangeStateRunnable(BleFrameUtil.mowerControlStop()),0);
        }else
        {
            handler.postDelayed(new ChangeStateRunnable(BleFrameUtil.mowerControlStop()),1400L);
        }
    }
    /**
     * Wraps one frame so its write can wait until the handler runs it; it keeps the array
     * reference it was given.
     */
    private class ChangeStateRunnable implements Runnable{
            private byte[] sendByte;
            public ChangeStateRunnable(byte[] sendByte)
            {
                this.sendByte=sendByte;
            }
        @Override
        public void run() {
            DataManger.getInstance().write(sendByte,null);
        }
    }
    /**
     * Writes a frame directly through BleManager to the service and characteristic taken in
     * onResume, and only while mBleDevice is connected. A failed write or a thrown exception shows
     * a failure toast.
     */
    private void changeState(byte[] sendByte) {
        if (BleManager.getInstance().isConnected(mBleDevice) ) {
            try {
                BleManager.getInstance().write(
                        mBleDevice,
                        bluetoothGattService.getUuid().toString(),
                        bluetoothGattCharacteristic.getUuid().toString(),
                        sendByte,
                        new BleWriteCallback() {

                            @Override
                            public void onWriteSuccess() {
                                MyLog.i(TAG,"onWriteSuccess: ");
                            }

                            @Override
                            public void onWriteFailure(final BleException exception) {
                                MyLog.i(TAG,"onWriteFailure: "+exception.getDescription());
                                Toast.makeText(getActivity(), R.string.label_failed, Toast.LENGTH_SHORT).show();
                            }
                        });
            } catch (Exception e) {
                Toast.makeText(getActivity(), R.string.label_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
