/*
 * App catalogue screen with two layouts chosen by an int extra: a hot list (0) or a class list
 * next to an app list (1). In onCreate it first shows the JSON cached under
 * CircleAPPFragment.cacheKey, then posts a signed request to the circle URL. On success it
 * overwrites the cache and calls showData again. The empty label stays until showData finds data.
 * Download progress messages (1002) redraw the visible app rows whose URL matches the task id.
 */
package com.drarobex.main.activity;

import android.os.Bundle;
import android.os.Message;
import android.util.ArrayMap;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.abjlvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;
import com.drarobex.main.adapter.CircleAppClassRecyclerAdapter;
import com.drarobex.main.adapter.CircleAppHotListRecyclerAdapter;
import com.drarobex.main.adapter.CircleAppListRecyclerAdapter;
import com.drarobex.main.adapter.holder.AppClassHolder;
import com.drarobex.main.adapter.holder.CircleAppViewHolder;
import com.drarobex.main.fragment.CircleAPPFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiUrls;
import unnamed.AppBootstrap;
import unnamed.AppInfo;
import unnamed.AppUtils;
import unnamed.DownloadTask;
import unnamed.RequestTask;
import unnamed.ResultCallback;
import unnamed.SpHelper;
import unnamed.StringDecoder;

/**
 * 应用目录：int 附加值 0 = 热门榜，1 = 分类（分类 id 来自链接时选中该分类）。
 * 先显示 CircleAPPFragment.cacheKey 下缓存的数据，再向服务器请求并缓存；下载进度（消息 1002）刷新对应的行。
 */
public class DrarobexCircleAPPActivity extends BaseActivity {
    //页面类型（int）：0 热门，1 分类
    public static final String EXTRA_TYPE = StringDecoder.decode("", "");
    //要选中的分类 id（int），来自链接
    public static final String EXTRA_HOST_ID = StringDecoder.decode("", "");

