/*
 * Hosts the mower's five pages (info, status, setting, control, manual) as fragments that are all
 * added once and then shown or hidden in turn. At creation it picks the first connected BLE device
 * and looks up its service and characteristic, then registers for connection and data events.
 * Incoming frames are decoded and passed to the info and status pages, and the mower model read
 * from them is saved to preferences. Losing the link clears the BLE state, and later page changes
 * show a disconnect toast unless the Wi-Fi side reports a connection.
 */
package com.ixtevex.thingcom.mower_wifi_ble.MyActivity;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.utils.HexUtil;
import com.ixtevex.thingcom.mower_wifi_ble.MyFragment.ControlFragment;
import com.ixtevex.thingcom.mower_wifi_ble.MyFragment.InfoFragment;
import com.ixtevex.thingcom.mower_wifi_ble.MyFragment.ManuallyFragment;
import com.ixtevex.thingcom.mower_wifi_ble.MyFragment.SettingFragment;
import com.ixtevex.thingcom.mower_wifi_ble.MyFragment.StatusFragment;
import com.ixtevex.thingcom.mower_wifi_ble.Ob.ConnectOb;
import com.ixtevex.thingcom.mower_wifi_ble.Ob.ConnectObManager;
import com.ixtevex.thingcom.mower_wifi_ble.Ob.DataOb;
import com.ixtevex.thingcom.mower_wifi_ble.Ob.DataObManger;
import com.ixtevex.thingcom.mower_wifi_ble.R;
import com.ixtevex.thingcom.mower_wifi_ble.common.BleFrameUtil;
import com.ixtevex.thingcom.mower_wifi_ble.common.MyLog;
import com.ixtevex.thingcom.mower_wifi_ble.data.DataManger;
import com.ixtevex.thingcom.mower_wifi_ble.utils.PreferencesUtil;
import com.gizwits.gizwifisdk.api.GizWifiDevice;

import java.util.ArrayList;
import java.util.List;

public class FragCollectionActivity extends BaseActivity implements ConnectOb, DataOb {
    private static final String TAG = "FragCollectionActivity";

    private BleDevice mBleDevice;
    public static final String FRAGACTIVITY_BLE_DEVICE = "com.ixtevex.dayeapp.MyActivity.FragCollectionActivity.ble_device";
    public static final String MOWERTYPY_USERID = "com.thingcom.userId";

    private Context thisActivityContext;
    /**
     * Tab titles, in the same order as fragmentlist, so changePage can use one index for both.
     */
    private String[] titleArray;

    /**
     * Set by checkBleDevice and cleared by disConnected; changePage only switches pages while this
     * or DataManger.status is true.
     */
    private boolean isConnect;
    private BluetoothGattService bluetoothGattService;
    private BluetoothGattCharacteristic characteristic;
    /**
     * The index order is fixed by initFragment: 0 info, 1 status, 2 setting, 3 control, 4 manual,
     * and the code casts by these indexes.
     */
    public List<Fragment> fragmentlist = new ArrayList<>();
    private FragmentManager fm;

    /**
     * Static, so the model read from the latest status frame outlives this activity; it keeps its
     * value when a frame carries an unknown code.
     */
    public static MowerType mowerType = MowerType.STANDARD_VERSION_ROLA;

    private LinearLayout mInfoBtn;
    private LinearLayout mStatusBtn;
    private LinearLayout mSettingBtn;

    private TextView titleText;
    private Button titleButton;

    public boolean notifySuccess = false;
    private int currentPage = 0;
    public int version1 = 0;

