/*
 * Lets the user pick the mower's display language from a PickValueView and sends the choice over
 * BLE. The picker lists nineteen localized language names, and onSelected keeps the current pick
 * in selectedStr. Pressing OK maps that name to a one-byte code, pads it with seven zero bytes and
 * writes it through DataManger. queryLanguage only sends a query frame.
 */
package com.ixtevex.thingcom.mower_wifi_ble.MyFragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.SettingDetailActivity;
import com.ixtevex.thingcom.mower_wifi_ble.R;
import com.ixtevex.thingcom.mower_wifi_ble.Weight.PickValueView;
import com.ixtevex.thingcom.mower_wifi_ble.common.BleFrameUtil;
import com.ixtevex.thingcom.mower_wifi_ble.common.MyLog;
import com.ixtevex.thingcom.mower_wifi_ble.data.DataManger;

public class LanguageFragment extends Fragment implements PickValueView.onSelectedChangeListener {
    private static final String TAG = "LanguageFragment";

    /**
     * The host must be a SettingDetailActivity, or the cast throws.
     */
    private SettingDetailActivity activityParent;
    private PickValueView languagePick;
    private Button mOkbt;


    /**
     * Holds the display text of the chosen language, not an index, so setLanguage has to match it
     * against the same localized strings.
     */
    private String selectedStr;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityParent = (SettingDetailActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.language_layout, container, false);
        languagePick = view.findViewById(R.id.language_pick);
        languagePick.setOnSelectedChangeListener(this);
        // Starts on index 1 of the list, German, and sets selectedStr, so OK works before the user
        // scrolls.
        updateUI(1);

        mOkbt = view.findViewById(R.id.bt_language_ok);
        mOkbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLanguage();
            }
        });

        return view;
    }




    /**
     * The code sent equals the language's position in initLanguage's array, from English = 00 to
     * Italian = 12 hex (18); the two lists must stay in the same order.
     */
    private void setLanguage() {
        StringBuilder send = new StringBuilder();

        // Matching compares localized resource strings, so two languages with the same translated
        // name would both map to the first code.
        if (selectedStr.equals(getString(R.string.language_English))) {
            send.append("00 ");
        } else if (selectedStr.equals(getString(R.string.language_German))) {
            send.append("01 ");
        } else if (selectedStr.equals(getString(R.string.language_Danish))) {
            send.append("02 ");
        } else if (selectedStr.equals(getString(R.string.language_Czech))) {
            send.append("03 ");
        } else if (selectedStr.equals(getString(R.string.language_Sloan))) {
            send.append("04 ");
        } else if (selectedStr.equals(getString(R.string.language_Polish))) {
            send.append("05 ");
        } else if (selectedStr.equals(getString(R.string.language_Hungarian))) {
            send.append("06 ");
        } else if (selectedStr.equals(getString(R.string.language_Russian))) {
            send.append("07 ");
        } else if (selectedStr.equals(getString(R.string.language_French))) {
            send.append("08 ");
        } else if (selectedStr.equals(getString(R.string.language_Bulgarian))) {
            send.append("09 ");
        } else if (selectedStr.equals(getString(R.string.language_Finnish))) {
            send.append("0a ");
        } else if (selectedStr.equals(getString(R.string.language_Dutch))) {
            send.append("0b ");
        } else if (selectedStr.equals(getString(R.string.language_Lithuanian))) {
            send.append("0c ");
        } else if (selectedStr.equals(getString(R.string.language_Romanian))) {
            send.append("0d ");
        } else if (selectedStr.equals(getString(R.string.language_Norwegian))) {
            send.append("0e ");
        } else if (selectedStr.equals(getString(R.string.language_Portuguese))) {
            send.append("0f ");
        } else if (selectedStr.equals(getString(R.string.language_Swedish))) {
            send.append("10 ");
        } else if (selectedStr.equals(getString(R.string.language_Spanish))) {
            send.append("11 ");
        } else if (selectedStr.equals(getString(R.string.language_Italian))) {
            send.append("12 ");
        }
        // If no name matched, only the seven zero bytes are appended and no code byte comes before
        // them.
        send.append("00 00 00 00 00 00 00");
        DataManger.getInstance().write(BleFrameUtil.setLanguage(send.toString()), null);
    }

    /**
     * The index must be 0 to 18, matching the array in initLanguage; anything else throws.
     */
    public void updateUI(int language) {
        initLanguage(language);
    }

    public void queryLanguage() {
        MyLog.i(TAG, "queryLanguage: ");
        // This sends only the query; the reply is handled outside this fragment.
        DataManger.getInstance().write(BleFrameUtil.queryLanguage(), null);
    }


    /**
     * Description:显示布局中语言
     */
    private void initLanguage(int language) {
        String[] languageData = {getString(R.string.language_English), getString(R.string.language_German), getString(R.string.language_Danish),
                getString(R.string.language_Czech), getString(R.string.language_Sloan), getString(R.string.language_Polish),
                getString(R.string.language_Hungarian), getString(R.string.language_Russian), getString(R.string.language_French),
                getString(R.string.language_Bulgarian), getString(R.string.language_Finnish), getString(R.string.language_Dutch),
                getString(R.string.language_Lithuanian), getString(R.string.language_Romanian), getString(R.string.language_Norwegian),
                getString(R.string.language_Portuguese), getString(R.string.language_Swedish), getString(R.string.language_Spanish),
                getString(R.string.language_Italian)};
        // The array is rebuilt on every call, so the names follow the current locale.
        languagePick.setValueData(languageData, languageData[language]);
        selectedStr = languageData[language];

    }

    @Override
    public void onSelected(PickValueView view, Object value, Object fromSelection, Object toSelection) {
        // The picker hands back one of the strings set above, so the cast to String holds.
        selectedStr = (String) value;
        MyLog.i(TAG, "onSelected: "+selectedStr);
    }
}
