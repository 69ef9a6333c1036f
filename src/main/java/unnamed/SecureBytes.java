/*
 * Recycles 16-byte key buffers through a shared lock-free queue: getBuffer hands out a pooled
 * array or allocates a new one, and wipe zeroes an array before offering it back. After wipe, a
 * caller must stop using the array, because getBuffer may give it to someone else.
 */
package unnamed;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 连接密钥用的字节数组池；归还时先清零。
 */
public final class SecureBytes {

    public static final int KEY_SIZE = 16;
    public static final ConcurrentLinkedQueue<byte[]> pool = new ConcurrentLinkedQueue<>();

    private SecureBytes() {
    }

    public static byte[] getBuffer() {
        byte[] bytes = pool.poll();
        return bytes != null ? bytes : new byte[KEY_SIZE];
    }

    /** 清零并归还。 */
    public static void wipe(byte[] bytes) {
        if (bytes == null) {
            return;
        }
        Arrays.fill(bytes, (byte) 0);
        // Arrays of another length are zeroed but dropped, so wipe never adds them to the pool.
        if (bytes.length == KEY_SIZE) {
            pool.offer(bytes);
        }
    }

    public static void clear() {
        pool.clear();
    }
}
