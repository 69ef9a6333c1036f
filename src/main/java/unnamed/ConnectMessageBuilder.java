package unnamed;

import java.nio.ByteBuffer;

/**
 * 新连接上的第一帧：明文前缀为 1 字节长度 + 用户标识，其后用登录密钥加密
 * 1 字节长度 + 本连接的密钥，再跟打开第一条流的明文。节点之后的帧都用本连接的密钥。
 */
public class ConnectMessageBuilder extends MessageBuilder {

    public byte[] userIdBytes;
    public byte[] sessionKeyBytes;
    public OpenMessageBuilder openMessage;

    @Override
    public int plaintextLength() {
        return 1 + connection.getKey().length + openMessage.plaintextLength();
    }

    @Override
    public void writePlaintext(ByteBuffer out) {
        byte[] key = connection.getKey();
        out.put((byte) key.length);
        out.put(key);
        openMessage.writePlaintext(out);
    }

    @Override
    public ByteBuffer build() throws Exception {
        byte[] prefix = new byte[1 + userIdBytes.length];
        prefix[0] = (byte) userIdBytes.length;
        System.arraycopy(userIdBytes, 0, prefix, 1, userIdBytes.length);
        return seal(prefix, AesCipher.getInstance().createKey(sessionKeyBytes));
    }
}
