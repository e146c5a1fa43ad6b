package com.ixtevex.thingcom.mower_wifi_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.gizwits.gizwifisdk.enumration.GizUserAccountType;
import com.gizwits.gizwifisdk.enumration.GizWifiConfigureMode;
import com.gizwits.gizwifisdk.enumration.GizWifiGAgentType;
import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.AirLinkActivity;
import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.FragCollectionActivity;
import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.MainActivity;
import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.MowerType;
import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.WifiSearchActivity;
import com.ixtevex.thingcom.mower_wifi_ble.add.WifiAddWelcomeActivity;
import com.ixtevex.thingcom.mower_wifi_ble.data.DataManger;
import com.ixtevex.thingcom.mower_wifi_ble.login.LoginActivity;
import com.ixtevex.thingcom.mower_wifi_ble.login.WifiForgetActivity;
import com.ixtevex.thingcom.mower_wifi_ble.login.WifiRegisterActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

/**
 * Jobs 17-19 (Wi-Fi account, mowers and control, adding a mower) from MainActivity, against the
 * cloud SDK stand-in. The stand-in keeps its accounts for the whole run, so each test has its own mail.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiJobsTest {

    private final String mail = "user" + System.nanoTime() + "@example.com";

    @After
    public void tearDown() {
        DataManger.status = false;
        FragCollectionActivity.mowerType = MowerType.STANDARD_VERSION_ROLA;
        GizWifiSDK.sharedInstance().setListener(null);
    }

    @Test
    public void registerChecksBothPasswordsThenOpensLogin() {
        Activity register = open(openLogin(), R.id.btn_login_register, WifiRegisterActivity.class).get();
        type(register, R.id.et_register_mail, mail);
        type(register, R.id.et_register_password, "secret");
        type(register, R.id.et_register_password_again, "other");
        register.findViewById(R.id.btn_register_register).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(register.getString(R.string.toast_wrong_password), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(register).getNextStartedActivity());

        type(register, R.id.et_register_password_again, "secret");
        register.findViewById(R.id.btn_register_register).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(register.getString(R.string.toast_secsecondary_true), ShadowToast.getTextOfLatestToast());
        assertStarted(register, LoginActivity.class);
    }

    @Test
    public void loginRemembersMailAndKeepsPasswordOnlyWhenAsked() {
        registerAccount("secret");
        LoginActivity login = openLogin();
        type(login, R.id.et_login_mail, mail);
        type(login, R.id.et_login_password, "wrong");
        login.findViewById(R.id.btn_login_sign).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(login.getString(R.string.label_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());

        login = openLogin();
        assertEquals(mail, text(login, R.id.et_login_mail));
        EditText password = login.findViewById(R.id.et_login_password);
        login.findViewById(R.id.tv_upper).performClick();
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        login.findViewById(R.id.tv_upper).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        login.findViewById(R.id.cb_keep).performClick();
        signIn(login, "secret");

        login = openLogin();
        assertEquals("secret", text(login, R.id.et_login_password));
        login.findViewById(R.id.cb_keep).performClick();
        signIn(login, "secret");
        assertEquals("", text(openLogin(), R.id.et_login_password));
    }

    @Test
    public void forgetResetsThePasswordOfARegisteredMail() {
        registerAccount("secret");
        Activity forget = open(openLogin(), R.id.btn_login_forget, WifiForgetActivity.class).get();
        type(forget, R.id.et_forget_mail, mail);
        forget.findViewById(R.id.btn_forget_reset).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(forget.getString(R.string.toast_secsecondary_true), ShadowToast.getTextOfLatestToast());

        // The app sets the new password to "123".
        LoginActivity login = (LoginActivity) open(forget, R.id.iv_wifi_back, LoginActivity.class).get();
        type(login, R.id.et_login_mail, mail);
        signIn(login, "123");
    }

    @Test
    public void menuLogsOutOrCancels() {
        LoginActivity login = openLogin();
        login.findViewById(R.id.iv_wifi_menu).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.btn_cancel).performClick();
        assertFalse(menu.isShowing());

        login.findViewById(R.id.iv_wifi_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_log_out).performClick();
        assertStarted(login, MainActivity.class);
    }

    @Test
    public void addedMowerShowsOnTheWifiHome() {
        ActivityController<WifiAddWelcomeActivity> home = home(false);
        ListView mowers = home.get().findViewById(R.id.liv_wifi_mower);
        assertEquals(0, mowers.getCount());

        home.pause();
        Activity search = open(home.get(), R.id.iv_wifi_welcome_add, WifiSearchActivity.class).get();
        Activity airLink = open(search, R.id.iv_wifi_search_add, AirLinkActivity.class).get();
        ShadowLooper.idleMainLooper();
        assertEquals("waiting..", text(airLink, R.id.tv_airlink_status));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(airLink.getString(R.string.toast_secsecondary_true), text(airLink, R.id.tv_airlink_status));

        home.resume();
        ShadowLooper.idleMainLooper();
        assertEquals(1, mowers.getCount());
    }

    @Test
    public void pickedMowerIsControlledOverWifi() throws InterruptedException {
        ActivityController<WifiAddWelcomeActivity> home = home(true);
        ListView mowers = home.get().findViewById(R.id.liv_wifi_mower);
        mowers.performItemClick(mowers.getAdapter().getView(0, null, mowers), 0, 0);
        assertTrue(DataManger.status);
        GizWifiDevice device = DataManger.getInstance().getDevice();
        assertTrue(device.isSubscribed());

        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(FragCollectionActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<FragCollectionActivity> control =
                Robolectric.buildActivity(FragCollectionActivity.class, intent).setup();
        TextView connected = control.get().findViewById(R.id.connect_bt_text);
        String label = control.get().getString(R.string.label_bluetooth_connected);
        // The status poll runs on a Timer thread 700 ms after the page opens.
        for (int i = 0; i < 50 && !label.equals(connected.getText().toString()); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(label, connected.getText().toString());

        control.get().findViewById(R.id.bt_goto_work).performClick();
        assertTrue(device.mower().working);

        control.pause().stop().destroy();
        assertFalse(device.isSubscribed());
    }

    /** MainActivity, switched to Wi-Fi mode, opens the login screen. */
    private LoginActivity openLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_change).performClick();
        return (LoginActivity) open(main, R.id.iv_wifi_connect, LoginActivity.class).get();
    }

    /** Clicks view id on from and builds the activity it started, which must be cls. */
    private <T extends Activity> ActivityController<T> open(Activity from, int id, Class<T> cls) {
        from.findViewById(id).performClick();
        return Robolectric.buildActivity(cls, assertStarted(from, cls)).setup();
    }

    private static Intent assertStarted(Activity from, Class<?> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void registerAccount(String password) {
        GizWifiSDK.sharedInstance().registerUser(mail, password, null, GizUserAccountType.GizUserEmail);
        ShadowLooper.idleMainLooper();
    }

    /** Signs in with password and checks that the Wi-Fi home is opened. */
    private Intent signIn(LoginActivity login, String password) {
        type(login, R.id.et_login_password, password);
        login.findViewById(R.id.btn_login_sign).performClick();
        ShadowLooper.idleMainLooper();
        return assertStarted(login, WifiAddWelcomeActivity.class);
    }

    /** A new account logged in on the Wi-Fi home, optionally with one mower already added. */
    private ActivityController<WifiAddWelcomeActivity> home(boolean withMower) {
        registerAccount("secret");
        LoginActivity login = openLogin();
        type(login, R.id.et_login_mail, mail);
        Intent intent = signIn(login, "secret");
        if (withMower) {
            GizWifiSDK.sharedInstance().setDeviceOnboardingDeploy("ssid", "key", GizWifiConfigureMode.GizWifiAirLink,
                    null, 60, Collections.singletonList(GizWifiGAgentType.GizGAgentESP), false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        ActivityController<WifiAddWelcomeActivity> home = Robolectric.buildActivity(WifiAddWelcomeActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return home;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
