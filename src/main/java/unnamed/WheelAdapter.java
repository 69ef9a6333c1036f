/*
 * Contract that a wheel picker uses to count items, build per-position views, build a drop-down
 * view without a position, and read its TimePickerOptions style.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

/**
 * 滚轮选择器的数据适配器：条目数、条目视图、空白条目视图和文字样式。
 */
public abstract class WheelAdapter {

    public abstract int getItemCount();

    public abstract View getView(int position, View convertView, ViewGroup parent);

    public abstract View getDropDownView(View convertView, ViewGroup parent);

    public abstract TimePickerOptions getStyle();
}
