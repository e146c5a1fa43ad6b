package com.ixtevex.thingcom.mower_wifi_ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.clj.fastble.utils.HexUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.MowerStandIn;

/** Drives the BLE library replacement directly against MowerGatt. */
@RunWith(RobolectricTestRunner.class)
public class BleManagerScratchTest {

    /** Records each frame and answers it with aa + its first byte. */
    static class EchoMower extends MowerStandIn {
        final List<byte[]> got = new ArrayList<>();

        @Override
        public synchronized List<byte[]> handle(byte[] frame) {
            got.add(frame);
            return Collections.singletonList(new byte[]{(byte) 0xaa, frame[0]});
        }
    }

    private final List<String> events = new ArrayList<>();
    private BleDevice found;

    @Test
    public void scanConnectNotifyWriteDrop() {
        Application app = RuntimeEnvironment.getApplication();
        MowerGatt.enablePhone(app);
        BleManager ble = BleManager.getInstance();
        ble.init(app);
        EchoMower mower = new EchoMower();
        MowerGatt mowerGatt = new MowerGatt(mower, "00:11:22:33:44:55", "Mower");
        assertTrue(ble.isSupportBle());
        assertTrue(ble.isBlueEnable());

        ble.initScanRule(new BleScanRuleConfig.Builder().setScanTimeOut(5000).build());
        ble.scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                events.add("started " + success);
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                found = bleDevice;
                events.add("scanning " + bleDevice.getName());
            }

            @Override
            public void onScanFinished(List<BleDevice> list) {
                events.add("finished " + list.size());
            }
        });
        mowerGatt.advertise();
        mowerGatt.advertise();
        assertTrue(events.isEmpty());
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("started true", "scanning Mower"), events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("finished 1", last());

        ble.connect(found, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                events.add("start");
            }

            @Override
            public void onConnectFail(BleException exception) {
                events.add("fail " + exception.getDescription());
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                events.add("success " + bleDevice.getMac());
            }

            @Override
            public void onDisConnected(boolean active, BleDevice device, BluetoothGatt gatt, int status) {
                events.add("disconnected " + active);
            }
        });
        ShadowLooper.idleMainLooper();
        assertEquals("success 00:11:22:33:44:55", last());
        assertTrue(ble.isConnected(found));
        assertEquals(Collections.singletonList(found), ble.getAllConnectedDevice());
        assertEquals(mowerGatt.gatt(), ble.getBluetoothGatt(found));

        ble.setMtu(found, 27, new BleMtuChangedCallback() {
            @Override
            public void onSetMTUFailure(BleException exception) {
                events.add("mtu fail");
            }

            @Override
            public void onMtuChanged(int mtu) {
                events.add("mtu " + mtu);
            }
        });
        ShadowLooper.idleMainLooper();
        assertEquals("mtu 27", last());

        String service = MowerGatt.SERVICE.toString();
        String characteristic = "49535343-1E4D-4BD9-BA61-23C647249616";
        ble.notify(found, service, characteristic, new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                events.add("notify ok");
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                events.add("notify fail " + exception.getDescription());
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                events.add("changed " + HexUtil.formatHexString(data));
            }
        });
        ShadowLooper.idleMainLooper();
        assertEquals("notify ok", last());
        assertTrue(mowerGatt.isNotifying());

        ble.write(found, service, characteristic, new byte[]{0x55, 0x01}, new BleWriteCallback() {
            @Override
            public void onWriteSuccess() {
                events.add("write ok");
            }

            @Override
            public void onWriteFailure(BleException exception) {
                events.add("write fail " + exception.getDescription());
            }
        });
        ShadowLooper.idleMainLooper();
        assertEquals(1, mower.got.size());
        assertArrayEquals(new byte[]{0x55, 0x01}, mower.got.get(0));
        assertEquals(Arrays.asList("write ok", "changed aa55"), events.subList(events.size() - 2, events.size()));

        BluetoothGatt gatt = mowerGatt.gatt();
        mowerGatt.drop();
        ShadowLooper.idleMainLooper();
        assertEquals("disconnected false", last());
        assertFalse(ble.isConnected(found));
        assertTrue(ble.getAllConnectedDevice().isEmpty());
        assertTrue(shadowOf(gatt).isClosed());
    }

    private String last() {
        return events.get(events.size() - 1);
    }
}
