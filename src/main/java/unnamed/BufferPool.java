package unnamed;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 包缓冲池：每块可容纳一个 MTU 大小的 IP 包（TUN 读写、回包报头 + 负载）。
 */
public final class BufferPool {

    public static final int BUFFER_SIZE = NetConfig.bufferSize;
    public static final ConcurrentLinkedQueue<ByteBuffer> pool = new ConcurrentLinkedQueue<>();

    private BufferPool() {
    }

    /** 取一块清空的缓冲（position 0，limit 为容量）。 */
    public static ByteBuffer acquire() {
        ByteBuffer buffer = pool.poll();
        if (buffer == null) {
            return ByteBuffer.allocateDirect(BUFFER_SIZE);
        }
        return buffer;
    }

    /** 归还缓冲；非本池大小的缓冲直接丢弃。 */
    public static void release(ByteBuffer buffer) {
        if (buffer == null || buffer.capacity() != BUFFER_SIZE) {
            return;
        }
        ((Buffer) buffer).clear();
        pool.offer(buffer);
    }

    public static void clear() {
        pool.clear();
    }
}
