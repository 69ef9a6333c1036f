/*
 * Bridges local TCP and UDP flows to outbound connections, either direct sockets or one shared
 * tunnel connection per node address that multiplexes many flows by id. The run loop takes parsed
 * packets from the input queue and finds each flow's RequestPool by a lookup key. It then opens,
 * feeds, finishes or resets that flow. Replies to the local side are written into pooled buffers
 * with rebuilt IP/TCP headers and offered to the send queue. Selector interest changes are queued
 * as Registration objects and the write selector is woken, so another thread applies them.
 */
package unnamed;

import android.util.Log;

import com.drarobex.main.LchaService;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.BlockingQueue;

public class PacketSender implements Runnable {
    public static final String LOG_TAG = "";
    /**
     * Volatile so another thread can stop the loop; run still drains packets already queued before
     * it exits.
     */
    public volatile boolean running = true;
    public LchaService service;
    /**
     * Holds TunnelPacket items; run blocks on it with take().
     */
    public BlockingQueue inputQueue;
    /**
     * Pending Registration objects built by postInterest, for whichever thread owns the write
     * selector.
     */
    public Queue registrations;
    /**
     * Outgoing buffers for the local side: synthesized TCP replies, and the output queue given to
     * every new RequestPool.
     */
    public BlockingQueue sendQueue;
    /**
     * Source of the random flow id (0 to 32767) given to new TCP pools in openConnection.
     */
    public Random random = new Random();

    public PacketSender(BlockingQueue inputQueue, Queue registrations, BlockingQueue sendQueue, LchaService service) {
        this.inputQueue = inputQueue;
        this.registrations = registrations;
        this.sendQueue = sendQueue;
        this.service = service;
    }

