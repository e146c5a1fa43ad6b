/*
 * Walks the Bluetooth side of the app end to end against the test's mower object. The search
 * screen checks BLE support, an enabled adapter, the location permission and GPS before it scans.
 * The tests then cover the 5 s scan with its named-only list, connecting and returning to
 * MainActivity, the PIN dialog and what it stores, and the link dropping while the control and
 * settings screens are open. Scan state is read from the shadow LE scanner's registered callbacks,
 * and mower traffic from the frames the mower received, counted by command code. Robolectric's
 * clock moves only through idle and idleFor, while the status page's Timer thread runs on real
 * time.
 */
package com.ixtevex.thingcom.mower_wifi_ble;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.BleSearchActivity;
import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.FragCollectionActivity;
import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.MainActivity;
import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.SettingDetailActivity;
import com.ixtevex.thingcom.mower_wifi_ble.MyFragment.PinInputDialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Collection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** BLE search and connect, the PIN, and the mower going away. */
public class BleJobsTest extends AppTestBase {
    @Test
    public void bleSearchPromptsScansNamedDevicesConnectsAndRescans() {
        Context app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.iv_ble_connect); // no BLE on this phone
        // Compared as a literal string, so rewording that message in the app breaks this check.
        assertEquals("当前手机不支持低功耗蓝牙通信", ShadowToast.getTextOfLatestToast());
        // Without BLE support the search screen is never started.
        assertNull(shadowOf(main).getNextStartedActivity());

