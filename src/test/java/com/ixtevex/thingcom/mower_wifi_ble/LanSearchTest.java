/*
 * Runs the Wi-Fi LAN search against a real local responder. The shadow Wi-Fi reports a loopback
 * address, the search broadcasts to its .255 address, and the responder answers with MAC,state
 * lines. The test checks that the screen keeps listening until its 8 s receive time-out. It also
 * checks that each mower is listed once in the order first heard, with repeated and malformed
 * answers dropped.
 */
package com.ixtevex.thingcom.mower_wifi_ble;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.WifiSearchActivity;
import com.ixtevex.thingcom.mower_wifi_ble.utils.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.LanMowerResponder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LanSearchTest {
    private LanMowerResponder responder;

    /**
     * Closed after every test, even a failed one, so its socket does not stay bound for the next
     * run.
     */
    @After
    public void closeResponder() {
        if (responder != null) {
            responder.close();
        }
    }

    @Test
    public void tapOnStatusListsEachMowerOnceUntilTheSearchTimesOut() throws Exception {
        // Two mowers, the first one answering twice, and one malformed answer.
        responder = new LanMowerResponder("AA:BB:CC:DD:EE:01,1", "AA:BB:CC:DD:EE:02,0",
                "AA:BB:CC:DD:EE:01,1", "garbage");
        responder.start();
        // The phone is on 127.0.0.x, so the search goes to 127.0.0.255: this machine only.
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.7"));
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);

        WifiSearchActivity activity = Robolectric.buildActivity(WifiSearchActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.tv_wifi_search_status);
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.liv_wifi_device)).getAdapter();
        // The status text turning into the refresh label marks the end of the search.
        String refresh = activity.getString(R.string.search_refresh);

        long start = System.currentTimeMillis();
        status.performClick();
        // Polls for up to 300 × 50 ms = 15 s of real time, idling the main looper each round so
        // results posted from the search thread reach the UI.
        for (int i = 0; i < 300 && !refresh.equals(status.getText().toString()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        long elapsed = System.currentTimeMillis() - start;

        assertEquals(refresh, status.getText().toString());
        assertTrue("ended after " + elapsed + " ms, before the 8 s receive time-out", elapsed >= 8000);
        List<String> macs = new ArrayList<>();
        // The repeated MAC from the first mower and the garbage line must both be absent.
        for (int i = 0; i < adapter.getCount(); i++) {
            macs.add(((Device) adapter.getItem(i)).getMac());
        }
        assertEquals(Arrays.asList("AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:02"), macs);
    }
}
