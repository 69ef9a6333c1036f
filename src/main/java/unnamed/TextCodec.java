/*
 * Encodes text as UTF-8 bytes and passes null through as null instead of throwing.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

/**
 * 文本与字节的转换（UTF-8）。
 */
public abstract class TextCodec {
    public static byte[] toBytes(String text) {
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }
}
