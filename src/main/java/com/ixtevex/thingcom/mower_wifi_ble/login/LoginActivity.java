/*
 * Login screen for the cloud account. On opening it fills in the last email and, if "keep" was
 * checked, the saved password, both read from PreferencesUtil. The sign button stores the email,
 * sets this screen's GizWifiSDK listener and calls userLogin. The result arrives in didUserLogin,
 * which saves or clears the password depending on the keep box, stores the uid and token, and
 * opens WifiAddWelcomeActivity. Other controls open the register and forget screens, a bottom
 * menu, or toggle password visibility; the back key does nothing.
 */
package com.ixtevex.thingcom.mower_wifi_ble.login;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.BaseActivity;
import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.MainActivity;
import com.ixtevex.thingcom.mower_wifi_ble.R;
import com.ixtevex.thingcom.mower_wifi_ble.add.WifiAddWelcomeActivity;
import com.ixtevex.thingcom.mower_wifi_ble.utils.PreferencesUtil;
import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "LoginActivity";
    private Button mForget;
    private Button mRegister;
    private Button mSign;

    private EditText mMail;
    private EditText mPassword;

    private ImageView mMenu;

    private CheckBox isCheck;
    private CheckBox isKeep;

    private Button mCancel;
    private Button mLogout;

    /**
     * Set to true on a successful login and false on a failed one.
     */
    boolean isLoading = false;
    boolean isKeeped = false;

    /***
     * 本地登录成功，用于记录登录信息
     */
    private static final String MAIL_S = "password";
    /**
     * Preference key for the last typed email; WifiForgetActivity reads the same "e-mail" key to
     * prefill its field.
     */
    private static final String MAIL_NUMBER = "e-mail";

    /**
     * Preference key that holds the keep checkbox as a boolean; onCreate reads it to decide
     * whether to restore the password.
     */
    private static final String KEEP = "false";

    /**
     * Password last read from the MAIL_S key; it reaches the password field only when KEEP is
     * true.
     */
    private String userS;

    public static final String WIFI_SSID = "wifi";//ssid
    /**
     * Keys under which a successful login stores the uid and token; they are public so other
     * screens can read them back.
     */
    public static final String UID = "uid";//uid
    public static final String TOKEN = "token";//token

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_wifi_login_sign);
        mSign = findViewById(R.id.btn_login_sign);
        mRegister = findViewById(R.id.btn_login_register);
        mForget = findViewById(R.id.btn_login_forget);

        mMail = findViewById(R.id.et_login_mail);
        mPassword = findViewById(R.id.et_login_password);

        mMenu = findViewById(R.id.iv_wifi_menu);
        isCheck = findViewById(R.id.tv_upper);

        isKeep = findViewById(R.id.cb_keep);

        String s = PreferencesUtil.getInstance(getApplicationContext()).getString(MAIL_NUMBER, null);

        mMail.setText(s);
        mSign.setOnClickListener(this);
        mRegister.setOnClickListener(this);
        mForget.setOnClickListener(this);
        mMenu.setOnClickListener(this);
        isCheck.setOnClickListener(this);

