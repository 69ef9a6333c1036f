/*
 * Single callback that receives the stream removed while still open.
 */
package unnamed;

/**
 * 节点连接上的流在未结束时被移除：由监听者通知节点重置该流。
 */
public interface OnClientCloseListener {
    void onClientClose(RequestPool request);
}
