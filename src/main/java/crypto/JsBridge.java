package crypto;

import com.drarobex.main.View.CustomWebView;

/**
 * 注入网页的 JavaScript 接口对象（CustomWebView.configureSettings 以隐藏的名字注入）。
 * 网页一侧调用哪些方法不在本工程里，这里只保存所属的 WebView。
 */
public class JsBridge {
    public final CustomWebView webView;

    public JsBridge(CustomWebView webView) {
        this.webView = webView;
    }
}
