// Stand-in for SpinnerDatePicker's DatePicker (library not served by any registry): three
// NumberPicker spinners for day, month (0-based value, shown by name) and year.
package com.tsongkha.spinnerdatepicker;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DatePicker extends LinearLayout {
    private final NumberPicker day, month, year;

    DatePicker(Context context, int y, int m, int d) {
        super(context);
        day = add(1, 31, d);
        month = add(0, 11, m);
        month.setDisplayedValues(new DateFormatSymbols().getShortMonths());
        year = add(1900, Calendar.getInstance().get(Calendar.YEAR), y);
        month.setOnValueChangedListener((p, o, n) -> fitDays());
        year.setOnValueChangedListener((p, o, n) -> fitDays());
        fitDays();
    }

    private NumberPicker add(int min, int max, int value) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return picker;
    }

    private void fitDays() {
        day.setMaxValue(new GregorianCalendar(getYear(), getMonth(), 1).getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    int getYear() {
        return year.getValue();
    }

    int getMonth() {
        return month.getValue();
    }

    int getDayOfMonth() {
        return day.getValue();
    }
}
