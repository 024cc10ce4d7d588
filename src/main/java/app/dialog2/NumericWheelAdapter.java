/*
 * Presents the consecutive integers from minValue to maxValue as wheel items, where item i is
 * minValue + i. For example, (1, 31) gives 31 items and shows index 0 as 1.
 */
package app.dialog2;

import ws.cysano.im.ui.view.WheelAdapter;

public class NumericWheelAdapter
        implements WheelAdapter {
    public int maxValue;
    public int minValue;
    public String format;

    public NumericWheelAdapter(int minValue, int maxValue) {
        this(minValue, maxValue, null);
    }

    public NumericWheelAdapter(int minValue, int maxValue, String format) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    @Override
    public String getItem(int index) {
        // Returns null for an index out of range. With the format "%02d", the value 5 becomes 05.
        if ((index >= 0) && (index < getItemsCount())) {
            int value = this.minValue + index;
            return this.format != null ? String.format(this.format, new Object[] {
                    Integer.valueOf(value)
            }) : Integer.toString(value);
        }
        return null;
    }

    @Override
    public int getItemsCount() {
        return this.maxValue - this.minValue + 1;
    }

    /**
     * Counts the digits of the larger bound by magnitude, plus one for a minus sign when minValue
     * is negative: (-5, 12) gives 3.
     */
    @Override
    public int getMaximumLength() {
        int maxLen = Integer.toString(Math.max(Math.abs(this.maxValue), Math.abs(this.minValue)))
                .length();
        return this.minValue < 0 ? maxLen + 1 : maxLen;
    }
}
