/*
 * Holds one withdrawal record row with four text views: title, status, amount and time. All are
 * looked up once from the item view and are filled in by callers.
 */
package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abjlvcha.main.R;

public class WithdrawItemHolder extends RecyclerView.ViewHolder {
    public TextView title, status, money, time;

    public WithdrawItemHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.withdraw_item_title);
        status = itemView.findViewById(R.id.withdraw_item_status);
        money = itemView.findViewById(R.id.withdraw_item_money);
        time = itemView.findViewById(R.id.withdraw_item_time);
    }
}
