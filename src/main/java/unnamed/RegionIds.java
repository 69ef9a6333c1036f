/*
 * Static mutable region ids: defaultId starts at 0 and the others at -1 until they are assigned.
 */
package unnamed;

/**
 * 节点列表服务端约定的特殊地区编号。地区 0 即界面上按"美国"显示的默认地区；
 * 其余编号由服务端给出，未知时取 -1（不对应任何地区）。
 */
public final class RegionIds {
    /** 没有可用信息时回落的地区。 */
    public static int defaultId = 0;
    /** 所在国家与节点服务端标记相同时回落的地区。 */
    public static int autoId = -1;
    /** 打开网页时要替换主机名的地区。 */
    public static int REDIRECT = -1;
    /** 不参与自动选择的地区。 */
    public static int hiddenId = -1;

    private RegionIds() {
    }
}
