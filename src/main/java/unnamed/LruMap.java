/*
 * LinkedHashMap in access order that drops its least recently used entry once size exceeds
 * maxSize, reporting that entry to the listener first.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 按访问顺序淘汰的有界映射，淘汰时通知监听者；读写两个线程共用，方法加锁。
 */
public class LruMap extends LinkedHashMap<Object, Object> {

    public interface EvictionListener {
        void onEvicted(Map.Entry eldest);
    }

    public final int maxSize;
    public final EvictionListener listener;

    public LruMap(int maxSize, EvictionListener listener) {
        // The true argument selects access order, so get also moves an entry to the most recent
        // end.
        super(16, 0.75f, true);
        this.maxSize = maxSize;
        this.listener = listener;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
        // LinkedHashMap calls this after each insert. With maxSize 2, putting a third key evicts
        // whichever key was touched least recently.
        if (size() > maxSize) {
            if (listener != null) {
                listener.onEvicted(eldest);
            }
            return true;
        }
        return false;
    }

    /**
     * Only get, put and remove lock the map. Inherited methods such as values() do not, so callers
     * lock the map themselves, as RegisterRequest does.
     */
    @Override
    public synchronized Object get(Object key) {
        return super.get(key);
    }

    @Override
    public synchronized Object put(Object key, Object value) {
        return super.put(key, value);
    }

    @Override
    public synchronized Object remove(Object key) {
        return super.remove(key);
    }
}
