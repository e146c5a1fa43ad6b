/*
 * Drives the whole app under Robolectric to check app-wide behaviour. The launch intent opens
 * MainActivity in BLE mode, and the change button swaps BLE and Wi-Fi views back and forth.
 * Destroyed screens leave the frame observer list, and two back presses close every screen and end
 * the process. Each test builds its screens from scratch, and AppTestBase resets the shared static
 * state after it. Toast checks read only the latest toast, so each assertion must follow the click
 * that raised it.
 */
package com.ixtevex.thingcom.mower_wifi_ble;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.FragCollectionActivity;
import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.MainActivity;
import com.ixtevex.thingcom.mower_wifi_ble.Ob.DataObManger;
import com.ixtevex.thingcom.mower_wifi_ble.data.DataManger;
import com.ixtevex.thingcom.mower_wifi_ble.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class AppJobsTest extends AppTestBase {

    /**
     * Resolves a string resource through the application, so assertions compare against the
     * current locale's text rather than literals.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void appStartsInBleModeWithItsManagersSetUp() {
        // Built with the manifest's launcher intent, so the activity receives the same intent a
        // phone launch would give it.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Checks that Robolectric created the app's MowerApplication, whose start-up the
        // DataManger check below depends on.
        assertTrue(main.getApplication() instanceof MowerApplication);
        // BLE mode is the default: its title and connect icon show while the Wi-Fi title is gone.
        assertEquals(View.VISIBLE, view(main, R.id.tv_ble_title).getVisibility());
        assertEquals(View.VISIBLE, view(main, R.id.iv_ble_connect).getVisibility());
        assertEquals(View.GONE, view(main, R.id.tv_wifi_title).getVisibility());
        // DataManger got the app's context at start: a write with no mower says so.
        DataManger.getInstance().write(new byte[]{0}, null);
        assertEquals(text(R.string.label_bluetooth_disconnected), ShadowToast.getTextOfLatestToast());
        // Control without a connection is refused.
        click(main, R.id.btn_control);
        assertEquals(text(R.string.disconnect_label), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void destroyedScreensNoLongerObserveTheMowersFrames() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<FragCollectionActivity> screens =
                Robolectric.buildActivity(FragCollectionActivity.class).setup();
        // Index 3 of the collection screen's fragment list is the page checked here; the next line
        // confirms it is registered while shown.
        Object controlPage = screens.get().fragmentlist.get(3);
        assertTrue(observers(DataObManger.getInstance()).contains(controlPage));
        // Destroying both screens must unregister them; a leftover entry would keep a destroyed
        // screen receiving frames.
        main.destroy();
        screens.destroy();
        assertFalse(observers(DataObManger.getInstance()).contains(main.get()));
        assertFalse(observers(DataObManger.getInstance()).contains(controlPage));
    }

    @Test
    public void changeSwapsBleAndWifiMode() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button change = (Button) view(main, R.id.btn_change);
        // One click switches to Wi-Fi mode: BLE views gone, Wi-Fi views shown, and the control
        // button hidden but still taking layout space (INVISIBLE). The button then offers the
        // switch back.
        click(main, R.id.btn_change);
        assertEquals(View.GONE, view(main, R.id.tv_ble_title).getVisibility());
        assertEquals(View.GONE, view(main, R.id.iv_ble_connect).getVisibility());
        assertEquals(View.VISIBLE, view(main, R.id.tv_wifi_title).getVisibility());
        assertEquals(View.VISIBLE, view(main, R.id.iv_wifi_connect).getVisibility());
        assertEquals(View.INVISIBLE, view(main, R.id.btn_control).getVisibility());
        assertEquals(text(R.string.bt_change_to_ble), change.getText().toString());
        // A second click restores BLE mode and the original label, so the toggle has exactly two
        // states.
        click(main, R.id.btn_change);
        assertEquals(View.VISIBLE, view(main, R.id.tv_ble_title).getVisibility());
        assertEquals(View.GONE, view(main, R.id.iv_wifi_connect).getVisibility());
        assertEquals(View.VISIBLE, view(main, R.id.btn_control).getVisibility());
        assertEquals(text(R.string.bt_change_to_wifi), change.getText().toString());
    }

    @Test
    public void backTwiceClosesEveryScreenAndEndsTheProcess() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.iv_wifi_connect);
        LoginActivity login = next(main, LoginActivity.class);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // System.exit cannot be observed directly, so a temporary SecurityManager records the exit
        // status and throws instead, keeping the test JVM alive.
        SecurityManager before = System.getSecurityManager();
        final int[] exitStatus = {-1};
        System.setSecurityManager(new SecurityManager() {
            // Every other permission check is allowed; otherwise installing and later restoring
            // the manager could itself be refused.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            // The first back only warns with the quit toast; the login screen opened earlier stays
            // alive.
            main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            assertEquals(text(R.string.quit), ShadowToast.getTextOfLatestToast());
            assertFalse(login.isFinishing());
            try {
                // The second back calls System.exit(0), which surfaces here as the
                // SecurityException thrown by checkExit.
                main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
                fail("the second back ends the process");
            } catch (SecurityException expected) {
                assertEquals(0, exitStatus[0]);
            }
        } finally {
            // Restored in finally, so a failed assertion cannot leave the exit trap installed for
            // other tests.
            System.setSecurityManager(before);
        }
        // By the time of the exit the app has finished every open screen, including the login
        // screen it did not touch directly.
        assertTrue(login.isFinishing());
    }
}
