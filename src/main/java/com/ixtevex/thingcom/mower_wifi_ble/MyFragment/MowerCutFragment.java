/*
 * Shows two yes/no pairs, rain and cut, and sends the chosen values to the mower as a settings
 * frame. Each choice greys the chosen button, restores its partner and records 1 or 0 in setData;
 * OK packs setData into a hex-style string for BleFrameUtil.setMowerCut. queryMowerCut sends the
 * query frame and has to run first, since it builds the handler that later setting writes use.
 * updateUI goes through onClick, so a reply from the mower sets both the buttons and setData.
 */
package com.ixtevex.thingcom.mower_wifi_ble.MyFragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixtevex.thingcom.mower_wifi_ble.R;
import com.ixtevex.thingcom.mower_wifi_ble.common.BleFrameUtil;
import com.ixtevex.thingcom.mower_wifi_ble.common.MyLog;

public class MowerCutFragment extends ChildrenFragment implements View.OnClickListener {
    private Button rainYes,rainNo,cutYes,cutNo,btOk;
    /**
     * The array is built while the fields are still null, and setIdAndListener fills its slots.
     * Its order must match butViewId: rain yes, rain no, cut yes, cut no, OK.
     */
    private Button[] buttons={rainYes,rainNo,cutYes,cutNo,btOk};
    private int[] butViewId={
            R.id.bt_rain_yes,
            R.id.bt_rain_no,
            R.id.bt_cut_yes,
            R.id.bt_cut_no,
            R.id.mower_cut_ok
    };
    private Handler mainHandler;
    /**
     * Index 0 holds rain and index 1 holds cut, each as 0 or 1.
     */
    private byte[] setData=new byte[2];

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mower_cut, container, false);
        setIdAndListener(view);
        return view;
    }
    /**
     * Creates the handler that setMowerCut also uses. Until this runs, mainHandler is null.
     * The message is the type of the frame that was written: the query or a setting.
     */
    public void queryMowerCut(){
        mainHandler =new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what== BleFrameUtil.QUERY_MOWER_CUT)
                {
                    MyLog.i("MowerCutFragment","查询写成功");
                }else if(msg.what== BleFrameUtil.SET_MOWER_CUT)
                {
                    MyLog.i("MowerCutFragment","设置写成功");
                }
            }
        };
        bleSendFrame(BleFrameUtil.queryMowerCut(),mainHandler);
    }
    /**
     * Needs at least two bytes. Any value other than 1 counts as no.
     */
    public void updateUI(byte[] data){
        if(data[0]==1)
        {
            onClick(buttons[0]);
        }else {
            onClick(buttons[1]);
        }
        if(data[1]==1)
        {
            onClick(buttons[2]);
        }else {
            onClick(buttons[3]);
        }
    }
    private void setIdAndListener(View view){
        for(int i=0;i<buttons.length;i++)
        {
            buttons[i]=view.findViewById(butViewId[i]);
            buttons[i].setOnClickListener(this);
        }
    }
    /**
     * Grey marks the option that is currently selected.
     */
    private void setGray(Button button){
        button.setBackground(getActivityParent().getDrawable(R.drawable.bt_shap_gray));
    }
    private void setNomal(Button button){
        button.setBackground(getActivityParent().getDrawable(R.drawable.bt_shap_normal));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.bt_rain_yes:
                setNomal(buttons[1]);
                setGray(buttons[0]);
                setData[0]=1;
                break;
            case R.id.bt_rain_no:
                setGray(buttons[1]);
                setNomal(buttons[0]);
                setData[0]=0;
                break;
            case R.id.bt_cut_no:
                setGray(buttons[3]);
                setNomal(buttons[2]);
                setData[1]=0;
                break;
            case R.id.bt_cut_yes:
                setNomal(buttons[3]);
                setGray(buttons[2]);
                setData[1]=1;
                break;
            case R.id.mower_cut_ok:
                this.setMowerCut();
                break;
        }
    }

    /**
     * Sends the rain and cut settings, padded with six zero bytes.
     */
    private void setMowerCut(){
        StringBuilder stringBuilder=new StringBuilder();
        for(int i=0;i<setData.length;i++)
        {
            // Each value becomes two digits. For example, rain yes and cut no give "01 00 ", and
            // after padding "01 00 00 00 00 00 00 00".
            stringBuilder.append("0"+setData[i]+" ");
        }
        byte[] cutData=BleFrameUtil.setMowerCut(stringBuilder
                .append("00 00 00 00 00 00")
                .toString());
        bleSendFrame(cutData,mainHandler);
    }

}
