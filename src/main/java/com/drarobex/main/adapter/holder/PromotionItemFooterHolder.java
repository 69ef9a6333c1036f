/*
 * Holds the footer row of the promotion list, which has a single loading text view looked up at
 * construction.
 */
package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abjlvcha.main.R;

public class PromotionItemFooterHolder extends RecyclerView.ViewHolder {
    public TextView loadingView;

    public PromotionItemFooterHolder(View itemView) {
        super(itemView);
        loadingView = itemView.findViewById(R.id.promotion_loading_view);
    }
}
