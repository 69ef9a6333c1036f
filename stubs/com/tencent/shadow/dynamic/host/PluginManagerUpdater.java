/* Stand-in for Tencent Shadow's PluginManagerUpdater (not served by any registry). */
package com.tencent.shadow.dynamic.host;

import java.io.File;
import java.util.concurrent.Future;

public interface PluginManagerUpdater {
    File getLatest();

    boolean wasUpdating();

    Future<File> update();

    Future<Boolean> isAvailable(File file);
}
