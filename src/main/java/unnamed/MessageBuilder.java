/*
 * Subclasses supply the plaintext. seal writes it into an exactly sized buffer, encrypts it with
 * AesCipher and prepends a 4-byte length. build is the usual entry point; it uses the key of the
 * assigned connection, so connection must be set first.
 */
package unnamed;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.crypto.spec.SecretKeySpec;

/**
 * 发往节点的一帧：4 字节长度 N + N 字节（可选明文前缀 + 12 字节 IV + 密文）。
 * 明文与节点发来的帧相同：2 字节流号 + 1 字节命令（1 打开，2 数据，3 控制）+ 内容。
 */
public abstract class MessageBuilder {

    public static final byte CMD_OPEN = 1;
    public static final byte CMD_DATA = 2;
    public static final byte CMD_CONTROL = 3;

    /**
     * Stream number that subclasses write at the head of the plaintext.
     */
    public short id;
    public TcpConnection connection;

    /** 明文长度。 */
    public abstract int plaintextLength();

    /** 写出明文。 */
    public abstract void writePlaintext(ByteBuffer out);

    /** 用连接的密钥封一帧。 */
    public ByteBuffer build() throws Exception {
        return seal(null, connection.getSecretKey());
    }

    /** 明文前缀 prefix（可为 null）之后跟用 key 加密的明文。 */
    public ByteBuffer seal(byte[] prefix, SecretKeySpec key) throws Exception {
        AesCipher cipher = AesCipher.getInstance();
        // writePlaintext must write no more than plaintextLength bytes, or put throws
        // BufferOverflowException.
        ByteBuffer plain = ByteBuffer.allocate(plaintextLength());
        writePlaintext(plain);
        ((Buffer) plain).flip();
        int prefixLength = prefix == null ? 0 : prefix.length;
        // The length field counts the prefix plus the sealed bytes but not itself. For example, a
        // 5-byte prefix and a sealed length of 128 store 133 in a 137-byte buffer.
        int length = prefixLength + cipher.sealedLength(plain.remaining());
        ByteBuffer frame = ByteBuffer.allocate(4 + length);
        frame.putInt(length);
        if (prefix != null) {
            frame.put(prefix);
        }
        cipher.encryptWithSecretKey(plain, frame, key);
        ((Buffer) frame).flip();
        return frame;
    }
}
