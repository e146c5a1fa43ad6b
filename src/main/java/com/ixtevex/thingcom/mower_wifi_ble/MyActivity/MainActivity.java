/*
 * Landing screen that switches between the Bluetooth and Wi-Fi entry points and, for a connected
 * BLE mower, checks a four-digit PIN before sending the phone's current time and opening
 * FragCollectionActivity. onResume takes the first connected device from BleManager, finds the
 * fixed service and characteristic, and hands them to DataManger, through which every write here
 * goes. The activity observes DataObManger from onCreate to onDestroy, and dataChange routes frame
 * type 3 to getPINFromFrame. That method fills the static spinNumByte and sPinNumString, the "Pin"
 * preferences and the zoning flag. A Control tap compares the saved input against that cached PIN
 * with checkPIN; otherwise it queries the mower and shows the PIN dialog.
 */
package com.ixtevex.thingcom.mower_wifi_ble.MyActivity;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.utils.HexUtil;
import com.ixtevex.thingcom.mower_wifi_ble.MyFragment.PinInputDialogFragment;
import com.ixtevex.thingcom.mower_wifi_ble.Ob.DataOb;
import com.ixtevex.thingcom.mower_wifi_ble.Ob.DataObManger;
import com.ixtevex.thingcom.mower_wifi_ble.R;
import com.ixtevex.thingcom.mower_wifi_ble.common.BleFrameUtil;
import com.ixtevex.thingcom.mower_wifi_ble.common.MyLog;
import com.ixtevex.thingcom.mower_wifi_ble.data.DataManger;
import com.ixtevex.thingcom.mower_wifi_ble.login.LoginActivity;
import com.ixtevex.thingcom.mower_wifi_ble.utils.PreferencesUtil;

