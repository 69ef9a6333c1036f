/*
 * Holds process-wide host state: the host Application, fixed once by initialize, and the canonical
 * business APK path, fixed once by setVerifiedBusinessApk, which requires initialize to have run
 * first. Both are volatile statics. The setters are synchronized so their check-then-set cannot
 * interleave, and the getters read one local snapshot and throw when the value is unset. The other
 * helpers derive values from this state, such as the host's installed APK file and the context
 * used for data access.
 */
package com.drarobex.shadow.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;
import java.io.IOException;

/**
 * 插件进程内的最小宿主运行时。
 */
public final class HostRuntime {

    private static volatile Application hostApplication;
    private static volatile File verifiedBusinessApk;

    private HostRuntime() {
    }

    public static synchronized void initialize(Application application) {
        if (application == null) {
            throw new IllegalArgumentException("宿主 Application 不能为空");
        }
        // Calling again with the same instance changes nothing; only a different instance is
        // refused, so repeated initialization from one Application does no harm.
        if (hostApplication != null && hostApplication != application) {
            throw new IllegalStateException("不能替换已初始化的宿主身份");
        }
        hostApplication = application;
    }

    public static boolean isInitialized() {
        return hostApplication != null;
    }

    public static Context requireHostContext() {
        Application application = hostApplication;
        if (application == null) {
            throw new IllegalStateException("宿主环境尚未初始化");
        }
        return application;
    }

    public static synchronized void setVerifiedBusinessApk(File apk) {
        // Called only for its exception, so a business APK cannot be recorded before the host
        // Application is known.
        requireHostContext();
        if (apk == null) {
            throw new IllegalArgumentException("业务 APK 不能为空");
        }
        final File canonical;
        try {
            // Canonicalizing resolves symlinks and relative segments, so the equality check below
            // compares real paths rather than two spellings of one file.
            canonical = apk.getCanonicalFile();
        } catch (IOException error) {
            throw new IllegalArgumentException("无法解析业务 APK 路径", error);
        }
        if (!canonical.isFile() || !canonical.canRead()) {
            throw new IllegalArgumentException("业务 APK 不存在或不可读");
        }
        // The path is set at most once per process: setting the same canonical file again
        // succeeds, and any other file throws.
        if (verifiedBusinessApk != null && !verifiedBusinessApk.equals(canonical)) {
            throw new IllegalStateException("升级业务插件需要重启插件进程");
        }
        verifiedBusinessApk = canonical;
    }

    public static File getVerifiedBusinessApk() {
        File apk = verifiedBusinessApk;
        if (apk == null) {
            throw new IllegalStateException("尚未指定通过验证的业务 APK");
        }
        return apk;
    }

    public static boolean isBusinessProcess() {
        return verifiedBusinessApk != null;
    }

    public static File getInstalledApk() {
        String sourceDir = requireHostContext().getApplicationInfo().sourceDir;
        if (sourceDir == null || sourceDir.isEmpty()) {
            throw new IllegalStateException("无法取得宿主安装 APK");
        }
        return new File(sourceDir);
    }

    /** 已初始化时返回宿主上下文；尚未初始化时保留调用方提供的原始上下文。 */
    public static Context dataContext(Context original) {
        return isInitialized() ? requireHostContext() : original;
    }

    /** 沿 ContextWrapper 链最多查找 32 层 Activity 或 Application；找不到时返回原对象。 */
    public static Object unwrapExternalSdkObject(Object token) {
        Object current = token;
        // The next == current check only catches a wrapper that returns itself; the 32-step cap
        // also ends longer cycles and very deep chains.
        for (int depth = 0; depth < 32; depth++) {
            if (current instanceof Activity || current instanceof Application) {
                return current;
            }
            if (!(current instanceof ContextWrapper)) {
                break;
            }
            Context next = ((ContextWrapper) current).getBaseContext();
            if (next == null || next == current) {
                break;
            }
            current = next;
        }
        return token;
    }
}
