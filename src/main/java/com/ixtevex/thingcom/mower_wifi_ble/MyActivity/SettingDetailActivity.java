/*
 * Hosts six setting pages as fragments in one container, showing one at a time, and links them to
 * a BLE mower. On creation it takes the first connected BLE device and looks up one GATT service
 * and characteristic by fixed UUIDs, which it exposes through public getters. It also registers as
 * an observer of connection and data events. Each incoming frame is parsed with BleFrameUtil and
 * handed, by frame type, to the page that handles it, whether or not that page is visible. On
 * resume the visible page is asked to query its current values, and both observers are removed in
 * onDestroy.
 */
package com.ixtevex.thingcom.mower_wifi_ble.MyActivity;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.utils.HexUtil;
import com.ixtevex.thingcom.mower_wifi_ble.MyFragment.LanguageFragment;
import com.ixtevex.thingcom.mower_wifi_ble.MyFragment.MowerCutFragment;
import com.ixtevex.thingcom.mower_wifi_ble.MyFragment.PinSetFragment;
import com.ixtevex.thingcom.mower_wifi_ble.MyFragment.SecondaryAreaFragment;
import com.ixtevex.thingcom.mower_wifi_ble.MyFragment.UpdateFragment;
import com.ixtevex.thingcom.mower_wifi_ble.MyFragment.WorkingTimeFragment;
import com.ixtevex.thingcom.mower_wifi_ble.Ob.ConnectOb;
import com.ixtevex.thingcom.mower_wifi_ble.Ob.ConnectObManager;
import com.ixtevex.thingcom.mower_wifi_ble.Ob.DataOb;
import com.ixtevex.thingcom.mower_wifi_ble.Ob.DataObManger;
import com.ixtevex.thingcom.mower_wifi_ble.R;
import com.ixtevex.thingcom.mower_wifi_ble.common.BleFrameUtil;
import com.ixtevex.thingcom.mower_wifi_ble.common.MyLog;

import java.util.ArrayList;
import java.util.List;

public class SettingDetailActivity extends BaseActivity implements DataOb, ConnectOb {

    /**
     * Page indexes; each is the fragment's position in fragmentlist and also its index into
     * titleString and refreshString, so the order of adds in initFragment must match these values.
     */
    public static final int SETTING_LANGUAGE_EXTRA = 0;
    public static final int SETTING_WORKTIME_EXTRA = 1;
    public static final int SETTING_SECONDARY_EXTRA = 2;
    public static final int SETTING_MOWER_CUT = 3;
    public static final int SETTING_PIN = 4;
    public static final int SETTING_UPDATE = 5;


    /**
     * Intent extra key holding the page index to open; actionStart writes it and initFragment
     * reads it.
     */
    public static final String SETTING_PAGE_NUM = "com.ixtevex.dayeapp.settingdetailActivity.pageNum";

    private static final String TAG = "bleWrite";

    private BluetoothGattService bluetoothGattService;
    private BluetoothGattCharacteristic characteristic;

    private TextView refresh;
    private TextView title;

    private Button titleBack;
    /**
     * Per-page text for the refresh view; only the work-time page (index 1) has one, and the null
     * entries make setText show empty text.
     */
    private String[] refreshString;

    private String[] titleString;

