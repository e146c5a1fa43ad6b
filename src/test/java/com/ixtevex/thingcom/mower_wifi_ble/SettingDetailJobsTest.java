/*
 * Opens settings detail pages from the control screen and checks the working-time page and the
 * firmware update against the mower. openSetting keeps the page's ActivityController in shown, so
 * a test can recreate the page as a rotation would. Gatt callbacks answer inside the app's writes,
 * so a whole update runs within one click.
 */
package com.ixtevex.thingcom.mower_wifi_ble;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.FragCollectionActivity;
import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.SettingDetailActivity;
import com.ixtevex.thingcom.mower_wifi_ble.MyFragment.InfoFragment;
import com.ixtevex.thingcom.mower_wifi_ble.Weight.PickTimeView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SettingDetailJobsTest extends AppTestBase {

    /**
     * Set by openSetting; recreate on it rebuilds the page.
     */
    private ActivityController<SettingDetailActivity> shown;

    private SettingDetailActivity openSetting(FragCollectionActivity control, int button) {
        click(control, R.id.setting_btn);
        control.fragmentlist.get(2).getView().findViewById(button).performClick();
        shown = started(control, SettingDetailActivity.class);
        idle();
        return shown.get();
    }

    private static void setTime(SettingDetailActivity page, int picker, int hour, int minute) {
        // The TimePicker is the PickTimeView's first child.
        TimePicker timePicker = (TimePicker) ((PickTimeView) page.findViewById(picker)).getChildAt(0);
        timePicker.setHour(hour);
        timePicker.setMinute(minute);
    }

    @Test
    public void workingTimeIsQueriedShownChangedAndSent() {
        SettingDetailActivity page = openSetting(enterControl(), R.id.bt_work_time);
        // Opening the page sends one code-6 query, whose reply fills the list.
        assertEquals(1, received(6));
        assertEquals(page.getString(R.string.search_refresh),
                ((TextView) page.findViewById(R.id.btn_working_time_refresh)).getText().toString());
        ListView list = page.findViewById(R.id.lv_work_time);
        assertEquals("08:00 - 10:30", list.getAdapter().getItem(0));
        assertEquals("14:00 - 16:00", list.getAdapter().getItem(1));

        // Position 2 is the first empty slot; its start and end are set next.
        list.performItemClick(list, 2, 2);
        setTime(page, R.id.pick_work_start, 18, 15);
        setTime(page, R.id.pick_work_end, 19, 45);
        click(page, R.id.bt_work_time_ok);
        // Four ints per slot (start hour, start minute, end hour, end minute) for four slots; the
        // unused fourth slot stays zero.
        assertArrayEquals(new int[]{8, 0, 10, 30, 14, 0, 16, 0, 18, 15, 19, 45, 0, 0, 0, 0}, mower.workTime);
        assertEquals("18:15 - 19:45", list.getAdapter().getItem(2));

        mower.workTime[0] = 7;
        click(page, R.id.btn_working_time_refresh);
        // Refresh sends a second query, and the list shows the mower's changed 7.
        assertEquals(2, received(6));
        assertEquals("07:00 - 10:30", list.getAdapter().getItem(0));

        page = shown.recreate().get(); // turned: the six pages anew, the working time asked again
        idle();
        assertEquals(6, page.getSupportFragmentManager().getFragments().size());
        // The rebuilt page asks a third time.
        assertEquals(3, received(6));
        list = page.findViewById(R.id.lv_work_time);
        assertEquals("07:00 - 10:30", list.getAdapter().getItem(0));
    }

    @Test
    public void firmwareUpdateRunsToCompletion() {
        FragCollectionActivity control = enterControl();
        // The info page is opened first, and the update button is then checked visible on the
        // settings page.
        click(control, R.id.info_btn);
        View update = control.fragmentlist.get(2).getView().findViewById(R.id.bt_update);
        assertEquals(View.VISIBLE, update.getVisibility());
        SettingDetailActivity page = openSetting(control, R.id.bt_update);
        TextView mowerVersion = page.findViewById(R.id.tv_update_mower_version);
        assertEquals("V1.2.3.0", mowerVersion.getText().toString());

        click(page, R.id.bt_update_start);
        assertArrayEquals(new int[]{1, 2, 4, 3}, mower.version);
        byte[] firmware = mower.firmware();
        assertEquals(100, firmware.length);
        assertEquals(99, firmware[99]);
        // Eight code-28 packets carry the 100 bytes, and each byte arrives as its own index.
        assertEquals(8, received(28));
        assertEquals("100%", ((TextView) page.findViewById(R.id.tv_update_progress)).getText().toString());
        assertEquals("V1.2.4.3", mowerVersion.getText().toString());
        assertEquals(View.GONE, update.getVisibility());
        // The new version also reaches InfoFragment's static, which the info page shows after this
        // page closes.
        assertArrayEquals(new int[]{1, 2, 4, 3}, InfoFragment.mowerVersionGet);

        page.finish();
        click(control, R.id.info_btn);
        TextView info = control.fragmentlist.get(0).getView().findViewById(R.id.info_mower_version);
        assertTrue(info.getText().toString().endsWith("V1.2.4.3"));
    }

    @Test
    public void aPacketTheMowerAsksAgainIsSentAgain() {
        mower.packetsToRefuse = 2;
        SettingDetailActivity page = openSetting(enterControl(), R.id.bt_update);
        click(page, R.id.bt_update_start);
        // The two refused packets are sent again: 8 + 2 = 10.
        assertEquals(10, received(28));
        byte[] firmware = mower.firmware();
        assertEquals(100, firmware.length);
        for (int i = 0; i < firmware.length; i++) {
            assertEquals(i, firmware[i]);
        }
        assertArrayEquals(new int[]{1, 2, 4, 3}, mower.version);
    }
}
