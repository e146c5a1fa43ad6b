/*
 * Runs a firmware update of the mower from the firmware bundled as a raw resource. The start
 * button reads the whole resource into memory, works out how many packets it needs and sends an
 * update-start frame. From then on, analyzeReturn is called with each reply type, and it sends the
 * next packet or repeats the current one. The fields firmware, packets and current hold the
 * update's state between replies. firmware is non-null only while an update runs, and current
 * counts the packets the mower has accepted.
 */
package com.ixtevex.thingcom.mower_wifi_ble.MyFragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtevex.thingcom.mower_wifi_ble.EventBus.EventBusUtils;
import com.ixtevex.thingcom.mower_wifi_ble.EventBus.UpdateCompleteEvent;
import com.ixtevex.thingcom.mower_wifi_ble.MyActivity.MainActivity;
import com.ixtevex.thingcom.mower_wifi_ble.R;
import com.ixtevex.thingcom.mower_wifi_ble.common.BleFrameUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Firmware update page: sends the firmware the app carries to the mower, one packet a frame, as
 * the mower's replies 14 to 17 ask.
 */
public class UpdateFragment extends ChildrenFragment {
    private TextView mowerVersion;
    private TextView progress;
    private byte[] firmware;
    private int packets;
    private int current;
    private Handler handler = new Handler(Looper.getMainLooper());

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.update_layout, container, false);
        mowerVersion = view.findViewById(R.id.tv_update_mower_version);
        progress = view.findViewById(R.id.tv_update_progress);
        // The mower-version label starts from InfoFragment.mowerVersionGet and is overwritten with
        // MainActivity.mowerVersion when reply 17 arrives. The app-version label shows that same
        // array, which is also sent as the new version in the start frame.
        mowerVersion.setText(pressString(InfoFragment.mowerVersionGet));
        ((TextView) view.findViewById(R.id.tv_update_app_version)).setText(pressString(MainActivity.mowerVersion));
        view.findViewById(R.id.bt_update_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUpdate();
            }
        });
        return view;
    }

    /**
     * "V" and the four version parts joined by dots, e.g. V1.2.4.3.
     */
    public static String pressString(int[] version) {
        // The array needs at least four elements, or an ArrayIndexOutOfBoundsException is thrown.
        return "V" + version[0] + "." + version[1] + "." + version[2] + "." + version[3];
    }

    private void startUpdate() {
        // Try-with-resources closes the stream even when a read fails. The loop copies 256 bytes
        // at a time until read reports no more data.
        try (InputStream in = getResources().openRawResource(R.raw.firmware)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            firmware = out.toByteArray();
        } catch (IOException e) {
            progress.setText(R.string.label_failed);
            return;
        }
        // Ceiling division by PACKET_PAYLOAD (14). For example, 1000 bytes gives (1000 + 13) / 14
        // = 72 packets, and the last packet carries 6 bytes.
        packets = (firmware.length + BleFrameUtil.PACKET_PAYLOAD - 1) / BleFrameUtil.PACKET_PAYLOAD;
        current = 0;
        showProgress();
        bleSendFrame(BleFrameUtil.updateStart(MainActivity.mowerVersion, packets), handler);
    }

    /**
     * 14 the mower is ready, 15 it took the packet, 16 it asks for the packet again, 17 the update
     * is complete.
     */
    public void analyzeReturn(int type) {
        // A null firmware means no update is running, either before start or after reply 17, so
        // stray replies are ignored.
        if (firmware == null) {
            return;
        }
        switch (type) {
            // Reply 15 counts the accepted packet, then falls through so the next one goes out at
            // once. Replies 14 and 16 resend the packet at the current index without advancing.
            case 15:
                current++;
                showProgress();
                // fall through
            case 14:
            case 16:
                // Once all packets are accepted, nothing more is sent, and the code waits for
                // reply 17.
                if (current < packets) {
                    int from = current * BleFrameUtil.PACKET_PAYLOAD;
                    // For packet 71 of 72 with 1000 bytes, from is 994 and to is min(1008, 1000) =
                    // 1000.
                    int to = Math.min(from + BleFrameUtil.PACKET_PAYLOAD, firmware.length);
                    byte[] payload = new byte[to - from];
                    System.arraycopy(firmware, from, payload, 0, payload.length);
                    bleSendFrame(BleFrameUtil.updatePacket(current, payload), handler);
                }
                break;
            case 17:
                // Clearing firmware ends the update, so any later replies are ignored.
                firmware = null;
                current = packets;
                showProgress();
                mowerVersion.setText(pressString(MainActivity.mowerVersion));
                EventBusUtils.postSync(new UpdateCompleteEvent(this, true));
                break;
            default:
                break;
        }
    }

    private void showProgress() {
        // Multiplying before dividing keeps the integer percent from truncating to 0. For example,
        // 36 of 72 packets gives 3600 / 72 = 50%.
        progress.setText(current * 100 / packets + "%");
    }
}
