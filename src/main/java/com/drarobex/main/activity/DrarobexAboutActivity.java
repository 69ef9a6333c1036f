/*
 * About screen that fills the title, icon, name and version labels on creation. Tapping the terms
 * or privacy text opens DrarobexServiceTermsActivity with a boolean extra that tells it which
 * document to show.
 */
package com.drarobex.main.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.abjlvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;

import unnamed.StringDecoder;

/**
 * 关于：应用名、版本，服务条款与隐私政策（DrarobexServiceTermsActivity，boolean 附加值 true = 条款）。
 */
public class DrarobexAboutActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((LoopTitleBar) findViewById(R.id.about_title)).setTitle(R.string.about_activity_title);
        ((ImageView) findViewById(R.id.about_icon)).setImageResource(R.mipmap.ic_launcher);
        ((TextView) findViewById(R.id.about_app_name)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.about_terms)).setText(R.string.my_fragment_terms_of_service);
        ((TextView) findViewById(R.id.about_privacy)).setText(R.string.my_fragment_privacy_policy);
        // Starts empty, so the version label is still formatted if the package lookup fails. In
        // that case the error is only printed.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_activity_version, version));
        // Both links call openTerms, with true for the terms of service and false for the privacy
        // policy.
        findViewById(R.id.about_terms).setOnClickListener(v -> openTerms(true));
        findViewById(R.id.about_privacy).setOnClickListener(v -> openTerms(false));
    }

    public final void openTerms(boolean isTermsOfService) {
        // The extra's key comes from StringDecoder, so the receiving screen must read it under
        // that same decoded key.
        startActivity(new Intent(this, DrarobexServiceTermsActivity.class).putExtra(StringDecoder.decode("", ""), isTermsOfService));
    }
}
