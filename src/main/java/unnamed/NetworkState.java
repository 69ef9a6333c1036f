/*
 * Supplies the network type; getType is just an alias for getNetworkType.
 */
package unnamed;

/**
 * 请求发出前查询的网络状态；-1 表示无网络。
 */
public interface NetworkState {
    int getNetworkType();

    default int getType() {
        return getNetworkType();
    }
}