    /**
     * Sends a one-byte control command for a multiplexed flow over its tunnel connection, then
     * records the command in pool.controlState. Command 3 sets CLOSING, 1 sets IDLE and 2 sets
     * CLOSED.
     */
    public static void sendControl(RequestPool pool, PacketSender sender, byte command) {
        // Only runs while controlState is null or FINISHING, so after command 1 or 3 a later 1 or
        // 3 is dropped. Command 2 always passes this check.
        if (pool.controlState == RequestPool.PacketState.FINISHING || pool.controlState == null || command == 2) {
            TcpConnection connection = pool.connection;
            // Direct pools have no tunnel framing. A connection that is not ready, or a flow whose
            // open message was never sent, has no remote peer that knows this id.
            if (connection.closed || pool.direct || !connection.ready || !pool.headerSent) {
                return;
            }
            if (!pool.connection.isConnected()) {
                return;
            }
            // Once the socket's output side is shut down, nothing more can be written, so the
            // command is skipped silently.
            if (!pool.connection.getSocket().isOutputShutdown()) {
                if ((NetConfig.debugLog && pool.isTcp) || (NetConfig.verbose && !pool.isTcp)) {
                    DebugLog.logError(LOG_TAG, pool.key + StringDecoder.decode("", "") + pool.id + StringDecoder.decode("", "") + command);
                }
                // If building the frame throws, the stack trace is printed and controlState is
                // left unchanged.
                ControlMessageBuilder controlMessage = new ControlMessageBuilder();
                controlMessage.id = pool.id;
                controlMessage.command = command;
                controlMessage.connection = pool.connection;
                ByteBuffer byteBuffer;
                try {
                    byteBuffer = controlMessage.build();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                // NO_SEQUENCE is passed with a null pool, so this write is not tied to any local
                // TCP acknowledgement.
                pool.connection.enqueueWrite(byteBuffer, TcpConnection.NO_SEQUENCE, null);
                // Read interest is dropped on a closed connection, leaving only the pending write.
                if (!pool.connection.closed) {
                    sender.postInterest(pool, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                } else {
                    sender.postInterest(pool, SelectionKey.OP_WRITE);
                }
                if (command == 3) {
                    pool.controlState = RequestPool.PacketState.CLOSING;
                } else if (command == 1) {
                    pool.controlState = RequestPool.PacketState.IDLE;
                } else if (command == 2) {
                    pool.controlState = RequestPool.PacketState.CLOSED;
                }
            }
        }
    }

    /**
     * Sends a bare RST (flag 4, no payload) to the local side and recycles the pool through the
     * static RequestPool.recycle.
     */
    public static void sendReset(BlockingQueue queue, RequestPool pool, ByteBuffer bb) {
        enqueuePacket(queue, pool, (byte) 4, bb, 0);
        RequestPool.recycle(pool);
    }

    /**
     * Same RST as sendReset, but a tunneled pool is handed back to ConnectionPool so the shared
     * connection can go on serving other flows.
     */
    public static void sendAndFinish(BlockingQueue queue, RequestPool pool, ByteBuffer bb) {
        enqueuePacket(queue, pool, (byte) 4, bb, 0);
        if (pool.direct) {
            pool.recycle();
        } else {
            ConnectionPool.getInstance().releaseConnection(pool);
        }
    }

    /**
     * Shortcut that uses the pool's current ackNumber as the acknowledgement.
     */
    public static void enqueuePacket(BlockingQueue queue, RequestPool pool, byte flag, ByteBuffer payload, int payloadLength) {
        enqueueWithSequence(queue, pool, 0L, flag, payload, payloadLength);
    }

    /**
     * Writes IP and TCP headers for a reply to the local side, then advances pool.sequence as TCP
     * requires: one for SYN (bit 2), one for FIN (bit 1), and the payload length when ACK (0x10)
     * is set. For example, flag 18 (SYN+ACK) with no payload adds 1.
     */
    public static void enqueueWithSequence(BlockingQueue queue, RequestPool pool, long ack, byte flag, ByteBuffer payload, int payloadLength) {
        // An ack of 0 means "use pool.ackNumber", so a real acknowledgement of 0 can't be passed
        // explicitly.
        pool.tunnel.encodeInto(payload, flag, pool.sequence, ack == 0L ? pool.ackNumber : ack, payloadLength);
        ((Buffer) payload).position((pool.tunnel.ipv6 ? 60 : 40) + payloadLength);
        // A full queue only logs the failure. The sequence number still advances below, as if the
        // packet had gone out.
        if (!queue.offer(payload)) {
            DebugLog.logError("", StringDecoder.decode("", ""));
        }
        // Both bits are tested separately, so a SYN+FIN flag would add 2.
        if ((flag & 2) != 0) {
            pool.sequence++;
        }
        if ((flag & 1) != 0) {
            pool.sequence++;
        }
        // Only data sent with the ACK bit counts. With ACK and a 100-byte payload, sequence goes
        // up by 100.
        if ((flag & 0x10) != 0) {
            pool.sequence += payloadLength;
        }
    }

    /**
     * Writes headers with no TCP state: the position leaves room for 20 bytes of IPv4 or 40 of
     * IPv6 plus an 8-byte UDP header, so 100 payload bytes over IPv4 end at position 128.
     */
    public static void enqueueRaw(BlockingQueue queue, RequestPool pool, ByteBuffer payload, int payloadLength) {
        TunnelPacket tunnel = pool.tunnel;
        tunnel.writeInto(payload, payloadLength);
        ((Buffer) payload).position((pool.tunnel.ipv6 ? 48 : 28) + payloadLength);
        // The result of offer is ignored, so on a full queue the packet is dropped without notice.
        queue.offer(payload);
    }

    /**
     * Drops a flow without replying: the buffer goes back to BufferPool, then a direct pool
     * recycles itself and a tunneled one is released to ConnectionPool.
     */
    public final void discardAndClose(RequestPool pool, ByteBuffer payload) {
        BufferPool.release(payload);
        if (pool.direct) {
            pool.recycle();
        } else {
            ConnectionPool.getInstance().releaseConnection(pool);
        }
    }

    /**
     * Forwards local payload upstream. The ackNum is stored with the queued write so the local
     * side can be acknowledged once it is written.
     */
    public final void sendData(RequestPool pool, long ackNum, ByteBuffer payload) {
        if (!pool.direct) {
            MessageBuilder builder;
            AddressHeader address;
            // ready belongs to the connection, not the pool, so only the first flow on a fresh
            // tunnel connection sends the connect message. That message carries user credentials
            // and sets a new random key, then wraps this flow's open message.
            if (!pool.connection.ready) {
                pool.connection.ready = true;
                ConnectMessageBuilder connectMessageBuilder = new ConnectMessageBuilder();
                connectMessageBuilder.userIdBytes = UserManager.getInstance().getUserIdBytes();
                connectMessageBuilder.sessionKeyBytes = UserManager.getInstance().getSessionKeyBytes();
                // The key is set before build() runs, since the builder reads pool.connection.
                pool.connection.setKey(AppUtils.nextSecureBytes());
                connectMessageBuilder.connection = pool.connection;
                OpenMessageBuilder openMessage = new OpenMessageBuilder();
                openMessage.id = pool.id;
                openMessage.connection = pool.connection;
                // When the tunnel does not proxy DNS, port-53 traffic is sent to
                // LchaService.fallbackDns instead of the original destination. Family 1 marks IPv4
                // and 2 anything else.
                if (pool.destPort == 53 && !pool.tunnel.dnsProxied) {
                    AddressHeader header = openMessage.header;
                    InetAddress inetAddress = LchaService.fallbackDns;
                    header.family = (byte) (inetAddress instanceof Inet4Address ? 1 : 2);
                    header.address = inetAddress;
                } else {
                    AddressHeader header = openMessage.header;
                    InetAddress inetAddress = pool.address;
                    header.family = (byte) (inetAddress instanceof Inet4Address ? 1 : 2);
                    header.address = inetAddress;
                }
                address = openMessage.header;
                // Protocol 1 marks TCP and 2 marks UDP.
                address.protocol = (byte) (pool.tunnel.isTcp() ? 1 : 2);
                address.port = pool.destPort;
                openMessage.payload = payload;
                connectMessageBuilder.openMessage = openMessage;
                builder = connectMessageBuilder;
                pool.headerSent = true;
            } else if (pool.headerSent) {
                DataMessageBuilder dataMessage = new DataMessageBuilder();
                dataMessage.id = pool.id;
                dataMessage.connection = pool.connection;
                dataMessage.payload = payload;
                builder = dataMessage;
            } else {
                OpenMessageBuilder openMessage = new OpenMessageBuilder();
                openMessage.id = pool.id;
                openMessage.connection = pool.connection;
                address = openMessage.header;
                address.protocol = (byte) (pool.tunnel.isTcp() ? 1 : 2);
                if (pool.destPort == 53 && !pool.tunnel.dnsProxied) {
                    AddressHeader header = openMessage.header;
                    InetAddress inetAddress = LchaService.fallbackDns;
                    header.family = (byte) (inetAddress instanceof Inet4Address ? 1 : 2);
                    header.address = inetAddress;
                } else {
                    AddressHeader header = openMessage.header;
                    InetAddress inetAddress = pool.address;
                    header.family = (byte) (inetAddress instanceof Inet4Address ? 1 : 2);
                    header.address = inetAddress;
                }
                openMessage.header.port = pool.destPort;
                openMessage.payload = payload;
                builder = openMessage;
                pool.headerSent = true;
            }
            ByteBuffer frame;
            try {
                // headerSent and ready were set before this point, so if build fails they stay
                // set. A TCP flow is reset (and recycled) so the local app sees the failure, while
                // a UDP flow just drops the payload.
                frame = builder.build();
            } catch (Exception e) {
                e.printStackTrace();
                if (pool.isTcp) {
                    ByteBuffer bb = BufferPool.acquire();
                    sendReset(sendQueue, pool, bb);
                }
                return;
            }
            pool.connection.enqueueWrite(frame, ackNum, pool);
            return;
        }
        // Direct flows send raw bytes: the payload is copied into a pooled buffer and flipped so
        // the copied bytes can be read.
        ByteBuffer bb = BufferPool.acquire();
        bb.put(payload);
        ((Buffer) bb).flip();
        pool.connection.enqueueWrite(bb, ackNum, pool);
    }

    /**
     * Interest changes go through the service's write selector, which postInterest wakes.
     */
    public final Selector getSelector() {
        return service.getWriteSelector();
    }

    /**
     * Handles a packet for a flow not yet in the registry. A SYN creates and registers a pool. Any
     * other segment gets a stateless reply built in payload and offered to the send queue.
     */
    public final void openConnection(String key, InetSocketAddress addressPort, TunnelPacket tunnel, TunnelPacket.Segment segment, ByteBuffer payload) throws IOException {
        String addressKey = key;
        tunnel.markHandled();
        // markHandled was already called on the tunnel packet above, for every branch.
        if (segment.isSyn()) {
            if (NetConfig.debugLog) {
                DebugLog.logError(LOG_TAG, key + StringDecoder.decode("", ""));
            }
            TcpConnection connection = null;
            // A tunneled SYN reuses the pooled connection for the node address, so its key becomes
            // that address rather than the flow key. Direct flows always open their own socket.
            if (!tunnel.isDirect()) {
                addressKey = NodeManager.getInstance().getAddressString();
                connection = ConnectionPool.getInstance().getConnection(addressKey);
            }
            // The flow id is random in [0, 32767]. The SYN's sequence and sequence+1 seed the
            // pool, and the latter matches a SYN using one sequence number.
            RequestPool pool = new RequestPool(key, random.nextInt(32768), segment.sequence, segment.sequence + 1, segment.acknowledgement, connection, tunnel);
            pool.direct = tunnel.isDirect();
            pool.address = tunnel.destinationAddress;
            pool.destPort = segment.port;
            pool.addressKey = addressKey;
            pool.outputQueue = sendQueue;
            RequestPool.register(key, pool);
            // No reusable connection exists, so a new socket is created and connected here.
            if (connection == null) {
                if (NetConfig.debugLog) {
                    DebugLog.logError(LOG_TAG, key + StringDecoder.decode("", "") + pool.id + StringDecoder.decode("", ""));
                }
                TcpConnection tcpConnection = new TcpConnection(addressKey, !tunnel.isDirect());
                pool.connection = tcpConnection;
                tcpConnection.addRequest(pool);
                // For a new connection the random id is replaced with the connection's counter
                // value after the pool is added.
                pool.id = (short) tcpConnection.sequenceCounter.get();
                // The socket is passed to service.protect before connect is called.
                service.protect(tcpConnection.channel.socket());
                try {
                    tcpConnection.connect(addressPort);
                    ConnectionPool.getInstance().addConnection(pool.addressKey, pool.connection);
                    // If the non-blocking connect finishes at once, the SYN+ACK (flag 18) goes
                    // back straight away. Otherwise the pool waits in CONNECTING for OP_CONNECT,
                    // and the buffer meant for the reply is released.
                    if (tcpConnection.finishConnect()) {
                        pool.state = RequestPool.PacketState.CONNECTED;
                        if (NetConfig.debugLog) {
                            DebugLog.logError(LOG_TAG, key + StringDecoder.decode("", "") + pool.id + StringDecoder.decode("", ""));
                        }
                        postInterest(pool, SelectionKey.OP_READ);
                        enqueuePacket(sendQueue, pool, (byte) 18, payload, 0);
                        return;
                    }
                    pool.state = RequestPool.PacketState.CONNECTING;
                    postInterest(pool, SelectionKey.OP_CONNECT);
                    BufferPool.release(payload);
                    return;
                } catch (Throwable t) {
                    // On any failure the new connection is torn down through
                    // SelectorLoop.disconnect with the send queue, and the reply buffer is
                    // returned.
                    if (NetConfig.debugLog) {
                        DebugLog.logErrorWithThrowable(LOG_TAG, StringDecoder.decode("", "") + pool.id + StringDecoder.decode("", "") + key, t);
                    }
                    SelectorLoop.disconnect(pool.connection, sendQueue);
                    BufferPool.release(payload);
                }
            } else {
                // The shared connection is already up, so the flow counts as CONNECTED at once and
                // only needs the SYN+ACK to the local side.
                if (NetConfig.debugLog) {
                    DebugLog.logError(LOG_TAG, key + StringDecoder.decode("", "") + pool.id + StringDecoder.decode("", "") + pool.id);
                }
                pool.state = RequestPool.PacketState.CONNECTED;
                enqueuePacket(sendQueue, pool, (byte) 18, payload, 0);
            }
            return;
        }
        // For a segment that is not a SYN on an unknown flow and has ACK set, the reply is a bare
        // RST (flag 4) whose sequence is the segment's acknowledgement number.
        if (segment.isAck()) {
            DebugLog.logError(LOG_TAG, key + StringDecoder.decode("", "") + segment.flags + StringDecoder.decode("", "") + segment.sequence + StringDecoder.decode("", "") + segment.acknowledgement);
            tunnel.encodeInto(payload, (byte) 4, segment.acknowledgement, 0L, 0);
        } else if (!segment.isRst()) {
            // Without ACK, the reply is RST+ACK (flag 20) with acknowledgement sequence+1. An
            // incoming RST gets no reply, which the next branch handles.
            DebugLog.logError(LOG_TAG, key + StringDecoder.decode("", "") + segment.flags + StringDecoder.decode("", "") + segment.sequence + StringDecoder.decode("", "") + segment.acknowledgement);
            tunnel.encodeInto(payload, (byte) 20, 0L, segment.sequence + 1, 0);
        } else {
            BufferPool.release(payload);
            return;
        }
        // The return value of offer is not checked here.
        sendQueue.offer(payload);
    }

    /**
     * Handles an ACK segment on a known flow: data is the inbound packet's buffer and payload is a
     * spare pooled buffer. Only the state changes below use the spare buffer, so every exit path
     * releases it.
     */
    public final void onDataReceived(RequestPool pool, TunnelPacket.Segment segment, ByteBuffer data, ByteBuffer payload) {
        // Bytes left between position and limit; zero means a pure ACK.
        int remaining = data.limit() - data.position();
        RequestPool.PacketState packetState = pool.state;
        // The first ACK after SYN+ACK moves the flow to AWAITING_ACK and sets hasData, which
        // handleFin later reads.
        if (packetState == RequestPool.PacketState.CONNECTED) {
            pool.state = RequestPool.PacketState.AWAITING_ACK;
            if (NetConfig.debugLog) {
                DebugLog.logError(LOG_TAG, pool.key + StringDecoder.decode("", "") + pool.id + StringDecoder.decode("", ""));
            }
            pool.hasData = true;
        } else {
            // A flow already closing drops further data and is released.
            if (packetState == RequestPool.PacketState.CLOSING) {
                if (NetConfig.debugLog) {
                    DebugLog.logError(LOG_TAG, pool.key + StringDecoder.decode("", "") + pool.id + StringDecoder.decode("", ""));
                }
                discardAndClose(pool, payload);
                return;
            }
            // In PENDING, an ACK moves the flow to IDLE and is otherwise dropped. Other states
            // fall through and forward the data.
            if (packetState == RequestPool.PacketState.PENDING) {
                pool.state = RequestPool.PacketState.IDLE;
                if (NetConfig.debugLog) {
                    DebugLog.logError(LOG_TAG, pool.key + StringDecoder.decode("", "") + pool.id + StringDecoder.decode("", ""));
                }
                BufferPool.release(payload);
                return;
            }
        }
        // Pure ACKs carry nothing to forward.
        if (remaining == 0) {
            if (NetConfig.debugLog) {
                DebugLog.logError(LOG_TAG, pool.key + StringDecoder.decode("", "") + pool.id + StringDecoder.decode("", ""));
            }
            BufferPool.release(payload);
            return;
        }
        if (NetConfig.debugLog) {
            DebugLog.logError(LOG_TAG, pool.key + StringDecoder.decode("", "") + pool.id + StringDecoder.decode("", "") + remaining + StringDecoder.decode("", "") + segment.sequence);
        }
        // The ack value is the end of this segment: sequence 1000 with 200 bytes gives 1200, which
        // is stored with the write.
        sendData(pool, segment.sequence + remaining, data);
        if (!pool.direct) {
            TcpConnection tcpConnection = pool.connection;
            // One close listener per tunnel connection, set by the first flow that sends data.
            // When the connection closes, it sends command 2 for the pool it is given.
            if (tcpConnection.closeListener == null) {
                tcpConnection.setOnClientCloseListener(closedPool -> {
                    Log.e(LOG_TAG, StringDecoder.decode("", "") + pool.id + StringDecoder.decode("", ""));
                    sendControl(closedPool, this, (byte) 2);
                });
            }
        }
        // A closed connection gets only write interest, as in sendControl.
        if (pool.connection.closed) {
            postInterest(pool, SelectionKey.OP_WRITE);
        } else {
            postInterest(pool, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
        }
        // Records the local side's latest acknowledgement after the data has been queued.
        pool.theirAck = segment.acknowledgement;
        BufferPool.release(payload);
    }

    /**
     * A second SYN during CONNECTING is a retransmit: ackNumber is set to sequence+1 again and the
     * packet is dropped. In any other state the flow is reset and released.
     */
    public final void handleRepeatedSyn(RequestPool pool, TunnelPacket.Segment segment, ByteBuffer bb) {
        if (pool.state == RequestPool.PacketState.CONNECTING) {
            if (NetConfig.debugLog) {
                DebugLog.logError(LOG_TAG, pool.key + StringDecoder.decode("", "") + pool.id + StringDecoder.decode("", ""));
            }
            pool.ackNumber = segment.sequence + 1;
            BufferPool.release(bb);
            return;
        }
        if (NetConfig.debugLog) {
            DebugLog.logError(LOG_TAG, pool.key + StringDecoder.decode("", "") + pool.id + StringDecoder.decode("", ""));
        }
        sendAndFinish(sendQueue, pool, bb);
    }

    /**
     * Handles a FIN from the local side. The FIN uses one sequence number, so ackNumber becomes
     * sequence+1 on every path.
     */
    public final void handleFin(RequestPool pool, TunnelPacket.Segment segment, ByteBuffer payload) {
        pool.ackNumber = segment.sequence + 1;
        pool.theirAck = segment.acknowledgement;
        RequestPool.PacketState packetState = pool.state;
        // If the flow is IDLE, or PENDING with ACK set, the FIN only needs an ACK (flag 16). The
        // flow is then marked finished, command 3 goes to the remote side and the pool is
        // released.
        if (packetState == RequestPool.PacketState.IDLE || (packetState == RequestPool.PacketState.PENDING && segment.isAck())) {
            if (NetConfig.debugLog) {
                DebugLog.logError(LOG_TAG, pool.key + StringDecoder.decode("", "") + pool.id + StringDecoder.decode("", ""));
            }
            enqueuePacket(sendQueue, pool, (byte) 16, payload, 0);
            pool.finished = true;
            sendControl(pool, this, (byte) 3);
            if (pool.direct) {
                pool.recycle();
            } else {
                ConnectionPool.getInstance().releaseConnection(pool);
            }
        } else if (pool.hasData) {
            // The flow has sent data: it moves to FINISHING, acknowledges the FIN and sends
            // command 1, so the pool stays open for replies.
            if (NetConfig.debugLog) {
                DebugLog.logError(LOG_TAG, pool.key + StringDecoder.decode("", "") + pool.id + StringDecoder.decode("", ""));
            }
            pool.state = RequestPool.PacketState.FINISHING;
            enqueuePacket(sendQueue, pool, (byte) 16, payload, 0);
            sendControl(pool, this, (byte) 1);
        } else if (pool.state != RequestPool.PacketState.CLOSING) {
            // No data was exchanged: the FIN is answered with FIN+ACK (flag 17) and the flow moves
            // to CLOSING. A later FIN in CLOSING takes the last branch.
            if (NetConfig.debugLog) {
                DebugLog.logError(LOG_TAG, pool.key + StringDecoder.decode("", "") + pool.id + StringDecoder.decode("", ""));
            }
            pool.state = RequestPool.PacketState.CLOSING;
            enqueuePacket(sendQueue, pool, (byte) 17, payload, 0);
        } else {
            // A repeated FIN while CLOSING only returns the spare buffer.
            BufferPool.release(payload);
        }
    }

    /**
     * Takes a Registration from Registration.obtain and fills it, instead of touching the selector
     * from this thread.
     */
    public void postInterest(RequestPool pool, int ops) {
        Registration registration = Registration.obtain();
        registration.request = pool;
        registration.ops = ops;
        registrations.offer(registration);
        // wakeup interrupts a blocked select() so the queued registration is handled without
        // waiting for other I/O.
        getSelector().wakeup();
    }

    @Override
    public void run() {
        Log.i(LOG_TAG, StringDecoder.decode("", ""));
        // take() blocks, so a pending stop only ends the loop once a packet arrives or the queue
        // is already empty.
        while (running || inputQueue.size() > 0) {
            try {
                TunnelPacket tunnelPacket = (TunnelPacket) inputQueue.take();
                ByteBuffer payload = tunnelPacket.buffer;
                // The buffer is detached from the packet; the handlers below work with it through
                // payload.
                tunnelPacket.buffer = null;
                TunnelPacket.Segment segment = tunnelPacket.tcpHeader;
                // Lookup key: remote host, both ports, transport flag and routing flag
                String key = tunnelPacket.destinationAddress.getHostAddress() + StringDecoder.decode("", "") + (tunnelPacket.isTcp() ? tunnelPacket.tcpHeader.port : tunnelPacket.udpHeader.port) + StringDecoder.decode("", "") + (tunnelPacket.isTcp() ? tunnelPacket.tcpHeader.sourcePort : tunnelPacket.udpHeader.sourcePort) + (tunnelPacket.isTcp() ? 0 : 1) + (!tunnelPacket.isDirect() ? 1 : 0);
                // A null result means this packet starts a new flow.
                RequestPool requestPool = RequestPool.find(key);
                // UDP that is not direct goes into the tunnel: every datagram becomes a data frame
                // on a shared connection, with no local TCP state.
                if (!tunnelPacket.isDirect() && tunnelPacket.isUdp()) {
                    boolean sent = false;
                    // For the first datagram of a flow, the pooled tunnel connection for the node
                    // address is reused if one exists. Otherwise a new one is protected and
                    // connected.
                    if (requestPool == null) {
                        if (NetConfig.verbose) {
                            DebugLog.logError(LOG_TAG, key + StringDecoder.decode("", ""));
                        }
                        TcpConnection connection = ConnectionPool.getInstance().getConnection(NodeManager.getInstance().getAddressString());
                        boolean needConnect = false;
                        if (connection == null) {
                            needConnect = true;
                            connection = new TcpConnection(NodeManager.getInstance().getAddressString(), !tunnelPacket.isDirect());
                            service.protect(connection.channel.socket());
                            connection.connect(NodeManager.getInstance().getAddress());
                            if (NetConfig.verbose) {
                                DebugLog.logError(LOG_TAG, key + StringDecoder.decode("", ""));
                            }
                        }
                        requestPool = new RequestPool(key, connection, tunnelPacket, tunnelPacket.isDirect());
                        requestPool.destPort = tunnelPacket.udpHeader.port;
                        requestPool.address = tunnelPacket.destinationAddress;
                        requestPool.addressKey = tunnelPacket.isDirect() ? key : NodeManager.getInstance().getAddressString();
                        requestPool.isTcp = tunnelPacket.isTcp();
                        requestPool.outputQueue = sendQueue;
                        RequestPool.register(key, requestPool);
                        tunnelPacket.markHandled();
                        // For a new connection, the first datagram is queued at once and connect
                        // interest is posted, since the socket is not yet writable. The connection
                        // is then added to ConnectionPool.
                        if (needConnect) {
                            sendData(requestPool, TcpConnection.NO_SEQUENCE, payload);
                            if (NetConfig.verbose) {
                                DebugLog.logError(LOG_TAG, key + StringDecoder.decode("", ""));
                            }
                            postInterest(requestPool, SelectionKey.OP_CONNECT);
                            ConnectionPool.getInstance().addConnection(requestPool.addressKey, requestPool.connection);
                        }
                        // With a reused connection, sent stays false and the datagram goes through
                        // the shared path below.
                        sent = needConnect;
                    }
                    // Used both for a known flow and for a new flow on an existing connection: the
                    // payload is queued and read and write interest is posted.
                    if (!sent) {
                        sendData(requestPool, TcpConnection.NO_SEQUENCE, payload);
                        if (NetConfig.verbose) {
                            DebugLog.logError(LOG_TAG, key + StringDecoder.decode("", ""));
                        }
                        postInterest(requestPool, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                    }
                } else {
                    // Every TCP or direct packet gets a spare pooled buffer for any reply. Each
                    // handler either passes it on to the send queue or releases it.
                    ByteBuffer bb = BufferPool.acquire();
                    // The checks run in order SYN, RST, FIN, ACK, so a FIN+ACK segment reaches
                    // handleFin. A segment with none of these flags gets no handling, and the
                    // spare buffer is not released.
                    if (requestPool == null) {
                        openConnection(key, tunnelPacket.isDirect() ? new InetSocketAddress(tunnelPacket.destinationAddress, segment.port) : NodeManager.getInstance().getAddress(), tunnelPacket, segment, bb);
                    } else if (segment.isSyn()) {
                        handleRepeatedSyn(requestPool, segment, bb);
                    } else if (segment.isRst()) {
                        if (NetConfig.debugLog) {
                            DebugLog.logError(LOG_TAG, requestPool.key + StringDecoder.decode("", "") + requestPool.id + StringDecoder.decode("", ""));
                        }
                        discardAndClose(requestPool, bb);
                    } else if (segment.isFin()) {
                        handleFin(requestPool, segment, bb);
                    } else if (segment.isAck()) {
                        onDataReceived(requestPool, segment, payload, bb);
                    }
                }
                // The inbound buffer is always returned here after handling, including when it was
                // handed to sendData.
                BufferPool.release(payload);
            } catch (Throwable e) {
                // Any error only prints a stack trace, so one bad packet doesn't stop the loop.
                e.printStackTrace();
            }
        }
    }
}
