package unnamed;

import java.nio.ByteBuffer;

/**
 * 等待写入连接的一块数据；sequence 不为 {@link TcpConnection#NO_SEQUENCE} 时，写完后向应用确认到该序号。
 */
public class WriteRequest {
    public ByteBuffer buffer;
    public long sequence;
    public RequestPool request;
}
