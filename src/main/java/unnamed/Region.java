/*
 * Mutable data holder; nodes is a copy-on-write list, so it can be iterated without locking while
 * it changes.
 */
package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 节点列表里的一个地区：编号、名称、标签、地区 DNS、分组标记及其节点。
 */
public class Region {
    public int id;
    public String name;
    public String label;
    /** 该地区使用的 DNS 地址。 */
    public String dns;
    public String groupTag;
    public List nodes = new CopyOnWriteArrayList();
}
