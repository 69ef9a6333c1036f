/*
 * Builds the plaintext that opens a stream.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * 打开一条流的帧（命令 1）：目的地址 + 首段数据。
 */
public class OpenMessageBuilder extends MessageBuilder {

    public AddressHeader header = new AddressHeader();
    public ByteBuffer payload;

    @Override
    public int plaintextLength() {
        // The 3 covers the 2-byte stream id and the 1-byte command; a 7-byte header plus a 10-byte
        // payload gives 20.
        return 3 + header.length() + (payload == null ? 0 : payload.remaining());
    }

    @Override
    public void writePlaintext(ByteBuffer out) {
        out.putShort(id);
        out.put(CMD_OPEN);
        header.writeTo(out);
        if (payload != null) {
            // put consumes payload, so after one write its remaining() is 0.
            out.put(payload);
        }
    }
}
