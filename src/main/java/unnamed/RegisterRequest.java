/*
 * Per-session record linking a direct UDP channel to the shared channel cache so that the session
 * can be torn down.
 */
package unnamed;

import java.io.IOException;
import java.nio.channels.DatagramChannel;

/**
 * 直连 UDP 会话在读选择器上的登记项（也是选择键的附件）。
 */
public class RegisterRequest {

    /** 该会话的首包，作为回包报头模板。 */
    public TunnelPacket packet;
    public DatagramChannel channel;
    public LruMap channelCache;

    /** 收到应答后结束会话：从通道缓存移除并关闭通道。 */
    public void closeAfterReply() {
        if (channelCache != null) {
            // Locked explicitly because values() is not covered by LruMap's synchronized methods.
            // Removing by value drops the first entry mapped to this channel.
            synchronized (channelCache) {
                channelCache.values().remove(channel);
            }
        }
        // The channel is closed even when no cache is set; close errors are only printed.
        try {
            channel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
