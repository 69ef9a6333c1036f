/*
 * Gathers the settings for one time picker. Texts and the theme come from AppConfig at
 * construction time; colours are resource ids, and the dates are wrapped epoch milliseconds.
 */
package unnamed;

import com.abjlvcha.main.R;

public class TimePickerOptions {

        public PickerCallback listener;

        public Theme theme = AppConfig.theme;
        public int headerColor = R.color.transparent;
        public int dividerColor = R.color.transparent;
        public int pickerBackground = R.color.time_pick_background;
        public String title = AppConfig.title;
        public String cancelText = AppConfig.cancelText;
        public String confirmText = AppConfig.confirmText;
        /**
         * -1 is the initial value, before any index is selected.
         */
        public int selectedIndex = -1;
        public int hitColor = R.color.prom_hit;
        public int textColor = R.color.black_color;
        public int textSize = 15;
        public boolean cyclic = true;

        public String yearLabel = AppConfig.yearLabel;
        public String monthLabel = AppConfig.monthLabel;
        public String dayLabel = AppConfig.dayLabel;
        public String hourLabel = AppConfig.hourLabel;
        public String minuteLabel =AppConfig.minuteLabel;

        /**
         * Both bounds start at epoch millisecond 0.
         */
        public TimeStamp minDate = new TimeStamp(0L);
        public TimeStamp maxDate = new TimeStamp(0L);
        /**
         * Start and selected dates capture the clock when the options object is created, not when
         * it is shown.
         */
        public TimeStamp startDate = new TimeStamp(System.currentTimeMillis());
        public TimeStamp selectedDate = new TimeStamp(System.currentTimeMillis());
        /**
         * Defaults to 5.
         */
        public int minuteInterval = 5;
    }
