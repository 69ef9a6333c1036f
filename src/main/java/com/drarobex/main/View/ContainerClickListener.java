/*
 * Click handler for the suggestion panel's blank area that hides the suggestions through the
 * SearchView it was constructed with.
 */
package com.drarobex.main.View;

import android.view.View;

/**
 * 点搜索建议面板的空白处：收起建议。
 */
public class ContainerClickListener implements View.OnClickListener {
    public final SearchView searchView;

    public ContainerClickListener(SearchView searchView) {
        this.searchView = searchView;
    }

    @Override
    public void onClick(View v) {
        searchView.hideSuggestionView();
    }
}
