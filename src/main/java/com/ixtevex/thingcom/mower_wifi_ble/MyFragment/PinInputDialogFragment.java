/*
 * Shows a dialog that asks for a PIN in a code-entry field and hands the typed value to a
 * listener. The positive button passes the field's content to the PinInputListener given to
 * setOnPinInputListener, if one is set. The negative button shows a notice toast and, when
 * DataManger.status is true, cancels the subscription on the device DataManger holds. The device
 * is read when the dialog is built, so it is the one DataManger held at that moment.
 */
package com.ixtevex.thingcom.mower_wifi_ble.MyFragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.ixtevex.thingcom.mower_wifi_ble.R;
import com.ixtevex.thingcom.mower_wifi_ble.data.DataManger;
import com.github.cirno_poi.verifyedittextlibrary.VerifyEditText;
import com.gizwits.gizwifisdk.api.GizWifiDevice;

public class PinInputDialogFragment extends DialogFragment {

    private PinInputListener mListener;
    private VerifyEditText mPinNUm;
    private GizWifiDevice mDevice;

    /**
     * Set this before the dialog is shown; with no listener, the positive button only closes the
     * dialog.
     */
    public void setOnPinInputListener(PinInputListener pinInputListener){
        this.mListener=pinInputListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        LayoutInflater layoutInflater=LayoutInflater.from(getActivity());
        View pinInputView=layoutInflater.inflate(R.layout.pin_input_dialog,null);
        mPinNUm =pinInputView.findViewById(R.id.pin_input);
        mDevice = DataManger.getInstance().getDevice();

        // The builder is marked not cancelable.
        builder.setView(pinInputView)
        .setPositiveButton(R.string.positive_bt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(mListener !=null)
                {
                    mListener.onPinInputComplete(mPinNUm.getContent());
                }
            }
        }).setNegativeButton(R.string.negative_bt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(getActivity(), R.string.input_pin_notice, Toast.LENGTH_SHORT).show();
                if(DataManger.status){
                    // Passing false to setSubscribe unsubscribes the device once the user declines
                    // to enter a PIN.
                    mDevice.setSubscribe("YOUR_PRODUCT_SECRET",false);
                }
            }
        }).setCancelable(false);

        return builder.create();
    }

    /**
     * The caller implements this to receive the entered PIN string.
     */
    public interface PinInputListener {
        void onPinInputComplete(String pinNumber);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
