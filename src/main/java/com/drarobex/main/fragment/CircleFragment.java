/*
 * Builds a screen with a banner carousel and two five-column grids of items. The data comes from
 * JSON cached in SpHelper and is refreshed from the server. onCreateView parses the cached JSON
 * with parseItems into three item lists and draws them with bindViews. When the user is logged in,
 * loadFromServer posts a signed request, and AppUtils.handleResponse passes the response to a
 * DataCallback, which caches the new data, calls parseItems again and rebinds the views on the
 * main thread. The static dataRequested flag, shared with DataCallback, stops a second request
 * from starting while it is set.
 */
package com.drarobex.main.fragment;

import com.bumptech.glide.Glide;
import android.content.Intent;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.abjlvcha.main.R;
import com.drarobex.main.View.TopView;
import com.drarobex.main.activity.DrarobexCircleAPPActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AbstractHttpRequest;
import unnamed.ApiUrls;
import unnamed.AppBootstrap;
import unnamed.AppUtils;
import unnamed.CircleItem;
import unnamed.HttpEventListener;
import unnamed.RequestTask;
import unnamed.UserManager;
import unnamed.SpHelper;
import unnamed.StringDecoder;

public class CircleFragment extends BaseFragment {

    public TopView topView;
    /**
     * Lists of CircleItem. Each is replaced only when the parsed JSON holds a non-empty array for
     * it; otherwise the previous list stays.
     */
    public ArrayList hotItems;
    public ArrayList classItems;
    public ArrayList bannerItems;

