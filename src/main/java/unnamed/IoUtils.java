/*
 * Static file, network and text helpers built on java.io, java.net and Android's TextUtils. Most
 * of them return false or null on empty input instead of throwing. readStreamToString differs: it
 * lets IOException propagate and leaves the stream open.
 */
package unnamed;

import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.FileNameMap;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URLConnection;
import java.net.URLEncoder;

public abstract class IoUtils {
    /**
     * A null item is ignored; an IOException from close is printed and swallowed.
     */
    public final static void closeQuietly(Closeable item) {
        if (item != null) {
            try {
                item.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public final static void close(Closeable item) {
        closeQuietly(item);
    }

    public static File getOrCreateParentDir(String path) {
        // 不以该后缀结尾时，取它的父文件夹。
        File dir = new File(path);
        // When the path does not end with the decoded suffix, the parent of the path is used, so a
        // file path yields its folder. The folder is then created along with any missing
        // ancestors, and a mkdirs failure is not reported.
        if (!path.endsWith(StringDecoder.decode("", ""))) {
            dir = dir.getParentFile();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static boolean deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        File file = new File(path);
        // isFile already requires the file to exist, so the result is true only for a regular file
        // that delete actually removed; directories give false.
        return file.isFile() && file.exists() && file.delete();
    }

    /**
     * Returns every address for the host with the first IPv4 one swapped into index 0, or null for
     * an empty name or any lookup failure. Example: [v6a, v6b, v4c] becomes [v4c, v6b, v6a], since
     * only the two slots trade places.
     */
    public static InetAddress[] resolveHostAddresses(String hostname) {
        if (TextUtils.isEmpty(hostname)) {
            return null;
        }

        InetAddress[] values;
        try {
            values = InetAddress.getAllByName(hostname);
        } catch (Exception e) {
            values = null;
        }

        if (values == null) {
            return null;
        }

        // 把第一个 IPv4 地址换到最前面
        for (int i = 0; i < values.length; i++) {
            InetAddress item = values[i];
            if (item != null && (item instanceof Inet4Address)) {
                if (i > 0) {
                    InetAddress bak = values[0];
                    values[0] = item;
                    values[i] = bak;
                }

                break;
            }
        }

        return values;
    }

    /**
     * 获取文件的 MIME 类型
     */
    public static String getMimeType(String url) {

        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        String type = null;
        try {
            // The whole url is URL-encoded before the lookup, so the map sees the encoded string.
            // If no type is found, or the charset is rejected, the decoded default is returned.
            type = fileNameMap.getContentTypeFor(URLEncoder.encode(url, StringDecoder.decode("", "")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (type == null)
            type = StringDecoder.decode("", "");

        return type;
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    /**
     * @return 如果为空白字符串，或与给定常量（忽略大小写）相等，则返回 true
     */
    public static boolean isBlankOrEqualsIgnoreCase(String value) {
        boolean isBlank = isBlank(value);
        // A blank value returns true at once; otherwise the result is a case-insensitive
        // comparison with the decoded constant.
        return isBlank ? isBlank : value.equalsIgnoreCase(StringDecoder.decode("", ""));
    }

    public static boolean isExistingFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        File file = new File(path);
        // True for any existing path that is not a directory, including special files.
        return !file.isDirectory() && file.exists();
    }

    /**
     * 从流中读取 string
     *
     * @param is 该参数被方法内使用后不会被自动关闭，请自行 {@link IoUtils#closeQuietly(Closeable)} 关闭。
     * @see #closeQuietly(Closeable)
     */
    public static String readStreamToString(InputStream is) throws IOException {

        char[] charBuffer = new char[2048];
        int count;
        Reader reader = new InputStreamReader(is, StringDecoder.decode("", ""));
        StringBuilder builder = new StringBuilder();
        // Reads in chunks of 2048 chars using the decoded charset. Each pass appends only the
        // count of chars actually read, and read returns -1 at end of stream, which ends the loop.
        while ((count = reader.read(charBuffer)) >= 0) {
            builder.append(charBuffer, 0, count);
        }

        return builder.toString();
    }
}
