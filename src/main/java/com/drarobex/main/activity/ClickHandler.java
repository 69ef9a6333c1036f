/*
 * Handles taps on four controls of the promotion screen, which the activity registers with one
 * shared instance, and picks the action by view id. The date control opens a picker that starts on
 * the activity's current range and reports the choice to the activity's listener. The two
 * quick-range controls work out a start time, send a fresh data request and update the shown
 * range. The withdraw control builds a bottom dialog whose options depend on bits of the
 * activity's payMethods. Each option launches DrarobexGetIncomeActivity with request code 1, and
 * the activity's onActivityResult answers that code with a reload. All state lives in the
 * activity's public fields.
 */
package com.drarobex.main.activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.abjlvcha.main.R;
import com.drarobex.main.dataPickup.widget.DateScrollerDialog;

import unnamed.AppUtils;
import unnamed.StringDecoder;
import unnamed.Theme;

public class ClickHandler implements View.OnClickListener {
    private final DrarobexPromotionManagerActivity activity;
    /**
     * Keeps only the activity reference and no state of its own, so one instance can serve every
     * registered view.
     */
    public ClickHandler(DrarobexPromotionManagerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.promotion_data_select_group:
                long currentTime = System.currentTimeMillis();
                // selectable range: 100 years before and after now
                DateScrollerDialog dateDialog = new DateScrollerDialog.Builder()
                        .setTheme(Theme.DATE_RANGE)
                        .setMinTime(currentTime - 3153600000000L)
                        .setMaxTime(currentTime + 3153600000000L)
                        .setTimeRange(activity.startTime, activity.endTime)
                        .setListener(activity.dateSelectListener)
                        .build();
                if (dateDialog != null && !dateDialog.isAdded()) {
                    dateDialog.show(activity.getSupportFragmentManager(), StringDecoder.decode("", ""));
                }
                break;

            case R.id.quick_month_group:
                // Clearing defaultRange makes requestData send the start and end parameters;
                // without it the computed range would not be sent.
                activity.defaultRange = false;
                // 30 days back from the start of today
                long monthTime = AppUtils.getTodayStartMillis() - 2592000000L;
                // The end is the current moment, not the end of the day. So if today started at T,
                // the range runs from T − 2592000000 up to now.
                long todayTime = System.currentTimeMillis();
                // requestData gets the times as arguments, so it does not depend on setDateRange
                // having run first. setDateRange then stores them for paging requests and for the
                // range label.
                activity.requestData(true, monthTime, todayTime);
                activity.setDateRange(monthTime, todayTime);
                break;

            case R.id.quick_week_group:
                activity.defaultRange = false;
                // 6 days back from the start of today
                long weekTime = AppUtils.getTodayStartMillis() - 518400000L;
                long today = System.currentTimeMillis();
                activity.requestData(true, weekTime, today);
                activity.setDateRange(weekTime, today);
                break;

            case R.id.promotion_withdraw_button:
                // A new dialog is built on every tap, so the options always match the current
                // payMethods value.
                Dialog dialog = new Dialog(activity, R.style.dialog_default);
                View layout = LayoutInflater.from(activity).inflate(R.layout.select_account_dialog_layout, null);
                layout.findViewById(R.id.select_method_close).setOnClickListener(v -> dialog.dismiss());
                ((TextView) layout.findViewById(R.id.select_account_title)).setText(R.string.select_method);
                // The lowest bit (value 1) turns on the first option. For example, payMethods 3
                // shows both options, 2 shows only the second and 0 hides both rows. payMethods is
                // filled only by fresh responses.
                if ((activity.payMethods & 1) == 1) {
                    ((TextView) layout.findViewById(R.id.first_pay_title)).setText(R.string.usdt_method);
                    ((TextView) layout.findViewById(R.id.first_pay_title_hit)).setText(R.string.usdt_method_hit);
                    ((ImageView) layout.findViewById(R.id.first_pay)).setImageResource(R.drawable.usdt_method_icon);
                    layout.findViewById(R.id.first_pay_group).setOnClickListener(v -> {
                        // Request code 1 is the code that onActivityResult reloads on. This option
                        // sends type 1, the current income and the balance as extras.
                        activity.startActivityForResult(new Intent(activity, DrarobexGetIncomeActivity.class)
                                .putExtra(StringDecoder.decode("", ""), 1)
                                        .putExtra(StringDecoder.decode("", ""),
                                        activity.currentIncome)
                                        .putExtra(StringDecoder.decode("", ""),
                                                activity.balance),
                                1);
                        dialog.dismiss();
                    });
                } else {
                    layout.findViewById(R.id.first_pay_group).setVisibility(View.GONE);
                }
                if ((activity.payMethods & 2) == 2) {
                    ((ImageView) layout.findViewById(R.id.second_pay)).setImageResource(R.drawable.alipay_method_icon);
                    ((TextView) layout.findViewById(R.id.second_pay_title)).setText(R.string.alipay_method);
                    ((TextView) layout.findViewById(R.id.second_pay_title_hit)).setText(R.string.alipay_method_hit);
                    layout.findViewById(R.id.second_pay_group).setOnClickListener(v -> {
                        // The second option sends type 2 and the current income, but no balance
                        // extra.
                        activity.startActivityForResult(new Intent(activity, DrarobexGetIncomeActivity.class)
                        .putExtra(StringDecoder.decode("", ""), 2)
                        .putExtra(StringDecoder.decode("", ""),
                                        activity.currentIncome)
                        , 1);
                        dialog.dismiss();
                    });
                } else {
                    layout.findViewById(R.id.second_pay_group).setVisibility(View.GONE);
                }
                // The third row is hidden in every case; only two methods are ever offered.
                layout.findViewById(R.id.third_pay_group).setVisibility(View.GONE);
                dialog.setContentView(layout);
                // The view was inflated with a null parent, so its layout params exist only after
                // setContentView attaches it. That is why the width is set after that call, here
                // to the full screen width.
                ViewGroup.LayoutParams params = layout.getLayoutParams();
                params.width = activity.getResources().getDisplayMetrics().widthPixels;
                layout.setLayoutParams(params);
                // Combined with the full width, this anchors the dialog to the bottom edge of the
                // screen.
                dialog.getWindow().setGravity(Gravity.BOTTOM);
                dialog.show();
                break;
        }
    }
}
