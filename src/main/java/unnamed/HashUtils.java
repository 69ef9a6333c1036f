/*
 * Computes MD5 and renders digests as lowercase hex; FileUtils reuses toHex for file hashes.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * 字符串的 MD5 摘要（十六进制小写）。
 */
public abstract class HashUtils {

    public static String hash(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            DebugLog.logThrowable(e);
            // Null text or an unavailable MD5 ends here, giving a logged null.
            return null;
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte becomes two digits, high nibble first. Masking with 0xf removes sign
            // extension, so byte -1 (0xff) becomes "ff".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
