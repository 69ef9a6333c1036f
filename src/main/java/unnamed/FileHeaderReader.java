/*
 * Finds one ID-value pair inside an APK signing block by walking the ZIP layout backwards from the
 * end of the file. It first finds the end-of-central-directory record in the file's tail and reads
 * the central directory offset from it. It then checks the 24-byte block footer just before that
 * offset, reads the pairs area and scans each length-prefixed entry for the requested ID. Any
 * failed layout check returns null rather than throwing. Only I/O errors propagate to the caller.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * 读取 APK 签名块（APK Signing Block，位于中央目录之前）中指定 id 的数据。
 */
public abstract class FileHeaderReader {
    private static final int EOCD_SIGNATURE = 0x06054b50;
    /**
     * Size of the fixed part of the end-of-central-directory record; a comment of up to 0xffff
     * bytes may follow it.
     */
    private static final int EOCD_MIN_SIZE = 22;
    private static final byte[] BLOCK_MAGIC = "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);

    /**
     * @return id 对应的数据；文件不是带签名块的 APK 或没有该 id 时返回 null
     */
    public static byte[] read(File apk, int id) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            long length = file.length();
            if (length < EOCD_MIN_SIZE) {
                return null;
            }
            // 从文件尾向前找中央目录结束记录（后面可能跟最长 65535 字节的注释）
            int tailSize = (int) Math.min(length, EOCD_MIN_SIZE + 0xffff);
            ByteBuffer tail = ByteBuffer.allocate(tailSize).order(ByteOrder.LITTLE_ENDIAN);
            file.seek(length - tailSize);
            file.readFully(tail.array());
            int eocd = -1;
            // Scans from the highest candidate offset downwards. A match also needs the
            // comment-length field at offset 20 to equal exactly the bytes left after the 22-byte
            // record, which rejects signature bytes that happen to sit inside a comment.
            for (int i = tailSize - EOCD_MIN_SIZE; i >= 0; i--) {
                if (tail.getInt(i) == EOCD_SIGNATURE && (tail.getShort(i + 20) & 0xffff) == tailSize - EOCD_MIN_SIZE - i) {
                    eocd = i;
                    break;
                }
            }
            if (eocd < 0) {
                return null;
            }
            // The offset is an unsigned 32-bit field at record offset 16; masking keeps offsets
            // above 2 GB positive.
            long centralDirOffset = tail.getInt(eocd + 16) & 0xffffffffL;
            // Fewer than 32 bytes before the central directory cannot hold even an empty block: an
            // 8-byte leading size plus the 24-byte footer.
            if (centralDirOffset < 32) {
                return null;
            }
            // 签名块尾部：块大小（8 字节）+ 魔数（16 字节）
            ByteBuffer footer = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
            file.seek(centralDirOffset - 24);
            file.readFully(footer.array());
            for (int i = 0; i < 16; i++) {
                if (footer.get(8 + i) != BLOCK_MAGIC[i]) {
                    return null;
                }
            }
            long blockSize = footer.getLong(0);
            // blockSize counts everything after the leading 8-byte size field, so the upper bound
            // keeps that field inside the file. Example: with the central directory at 4096 and
            // blockSize 4000, the pairs are read from 96 through 4071.
            if (blockSize < 24 || blockSize > centralDirOffset - 8) {
                return null;
            }
            int pairsSize = (int) (blockSize - 24);
            ByteBuffer pairs = ByteBuffer.allocate(pairsSize).order(ByteOrder.LITTLE_ENDIAN);
            file.seek(centralDirOffset - blockSize);
            file.readFully(pairs.array());
            // Each pair is an 8-byte length, then a 4-byte ID and length-4 value bytes. A length
            // too small for the ID, or one that runs past the area, aborts with null. The first
            // matching ID wins, so later duplicates are ignored.
            while (pairs.remaining() >= 12) {
                long pairLength = pairs.getLong();
                if (pairLength < 4 || pairLength > pairs.remaining()) {
                    return null;
                }
                int pairId = pairs.getInt();
                byte[] value = new byte[(int) pairLength - 4];
                pairs.get(value);
                if (pairId == id) {
                    return value;
                }
            }
            return null;
        }
    }
}
