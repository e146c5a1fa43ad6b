/*
 * Lets the user read and set four secondary-area values on the mower over BLE. queryArea writes
 * the frame built by BleFrameUtil.queryArea through the shared DataManger, and updateUI fills the
 * four edit fields from an 8-byte reply. Pressing OK checks that no field is empty, and then
 * setMessage packs the fields into an 8-byte payload, checks the limits and writes the frame built
 * by BleFrameUtil.setArea. In both directions, bytes 0 and 4 each hold one whole value, while
 * bytes 1-3 and 5-7 hold the hundreds, tens and units digits of values two and four.
 */
package com.ixtevex.thingcom.mower_wifi_ble.MyFragment;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.utils.HexUtil;
import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.SettingDetailActivity;
import com.ixtevex.thingcom.mower_wifi_ble.Ob.ConnectOb;
import com.ixtevex.thingcom.mower_wifi_ble.Ob.DataOb;
import com.ixtevex.thingcom.mower_wifi_ble.R;
import com.ixtevex.thingcom.mower_wifi_ble.common.BleFrameUtil;
import com.ixtevex.thingcom.mower_wifi_ble.common.MyLog;
import com.ixtevex.thingcom.mower_wifi_ble.data.DataManger;

public class SecondaryAreaFragment extends ChildrenFragment implements ConnectOb, DataOb {
    private static final String TAG = "SecondaryAreaFragment";
    private SettingDetailActivity activityParent;
    private BleDevice mBleDevice;
    private BluetoothGattService bluetoothGattService;
    private BluetoothGattCharacteristic bluetoothGattCharacteristic;
    private EditText mEditOne;
    private EditText mEditTwo;
    private EditText mEditThree;
    private EditText mEditFour;
    private Button mOK;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a SettingDetailActivity, or this cast throws ClassCastException; the
        // BLE references are read from the host once, at creation.
        activityParent = (SettingDetailActivity) getActivity();
        mBleDevice = activityParent.getBleDevice();
        bluetoothGattService = activityParent.getBluetoothGattService();
        bluetoothGattCharacteristic = activityParent.getCharacteristic();
        // DataManger is initialised with this context before any write from queryArea or
        // setMessage can run.
        DataManger.getInstance().init(getContext());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.secondray_layout,container,false);
        mEditOne = view.findViewById(R.id.editOne);
        mEditTwo = view.findViewById(R.id.editTwo);
        mEditThree = view.findViewById(R.id.editThree);
        mEditFour = view.findViewById(R.id.editFour);
        mOK = view.findViewById(R.id.bt_ok);
        mOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mOneText = mEditOne.getText().toString();
                String mTwoText = mEditTwo.getText().toString();
                String mThreeText = mEditThree.getText().toString();
                String mFourText = mEditFour.getText().toString();
                // setMessage parses every field with Integer.valueOf, so an empty field would
                // throw; here it only produces a toast.
                if (TextUtils.isEmpty(mOneText) || TextUtils.isEmpty(mTwoText) || TextUtils.isEmpty(mThreeText) || TextUtils.isEmpty(mFourText)) {
                    Toast.makeText(getContext(),R.string.toast_secsecondary_null,Toast.LENGTH_LONG).show();
                }else {
                    setMessage();
                }
            }
        });
        return view;
    }

    public void queryArea(){
        DataManger.getInstance().write(BleFrameUtil.queryArea(),null);
    }

    public void updateUI(byte[] message) {
        // With spacing turned on, the hex string is space-separated pairs, so the split below
        // gives one token per byte; message must hold at least 8 bytes.
        String str=HexUtil.formatHexString(message,true);
        String[] strNum = str.split(" ");
        // Parsing the hex pair reads the byte as unsigned, so 0xC8 shows as 200 and not -56.
        String areaOne = String.valueOf(Integer.parseInt(strNum[0],16));
        mEditOne.setText(areaOne);
        // Bytes 1-3 are decimal digits, so 02 05 00 gives 2*100 + 5*10 + 0 = 250.
        String areatwo = String.valueOf(Integer.parseInt(strNum[1],16)*100+ Integer.parseInt(strNum[2],16)*10+Integer.parseInt(strNum[3],16));
        mEditTwo.setText(areatwo);
        String areaThree = String.valueOf(Integer.parseInt(strNum[4],16));
        mEditThree.setText(areaThree);
        String areaFour = String.valueOf(Integer.parseInt(strNum[5],16)*100+ Integer.parseInt(strNum[6],16)*10+Integer.parseInt(strNum[7],16));
        mEditFour.setText(areaFour);
    }
    private void setMessage(){
        // Non-numeric text throws NumberFormatException. A byte keeps only the low 8 bits,
        // so 300 would become 44; the limits below refuse such values.
        byte areaOne = Integer.valueOf(mEditOne.getText().toString()).byteValue();
        // The second and fourth values are sent as hundreds, tens and units bytes
        String areaTwoText = mEditTwo.getText().toString();
        // Typing 250 gives the digits 2, 5 and 0, which updateUI turns back into 250.
        byte areaTwoHundreds = (byte)(Integer.valueOf(areaTwoText)/100);
        byte areaTwoTens = (byte) (Integer.valueOf(areaTwoText)/10%10);
        byte areaTwoUnits = (byte) (Integer.valueOf(areaTwoText)%10);
        byte areaThree = Integer.valueOf(mEditThree.getText().toString()).byteValue();
        String areaFourText = mEditFour.getText().toString();
        byte areaFourHundreds = (byte)(Integer.valueOf(areaFourText)/100);
        byte areaFourTens = (byte) (Integer.valueOf(areaFourText)/10%10);
        byte areaFourUnits = (byte) (Integer.valueOf(areaFourText)%10);
        byte []areaMess = new byte[]{areaOne,areaTwoHundreds,areaTwoTens,areaTwoUnits,areaThree,areaFourHundreds,areaFourTens,areaFourUnits};
        // setArea receives the payload as a spaced hex string, not as raw bytes.
        String str = HexUtil.formatHexString(areaMess,true);
        // The limits below apply to the values as typed, before byte truncation.
        int numberOne = Integer.valueOf(mEditOne.getText().toString());
        int numberTwo = Integer.valueOf(areaTwoText);
        int numberThree = Integer.valueOf(mEditThree.getText().toString());
        int numberFour = Integer.valueOf(areaFourText);
        // The first and third values together may not pass 100, so 60 + 50 is refused; each of the
        // second and fourth may be at most 500.
        if (numberOne+numberThree>100 || numberTwo>500 || numberFour>500) {
            Toast.makeText(getContext(), R.string.toast_secsecondary_wrong, Toast.LENGTH_LONG).show();
        }else {
            DataManger.getInstance().write(BleFrameUtil.setArea(str),null);
            Toast.makeText(getContext(), R.string.toast_secsecondary_true, Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public void disConnected(BleDevice bleDevice) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyLog.d(TAG, "--onDestroy--");
    }

    @Override
    public void dataChange(byte[] data) {
    }


}
