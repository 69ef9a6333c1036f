/*
 * A paged withdrawal history. loadPage posts a signed request and hands the response to a
 * LoadCallback. WithdrawHistoryCallback, which holds a LoadCallback, fills withdrawList,
 * nextCursor, hasMore, loading and loadFailed, then calls updateList on the main thread.
 * updateList either shows the empty or error text or builds or updates the WithdrawListAdapter. A
 * scroll listener asks for the next page only when those shared flags allow it.
 */
package com.drarobex.main.activity;

import android.os.Bundle;
import android.util.ArrayMap;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.abjlvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.adapter.WithdrawListAdapter;

import java.util.ArrayList;
import java.util.Map;

import unnamed.ApiUrls;
import unnamed.RequestTask;
import unnamed.ProgressDialog;
import unnamed.StringDecoder;

public class DrarobexWithdrawHistoryActivity extends BaseActivity {

    public RecyclerView recyclerView;
    public TextView emptyText;
    public RequestTask request;
    /**
     * hasMore and nextCursor come from the last successful response; the cursor is sent with the
     * next page request.
     */
    public boolean hasMore = false;
    public long nextCursor = 0;
    /**
     * Set true for each request and cleared by the callback; while true, the scroll listener will
     * not start another load.
     */
    public boolean loading = false;
    public boolean loadFailed = false;
    /**
     * Raw list of WithdrawInfo; the callback appends to it and clears it first on a refresh.
     */
    public ArrayList withdrawList = new ArrayList();

    /**
     * When reset is true the current adapter is ignored, so a fresh WithdrawListAdapter is built
     * over the list.
     */
    public final void updateList(boolean reset) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (reset)
            adapter = null;

        // An empty list shows the text view instead; after a failure it becomes tap-to-retry with
        // a refresh.
        if (withdrawList == null || withdrawList.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            if (loadFailed) {
                emptyText.setText(R.string.load_error);
                emptyText.setOnClickListener(view -> loadPage(true, nextCursor));
            } else {
                emptyText.setText(R.string.withdraw_no_history);
            }
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            if (adapter == null) {
                // The adapter's callback loads the next page from nextCursor, read when it fires.
                WithdrawListAdapter newAdapter = new WithdrawListAdapter(this, withdrawList, hasMore, (view) -> {
                    loadPage(false,nextCursor);
                });
                recyclerView.setAdapter(newAdapter);
            } else {
                WithdrawListAdapter withdrawAdapter = (WithdrawListAdapter)adapter;
                // The count is taken before setItems, so the change notice goes to the last
                // position of the old count: with 20 rows, position 19.
                int itemCount = adapter.getItemCount();
                // After a failure the rows are kept and the adapter switches from loading to
                // error; on success it takes the list and the new hasMore.
                if (loadFailed) {
                    withdrawAdapter.showLoading(false);
                    withdrawAdapter.showLoadError(true);
                } else {
                    withdrawAdapter.setItems(withdrawList);
                    withdrawAdapter.showLoading(false);
                    withdrawAdapter.showLoadError(false);
                    withdrawAdapter.hasMore = hasMore;
                }

                withdrawAdapter.notifyItemChanged(itemCount - 1);
            }

            // Loads the next page when the list is scrolled near its end
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView rv, int dx, int dy) {
                    super.onScrolled(rv, dx, dy);
                    LinearLayoutManager manager = (LinearLayoutManager)rv.getLayoutManager();
                    int lastVisible = manager.findLastVisibleItemPosition();
                    int itemCount = manager.getItemCount();
                    // A load starts when the user scrolls down with more than one row shown, at
                    // most one position from the end, no load running, more pages left and no
                    // failure. With 20 rows, last visible 18 gives 2 and waits; 19 gives 1 and
                    // loads.
                    if (itemCount - lastVisible < 2 && !loading && hasMore && !loadFailed && dy > 0 && itemCount > 1) {
                        WithdrawListAdapter listAdapter = (WithdrawListAdapter)rv.getAdapter();
                        listAdapter.showLoading(true);
                        loadPage(false, nextCursor);
                    }

                }
            });
        }
    }

    public final void loadPage(boolean refresh, long cursor) {
        // loading is set before the request goes out so scroll events cannot start a second load;
        // loadFailed is cleared so the error state is left.
        loading = true;
        loadFailed = false;
        // Any earlier request is cancelled before the new one replaces it in the request field.
        if (request != null)
            request.cancel();
        Map params = new ArrayMap();
        ProgressDialog.showWithMessage(this, getText(R.string.string_loading), null);
        // Only paging sends the cursor; a refresh sends no cursor.
        if (!refresh) {
            params.put(StringDecoder.decode("",""), String.valueOf(cursor));
        }
        params.put(StringDecoder.decode("",""), StringDecoder.decode("",""));
        request = new RequestTask();
        request.withHttpEvent(new LoadCallback(this, refresh));
        // The parameters are signed by ApiUrls.signParams before posting.
        request.postWithParams(ApiUrls.withdrawHistoryUrl(), ApiUrls.signParams(params));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_history);
        emptyText = findViewById(R.id.withdraw_no_history_text);
        recyclerView = findViewById(R.id.withdraw_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The first load is a refresh, while nextCursor is still 0.
        loadPage(true, nextCursor);
    }
}
