/*
 * Binds suggestion strings to rows and colours every occurrence of the current keyword. A tap
 * submits a search through SearchView.submitSearch. setKeyword replaces the keyword, and rows pick
 * up the new one only when they are rebound. context is cast to Activity on click, so the adapter
 * must be built with an Activity.
 */
package com.drarobex.main.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.abjlvcha.main.R;
import com.drarobex.main.View.SearchView;
import com.drarobex.main.adapter.holder.SearchItemHolder;

import java.util.List;

/**
 * 搜索建议列表：关键字高亮；第一项（关键字 + “搜索”）提交关键字本身，其余提交该建议。
 */
public class SearchItemAdapter extends RecyclerView.Adapter<SearchItemHolder> {
    public Context context;
    public List<String> suggestions;
    public String keyword;

    public SearchItemAdapter(Context context, List<String> suggestions, String keyword) {
        this.context = context;
        this.suggestions = suggestions;
        this.keyword = keyword;
    }

    /**
     * Does not notify the adapter; call a notify method afterwards to recolour rows already on
     * screen.
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @NonNull
    @Override
    public SearchItemHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        return new SearchItemHolder(LayoutInflater.from(context).inflate(R.layout.search_item_layout, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SearchItemHolder holder, int position) {
        String text = String.valueOf(suggestions.get(position));
        SpannableString span = new SpannableString(text);
        // A null or empty keyword skips highlighting; with an empty keyword, indexOf would return
        // the same index forever and the loop would never advance.
        if (keyword != null && !keyword.isEmpty()) {
            int color = context.getResources().getColor(R.color.main_high);
            int index = text.indexOf(keyword);
            while (index >= 0) {
                span.setSpan(new ForegroundColorSpan(color), index, index + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The search resumes after each match, so matches never overlap. Example: keyword
                // aa colours 0–2 and 2–4 in aaaa, but only 0–2 in aaa.
                index = text.indexOf(keyword, index + keyword.length());
            }
        }
        holder.name.setText(span);
        holder.itemView.setOnClickListener(v -> {
            // The position is read at click time because the bound position can be stale after
            // inserts or removals; NO_POSITION means the row is on its way out.
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            // Row 0 submits the keyword as it stands at click time, not the text shown in that
            // row.
            String query = pos == 0 ? keyword : String.valueOf(suggestions.get(pos));
            SearchView.submitSearch((Activity) context, query);
        });
    }

    @Override
    public int getItemCount() {
        return suggestions.size();
    }
}
