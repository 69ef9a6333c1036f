/*
 * Immutable triple of ints for one grid cell's view id, icon and title.
 */
package unnamed;

/**
 * “我的”页服务格子的一格：view id、图标、名称。
 */
public class GridItem {
    public final int id;
    public final int icon;
    public final int title;

    public GridItem(int id, int icon, int title) {
        this.id = id;
        this.icon = icon;
        this.title = title;
    }
}
