/* Stand-in for Tencent Shadow's logger factory type (not served by any registry). */
package com.tencent.shadow.core.common;

public interface ILoggerFactory {
    Logger getLogger(String name);
}
