/*
 * Shows String.valueOf of each value, with the picker's integer value used as the index into
 * values. A change in the picker maps the old and new index back to the value objects and passes
 * them to the listener.
 */
package com.ixtevex.thingcom.mower_wifi_ble.Weight;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * A one-column picker of the given values, on the framework's NumberPicker.
 */
public class PickValueView extends NumberPicker {
    private Object[] values;
    private onSelectedChangeListener mListener;

    public PickValueView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Blocks focus on the picker's inner views, so values are picked by scrolling, not typed.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        setOnValueChangedListener(new OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (mListener != null) {
                    // values[newVal] is passed as both value and toSelection.
                    mListener.onSelected(PickValueView.this, values[newVal], values[oldVal], values[newVal]);
                }
            }
        });
    }

    /**
     * Shows the values and selects the one equal to selected.
     */
    public void setValueData(Object[] values, Object selected) {
        this.values = values;
        String[] texts = new String[values.length];
        int selection = 0;
        for (int i = 0; i < values.length; i++) {
            texts[i] = String.valueOf(values[i]);
            // Compared with equals, so null elements throw. The last match wins, and with no match
            // the first value is selected.
            if (values[i].equals(selected)) {
                selection = i;
            }
        }
        // Clears the old labels before changing the range, so an earlier array never has to cover
        // the new range.
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(values.length - 1);
        setDisplayedValues(texts);
        setValue(selection);
    }

    public void setOnSelectedChangeListener(onSelectedChangeListener listener) {
        mListener = listener;
    }

    public interface onSelectedChangeListener {
        void onSelected(PickValueView view, Object value, Object fromSelection, Object toSelection);
    }
}
