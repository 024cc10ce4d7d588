/*
 * Shows a date chooser made of three cyclic wheels for year, month and day, and reports the chosen
 * date through DateSetListener when the OK button is pressed. The constructor inflates the layout,
 * fills each wheel with a NumericWheelAdapter and selects the starting date. Listeners on the year
 * and month wheels then replace the day wheel's adapter so its range matches the month length,
 * with 29 days for February in leap years. The constructor takes month as a 0-based wheel index,
 * while onClick reports it 1-based: January goes in as 0 and comes out as 1.
 */
package app.dialog2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import resources.Ids;
import resources.Layouts;
import resources.Strings;

import ws.cysano.im.ui.view.WheelView;

public class DatePickerDialog2 extends AlertDialog implements DialogInterface.OnClickListener {
    /**
     * day, month and year are filled only by onClick, so until OK is pressed they keep their
     * default of 0.
     */
    public int day;
    public final WheelView dayWheel;
    public int month;
    public final WheelView monthWheel;

    /**
     * Month numbers are stored as strings so that the wheel index plus one can be looked up with
     * String.valueOf. A month in neither list is treated as February.
     */
    public final List thirtyOneDayMonthList;
    public String thirtyOneDayMonths[] = {
            "1", "3", "5", "7", "8", "10", "12"
    };

    public final List thirtyDayMonthList;
    public String thirtyDayMonths[] = {
            "4", "6", "9", "11"
    };

    public final DateSetListener listener;
    /**
     * These are static, so each constructor call overwrites them for every instance. Each dialog
     * keeps its own lower bound in firstYear for reading the chosen year back.
     */
    public static int minYear = 1900;
    public static int maxYear = 2100;
    public int year;
    /**
     * This dialog's own lower year bound, used as the offset between a year-wheel index and the
     * year it shows.
     */
    private final int firstYear;
    public final WheelView yearWheel;
    public final Calendar calendar;

    /**
     * Uses whatever bounds the static fields hold at call time, which may be the ones left by the
     * last dialog built with explicit bounds.
     */
    public DatePickerDialog2(Context context, int year, int month, int day, DateSetListener dateSetListener) {
        this(context, minYear, maxYear, year, month, day, dateSetListener);
    }

    public DatePickerDialog2(Context context, int minYear, int maxYear, int year, int month, int day, DateSetListener dateSetListener) {
        super(context);

        DatePickerDialog2.minYear = minYear;
        this.firstYear = minYear;

        this.calendar = Calendar.getInstance();

        DatePickerDialog2.maxYear = maxYear;
        this.listener = dateSetListener;

        this.thirtyOneDayMonthList = Arrays.asList(this.thirtyOneDayMonths);

        this.thirtyDayMonthList = Arrays.asList(this.thirtyDayMonths);
        // The cancel button gets no listener, so pressing it only closes the dialog. The OK button
        // routes to onClick.
        setButton(context.getText(Strings.cancel), (DialogInterface.OnClickListener) null);

        setButton2(context.getText(Strings.ok), this);

        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(Layouts.datePicker, null);

        int textSize = computeTextSize(getWindow().getWindowManager());

        this.yearWheel = (WheelView) view.findViewById(Ids.yearWheel);
        this.yearWheel.setAdapter(new NumericWheelAdapter(minYear, maxYear));
        this.yearWheel.setCyclic(true);
        // The wheel index is the offset from minYear: 2024 with minYear 1900 selects item 124. The
        // year must lie within the bounds for the index to be in range.
        this.yearWheel.setCurrentItem(year - minYear);

        this.monthWheel = (WheelView) view.findViewById(Ids.monthWheel);
        this.monthWheel.setAdapter(new NumericWheelAdapter(1, 12));
        this.monthWheel.setCyclic(true);
        // month is used directly as the index, so 0 selects the first item, which
        // NumericWheelAdapter(1, 12) shows as 1.
        this.monthWheel.setCurrentItem(month);

        this.dayWheel = (WheelView) view.findViewById(Ids.dayWheel);
        this.dayWheel.setCyclic(true);

        // Turns the 0-based index into a month number for the list lookups.
        int monthMask = month + 1;

        if (this.thirtyOneDayMonthList.contains(String.valueOf(monthMask))) {
            this.dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
        } else if (this.thirtyDayMonthList.contains(String.valueOf(monthMask))) {
            this.dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
        } else if (((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0)) {
            // February only: the Gregorian rule gives 29 days when the year is divisible by 4 but
            // not by 100, or is divisible by 400. So 2000 gets 29 days and 1900 gets 28.
            this.dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
        } else {
            this.dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
        }

        // day is 1-based, so day 1 selects item 0.
        this.dayWheel.setCurrentItem(day - 1);

        // Only February depends on the year, so this listener re-derives the day range from the
        // current month and the new year. minYear here is the constructor parameter captured by
        // the inner class, not the static field, so it stays this dialog's bound.
        OnWheelChangedListener yearListener = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                int selectedYear = newValue + minYear;

                if (DatePickerDialog2.this.thirtyOneDayMonthList.contains(String.valueOf(DatePickerDialog2.this.monthWheel.getCurrentItem() + 1))) {
                    DatePickerDialog2.this.dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
                    return;
                }

                if (DatePickerDialog2.this.thirtyDayMonthList.contains(String.valueOf(DatePickerDialog2.this.monthWheel.getCurrentItem() + 1))) {
                    DatePickerDialog2.this.dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
                    return;
                }

                if (((selectedYear % 4 == 0) && (selectedYear % 100 != 0)) || (selectedYear % 400 == 0)) {
                    DatePickerDialog2.this.dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
                } else {
                    DatePickerDialog2.this.dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
                }

            }

        };
        // Mirrors the year listener, but takes the month from the new index and the year from the
        // year wheel.
        OnWheelChangedListener monthListener = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                int monthMask = newValue + 1;
                if (DatePickerDialog2.this.thirtyOneDayMonthList.contains(String.valueOf(monthMask))) {
                    DatePickerDialog2.this.dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
                    return;
                }

