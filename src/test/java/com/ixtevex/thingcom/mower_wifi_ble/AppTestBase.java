package com.ixtevex.thingcom.mower_wifi_ble;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.clj.fastble.BleManager;
import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.BleSearchActivity;
import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.FragCollectionActivity;
import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.MainActivity;
import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.MowerType;
import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.SettingDetailActivity;
import com.ixtevex.thingcom.mower_wifi_ble.MyFragment.InfoFragment;
import com.ixtevex.thingcom.mower_wifi_ble.MyFragment.PinInputDialogFragment;
import com.ixtevex.thingcom.mower_wifi_ble.MyFragment.StatusFragment;
import com.ixtevex.thingcom.mower_wifi_ble.Ob.ConnectObManager;
import com.ixtevex.thingcom.mower_wifi_ble.Ob.DataObManger;
import com.ixtevex.thingcom.mower_wifi_ble.data.DataManger;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import standin.MowerStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app from its start with the mower stand-in behind Robolectric's Bluetooth, and puts the
 * app's static state back after each test (Robolectric keeps statics between tests).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final MowerStandIn mower = new MowerStandIn();
    protected MowerGatt mowerGatt;
    protected FragCollectionActivity control;
    protected ActivityController<FragCollectionActivity> controlShown;

    @After
    public void resetApp() throws Exception {
        if (control != null) {
            // The status page's Timer thread would otherwise post queries into later tests.
            ((StatusFragment) control.fragmentlist.get(1)).cancleTimer();
        }
        BleManager.getInstance().destroy();
        for (Object manager : new Object[]{DataObManger.getInstance(), ConnectObManager.getInstance()}) {
            observers(manager).clear();
        }
        DataManger.status = false;
        FragCollectionActivity.mowerType = MowerType.STANDARD_VERSION_ROLA;
        for (MowerType type : MowerType.values()) {
            type.setFen(false);
        }
        InfoFragment.mowerVersionGet = new int[4];
        MainActivity.sPinNumString = null;
        Arrays.fill(MainActivity.spinNumByte, (byte) 0);
    }

    /** What a manager has registered. */
    protected static List<?> observers(Object manager) throws Exception {
        Field observers = manager.getClass().getDeclaredField("observers");
        observers.setAccessible(true);
        return (List<?>) observers.get(manager);
    }

    /** Runs what the app posted to the main thread. */
    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    protected static void idleFor(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** The screen that from started last, built and shown. */
    protected static <T extends Activity> T next(Activity from, Class<T> screen) {
        return started(from, screen).get();
    }

    protected static <T extends Activity> ActivityController<T> started(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** From the app's start: BLE search, the mower listed and tapped, connected, back on MainActivity. */
    protected MainActivity connect() {
        MowerGatt.enablePhone(RuntimeEnvironment.getApplication());
        mowerGatt = new MowerGatt(mower, "00:11:22:33:44:55", "Mower");
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(start, R.id.iv_ble_connect);
        BleSearchActivity search = next(start, BleSearchActivity.class);
        idle();
        mowerGatt.advertise();
        idle();
        ListView list = search.findViewById(R.id.liv_ble_device);
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_connect).performClick();
        idle();
        MainActivity main = next(search, MainActivity.class);
        idle();
        return main;
    }

    /** The PIN dialog the screen shows, answered with pin. */
    protected static void answerPin(android.support.v4.app.FragmentActivity screen, String pin) {
        PinInputDialogFragment dialog = (PinInputDialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("pin_input_dialog");
        android.widget.EditText input = dialog.getDialog().findViewById(R.id.pin_input);
        input.setText(pin);
        ((android.support.v7.app.AlertDialog) dialog.getDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Connected, the right PIN given, and the control screens shown on the status page. */
    protected FragCollectionActivity enterControl() {
        MainActivity main = connect();
        click(main, R.id.btn_control);
        answerPin(main, "1234");
        idleFor(2000);
        controlShown = started(main, FragCollectionActivity.class);
        control = controlShown.get();
        idle();
        return control;
    }

    /** Frames of the given command code the mower has received. */
    protected int received(int code) {
        int count = 0;
        for (byte[] frame : mower.received) {
            if (frame[1] == code) {
                count++;
            }
        }
        return count;
    }

    /** A view on one page of the settings detail screen. */
    protected static View in(SettingDetailActivity activity, int page, int id) {
        return activity.getSupportFragmentManager().getFragments().get(page).getView().findViewById(id);
    }

    /** The PIN change page's three fields. */
    protected static void fillPin(SettingDetailActivity page, String old, String pin, String repeat) {
        ((android.widget.EditText) in(page, 4, R.id.et_old_pin)).setText(old);
        ((android.widget.EditText) in(page, 4, R.id.et_new_pin)).setText(pin);
        ((android.widget.EditText) in(page, 4, R.id.et_new_pin_repeat)).setText(repeat);
    }

    protected static View view(Activity activity, int id) {
        return activity.findViewById(id);
    }

}