    public GizWifiDevice mDevice;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Pages saved with the state are not restored, since initFragment adds the five pages anew.
        super.onCreate(null);
        setContentView(R.layout.frag_colloction_layout);
        Context context = getApplicationContext();
        titleArray = new String[]{context
                .getString(R.string.label_tab_info), context.
                getString(R.string.label_tab_status),
                context.getString(R.string.label_tab_setting),
                context.getString(R.string.label_mower_control),
                context.getString(R.string.label_manually_control)};
        fm = getSupportFragmentManager();
        thisActivityContext = this;
        // Both observers are registered here and removed in onDestroy, so the managers stop
        // calling back once the activity is gone.
        ConnectObManager.getInstance().addObserver(this);
        DataObManger.getInstance().addObserver(this);
        // Must run before initFragment, because initFragment's changePage(1) reads isConnect to
        // decide whether to show the page or the disconnect toast.
        checkBleDevice();
        // Views must exist before initFragment, since changePage sets titleText.
        initView();
        initFragment();
        // 初始化device类
        DataManger.getInstance().init(getApplicationContext());
        mDevice = DataManger.getInstance().getDevice();
    }

    private GizWifiDevice device;

    private void initDevice() {
        device = getIntent().getParcelableExtra("GizWifiDevice");
        Log.i("Apptest",device.getDid());
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void checkBleDevice() {
        // Only the first device in the connected list is used; with none connected the activity
        // stays open but reports itself disconnected.
        if (BleManager.getInstance().getAllConnectedDevice().size() == 0 ) {
            MyLog.i(TAG, "无连接设备");
            isConnect = false;
        } else {
            mBleDevice = BleManager.getInstance().getAllConnectedDevice().get(0);
            MyLog.i(TAG, "当前连接设备" + mBleDevice.getMac());
            isConnect = true;
            initBle();
        }
    }

    private void initBle() {
        // If the device dropped between listing and use, the user is told and the activity closes.
        if (! BleManager.getInstance().isConnected(mBleDevice)) {
            Toast.makeText(getApplicationContext(),"sorry,disconnect!",Toast.LENGTH_SHORT).show();
            finish();
        } else {
            List<BluetoothGattService> services = BleManager.getInstance().getBluetoothGatt(mBleDevice).getServices();
            // Scans every service for the one matching UUID and, within it, the one matching
            // characteristic; if several match, the last one wins. Matching is case-insensitive,
            // so the mixed-case UUID string still matches.
            for(BluetoothGattService s : services) {
                MyLog.i(TAG, "此设备服务为：" + s.getUuid().toString());
                if (s.getUuid().toString().equalsIgnoreCase("49535343-fe7d-4ae5-8fa9-9fafd205e455")) {
                    bluetoothGattService = s;
                    for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                        if (c.getUuid().toString().equalsIgnoreCase("49535343-1E4D-4BD9-BA61-23C647249616")) {
                            characteristic = c;

                        }
                    }
                }
            }
            // Not finding them is only logged, so the getters below can return null.
            if (bluetoothGattService == null ||characteristic == null) {
                MyLog.i(TAG, "没找到特定服务或特征值！");
            }
        }

    }

    @Override
    public void dataChange(byte[] data) {
        try {
            MyLog.i(TAG, "dataChange: " + HexUtil.formatHexString(data, true));
            // getDataField is called right after getReturnFrameType and reads the data field from
            // the frame just parsed, so the two calls must stay in this order.
            int frametype = BleFrameUtil.getReturnFrameType(data);
            byte[] response = BleFrameUtil.getDataField();
            sendToChildFragment(frametype, response);
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.i(TAG, "收到数据格式不对 ：" + HexUtil.formatHexString(data));
        }
    }

    private void sendToChildFragment(int frametype, byte[] response) {
        // Only frame type 0 is acted on; other types are dropped.
        switch (frametype) {
            case 0:
                StatusFragment statusFragment = (StatusFragment) fragmentlist.get(1);
                statusFragment.updateUI(response);
                InfoFragment infoFragment = (InfoFragment) fragmentlist.get(0);
                infoFragment.updateMowerVersion(response);
                // The data field is rendered as two hex characters per byte, so characters 8 to 10
                // are its fifth byte; for example a fifth byte of 0x02 gives "02", then 2, then
                // STANDARD_VERSION_42.
                int version = Integer.parseInt(HexUtil.formatHexString(response).substring(8,10), 16);
                switch (version) {
                    case 0:
                        mowerType = MowerType.SIMPLE_VERSION_35;
                        break;
                    case 1:
                        mowerType = MowerType.STANDARD_VERSION_35;
                        break;
                    case 2:
                        mowerType = MowerType.STANDARD_VERSION_42;
                        break;
                    case 3:
                        mowerType =MowerType.STANDARD_VERSION_ROLA;
                        break;
                    default:
                        break;
                }
                // The enum ordinal is what gets stored, so reordering MowerType would change the
                // saved values.
                int userID = mowerType.ordinal();
                PreferencesUtil.getInstance(getApplicationContext()).putInt(MOWERTYPY_USERID, userID);
                Log.i(TAG, "sendToChildFragment: " + userID);
                break;
        }

    }

    private void initView() {
        mInfoBtn = findViewById(R.id.info_btn);
        mStatusBtn = findViewById(R.id.status_btn);
        mSettingBtn = findViewById(R.id.setting_btn);
        titleText = findViewById(R.id.title_text);
        titleButton = findViewById(R.id.title_back);

        ViewChangeListener listener = new ViewChangeListener();
        mInfoBtn.setOnClickListener(listener);
        mSettingBtn.setOnClickListener(listener);
        mStatusBtn.setOnClickListener(listener);
        titleButton.setOnClickListener(listener);
    }

    private class ViewChangeListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.info_btn:
                    changePage(0);
                    break;
                case R.id.status_btn:
                    changePage(1);
                    break;
                case R.id.setting_btn:
                    changePage(2);
                    break;
                case R.id.title_back:
                    // The title back button walks back from manual (4) to control (3) and from
                    // control to status (1); on other pages it closes the activity.
                    if (currentPage == 3) {
                        changePage(1);
                    } else if (currentPage == 4){
                        changePage(3);
                    } else {
                        finish();
                    }
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * currentPage and the fragments' timer and query side effects are updated even when the page
     * is not shown because nothing is connected.
     */
    public void changePage (int page) {
        currentPage = page;
        // Entering settings makes the info page show its update button.
        if (page == 2) {
            InfoFragment infoFragment = (InfoFragment) fragmentlist.get(0);
            infoFragment.showUpdateBt();
        }
        // The status page's timer runs only while status is the current page; every other page
        // cancels it, and page 0 also asks the info page to query fresh data.
        if (page == 1) {
            StatusFragment statusFragment = (StatusFragment) fragmentlist.get(page);
            statusFragment.setTimerTask();
        } else {
            if (page == 0) {
                InfoFragment infoFragment = (InfoFragment) fragmentlist.get(page);
                infoFragment.queryInfo();
            }
            StatusFragment statusFragment = (StatusFragment) fragmentlist.get(1);
            statusFragment.cancleTimer();
        }
        if (DataManger.status || isConnect )  {
            titleText.setText(titleArray[page]);
            updateFragment(page);
        } else {
            showDisconnect();
        }
    }
    private void updateFragment(int currentPage) {
        // A page index past the end of the list is ignored.
        if (currentPage > fragmentlist.size() - 1) {
            return;
        }
        FragmentTransaction transaction;
        // Each fragment gets its own transaction: the chosen one is shown and all others hidden,
        // so exactly one page is visible.
        for (int i = 0; i < fragmentlist.size(); i++) {
            transaction = fm.beginTransaction();
            Fragment fragment = fragmentlist.get(i);
            if (i == currentPage) {
                transaction.show(fragment);
            } else {
                transaction.hide(fragment);
            }
            transaction.commit();
        }
    }

    /**
     * Builds the page list in the index order the rest of the class relies on.
     */
    private void initFragment() {
        Fragment infoFragment = new InfoFragment();
        Fragment statusFragment = new StatusFragment();
        Fragment settingFragment = new SettingFragment();
        Fragment controlFragment = new ControlFragment();
        Fragment manuallyFragment = new ManuallyFragment();
        fragmentlist.add(infoFragment);
        fragmentlist.add(statusFragment);
        fragmentlist.add(settingFragment);
        fragmentlist.add(controlFragment);
        fragmentlist.add(manuallyFragment);
        // 将5个Fragment添加到Activity中，并且隐藏
        for (Fragment fragment : fragmentlist) {
            fm.beginTransaction()
                    .add(R.id.mower_fragment, fragment)
                    .hide(fragment)
                    .commit();
        }
        // 默认显示状态页Fragment
        changePage(1);
    }

    /**
     * The second argument is not used; the extra is always an empty string.
     */
    public static void actionStart(Context context, String bleDeviceSting) {
        Intent intent = new Intent(context, FragCollectionActivity.class);
        intent.putExtra(FRAGACTIVITY_BLE_DEVICE, "");
        context.startActivity(intent);
    }

    /**
     * May be null when no device was connected at creation or after disConnected.
     */
    public BleDevice getBleDevice() {
        return mBleDevice;
    }

    public BluetoothGattService getBluetoothGattService() {
        return bluetoothGattService;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Observers are removed first so no data or disconnect callback reaches the activity while
        // it is being torn down.
        ConnectObManager.getInstance().deleteObserver(this);
        DataObManger.getInstance().deleteObserver(this);
        // Stops the status page's periodic task so it does not keep running after the activity is
        // gone.
        StatusFragment statusFragment = (StatusFragment) fragmentlist.get(1);
        statusFragment.cancleTimer();
        // The unconditional-looking call below belongs to this if, so the Wi-Fi subscription is
        // only turned off when DataManger.status is true.
        if (DataManger.status)
//       解除wifi连接，客户端不再接收数据
        mDevice.setSubscribe("YOUR_PRODUCT_SECRET", false);
    }

    public void showDisconnect() {
        Toast.makeText(this, R.string.label_bluetooth_disconnected, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void disConnected(BleDevice bleDevice) {
        Toast.makeText(thisActivityContext, bleDevice.getName()+" " +
                getString(R.string.disconnect_label), Toast.LENGTH_SHORT).show();
        // The BLE references are cleared so getters return null and isConnect blocks page changes
        // until a new activity connects.
        mBleDevice = null;
        bluetoothGattService = null;
        characteristic = null;
        isConnect = false;
        // The status page's connect button and label are switched to the disconnected look
        // directly through its public fields.
        StatusFragment statusFragment = (StatusFragment) fragmentlist.get(1);
        statusFragment.mConnectButton.setBackground(getDrawable(R.drawable.bt_shap_unconnect));
        statusFragment.mConnectLabel.setText(R.string.label_bluetooth_disconnected);
    }
//    禁用返回键
    @Override
    public void onBackPressed() {
        // Back from the control page returns to status; on every other page the press does
        // nothing, since super.onBackPressed is never called.
        if (currentPage == 3) {
            changePage(1);
            return;
        }
    }
}
