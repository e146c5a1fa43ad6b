/*
 * Walks the control screen's five pages and the settings pages reached from them, checking what
 * each page shows from the mower's replies and which frames the mower gets when a button is
 * pressed. Pages are found by their index in fragmentlist: 0 info, 1 status, 2 settings, 3
 * control, 4 manual drive. Most steps end in idle(), so replies posted to the main looper are
 * shown before the assertions. Drive timings use idleFor to move the looper clock by exact
 * milliseconds.
 */
package com.ixtevex.thingcom.mower_wifi_ble;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.FragCollectionActivity;
import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.SettingDetailActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The control screens' pages, from the app's start, against the mower stand-in. */
public class PagesTest extends AppTestBase {
    @Test
    public void statusPagePollsShowsStateAndSendsCommands() throws Exception {
        control = enterControl();
        assertNotNull(control.getCharacteristic());
        // The status poll runs on a Timer thread, so real time must pass before idle() can run
        // what it posted.
        Thread.sleep(900);
        idle();
        // At least one code-0 frame, the poll, has reached the mower.
        assertTrue(received(0) >= 1);
        assertEquals(R.drawable.battery3, res(((ImageButton) in(1, R.id.bt_battery)).getDrawable())); // 76 / 10
        assertEquals(R.drawable.bt_shap_gray, res(in(1, R.id.label_status_station).getBackground()));
        assertEquals(R.drawable.bt_shap_normal, res(in(1, R.id.label_status_lawn).getBackground()));
        assertEquals(control.getString(R.string.label_bluetooth_connected), text(in(1, R.id.connect_bt_text)));

        tap(in(1, R.id.bt_goto_work));
        // Exactly one code-18 frame went out, and the mower left its station.
        assertEquals(1, received(18));
        assertFalse(mower.atStation);
        mower.battery = 100; // the top of the table: index 10
        click(control, R.id.info_btn); // its base query's reply reaches the status page too
        // Back on the status page to read the state set by the new reply: lawn is now grey and
        // station normal, the reverse of the start.
        click(control, R.id.status_btn);
        assertEquals(R.drawable.bt_shap_gray, res(in(1, R.id.label_status_lawn).getBackground()));
        assertEquals(R.drawable.bt_shap_normal, res(in(1, R.id.label_status_station).getBackground()));
        // 100 / 10 = 10, which picks battery4.
        assertEquals(R.drawable.battery4, res(((ImageButton) in(1, R.id.bt_battery)).getDrawable()));

        tap(in(1, R.id.bt_back_station));
        assertEquals(1, received(19));
        assertTrue(mower.atStation);

        control = controlShown.recreate().get(); // turned: the five pages anew
        assertEquals(5, control.getSupportFragmentManager().getFragments().size());
        // After the rebuild, the status page, index 1, is the one shown.
        assertFalse(control.fragmentlist.get(1).isHidden());
    }

    @Test
    public void infoPageShowsVersionsAndUpdateButtonWhenMowerIsOlder() {
        control = enterControl();
        click(control, R.id.info_btn);
        assertTrue(text(in(0, R.id.info_app_version)).contains("1.0"));
        assertTrue(text(in(0, R.id.info_mower_version)).endsWith("V1.2.3.0"));
        click(control, R.id.setting_btn);
        assertEquals(View.VISIBLE, in(2, R.id.bt_update).getVisibility());

        mower.version = new int[]{1, 2, 4, 3}; // as new as MainActivity.mowerVersion
        click(control, R.id.info_btn);
        assertTrue(text(in(0, R.id.info_mower_version)).endsWith("V1.2.4.3"));
        click(control, R.id.setting_btn);
        // Once the mower's version is no longer older, the button is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, in(2, R.id.bt_update).getVisibility());
    }