//        登录并保存密码
        isKeep.setOnClickListener(this);
        // The checkbox is restored before the password is restored, and the saved password fills
        // the field only when the box was left checked.
        isKeeped = PreferencesUtil.getInstance(getApplicationContext()).getBoolean(KEEP, false);
        isKeep.setChecked(isKeeped);
        userS = PreferencesUtil.getInstance(getApplicationContext()).getString(MAIL_S, null);

        Log.i(TAG, "onCreate users loaded");

        if (isKeeped) {
            mPassword.setText(userS);
            Log.i(TAG, "onCreate: keep");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Receives the login result only because onClick registers it with the SDK just before
     * userLogin.
     */
    GizWifiSDKListener mListener = new GizWifiSDKListener() {

        @Override
        public void didUserLogin(GizWifiErrorCode result, String uid, String token) {
            if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
                Toast.makeText(getApplicationContext(), R.string.toast_secsecondary_true, Toast.LENGTH_SHORT).show();
                // The box is read when the result arrives, not when the button was pressed, so
                // unchecking it while waiting means the password is not saved.
                if (isKeep.isChecked()) {
                    String password = mPassword.getText().toString();
                    PreferencesUtil.getInstance(getApplicationContext()).putString(MAIL_S, password);
                    Log.i(TAG, "didUserLogin: password saved");
                } else {
                    // Storing null clears any previously saved password, so the next onCreate has
                    // nothing to restore.
                    PreferencesUtil.getInstance(getApplicationContext()).putString(MAIL_S, null);
                }
                userS = PreferencesUtil.getInstance(getApplicationContext()).getString(MAIL_S, null);
                isLoading = true;
                // uid and token are written only on success; a failed attempt leaves earlier
                // values in place.
                PreferencesUtil.getInstance(getApplicationContext()).putString(UID, uid);
                PreferencesUtil.getInstance(getApplicationContext()).putString(TOKEN, token);

                Intent intent = new Intent(LoginActivity.this, WifiAddWelcomeActivity.class);
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), R.string.label_failed, Toast.LENGTH_SHORT).show();
                isLoading = false;
                // A failed login clears the saved password even when the keep box is checked.
                PreferencesUtil.getInstance(getApplicationContext()).putString(MAIL_S, null);
            }
        }
    };

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btn_login_sign:
                String mail = mMail.getText().toString();
                String password = mPassword.getText().toString();
                // The email is stored before the outcome is known, so it is prefilled next time
                // even after a failed login.
                PreferencesUtil.getInstance(getApplicationContext()).putString(MAIL_NUMBER, mail);
                // Each login screen sets its own SDK listener right before its request, so the
                // result is delivered to this activity's didUserLogin.
                GizWifiSDK.sharedInstance().setListener(mListener);
                GizWifiSDK.sharedInstance().userLogin(mail, password);
                break;
            case R.id.btn_login_register:
                Intent intent1 = new Intent(this, WifiRegisterActivity.class);
                startActivity(intent1);
                break;
            case R.id.btn_login_forget:
                Intent intent2 = new Intent(this, WifiForgetActivity.class);
                startActivity(intent2);
                break;
            case R.id.iv_wifi_menu:

                Dialog bottomDialog = new Dialog(LoginActivity.this, R.style.BottomDialog);
                View contentView = LayoutInflater.from(LoginActivity.this).inflate(R.layout.dialog_content_normal, null);
                bottomDialog.setContentView(contentView);
                ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
                // The dialog's content is stretched to the full screen width and anchored to the
                // bottom so it shows as a bottom sheet.
                layoutParams.width = getResources().getDisplayMetrics().widthPixels;
                contentView.setLayoutParams(layoutParams);
                bottomDialog.getWindow().setGravity(Gravity.BOTTOM);
                bottomDialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
                bottomDialog.show();

                // Log out opens MainActivity without dismissing the dialog first.
                bottomDialog.findViewById(R.id.btn_log_out).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(intent);
                    }
                });
                bottomDialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View cancel) {
                        bottomDialog.dismiss();
                    }


                });
                break;
            case R.id.tv_upper:
                // Checked shows the password as plain text; unchecked masks it again.
                if (isCheck.isChecked()) {
                    mPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    mPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                break;

            case R.id.cb_keep:
                // The choice is saved at once; unchecking also deletes the stored password, so it
                // is not restored even before the next login.
                if (isKeep.isChecked()) {
                    PreferencesUtil.getInstance(getApplicationContext()).putBoolean(KEEP, true);
                } else {
                    PreferencesUtil.getInstance(getApplicationContext()).putBoolean(KEEP, false);
                    PreferencesUtil.getInstance(getApplicationContext()).putString(MAIL_S, null);
                }
                break;

            default:
                break;
        }

    }

    /**
     * Left empty so the back key cannot leave the login screen; only the buttons navigate away.
     */
    @Override
    public void onBackPressed() {
    }
}
