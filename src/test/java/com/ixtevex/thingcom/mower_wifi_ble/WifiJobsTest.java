/*
 * Runs the Wi-Fi side of the app against the cloud SDK. Login flows are registering, signing in,
 * resetting a password and logging out from LoginActivity. Mower flows are adding a mower through
 * AirLinkActivity and controlling a picked mower over Wi-Fi through the same control pages the BLE
 * tests use. Each flow starts from a new MainActivity switched to Wi-Fi mode, and screens are
 * followed through the intents they start. SDK results arrive on the main looper, so most steps
 * end in idle() or idleFor().
 */
package com.ixtevex.thingcom.mower_wifi_ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.SettingDetailActivity;
import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.WifiSearchActivity;
import com.ixtevex.thingcom.mower_wifi_ble.add.WifiAddWelcomeActivity;
import com.ixtevex.thingcom.mower_wifi_ble.data.DataManger;
import com.ixtevex.thingcom.mower_wifi_ble.login.LoginActivity;
import com.ixtevex.thingcom.mower_wifi_ble.login.WifiForgetActivity;
import com.ixtevex.thingcom.mower_wifi_ble.login.WifiRegisterActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/**
 * The Wi-Fi account, its mowers and their control, and adding a mower, from MainActivity, against the
 * cloud SDK stand-in. The stand-in keeps its accounts for the whole run, so each test has its own mail.
 */
public class WifiJobsTest extends AppTestBase {

    /**
     * nanoTime makes the address differ between test instances, since JUnit builds a new instance
     * for each test.
     */
    private final String mail = "user" + System.nanoTime() + "@example.com";

    @After
    public void forgetListener() {
        // The base puts the app's statics back; the SDK keeps its listener between tests.
        GizWifiSDK.sharedInstance().setListener(null);
    }

    @Test
    public void registerChecksBothPasswordsThenOpensLogin() {
        LoginActivity login = openLogin();
        click(login, R.id.btn_login_register);
        WifiRegisterActivity register = next(login, WifiRegisterActivity.class);
        type(register, R.id.et_register_mail, mail);
        type(register, R.id.et_register_password, "secret");
        type(register, R.id.et_register_password_again, "other");
        click(register, R.id.btn_register_register);
        assertEquals(register.getString(R.string.toast_wrong_password), ShadowToast.getTextOfLatestToast());
        // A password mismatch starts no activity.
        assertNull(shadowOf(register).getNextStartedActivity());

        type(register, R.id.et_register_password_again, "secret");
        click(register, R.id.btn_register_register);
        assertEquals(register.getString(R.string.toast_secsecondary_true), ShadowToast.getTextOfLatestToast());
        // Success starts LoginActivity.
        next(register, LoginActivity.class);
    }

    @Test
    public void loginRemembersMailAndKeepsPasswordOnlyWhenAsked() {
        registerAccount();
        LoginActivity login = openLogin();
        type(login, R.id.et_login_mail, mail);
        type(login, R.id.et_login_password, "wrong");
        click(login, R.id.btn_login_sign);
        assertEquals(login.getString(R.string.label_failed), ShadowToast.getTextOfLatestToast());
        // A failed sign-in stays on the login screen.
        assertNull(shadowOf(login).getNextStartedActivity());

        login = openLogin();
        // A new login screen fills in the mail of the last attempt, even a failed one.
        assertEquals(mail, text(login, R.id.et_login_mail));
        EditText password = login.findViewById(R.id.et_login_password);
        click(login, R.id.tv_upper);
        // tv_upper toggles between plain and hidden password text.
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        click(login, R.id.tv_upper);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        // Checking cb_keep before signing in keeps the password for the next login screen.
        click(login, R.id.cb_keep);
        signIn(login, "secret");

        login = openLogin();
        assertEquals("secret", text(login, R.id.et_login_password));
        click(login, R.id.cb_keep);
        signIn(login, "secret");
        // Unchecking it and signing in again clears the kept password.
        assertEquals("", text(openLogin(), R.id.et_login_password));
    }

    @Test
    public void forgetResetsThePasswordOfARegisteredMail() {
        registerAccount();
        LoginActivity login = openLogin();
        click(login, R.id.btn_login_forget);
        WifiForgetActivity forget = next(login, WifiForgetActivity.class);
        type(forget, R.id.et_forget_mail, mail);
        click(forget, R.id.btn_forget_reset);
        // The reset succeeds for the mail registered above.
        assertEquals(forget.getString(R.string.toast_secsecondary_true), ShadowToast.getTextOfLatestToast());

        // The app sets the new password to "123".
        click(forget, R.id.iv_wifi_back);
        login = next(forget, LoginActivity.class);
        type(login, R.id.et_login_mail, mail);
        signIn(login, "123");
    }

    @Test
    public void menuLogsOutOrCancels() {
        LoginActivity login = openLogin();
        click(login, R.id.iv_wifi_menu);
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.btn_cancel).performClick();
        // Cancel closes the menu without leaving the screen.
        assertFalse(menu.isShowing());

