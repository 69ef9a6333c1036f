/*
 * Single callback; the dialog that produced the range is passed along.
 */
package unnamed;

import com.drarobex.main.dataPickup.widget.DateScrollerDialog;

/**
 * 日期选择完成：开始与结束时刻（毫秒）。
 */
public interface PickerCallback {
    void onTimeSelected(DateScrollerDialog dialog, long startMillis, long endMillis);
}
