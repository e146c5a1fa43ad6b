/*
 * Account-registration screen. Pressing register compares the two password fields. Only an exact
 * match sets this screen's GizWifiSDK listener and calls registerUser with the email as an
 * email-type account; otherwise a "wrong password" toast is shown and nothing is sent. Success
 * toasts and opens LoginActivity; failure logs the SDK result code and shows a failed toast. The
 * back icon also opens LoginActivity.
 */
package com.ixtevex.thingcom.mower_wifi_ble.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.BaseActivity;
import com.ixtevex.thingcom.mower_wifi_ble.R;
import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.gizwits.gizwifisdk.enumration.GizUserAccountType;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;

public class WifiRegisterActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "WifiRegisterActivity";
    private EditText mMail;
    private EditText mPassword;
    private EditText mAgainword;

    private Button mRegister;
    private ImageView mBack;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_wifi_login_register);

        mMail = findViewById(R.id.et_register_mail);
        mPassword = findViewById(R.id.et_register_password);
        mAgainword = findViewById(R.id.et_register_password_again);
        mRegister = findViewById(R.id.btn_register_register);
        mBack = findViewById(R.id.iv_wifi_back);

        mBack.setOnClickListener(this);
        mRegister.setOnClickListener(this);
    }


    GizWifiSDKListener mListener = new GizWifiSDKListener() {
        /**注册用户回调*/
        @Override
        public void didRegisterUser(GizWifiErrorCode result, String uid, String token){
            // On success the returned uid and token are not stored; the user must log in on
            // LoginActivity to get them saved.
            if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS){
                Toast.makeText(getApplicationContext(),R.string.toast_secsecondary_true,Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(getApplicationContext(),LoginActivity.class);
                startActivity(intent);
            }else {
                // The SDK's numeric result code is logged so a failed registration can be
                // diagnosed; the user only sees a generic failure toast.
                Log.i(TAG, "didRegisterUser: " + result.getResult());
                Toast.makeText(getApplicationContext(),R.string.label_failed,Toast.LENGTH_SHORT).show();

            }

        }

    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_register_register:
                String mail = mMail.getText().toString();
                String password = mPassword.getText().toString();
                String againword = mAgainword.getText().toString();
                    // String.equals is exact and case-sensitive: "abc" against "abc " fails and
                    // shows the toast, while two empty fields ("" and "") match and are still sent
                    // to the SDK.
                    if (password.equals(againword)){
                        GizWifiSDK.sharedInstance().setListener(mListener);
                        // The listener is set immediately before registerUser so that
                        // didRegisterUser above receives the result.
                        GizWifiSDK.sharedInstance().registerUser(mail, password,null,GizUserAccountType.GizUserEmail);}
                    else {
                        Toast.makeText(getApplicationContext(),R.string.toast_wrong_password,Toast.LENGTH_SHORT).show();
                    }
                break;
            case R.id.iv_wifi_back:
                // Opens a new LoginActivity instead of finishing this screen.
                Intent intent = new Intent(getApplicationContext(),LoginActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

}
