/*
 * Shows two radio buttons labelled low and high and checks one of them according to
 * UserManager.getDefaultVersion. No listener is attached, so a tap is not saved anywhere.
 */
package com.drarobex.main.activity;

import android.os.Bundle;
import android.widget.RadioButton;

import com.abjlvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;

import unnamed.UserManager;

/**
 * 加密设置：显示当前加密级别（UserManager.getDefaultVersion：1 = 低，其它 = 高）。
 * 级别由应用决定，UserManager 没有改它的方法，所以这里只显示。
 */
public class EncryptSettingActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_encrypt_setting);
        ((LoopTitleBar) findViewById(R.id.encrypt_setting_title)).setTitle(R.string.encrypt_setting_activity_title);
        RadioButton lowButton = findViewById(R.id.encrypt_setting_low);
        RadioButton highButton = findViewById(R.id.encrypt_setting_high);
        lowButton.setText(R.string.safe_setting_low);
        highButton.setText(R.string.safe_setting_high);
        // Example: version 1 checks low, and 0, 2 or any other value checks high, so exactly one
        // button starts checked.
        boolean low = UserManager.getInstance().getDefaultVersion() == 1;
        lowButton.setChecked(low);
        highButton.setChecked(!low);
    }
}
