package unnamed;

import android.graphics.drawable.Drawable;

/**
 * 已安装的一个可启动应用（图标、名称、包名、是否选中）。
 */
public class AppInfoItem {
    public boolean selected;
    public Drawable icon;
    public CharSequence label;
    public String packageName;
}
