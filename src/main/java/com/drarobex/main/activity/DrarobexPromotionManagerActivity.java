/*
 * Shows promotion income for a date range: summary amounts, a withdraw button and a paged detail
 * list. requestData posts a signed request, and a callback writes the response into this
 * activity's public fields and then calls refreshViews on the main thread. ClickHandler and the
 * date picker listener change the range and call requestData. A fresh request replaces the summary
 * and restarts the list, while a non-fresh one appends the next page using serverTime as the range
 * end. The loading and loadFailed flags are set when a request starts and updated by the response,
 * and they control scroll paging and the retry prompt.
 */
package com.drarobex.main.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.abjlvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;
import com.drarobex.main.adapter.PromotionListAdapter;
import com.drarobex.main.dataPickup.widget.DateScrollerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import unnamed.ApiUrls;
import unnamed.AppBootstrap;
import unnamed.AppUtils;
import unnamed.RequestTask;
import unnamed.PickerCallback;
import unnamed.ProgressDialog;
import unnamed.StringDecoder;

public class DrarobexPromotionManagerActivity extends BaseActivity {
    /**
     * The request currently in flight, kept so that requestData can cancel it before starting
     * another.
     */
    public RequestTask request;

    public TextView dateRangeView;
    public TextView currentIncomeView;
    public TextView totalMoneyView;
    public TextView proxyMoneyView;
    public TextView registerNumView;
    public TextView headIncomeView;
    public TextView headDirectIncomeView;
    public TextView headProxyIncomeView;
    public TextView headRewardIncomeView;
    public TextView balanceHitView;
    public RecyclerView detailListView;
    public Button withdrawButton;
    public TextView noDetailView;

    /**
     * Money amounts are whole hundredths and are shown divided by 100.0. The default
     * withdrawThreshold of 20000 therefore shows as 200.00, which matches the 200 hint set in
     * onCreate. payMethods is a bit set read by ClickHandler.
     */
    public int currentIncome, registerNum, totalMoney, proxyMoney, withdrawThreshold = 20000, incomeMoney, proxyIncome, directIncome, rewardsIncome, payMethods;
    public double balance;
    public ArrayList detailList;
    /**
     * The range starts as the start of today up to the moment the activity is created.
     */
    public long startTime = AppUtils.getTodayStartMillis();
    /**
     * serverTime begins equal to endTime. It is the end sent with paging requests and is
     * overwritten by each response and by setDateRange.
     */
    public long endTime = System.currentTimeMillis(), serverTime = endTime;
    /**
     * While defaultRange is true, no start or end parameters are sent at all. It becomes false
     * once the user picks any range.
     */
    public boolean defaultRange = true, hasMore, loading = false, loadFailed = false;
    public SimpleDateFormat dateFormat = new SimpleDateFormat(StringDecoder.decode("", ""), Locale.ENGLISH);

