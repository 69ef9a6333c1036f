/*
 * Holds one favorite-app row: its icon, its label text and a delete button image. All three are
 * looked up once from the item view and filled in by callers.
 */
package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abjlvcha.main.R;

public class FavoriteViewHolder extends RecyclerView.ViewHolder {
    public ImageView image, deleteButton;
    public TextView text;

    public FavoriteViewHolder(View itemView) {
        super(itemView);
        image = itemView.findViewById(R.id.favorite_app_list_img);
        text = itemView.findViewById(R.id.favorite_app_list_text);
        deleteButton = itemView.findViewById(R.id.favorite_app_list_delete);
    }
}
