/*
 * Holds the views of one ranked "hot" app row: the rank number, icon, name and hit count. All four
 * are looked up once in the constructor, and callers fill them in directly.
 */
package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abjlvcha.main.R;

public class CircleAppHotViewHolder extends RecyclerView.ViewHolder {
    public TextView itemNum, name, hit;
    public ImageView image;

    public CircleAppHotViewHolder(View itemView) {
        super(itemView);
        itemNum = itemView.findViewById(R.id.circle_hot_item_num);
        image = itemView.findViewById(R.id.circle_hot_img);
        name = itemView.findViewById(R.id.circle_hot_name);
        hit = itemView.findViewById(R.id.circle_hot_hit);
    }
}
