/* Stand-in for Tencent Shadow's InstalledApk (not served by any registry): the paths of one installed APK. */
package com.tencent.shadow.core.common;

public final class InstalledApk {
    public final String apkFilePath;
    public final String oDexPath;
    public final String libraryPath;

    public InstalledApk(String apkFilePath, String oDexPath, String libraryPath) {
        this.apkFilePath = apkFilePath;
        this.oDexPath = oDexPath;
        this.libraryPath = libraryPath;
    }
}
