/* Stand-in for Tencent Shadow's EnterCallback (not served by any registry); the host passes null. */
package com.tencent.shadow.dynamic.host;

/**
 * No methods here; Shadow's declares loading-view and enter-complete callbacks.
 */
public interface EnterCallback {
}
