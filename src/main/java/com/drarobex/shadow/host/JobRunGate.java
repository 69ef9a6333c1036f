/*
 * Keeps one token per job id. start replaces the token, so an older holder fails isCurrent and
 * finish; cancelAll voids every holder. All methods lock this instance.
 */
package com.drarobex.shadow.host;

import java.util.HashMap;
import java.util.Map;

/** 线程安全地记录每个作业当前有效的运行凭据。 */
final class JobRunGate {
    private final Map<Integer, Object> current = new HashMap<>();

    synchronized Object start(int jobId) {
        Object token = new Object();
        current.put(jobId, token);
        return token;
    }

    synchronized boolean isCurrent(int jobId, Object token) {
        // Tokens are compared by identity.
        return current.get(jobId) == token;
    }

    /** 只有持有当前凭据的回调才能移除记录，过期的旧回调不能删除新记录。 */
    synchronized boolean finish(int jobId, Object token) {
        if (!isCurrent(jobId, token)) return false;
        current.remove(jobId);
        return true;
    }

    synchronized void cancelAll() {
        current.clear();
    }
}
