/*
 * Brings a new plugin archive into the host's store from three sources: an update descriptor
 * handled in the background, a direct URL check, or a document the user picked. All three share
 * one single-thread worker and the DOWNLOADING flag, so at most one update job is queued or
 * running, and further requests are refused until that job's finally block clears the flag. Each
 * job copies the bytes into a fresh file from the store under a size cap and hands it to the
 * store's stage method. It then deletes that working file whatever the outcome.
 */
package com.drarobex.shadow.host.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.drarobex.shadow.host.BuildConfig;
import com.drarobex.shadow.host.HostApplication;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PluginDownloader {
    /**
     * Runs on the worker thread once a request is accepted. When another job is busy, it runs at
     * once on the caller's thread with a null error.
     */
    public interface Callback { void complete(String message, Throwable error); }
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    /**
     * Set by compareAndSet before a job is queued and cleared only in that job's finally, so it
     * also blocks requests while a job still waits in the queue.
     */
    private static final AtomicBoolean DOWNLOADING = new AtomicBoolean();

    private PluginDownloader() {}

    public static void offer(HostApplication host, String descriptor) {
        // Null descriptors and those longer than 8192 characters are dropped before the flag is
        // claimed, so they leave no recorded result.
        if (descriptor == null || descriptor.length() > 8192) return;
        // Unlike download and importBundle, a busy offer is dropped silently with no callback.
        if (!DOWNLOADING.compareAndSet(false, true)) return;
        WORKER.execute(() -> {
            File pending = null;
            // Resources close in reverse order: the file lock, then the lock file, then the
            // descriptor. A parse failure lands in the catch below and is recorded as
            // retry_next_start.
            try (PluginUpdateDescriptor update = PluginUpdateDescriptor.parse(descriptor, BuildConfig.HOST_API_VERSION);
                 RandomAccessFile lock = new RandomAccessFile(new File(host.getNoBackupFilesDir(), "shadow-download.lock"), "rw");
                 FileLock holder = lock.getChannel().tryLock()) {
                // tryLock yields null when another process holds the lock. The job then ends with
                // no result recorded, and the finally still clears the flag.
                if (holder == null) return;
                // Only a strictly newer version that the store agrees to download is fetched. For
                // example, an offered 7 while running 7 does nothing.
                if (update.version > host.getPluginVersion() && host.getStore().shouldDownload(update.version)) {
                    // If fetch throws, it has already deleted its own partial file, so pending
                    // stays null.
                    pending = fetch(host, update.url);
                    File downloaded = pending;
                    byte[] key = update.copyKey();
                    long version;
                    try {
                        // The staged version comes back through withCandidate. rememberVerified is
                        // passed inward as a callback and runs only if stage invokes it.
                        version = host.getPluginDecryptor().withCandidate(update.keyId, key,
                                () -> host.getStore().stage(downloaded, update.version, update.keyId,
                                        () -> host.getKeyVault().rememberVerified(update.keyId, key)));
                    } finally {
                        // Zeroes this key array whether staging returned or threw.
                        Arrays.fill(key, (byte) 0);
                    }
                    recordResult(host, version, "staged");
                    Log.i("ShadowUpdate", "加密插件完整性检查通过并暂存，下次冷启动生效，version=" + version);
                }
            } catch (Exception | LinkageError error) {
                // LinkageError is caught too, so a class problem during parsing or staging is
                // recorded like any other failure instead of escaping the job. Version 0 marks the
                // failure.
                recordResult(host, 0, "retry_next_start");
                Log.w("ShadowUpdate", "加密插件更新未启用，本次继续使用原版本；原因类型="
                        + error.getClass().getSimpleName());
            } finally {
                if (pending != null) pending.delete();
                DOWNLOADING.set(false);
            }
        });
    }

    /**
     * Overwrites the same three keys on each call, so only the latest attempt is kept. apply
     * writes asynchronously.
     */
    private static void recordResult(HostApplication host, long version, String result) {
        host.getSharedPreferences("shadow_updates", Context.MODE_PRIVATE).edit()
                .putLong("lastAttempt", System.currentTimeMillis())
                .putLong("offeredVersion", version)
                .putString("result", result).apply();
    }

    private static File fetch(HostApplication host, String url) throws Exception {
        URL current = PluginUpdateDescriptor.requireHttpUrl(url); HttpURLConnection connection = null; File target = null;
        // One 180-second budget, fixed before the first request, covers every redirect and the
        // body read.
        long deadline = SystemClock.elapsedRealtime() + 180_000L;
        try {
            // Allows at most four requests; a redirect answer when redirects equals 3 throws.
            for (int redirects = 0; redirects <= 3; redirects++) {
                connection = (HttpURLConnection) current.openConnection();
                connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
                connection.setConnectTimeout(15_000); connection.setReadTimeout(30_000);
                connection.setRequestProperty("Accept", "application/zip");
                // Identity encoding keeps the body bytes comparable with the declared
                // Content-Length checked after the copy.
                connection.setRequestProperty("Accept-Encoding", "identity");
                int code = connection.getResponseCode();
                // Only these five codes are followed; any other code except 200 fails below.
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null || redirects == 3) throw new IOException("更新重定向无效");
                    current = PluginUpdateDescriptor.requireHttpUrl(new URL(current, location).toExternalForm());
                    connection.disconnect(); connection = null; continue;
                }
                if (code != 200) throw new IOException("更新下载未成功");
                String declaredLength = connection.getHeaderField("Content-Length");
                // A malformed header makes parseLong throw and fails the fetch. A missing header
                // gives -1, which skips both length checks.
                long contentLength = declaredLength == null ? -1 : Long.parseLong(declaredLength);
                if (contentLength > BundleVerifier.MAX_ARCHIVE_BYTES) throw new IOException("更新包过大");
                target = host.getStore().newDownloadFile();
                // The path must exist and be deletable, so copyReadOnly starts from a free path;
                // otherwise the fetch aborts.
                if (!target.delete())
                    throw new IOException("无法准备下载文件");
                InputStream raw = connection.getInputStream();
                BundleVerifier.copyReadOnly(new FilterInputStream(raw) {
                    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
                        // Checked before each chunk read, so a stalled server can overrun the
                        // deadline by at most about one 30-second read timeout.
                        if (SystemClock.elapsedRealtime() > deadline) throw new IOException("更新下载超时");
                        return super.read(buffer, offset, length);
                    }
                }, target, BundleVerifier.MAX_ARCHIVE_BYTES);
                // Catches truncated bodies when a length was declared: Content-Length 1000 with
                // 998 bytes written throws.
                if (contentLength >= 0 && target.length() != contentLength) throw new IOException("更新包未下载完整");
                connection.disconnect();
                return target;
            }
            throw new IOException("更新重定向无效");
        } catch (Throwable error) {
            if (connection != null) connection.disconnect();
            if (target != null) target.delete();
            throw error;
        }
    }

    public static void download(HostApplication host, String updateUrl, Callback callback) {
        if (!DOWNLOADING.compareAndSet(false, true)) { callback.complete("更新包正在下载", null); return; }
        WORKER.execute(() -> {
            HttpURLConnection connection = null; File pending = null;
            try {
                URL url = PluginUpdateDescriptor.requireHttpUrl(updateUrl);
                SharedPreferences prefs = host.getSharedPreferences("shadow_updates", Context.MODE_PRIVATE);
                int code = 0;
                for (int redirects = 0; redirects <= 3; redirects++) {
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(15_000); connection.setReadTimeout(30_000);
                    connection.setRequestProperty("Accept", "application/zip");
                    // The stored ETag is sent only when this same URL was checked before, so a
                    // different URL always downloads in full.
                    if (updateUrl.equals(prefs.getString("url", ""))) {
                        String etag = prefs.getString("etag", "");
                        if (!etag.isEmpty()) connection.setRequestProperty("If-None-Match", etag);
                    }
                    code = connection.getResponseCode();
                    // Stops on codes below 300, above 308, or 304. Every other 3xx, including 300
                    // and 305, is treated as a redirect and needs a Location.
                    if (code < 300 || code > 308 || code == 304) break;
                    String location = connection.getHeaderField("Location");
                    if (location == null || redirects == 3) throw new IOException("更新重定向无效");
                    url = PluginUpdateDescriptor.requireHttpUrl(new URL(url, location).toExternalForm());
                    connection.disconnect(); connection = null;
                }
                // A 304 means the stored ETag still matches, so only lastCheck is updated and
                // nothing is staged.
                if (code == 304) {
                    prefs.edit().putLong("lastCheck", System.currentTimeMillis()).apply();
                    callback.complete("没有新的插件版本", null);
                    return;
                }
                if (code != 200) throw new IOException("更新服务器返回 HTTP " + code);
                String declaredLength = connection.getHeaderField("Content-Length");
                long contentLength = declaredLength == null ? -1 : Long.parseLong(declaredLength);
                if (contentLength > BundleVerifier.MAX_ARCHIVE_BYTES) throw new IOException("更新包过大");
                pending = host.getStore().newDownloadFile();
                if (!pending.delete())
                    throw new IOException("无法准备下载文件");
                // Unlike fetch, the 180-second deadline starts after headers and redirects, so it
                // bounds only the body copy.
                long deadline = SystemClock.elapsedRealtime() + 180_000;
                InputStream raw = connection.getInputStream();
                BundleVerifier.copyReadOnly(new FilterInputStream(raw) {
                    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
                        if (SystemClock.elapsedRealtime() > deadline) throw new IOException("更新下载超时");
                        return super.read(buffer, offset, length);
                    }
                }, pending, BundleVerifier.MAX_ARCHIVE_BYTES);
                long version = host.getStore().stage(pending);
                String etag = connection.getHeaderField("ETag");
                // URL and ETag are saved only after staging succeeds, keyed to the original
                // updateUrl rather than the last redirect target. A missing ETag is saved as
                // empty, so the next check sends no If-None-Match.
                prefs.edit().putString("url", updateUrl).putString("etag", etag == null ? "" : etag)
                        .putLong("lastCheck", System.currentTimeMillis()).apply();
                callback.complete("版本 " + version + " 已检查完整性并暂存，完全退出 APP 后再次打开生效；当前 VPN 不受影响", null);
            } catch (Throwable error) {
                callback.complete("更新未启用", error);
            } finally {
                if (connection != null) connection.disconnect();
                if (pending != null) pending.delete();
                DOWNLOADING.set(false);
            }
        });
    }

    public static void importBundle(HostApplication host, Uri uri, Callback callback) {
        if (!DOWNLOADING.compareAndSet(false, true)) { callback.complete("正在处理另一份更新", null); return; }
        WORKER.execute(() -> {
            File pending = null;
            try {
                pending = host.getStore().newDownloadFile();
                if (!pending.delete()) throw new IOException("无法准备导入文件");
                InputStream source = host.getContentResolver().openInputStream(uri);
                // openInputStream can return null, which becomes an error here rather than a
                // failure inside the copy.
                if (source == null) throw new IOException("无法读取所选更新包");
                BundleVerifier.copyReadOnly(source, pending, BundleVerifier.MAX_ARCHIVE_BYTES);
                // If stage throws, control goes to the catch, so this message is sent only for a
                // staged bundle.
                callback.complete("版本 " + host.getStore().stage(pending) + " 已验证，下次冷启动生效", null);
            } catch (Throwable error) {
                callback.complete("导入未启用", error);
            } finally {
                if (pending != null) pending.delete();
                DOWNLOADING.set(false);
            }
        });
    }
}
