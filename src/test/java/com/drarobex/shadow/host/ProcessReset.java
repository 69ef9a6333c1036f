/*
 * A JUnit rule whose after hook sets a fixed list of static fields back to null by reflection, so
 * the next test in the same class loader starts with those singletons, bridges and caches unset.
 * Each field is cleared on its own, so the order of the calls does not matter. A field that is
 * renamed or moved makes the reset fail the test instead of being skipped.
 */
package com.drarobex.shadow.host;

import com.drarobex.shadow.api.HostRuntime;
import com.drarobex.shadow.api.JobBridge;
import com.drarobex.shadow.api.PluginUpdateBridge;
import com.drarobex.shadow.api.VpnBridge;
import com.tencent.shadow.dynamic.host.DynamicPluginManager;
import com.tencent.shadow.dynamic.host.DynamicRuntime;

import org.junit.rules.ExternalResource;

import unnamed.ActivityStack;
import unnamed.DiskCache;
import unnamed.NodeManager;
import unnamed.ProgressDialog;
import unnamed.SpHelper;

import java.lang.reflect.Field;

/**
 * Robolectric keeps one class loader across tests, where Android would start a new process:
 * this rule clears the per-process state after each test, as a process death would.
 */
public final class ProcessReset extends ExternalResource {
    @Override
    protected void after() {
        clear(HostRuntime.class, "hostApplication");
        clear(HostRuntime.class, "verifiedBusinessApk");
        clear(PluginUpdateBridge.class, "updater");
        clear(VpnBridge.class, "factory");
        clear(JobBridge.class, "factory");
        clear(DynamicPluginManager.class, "plugin");
        clear(DynamicRuntime.class, "runtime");
        clear(SpHelper.class, "instance");
        clear(SpHelper.class, "prefs");
        clear(NodeManager.class, "instance");
        clear(ActivityStack.class, "instance");
        clear(DiskCache.class, "cache");
        clear(ProgressDialog.class, "dialog");
    }

    /**
     * getDeclaredField finds only fields declared on owner itself, not inherited ones. set(null,
     * null) works only on a static, reference-typed field. A missing field or a static final one
     * raises a ReflectiveOperationException, which is rethrown as an AssertionError.
     */
    private static void clear(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
    }
}
