/*
 * Edits the mower's four working periods, all kept in one 16-byte array at four bytes per period.
 * A query brings two replies: reply 7 passes through transformToListFirst and fills bytes 0 to 7
 * without redrawing. Reply 8 passes through updateUI, fills bytes 8 to 15 and refreshes the list
 * and the pickers, so 7 must come before 8. Tapping a row loads that period into the start and end
 * time pickers. Each picker change writes its hour and minute back into the array and redraws the
 * list. The OK button sends the whole array as one set-work-time frame.
 */
package com.ixtevex.thingcom.mower_wifi_ble.MyFragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixtevex.thingcom.mower_wifi_ble.R;
import com.ixtevex.thingcom.mower_wifi_ble.Weight.PickTimeView;
import com.ixtevex.thingcom.mower_wifi_ble.common.BleFrameUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Working time page: the mower's four working periods, each changed with two time pickers and
 * sent back as one frame.
 */
public class WorkingTimeFragment extends ChildrenFragment implements PickTimeView.onSelectedChangeListener {
    /**
     * Four periods of start hour, start minute, end hour and end minute. Replies 7 and 8 each
     * carry two of them.
     */
    private byte[] workTime = new byte[16];
    /**
     * Row index from 0 to 3 of the period shown in the pickers, 0 at start.
     */
    private int selected;
    /**
     * The adapter's backing list. showList refills it in place, so the adapter sees the new rows.
     */
    private List<String> periods = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private PickTimeView pickStart;
    private PickTimeView pickEnd;
    private Handler handler = new Handler(Looper.getMainLooper());

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.working_time_layout, container, false);
        ListView listView = view.findViewById(R.id.lv_work_time);
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, periods);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                selected = position;
                showSelected();
            }
        });
        pickStart = view.findViewById(R.id.pick_work_start);
        pickEnd = view.findViewById(R.id.pick_work_end);
        // Both pickers are made 24-hour time pickers. This has to happen before showSelected,
        // because without a view type setTimeMillis updates only the picker's calendar.
        pickStart.setViewType(PickTimeView.TYPE_TIME);
        pickEnd.setViewType(PickTimeView.TYPE_TIME);
        // showList needs the adapter created above. The picker listeners are attached only after
        // the first showSelected.
        showList();
        showSelected();
        pickStart.setOnSelectedChangeListener(this);
        pickEnd.setOnSelectedChangeListener(this);
        view.findViewById(R.id.bt_work_time_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the array as it stands, including the edits not yet confirmed by a query.
                bleSendFrame(BleFrameUtil.setWorkTime(workTime), handler);
            }
        });
        // The parent activity's refresh view re-queries the schedule. The answer comes back as
        // replies 7 and 8.
        getActivityParent().getRefreshView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queryWorkTime();
            }
        });
        return view;
    }

    public void queryWorkTime() {
        bleSendFrame(BleFrameUtil.queryWorkTime(), handler);
    }

    /**
     * Takes the first two periods from reply 7.
     */
    public void transformToListFirst(byte[] data) {
        // Copies the first 8 bytes of the reply data, so data needs at least 8 bytes. Nothing is
        // redrawn until reply 8.
        System.arraycopy(data, 0, workTime, 0, 8);
    }

    /**
     * Takes the last two periods from reply 8 and shows the whole schedule.
     */
    public void updateUI(byte[] data) {
        System.arraycopy(data, 0, workTime, 8, 8);
        showList();
        showSelected();
    }

    @Override
    public void onSelected(PickTimeView view, long selectTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(selectTime);
        // Start times sit at offsets 0 and 1 of a period, end times at 2 and 3. For example,
        // period 2's end picker writes index 2 * 4 + 2 = 10 for the hour and 11 for the minute.
        int index = selected * 4 + (view == pickStart ? 0 : 2);
        // Only the hour and minute are taken; the date part of selectTime is dropped.
        workTime[index] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        workTime[index + 1] = (byte) calendar.get(Calendar.MINUTE);
        showList();
    }

    private void showList() {
        periods.clear();
        for (int i = 0; i < 16; i += 4) {
            // Locale.US keeps the digits ASCII. For example, bytes 8, 30, 17, 0 give "08:30 -
            // 17:00".
            periods.add(String.format(Locale.US, "%02d:%02d - %02d:%02d",
                    workTime[i], workTime[i + 1], workTime[i + 2], workTime[i + 3]));
        }
        adapter.notifyDataSetChanged();
    }

    private void showSelected() {
        pickStart.setTimeMillis(millis(workTime[selected * 4], workTime[selected * 4 + 1]));
        pickEnd.setTimeMillis(millis(workTime[selected * 4 + 2], workTime[selected * 4 + 3]));
    }

    /**
     * Builds today's date at the given hour and minute, with seconds taken from now; only the hour
     * and minute are read back.
     */
    private long millis(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar.getTimeInMillis();
    }
}
