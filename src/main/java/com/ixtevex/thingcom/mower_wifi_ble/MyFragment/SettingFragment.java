/*
 * Settings menu that opens one page of SettingDetailActivity for each button, passing that page's
 * extra. It registers with the EventBus in onCreate and unregisters in onDestroy. While
 * registered, an UpdateCompleteEvent whose complate flag is set hides the update button. The
 * secondary-area and update buttons also change visibility when the view is built: a cached
 * preference can show the first, and DataManger.status hides the second.
 */
package com.ixtevex.thingcom.mower_wifi_ble.MyFragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixtevex.thingcom.mower_wifi_ble.EventBus.EventBusUtils;
import com.ixtevex.thingcom.mower_wifi_ble.EventBus.UpdateCompleteEvent;
import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.MainActivity;
import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.SettingDetailActivity;
import com.ixtevex.thingcom.mower_wifi_ble.R;
import com.ixtevex.thingcom.mower_wifi_ble.common.MyLog;
import com.ixtevex.thingcom.mower_wifi_ble.data.DataManger;
import com.ixtevex.thingcom.mower_wifi_ble.utils.PreferencesUtil;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Settings menu. Each button opens SettingDetailActivity on its own page.
 */
public class SettingFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "testEvent";
    private Button bt_language;
    private Button bt_work_time;
    private Button bt_secondary_area;
    private Button bt_mower_cut;
    private Button bt_pin_set;
    public Button bt_update;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.i(TAG,"onCreate");
        // The registration lasts from creation to destruction, so events can arrive when no view
        // exists; onUpdateComplete checks for this.
        EventBusUtils.register(this);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
         View view = inflater.inflate(R.layout.setting_layout,container,false);
         bt_language = view.findViewById(R.id.bt_language);
         bt_language.setOnClickListener(this);
         bt_work_time = view.findViewById(R.id.bt_work_time);
         bt_work_time.setOnClickListener(this);
         bt_secondary_area = view.findViewById(R.id.bt_secondary_area);
        // The secondary area button is shown only when the mower last reported partitions (cached
        // under VERSION_FEN). Otherwise it keeps the visibility set by the layout.
        if (PreferencesUtil.getInstance(getContext()).getBoolean(MainActivity.VERSION_FEN, false)) {
            bt_secondary_area.setVisibility(View.VISIBLE);
        }
         bt_secondary_area.setOnClickListener(this);
         bt_mower_cut = view.findViewById(R.id.bt_mower_cut);
         bt_mower_cut.setOnClickListener(this);
         bt_pin_set = view.findViewById(R.id.bt_pin);
         bt_pin_set.setOnClickListener(this);
         bt_update = view.findViewById(R.id.bt_update);
        // When the shared DataManger.status flag is set, the update entry is hidden from the
        // start. A later update event can also hide it.
        if (DataManger.status) {
            bt_update.setVisibility(View.GONE);
        }
         bt_update.setOnClickListener(this);
         return view;
    }

    @Override
    public void onClick(View v) {
        // Clicks from views whose ids are not listed here are ignored.
        switch (v.getId()) {
            case R.id.bt_language:
                SettingDetailActivity.actionStart(getActivity(), SettingDetailActivity.SETTING_LANGUAGE_EXTRA);
                break;
            case R.id.bt_work_time:
                SettingDetailActivity.actionStart(getActivity(), SettingDetailActivity.SETTING_WORKTIME_EXTRA);
                break;
            case R.id.bt_secondary_area:
                SettingDetailActivity.actionStart(getActivity(), SettingDetailActivity.SETTING_SECONDARY_EXTRA);
                break;
            case R.id.bt_mower_cut:
                SettingDetailActivity.actionStart(getActivity(), SettingDetailActivity.SETTING_MOWER_CUT);
                break;
            case R.id.bt_pin:
                SettingDetailActivity.actionStart(getActivity(), SettingDetailActivity.SETTING_PIN);
                break;
            case R.id.bt_update:
                SettingDetailActivity.actionStart(getActivity(), SettingDetailActivity.SETTING_UPDATE);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyLog.i(TAG,"destroy");
        EventBusUtils.unregister(this);
    }

    /**
     * POSTING delivers the event on the same thread that posted it, with no switch to the main
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onUpdateComplete(UpdateCompleteEvent data) {
        MyLog.i(TAG,"onEvent");
        // bt_update is null until onCreateView has run, so an early event changes nothing.
        if (data.complate&&bt_update!=null){
            bt_update.setVisibility(View.GONE);
        }
    }

}