    @Test
    public void controlPageStartsStopsAndShowsAlertAndWorkTimes() {
        control = enterControl();
        tap(in(1, R.id.bt_mower_control));
        assertFalse(control.fragmentlist.get(3).isHidden());
        tap(in(3, R.id.bt_start));
        assertEquals(1, received(15));
        assertTrue(mower.working);
        tap(in(3, R.id.bt_stop));
        assertEquals(1, received(16));
        assertFalse(mower.working);

        tap(in(3, R.id.bt_alerts));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("2026-5-17 09:30:05", text(shadowOf(alert).getCustomTitleView()));
        assertEquals(control.getString(R.string.alert_l), text(shadowOf(alert).getView()));

        tap(in(3, R.id.bt_time));
        CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        assertTrue(items[0].toString().startsWith(control.getString(R.string.robot_walk_motor)));
        // 90061 s = 86400 + 3600 + 60 + 1, one of each unit, each printed with two digits.
        assertTrue(items[0].toString().endsWith("01d 01h 01m 01s"));   // 90061 s
        assertTrue(items[1].toString().endsWith("00d 01h 00m 00s"));   // blade 3600 s
        // 100000 s = 86400 + 10800 + 2760 + 40, that is 1 d 3 h 46 m 40 s.
        assertTrue(items[2].toString().endsWith("01d 03h 46m 40s"));   // whole 100000 s

        tap(in(3, R.id.bt_manually_control));
        assertFalse(control.fragmentlist.get(4).isHidden());
        click(control, R.id.title_back); // manual -> control
        tap(in(3, R.id.bt_setting));
        assertFalse(control.fragmentlist.get(2).isHidden());
        // Showing the settings page hides the control page.
        assertTrue(control.fragmentlist.get(3).isHidden());
    }

    @Test
    public void manualDriveSendsBladeDirectionAndStopInOrder() throws Exception {
        control = enterControl();
        tap(in(1, R.id.bt_mower_control));
        tap(in(3, R.id.bt_manually_control));

        touch(in(4, R.id.control_left), MotionEvent.ACTION_DOWN);
        idle();
        // A press sends code 20 at once, before any looper time passes.
        assertEquals(Arrays.asList(20), driveCodes());
        idleFor(300);
        touch(in(4, R.id.control_left), MotionEvent.ACTION_UP); // a short press: stop 1400 ms after release
        idleFor(399);
        // At 699 ms after the press, only code 20 has gone out.
        assertEquals(Arrays.asList(20), driveCodes());
        idleFor(1);
        // Code 22 follows 700 ms after the press, which is 400 ms after this release.
        assertEquals(Arrays.asList(20, 22), driveCodes());
        idleFor(999);
        assertEquals(Arrays.asList(20, 22), driveCodes());
        idleFor(1);
        // Code 26 comes at 1700 ms, 1400 ms after the release at 300 ms.
        assertEquals(Arrays.asList(20, 22, 26), driveCodes());

        touch(in(4, R.id.control_bottom), MotionEvent.ACTION_DOWN);
        idleFor(700);
        // The bottom press sends 21 and 25 within 700 ms, and the mower's blade stays off.
        assertEquals(Arrays.asList(20, 22, 26, 21, 25), driveCodes());
        assertFalse(mower.blade);
        Thread.sleep(1500); // the app times the press with System.currentTimeMillis (real time here)
        touch(in(4, R.id.control_bottom), MotionEvent.ACTION_UP); // held over 1400 ms: stop at once
        idle();
        // A press held for more than 1400 ms gets its 26 right on release, with no wait.
        assertEquals(Arrays.asList(20, 22, 26, 21, 25, 26), driveCodes());
        assertEquals(0, mower.drive);

        // A tap on top, then right pressed before the tap's frames went out: only the press counts,
        // and its gesture ending in a cancel stops the mower all the same.
        touch(in(4, R.id.control_top), MotionEvent.ACTION_DOWN);
        touch(in(4, R.id.control_top), MotionEvent.ACTION_UP);
        idleFor(500);
        touch(in(4, R.id.control_right), MotionEvent.ACTION_DOWN);
        idleFor(1500);
        // Only the two 20 frames came before right's 23: top's, sent at once on its press, and
        // right's. Top's later frame and its stop, due 1400 ms after its release, never went out.
        assertEquals(Arrays.asList(20, 22, 26, 21, 25, 26, 20, 20, 23), driveCodes());
        touch(in(4, R.id.control_right), MotionEvent.ACTION_CANCEL);
        idleFor(1400);
        // idleFor moves only the looper clock, so by System.currentTimeMillis this press is short,
        // and its 26 waits the 1400 ms after the cancel.
        assertEquals(Arrays.asList(20, 22, 26, 21, 25, 26, 20, 20, 23, 26), driveCodes());
        assertEquals(0, mower.drive);

        tap(in(4, R.id.bt_stop_force));
        assertEquals(1, received(17));
        tap(in(4, R.id.bt_goto_work_manually));
        assertEquals(1, received(18));
        assertTrue(mower.working);
    }

