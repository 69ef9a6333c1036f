/*
 * Each instance ties one forwarded flow to the TcpConnection that carries it, together with the
 * sequence numbers and states used to answer the application and the node. Constructing an
 * instance attaches it to the connection, which supplies the stream id. register then makes it
 * findable by key in the static registry, and recycle or discardAndClose takes it out. Direct
 * flows own their connection and close it when they end, while flows through a node are handed to
 * ConnectionPool.
 */
package unnamed;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 一条经 TUN 转发的流（TCP 连接或 UDP 会话）：面向应用一侧的 TCP 状态机、
 * 在节点连接上的流号与状态；静态部分是按流键登记的全部活动流。
 */
public class RequestPool {

    /**
     * 流的状态，按 TCP 状态命名。调用方沿用的别名：CONNECTING=SYN_SENT，CONNECTED=SYN_RECEIVED，
     * AWAITING_ACK=ESTABLISHED，PENDING=FIN_WAIT_1，IDLE=FIN_WAIT_2，FINISHING=CLOSE_WAIT，
     * CLOSING=LAST_ACK，CLOSED=RESET。
     */
    public enum PacketState {
        SYN_SENT,
        SYN_RECEIVED,
        ESTABLISHED,
        FIN_WAIT_1,
        FIN_WAIT_2,
        CLOSE_WAIT,
        LAST_ACK,
        RESET;

        /**
         * Aliases are the same constants, not new values, so state == CONNECTED holds whenever
         * state is SYN_RECEIVED.
         */
        public static final PacketState CONNECTING = SYN_SENT;
        public static final PacketState CONNECTED = SYN_RECEIVED;
        public static final PacketState AWAITING_ACK = ESTABLISHED;
        public static final PacketState PENDING = FIN_WAIT_1;
        public static final PacketState IDLE = FIN_WAIT_2;
        public static final PacketState FINISHING = CLOSE_WAIT;
        public static final PacketState CLOSING = LAST_ACK;
        public static final PacketState CLOSED = RESET;
    }

    /**
     * Shared across threads and keyed by flow key, with at most one flow per key.
     */
    public static final ConcurrentHashMap<String, RequestPool> registry = new ConcurrentHashMap<>();

    /** 流键：目的地址、两端端口、传输协议与是否经节点。 */
    public String key;
    /** 在节点连接上的流号。 */
    public short id;
    public boolean isTcp;
    public boolean direct;
    /** 已向节点发出带目的地址的打开报文。 */
    public boolean headerSent;
    /** 应用已发过数据。 */
    public boolean hasData;
    public boolean finished;
    /** 远端（节点或直连的目的地址）一侧仍开着：经节点的流提前移除时要通知节点。 */
    public boolean remoteOpen = true;
    /** 该流的首包，作为回包报头模板。 */
    public TunnelPacket tunnel;
    public TcpConnection connection;
    /** 面向应用的 TCP 状态。 */
    public PacketState state;
    /** 与节点之间的控制状态（已发/已收的半关闭、关闭、重置）。 */
    public PacketState controlState;
    /** 下一个发给应用的序号。 */
    public long sequence;
    /** 发给应用的确认号。 */
    public long ackNumber;
    /** 应用最近一次的确认号。 */
    public long theirAck;
    /** 应用的初始序号。 */
    public long theirSequence;
    /** 目的端口。 */
    public int destPort;
    /** 目的地址。 */
    public InetAddress address;
    /** 所用连接在 {@link ConnectionPool} 里的键。 */
    public String addressKey;
    /** 回包写往的 TUN 队列。 */
    public BlockingQueue outputQueue;

    /** TCP 流：initialSequence 为本端初始序号，theirAck 为对方报文的确认号。 */
    public RequestPool(String key, int initialSequence, long theirSequence, long ackNumber, long theirAck,
                       TcpConnection connection, TunnelPacket tunnel) {
        this.key = key;
        this.sequence = initialSequence;
        this.theirSequence = theirSequence;
        this.ackNumber = ackNumber;
        this.theirAck = theirAck;
        this.tunnel = tunnel;
        // Protocol and directness come from the first packet, so tunnel must not be null.
        this.isTcp = tunnel.isTcp();
        this.direct = tunnel.isDirect();
        attach(connection);
    }

    /** 经节点的 UDP 会话。 */
    public RequestPool(String key, TcpConnection connection, TunnelPacket tunnel, boolean direct) {
        this.key = key;
        this.tunnel = tunnel;
        this.isTcp = tunnel.isTcp();
        // Here the caller decides directness instead of it being read from the packet.
        this.direct = direct;
        attach(connection);
    }

    /** 加入连接并取得流号。 */
    private void attach(TcpConnection connection) {
        this.connection = connection;
        // A null connection leaves id at 0 and the flow unattached.
        if (connection != null) {
            connection.addRequest(this);
            // The id is read after addRequest, so it is whatever addRequest left in
            // sequenceCounter. The short cast keeps the low 16 bits, so 65537 becomes 1.
            this.id = (short) connection.sequenceCounter.get();
        }
    }

    public static void register(String key, RequestPool request) {
        // put replaces any earlier flow with the same key and does nothing else to it.
        registry.put(key, request);
    }

    public static RequestPool find(String key) {
        return registry.get(key);
    }

    /** 注销该流：之后同一流键的包不再找到它。 */
    public static void recycle(RequestPool request) {
        if (request != null && request.key != null) {
            // The two-argument remove deletes the entry only while it still maps to this instance,
            // so a stale flow cannot unregister a newer one that reused the key.
            registry.remove(request.key, request);
        }
    }

    public static void clear() {
        // Only empties the registry; no flow or connection is closed.
        registry.clear();
    }

    /** 直连流结束：注销并关闭它独占的连接。 */
    public void recycle() {
        recycle(this);
        // Unregistering comes first, so new packets stop finding the flow before its connection
        // closes.
        if (connection != null) {
            connection.close();
        }
    }

    /** 结束该流：直连的关闭连接，经节点的从连接上移除。 */
    public void discardAndClose() {
        // A direct flow closes its own connection, while a node flow is passed to
        // ConnectionPool.releaseConnection.
        if (direct) {
            recycle();
        } else {
            ConnectionPool.getInstance().releaseConnection(this);
        }
    }
}
