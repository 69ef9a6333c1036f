/*
 * Builds the home tab's views once in onCreateView and refreshes them through three update
 * methods: account validity, VPN state, and network mode with region. VPN state changes arrive as
 * local broadcasts on LchaService.stateBroadcastAction, received only while the fragment is
 * resumed. Node changes come back through the activity calling updateNodeInfo, and favourite
 * changes arrive as message 1006 in handleMessage. The favourites grid has an edit mode that a
 * button toggles and that the back key leaves through consumeBackPressed. The update methods
 * return early when their views are null, so calling them before onCreateView is harmless.
 */
package com.drarobex.main.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.abjlvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.LchaService;
import com.drarobex.main.View.SearchView;
import com.drarobex.main.activity.DrarobexChangeModelActivity;
import com.drarobex.main.adapter.FavoriteRecyleAdapter;

import unnamed.AppBootstrap;
import unnamed.AppUtils;
import unnamed.NodeManager;
import unnamed.SearchHistory;
import unnamed.UserManager;

/**
 * 首页标签：搜索框、连接按钮与 VPN 状态、模式与地区（点开切换模式）、会员信息、收藏网站格子。
 */
public class MainFragment extends BaseFragment {
    public ViewGroup rootView;
    public SearchView searchView;
    public TextView connectButton;
    public TextView stateText;
    public TextView nodeText;
    public TextView accountText;
    public TextView favoriteEditButton;
    public RecyclerView favoriteList;
    public FavoriteRecyleAdapter favoriteAdapter;
    public BroadcastReceiver stateReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout params on the XML root are not applied.
        rootView = (ViewGroup) inflater.inflate(R.layout.main_fragment_layout, null);
        searchView = rootView.findViewById(R.id.circle_fragment_search_group);
        searchView.setInMainFragment(true);
        connectButton = rootView.findViewById(R.id.main_fragment_connect_button);
        stateText = rootView.findViewById(R.id.main_fragment_state);
        nodeText = rootView.findViewById(R.id.main_fragment_node);
        accountText = rootView.findViewById(R.id.main_fragment_account);
        favoriteEditButton = rootView.findViewById(R.id.main_fragment_favorite_edit);
        favoriteList = rootView.findViewById(R.id.main_fragment_favorite_list);

        // 连接 / 断开
        connectButton.setOnClickListener(v -> {
            if (AppUtils.isFastDoubleClick()) {
                return;
            }
            // Only the host activity is passed on; the button text changes later, when
            // updateViewState runs on a state broadcast or on resume.
            AppBootstrap.checkAccountAndConnect(getActivity());
        });
        // 切换模式与地区，结果（resultCode 1）由 MainActivity 交回 updateNodeInfo
        nodeText.setOnClickListener(v -> getActivity().startActivityForResult(
                new Intent(getActivity(), DrarobexChangeModelActivity.class), 101));

        favoriteList.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        // SearchHistory's records fill the grid. handleMessage swaps in a fresh read of them on
        // message 1006.
        favoriteAdapter = new FavoriteRecyleAdapter(getActivity(), SearchHistory.getInstance().getRecords());
        favoriteList.setAdapter(favoriteAdapter);
        favoriteEditButton.setOnClickListener(v -> setFavoriteEditMode(!favoriteAdapter.isEditMode()));