import java.util.Calendar;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, DataOb {

    private static final String TAG = "蓝牙扫描与连接";
    /**
     * Preferences key under which getPINFromFrame stores the mower's zoning flag.
     */
    public static final String VERSION_FEN = "com.thingcom.userId1";
    private Button mConnect, mChange;
    private TextView mBletitle, mWifititle;
    private ImageView mBleConnect, mWifiConnect;
    private BleDevice mBleDevice;
    private BluetoothGattService bluetoothGattService;
    private BluetoothGattCharacteristic characteristic;
    /**
     * Set only by checkBleDevice during onResume, so it reflects the connection at the last
     * resume, not at click time.
     */
    private boolean isConnect;
    private SharedPreferences sp;
    /**
     * Last PIN the user typed that passed checkPIN, read back from the "InputNumString"
     * preference.
     */
    private String inputPinNum;

    /**
     * Filled by sendTime just before the time frame is built; the year is split into two bytes
     * (year / 100 and year % 100).
     */
    byte currentSelectYearHigh;
    byte currentSelectYearLow;
    byte currentSelectMonth;
    byte currentSelectDay;
    byte currentSelectHour;
    byte currentSelectMinute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mChange = findViewById(R.id.btn_change);
        mConnect = findViewById(R.id.btn_control);
        mBleConnect = findViewById(R.id.iv_ble_connect);
        mWifiConnect = findViewById(R.id.iv_wifi_connect);
        mBletitle = findViewById(R.id.tv_ble_title);
        mWifititle = findViewById(R.id.tv_wifi_title);

        mChange.setOnClickListener(this);
        mBleConnect.setOnClickListener(this);
        mWifiConnect.setOnClickListener(this);
        mConnect.setOnClickListener(this);
        Log.i(TAG, "onCreate: " + pinReturn);
        // getPINFromFrame caches the PIN here also for a Wi-Fi mower's reply, before any Control tap.
        sp = getSharedPreferences("Pin", Context.MODE_PRIVATE);

        // Lets dataChange receive reply frames while this activity exists; onDestroy removes the
        // registration.
        DataObManger.getInstance().addObserver(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_change://切换WiFi与BLE
                // Mode is read from the BLE title's visibility; in Wi-Fi mode the Control button
                // becomes INVISIBLE, keeping its layout space.
                if(mBletitle.getVisibility() == View.VISIBLE) {
                    mBletitle.setVisibility(View.GONE);
                    mBleConnect.setVisibility(View.GONE);
                    mWifititle.setVisibility(View.VISIBLE);
                    mWifiConnect.setVisibility(View.VISIBLE);
                    mConnect.setVisibility(View.INVISIBLE);
                    mChange.setText(R.string.bt_change_to_ble);
                }else{
                    mBletitle.setVisibility(View.VISIBLE);
                    mBleConnect.setVisibility(View.VISIBLE);
                    mWifititle.setVisibility(View.GONE);
                    mWifiConnect.setVisibility(View.GONE);
                    mConnect.setVisibility(View.VISIBLE);
                    mChange.setText(R.string.bt_change_to_wifi);
                }
                break;

            case R.id.btn_control://进行蓝牙连接
                if(isConnect) {
                    sp = getSharedPreferences("Pin", Context.MODE_PRIVATE);
                    pinString = sp.getString("PinNumString", null);
                    inputPinNum = sp.getString("InputNumString", null);


                    // Without the mower's PIN cached there is nothing to check the input against.
                    if (inputPinNum != null && pinString != null) {//1.之前连接过
                        // Cached digit string becomes digit values, e.g. "1234" gives {1,2,3,4},
                        // which checkPIN compares the input against.
                        sPinNumString = pinString;
                        char[] ctemp = sPinNumString.toCharArray();

                        for (int i = 0; i < ctemp.length; i++) {//转换成byte型数组
                            spinNumByte[i] = (byte) (ctemp[i] - '0');
                        }

                        // The saved input still matches the mower's PIN, so the user is not asked
                        // again.
                        if (checkPIN(inputPinNum)) {

                            SharedPreferences.Editor editor = sp.edit();//缓存证明连接成功的正确密码
                            editor.putString("InputNumString", inputPinNum);
                            editor.apply();

                            // The time write is sent first; the 2-second delay lets it go out
                            // before FragCollectionActivity opens.
                            sendTime();//第一步请求发送时间
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    FragCollectionActivity.actionStart(MainActivity.this, "");
                                }
                            }, 2000);


                        } else {
                            // Saved input no longer matches: the dialog opens, the PIN is queried
                            // at 500 ms, and at 1000 ms the cache is reread, queried again if
                            // still empty or copied into spinNumByte so the dialog's check uses
                            // the fresh PIN.
                            showPinInputDialog();//显示和交互输入
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    queryPINCode();//写查询
                                }
                            }, 500);

                            Handler handler2 = new Handler();
                            handler2.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sp = getSharedPreferences("Pin", Context.MODE_PRIVATE);
                                    pinString = sp.getString("PinNumString", null);

                                    if (pinString == null) {
                                        queryPINCode();//接收并写缓存

                                    } else {
                                        sPinNumString = pinString;
                                        char[] ctemp = sPinNumString.toCharArray();

                                        for (int i = 0; i < ctemp.length; i++) {//转换成byte型数组
                                            spinNumByte[i] = (byte) (ctemp[i] - '0');
                                        }
                                    }
                                }
                            }, 1000);
                        }

                    } else {//第一次通过蓝牙连接
                        // No saved input: the query's reply, via dataChange, fills the cache; any
                        // cached PIN is loaded meanwhile so the dialog can check against it.
                        if (pinString == null) {//没有缓存值
                            queryPINCode();
                        } else {
                            sPinNumString = pinString;
                            char[] ctemp = sPinNumString.toCharArray();
                            for (int i = 0; i < ctemp.length; i++) {//转换成byte型数组
                                spinNumByte[i] = (byte) (ctemp[i] - '0');
                            }

                            queryPINCode();
                        }

                        showPinInputDialog();//显示和交互输入

                    }

                }else {//没有蓝牙连接的情况

                    Toast.makeText(this, R.string.disconnect_label, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.iv_ble_connect://蓝牙搜索与连接
                boolean isSupportBle = BleManager.getInstance().isSupportBle();
                if(isSupportBle) {
                    // This activity finishes, so coming back means a new instance that registers
                    // as observer again.
                    BleSearchActivity.actionStart(MainActivity.this, "", "");
                    finish();
                }else {
                    Toast.makeText(this, "当前手机不支持低功耗蓝牙通信", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.iv_wifi_connect://WiFi登录
                startActivity(new Intent(this,LoginActivity.class));
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset on each resume; getPINFromFrame sets it to true once a PIN reply is parsed.
        pinReturn = false;
        checkBleDevice();

        // initBle needs mBleDevice, which checkBleDevice sets only when a device is connected.
        if(isConnect) {
            initBle();
        }
    }

    public static void actionStart(Context context, String username) {
        Intent intent = new Intent(context,MainActivity.class);
        context.startActivity(intent);
    }

    /**
     * 检测设备
     */
    private void checkBleDevice() {
        // Only the first connected device is used; DataManger.status is reset whenever one is
        // found.
        int size = BleManager.getInstance().getAllConnectedDevice().size();
        if(size == 0){
            isConnect = false;
        }else {
            mBleDevice = BleManager.getInstance().getAllConnectedDevice().get(0);
            isConnect = true;
            DataManger.status = false;
        }
    }



    public static final int mowerVersion[] = {
            0x01, 0x02, 0x04, 0x03
    };
    /**
     * The mower's PIN as four digit values, static so other code sees the last value filled from
     * the cache or a reply frame.
     */
    public static byte spinNumByte[] = new byte[4];
    public static String sPinNumString;
    String pinString;
    /**
     * True once a PIN reply frame has been parsed since the last onResume.
     */
    public static Boolean pinReturn = false;

    /**
     * 检测pin值是否正确
     *
     * @param pinString
     * @return
     */
    private boolean checkPIN(String pinString) {
        char[] ctemp = pinString.toCharArray();

        if(ctemp.length != 4){
            return false;
        }else {
            for (int i = 0; i < 4; i++) {
                if((('0' > (ctemp[i])) || (ctemp[i]) > '9') || ((ctemp[i] - '0') != spinNumByte[i])){
                    return false;
                }
            }

            return true;
        }


    }

    /**
     * 初始化蓝牙，获取characteristic
     **/
    private void initBle() {
        // The device may have dropped since checkBleDevice; the activity then closes instead of
        // looking up services.
        if (!BleManager.getInstance().isConnected(mBleDevice)) {
            Toast.makeText(getApplicationContext(),"sorry,disconnect!",Toast.LENGTH_SHORT).show();

            finish();
            return;
        }
        BluetoothGatt gatt = BleManager.getInstance().getBluetoothGatt(mBleDevice);
        List<BluetoothGattService> serviceList = gatt.getServices();
        // Each characteristic matching the fixed UUID inside the matching service is passed to
        // DataManger, which queryPINCode and sendTime write through.
        for (BluetoothGattService service : serviceList) {
            if (service.getUuid().toString().equalsIgnoreCase("49535343-fe7d-4ae5-8fa9-9fafd205e455")) {

                bluetoothGattService = service;

                List<BluetoothGattCharacteristic> characteristicList = service.getCharacteristics();

                for (BluetoothGattCharacteristic registerCharacteristic : characteristicList) {
                    if (registerCharacteristic.getUuid().toString().equalsIgnoreCase(
                            "49535343-1E4D-4BD9-BA61-23C647249616")) {
                        characteristic = registerCharacteristic;
                        DataManger.getInstance().initBle(bluetoothGattService, characteristic, mBleDevice);
                    }
                }
            }
        }

        // A missing service or characteristic is only logged; the activity stays open.
        if (bluetoothGattService == null || characteristic == null) {
            MyLog.i(TAG, "没找到特定服务或特征值！");
        }
    }

    /**
     * 显示PinInput的碎片
     */
    private void showPinInputDialog() {// 显示对话框
        FragmentManager manager = getSupportFragmentManager();
        PinInputDialogFragment dialog = new PinInputDialogFragment();
        dialog.show(manager, "pin_input_dialog");
        // The callback runs when the dialog reports a complete entry, checked against spinNumByte
        // as it is at that moment.
        dialog.setOnPinInputListener(new PinInputDialogFragment.PinInputListener() {
            @Override
            public void onPinInputComplete(String pinNum) {
                // Uses the connection state from the last resume.
                if(isConnect) {
                    if(checkPIN(pinNum)){
                        // Saving the passing input lets the next Control tap skip the dialog.
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("InputNumString", pinNum);
                        editor.apply();

                        sendTime();//第一步请求发送时间
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                FragCollectionActivity.actionStart(MainActivity.this, "");
                                DataManger.status = false;
                            }
                        }, 2000);

                    }else {
                        Toast.makeText(MainActivity.this, R.string.wrong_pin, Toast.LENGTH_SHORT).show();
                    }
                }else{//蓝牙已经不是连接状态。
                    Toast.makeText(getApplicationContext(), R.string.disconnect_label, Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * 通过命令帧请求要求返回PIN帧
     */
    private void queryPINCode() {
        // The reply is not awaited; it arrives later through dataChange as frame type 3.
        byte[] data = BleFrameUtil.queryPIN();
        DataManger.getInstance().write(data, null);
    }



    /**
     * 通过PIN码命令返回帧，获取PIN码
     *
     * @param value
     */
    private void getPINFromFrame(byte[] value) {
        pinReturn = true;
        Log.i(TAG, "dataChange: " + pinReturn);
        // With two hex characters per byte, characters 8 to 10 are the fifth byte, e.g. 0x01 gives
        // "01", then 1, meaning zoned.
        String str = HexUtil.formatHexString(value);
        String subStr= str.substring(8,10);

        int number = Integer.parseInt(subStr,16);//16进制数解析为10进制数
        // Any value other than 0 or 1 leaves the flag as it was; 6 is only logged.
        switch (number){
            case 0://mower 没有分区
                FragCollectionActivity.mowerType.setFen(false);
                MyLog.i(TAG, "Mower 没有分区");
                break;


            case 1://mower 有分区
                FragCollectionActivity.mowerType.setFen(true);
                MyLog.i(TAG, "Mower 有分区");
                break;

            case 6:
                MyLog.i(TAG, "这个帧有问题");
                break;
        }

        boolean isFen = FragCollectionActivity.mowerType.isFen();
        // Saved in every case, so an unchanged flag is re-saved.
        PreferencesUtil.getInstance(getApplicationContext()).putBoolean(VERSION_FEN,isFen);//分区缓存

        // The first value.length - 4 bytes are the PIN digits; an 8-byte field gives four. Byte
        // values {1,2,3,4} join to "1234", which the Control path turns back into digits. The
        // preference is rewritten each pass, so the final write holds every digit.
        for (int i = 0; i < value.length - 4; i++) {//接收pin码
            spinNumByte[i] = value[i];
            StringBuilder builder = new StringBuilder();
            for (byte b : spinNumByte) {
                builder.append(b);
            }

            sPinNumString = builder.toString();

            SharedPreferences.Editor editor = sp.edit();//缓存接收pin
            editor.putString("PinNumString", sPinNumString);
            editor.apply();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        DataObManger.getInstance().deleteObserver(this);
    }

    /**
     * Time of the last back press that only showed the quit toast.
     */
    private long exitTime = 0;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Two back presses within 2 seconds exit: the first shows a toast, the second closes
            // every activity and releases BleManager.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), getString(R.string.quit), Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                BaseActivity.destroyAllOnExit();
                BleManager.getInstance().destroy();
            }
            // Consuming the key means the default back handling never finishes this activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void dataChange(byte[] value) {
        // 解析 16 进制
        int returnFrameType = BleFrameUtil.getReturnFrameType(value);//判断帧类型
        // Only frame type 3, the PIN reply, is handled; other types are ignored here.
        switch (returnFrameType) {
            case 3:
                // A short or malformed data field makes substring or parseInt throw; it is caught
                // and printed.
                try {
                    byte[] dataField = BleFrameUtil.getDataField();
                    getPINFromFrame(dataField);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

    }



    /**
     * 发送当前时间
     */
    private void sendTime() {
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH) + 1; // 月份数比实际的小 1
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);
        // E.g. a year of 2031 gives 20 and 31.
        currentSelectYearHigh = (byte) (currentYear / 100);
        currentSelectYearLow = (byte) (currentYear % 100);
        currentSelectMonth = (byte) (currentMonth);
        currentSelectDay = (byte) (currentDay);
        currentSelectHour = (byte) (currentHour);
        currentSelectMinute = (byte) (currentMinute);
        // Eight-byte payload: century, year in century, month, day, hour, minute and two zero
        // bytes; 14:07 gives 0E 07 for hour and minute.
        byte[] data = {currentSelectYearHigh, currentSelectYearLow, currentSelectMonth,
                currentSelectDay, currentSelectHour, currentSelectMinute, 0x00, 0x00};
        // setMowerTime takes the payload as hex text with spaces between bytes.
        String str = HexUtil.formatHexString(data, true);
        Log.i(TAG, "sendTime: " + str);
        byte[] sendData = BleFrameUtil.setMowerTime(str);
        DataManger.getInstance().write(sendData, null);

    }
}