    @Test
    public void languagePageShowsMowerLanguageAndSendsPickedOne() {
        mower.language = 5;
        control = enterControl();
        SettingDetailActivity page = openSetting(R.id.bt_language);
        // Opening the page sends one code-2 query.
        assertEquals(1, received(2));
        NumberPicker picker = (NumberPicker) in(page, 0, R.id.language_pick);
        // Mower language 5 selects the picker value labelled Polish.
        assertEquals("Polish", picker.getDisplayedValues()[picker.getValue()]);

        // What a user's scroll ends in: NumberPicker's setValueInternal(value, notifyChange = true).
        ReflectionHelpers.callInstanceMethod(NumberPicker.class, picker, "setValueInternal",
                ClassParameter.from(int.class, 18), ClassParameter.from(boolean.class, true));
        assertEquals("Italian", picker.getDisplayedValues()[picker.getValue()]);
        tap(in(page, 0, R.id.bt_language_ok));
        assertEquals(18, mower.language); // hex code "12"
    }

    @Test
    public void secondaryAreaIsQueriedShownValidatedAndSent() {
        mower.partitions = true;
        control = enterControl();
        click(control, R.id.setting_btn);
        // Visible only because partitions was set before entering.
        assertEquals(View.VISIBLE, in(2, R.id.bt_secondary_area).getVisibility());
        SettingDetailActivity page = openSetting(R.id.bt_secondary_area);
        assertNotNull(page.getCharacteristic());
        // Opening the page sends one code-8 query, whose reply fills the four fields below.
        assertEquals(1, received(8));
        int[] ids = {R.id.editOne, R.id.editTwo, R.id.editThree, R.id.editFour};
        EditText[] f = new EditText[4];
        for (int i = 0; i < 4; i++) {
            f[i] = (EditText) in(page, 2, ids[i]);
        }
        assertEquals(Arrays.asList("30", "120", "40", "250"), Arrays.asList(text(f[0]), text(f[1]), text(f[2]), text(f[3])));

        f[0].setText("");
        // An empty field gets the null toast before any range check.
        assertAreaToast(page, R.string.toast_secsecondary_null);
        f[0].setText("60");
        f[2].setText("50");
        // 60 + 50 = 110, which is over the 100 allowed for the first and third fields together.
        assertAreaToast(page, R.string.toast_secsecondary_wrong);
        f[2].setText("40");
        f[1].setText("501");
        // 501 is over the 500 allowed for the second field.
        assertAreaToast(page, R.string.toast_secsecondary_wrong);
        f[1].setText("500");
        f[0].setText("300"); // as a byte 44
        // 300 is refused even though its low byte 44 plus 40 would be 84, within 100.
        assertAreaToast(page, R.string.toast_secsecondary_wrong);
        f[0].setText("60");
        // None of the refused inputs sent a code-10 frame.
        assertEquals(0, received(10));

        f[1].setText("500"); // limits inclusive: 60 + 40 = 100, 500
        f[3].setText("7");
        assertAreaToast(page, R.string.toast_secsecondary_true);
        assertEquals(1, received(10));
        // The mower stores the four values in field order.
        assertArrayEquals(new int[]{60, 500, 40, 7}, mower.area);
    }

    @Test
    public void rainAndCutAreShownGreyAndSent() {
        control = enterControl();
        click(control, R.id.setting_btn);
        // When the mower reports no partitions, the button is GONE, not INVISIBLE.
        assertEquals(View.GONE, in(2, R.id.bt_secondary_area).getVisibility()); // no partitions
        SettingDetailActivity page = openSetting(R.id.bt_mower_cut);
        // The page's code-9 query sets the buttons. Grey marks the chosen answer, so rain is on
        // and cut is off at the start.
        assertEquals(1, received(9));
        assertBackgrounds(page, R.drawable.bt_shap_gray, R.drawable.bt_shap_normal,
                R.drawable.bt_shap_normal, R.drawable.bt_shap_gray);

        tap(in(page, 3, R.id.bt_rain_no));
        tap(in(page, 3, R.id.bt_cut_yes));
        // The picks move the grey to rain-no and cut-yes before anything is sent.
        assertBackgrounds(page, R.drawable.bt_shap_normal, R.drawable.bt_shap_gray,
                R.drawable.bt_shap_gray, R.drawable.bt_shap_normal);
        tap(in(page, 3, R.id.mower_cut_ok));
        assertEquals(1, received(11));
        assertFalse(mower.rain);
        // OK sends one code-11 frame that carries both picks.
        assertTrue(mower.cut);
    }

