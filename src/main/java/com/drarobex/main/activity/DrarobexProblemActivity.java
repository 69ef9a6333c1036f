/*
 * Shows a web page in a transparent WebView. The URL joins ApiUrls.buildBaseUrlOrFallback, a
 * decoded string and the path passed in the EXTRA_URL intent extra. Each page title the WebView
 * reports is shown in the title text after unescapeNewlines turns literal backslash-n pairs into
 * line breaks.
 */
package com.drarobex.main.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.abjlvcha.main.R;
import com.drarobex.main.BaseActivity;

import unnamed.StringDecoder;
import unnamed.ApiUrls;

public class DrarobexProblemActivity extends BaseActivity {
	public static final String EXTRA_URL = StringDecoder.decode("", "");
	public String url;        //地址
	public WebView webView;        //显示内容
	public TextView titleView;        //文本

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_problem);
		webView = findViewById(R.id.problem_content);
		titleView = findViewById(R.id.problem_title);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView webView, String title) {
				super.onReceivedTitle(webView, title);
				titleView.setText(unescapeNewlines(title));
			}
		});
		// If the extra is missing this is null, and string concatenation then writes the text null
		// into the URL.
		url = getIntent().getStringExtra(EXTRA_URL);
		webView.loadUrl(ApiUrls.buildBaseUrlOrFallback() + StringDecoder.decode("", "") + url);
	}

	//把文本中字面的 \n 转成换行
	public final String unescapeNewlines(String content) {
		// The loop scans character pairs: a backslash followed by n becomes one newline, and i
		// skips the n. The last character is always copied as is, so a trailing lone backslash is
		// kept. For example, a, backslash, n, b becomes a, newline, b. Empty input returns an
		// empty string, and null input throws from toCharArray.
		char[] textChar = content.toCharArray();
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i <= textChar.length - 1; i++) {
			if (i == textChar.length - 1) {
				builder.append(textChar[i]);
			} else if (textChar[i] == '\\' && textChar[i + 1] == 'n') {
				builder.append("\n");
				i++;
			} else {
				builder.append(textChar[i]);
			}
		}
		return builder.toString();
	}
}