    /**
     * Layout type from the extra. Any value other than 1 is treated as the hot list.
     */
    public int type;
    /**
     * Class id to preselect. It defaults to -1 when the extra is missing.
     */
    public int hostId;
    /**
     * Set only after showData has displayed at least one list. It decides whether errors are also
     * written into the empty label.
     */
    public boolean dataShown = false;
    public RecyclerView classListView, appListView, hotListView;
    public TextView emptyText;
    public CircleAppListRecyclerAdapter appListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_app);
        type = getIntent().getIntExtra(EXTRA_TYPE, 0);
        hostId = getIntent().getIntExtra(EXTRA_HOST_ID, -1);
        ((LoopTitleBar) findViewById(R.id.circle_app_title)).setTitle(type == 1
                ? R.string.circle_app_activity_class_title : R.string.circle_app_activity_hot_title);
        classListView = findViewById(R.id.circle_app_class_list);
        appListView = findViewById(R.id.circle_app_list);
        hotListView = findViewById(R.id.circle_app_hot_list);
        emptyText = findViewById(R.id.circle_app_empty);
        classListView.setBackgroundResource(R.color.circle_app_class_background_color);
        classListView.setLayoutManager(new LinearLayoutManager(this));
        appListView.setLayoutManager(new LinearLayoutManager(this));
        hotListView.setLayoutManager(new LinearLayoutManager(this));

        // The cache is read and shown on the main thread before the network call. A blank or
        // malformed cache leaves the screen empty; a malformed one only has its error printed.
        String cache = SpHelper.getInstance().getString(CircleAPPFragment.cacheKey, null);
        if (!AppUtils.isBlank(cache)) {
            try {
                showData(new JSONObject(cache));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!dataShown) {
            emptyText.setVisibility(View.VISIBLE);
        }
        // Always called, even after a cache hit, so fresh server data replaces what the cache
        // showed.
        loadFromServer();
    }

    public final void loadFromServer() {
        // The callback may run off the main thread. Every UI step below therefore goes through
        // runOnMainThread, either directly or through showError.
        new RequestTask((request, event, data) -> {
            switch (event) {
                // Event 0 is a network failure and event 5 carries the response text. All other
                // events are ignored.
                case 0:
                    showError(getString(R.string.web_fragment_network_error));
                    break;
                case 5:
                    AppUtils.parseResult((String) data, new ResultCallback() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            // The raw result is cached before it is shown, so the next visit
                            // starts from this response.
                            SpHelper.getInstance().saveString(CircleAPPFragment.cacheKey, result.toString());
                            AppBootstrap.runOnMainThread(() -> showData(result));
                        }

                        @Override
                        public void onFailure(int code, String message) {
                            // Server-side failures take the same path as network errors, using the
                            // server's message.
                            showError(message);
                        }
                    });
                    break;
                default:
                    break;
            }
        }).post(ApiUrls.getCircleUrl(), ApiUrls.signParams(new ArrayMap<>()));
    }

    //请求失败：提示错误；还没有任何数据时也写在空页上
    public final void showError(String message) {
        // Posts to the main thread and returns early if the activity is finishing, so no toast is
        // shown for a closing screen.
        AppBootstrap.runOnMainThread(() -> {
            if (isFinishing()) {
                return;
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            // Once data has been shown, errors appear only as a toast and the list is kept.
            if (!dataShown) {
                emptyText.setText(message);
            }
        });
    }

    public final void showData(JSONObject data) {
        // Guards against the server callback arriving after the screen has started to close.
        if (isFinishing()) {
            return;
        }
        if (type == 1) {
            ArrayList<String> classNames = new ArrayList<>();
            ArrayList<ArrayList<AppInfo>> groups = new ArrayList<>();
            // Index of the class to select. It stays 0 unless some class's id equals hostId; if
            // several match, the last one wins.
            int selected = 0;
            JSONArray classArray = data.optJSONArray(StringDecoder.decode("", ""));
            if (classArray != null) {
                for (int i = 0; i < classArray.length(); i++) {
                    JSONObject classObj = classArray.optJSONObject(i);
                    // Null entries are skipped. The selected index counts only the classes that
                    // were added, which keeps it aligned with classNames and groups.
                    if (classObj == null) {
                        continue;
                    }
                    if (classObj.optInt(StringDecoder.decode("", ""), -1) == hostId) {
                        selected = classNames.size();
                    }
                    classNames.add(classObj.optString(StringDecoder.decode("", "")));
                    // A class with no app array still gets an empty group, so classes and groups
                    // keep the same count.
                    groups.add(parseApps(classObj.optJSONArray(StringDecoder.decode("", ""))));
                }
            }
            // An empty result returns before dataShown is set, so the empty label and any older
            // lists stay as they were.
            if (groups.isEmpty()) {
                return;
            }
            appListAdapter = new CircleAppListRecyclerAdapter(this, groups, selected);
            // Clicking a class reads its position from the clicked view's AppClassHolder tag,
            // switches the app adapter to that group and redraws it.
            classListView.setAdapter(new CircleAppClassRecyclerAdapter(this, classNames, classListView, selected, view -> {
                AppClassHolder holder = (AppClassHolder) view.getTag();
                appListAdapter.setSelectedGroup(holder.position);
                appListAdapter.notifyDataSetChanged();
            }));
            appListView.setAdapter(appListAdapter);
            findViewById(R.id.circle_app_class_group).setVisibility(View.VISIBLE);
        } else {
            // Apps that are not objects are dropped. If nothing is left, the method returns early,
            // just as for the class layout.
            ArrayList<AppInfo> hotItems = parseApps(data.optJSONArray(StringDecoder.decode("", "")));
            if (hotItems.isEmpty()) {
                return;
            }
            hotListView.setAdapter(new CircleAppHotListRecyclerAdapter(this, hotItems));
            hotListView.setVisibility(View.VISIBLE);
        }
        // Reached only when a list has been filled, so the empty label is hidden only when there
        // is something to show.
        dataShown = true;
        emptyText.setVisibility(View.GONE);
    }

    /**
     * Builds an AppInfo from each JSON object in the array and skips non-object entries. A null
     * array gives an empty list, never null.
     */
    public static ArrayList<AppInfo> parseApps(JSONArray array) {
        ArrayList<AppInfo> apps = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                if (obj != null) {
                    apps.add(new AppInfo(obj));
                }
            }
        }
        return apps;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only messages with what 1002 that carry a DownloadTask are handled here. Others go to
        // the base class.
        if (msg.what == 1002 && msg.obj instanceof DownloadTask) {
            //下载任务的 id 是下载地址：刷新显示该地址的行
            DownloadTask task = (DownloadTask) msg.obj;
            // Walks only the rows that currently exist in appListView. In the hot layout this view
            // has no adapter, so the loop does nothing.
            for (int i = 0; i < appListView.getChildCount(); i++) {
                CircleAppViewHolder holder = (CircleAppViewHolder) appListView.getChildViewHolder(appListView.getChildAt(i));
                // A task with a null id matches no row.
                if (task.taskId != null && task.taskId.equals(holder.url)) {
                    holder.bindDownloadState(task);
                }
            }
            return true;
        }
        return super.handleMessage(msg);
    }
}
