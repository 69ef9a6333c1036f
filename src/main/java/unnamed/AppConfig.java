/*
 * Holds the app-wide default texts and theme that each new TimePickerOptions copies. The labels
 * are resolved once, when the class is first initialized, so later assignments to these static
 * fields affect only options created afterwards.
 */
package unnamed;

import com.abjlvcha.main.R;

public abstract class AppConfig {
    /** Default theme. */
    public static final Theme theme = Theme.DEFAULT;
    public static String title = StringDecoder.decode("", "");
    public static String cancelText = StringDecoder.decode("", "");
    public static String confirmText = StringDecoder.decode("", "");
    /** Year label. */
    public static String yearLabel = AppBootstrap.getString(R.string.app_year);
    /** Month label. */
    public static String monthLabel = AppBootstrap.getString(R.string.app_month);
    /** Day label. */
    public static String dayLabel = AppBootstrap.getString(R.string.app_day);
    public static String hourLabel = StringDecoder.decode("", "");
    public static String minuteLabel = StringDecoder.decode("", "");
}
