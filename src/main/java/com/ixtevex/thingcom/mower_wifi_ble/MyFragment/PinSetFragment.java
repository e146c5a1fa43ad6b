/*
 * Lets the user change the mower PIN over BLE and records the new PIN when the mower confirms it.
 * The layout depends on whether the static FragCollectionActivity.mowerType is SIMPLE_VERSION_35,
 * but both layouts bind three fields and a button that calls setNewPin. setNewPin validates the
 * input with checkFormat, builds a frame from the old and new PIN digits and sends it. The reply
 * comes in through pinSetNotify, which updates MainActivity's static PIN copies and
 * SharedPreferences. MainActivity.sPinNumString holds the current PIN, and both checkFormat and
 * transPinFrame read it.
 */
package com.ixtevex.thingcom.mower_wifi_ble.MyFragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.FragCollectionActivity;
import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.MainActivity;
import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.MowerType;
import com.ixtevex.thingcom.mower_wifi_ble.R;
import com.ixtevex.thingcom.mower_wifi_ble.common.BleFrameUtil;
import com.ixtevex.thingcom.mower_wifi_ble.common.MyLog;

public class PinSetFragment extends ChildrenFragment {

    private static final String TAG="PinSetFragment";
    private EditText oldPinInput,newPinInput,pinRepeat;
    private Button pinSetButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view;
        if(FragCollectionActivity.mowerType==MowerType.SIMPLE_VERSION_35)
        {
            view = inflater.inflate(R.layout.pin_set_simple_layout,container,false);
            oldPinInput =view.findViewById(R.id.et_old_pin_simple);
            newPinInput =view.findViewById(R.id.et_new_pin_simple);
            pinRepeat =view.findViewById(R.id.et_new_pin_repeat_simple);
            pinSetButton =view.findViewById(R.id.bt_set_pin_ok_simple);
            pinSetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PinSetFragment.this.setNewPin();
                }
            });
        }else{
            view = inflater.inflate(R.layout.pin_set_layout,container,false);
            oldPinInput =view.findViewById(R.id.et_old_pin);
            newPinInput =view.findViewById(R.id.et_new_pin);
            pinRepeat =view.findViewById(R.id.et_new_pin_repeat);
            pinSetButton =view.findViewById(R.id.bt_set_pin_ok);
            pinSetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PinSetFragment.this.setNewPin();
                }
            });
        }

        return view;
    }
    /**
     * Byte 0 is the status, and 0 means success. Bytes 4 to 7 are copied into
     * MainActivity.spinNumByte, so the reply must hold at least eight bytes. The new PIN is read
     * from the field when the reply arrives, not when the frame was sent.
     */
    public void pinSetNotify(byte[] pinSetData){
        if(pinSetData[0]==0)
        {
            for(int i=0;i<4;i++)
            {
                MainActivity.spinNumByte[i]=pinSetData[i+4];
            }
            MainActivity.sPinNumString=newPinInput.getText().toString();
            storePIN(MainActivity.sPinNumString);
        }else {
            Toast.makeText(getContext(), "Sorry! PIN set failed.", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * 存到SharedPreferences里面
     * @param pinNumString
     */
    public void storePIN(String pinNumString) {
        // Uses the private "Pin" preferences file under key PinNumString; apply() writes it in the
        // background.
        SharedPreferences sharedPreferences = getActivityParent().getSharedPreferences("Pin", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("PinNumString", pinNumString);
        editor.apply();
    }

    /**
     * Nothing is sent unless both checks in checkFormat pass. Message SET_PIN means the frame was
     * written.
     */
    private void setNewPin(){
        if(checkFormat())
        {
            Handler handler = new Handler(Looper.getMainLooper()){
                @Override
                public void handleMessage(Message msg) {
                    if(msg.what==BleFrameUtil.SET_PIN)
                    {
                        MyLog.i(TAG,"设置pin命令发送成功");
                    }
                }
            };
            bleSendFrame(transPinFrame(),handler);
        }
    }
    /**
     * Each PIN character gets a leading 0 and a trailing space. For example, old PIN 1234 and new
     * PIN 5678 give "01 02 03 04 05 06 07 08 ", which BleFrameUtil.setPin turns into the frame.
     */
    private byte[] transPinFrame(){
        StringBuilder stringBuilder = new StringBuilder();
        char[] oldPin = MainActivity.sPinNumString.toCharArray();
        for(char c:oldPin){
            stringBuilder.append("0"+c+" ");
        }
        char[] newPin =newPinInput.getText().toString().toCharArray();
        for (char c:newPin){
            stringBuilder.append("0"+c+" ");
        }
        return BleFrameUtil.setPin(stringBuilder.toString());
    }
    /**
     * 检查输入的老PIN和新PIN是否符合规范
     * @return
     */
    private boolean checkFormat(){
        String newPin = this.newPinInput.getText().toString();
        String newPinRept =this.pinRepeat.getText().toString();
        String oldPin =this.oldPinInput.getText().toString();
        // The new PIN must be exactly four digits and equal to the repeat. For example, "12a4", or
        // a repeat of "1235" for "1234", fails here.
        if(!newPin.matches("\\d{4}")||!newPinRept.equals(newPin))
        {
            Toast.makeText(getContext(), "PinCode is restricted to 4 numbers", Toast.LENGTH_SHORT).show();
            return false;
        }
        // The old PIN is checked here against the stored current PIN, before any frame is sent.
        if(!oldPin.equals(MainActivity.sPinNumString))
        {
            Toast.makeText(getContext(), "oldPin error", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
