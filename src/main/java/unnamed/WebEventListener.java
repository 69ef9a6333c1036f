/*
 * Events arrive through a single callback, and the untyped data argument is read according to the
 * type code.
 */
package unnamed;

import com.drarobex.main.View.CustomWebView;

/**
 * 网页事件：0 出错、1 开始加载、2 加载资源、3 加载完成、4 标题、6 刷新成功、7 进度。
 */
public interface WebEventListener {
    void onEvent(CustomWebView webView, int type, Object data);
}
