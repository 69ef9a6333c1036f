/*
 * Stand-in for Tencent Shadow's logger interface (not served by any registry). The host only
 * builds proxies of it; this stand-in logs its own failures through warn.
 */
package com.tencent.shadow.core.common;

public interface Logger {
    /**
     * Only warn is declared here; Shadow's Logger also has debug, info, error and level checks.
     */
    void warn(String message, Throwable error);
}
