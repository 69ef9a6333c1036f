/*
 * Receives the outcome of the request that CircleFragment.loadFromServer sends. A failure clears
 * the static dataRequested flag so the fragment may ask again. A success saves a version string
 * and the circle data object as JSON text in SpHelper, passes that object to parseItems, and then
 * rebinds the fragment's views on the main thread, where views may be touched.
 */
package com.drarobex.main.fragment;

import android.view.ViewGroup;

import org.json.JSONObject;

import unnamed.AppBootstrap;
import unnamed.ResultCallback;
import unnamed.SpHelper;
import unnamed.StringDecoder;

public class DataCallback implements ResultCallback {

    public final CircleFragment circleFragment;

    public DataCallback(CircleFragment circleFragment) {
        this.circleFragment = circleFragment;
    }

    @Override
    public void onFailure(int code, String msg) {
        CircleFragment.dataRequested = false;
    }

    @Override
    public void onSuccess(JSONObject response) {
        String v = response.optString(StringDecoder.decode("", ""));
        SpHelper.getInstance().saveString(StringDecoder.decode("", ""), v);
        JSONObject circleData = response.optJSONObject(StringDecoder.decode("", ""));
        SpHelper.getInstance().saveString(StringDecoder.decode("", ""), circleData.toString());
        circleFragment.parseItems(circleData);
        AppBootstrap.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                circleFragment.bindViews((ViewGroup) circleFragment.getView());
            }
        });
    }
}
