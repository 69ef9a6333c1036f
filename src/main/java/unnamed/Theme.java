/*
 * Read from TimePickerOptions.theme; for DATE_RANGE, WheelDatePicker hides the hour and minute
 * wheels and shows the finish-date wheels.
 */
package unnamed;

/**
 * 日期选择器的样式：DEFAULT 选一个日期和时间，DATE_RANGE 选开始与结束日期。
 */
public enum Theme {
    DEFAULT,
    DATE_RANGE
}
