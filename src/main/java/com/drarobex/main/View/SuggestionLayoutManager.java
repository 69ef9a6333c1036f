/*
 * Vertical, non-reversed LinearLayoutManager for the suggestion list that also keeps a reference
 * to its SearchView.
 */
package com.drarobex.main.View;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * 搜索建议列表的纵向布局。
 */
public class SuggestionLayoutManager extends LinearLayoutManager {
    public final SearchView searchView;

    public SuggestionLayoutManager(SearchView searchView, Context context) {
        super(context, LinearLayoutManager.VERTICAL, false);
        this.searchView = searchView;
    }
}
