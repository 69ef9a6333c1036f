/*
 * Screen for installing a new plugin bundle, either by downloading from a typed URL or by picking
 * a zip through the document picker. Both paths hand the work to PluginDownloader with completed
 * as the callback. completed may be invoked from any thread, so it hops to the UI thread before
 * showing the text and any error message.
 */
package com.drarobex.shadow.host;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarobex.shadow.host.update.PluginDownloader;

public final class PluginUpdateActivity extends Activity {
    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it affects the window.
        HostUi.applyTheme(this, R.style.HostBaseTheme);
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        message = new TextView(this);
        message.setText("插件更新\n"
                + "自动更新由 Web API 下发地址和密钥；下载不会重启正在使用的 VPN。\n"
                + "手动导入加密包需要本设备已获取对应密钥；仅检查归档完整性，不检查插件签名。");
        layout.addView(message);

        EditText url = new EditText(this);
        url.setSingleLine(true);
        url.setHint("https://网站/loopvpn-plugin.zip");
        url.setText("");
        layout.addView(url);

        Button download = new Button(this);
        download.setText("下载并验证更新");
        download.setOnClickListener(v -> {
            message.setText("正在下载、校验，请稍候…");
            PluginDownloader.download((HostApplication) getApplication(), url.getText().toString().trim(),
                    this::completed);
        });
        layout.addView(download);

        Button importFile = new Button(this);
        importFile.setText("从文件导入完整插件包");
        // Request code 101 ties the picker result to the check in onActivityResult.
        importFile.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip"), 101));
        layout.addView(importFile);
        setContentView(layout);
        HostUi.prepare(this, layout);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker or a missing URI leaves the screen unchanged.
        if (request == 101 && result == RESULT_OK && data != null && data.getData() != null) {
            message.setText("正在校验更新包…");
            PluginDownloader.importBundle((HostApplication) getApplication(), data.getData(), this::completed);
        }
    }

    private void completed(String text, Throwable error) {
        runOnUiThread(() -> {
            // Skips updating once the activity is finishing; an error adds its message on a new
            // line.
            if (!isFinishing()) message.setText(text + (error == null ? "" : "\n" + error.getMessage()));
        });
    }
}
