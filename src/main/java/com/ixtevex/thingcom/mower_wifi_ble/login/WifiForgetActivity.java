/*
 * Password-reset screen: it prefills the email saved by the login screen, and the reset button
 * sets this screen's GizWifiSDK listener and asks the SDK to reset the password for that email as
 * an email account. Only a successful result gets feedback, a toast; the back icon opens
 * LoginActivity and the system back key is ignored.
 */
package com.ixtevex.thingcom.mower_wifi_ble.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.BaseActivity;
import com.ixtevex.thingcom.mower_wifi_ble.R;
import com.ixtevex.thingcom.mower_wifi_ble.utils.PreferencesUtil;
import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.gizwits.gizwifisdk.enumration.GizUserAccountType;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;

public class WifiForgetActivity extends BaseActivity implements View.OnClickListener {

    private Button mReset;

    private EditText mMail;

    private ImageView mback;

    /**
     * Same preference key as LoginActivity's MAIL_NUMBER, so the field shows the email last typed
     * on the login screen.
     */
    private static final String MAIL_NUMBER = "e-mail";


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_login_forget);

        mMail = findViewById(R.id.et_forget_mail);
        mReset = findViewById(R.id.btn_forget_reset);
        mback = findViewById(R.id.iv_wifi_back);

        mReset.setOnClickListener(this);
        mback.setOnClickListener(this);

        String mail = PreferencesUtil.getInstance(getApplicationContext()).getString(MAIL_NUMBER, null);
        mMail.setText(mail);

    }

    GizWifiSDKListener mListener = new GizWifiSDKListener() {

        /**修改用户密码回调*/
        @Override
        public void didChangeUserPassword(GizWifiErrorCode result){
            // Only success is handled; a failed reset produces no message to the user.
            if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS){
                Toast.makeText(getApplicationContext(),R.string.toast_secsecondary_true,Toast.LENGTH_SHORT).show();
            }
        }

    };


    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btn_forget_reset:
                // The listener is set right before the request so the result comes back to
                // didChangeUserPassword above.
                GizWifiSDK.sharedInstance().setListener(mListener);
                GizWifiSDK.sharedInstance().resetPassword(mMail.getText().toString(), null, "123",GizUserAccountType.GizUserEmail);
                break;
            case R.id.iv_wifi_back:
                // Starts a new LoginActivity rather than finishing this one, which is the only way
                // out because back is ignored.
                Intent intent = new Intent(getApplicationContext(),LoginActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
    }
}