    /**
     * Static, so every instance shares it for the whole process. It is set before each request and
     * cleared only on event code 0 or on a failure reported to DataCallback; after that, the next
     * onCreateView or onResume may try again.
     */
    public static boolean dataRequested = false;
    /**
     * Fallback JSON parsed when nothing is cached.
     */
    public static final String defaultJson = StringDecoder.decode("", "");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.circle_fragment_layout, null);
        // Cached data is drawn at once; a later server response replaces it through DataCallback.
        String json = SpHelper.getInstance().getString(StringDecoder.decode("", ""), CircleFragment.defaultJson);
        try {
            parseItems(new JSONObject(json));
        } catch (JSONException e) {
            // A parse failure is only printed, and the lists keep what they held before.
            e.printStackTrace();
        }
        bindViews(view);
        // The flag is set before the call, so a view recreated while a request is pending does not
        // send another.
        if (UserManager.getInstance().isLoggedIn() && !dataRequested) {
            dataRequested = true;
            loadFromServer();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers a user who logs in after the view was made, and retries once a failure has
        // cleared the flag.
        if (UserManager.getInstance().isLoggedIn() && !dataRequested) {
            dataRequested = true;
            loadFromServer();
        }
    }

    public final void bindViews(ViewGroup view) {
        // DataCallback passes getView(), which is null while no view exists, so a late response
        // then only updates the lists.
        if (view == null) {
            return;
        }
        topView = view.findViewById(R.id.circle_view_pager);
        topView.setData(bannerItems);
        // A banner tap is dropped when AppUtils reports a fast repeat click or AppBootstrap does
        // not allow a start; otherwise the banner item at the tapped position opens its link.
        topView.setTopViewClickListener(position -> {
            if (AppUtils.isFastClick()) {
                return;
            }
            if (!AppBootstrap.isStartAllowed(getActivity())) {
                return;
            }
            CircleItem item = (CircleItem) bannerItems.get(position);
            AppUtils.openBanner(getActivity(), item.getLinkUrl());
        });
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isFastClick()) {
                    return;
                }
                if (!AppBootstrap.isStartAllowed(getActivity())) {
                    return;
                }
                // The item comes from the tag that fillGrid set on each cell.
                CircleItem item = (CircleItem) v.getTag();
                AppUtils.openItem(getActivity(), item.getLinkUrl(), item.getLinkType());
            }
        };
        ViewGroup classGroup = view.findViewById(R.id.circle_class_group);
        // Clearing first makes a rebind after fresh server data replace the rows instead of adding
        // to them.
        classGroup.removeAllViews();
        fillGrid(classGroup, 5, classItems, onClickListener);
        view.findViewById(R.id.circle_app_class_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppBootstrap.isStartAllowed(getActivity())) {
                    return;
                }
                if (AppUtils.isFastClick()) {
                    return;
                }
                // Both more buttons open the same activity and are told apart by the int extra: 1
                // from this class button, 0 from the hot button below.
                Intent intent = new Intent(getActivity(), DrarobexCircleAPPActivity.class).putExtra(StringDecoder.decode("", ""), 1);
                startActivity(intent);
            }
        });
        view.findViewById(R.id.circle_app_hot_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppBootstrap.isStartAllowed(getActivity())) {
                    return;
                }
                if (AppUtils.isFastClick()) {
                    return;
                }
                Intent intent = new Intent(getActivity(), DrarobexCircleAPPActivity.class).putExtra(StringDecoder.decode("", ""), 0);
                startActivity(intent);
            }
        });
        ViewGroup hotGroup = view.findViewById(R.id.circle_hot_group);
        hotGroup.removeAllViews();
        fillGrid(hotGroup, 5, hotItems, onClickListener);
    }

    /**
     * Places items in rows of the given number of columns, and adds a row to parent when it fills
     * or at the last item. Each cell has width 0 and weight 1, so cells share a row evenly. For
     * example, 7 items with 5 columns give one row of 5 cells and one row of 2 cells, each of
     * which takes half the width.
     */
    public final void fillGrid(ViewGroup parent, int columns, ArrayList items, View.OnClickListener onClickListener) {
        int column = 0;
        LinearLayout row = null;
        for (int i = 0; i < items.size(); i++) {
            // A column count of 0 means the previous row was already added, so a new row starts.
            if (column == 0) {
                row = createRow();
            }
            column++;
            CircleItem item = (CircleItem) items.get(i);
            ViewGroup view = (ViewGroup) LayoutInflater.from(getContext())
                    .inflate(R.layout.circle_fragment_grid_view_item, null, false);
            view.setTag(item);

            ImageView image = view.findViewById(R.id.circle_fragment_grid_item_img);
            TextView name = view.findViewById(R.id.circle_fragment_grid_item_name);
            name.setText(item.getTitle());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            row.addView(view, layoutParams);
            if (column == columns || i == items.size() - 1) {
                // Resetting column makes the next item start a new row.
                column = 0;
                parent.addView(row);
            }

            // Loading through the application context ties the request to the application rather
            // than to this fragment. The placeholder shows until the image arrives.
            Glide.with(AppBootstrap.getApplication()).load(item.getImageUrl())
                    .placeholder(R.drawable.circle_default)
                    .into(image);
            view.setOnClickListener(onClickListener);
        }
    }

    private LinearLayout createRow() {
        LinearLayout row = new LinearLayout(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(layoutParams);
        row.setOrientation(LinearLayout.HORIZONTAL);
        return row;
    }


    private void loadFromServer() {
        // Reads the stored version string that is sent as a request header. Values that parse
        // below 8 are raised to 8 and saved, so a stored 5 goes out as 8. A value that does not
        // parse throws, is printed, and is sent unchanged.
        String apiV = SpHelper.getInstance().getString(StringDecoder.decode("", ""),
                StringDecoder.decode("", ""));
        try {
            if (Integer.parseInt(apiV) < 8) {
                apiV = String.valueOf(8);
                SpHelper.getInstance().saveString(StringDecoder.decode("", ""), apiV);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        RequestTask httpTask = new RequestTask();
        httpTask.withHttpEvent(new HttpEventListener() {
            @Override
            public void onEvent(AbstractHttpRequest conn, int eventCode, Object response) {
                // Code 5 carries the response body as a String. Code 0 clears the flag so a later
                // call can retry. Other codes are ignored and leave the flag set.
                switch (eventCode) {
                    case 5: {
                        String responseData = (String) response;
                        DataCallback callback = new DataCallback(CircleFragment.this);
                        AppUtils.handleResponse(responseData, callback);
                    }
                    break;
                    case 0:
                        dataRequested = false;
                        break;
                }
            }
        });
        httpTask.addHeader(StringDecoder.decode("", ""), apiV);
        String requestURL = ApiUrls.getCircleUrl();
        ArrayMap<String, Object> params = new ArrayMap<>();
        // The request body starts empty and holds only what signParams returns.
        params = ApiUrls.signParams(params);
        httpTask.postWithParams(requestURL, params);
    }

    /**
     * Reads three arrays and maps each element's string fields to a CircleItem: four fields for
     * hot items, three for class items and two for banners. Missing fields become empty strings
     * through optString.
     */
    public final void parseItems(JSONObject response) {
        JSONArray hotListJA = response.optJSONArray(StringDecoder.decode("", ""));
        // An absent or empty array leaves the current list as it was.
        if (hotListJA != null && hotListJA.length() > 0) {
            ArrayList hotList = new ArrayList();
            for (int i = 0; i < hotListJA.length(); i++) {
                JSONObject obj = hotListJA.optJSONObject(i);
                hotList.add(new CircleItem(obj.optString(StringDecoder.decode("", "")), obj.optString(StringDecoder.decode("", "")),
                        obj.optString(StringDecoder.decode("", "")), obj.optString(StringDecoder.decode("", ""))));
                hotItems = hotList;
            }
        }

        JSONArray classListJA = response.optJSONArray(StringDecoder.decode("", ""));
        if (classListJA != null && classListJA.length() > 0) {
            ArrayList classList = new ArrayList();
            for (int i = 0; i < classListJA.length(); i++) {
                JSONObject obj = classListJA.optJSONObject(i);
                classList.add(new CircleItem(obj.optString(StringDecoder.decode("", "")),
                        obj.optString(StringDecoder.decode("", "")), obj.optString(StringDecoder.decode("", ""))));
            }
            classItems = classList;
        }

        JSONArray sliderJA = response.optJSONArray(StringDecoder.decode("", ""));
        if (sliderJA != null && sliderJA.length() > 0) {
            ArrayList slider = new ArrayList();
            for (int i = 0; i < sliderJA.length(); i++) {
                JSONObject obj = sliderJA.optJSONObject(i);
                slider.add(new CircleItem(obj.optString(StringDecoder.decode("", "")),
                        obj.optString(StringDecoder.decode("", ""))));
            }
            bannerItems = slider;
        }
    }

}
