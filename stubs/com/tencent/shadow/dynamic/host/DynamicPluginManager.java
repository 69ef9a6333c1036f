/*
 * Stand-in for Tencent Shadow's DynamicPluginManager (not served by any registry). The real one
 * loads manager.apk and lets it install the plugin's dex. Here the plugin's classes already sit on
 * the host class path, so enter loads the plugin once per process: it reads the Application class
 * from business.apk's manifest, creates it, attaches it to the host context and calls onCreate on
 * the main thread, then starts the requested activity and answers the "result" receiver once.
 */
package com.tencent.shadow.dynamic.host;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class DynamicPluginManager {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final int STAGE_RUNTIME = 1;
    private static final int STAGE_MANIFEST = 2;
    private static final int STAGE_APPLICATION = 3;
    private static final int STAGE_ACTIVITY = 4;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** The plugin Application of this process, once loaded. */
    private static Application plugin;

    public DynamicPluginManager(PluginManagerUpdater updater) {
        if (updater.getLatest() == null) {
            throw new IllegalArgumentException("没有可用的插件管理器");
        }
    }

    /**
     * Ignores fromId and callback and defers the work to the main thread; Shadow's enter loads the
     * manager and hands it all four arguments on the calling thread.
     */
    public void enter(Context context, long fromId, Bundle bundle, EnterCallback callback) {
        ResultReceiver result = bundle.getParcelable("result");
        MAIN.post(() -> {
            int stage = STAGE_RUNTIME;
            try {
                if (DynamicRuntime.getLoadedRuntime() == null) {
                    throw new IllegalStateException("Shadow 运行时未加载");
                }
                File directory = new File(bundle.getString("directory"));
                if (plugin == null) {
                    stage = STAGE_MANIFEST;
                    String name = applicationClass(new File(directory, "business.apk"));
                    stage = STAGE_APPLICATION;
                    Application application = (Application) Class.forName(name)
                            .getDeclaredConstructor().newInstance();
                    Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
                    attach.setAccessible(true);
                    attach.invoke(application, context);
                    application.onCreate();
                    plugin = application;
                }
                String activity = bundle.getString("activity");
                if (activity != null) {
                    stage = STAGE_ACTIVITY;
                    Intent intent = new Intent().setClassName(context, activity)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle extras = bundle.getBundle("extras");
                    if (extras != null) intent.putExtras(extras);
                    context.startActivity(intent);
                }
                if (result != null) result.send(0, null);
            } catch (Throwable error) {
                Throwable cause = error instanceof java.lang.reflect.InvocationTargetException
                        ? error.getCause() : error;
                Log.w("Shadow", "插件装载失败", cause);
                Bundle failure = new Bundle();
                // Failure goes to the bundle's result receiver with the stage (1 runtime to 4
                // activity) as its code, and success sends 0; Shadow's enter reports nothing
                // itself and leaves the bundle to the manager.
                failure.putInt("stage", stage);
                failure.putString("error", String.valueOf(cause.getMessage()));
                failure.putString("diagnostic", Log.getStackTraceString(cause));
                if (result != null) result.send(stage, failure);
            }
        });
    }

    /**
     * Empty here; Shadow's release destroys and drops the loaded manager.
     */
    public void release() {
    }

    /** The android:name of the application element in the APK's plain-XML manifest. */
    private static String applicationClass(File apk) throws Exception {
        try (ZipFile zip = new ZipFile(apk)) {
            ZipEntry entry = zip.getEntry("AndroidManifest.xml");
            if (entry == null) throw new IllegalStateException("业务 APK 缺少 AndroidManifest.xml");
            try (InputStream input = zip.getInputStream(entry)) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(input, "UTF-8");
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG && "application".equals(parser.getName())) {
                        String name = parser.getAttributeValue(ANDROID_NS, "name");
                        if (name != null) return name;
                    }
                }
            }
        }
        throw new IllegalStateException("业务 APK 未声明 Application");
    }
}
