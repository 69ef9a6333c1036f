/*
 * Holds one promotion record row: an icon and four text fields for the title, detail, income and
 * time. Each is looked up once from the item view, and callers set their contents.
 */
package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abjlvcha.main.R;

public class PromotionItemHolder extends RecyclerView.ViewHolder {
    public ImageView icon;
    public TextView title, detail, income, time;

    public PromotionItemHolder(View itemView) {
        super(itemView);
        icon = itemView.findViewById(R.id.promotion_item_icon);
        title = itemView.findViewById(R.id.promotion_item_title);
        detail = itemView.findViewById(R.id.promotion_item_detail);
        income = itemView.findViewById(R.id.promotion_item_income);
        time = itemView.findViewById(R.id.promotion_item_time);
    }
}
