/*
 * Pooled message objects: obtain reuses one from a lock-free queue or allocates a new one, and
 * recycle clears its fields and puts it back. The queue has no size limit, and release empties it.
 */
package unnamed;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * PacketSender 交给 SelectorLoop 的登记消息：为某条流所在的连接设置关注的选择事件
 * （1 读，4 写，5 读写，8 连接）。对象池复用。
 */
public final class Registration {

    public static final ConcurrentLinkedQueue<Registration> pool = new ConcurrentLinkedQueue<>();

    public RequestPool request;
    public int ops;

    public static Registration obtain() {
        Registration registration = pool.poll();
        return registration != null ? registration : new Registration();
    }

    /** 用完归还。 */
    public static void recycle(Registration registration) {
        // Fields are cleared before the object is offered back, so a pooled instance holds no
        // stream reference. Once recycled it may be handed out to another caller.
        registration.request = null;
        registration.ops = 0;
        pool.offer(registration);
    }

    /** 清空对象池。 */
    public static void release() {
        pool.clear();
    }
}