    @Test
    public void pinChangeIsCheckedSentAndStoredAfterTheMowerConfirms() {
        control = enterControl();
        SettingDetailActivity page = openSetting(R.id.bt_pin);
        // A three-digit PIN gets this toast.
        assertPinToast(page, "1234", "567", "567", "PinCode is restricted to 4 numbers");
        // A repeat that differs from the new PIN gets the same toast.
        assertPinToast(page, "1234", "5678", "5679", "PinCode is restricted to 4 numbers");
        // An old PIN that does not match the stored 1234 is refused.
        assertPinToast(page, "1111", "5678", "5678", "oldPin error");
        assertEquals(0, received(12));

        fillPin(page, "1234", "5678", "5678");
        in(page, 4, R.id.bt_set_pin_ok).performClick(); // the mower answers; its reply waits on the looper
        // Gatt callbacks run inside the write, so the frame and the mower's change happen before
        // performClick returns.
        assertEquals(1, received(12));
        assertArrayEquals(new int[]{5, 6, 7, 8}, mower.pin);
        // The stored PIN changes only when the reply posted to the looper runs.
        assertEquals("1234", storedPin());
        idle();
        assertEquals("5678", storedPin());
    }

    // --- helpers ---

    private View in(int page, int id) {
        // findViewById returns null when that page has no view with this id.
        return control.fragmentlist.get(page).getView().findViewById(id);
    }

    private SettingDetailActivity openSetting(int button) {
        click(control, R.id.setting_btn);
        tap(in(2, button));
        // next returns the activity the control screen started; idle lets its opening query and
        // the reply run.
        SettingDetailActivity page = next(control, SettingDetailActivity.class);
        idle();
        return page;
    }

    private static void tap(View view) {
        view.performClick();
        // idle runs whatever the click posted, so the assertions that follow see the replies.
        idle();
    }

    private static void touch(View view, int action) {
        // Down time and event time are both 0 and the point is (1, 1); the press length the app
        // sees comes from its own clock, not from these times.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static int res(Drawable drawable) {
        // Robolectric records the resource id a drawable was created from, so pages are compared
        // by that id.
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** Manual-drive frames (codes 20-26) the mower got, in order. */
    private List<Integer> driveCodes() {
        List<Integer> codes = new ArrayList<>();
        for (byte[] frame : mower.received) {
            // A frame's second byte carries its code.
            if (frame[1] >= 20 && frame[1] <= 26) {
                codes.add((int) frame[1]);
            }
        }
        return codes;
    }

    private void assertAreaToast(SettingDetailActivity page, int message) {
        int toasts = ShadowToast.shownToastCount();
        tap(in(page, 2, R.id.bt_ok));
        // Each OK must show exactly one new toast, with the expected text.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(page.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private void assertBackgrounds(SettingDetailActivity page, int rainYes, int rainNo, int cutYes, int cutNo) {
        int[] ids = {R.id.bt_rain_yes, R.id.bt_rain_no, R.id.bt_cut_yes, R.id.bt_cut_no};
        int[] expected = {rainYes, rainNo, cutYes, cutNo};
        for (int i = 0; i < 4; i++) {
            // The index in the message tells which of the four buttons differs.
            assertEquals("button " + i, expected[i], res(in(page, 3, ids[i]).getBackground()));
        }
    }

    private void assertPinToast(SettingDetailActivity page, String old, String pin, String repeat, String toast) {
        int toasts = ShadowToast.shownToastCount();
        fillPin(page, old, pin, repeat);
        tap(in(page, 4, R.id.bt_set_pin_ok));
        // As with the area page, exactly one new toast per OK.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private String storedPin() {
        // null when no PIN was ever stored.
        return control.getSharedPreferences("Pin", Context.MODE_PRIVATE).getString("PinNumString", null);
    }
}