                if (DatePickerDialog2.this.thirtyDayMonthList.contains(String.valueOf(monthMask))) {
                    DatePickerDialog2.this.dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
                    return;
                }

                if ((((DatePickerDialog2.this.yearWheel.getCurrentItem() + minYear) % 4 == 0)
                     && ((DatePickerDialog2.this.yearWheel.getCurrentItem() + minYear) % 100 != 0))
                        || ((DatePickerDialog2.this.yearWheel.getCurrentItem() + minYear) % 400 == 0)) {
                    DatePickerDialog2.this.dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
                } else {
                    DatePickerDialog2.this.dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
                }

            }
        };

        // The listeners are added only after every wheel has its starting item, so the
        // setCurrentItem calls above cannot trigger them.
        this.yearWheel.addChangingListener(yearListener);
        this.monthWheel.addChangingListener(monthListener);

        this.dayWheel.textSize = textSize;
        this.monthWheel.textSize = textSize;
        this.yearWheel.textSize = textSize;

        setView(view);
    }

    /**
     * Picks the wheel text size from the display width in steps: up to 240 gives 20, up to 320
     * gives 36, up to 480 gives 40, up to 540 gives 45, and anything wider gives 60. A 720-wide
     * display therefore gets 60.
     */
    public static int computeTextSize(WindowManager aWindowManager) {
        int aTextSize;
        int width = aWindowManager.getDefaultDisplay().getWidth();
        aWindowManager.getDefaultDisplay().getHeight();
        if (width <= 240) {
            aTextSize = 20;
        } else if (width <= 320) {
            aTextSize = 36;
        } else if (width <= 480) {
            aTextSize = 40;
        } else if (width <= 540) {
            aTextSize = 45;
        } else {
            aTextSize = 60;
        }

        return aTextSize;
    }

    /**
     * Registered only on the OK button. Converts wheel indexes back to values, adding firstYear to
     * the year index and one to the month and day indexes, then notifies the listener if one was
     * given.
     */
    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        this.year = (this.yearWheel.getCurrentItem() + this.firstYear);
        this.month = (1 + this.monthWheel.getCurrentItem());
        this.day = (1 + this.dayWheel.getCurrentItem());
        if (this.listener != null) {
            this.listener.onDateSet(this.year, this.month, this.day);
        }
    }

    @Override
    public void show() {
        super.show();

    }

    /**
     * Receives the year, a 1-based month and a 1-based day.
     */
    public static abstract interface DateSetListener {
        public abstract void onDateSet(int year, int month, int day);
    }
}
