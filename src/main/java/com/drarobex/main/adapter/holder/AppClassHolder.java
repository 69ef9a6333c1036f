/*
 * Holds the name label and background image of one app-category row, looked up once from the item
 * view. The public position and selected fields are never set here, so they stay at 0 and false
 * until a caller assigns them.
 */
package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abjlvcha.main.R;

public class AppClassHolder extends RecyclerView.ViewHolder {
    public TextView name;
    public ImageView background;
    public int position;
    public boolean selected;

    public AppClassHolder(View itemView) {
        super(itemView);
        name = itemView.findViewById(R.id.circle_app_class_name);
        background = itemView.findViewById(R.id.circle_app_class_background);
    }

}
