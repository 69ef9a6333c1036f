package unnamed;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 节点连接的读缓冲池：每块能放下一整帧（4 字节长度 + 最多 70000 字节密文），不完整的帧留在缓冲里等后续数据。
 */
public final class ConnectionBufferPool {

    public static final int BUFFER_SIZE = 72 * 1024;
    public static final ConcurrentLinkedQueue<ByteBuffer> pool = new ConcurrentLinkedQueue<>();

    private ConnectionBufferPool() {
    }

    public static ByteBuffer obtain() {
        ByteBuffer buffer = pool.poll();
        if (buffer == null) {
            return ByteBuffer.allocate(BUFFER_SIZE);
        }
        return buffer;
    }

    public static void release(ByteBuffer buffer) {
        if (buffer == null) {
            return;
        }
        ((Buffer) buffer).clear();
        pool.offer(buffer);
    }

    public static void clear() {
        pool.clear();
    }
}
