/*
 * Binds the NumberPickers of an inflated layout to TimePickerOptions. The start and finish dates
 * each get year, month and day wheels over one shared year range, and the start also gets hour and
 * minute wheels. Within each date triple, a shared change listener keeps the day wheel's maximum
 * in step with the chosen year and month. The theme decides which wheels are visible, and the
 * getters read the current wheel values, with hour and minute forced to 0 for date ranges.
 */
package unnamed;

import android.view.View;
import android.widget.NumberPicker;

import com.abjlvcha.main.R;

import java.util.Calendar;

/**
 * 日期选择器的滚轮（timepicker_layout 里的 NumberPicker）：开始的年、月、日（DEFAULT 样式另有时、分），
 * DATE_RANGE 样式另有结束的年、月、日。月份从 1 起。
 */
public class WheelDatePicker {
    public final TimePickerOptions options;
    public final boolean dateRange;
    public final NumberPicker yearPicker, monthPicker, dayPicker, hourPicker, minutePicker;
    public final NumberPicker finishYearPicker, finishMonthPicker, finishDayPicker;

    public WheelDatePicker(View root, TimePickerOptions options) {
        this.options = options;
        this.dateRange = options.theme == Theme.DATE_RANGE;
        yearPicker = root.findViewById(R.id.picker_year);
        monthPicker = root.findViewById(R.id.picker_month);
        dayPicker = root.findViewById(R.id.picker_day);
        hourPicker = root.findViewById(R.id.picker_hour);
        minutePicker = root.findViewById(R.id.picker_minute);
        finishYearPicker = root.findViewById(R.id.picker_finish_year);
        finishMonthPicker = root.findViewById(R.id.picker_finish_month);
        finishDayPicker = root.findViewById(R.id.picker_finish_day);

        // 年份范围：minDate..maxDate，未设置（0）时以所选日期为准
        TimeStamp start = options.startDate;
        TimeStamp finish = options.selectedDate;
        // A minDate of 0 millis counts as unset, so the range then starts at the earlier of the
        // start and selected years.
        int minYear = options.minDate.millis > 0 ? options.minDate.year : Math.min(start.year, finish.year);
        // maxDate counts only when it is later than minDate; otherwise the later year ends the
        // range. Example: with both at 0, start year Y and selected year Y+2 give the range
        // Y..Y+2.
        int maxYear = options.maxDate.millis > options.minDate.millis ? options.maxDate.year : Math.max(start.year, finish.year);

        setupDate(yearPicker, monthPicker, dayPicker, minYear, maxYear, start);
        // The hour and minute wheels are filled from the start date even in DATE_RANGE, where they
        // are then hidden.
        setup(hourPicker, 0, 23, start.hour, options.hourLabel);
        setup(minutePicker, 0, 59, start.minute, options.minuteLabel);
        // The finish wheels are always filled from selectedDate, even when the finish group is
        // hidden.
        setupDate(finishYearPicker, finishMonthPicker, finishDayPicker, minYear, maxYear, finish);

        int timeVisibility = dateRange ? View.GONE : View.VISIBLE;
        hourPicker.setVisibility(timeVisibility);
        minutePicker.setVisibility(timeVisibility);
        root.findViewById(R.id.picker_finish_group).setVisibility(dateRange ? View.VISIBLE : View.GONE);
    }

    public final void setupDate(NumberPicker year, NumberPicker month, NumberPicker day,
                                int minYear, int maxYear, TimeStamp value) {
        // The year is clamped into range, so a date outside minYear..maxYear shows the nearest end
        // year.
        setup(year, minYear, maxYear, Math.max(minYear, Math.min(maxYear, value.year)), options.yearLabel);
        setup(month, 1, 12, value.month, options.monthLabel);
        // The day maximum comes from the wheels after they are set, so it follows the clamped
        // year; month 2 gives 29 in a leap year and 28 otherwise.
        setup(day, 1, daysOf(year.getValue(), month.getValue()), value.day, options.dayLabel);
        // One listener serves both wheels. NumberPicker lowers a day above the new maximum, so 31
        // becomes 30 when the month moves to 4.
        NumberPicker.OnValueChangeListener listener = (picker, oldVal, newVal) ->
                day.setMaxValue(daysOf(year.getValue(), month.getValue()));
        year.setOnValueChangedListener(listener);
        month.setOnValueChangedListener(listener);
    }

    public final void setup(NumberPicker picker, int min, int max, int value, String label) {
        // The range is set before the value because NumberPicker clamps setValue into the current
        // min..max.
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        // Wrapping for every wheel follows options.cyclic.
        picker.setWrapSelectorWheel(options.cyclic);
        // Blocking descendant focus keeps the wheel's inner text field from taking focus.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        if (label != null && !label.isEmpty()) {
            // Appends the label to each shown number; a null or empty label keeps the plain
            // numeric display.
            picker.setFormatter(v -> v + label);
        }
    }

    public static int daysOf(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time fields so that only year and month decide the result;
        // MONTH is 0-based, hence month - 1.
        calendar.clear();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        // Gives that month's real length, for example 30 for month 4.
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public int getYear() {
        return yearPicker.getValue();
    }

    public int getMonth() {
        return monthPicker.getValue();
    }

    public int getDay() {
        return dayPicker.getValue();
    }

    /** 日期范围样式不选时刻：从当天 0 点起 */
    public int getHour() {
        return dateRange ? 0 : hourPicker.getValue();
    }

    public int getMinute() {
        return dateRange ? 0 : minutePicker.getValue();
    }

    public int getFinishYear() {
        return finishYearPicker.getValue();
    }

    public int getFinishMonth() {
        return finishMonthPicker.getValue();
    }

    public int getFinishDay() {
        return finishDayPicker.getValue();
    }
}
