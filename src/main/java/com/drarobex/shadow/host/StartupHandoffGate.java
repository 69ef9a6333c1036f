/*
 * Latch that answers true exactly once, for the second arrival of the two events.
 */
package com.drarobex.shadow.host;

// 加载完成与首帧都到达后只放行一次，与到达顺序无关。
final class StartupHandoffGate {
    private boolean loaded;
    private boolean drawn;
    private boolean closed;

    boolean onLoaded() {
        loaded = true;
        return claim();
    }

    boolean onFirstFrame() {
        drawn = true;
        return claim();
    }

    // 取消后不再放行。
    void cancel() {
        closed = true;
    }

    private boolean claim() {
        // Without synchronization, all calls must come from one thread.
        if (closed || !loaded || !drawn) {
            return false;
        }
        closed = true;
        return true;
    }
}
