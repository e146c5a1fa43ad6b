/*
 * Holds the picked moment in one Calendar that is shared by whichever picker is showing.
 * setViewType replaces the child view with a date picker or a 24-hour time picker, starting from
 * the calendar's current value. A change in the picker updates only its own calendar fields,
 * either the date or the hour and minute. The whole calendar time in milliseconds is then passed
 * to the listener. setTimeMillis sets the calendar and updates the visible picker. Before
 * setViewType it changes only the calendar.
 */
package com.ixtevex.thingcom.mower_wifi_ble.Weight;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * A date or a time picker, on the framework's DatePicker and TimePicker, that reports the picked
 * moment in milliseconds.
 */
public class PickTimeView extends FrameLayout {
    public static final int TYPE_DATE = 1;
    public static final int TYPE_TIME = 2;

    /**
     * Starts at the current time. Fields that a picker does not set keep their values; for
     * example, a time picker leaves the date and seconds as they are.
     */
    private final Calendar calendar = Calendar.getInstance();
    private DatePicker datePicker;
    private TimePicker timePicker;
    private onSelectedChangeListener mListener;

    public PickTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 1 shows a date picker, 2 a 24-hour time picker.
     */
    public void setViewType(int viewType) {
        // Drops the previous picker and both references, so setTimeMillis updates only the new
        // one.
        removeAllViews();
        datePicker = null;
        timePicker = null;
        if (viewType == TYPE_DATE) {
            datePicker = new DatePicker(getContext());
            datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                        @Override
                        public void onDateChanged(DatePicker view, int year, int month, int day) {
                            // Months are zero-based, as DatePicker reports them, and the hour and
                            // minute are kept.
                            calendar.set(year, month, day);
                            selected();
                        }
                    });
            addView(datePicker);
        } else {
            timePicker = new TimePicker(getContext());
            timePicker.setIs24HourView(true);
            // The time is shown before the change listener is attached.
            showTime();
            timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hour, int minute) {
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    selected();
                }
            });
            addView(timePicker);
        }
    }

    public void setTimeMillis(long timeMillis) {
        calendar.setTimeInMillis(timeMillis);
        if (datePicker != null) {
            datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
        }
        if (timePicker != null) {
            showTime();
        }
    }

    private void showTime() {
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        timePicker.setHour(hour);
        timePicker.setMinute(minute);
    }

    private void selected() {
        if (mListener != null) {
            // The reported value includes the date as well as the time.
            mListener.onSelected(this, calendar.getTimeInMillis());
        }
    }

    public void setOnSelectedChangeListener(onSelectedChangeListener listener) {
        mListener = listener;
    }

    public interface onSelectedChangeListener {
        void onSelected(PickTimeView view, long selectTime);
    }
}
