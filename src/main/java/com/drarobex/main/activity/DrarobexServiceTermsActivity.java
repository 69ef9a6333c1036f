/*
 * Shows one of two texts in a web view under a title bar; an intent flag picks terms of service or
 * privacy policy, which sets the title and the decoded text loaded into the view.
 */
package com.drarobex.main.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

import com.abjlvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;

import unnamed.StringDecoder;

public class DrarobexServiceTermsActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_service_terms);

        Intent intent = getIntent();
        // With no such extra the default true applies, so the terms of service are shown.
        boolean isTermsOfService=intent.getBooleanExtra(StringDecoder.decode("",""), true);

        WebView webView = findViewById(R.id.service_terms_content);
        //透明背景
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        LoopTitleBar titleBar = findViewById(R.id.service_terms_title);

        String text;
        if (isTermsOfService){
            titleBar.setTitle(R.string.my_fragment_terms_of_service);
            text = StringDecoder.decode("","");

        } else {
            text = StringDecoder.decode("","");
            titleBar.setTitle(R.string.my_fragment_privacy_policy);

        }
        // The text is loaded straight from the string with no base or history URL; the MIME type
        // and encoding are also decoded at runtime.
        webView.loadDataWithBaseURL(null, text, StringDecoder.decode("",""), StringDecoder.decode("",""), null);
    }
}
