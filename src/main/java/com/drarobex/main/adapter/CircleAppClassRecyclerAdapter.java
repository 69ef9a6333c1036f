/*
 * Shows a list of text labels with exactly one marked as selected. The selected row gets a white
 * background and bold text, and the others get normal text. Each holder is stored as its own
 * view's tag, so the click handler can read the holder's current `position` and `selected` flag. A
 * click on an unselected row restyles it at once and restyles the previously selected row, or asks
 * for a rebind if that row is off screen. It then moves `selectedPosition` and forwards the click
 * to `itemClickListener`.
 */
package com.drarobex.main.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.abjlvcha.main.R;
import com.drarobex.main.adapter.holder.AppClassHolder;

import java.util.ArrayList;

public class CircleAppClassRecyclerAdapter extends RecyclerView.Adapter<AppClassHolder> {
    public Context context;
    /**
     * Raw list; each element is cast to CharSequence when bound, so it must hold text.
     */
    public ArrayList items;

    /**
     * Used only to find the on-screen holder of the previously selected row when the selection
     * moves.
     */
    public RecyclerView recyclerView;
    //选中项位置
    public int selectedPosition;
    //点击监听
    public View.OnClickListener itemClickListener;

    public CircleAppClassRecyclerAdapter(Context context, ArrayList items, RecyclerView recyclerView, int selectedPosition,
                                         View.OnClickListener itemClickListener){
        this.context = context;
        this.items = items;
        this.selectedPosition = selectedPosition;
        this.recyclerView = recyclerView;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onBindViewHolder(@NonNull AppClassHolder holder, int position) {
        // When not selected, row 0 keeps the rounded green drawable and every other row has its
        // background cleared.
        if (selectedPosition != position) {
            if (position == 0){
                holder.itemView.setBackgroundResource(R.drawable.rounded_rectangle_20r_rt_green);
            } else {
                holder.itemView.setBackground(null);
            }
            holder.name.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            // The flag must be reset on every bind, because recycled holders carry the previous
            // row's value and the click handler trusts it.
            holder.selected = false;
        } else {
            holder.selected = true;
            holder.itemView.setBackgroundResource(R.color.white_color);
            holder.name.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }
        holder.name.setText((CharSequence)items.get(position));
        // Stored so the click handler can move `selectedPosition` to this row without asking the
        // RecyclerView.
        holder.position = position;
        holder.itemView.setTag(holder);
        holder.itemView.setOnClickListener(view -> {
            AppClassHolder clicked = (AppClassHolder) view.getTag();
            // Clicking the row that is already selected does nothing, and `itemClickListener` is
            // not called either.
            if (!clicked.selected) {
                clicked.selected = true;
                holder.itemView.setBackgroundResource(R.color.white_color);
                clicked.name.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                // This returns null when the old selected row is not laid out. In that case
                // `notifyItemChanged` lets the next bind restyle it from `selectedPosition`, which
                // by then points at the new row.
                AppClassHolder viewHolder = (AppClassHolder) recyclerView.findViewHolderForLayoutPosition(selectedPosition);
                if (null != viewHolder) {
                    if (selectedPosition == 0){
                        viewHolder.itemView.setBackgroundResource(R.drawable.rounded_rectangle_20r_rt_green);
                    } else {
                        viewHolder.itemView.setBackgroundResource(R.color.circle_app_class_background_color);
                    }
                    viewHolder.name.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    viewHolder.selected = false;
                } else {
                    notifyItemChanged(selectedPosition);
                }

                // This must come after the old row is restored, because the lookup above uses the
                // old value.
                selectedPosition = clicked.position;
                if (itemClickListener != null) {
                    itemClickListener.onClick(view);
                }
            }
        });
    }

    @NonNull
    @Override
    public AppClassHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        return new AppClassHolder(LayoutInflater.from(context).inflate(R.layout.circle_app_class_item, viewGroup, false));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
