/*
 * Shows saved favorite servers followed by one extra "add" cell, so the count is always the
 * favorites plus one. Outside edit mode, tapping an entry opens its URL. In edit mode each entry
 * shows a delete button, and tapping it removes that record from `SearchHistory` and rebinds
 * everything. The add cell opens the favorite dialog, whose callback reloads the records and
 * refreshes the list.
 */
package com.drarobex.main.adapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.abjlvcha.main.R;
import com.drarobex.main.adapter.holder.FavoriteViewHolder;

import java.util.List;

import unnamed.AppBootstrap;
import unnamed.AppUtils;
import unnamed.SearchHistory;
import unnamed.ServerEntry;

public class FavoriteRecyleAdapter extends RecyclerView.Adapter<FavoriteViewHolder> {
    /**
     * Raw list; elements are cast to ServerEntry when bound.
     */
    public List favorites;
    public Context context;
    /**
     * Toggled through `setEditMode`, which does not rebind; the caller must refresh for the delete
     * buttons to appear or hide.
     */
    public boolean editMode = false;

    public FavoriteRecyleAdapter(Context context, List favorites) {
        this.context = context;
        this.favorites = favorites;
    }

    @NonNull
    @Override
    public FavoriteViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        return new FavoriteViewHolder(LayoutInflater.from(context).inflate(R.layout.favorite_website_list_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FavoriteViewHolder viewHolder, int position) {
        // Example: with 2 favorites there are 3 rows, and position 2 is the add cell.
        if (position < favorites.size()) {
            ServerEntry server = (ServerEntry) favorites.get(position);
            viewHolder.text.setVisibility(View.VISIBLE);

            if (editMode){
                viewHolder.deleteButton.setVisibility(View.VISIBLE);
            } else {
                viewHolder.deleteButton.setVisibility(View.INVISIBLE);
            }
            viewHolder.text.setText(server.getName());
            // The entry's host is used as the image URL; a blank host shows the default icon with
            // no load.
            if (!AppUtils.isBlank(server.getHost())) {
                Glide.with(context).load(server.getHost())
                        .placeholder(R.drawable.circle_default).transform(new RoundedCorners(AppUtils.dpToPxForApp(10)))
                        .into(viewHolder.image);
            } else {
                viewHolder.image.setImageResource(R.drawable.circle_default);
            }
            // The click reads the server back from the tag, so it uses whatever this view was last
            // bound to.
            viewHolder.itemView.setTag(server);
            viewHolder.itemView.setOnClickListener(v -> {
                ServerEntry serverItem = (ServerEntry) v.getTag();
                if (!editMode) {
                    AppUtils.openLinkWithTitle((Activity) context, serverItem.getUrl(), null);
                } else {
                    // The record is removed at the position captured at bind time.
                    // `notifyDataSetChanged` rebinds every row, so later clicks capture fresh
                    // positions.
                    SearchHistory.getInstance().removeRecord(position);
                    notifyDataSetChanged();
                }
            });
        } else {
            viewHolder.text.setVisibility(View.INVISIBLE);
            viewHolder.deleteButton.setVisibility(View.INVISIBLE);
            viewHolder.image.setImageResource(R.drawable.favorite_add_icon);
            // The add cell hides its text, so the content description gives it an accessible
            // label.
            viewHolder.itemView.setContentDescription(AppBootstrap.getString(R.string.app_add));
            viewHolder.itemView.setOnClickListener(v -> {
                AppBootstrap.showFavoriteDialog(null, null, () -> {
                    // The list is reloaded from `SearchHistory` because the dialog may have added
                    // a record.
                    setFavorites(SearchHistory.getInstance().getRecords());
                    notifyDataSetChanged();
                });
            });
        }
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    @Override
    public int getItemCount() {
        return favorites.size() + 1;
    }

    public void setFavorites(List favorites){
        this.favorites = favorites;
    }
}