        click(login, R.id.iv_wifi_menu);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_log_out).performClick();
        // Log out returns to MainActivity.
        next(login, MainActivity.class);
    }

    @Test
    public void addedMowerShowsOnTheWifiHome() {
        ActivityController<WifiAddWelcomeActivity> home = home(false);
        ListView mowers = home.get().findViewById(R.id.liv_wifi_mower);
        assertEquals(0, mowers.getCount());

        // The home is paused while the add flow runs, and its list is checked again after resume.
        home.pause();
        click(home.get(), R.id.iv_wifi_welcome_add);
        WifiSearchActivity search = next(home.get(), WifiSearchActivity.class);
        click(search, R.id.iv_wifi_search_add);
        AirLinkActivity airLink = next(search, AirLinkActivity.class);
        idle();
        // Right after opening, the page shows the waiting text.
        assertEquals("waiting..", text(airLink, R.id.tv_airlink_status));
        idleFor(1000);
        // One second of looper time later, the pairing has reported success.
        assertEquals(airLink.getString(R.string.toast_secsecondary_true), text(airLink, R.id.tv_airlink_status));

        home.resume();
        idle();
        assertEquals(1, mowers.getCount());
    }

    @Test
    public void pickedMowerAsksItsPinAndIsControlledOverWifi() throws InterruptedException {
        ActivityController<WifiAddWelcomeActivity> home = home(true);
        ListView mowers = home.get().findViewById(R.id.liv_wifi_mower);
        // Clicks the first row, passing a row view built by the adapter.
        mowers.performItemClick(mowers.getAdapter().getView(0, null, mowers), 0, 0);
        idle();
        assertTrue(DataManger.status);
        GizWifiDevice device = DataManger.getInstance().getDevice();
        // Picking the mower subscribes to it through the SDK before any PIN is asked.
        assertTrue(device.isSubscribed());
        answerPin(home.get(), "4321");
        // A PIN other than the mower's 1234 shows wrong_pin and opens nothing.
        assertEquals(home.get().getString(R.string.wrong_pin), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home.get()).getNextStartedActivity());
        // The row is picked again for a second try.
        mowers.performItemClick(mowers.getAdapter().getView(0, null, mowers), 0, 0);
        idle();
        answerPin(home.get(), "1234");

        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(FragCollectionActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records started intents, so the control screen is built from that
        // intent here.
        ActivityController<FragCollectionActivity> control =
                Robolectric.buildActivity(FragCollectionActivity.class, intent).setup();
        TextView connected = control.get().findViewById(R.id.connect_bt_text);
        String label = control.get().getString(R.string.label_bluetooth_connected);
        // The status poll runs on a Timer thread 700 ms after the page opens.
        for (int i = 0; i < 50 && !label.equals(connected.getText().toString()); i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(label, connected.getText().toString());

        click(control.get(), R.id.bt_goto_work);
        // The command reaches the mower behind the Wi-Fi device.
        assertTrue(device.mower().working);

        click(control.get(), R.id.setting_btn); // PIN change: the old PIN is the one the mower gave
        control.get().fragmentlist.get(2).getView().findViewById(R.id.bt_pin).performClick();
        SettingDetailActivity page = next(control.get(), SettingDetailActivity.class);
        idle();
        fillPin(page, "1234", "5678", "5678");
        in(page, 4, R.id.bt_set_pin_ok).performClick();
        idle();
        assertArrayEquals(new int[]{5, 6, 7, 8}, device.mower().pin);
        // As over BLE, the new PIN is stored once the reply has run.
        assertEquals("5678", page.getSharedPreferences("Pin", Context.MODE_PRIVATE).getString("PinNumString", null));

        control.pause().stop().destroy();
        // Closing the control screen unsubscribes the device.
        assertFalse(device.isSubscribed());
    }

    /** MainActivity, switched to Wi-Fi mode, opens the login screen. */
    private static LoginActivity openLogin() {
        // Each call builds a new MainActivity, so every login screen reads its saved state anew.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.btn_change);
        click(main, R.id.iv_wifi_connect);
        return next(main, LoginActivity.class);
    }

    private void registerAccount() {
        // Registers directly through the SDK, skipping the register screen; idle delivers the
        // SDK's answer.
        GizWifiSDK.sharedInstance().registerUser(mail, "secret", null, GizUserAccountType.GizUserEmail);
        idle();
    }

    /** Signs in with password; the Wi-Fi home must be started. */
    private static Intent signIn(LoginActivity login, String password) {
        type(login, R.id.et_login_password, password);
        click(login, R.id.btn_login_sign);
        Intent intent = shadowOf(login).getNextStartedActivity();
        // Fails the test unless the Wi-Fi home was started.
        assertEquals(WifiAddWelcomeActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** A new account logged in on the Wi-Fi home, optionally with one mower already added. */
    private ActivityController<WifiAddWelcomeActivity> home(boolean withMower) {
        registerAccount();
        LoginActivity login = openLogin();
        type(login, R.id.et_login_mail, mail);
        Intent intent = signIn(login, "secret");
        if (withMower) {
            // Pairs a mower directly through the SDK so the home lists it when built;
            // idleFor(1000) gives the pairing the same second it takes on AirLinkActivity.
            GizWifiSDK.sharedInstance().setDeviceOnboardingDeploy("ssid", "key", GizWifiConfigureMode.GizWifiAirLink,
                    null, 60, Collections.singletonList(GizWifiGAgentType.GizGAgentESP), false);
            idleFor(1000);
        }
        // Built from the intent the login started.
        ActivityController<WifiAddWelcomeActivity> home = Robolectric.buildActivity(WifiAddWelcomeActivity.class, intent).setup();
        idle();
        return home;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
