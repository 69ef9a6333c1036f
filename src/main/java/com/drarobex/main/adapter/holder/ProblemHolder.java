/*
 * Holds one problem-list row, made up of a title and an icon on the right. Both are looked up once
 * from the item view.
 */
package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abjlvcha.main.R;

public class ProblemHolder extends RecyclerView.ViewHolder {
    public TextView title;
    public ImageView rightIcon;

    public ProblemHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.problem_title);
        rightIcon = itemView.findViewById(R.id.problem_right);
    }
}
