/*
 * Robolectric helpers for list tests. bind creates and binds one row for a position, laidOut
 * forces an exact 480 by 1600 measure and layout so that rows get created, and text reads a
 * TextView's string from a row.
 */
package com.drarobex.main;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

/** Lists as a RecyclerView shows them: a bound row, a laid-out list, a row's text. */
public final class Rows {
    private Rows() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static View bind(RecyclerView.Adapter adapter, int position) {
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()),
                adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    public static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    public static String text(View view, int id) {
        // The view itself is checked before its children; if neither has the id, getText throws
        // NullPointerException.
        TextView found = view.getId() == id ? (TextView) view : view.findViewById(id);
        return found.getText().toString();
    }
}
