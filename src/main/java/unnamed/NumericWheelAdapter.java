/*
 * Feeds a wheel picker the integers from rangeStart to rangeEnd inclusive, using the app's item
 * layout. Each value is rendered with an optional String.format pattern and followed by an
 * optional suffix.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.abjlvcha.main.R;

public class NumericWheelAdapter extends ListTextAdapter {
    public int rangeStart;
    public int rangeEnd;
    public String format;
    public String suffix;

    public NumericWheelAdapter(Context context, int left, int right,
                               String format, String suffix) {
        super(context);
        this.rangeStart = left;
        this.rangeEnd = right;
        this.format = format;
        this.suffix = suffix;
        this.resource = R.layout.tv_item;
    }

    @Override
    public int getItemCount() {
        // Inclusive count: start 1 and end 12 give 12 items, and end equal to start minus 1 gives
        // 0.
        return rangeEnd - rangeStart + 1;
    }

    @Override
    public CharSequence getItemText(int position) {

        if (position >= 0 && position < getItemCount()) {
            int val = rangeStart + position;
            String value;
            if (!TextUtils.isEmpty(format)) {
                // Example: start 1, position 4 and format "%02d" give "05", then any suffix is
                // appended. A position outside the range returns null instead of text.
                value = String.format(format, val);
            } else {
                value = Integer.toString(val);
            }
            if (!TextUtils.isEmpty(suffix)) {
                value += suffix;
            }
            return value;

        }
        return null;
    }
}