        // BLE is now supported but the adapter is still off, so the search screen opens and asks
        // for Bluetooth instead of scanning.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        click(main, R.id.iv_ble_connect); // Bluetooth off
        BleSearchActivity search = next(main, BleSearchActivity.class);
        Dialog off = ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.ble_connect_suggestion), text(off, android.R.id.message));
        assertEquals(text(R.string.open_ble), ShadowToast.getTextOfLatestToast());
        assertTrue(scans().isEmpty());
        ((android.support.v7.app.AlertDialog) off).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(off.isShowing());
        // A full back press, down then up; the search screen reacts by starting MainActivity and
        // finishing.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        main = next(search, MainActivity.class);
        assertTrue(search.isFinishing());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true); // location not granted
        click(main, R.id.iv_ble_connect);
        ActivityController<BleSearchActivity> asking = started(main, BleSearchActivity.class);
        search = asking.get();
        // Only fine location is requested, and while it is missing no scan starts.
        ShadowActivity.PermissionsRequest asked = shadowOf(search).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        search.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        asking.pause().resume(); // back from the prompt, denied: not asked again
        // The same request object means no new permission request was made on resume after the
        // denial.
        assertSame(asked, shadowOf(search).getLastRequestedPermission());
        click(search, R.id.tv_ble_searchRefresh); // a tap asks again
        assertNotSame(asked, shadowOf(search).getLastRequestedPermission());
        assertTrue(scans().isEmpty());
        click(search, R.id.iv_ble_back);
        main = next(search, MainActivity.class);

        MowerGatt.enablePhone(RuntimeEnvironment.getApplication()); // all on but GPS
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        click(main, R.id.iv_ble_connect);
        // Kept as a controller so the screen can be paused and resumed as if returning from the
        // settings screen.
        ActivityController<BleSearchActivity> searching = Robolectric.buildActivity(BleSearchActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        search = searching.get();
        AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.gps_notify), shadowOf(gps).getMessage().toString());
        assertTrue(scans().isEmpty());
        // Agreeing opens the system location settings with startActivityForResult.
        gps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(search).getNextStartedActivityForResult().intent.getAction());
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        searching.pause().resume(); // back from the settings: a 5 s scan
        idle();
        mowerGatt = new MowerGatt(mower, "00:11:22:33:44:55", "Mower");
        // A device with no name advertises first; the list must ignore it and show only the named
        // mower.
        new MowerGatt(mower, "00:11:22:33:44:66", null).advertise();
        mowerGatt.advertise();
        idle();
        ListView list = search.findViewById(R.id.liv_ble_device);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Mower", text(list.getAdapter().getView(0, null, list), R.id.txt_name));
        // Neither idle call advanced the clock, so at 4900 ms the scan is still running, and at
        // 4900 + 100 = 5000 ms it has stopped.
        idleFor(4900);
        assertEquals(1, scans().size());
        idleFor(100);
        assertTrue(scans().isEmpty());

        // Refresh starts exactly one new scan.
        click(search, R.id.tv_ble_searchRefresh);
        assertEquals(1, scans().size());
        mowerGatt.advertise();
        idle();
        // Holding the connection open lets the test see the progress dialog before accept
        // completes the link.
        mowerGatt.acceptConnections = false;
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_connect).performClick();
        idle();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog && wait.isShowing());
        mowerGatt.accept();
        idle();
        assertFalse(wait.isShowing());
        assertEquals(27, mowerGatt.mtu);
        // A successful connect returns to a new MainActivity.
        main = next(search, MainActivity.class);
        idle();

        click(main, R.id.iv_ble_connect); // connected: shown, not scanning; the status label re-scans
        search = next(main, BleSearchActivity.class);
        assertEquals("Mower", text(search, R.id.tv_ble_status));
        assertTrue(scans().isEmpty());
        // Tapping the status closes the GATT link, starts one scan and resets the label to not
        // connected.
        click(search, R.id.tv_ble_status);
        assertTrue(shadowOf(mowerGatt.gatt()).isClosed());
        assertEquals(1, scans().size());
        assertEquals(text(R.string.noconnect_label), text(search, R.id.tv_ble_status));
        click(search, R.id.iv_ble_back);
        next(search, MainActivity.class);
    }

    @Test
    public void pinIsAskedCheckedStoredAndRemembered() {
        // The mower reports partitions; the last lines check that this survives to the settings
        // page as the secondary area button.
        mower.partitions = true;
        MainActivity main = connect();
        click(main, R.id.btn_control);
        // Tapping control sends one frame of code 3 to the mower before any PIN is entered.
        assertEquals(1, received(3));
        assertTrue(pinDialog(main).getDialog().isShowing());
        // A wrong PIN shows a toast, starts no screen even after 2000 ms, and sends no code 1
        // frame.
        answerPin(main, "4321");
        assertEquals(text(R.string.wrong_pin), ShadowToast.getTextOfLatestToast());
        idleFor(2000);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(0, received(1));

        click(main, R.id.btn_control);
        // The right PIN sends one code 1 frame whose first two time bytes hold the phone's year as
        // year / 100 and year % 100.
        answerPin(main, "1234");
        int year = Calendar.getInstance().get(Calendar.YEAR);
        assertEquals(1, received(1));
        assertEquals(year / 100, mower.time[0]);
        assertEquals(year % 100, mower.time[1]);
        // The control screen starts 2000 ms after the PIN: nothing at 1900 ms, started at 1900 +
        // 100; peek leaves the intent for next() to consume.
        idleFor(1900);
        assertNull(shadowOf(main).peekNextStartedActivity());
        idleFor(100);
        click(next(main, FragCollectionActivity.class), R.id.info_btn); // its base status swaps mowerType
        // The mower's PIN and the typed input are both stored in the Pin file, and the VERSION_FEN
        // flag in mower_preferences is set.
        SharedPreferences pin = main.getSharedPreferences("Pin", Context.MODE_PRIVATE);
        assertEquals("1234", pin.getString("PinNumString", null));
        assertEquals("1234", pin.getString("InputNumString", null));
        assertTrue(main.getSharedPreferences("mower_preferences", Context.MODE_PRIVATE)
                .getBoolean(MainActivity.VERSION_FEN, false));

        click(main, R.id.iv_ble_connect); // a new MainActivity: the stored PIN lets it in
        BleSearchActivity search = next(main, BleSearchActivity.class);
        click(search, R.id.iv_ble_back);
        main = next(search, MainActivity.class);
        idle();
        click(main, R.id.btn_control);
        // With the stored PIN no dialog appears, yet codes 3 and 1 are each sent a second time.
        assertNull(pinDialog(main));
        assertEquals(2, received(3));
        assertEquals(2, received(1));
        idleFor(2000);
        control = next(main, FragCollectionActivity.class); // the partition flag still holds
        click(control, R.id.setting_btn);
        assertEquals(View.VISIBLE, control.findViewById(R.id.bt_secondary_area).getVisibility());
    }

    @Test
    public void aKeptInputWithoutTheMowersPinAsksForThePin() {
        MainActivity main = connect();
        // commit writes synchronously, so the kept input is in place before the tap. With no
        // stored mower PIN the dialog is still shown, and answerPin would fail if it were not.
        main.getSharedPreferences("Pin", Context.MODE_PRIVATE).edit().putString("InputNumString", "1234").commit();
        click(main, R.id.btn_control);
        assertEquals(1, received(3));
        answerPin(main, "1234");
        idleFor(2000);
        next(main, FragCollectionActivity.class);
    }

    @Test
    public void droppedLinkIsReportedByControlAndSettingsScreens() throws Exception {
        enterControl(); // sets the base's control, whose polling the base stops after the test
        // A real sleep, not idleFor: the status page polls from a Timer thread on wall-clock time,
        // and idle then runs what it posted.
        Thread.sleep(900); // the status page's first poll
        idle();
        assertEquals(text(R.string.label_bluetooth_connected), text(control, R.id.connect_bt_text));
        // Opens the settings detail screen on top, so the drop below is seen while both screens
        // exist.
        click(control, R.id.setting_btn);
        click(control, R.id.bt_language);
        next(control, SettingDetailActivity.class);
        idle();

        mowerGatt.drop();
        idle();
        // One toast joins the device name with the disconnect label, the other is a literal string
        // with the name; the control screen's label must also switch to disconnected.
        assertTrue(ShadowToast.showedToast("Mower " + text(R.string.disconnect_label)));
        assertTrue(ShadowToast.showedToast("设备Mower断开"));
        assertEquals(text(R.string.label_bluetooth_disconnected), text(control, R.id.connect_bt_text));
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Finds a TextView in a dialog, an activity or a view; any other argument fails the cast to
     * View.
     */
    private static String text(Object in, int id) {
        TextView view = in instanceof Dialog ? ((Dialog) in).findViewById(id)
                : in instanceof android.app.Activity ? ((android.app.Activity) in).findViewById(id)
                : ((android.view.View) in).findViewById(id);
        return view.getText().toString();
    }

    /**
     * Callbacks still registered on the shadow LE scanner: empty means no scan is running, one
     * entry means one active scan.
     */
    private static Collection<?> scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    /**
     * Null when the PIN dialog was not shown.
     */
    private static PinInputDialogFragment pinDialog(MainActivity main) {
        return (PinInputDialogFragment) main.getSupportFragmentManager().findFragmentByTag("pin_input_dialog");
    }
}
