package unnamed;

import java.nio.ByteBuffer;

/**
 * 已打开的流上的数据帧（命令 2）。
 */
public class DataMessageBuilder extends MessageBuilder {

    public ByteBuffer payload;

    @Override
    public int plaintextLength() {
        return 3 + payload.remaining();
    }

    @Override
    public void writePlaintext(ByteBuffer out) {
        out.putShort(id);
        out.put(CMD_DATA);
        out.put(payload);
    }
}
