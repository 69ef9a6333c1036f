/*
 * Replaces Shadow's logger factory with one that builds a java.lang.reflect.Proxy for each logger
 * name. A single invocation handler answers every Logger method. It handles Object methods and
 * level queries itself and sends only warn and error calls that have arguments to Log.w. Every
 * Throwable among those arguments is expanded into a capped trace.
 */
package com.drarobex.shadow.host;

import android.util.Log;

import com.tencent.shadow.core.common.Logger;
import com.tencent.shadow.core.common.LoggerFactory;

import java.lang.reflect.Proxy;

// Shadow 的 Logger 只启用 warn/error，并输出到 Android Log；其余级别不输出。
final class ShadowLogging {
    private ShadowLogging() {
    }

    static void install() {
        LoggerFactory.setILoggerFactory(name -> (Logger) Proxy.newProxyInstance(
                Logger.class.getClassLoader(), new Class<?>[]{Logger.class},
                (proxy, method, args) -> {
                    String action = method.getName();
                    if (action.equals("getName")) {
                        return name;
                    }
                    // Any is* query returns true only for error and warn, so callers checking
                    // other levels see them as disabled.
                    if (action.startsWith("is")) {
                        return action.equals("isErrorEnabled") || action.equals("isWarnEnabled");
                    }
                    if (action.equals("toString")) {
                        return "ShadowLogger";
                    }
                    // The Object methods are answered directly so the proxy behaves in
                    // collections; equality is identity.
                    if (action.equals("hashCode")) {
                        return System.identityHashCode(proxy);
                    }
                    if (action.equals("equals")) {
                        return proxy == args[0];
                    }
                    if ((action.equals("error") || action.equals("warn"))
                            && args != null && args.length > 0) {
                        // Both warn and error go out at warn priority. The first argument is the
                        // message, and String.valueOf prints null as "null".
                        Log.w("Shadow", String.valueOf(args[0]));
                        for (Object value : args) {
                            if (value instanceof Throwable) {
                                Throwable error = (Throwable) value;
                                StringBuilder trace = new StringBuilder();
                                // At most 8 levels of the cause chain and 16 frames each; for
                                // example, 3 causes with 40 frames each log 48 frames.
                                for (int depth = 0; error != null && depth < 8; depth++) {
                                    trace.append(error.getClass().getName()).append('\n');
                                    StackTraceElement[] frames = error.getStackTrace();
                                    for (int i = 0; i < Math.min(frames.length, 16); i++) {
                                        trace.append(" at ")
                                                .append(frames[i]).append('\n');
                                    }
                                    error = error.getCause();
                                }
                                Log.w("Shadow", trace.toString());
                            }
                        }
                    }
                    // Returned for the logging calls and for any method not matched above.
                    return null;
                }));
    }
}
