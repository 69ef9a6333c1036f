/*
 * Shows a title and a body whose string resource ids come from the launching intent under
 * EXTRA_TITLE and EXTRA_CONTENT.
 */
package com.drarobex.main.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.abjlvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;

import unnamed.StringDecoder;

public class DrarobexTipsActivity extends BaseActivity {

    public static final String EXTRA_TITLE = StringDecoder.decode("","");
    public static final String EXTRA_CONTENT = StringDecoder.decode("","");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tips);
        // Both extras are read as ints and passed straight to setTitle and setText(int), so
        // callers must put valid string resource ids under these keys.
        int title = getIntent().getIntExtra(EXTRA_TITLE, 0);
        int content = getIntent().getIntExtra(EXTRA_CONTENT, 0);
        LoopTitleBar titleBar = findViewById(R.id.tips_activity_title);
        titleBar.setTitle(title);
        TextView textView = findViewById(R.id.tips_activity_content);
        textView.setText(content);
    }
}
