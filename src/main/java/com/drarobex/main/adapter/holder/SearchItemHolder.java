/*
 * Holds one search result row, which has a single name label looked up at construction.
 */
package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abjlvcha.main.R;

public class SearchItemHolder extends RecyclerView.ViewHolder {
    public TextView name;

    public SearchItemHolder(View itemView) {
        super(itemView);
        name = itemView.findViewById(R.id.search_item_name);
    }
}