    /**
     * setDateRange runs before requestData so that startTime and endTime already hold the picked
     * values when they are passed in.
     */
    public PickerCallback dateSelectListener = new PickerCallback() {

        @Override
        public void onTimeSelected(DateScrollerDialog dateScrollerDialog, long startDate, long endDate) {
            defaultRange = false;
            setDateRange(startDate, endDate);
            requestData(true, startTime, endTime);
        }
    };

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_promotion_manager);
        LoopTitleBar titleBar = findViewById(R.id.promotion_manager_tile);
        titleBar.setRightButtonSimple(0, R.string.withdraw_history, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(DrarobexPromotionManagerActivity.this, DrarobexWithdrawHistoryActivity.class));
            }
        });
        withdrawButton = findViewById(R.id.promotion_withdraw_button);
        dateRangeView = findViewById(R.id.promotion_data_content);
        currentIncomeView = findViewById(R.id.current_income);
        balanceHitView = findViewById(R.id.promotion_balance_hit);
        totalMoneyView = findViewById(R.id.promotion_total_money);
        proxyMoneyView = findViewById(R.id.promotion_proxy_money);
        registerNumView = findViewById(R.id.promotion_register_num);
        headIncomeView = findViewById(R.id.promotion_head_income);
        headDirectIncomeView = findViewById(R.id.promotion_head_direct_income);
        headProxyIncomeView = findViewById(R.id.promotion_head_proxy_income);
        headRewardIncomeView = findViewById(R.id.promotion_head_reward_income);
        // A hint built from the default threshold, shown until a fresh response supplies the real
        // withdrawThreshold.
        balanceHitView.setText(String.format(getString(R.string.get_income_hit), 200d));

        // One handler serves all four controls and tells them apart by id.
        ClickHandler clickHandler = new ClickHandler(this);
        findViewById(R.id.quick_week_group).setOnClickListener(clickHandler);
        findViewById(R.id.quick_month_group).setOnClickListener(clickHandler);
        findViewById(R.id.promotion_data_select_group).setOnClickListener(clickHandler);
        withdrawButton.setOnClickListener(clickHandler);

        noDetailView = findViewById(R.id.promotion_no_detail_view);
        // The "all" label goes with defaultRange being true, since no range is sent yet.
        dateRangeView.setText(R.string.app_all);
        detailListView = findViewById(R.id.promotion_detail_list);
        detailListView.setLayoutManager(new LinearLayoutManager(this));
        // Shows the zero values the fields hold before the first response arrives.
        currentIncomeView.setText(String.format(StringDecoder.decode("", "")
                , currentIncome / 100.0));
        totalMoneyView.setText(String.format(StringDecoder.decode("", "")
                , totalMoney / 100.0));
        proxyMoneyView.setText(String.format(StringDecoder.decode("", "")
                , proxyMoney / 100.0));
        registerNumView.setText(String.valueOf(registerNum));
        headIncomeView.setText(String.format(getString(R.string.income_money), incomeMoney / 100.0));
        headDirectIncomeView.setText(String.format(getString(R.string.derect_income_detail), directIncome / 100.0));
        headProxyIncomeView.setText(String.format(getString(R.string.proxy_income_detail), proxyIncome / 100.0));
        headRewardIncomeView.setText(String.format(getString(R.string.rewards_income_detail), rewardsIncome / 100.0));

        // The first load is fresh, so the progress dialog appears and the list is built from
        // scratch.
        requestData(true, startTime, serverTime);
    }

    public String formatDate(long time) {
        Date date = new Date(time);
        return dateFormat.format(date);
    }

    /**
     * When fresh is true, rewrites every summary view and the withdraw button state, then updates
     * the list. When it is false, only the list changes.
     */
    public final void refreshViews(boolean fresh) {
        if (fresh) {
            currentIncomeView.setText(String.format(StringDecoder.decode("", "")
                    , currentIncome / 100.0));
            totalMoneyView.setText(String.format(StringDecoder.decode("", "")
                    , totalMoney / 100.0));
            proxyMoneyView.setText(String.format(StringDecoder.decode("", "")
                    , proxyMoney / 100.0));
            registerNumView.setText(String.valueOf(registerNum));
            balanceHitView.setText(String.format(getString(R.string.get_income_hit), withdrawThreshold / 100.0));
            headIncomeView.setText(String.format(getString(R.string.income_money), incomeMoney / 100.0));
            headDirectIncomeView.setText(String.format(getString(R.string.derect_income_detail), directIncome / 100.0));
            headProxyIncomeView.setText(String.format(getString(R.string.proxy_income_detail), proxyIncome / 100.0));
            headRewardIncomeView.setText(String.format(getString(R.string.rewards_income_detail), rewardsIncome / 100.0));
            // The button is enabled only when income reaches the threshold. For example, 15000
            // against 20000 leaves it disabled with the hint color, while 20000 enables it in
            // white.
            withdrawButton.setEnabled((currentIncome >= withdrawThreshold));
            if (currentIncome >= withdrawThreshold) {
                withdrawButton.setTextColor(AppBootstrap.getColor(R.color.white_color));
            } else {
                withdrawButton.setTextColor(AppBootstrap.getColor(R.color.prom_hit));
            }
        }
        // On a fresh refresh the adapter is set to null on purpose, so a new adapter is built and
        // replaces the old one. A paging refresh reuses the existing adapter instead.
        PromotionListAdapter adapter = fresh ? null : (PromotionListAdapter) detailListView.getAdapter();

        // With no rows, a placeholder is shown instead of the list. After a failure, tapping it
        // retries with a fresh request.
        if (null == detailList || detailList.size() == 0) {
            noDetailView.setVisibility(View.VISIBLE);
            if (loadFailed) {
                noDetailView.setText(R.string.load_error);
                noDetailView.setOnClickListener(view -> requestData(true, startTime, serverTime));
            } else noDetailView.setText(R.string.promotion_no_detail);
            detailListView.setVisibility(View.GONE);

        } else {
            noDetailView.setVisibility(View.GONE);
            detailListView.setVisibility(View.VISIBLE);

            if (adapter == null) {
                adapter = new PromotionListAdapter(this, detailList, hasMore,
                        view -> requestData(false, startTime, serverTime));
                detailListView.setAdapter(adapter);
            } else {
                // The position is read before the items are replaced, so only the row that was
                // last before the update is notified.
                int lastPos = adapter.getItemCount() - 1;
                if (loadFailed) {
                    adapter.setLoading(false);
                    adapter.setLoadError(true);
                } else {
                    adapter.setItems(detailList);
                    adapter.setLoading(false);
                    adapter.setLoadError(false);
                    adapter.hasMore = hasMore;
                }
                adapter.notifyItemChanged(lastPos);
            }
            // Each time the list is shown, it checks on scroll whether the last item is visible.
            // For 10 items, a last visible position of 9 gives 10 − 9 = 1 and triggers a load,
            // while position 8 gives 2 and does not.
            detailListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                    int totalItemCount = layoutManager.getItemCount();
                    if (totalItemCount - lastVisibleItemPosition < 2) {
                        // Loads only when scrolling down with more than one item, more pages
                        // available, no request running and no failure pending.
                        if (!loading && hasMore && !loadFailed && dy > 0 && totalItemCount > 1) {
                            PromotionListAdapter adapter = (PromotionListAdapter) recyclerView.getAdapter();
                            adapter.setLoading(true);
                            requestData(false, startTime, serverTime);
                        }
                    }
                }
            });
        }
    }

    /**
     * Marks a request as running and clears any earlier failure, then cancels the previous
     * request. Fresh requests add an extra parameter and show a progress dialog. The start and end
     * values are sent only when defaultRange is false, so with the default range both arguments
     * are ignored.
     */
    public final void requestData(boolean fresh, long start, long end) {
        loading = true;
        loadFailed = false;
        if (null != request) request.cancel();
        Map<String, String> params = new ArrayMap<>();
        if (fresh) {
            params.put(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
            ProgressDialog.showWithMessage(this, getText(R.string.string_loading), null);
        }
        if (!defaultRange) {
            params.put(StringDecoder.decode("", ""), String.valueOf(start));
            params.put(StringDecoder.decode("", ""), String.valueOf(end));
        }
        params.put(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
        request = new RequestTask();
        // The fresh flag travels with the callback, so the response handler knows whether to
        // replace or append.
        request.withHttpEvent(new RequestCallback(this, fresh));
        request.postWithParams(ApiUrls.buildPromotionIncomeUrl(),
                ApiUrls.signParams(params));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return with request code 1 triggers a fresh reload of the stored
        // range. That is the code ClickHandler uses when it launches the income screen.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // returned from DrarobexGetIncomeActivity
                case 1:
                    requestData(true, startTime, endTime);
                    break;
            }
        }
    }

    public final void setDateRange(long start, long end) {
        startTime = start;
        endTime = end;
        // serverTime is reset as well, so paging requests after a range change use the new end
        // until a response replaces it.
        serverTime = end;
        dateRangeView.setText(formatDate(startTime) + " " + getString(R.string.to) + " " + formatDate(endTime));
    }
}
