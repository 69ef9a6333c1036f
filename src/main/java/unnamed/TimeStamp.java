/*
 * Splits an epoch-millisecond instant into calendar fields once, using the default time zone and
 * locale Calendar, so the date picker can read plain ints.
 */
package unnamed;

import java.util.Calendar;

/**
 * 日期选择器用的一个时刻，拆成年、月（1 起）、日、时、分。
 */
public class TimeStamp {
    public final long millis;
    public final int year;
    public final int month;
    public final int day;
    public final int hour;
    public final int minute;

    public TimeStamp(long millis) {
        this.millis = millis;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        year = calendar.get(Calendar.YEAR);
        // Calendar months count from 0, so adding 1 makes January 1 and December 12.
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
    }
}
