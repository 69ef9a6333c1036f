/* Stand-in for Tencent Shadow's LoggerFactory (not served by any registry): holds the host's factory. */
package com.tencent.shadow.core.common;

public final class LoggerFactory {
    private static volatile ILoggerFactory factory;

    private LoggerFactory() {
    }

    public static void setILoggerFactory(ILoggerFactory loggerFactory) {
        factory = loggerFactory;
    }

    /** Null until the host has installed its factory. */
    public static Logger getLogger(Class<?> owner) {
        ILoggerFactory current = factory;
        return current == null ? null : current.getLogger(owner.getName());
    }
}