        // 返回键先收起搜索建议
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setBackInterceptor(() -> searchView.dismissSuggestions());
        }

        // Initial fill; onResume refreshes the VPN state again, which also covers changes made
        // while the tab was paused.
        updateAccountInfo();
        updateNodeInfo();
        updateViewState();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check stops a second receiver from being registered. onPause resets the field
        // so that the next resume registers again.
        if (stateReceiver == null) {
            stateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    updateViewState();
                }
            };
            // LocalBroadcastManager delivers on the main thread, so updateViewState can touch
            // views directly.
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(stateReceiver, new IntentFilter(LchaService.stateBroadcastAction));
        }
        // Refreshed here as well because broadcasts sent while paused were never received.
        updateViewState();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (stateReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
    }

    /** 会员信息：游客 / 剩余时间 / 未开通 */
    public void updateAccountInfo() {
        // Returns early when called before onCreateView has found the views.
        if (accountText == null) {
            return;
        }
        UserManager user = UserManager.getInstance();
        if (!user.isLoggedIn()) {
            accountText.setText(R.string.my_fragment_visitor);
        } else if (user.isValidityActive()) {
            // A negative remaining time is clamped to 0, so the text never shows a negative count.
            long remaining = Math.max(0, user.getRemainingValidity());
            // Milliseconds are split into whole days and leftover hours, and minutes are dropped.
            // Example: 90,000,000 ms gives 1 day (86,400,000), and the 3,600,000 left give 1 hour.
            long days = remaining / (1000L * 60 * 60 * 24);
            long hours = remaining % (1000L * 60 * 60 * 24) / (1000L * 60 * 60);
            accountText.setText(getString(R.string.main_fragment_vip_time) + days + getString(R.string.time_day)
                    + hours + getString(R.string.hour));
        } else {
            accountText.setText(R.string.my_fragment_not_vip);
        }
    }

    /** 连接按钮与状态文字 */
    public void updateViewState() {
        if (connectButton == null) {
            return;
        }
        // One flag from AppBootstrap.isConnecting drives the label, background, status text and
        // colour together.
        boolean connected = AppBootstrap.isConnecting();
        connectButton.setText(connected ? R.string.main_fragment_disconnect : R.string.main_fragment_connect);
        connectButton.setBackgroundResource(connected ? R.drawable.pop_up_connect_background : R.drawable.pop_up_not_connect_background);
        stateText.setText(connected ? R.string.main_fragment_connected : R.string.main_fragment_not_connected);
        stateText.setTextColor(AppBootstrap.getColor(connected ? R.color.main_high : R.color.drarobex_grep));
    }

    /** 模式（自动 / 手动选择地区）与当前地区 */
    public void updateNodeInfo() {
        if (nodeText == null) {
            return;
        }
        NodeManager nodes = NodeManager.getInstance();
        int modeStringId = R.string.change_model_activity_speed_model;
        // Modes 2 and 3 have their own labels; any other value keeps the speed-mode label set just
        // above.
        switch (nodes.getNetworkMode()) {
            case 2:
                modeStringId = R.string.change_model_activity_safe_model;
                break;
            case 3:
                modeStringId = R.string.change_model_activity_app_model;
                break;
        }
        // Example: mode 3 with selected region 0 fills main_fragment_mode with the app-mode and
        // auto labels, then appends a space and the region name.
        nodeText.setText(String.format(getString(R.string.main_fragment_mode), getString(modeStringId),
                getString(nodes.getSelectedRegion() == 0 ? R.string.region_select_auto : R.string.region_select_not_auto))
                + " " + nodes.getRegionName());
    }

    /**
     * The whole grid is notified so every cell redraws in the new mode, and the button text
     * follows the same flag.
     */
    public final void setFavoriteEditMode(boolean editMode) {
        favoriteAdapter.setEditMode(editMode);
        favoriteAdapter.notifyDataSetChanged();
        favoriteEditButton.setText(editMode ? R.string.main_fragment_favorite_done : R.string.main_fragment_favorite_edit);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // 1006：收藏网站有变化
        if (msg.what == 1006 && favoriteAdapter != null) {
            favoriteAdapter.setFavorites(SearchHistory.getInstance().getRecords());
            favoriteAdapter.notifyDataSetChanged();
            return true;
        }
        return super.handleMessage(msg);
    }

    /** 返回键：收藏格子在编辑中时先退出编辑 */
    @Override
    public boolean consumeBackPressed() {
        // Returning true tells the caller the back press was used; otherwise BaseFragment decides.
        if (favoriteAdapter != null && favoriteAdapter.isEditMode()) {
            setFavoriteEditMode(false);
            return true;
        }
        return super.consumeBackPressed();
    }
}
