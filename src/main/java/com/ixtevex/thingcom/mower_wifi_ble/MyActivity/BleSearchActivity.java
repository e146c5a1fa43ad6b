/*
 * Screen for finding and connecting a BLE device with the fastble BleManager. onResume either
 * shows the device already connected or runs searchBluetoothDevices(). That disconnects
 * everything, needs Bluetooth on, location permission and, from Android 6, GPS, then scans for
 * five seconds into DeviceAdapter. Tapping a listed device stops the scan and calls connect(),
 * which shows a progress dialog. On success the MTU is set, and once it changes the activity opens
 * MainActivity and finishes. A disconnect resets the status label and is passed on to the
 * ConnectObManager observers.
 */
package com.ixtevex.thingcom.mower_wifi_ble.MyActivity;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.ixtevex.thingcom.mower_wifi_ble.Ob.ConnectObManager;
import com.ixtevex.thingcom.mower_wifi_ble.R;
import com.ixtevex.thingcom.mower_wifi_ble.ViewAdapter.DeviceAdapter;

import java.util.ArrayList;
import java.util.List;

public class BleSearchActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 设置界面
     */
    private ImageView mback;
    private TextView mrefresh, mBleStatus;
    private DeviceAdapter mDeviceAdapter;
    /**
     * Last device that connected; read by the progress dialog's cancel handler and set by
     * showConnectedDevice().
     */
    private BleDevice mBleDevice;
    private SharedPreferences sp;
    private BleManager bleManager;
    private ProgressDialog simpleDialog;//连接等待提示框
    private static final String TAG = "蓝牙扫描与连接";
    private static final int REQUEST_CODE_OPEN_GPS = 1;
    private static final int REQUEST_CODE_PERMISSION_LOCATION = 2;
    /**
     * Set only by onRequestPermissionsResult, and cleared by a tap on refresh or on the status
     * label.
     */
    private boolean locationDenied;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bleManager = BleManager.getInstance();

        setContentView(R.layout.activity_ble_search);

        //先执行adapter的实例化
        mDeviceAdapter = new DeviceAdapter(this);
        //蓝牙设备的回调接口
        mDeviceAdapter.setOnDeviceClickListener(new DeviceAdapter.OnDeviceClickListener() {
            // Connect and disconnect requests from the device list rows arrive here.
            @Override
            public void onConnect(BleDevice bleDevice) {
                // Devices already connected are ignored; the scan is stopped before connecting.
                if (!BleManager.getInstance().isConnected(bleDevice)) {
                    BleManager.getInstance().cancelScan();
                    connect(bleDevice);
                }
            }

            @Override
            public void onDisConnect(BleDevice bleDevice) {
                if (BleManager.getInstance().isConnected(bleDevice)) {
                    BleManager.getInstance().disconnect(bleDevice);
                }
            }
        });
        //设备列表
        ListView listView_device = findViewById(R.id.liv_ble_device);
        listView_device.setAdapter(mDeviceAdapter);
        // 等待连接的过程中的Dialog
        simpleDialog = new ProgressDialog(this);
        // Only the back key can cancel the dialog, which runs the cancel listener below.
        simpleDialog.setCanceledOnTouchOutside(false);
        simpleDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // If the device is still not connected, cancelling resets the BleManager by
                // destroying it and initializing it again with the application.
                if (!BleManager.getInstance().isConnected(mBleDevice)) {
                    BleManager.getInstance().destroy();
                    simpleDialog.dismiss();
                    BleManager.getInstance().init(getApplication());
                }
            }
        });
        /**
         * 指点设备连接界面的功能实现
         */
        // 刷新
        mrefresh = findViewById(R.id.tv_ble_searchRefresh);
        mback = findViewById(R.id.iv_ble_back);
        mBleStatus = findViewById(R.id.tv_ble_status);

        // 添加监听
        mback.setOnClickListener(this);
        mrefresh.setOnClickListener(this);
        mBleStatus.setOnClickListener(this);
    }

    /**
     * 点击事件
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_ble_back:
                // Opens MainActivity with an empty tag and closes this screen, the same as
                // onBackPressed.
                MainActivity.actionStart(this, "");
                finish();
                break;
            case R.id.tv_ble_searchRefresh:
            // Both the refresh button and the status label restart the search. Because the search
            // first disconnects all devices, the status is reset to not connected. A tap asks
            // again for a denied permission.
            case R.id.tv_ble_status:
                locationDenied = false;
                searchBluetoothDevices();
                mBleStatus.setText(R.string.noconnect_label);
                mBleStatus.setTextColor(getResources().getColor(R.color.ivory));
                break;
            default:
                break;
        }
    }

    /**
     * 判断当前界面是哪个蓝牙连上了
     */
    @Override
    protected void onResume() {
        super.onResume();
        // With a connection present no search is started, so the connected device stays connected
        // when the user comes back here.
        if (BleManager.getInstance().getAllConnectedDevice().size() == 0) {
            checkBluetoothState();
            searchBluetoothDevices();
        } else {
            showConnectedDevice();
        }
    }

    /**
     * 显示已经连接的设备
     */
    private void showConnectedDevice() {
        BleManager.getInstance().getAllConnectedDevice();
        // Only the first connected device is shown, even when several are connected.
        mDeviceAdapter.clearConnectedDevice();
        // onResume calls this only when at least one device is connected, so get(0) has an
        // element.
        mBleDevice = BleManager.getInstance().getAllConnectedDevice().get(0);
        mBleStatus.setText(mBleDevice.getName());
        // Opaque ARGB colour for the connected state, the same value used in onConnectSuccess.
        mBleStatus.setTextColor(0xff1de9b6);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        MainActivity.actionStart(this, "");
        finish();
    }

    public static void actionStart(Context context, String tag1, String tag2) {
        Intent intent = new Intent(context, BleSearchActivity.class);
        intent.putExtra("param1", tag1);
        intent.putExtra("param2", tag2);
        context.startActivity(intent);
    }

    /**
     * 检测蓝牙是否开启了，未开启提示
     */
    private void checkBluetoothState() {
        //检测蓝牙是否开启
        if (!bleManager.isBlueEnable()) {
            // Only offers the system Bluetooth settings; the negative button just closes the
            // dialog, and no scan waits on the answer.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.ble_tips);
            builder.setMessage(R.string.ble_connect_suggestion)
                    .setPositiveButton(R.string.positive_bt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.negative_bt, null);
            builder.show();
        }
    }

    /**
     * 断开已有连接，检查定位权限后开始扫描
     */
    private void searchBluetoothDevices() {
        //断开连接
        bleManager.disconnectAllDevice();
        // Bluetooth is checked only after the disconnect above, so even a search that stops at
        // this toast has already dropped every connection.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            Toast.makeText(this, R.string.open_ble, Toast.LENGTH_LONG).show();
            return;
        }

        String[] permissions = {
                Manifest.permission.ACCESS_FINE_LOCATION
        };

        List<String> permissionDeniedList = new ArrayList<>();
        for (String permission : permissions) {
            // Granted permissions go straight to onPermissionGranted, which may start scanning at
            // once; denied ones are collected for a single request.
            int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(permission);
            } else {
                permissionDeniedList.add(permission);
            }
        }
        // Scanning starts only from onPermissionGranted, so if a permission is denied, nothing is
        // scanned in this pass. A denial is not asked again on the resume that the prompt causes.
        if (!permissionDeniedList.isEmpty() && !locationDenied) {
            // All denied permissions go into one request under REQUEST_CODE_PERMISSION_LOCATION,
            // which onRequestPermissionsResult checks.
            String[] deniedPermissions = permissionDeniedList.toArray(new String[permissionDeniedList.size()]);
            ActivityCompat.requestPermissions(this, deniedPermissions, REQUEST_CODE_PERMISSION_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // True only for a denied answer to this request; a grant, an empty result from an
        // interrupted prompt, or another request code clears it. For example, a denial gives
        // grantResults[0] = PERMISSION_DENIED, so the next search skips the prompt.
        locationDenied = requestCode == REQUEST_CODE_PERMISSION_LOCATION && grantResults.length > 0
                && grantResults[0] != PackageManager.PERMISSION_GRANTED;
    }

    private void onPermissionGranted(String permission) {
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                // From Android 6, BLE scanning also needs location services, so GPS must be on; on
                // older versions the scan starts directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkGPSIsOpen()) {
                    new android.app.AlertDialog.Builder(this)
                            .setTitle(R.string.ble_tips)
                            .setMessage(R.string.gps_notify)
                            .setNegativeButton(R.string.negative_bt, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Refusing to turn on GPS closes this screen.
                                    finish();
                                }
                            })
                            .setPositiveButton(R.string.set_gprs_tips, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    // Coming back from settings resumes this activity, and
                                    // onResume runs the search again when no device is connected.
                                    startActivityForResult(intent, REQUEST_CODE_OPEN_GPS);
                                }
                            })
                            .setCancelable(false)
                            .show();
                } else {
                    startScan();
                }
                break;
        }
    }

    private boolean checkGPSIsOpen() {
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as GPS off, which leads to the GPS dialog.
        if (locationManager == null)
            return false;
        return locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
    }

    /**
     * 开启扫描
     */
    private void startScan() {
        /**
         * 配置扫描规则
         */
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setScanTimeOut(5000)// 只需要扫描5秒就够了，超时则停止
                .build();

        bleManager.initScanRule(scanRuleConfig);

        // Results arrive through these callbacks; with the five-second timeout the scan ends by
        // itself.
        bleManager.scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                //扫描前清空扫描到的设备
                mDeviceAdapter.clearScanDevice();
                mDeviceAdapter.notifyDataSetChanged();
            }

            @Override
            public void onLeScan(BleDevice bleDevice) {
                super.onLeScan(bleDevice);
            }

            /**
             * 扫描到的自定义处理数据
             * @param bleDevice
             */
            @Override
            public void onScanning(BleDevice bleDevice) {
                // Devices that advertise no name are not listed.
                if (bleDevice.getName() != null) {
                    mDeviceAdapter.addDevice(bleDevice);
                    mDeviceAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {

            }
        });

    }

    /**
     * 链接设备
     *
     * @param bleDevice
     */
    private void connect(final BleDevice bleDevice) {
        //蓝牙连接
        bleManager.connect(bleDevice, new BleGattCallback() {
            //准备连接
            @Override
            public void onStartConnect() {
                // Shown for the length of the connection attempt; the fail and success callbacks
                // both dismiss it.
                simpleDialog.setMessage("waiting..");
                simpleDialog.show();
            }

            //连接失败时
            @Override
            public void onConnectFail(BleException exception) {
                // A failed attempt leaves the list and the status unchanged, so the user can tap
                // the device again.
                simpleDialog.dismiss();
                Toast.makeText(BleSearchActivity.this, R.string.label_failed, Toast.LENGTH_SHORT).show();
            }

            //连接成功时的反馈
            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                mBleDevice = bleDevice;
                simpleDialog.dismiss();
                // The connected device leaves the scan list and is shown in the status label
                // instead.
                mDeviceAdapter.removeDevice(bleDevice);
                mDeviceAdapter.notifyDataSetChanged();
                mBleStatus.setText(bleDevice.getName());
                mBleStatus.setTextColor(0xff1de9b6);
                // Asks for a 27-byte MTU. This screen is left only from onMtuChanged, so if the
                // MTU request fails the activity stays open with the device connected.
                setMtu(bleDevice, 27);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device,
                                       BluetoothGatt gatt, int status) {
                // Runs for both user-requested and unexpected disconnects; isActiveDisConnected is
                // not used to tell them apart.
                mDeviceAdapter.removeDevice(device);
                mDeviceAdapter.notifyDataSetChanged();
                mBleStatus.setText(R.string.noconnect_label);
                mBleStatus.setTextColor(getResources().getColor(R.color.ivory));

                // Here bleDevice is the device passed to connect(), while the list update above
                // uses the callback's own device argument.
                ConnectObManager.getInstance().notifyObserver(bleDevice);
            }
        });
    }

    private void setMtu(BleDevice bleDevice, int mtu) {
        BleManager.getInstance().setMtu(bleDevice, mtu, new BleMtuChangedCallback() {
            @Override
            public void onSetMTUFailure(BleException exception) {

            }

            @Override
            public void onMtuChanged(int mtu) {
                try {
                    // Short 100 ms pause before switching screens, taken on whichever thread
                    // delivers the MTU callback.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                //返回主Activity
                MainActivity.actionStart(BleSearchActivity.this, "");
                finish();
            }
        });
    }
}
