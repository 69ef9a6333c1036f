/*
 * Membership screen that shows the account, level, membership state and time left from
 * UserManager. Each onResume and each message 1000 refresh it. The buy button sets
 * AppBootstrap.pendingFlag and opens a web link. When the user comes back, onRestart asks
 * UserManager for a refresh if that flag is still set. The result code is 1 from creation.
 */
package com.drarobex.main.activity;

import android.os.Bundle;
import android.os.Message;
import android.widget.TextView;

import com.abjlvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;

import unnamed.ApiUrls;
import unnamed.AppBootstrap;
import unnamed.AppUtils;
import unnamed.StringDecoder;
import unnamed.UserManager;

/**
 * 充值：显示账号的会员状态（UserManager），购买在内置浏览器的网页中进行（同“我的”页代金券入口）。
 * 本页不收款，也不改会员状态；关闭时结果为 1（抽奖页据此刷新）。
 */
public class DrarobexChargeActivity extends BaseActivity {
    public TextView accountText, idText, vipStateText, vipTimeText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge);
        // The result is set before anything else, so the caller always gets 1, whether or not
        // anything changed.
        setResult(1);
        ((LoopTitleBar) findViewById(R.id.charge_title)).setTitle(R.string.charge_activity_charge);
        accountText = findViewById(R.id.charge_account);
        idText = findViewById(R.id.charge_id);
        vipStateText = findViewById(R.id.charge_vip_state);
        vipTimeText = findViewById(R.id.charge_vip_time);
        findViewById(R.id.charge_buy).setOnClickListener(v -> {
            if (AppUtils.isFastDoubleClick()) {
                return;
            }
            //等待到账：回来后刷新账号（MainActivity.onResume / RefreshCallback 同样据此刷新）
            AppBootstrap.pendingFlag = true;
            // The link is built from the API base URL plus a suffix from StringDecoder, and this
            // activity stays open underneath.
            AppUtils.openLinkNoFinishDefault(this, ApiUrls.getBaseUrl() + StringDecoder.decode("", ""));
        });
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // The refresh is requested only while the flag is set. The label update itself comes from
        // onResume, and later from message 1000.
        if (AppBootstrap.pendingFlag) {
            UserManager.getInstance().requestRefresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshVipState();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message 1000 redraws the labels from UserManager's current values. Other messages go to
        // the base class, which leaves them unhandled.
        if (msg.what == 1000) {
            refreshVipState();
            return true;
        }
        return super.handleMessage(msg);
    }

    //账号、ID、会员状态和剩余时间
    public final void refreshVipState() {
        UserManager user = UserManager.getInstance();
        accountText.setText(getString(R.string.charge_activity_account,
                user.hasCredentials() ? user.getMobile() : getString(R.string.my_fragment_visitor)));
        idText.setText(getString(R.string.charge_activity_id,
                user.getVipLevel() != -1 ? String.valueOf(user.getVipLevel()) : ""));
        if (user.isValidityActive()) {
            // Uses the first label when getApiVersion returns 1, and the second for any other
            // value.
            vipStateText.setText(user.getApiVersion() == 1 ? R.string.my_fragment_vip : R.string.my_fragment_svip);
            long remaining = user.getRemainingValidity();
            // Splits the remaining milliseconds into days, hours and minutes. For example,
            // 90,061,000 ms gives 1 day, 1 hour and 1 minute, and the leftover seconds are
            // dropped.
            long day = remaining / (1000L * 60 * 60 * 24);
            long hour = remaining % (1000L * 60 * 60 * 24) / (1000L * 60 * 60);
            long minute = remaining % (1000L * 60 * 60) / (1000L * 60);
            vipTimeText.setText(getString(R.string.charge_activity_remaining, day, hour, minute));
        } else {
            // When the membership is not active, the time label is cleared rather than showing
            // zeros.
            vipStateText.setText(R.string.my_fragment_not_vip);
            vipTimeText.setText(null);
        }
    }
}
