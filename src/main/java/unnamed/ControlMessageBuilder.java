package unnamed;

import java.nio.ByteBuffer;

/**
 * 流的控制帧（命令 3）：command 为 1 半关闭，2 重置，3 关闭。
 */
public class ControlMessageBuilder extends MessageBuilder {

    public byte command;

    @Override
    public int plaintextLength() {
        return 4;
    }

    @Override
    public void writePlaintext(ByteBuffer out) {
        out.putShort(id);
        out.put(CMD_CONTROL);
        out.put(command);
    }
}
