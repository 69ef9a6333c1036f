/*
 * Static path-based file helpers: most delegate to IoUtils, and the rest handle length lookup,
 * renaming and a streaming MD5 of file content.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * 文件操作：判断存在、删除、建父目录、长度、改名、内容摘要。
 */
public abstract class FileUtils {

    public static boolean fileExists(String path) {
        return IoUtils.isExistingFile(path);
    }

    /**
     * Same delegation as fileExists; both give identical results.
     */
    public static boolean exists(String path) {
        return IoUtils.isExistingFile(path);
    }

    public static boolean delete(String path) {
        return IoUtils.deleteFile(path);
    }

    public static File prepareFile(String path) {
        return IoUtils.getOrCreateParentDir(path);
    }

    /**
     * Returns 0 for a null path, a directory or a missing file, so 0 does not tell an absent file
     * from an empty one.
     */
    public static long getLength(String path) {
        if (path == null) {
            return 0L;
        }
        File file = new File(path);
        return file.isFile() ? file.length() : 0L;
    }

    public static boolean rename(String from, String to) {
        // Returns File.renameTo's result as is; nothing else is tried when the rename fails.
        return new File(from).renameTo(new File(to));
    }

    /**
     * @return 文件内容的 MD5（十六进制），读取失败时为 null
     */
    public static String hashFile(String path) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(path);
            // Reads in 8 KB chunks so the file is never held whole in memory. Only the count bytes
            // actually read in each pass are fed to the digest.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
            return HashUtils.toHex(digest.digest());
        } catch (Throwable e) {
            DebugLog.logThrowable(e);
            return null;
        } finally {
            // Closing in finally releases the stream whether hashing returned a value or failed.
            IoUtils.closeQuietly(in);
        }
    }

    public static void log(String tag, String message) {
        DebugLog.logInfo(tag, message);
    }
}
