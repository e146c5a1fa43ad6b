/*
 * Shows the app's version and the mower's firmware version, and decides whether the update button
 * on the settings page is visible. The mower version lives in the static mowerVersionGet array,
 * which is loaded from SharedPreferences in onCreate. It is replaced either by parsing a returned
 * frame or, after an update-complete EventBus event, by a copy of MainActivity.mowerVersion, and
 * each new value is saved back. judgeVersion compares that array with MainActivity.mowerVersion to
 * choose the button's visibility.
 */
package com.ixtevex.thingcom.mower_wifi_ble.MyFragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.clj.fastble.utils.HexUtil;
import com.ixtevex.thingcom.mower_wifi_ble.EventBus.EventBusUtils;
import com.ixtevex.thingcom.mower_wifi_ble.EventBus.UpdateCompleteEvent;
import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.FragCollectionActivity;
import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.MainActivity;
import com.ixtevex.thingcom.mower_wifi_ble.R;
import com.ixtevex.thingcom.mower_wifi_ble.common.BleFrameUtil;
import com.ixtevex.thingcom.mower_wifi_ble.common.MyLog;
import com.ixtevex.thingcom.mower_wifi_ble.data.DataManger;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InfoFragment extends Fragment {
    private static final String TAG = "InfoFragment";
    public static final String MOWER_VERSION = "com.ixtevex.dayeapp.MyFragment.mower_version";

    private FragCollectionActivity activityParent;
    private TextView appVersion;
    private TextView mowerVersion;
    private SharedPreferences sp;

    /**
     * Static and shared by every instance: four version parts held as ints, which judgeVersion
     * reads without needing a fragment.
     */
    public static int[] mowerVersionGet = new int[4];

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityParent = (FragCollectionActivity) getActivity();
        getVersionFromSp();

        EventBusUtils.register(this);
        DataManger.getInstance().init(getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        initView();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.information_layout, container, false);
        appVersion = view.findViewById(R.id.info_app_version);
        mowerVersion = view.findViewById(R.id.info_mower_version);
        return view;
    }


    public void queryInfo() {
        // Only sends the query; this fragment has no code that receives the reply.
        DataManger.getInstance().write(BleFrameUtil.queryBase(), null);
    }

    /**
     * Reads bytes 4 to 7 of the frame as the four version parts, updates mowerVersionGet and the
     * label, saves the version if it changed, then refreshes the update button.
     */
    public void updateMowerVersion(byte[] data) {
        MyLog.i(TAG, "updateMowerVersion: " + HexUtil.formatHexString(data, true));
        String string = HexUtil.formatHexString(data, true);
        String[] strings = string.split(" ");

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("V");
        for (int i = 4; i < 8; i++) {
            int version = Integer.parseInt(strings[i], 16);
            mowerVersionGet[i - 4] = version;
            stringBuilder.append(version);
            if (i != 7) {
                stringBuilder.append(".");
            }

        }

        //数据已获取
        StringBuilder stb = new StringBuilder("Mower software version: V1.0");
        // Index 24 is just after "Mower software version: ", so deleting from there drops the
        // "V1.0" placeholder before the real version is appended.
        stb.delete(24, stb.length());
        stb.append(stringBuilder.toString());
        mowerVersion.setText(stb);

        String string1 = sp.getString(MOWER_VERSION, "");
        // Removing the leading "V" leaves the same dotted form that setVersionToSp writes, so the
        // saved string and the new one can be compared directly.
        StringBuilder version = stringBuilder.delete(0, 1);
        if (string1.equals(version.toString())) {
            Log.i(TAG, "updateMowerVersion mowerVersion: " + string1);
            Log.i(TAG, "updateMowerVersion: stbuilder" + version.toString());

            Log.i(TAG, "updateMowerVersion: 不存");
        } else {
            setVersionToSp();
            Log.i(TAG, "updateMowerVersion mowerVersion: " + string1);
            Log.i(TAG, "updateMowerVersion: stbuilder" + version.toString());
            Log.i(TAG, "updateMowerVersion: 存");
        }

        showUpdateBt();
    }

    /**
     * Redraws the label from the current array without a new frame; initView calls this on every
     * resume.
     */
    public void updateMowerVersion() {
        //数据已获取
        StringBuilder stb = new StringBuilder("Mower software version: V1.0");
        stb.delete(24, stb.length());
        stb.append(UpdateFragment.pressString(mowerVersionGet));
        mowerVersion.setText(stb);

    }

    /**
     * Expects the host's fragment list to hold a SettingFragment at index 2 whose view, and so
     * bt_update, already exists.
     */
    public void showUpdateBt() {
        //判断版本
        if (judgeVersion()) {
            //显示更新
            SettingFragment settingFragment = (SettingFragment) activityParent.fragmentlist.get(2);
            settingFragment.bt_update.setVisibility(View.VISIBLE);
        } else {
            SettingFragment settingFragment = (SettingFragment) activityParent.fragmentlist.get(2);
            settingFragment.bt_update.setVisibility(View.INVISIBLE);
        }
    }

    //本地存储信息
    private void getVersionFromSp() {
        // sp is first set here, so setVersionToSp and updateMowerVersion(byte[]) depend on
        // onCreate having run.
        sp = getContext().getSharedPreferences("VERSION", Context.MODE_PRIVATE);
        String mower_version = sp.getString(MOWER_VERSION, "");
        if (!(mower_version.equals(""))) {
            String[] split = mower_version.split("[.]");
            // A saved string that does not split into exactly four parts leaves the array
            // unchanged, all zeros unless set earlier.
            if (split.length == 4) {
                for (int i = 0; i < split.length; i++) {
                    mowerVersionGet[i] = Integer.parseInt(split[i]);
                }
            }

        }
    }

    private void setVersionToSp() {
        SharedPreferences.Editor editor = sp.edit();

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < mowerVersionGet.length; i++) {
            builder.append(mowerVersionGet[i]);
            if (i != mowerVersionGet.length - 1) {
                builder.append(".");
            }
        }


        editor.putString(MOWER_VERSION, builder.toString());
        editor.apply();
    }


    public static boolean judgeVersion() {
        long current;
        long update;
        //get第几位的数据 (each part is one byte, so base 256 keeps the parts' order)
        current = ((mowerVersionGet[0] * 256L + mowerVersionGet[1]) * 256 + mowerVersionGet[2]) * 256 + mowerVersionGet[3];
        Log.i(TAG, "judgeVersion: " + current);
        //mower第几位的数据
        update = ((MainActivity.mowerVersion[0] * 256L + MainActivity.mowerVersion[1]) * 256 + MainActivity.mowerVersion[2]) * 256 + MainActivity.mowerVersion[3];
        Log.i(TAG, "judgeVersion: " + update);
        return current < update;
    }

    /**
     * Description:mowerVersion布局显示的修改
     */
    private void initView() {
        String versionName = getVersionName(activityParent);
        getVersionCode(activityParent);

        StringBuilder sb = new StringBuilder("App software version: V1.0 for Android");
        // Characters 22 to 25 are the "V1.0" placeholder, and the whole of it, V included, is
        // replaced by the package's version name.
        sb.replace(22, 26, versionName);
        appVersion.setText(sb);


        updateMowerVersion();

    }


    /**
     * Description:获取软件信息
     */
    private String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    private int getVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }

    /**
     * Returns null when the package lookup throws.
     */
    private PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;

        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);

            return pi;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pi;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusUtils.unregister(this);
    }

    /**
     * Registered in onCreate and unregistered in onDestroy; POSTING runs the handler on whatever
     * thread posts the event.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onUpdateComplete(UpdateCompleteEvent messageEvent) {
        MyLog.i("testEvent", "onEventInfo");
        // A copy, so that later version frames never change MainActivity.mowerVersion.
        mowerVersionGet = MainActivity.mowerVersion.clone();
        setVersionToSp();
    }
}
