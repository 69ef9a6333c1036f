/*
 * Value object for one icon-mask choice. The constructor resolves the alias class name against the
 * context's package into a ComponentName once.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;

/**
 * 图标伪装的一项：编号、图标、名称，以及启用它时打开的启动入口组件（activity-alias）。
 */
public class IconMaskItem {
    public final int id;
    public final int iconRes;
    public final int nameRes;
    public final ComponentName component;

    public IconMaskItem(Context context, int id, int iconRes, int nameRes, String aliasClassName) {
        this.id = id;
        this.iconRes = iconRes;
        this.nameRes = nameRes;
        this.component = new ComponentName(context, aliasClassName);
    }
}