    private BleDevice mBleDevice;
    private FragmentManager fm;
    private List<Fragment> fragmentlist = new ArrayList<Fragment>();
    /**
     * Index of the visible page, written only by changePage.
     */
    private int currentPage = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Pages saved with the state are not restored, since initFragment adds the six pages anew.
        super.onCreate(null);
        setContentView(R.layout.setting_detail_layout);
        // Must run before initFragment, because changePage writes to title and refresh and reads
        // the string arrays built here.
        initView();
        // If initBle finishes the activity here, the rest of onCreate still runs, since finish()
        // does not return early.
        checkBleDevice();
        ConnectObManager.getInstance().addObserver(this);
        DataObManger.getInstance().addObserver(this);
        fm = getSupportFragmentManager();
        // Needs fm assigned first; the requested page is shown at its end.
        initFragment();
    }

    private void initView() {
        titleBack = findViewById(R.id.title_back);
        titleBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //结束当前Activity
                SettingDetailActivity.this.finish();
            }
        });
        refresh = findViewById(R.id.btn_working_time_refresh);
        title = findViewById(R.id.title_text);
        Context cn = getApplicationContext();
        refreshString = new String[]{null, cn.getString(R.string.search_refresh), null, null, null, null};
        titleString = new String[]{cn.getString(R.string.label_language),
                cn.getString(R.string.label_Work_time),
                cn.getString(R.string.label_area),
                cn.getString(R.string.label_mower_cut),
                cn.getString(R.string.label_pin_setting),
                cn.getString(R.string.label_update)};
    }

    /**
     * Uses the first device the BLE manager reports as connected, and finds its service and
     * characteristic. With no connection, mBleDevice stays null and getBleDevice() returns null.
     */
    private void checkBleDevice() {
        List<BleDevice> bleDeviceList = BleManager.getInstance().getAllConnectedDevice();
        if (bleDeviceList.size() == 0) {
            MyLog.i(TAG, "无连接设备");
        } else {
            mBleDevice = bleDeviceList.get(0);
            MyLog.i(TAG, "当前连接设备" + mBleDevice.getMac());
            initBle();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getDefaultData();
    }

    /**
     * Asks the visible page to re-read its values from the mower; the PIN and update pages (4 and
     * 5) fall to default and query nothing. The first onResume follows onCreate, so with page 1
     * requested, queryWorkTime runs as soon as the screen appears.
     */
    private void getDefaultData() {
        MyLog.i(TAG, "updateFragment: " + currentPage);
        switch (currentPage) {
            case SETTING_LANGUAGE_EXTRA:
                ((LanguageFragment) fragmentlist.get(SETTING_LANGUAGE_EXTRA)).queryLanguage();
                break;
            case SETTING_WORKTIME_EXTRA:
                ((WorkingTimeFragment) fragmentlist.get(SETTING_WORKTIME_EXTRA)).queryWorkTime();
                break;
            case SETTING_SECONDARY_EXTRA:
                ((SecondaryAreaFragment) fragmentlist.get(SETTING_SECONDARY_EXTRA)).queryArea();
                break;
            case SETTING_MOWER_CUT:
                ((MowerCutFragment) fragmentlist.get(SETTING_MOWER_CUT)).queryMowerCut();
                break;
            default:
                break;
        }
    }

    /**
     * Requires mBleDevice to be set. If the manager no longer reports it connected, it shows a
     * toast and finishes; otherwise it scans every service for the matching UUID
     * (case-insensitive) and, inside it, the matching characteristic. If several match, the last
     * one found is kept.
     */
    private void initBle() {
        if (!BleManager.getInstance().isConnected(mBleDevice)) {
            Toast.makeText(this, "sorry,disconnect!", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            BluetoothGatt gatt = BleManager.getInstance().getBluetoothGatt(mBleDevice);
            List<BluetoothGattService> serviceList = gatt.getServices();
            for (BluetoothGattService service : serviceList) {
                MyLog.i(TAG, "此设备服务为：" + service.getUuid().toString());

                if (service.getUuid().toString().equalsIgnoreCase("49535343-fe7d-4ae5-8fa9-9fafd205e455")) {
                    bluetoothGattService = service;
                    List<BluetoothGattCharacteristic> characteristicList = service.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : characteristicList) {
                        if (characteristic.getUuid().toString().equalsIgnoreCase("49535343-1E4D-4BD9-BA61-23C647249616")) {
                            // The loop variable shadows the field, so this. is needed to store it.
                            this.characteristic = characteristic;
                        }
                    }
                }
            }
            // Checks the fields; a missing service or characteristic is only logged and the field
            // stays null.
            if (bluetoothGattService == null || characteristic == null) {
                MyLog.i(TAG, "没找到特定服务或特征值！");
            }
        }
    }

    private void initFragment() {
        Fragment languageFragment = new LanguageFragment();
        Fragment workingTimeFragment = new WorkingTimeFragment();
        Fragment secondaryAreaFragment = new SecondaryAreaFragment();
        Fragment mowerCutFragment = new MowerCutFragment();
        Fragment pinSetFragment = new PinSetFragment();
        Fragment updateFragment = new UpdateFragment();
        fragmentlist.add(languageFragment);
        fragmentlist.add(workingTimeFragment);
        fragmentlist.add(secondaryAreaFragment);
        fragmentlist.add(mowerCutFragment);
        fragmentlist.add(pinSetFragment);
        fragmentlist.add(updateFragment);
        for (Fragment fragment : fragmentlist) {
            // Each page is added and hidden in its own committed transaction, so all six are
            // attached but hidden before changePage picks one; commits run asynchronously and in
            // order, so changePage's show and hide transactions come after these.
            fm.beginTransaction().add(R.id.setting_detail_fragment, fragment).hide(fragment).commit();
        }
        // A missing extra opens the language page.
        int position = getIntent().getIntExtra(SETTING_PAGE_NUM, SETTING_LANGUAGE_EXTRA);
        changePage(position);
    }

    /**
     * Sets the page's title and refresh text, then shows its fragment; current must lie in 0–5,
     * since both arrays are indexed with it before updateFragment's range check.
     */
    public void changePage(int current) {
        currentPage = current;
        title.setText(titleString[currentPage]);
        refresh.setText(refreshString[currentPage]);
        updateFragment(current);
    }

    /**
     * Uses one transaction per fragment, showing the chosen one and hiding the rest; an index past
     * the last fragment returns with no change. For example, current 3 shows MowerCutFragment and
     * hides the other five.
     */
    private void updateFragment(int current) {
        if (current > fragmentlist.size() - 1)
            return;
        for (int id = 0; id < fragmentlist.size(); id++) {
            FragmentTransaction transaction = fm.beginTransaction();
            Fragment fragment = fragmentlist.get(id);
            if (id == current) {
                transaction.show(fragment);
            } else {
                transaction.hide(fragment);
            }
            transaction.commit();
        }
    }


    @Override
    public void dataChange(byte[] data) {
        try {
            int type = BleFrameUtil.getReturnFrameType(data);
            byte[] dataField = BleFrameUtil.getDataField();
            sendToChildFragment(type, dataField);
        } catch (Exception e) {
            MyLog.i(TAG, "error" + e.getMessage());
            e.printStackTrace();
        }
        MyLog.i(TAG, "dataChange: " + HexUtil.formatHexString(data, true));
    }

    // Routes a returned frame, by its frame type, to the fragment that handles it
    private void sendToChildFragment(int type, byte[] dataField) {
        switch (type) {
            case 2:
                ((LanguageFragment) fragmentlist.get(SETTING_LANGUAGE_EXTRA)).updateUI(dataField[0]);
                break;
            case 7:
                ((WorkingTimeFragment) fragmentlist.get(SETTING_WORKTIME_EXTRA)).transformToListFirst(dataField);
                break;
            case 8:
                ((WorkingTimeFragment) fragmentlist.get(SETTING_WORKTIME_EXTRA)).updateUI(dataField);
                break;
            case 19:
                ((SecondaryAreaFragment) fragmentlist.get(SETTING_SECONDARY_EXTRA)).updateUI(dataField);
                break;
            case 10:
                ((MowerCutFragment) fragmentlist.get(SETTING_MOWER_CUT)).updateUI(dataField);
                break;
            case 13:
                ((PinSetFragment)fragmentlist.get(SETTING_PIN)).pinSetNotify(dataField);
                break;
            case 14:
            // These four types go to the update page, which gets only the type and no payload.
            case 15:
            case 16:
            case 17:
                ((UpdateFragment)fragmentlist.get(SETTING_UPDATE)).analyzeReturn(type);
                break;
            default:
                break;
        }
    }


    /**
     * Null when no device was connected at creation, or after disConnected.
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


    /**
     * Opens this screen on the page given by fragmentNum, which should be one of the page
     * constants.
     */
    public static void actionStart(Context context, int fragmentNum) {
        Intent intent = new Intent(context, SettingDetailActivity.class);
        intent.putExtra(SETTING_PAGE_NUM, fragmentNum);
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing both observers stops the managers from calling into a destroyed activity.
        DataObManger.getInstance().deleteObserver(this);
        ConnectObManager.getInstance().deleteObserver(this);
    }

    @Override
    public void disConnected(BleDevice bleDevice) {
        MyLog.i(TAG, "disConnected: ");
        Toast.makeText(this, "设备" + bleDevice.getName() + "断开", Toast.LENGTH_SHORT).show();
        mBleDevice = null;
        bluetoothGattService = null;
        characteristic = null;
    }

    /**
     * Exposes the refresh label, whose text changePage sets per page.
     */
    public View getRefreshView() {
        return refresh;
    }
}
