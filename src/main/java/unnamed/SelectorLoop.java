/*
 * Runs a single-threaded NIO selector loop that moves traffic between local request records and
 * remote socket channels. Each round, run waits on the service's write selector, merges queued
 * registrations into interest ops per connection, and then sends each ready key to exactly one
 * handler: connect completion, read, or write flush. Secure connections carry length-prefixed
 * encrypted frames that are decrypted and fanned out to the request whose id they name. Plain
 * connections relay raw bytes for their first request. finishSession tears connections down, and
 * rebuildSelector replaces the selector after a run of idle rounds.
 */
package unnamed;

import android.util.Log;

import com.drarobex.main.LchaService;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

import unnamed.RequestPool.PacketState;

/**
 * Instances share writeQueue, which receives outgoing packets, and pendingRegistrations with other
 * threads. The per-round state, idleRounds, is touched only by the thread running run.
 */
public class SelectorLoop implements Runnable {
    public static final String TAG = "";
    public LchaService service;
    /**
     * Receives every packet built by PacketSender in this class and is passed to the static
     * teardown helpers.
     */
    public final BlockingQueue writeQueue;
    /**
     * Holds Registration entries with a request and ops mask; they are drained once per loop round
     * after select returns, so a registration queued while select blocks waits for the timeout or
     * a wake-up.
     */
    public final Queue pendingRegistrations;
    /**
     * Volatile so another thread can stop the loop; it is checked only between rounds, so a
     * blocked select finishes its timeout first.
     */
    public volatile boolean running = true;
    /**
     * Static per-thread holder for the decryption scratch buffer handed out by getThreadBuffer.
     */
    public static ThreadLocal localBuffer = new ThreadLocal();
    /**
     * Counts consecutive rounds in which select returned zero keys; reset by any round with ready
     * keys or after a rebuild.
     */
    public int idleRounds = 0;
    /**
     * With the strict greater-than test in run, the selector is rebuilt on the 51st consecutive
     * empty round.
     */
    public int idleThreshold = 50;

    public SelectorLoop(BlockingQueue writeQueue, Queue pendingRegistrations, LchaService service) {
        this.writeQueue = writeQueue;
        this.pendingRegistrations = pendingRegistrations;
        this.service = service;
    }

    /**
     * Get the write selector directly from LchaService.
     */
    public final Selector getSelector() {
        // Not cached, because rebuildSelector swaps the service's selector; every call sees the
        // current one.
        return service.getWriteSelector();
    }

    // ── Thread-local buffer management ──────────────────────────────────────

    public final ByteBuffer getThreadBuffer() {
        // Each thread allocates one 67584-byte buffer on first use and reuses it afterwards.
        // Clearing on each call means contents from an earlier call are lost, so a caller must
        // finish with the buffer before asking again.
        ByteBuffer buf = (ByteBuffer) localBuffer.get();
        if (buf == null) {
            buf = ByteBuffer.allocate(67584);
            localBuffer.set(buf);
            return buf;
        } else {
            buf.clear();
            return buf;
        }
    }

    // ── Write queue draining ────────────────────────────────────────────────

    /**
     * Drains pending write queue entries for a connection.
     */
    public boolean flushWrites(boolean flush, SelectionKey key, Iterator keyIterator) {
        // Returns true when nothing is left to wait for: the queue is drained, the output side was
        // shut down and handled, or an I/O error closed the connection. It returns false only when
        // the socket stops accepting bytes. run clears OP_WRITE only on true, so a false result
        // keeps the key armed for the next writable event.
        TcpConnection conn = (TcpConnection) key.attachment();
        Queue pending = conn.getPendingWrites();

        // Nothing to write?
        if (pending.isEmpty()) {
            return true;
        }

        // Check if the output stream is shut down
        if (conn.getSocket().isOutputShutdown()) {
            // With the output side shut down nothing can be sent. Secure connections are torn down
            // whole; plain ones answer for their first request only.
            if (NetConfig.debugLog) {
                DebugLog.logError(TAG, StringDecoder.decode("",
                        ""));
            }
            conn.closed = true;
            if (conn.secure) {
                SelectorLoop.disconnect(conn, writeQueue);
            } else {
                // Plain connections serve one request, so element 0 stands for the whole
                // connection.
                RequestPool firstReq = conn.requests.get(0);
                if (firstReq != null) {
                    if (firstReq.isTcp) {
                        // A TCP request gets a flag-17 packet with an empty pooled buffer; other
                        // requests are discarded and closed directly.
                        PacketSender.enqueuePacket(writeQueue, firstReq, (byte) 17, BufferPool.acquire(), 0);
                    } else {
                        firstReq.discardAndClose();
                    }
                }
            }
            return true;
        }

        while (true) {
            // peek, not poll: an entry leaves the queue only after its whole buffer is written, so
            // a partial write resumes from the buffer's current position next time.
            WriteRequest writeReq = (WriteRequest) pending.peek();
            if (writeReq == null) {
                // Queue is drained — all pending writes flushed
                if (NetConfig.debugLog || NetConfig.verbose) {
                    DebugLog.logError(TAG, StringDecoder.decode("", ""));
                }
                return true;
            }

            ByteBuffer writeBuf = writeReq.buffer;
            // Despite its name this is the byte count still to send when the attempt starts. The
            // log below reports bytes sent this attempt as initialPos minus remaining, for example
            // 1000 minus 600 gives 400.
            int initialPos = writeBuf.remaining();

            try {
                while (writeBuf.hasRemaining()) {
                    // A zero or negative write count ends the attempt instead of spinning on a
                    // full socket buffer.
                    if (conn.write(writeBuf) <= 0) {
                        // Socket buffer full — stop and retry when writable again
                        if (NetConfig.debugLog) {
                            Log.i(TAG, StringDecoder.decode("", ""));
                        }
                        int remaining = writeBuf.remaining();
                        if (NetConfig.debugLog) {
                            DebugLog.logError(TAG, StringDecoder.decode("",
                                    "") + (initialPos - remaining));
                        }
                        return false;
                    }
                }

                // Write completed successfully — remove from pending and release buffer
                pending.poll();
                // The buffer goes back to the pool only after poll, so a buffer never stays queued
                // once released.
                BufferPool.release(writeReq.buffer);
                conn.setLastActive(TimeTicker.now());
                if (NetConfig.debugLog) {
                    RequestPool debugReq = writeReq.request;
                    DebugLog.errorWithLocation(debugReq != null ? debugReq.key
                                    : StringDecoder.decode("",
                                    "") + initialPos);
                }

                // Writes carrying a sequence get an ACK packet for their request
                long writeSeq = writeReq.sequence;
                // Entries queued with NO_SEQUENCE, such as control messages from sendControl,
                // produce no acknowledgement. Others copy their sequence into the request's
                // ackNumber before a flag-16 packet is queued for that request.
                if (writeSeq != TcpConnection.NO_SEQUENCE) {
                    RequestPool req = writeReq.request;
                    req.ackNumber = writeSeq;
                    PacketSender.enqueuePacket(writeQueue, req, (byte) 16, BufferPool.acquire(), 0);
                }

            } catch (IOException e) {
                e.printStackTrace();
                // Any write error drops the whole connection, and true is returned so the caller
                // stops asking for OP_WRITE on it.
                SelectorLoop.disconnect(conn, writeQueue);
                return true;
            }
        }
    }

    // ── SELECT_CONNECT handler ──────────────────────────────────────────────

    public void onConnectable(SelectionKey key, Iterator keyIterator) {
        TcpConnection conn = (TcpConnection) key.attachment();
        DebugLog.logError(StringDecoder.decode("", ""),
                conn.host + StringDecoder.decode("", ""));

        try {
            // Called once the selector reports OP_CONNECT. A false result is treated as failure
            // and disconnects rather than waiting for another connect event.
            boolean connected = conn.finishConnect();

            if (connected) {
                // TCP connection established successfully
                if (conn.secure) {
                    // A completed secure connect resets the shared failure counter that
                    // finishSession increments, so host probing starts only after repeated
                    // failures in a row.
                    AppBootstrap.pendingCounter.set(0);
                }

                for (RequestPool req : conn.requests) {
                    // Every request sharing the connection moves to SYN_RECEIVED; only TCP
                    // requests are answered with a flag-18 packet.
                    req.state = PacketState.SYN_RECEIVED;
                    if (NetConfig.debugLog && req.isTcp) {
                        DebugLog.logError(TAG, req.key + StringDecoder.decode("", "")
                                        + req.id + StringDecoder.decode("",
                                        ""));
                    }
                    if (NetConfig.verbose && !req.isTcp) {
                        DebugLog.logError(TAG, req.key + StringDecoder.decode("", "")
                                        + req.id + StringDecoder.decode("", ""));
                    }
                    if (req.isTcp) {
                        PacketSender.enqueuePacket(writeQueue, req, (byte) 18, BufferPool.acquire(), 0);
                    }
                }

                conn.setLastActive(TimeTicker.now());
                // Replaces OP_CONNECT with read and write interest, so the next write-ready event
                // drains anything queued while connecting.
                conn.selectionKey.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                return;
            }

            // finishConnect returned false — connection failed
            SelectorLoop.disconnect(conn, writeQueue);
        } catch (Exception e) {
            e.printStackTrace();
            SelectorLoop.disconnect(conn, writeQueue);
        }
    }

    // ── SELECT_READ handler ─────────────────────────────────────────────────

    public void onReadable(SelectionKey key) {
        TcpConnection conn = (TcpConnection) key.attachment();
        // A connection already released back to its owner is ignored, even if its key was still
        // selected this round.
        if (conn.released) {
            return;
        }

        ByteBuffer buffer;
        if (conn.secure) {
            // Secure connections read into a per-connection buffer that survives between calls, so
            // a partial frame left by compact at the end of this method is completed by later
            // reads.
            buffer = conn.getReadBuffer();
        } else {
            buffer = BufferPool.acquire();
            // The read starts past space sized to a minimal IP header (40 bytes for IPv6, 20 for
            // IPv4) plus a TCP (20) or UDP (8) header. An IPv4 TCP request starts at 40, an IPv6
            // UDP one at 48.
            int skipBytes = (conn.requests.get(0).tunnel.ipv6 ? 40 : 20) + (conn.requests.get(0).isTcp ? 20 : 8);
            buffer.position(skipBytes);
        }

        SocketChannel channel = conn.channel;
        int bytesRead;
        try {
            bytesRead = channel.read(buffer);
            conn.setLastActive(TimeTicker.now());
            if (NetConfig.debugLog) {
                DebugLog.logError(TAG, StringDecoder.decode("",
                                "") + bytesRead);
            }
            if (bytesRead > 0 && conn.secure) {
                // Any successful secure read counts as proof the host is reachable and clears the
                // failure counter.
                AppBootstrap.pendingCounter.set(0);
            }
        } catch (Throwable t) {
            // The key is cancelled before teardown so the selector stops reporting this channel. A
            // plain connection reuses the read buffer for its reset packet.
            key.cancel();
            t.printStackTrace();
            if (conn.secure) {
                SelectorLoop.disconnect(conn, writeQueue);
            } else {
                PacketSender.sendReset(writeQueue, conn.requests.get(0), buffer);
            }
            return;
        }

        if (bytesRead == -1) {
            // End of stream — remote closed the connection
            key.cancel();
            // For a plain connection, end of stream drives its single request's close state:
            // ESTABLISHED moves to FIN_WAIT_1 and CLOSE_WAIT moves to LAST_ACK, each followed by a
            // flag-17 packet. In any other state the buffer is returned and nothing is sent.
            if (!conn.secure) {
                RequestPool req = conn.requests.get(0);
                req.remoteOpen = false;
                if (req.state == PacketState.ESTABLISHED) {
                    if (NetConfig.debugLog) {
                        DebugLog.logError(TAG, req.key + StringDecoder.decode("", "")
                                        + req.id + StringDecoder.decode("", ""));
                    }
                    req.state = PacketState.FIN_WAIT_1;
                } else {
                    if (req.state != PacketState.CLOSE_WAIT) {
                        BufferPool.release(buffer);
                        return;
                    }
                    if (NetConfig.debugLog) {
                        DebugLog.logError(TAG, req.key + StringDecoder.decode("", "")
                                        + req.id + StringDecoder.decode("",
                                        ""));
                    }
                    req.state = PacketState.LAST_ACK;
                }

                // The read buffer becomes the packet buffer here, so it is not released on this
                // path.
                PacketSender.enqueuePacket(writeQueue, req, (byte) 17, buffer, 0);
            } else {
                if (NetConfig.debugLog) {
                    DebugLog.logError(TAG, StringDecoder.decode("",
                            ""));
                }
                conn.closed = true;
                SelectorLoop.disconnect(conn, writeQueue);
            }
            return;
        }

        if (conn.secure) {
            // Flips from write mode to read mode. Bytes kept by an earlier compact are read before
            // the new ones.
            buffer.flip();

            // Process complete messages from the buffer
            while (buffer.remaining() >= 4) {
                // The mark lets an incomplete frame rewind to its length field, so the whole frame
                // is parsed again once more data arrives.
                buffer.mark();
                int messageLen = buffer.getInt();
                int available = buffer.remaining();
                // Lengths over 70000 end the session without the lost-connection flag. The size
                // check comes before the availability check, so an oversized frame is rejected
                // without waiting for its body.
                if (messageLen > 70000) {
                    buffer.clear();
                    SelectorLoop.finishSession(false, conn, writeQueue);
                    return;
                }
                if (available < messageLen) {
                    // Incomplete message — reset and wait for more data
                    buffer.reset();
                    break;
                }
                // A negative length passes the availability test above, since available is never
                // below zero, and is caught here.
                if (messageLen < 0) {
                    DebugLog.logError(TAG, StringDecoder.decode("", ""));
                    buffer.reset();
                    SelectorLoop.finishSession(false, conn, writeQueue);
                    return;
                }

                int savedLimit = buffer.limit();
                // Narrowing the limit to this frame keeps the decryptor from reading into the next
                // frame; savedLimit restores the view afterwards.
                buffer.limit(buffer.position() + messageLen);
                ByteBuffer decryptBuf = getThreadBuffer();
                try {
                    // Mode 3 decrypts with the connection's raw key; every other mode uses its
                    // secret key. Both write into the per-thread scratch buffer.
                    if (AesCipher.getInstance().getMode() == 3) {
                        AesCipher.getInstance().decryptWithKey(buffer, decryptBuf, conn.getKey());
                    } else {
                        AesCipher.getInstance().decryptWithSecretKey(buffer, decryptBuf, conn.getSecretKey());
                    }
                } catch (Exception e) {
                    DebugLog.logThrowable(e);
                    buffer.clear();
                    SelectorLoop.finishSession(false, conn, writeQueue);
                    // After a decrypt failure the session is finished, yet the loop exits by
                    // break, so the compact or release step below still runs on the cleared
                    // buffer.
                    break;
                }

                buffer.limit(savedLimit);
                // The decrypted body starts with a 2-byte request id and a 1-byte command; the
                // rest is payload for data frames or a subcommand byte for control frames.
                short reqId = decryptBuf.getShort();
                byte cmd = decryptBuf.get();

                RequestPool matchedReq = conn.findRequest(reqId);
                if (matchedReq == null) {
                    if (cmd == MessageBuilder.CMD_DATA) {
                        // Data for an unknown id is answered with control code 2 so the far end
                        // stops sending for it. Control frames for unknown ids are ignored.
                        SelectorLoop.sendControl(conn, key, reqId, (byte) 2);
                    }
                } else if (cmd == MessageBuilder.CMD_DATA) {
                    // Payload data packet
                    int payloadOffset = (matchedReq.tunnel.ipv6 ? 40 : 20) + (matchedReq.isTcp ? 20 : 8);
                    int payloadLen = decryptBuf.remaining();
                    int origLimit = decryptBuf.limit();
                    if (NetConfig.debugLog && matchedReq.isTcp || NetConfig.verbose && !matchedReq.isTcp) {
                        DebugLog.logError(TAG, matchedReq.key + StringDecoder.decode("", "")
                                        + reqId + StringDecoder.decode("", "") + payloadLen
                                        + StringDecoder.decode("", "")
                                        + (!matchedReq.isTcp));
                    }

                    // Payloads over 1400 bytes are cut into 1400-byte chunks, each in its own
                    // pooled buffer. For 3000 bytes the offsets 1400, 2800 and 4200 give chunks of
                    // 1400, 1400 and 200. For exactly 2800 the loop stops after two full chunks,
                    // because 4200 is not below 4200.
                    if (payloadLen > 1400) {
                        // Split payload across multiple write requests
                        int offset = 1400;
                        for (; offset < payloadLen + 1400; offset += 1400) {
                            int curPayloadLen;
                            if (offset > payloadLen) {
                                curPayloadLen = payloadLen % 1400;
                            } else {
                                curPayloadLen = 1400;
                            }
                            ByteBuffer newBuf = BufferPool.acquire();
                            newBuf.position(payloadOffset);
                            int limitBefore = decryptBuf.position();
                            // The limit is narrowed so put copies exactly one chunk. Position and
                            // limit are then set again so the next pass starts right after it.
                            decryptBuf.limit(limitBefore + curPayloadLen);
                            newBuf.put(decryptBuf);
                            decryptBuf.position(limitBefore + curPayloadLen);
                            decryptBuf.limit(origLimit);
                            if (matchedReq.isTcp) {
                                PacketSender.enqueuePacket(writeQueue, matchedReq, (byte) 24, newBuf, curPayloadLen);
                            } else {
                                PacketSender.enqueueRaw(writeQueue, matchedReq, newBuf, curPayloadLen);
                            }
                        }
                    } else {
                        // Single payload packet
                        ByteBuffer newBuf = BufferPool.acquire();
                        newBuf.position(payloadOffset);
                        newBuf.put(decryptBuf);
                        if (matchedReq.isTcp) {
                            PacketSender.enqueuePacket(writeQueue, matchedReq, (byte) 24, newBuf, payloadLen);
                        } else {
                            PacketSender.enqueueRaw(writeQueue, matchedReq, newBuf, payloadLen);
                        }
                    }

                    // For non-TCP requests on port 53, notify completion
                    if (!matchedReq.isTcp && matchedReq.destPort == 53) {
                        RequestPool.recycle(matchedReq);
                        matchedReq.connection.removeRequest(matchedReq);
                    }
                } else if (cmd == MessageBuilder.CMD_CONTROL) {
                    // Control packet (cmd=3)
                    byte subCmd = decryptBuf.get();
                    if (NetConfig.debugLog && matchedReq.isTcp || NetConfig.verbose && !matchedReq.isTcp) {
                        DebugLog.logError(TAG, matchedReq.key + StringDecoder.decode("", "")
                                        + reqId + StringDecoder.decode("", "")
                                        + (!matchedReq.isTcp) + StringDecoder.decode("",
                                        "") + matchedReq.state + StringDecoder.decode("", "")
                                        + subCmd);
                    }

                    // Any control frame marks the remote side as no longer open, whichever
                    // subcommand follows.
                    matchedReq.remoteOpen = false;

                    // Subcommand 1 is acted on only when no control state exists yet or this side
                    // already sent code 1, which sendControl records as FIN_WAIT_2. A TCP request
                    // records CLOSE_WAIT and, if established, begins closing with a flag-17
                    // packet. A non-TCP request is answered with code 3 and released at once.
                    if (subCmd == 1) {
                        PacketState ctrlState = matchedReq.controlState;
                        if (ctrlState != null && ctrlState != PacketState.FIN_WAIT_2) {
                            // nothing to do in this state
                        } else if (matchedReq.isTcp) {
                            matchedReq.controlState = PacketState.CLOSE_WAIT;
                            if (matchedReq.state == PacketState.ESTABLISHED) {
                                if (NetConfig.debugLog) {
                                    DebugLog.logError(TAG, matchedReq.key + StringDecoder.decode("", "")
                                                    + matchedReq.id + StringDecoder.decode("",
                                                    ""));
                                }
                                matchedReq.state = PacketState.FIN_WAIT_1;
                                PacketSender.enqueuePacket(writeQueue, matchedReq, (byte) 17, BufferPool.acquire(), 0);
                            }
                        } else {
                            if (NetConfig.verbose) {
                                DebugLog.logError(TAG, matchedReq.key + StringDecoder.decode("", "")
                                                + matchedReq.id + StringDecoder.decode("",
                                                ""));
                            }
                            SelectorLoop.sendControl(conn, key, reqId, (byte) 3);
                            // Request finished for UDP
                            matchedReq.finished = true;
                            ConnectionPool.getInstance().releaseConnection(matchedReq);
                        }
                    } else if (subCmd == 3) {
                        PacketState ctrlState = matchedReq.controlState;
                        if (ctrlState == PacketState.FIN_WAIT_2 || ctrlState == PacketState.CLOSE_WAIT) {
                            matchedReq.controlState = PacketState.LAST_ACK;
                            matchedReq.finished = true;
                            if (matchedReq.isTcp) {
                                if (NetConfig.debugLog) {
                                    DebugLog.logError(TAG, matchedReq.key + StringDecoder.decode("", "")
                                                    + matchedReq.id + StringDecoder.decode("",
                                                    ""));
                                }
                                matchedReq.state = PacketState.LAST_ACK;
                                PacketSender.enqueuePacket(writeQueue, matchedReq, (byte) 17, BufferPool.acquire(), 0);
                            } else {
                                matchedReq.finished = true;
                                ConnectionPool.getInstance().releaseConnection(matchedReq);
                            }
                        }
                    } else if (subCmd == 2) {
                        matchedReq.controlState = PacketState.RESET;
                        matchedReq.finished = true;
                        if (matchedReq.isTcp) {
                            PacketSender.enqueuePacket(writeQueue, matchedReq, (byte) 4, BufferPool.acquire(), 0);
                        }
                        matchedReq.finished = true;
                        ConnectionPool.getInstance().releaseConnection(matchedReq);
                    }
                }
            }

            // A fully consumed buffer goes back to the connection. Otherwise compact moves the
            // unread partial frame to the front, ready for the next read to append to.
            if (conn.secure && buffer.remaining() == 0) {
                conn.releaseReadBuffer();
            } else {
                buffer.compact();
            }
            return;
        }

        // A plain connection relays the bytes read as-is, placed after the reserved header room,
        // to its single request. TCP requests get a flag-24 packet; others go through enqueueRaw.
        RequestPool req = conn.requests.get(0);
        if (req.isTcp) {
            PacketSender.enqueuePacket(writeQueue, req, (byte) 24, buffer, bytesRead);
        } else {
            PacketSender.enqueueRaw(writeQueue, req, buffer, bytesRead);
        }
    }

    // ── Disconnect ──────────────────────────────────────────────────────────

    public static void disconnect(TcpConnection conn, BlockingQueue writeQueue) {
        // Counts as a lost connection, unlike the frame errors in onReadable, which pass false and
        // so never advance the failure counter.
        finishSession(true, conn, writeQueue);
    }

    // ── finishSession ───────────────────────────────────────────────────────

    public static void finishSession(boolean connectionLost, TcpConnection conn, BlockingQueue writeQueue) {
        // Tears down a connection and always ends with close. For secure connections a loss
        // increments the shared counter: when it reaches 3, for example the third loss with no
        // successful connect or read between, the host is probed. Because of short-circuiting, a
        // call with connectionLost false never increments it.
        if (conn.secure) {
            DebugLog.logError(TAG, StringDecoder.decode("",
                    ""));
            if (connectionLost && AppBootstrap.pendingCounter.incrementAndGet() >= 3) {
                NodeManager.getInstance().probeHost(conn.host);
            }
            conn.closed = connectionLost;
            if (conn.requests != null && !conn.requests.isEmpty()) {
                // Every TCP request multiplexed on the secure connection gets a reset. The first
                // failure stops the loop, but close still runs.
                for (int i = 0; i < conn.requests.size(); i++) {
                    try {
                        RequestPool req = conn.requests.get(i);
                        if (req.isTcp) {
                            PacketSender.sendReset(writeQueue, req, BufferPool.acquire());
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                        break;
                    }
                }
            }
        } else {
            // For non-secure: just notify first request
            if (conn.requests != null && !conn.requests.isEmpty()) {
                // Plain connections carry one request, so only element 0 is reset.
                RequestPool req = conn.requests.get(0);
                if (req.isTcp) {
                    PacketSender.sendReset(writeQueue, req, BufferPool.acquire());
                }
            }
        }
        conn.close();
    }

    // ── sendControl ─────────────────────────────────────────────────────────

    public static void sendControl(TcpConnection conn, SelectionKey key, short reqId, byte cmd) {
        // Validate connection state before sending
        if (conn.closed || !conn.ready || !conn.isConnected() || conn.getSocket().isOutputShutdown()) {
            return;
        }

        if (NetConfig.debugLog || NetConfig.verbose) {
            DebugLog.logError(TAG, conn.host + StringDecoder.decode("", "")
                            + reqId + StringDecoder.decode("", "") + cmd);
        }

        // A fresh builder per call; a build failure drops this control message without touching
        // state.
        ControlMessageBuilder encoder = new ControlMessageBuilder();
        encoder.id = reqId;
        encoder.command = cmd;
        encoder.connection = conn;

        ByteBuffer buf;
        try {
            buf = encoder.build();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Queued with NO_SEQUENCE so flushWrites sends no acknowledgement packet after writing it.
        conn.enqueueWrite(buf, TcpConnection.NO_SEQUENCE, null);

        // Arming OP_WRITE makes run call flushWrites on a later round, which sends the queued
        // message.
        key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
        RequestPool req = conn.findRequest(reqId);
        if (req != null) {
            // Records what this side sent: code 3 as LAST_ACK, code 1 as FIN_WAIT_2 and code 2 as
            // RESET. onReadable checks these states when the peer answers.
            if (cmd == 3) {
                req.controlState = PacketState.LAST_ACK;
            } else if (cmd == 1) {
                req.controlState = PacketState.FIN_WAIT_2;
            } else if (cmd == 2) {
                req.controlState = PacketState.RESET;
            }
        }

        // Also request OP_WRITE on the connection's own selection key
        SelectionKey ck = conn.selectionKey;
        if (ck != null && ck.isValid()) {
            ck.interestOps(ck.interestOps() | SelectionKey.OP_WRITE);
        }
    }

    // ── Selector rebuild ────────────────────────────────────────────────────

    /**
     * Moves all live registrations onto a freshly opened selector and closes the old one.
     */
    public final void rebuildSelector() {
        DebugLog.logError(TAG, StringDecoder.decode("", ""));
        // If a new selector cannot be opened the old one stays in use untouched. Otherwise every
        // registration is moved over, the old selector is closed and the service is pointed at the
        // new one.
        Selector oldSelector = getSelector();
        if (oldSelector != null) {
            Selector newSelector;
            try {
                newSelector = Selector.open();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            for (SelectionKey key : oldSelector.keys()) {
                TcpConnection conn = (TcpConnection) key.attachment();
                try {
                    // Keys already on the new selector are skipped. The interest set is read
                    // before cancel, because a cancelled key throws on interestOps.
                    if (key.isValid() && key.channel().keyFor(newSelector) == null) {
                        int interestOps = key.interestOps();
                        key.cancel();
                        // A key is re-registered only if it asked for events and its connection is
                        // unreleased, connected or still connecting, and open. Other keys stay
                        // cancelled and die with the old selector.
                        if (interestOps != 0 && !conn.released && (conn.isConnected() && conn.getSocket().isConnected() || conn.channel.isConnectionPending())
                                && !conn.getSocket().isClosed() && conn.channel.isOpen()) {
                            conn.selectionKey = conn.register(newSelector, interestOps, conn);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                oldSelector.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            try {
                // A non-blocking select on the new selector before it is published to the service.
                newSelector.selectNow();
            } catch (IOException e) {
                e.printStackTrace();
            }
            service.setWriteSelector(newSelector);
            try {
                // The short sleep and swallowed interrupt only pause the loop; the thread's
                // interrupt status is not restored.
                Thread.sleep(10L);
            } catch (InterruptedException e) {}
        }
    }

    // ── run ────────────────────────────────────────────────────────────────────

    @Override
    public void run() {
        Log.d(TAG, StringDecoder.decode("", ""));

        while (running) {
            try {
                // Waits at most NetConfig.timeoutMs, so idle maintenance and queued registrations
                // are handled at least that often.
                int selectedCount = getSelector().select(NetConfig.timeoutMs);
                // Merges registrations per connection by OR-ing their ops. Two entries for one
                // connection asking for OP_READ (1) and OP_WRITE (4) become a single mask of 5.
                Map opsMap = new HashMap();

                // Drain pending registrations
                while (true) {
                    Registration reg = (Registration) pendingRegistrations.poll();
                    if (reg == null) break;
                    Integer existingOps = (Integer) opsMap.get(reg.request.connection);
                    if (existingOps == null) {
                        existingOps = 0;
                    }
                    Integer combinedOps = existingOps.intValue() | reg.ops;
                    opsMap.put(reg.request.connection, combinedOps);
                    // The Registration is recycled once its connection and ops are copied into the
                    // map.
                    Registration.recycle(reg);
                }

                // Register combined interest ops for pending connections
                if (opsMap.size() > 0) {
                    Set connections = opsMap.keySet();
                    for (TcpConnection conn : (Set<TcpConnection>) connections) {
                        Integer regOps = (Integer) opsMap.get(conn);
                        // Released connections are skipped, so a registration that arrives after
                        // release cannot revive its key.
                        if (conn == null || conn.released) continue;

                        try {
                            SelectionKey existingKey = conn.selectionKey;
                            if (existingKey == null) {
                                // No selectionKey yet — register fresh on LchaService's selector
                                conn.selectionKey = conn.register(getSelector(), regOps.intValue(), conn);
                            } else if (!existingKey.isValid()) {
                                // Selector key is invalid — re-register
                                conn.selectionKey.cancel();
                                conn.selectionKey = conn.register(getSelector(), regOps.intValue(), conn);
                            } else {
                                // Existing valid key — add interest ops if needed
                                int currentOps = conn.selectionKey.interestOps();
                                // On a valid key only missing bits are added; existing interest
                                // ops are never removed here.
                                if ((currentOps & regOps.intValue()) != regOps.intValue()) {
                                    conn.selectionKey.interestOps(currentOps | regOps.intValue());
                                }
                            }
                        } catch (IOException e) {
                            DebugLog.errorWithLocation(StringDecoder.decode("",
                                    "") + regOps);
                            // A failed registration disconnects the connection as a lost one.
                            SelectorLoop.disconnect(conn, writeQueue);
                            Log.d(TAG, StringDecoder.decode("", ""), e);
                        }
                    }
                }

                // Zero ready keys triggers expiry of old pool entries using wall-clock time and
                // counts toward a selector rebuild.
                if (selectedCount == 0) {
                    // No keys ready — run periodic maintenance
                    ConnectionPool.getInstance().evictExpired(System.currentTimeMillis());

                    idleRounds++;
                    getSelector().selectedKeys().clear();

                    if (idleRounds > idleThreshold) {
                        rebuildSelector();
                        idleRounds = 0;
                    }
                } else {
                    // Keys are ready — reset idle counter
                    idleRounds = 0;

                    // Process selected keys from LchaService's selector
                    for (Iterator it = getSelector().selectedKeys().iterator(); it.hasNext() && !Thread.interrupted(); ) {
                        SelectionKey key = (SelectionKey) it.next();
                        it.remove();
                        if (!key.isValid()) continue; // Skip invalid keys

                        // Checks are exclusive: a key ready for both read and write is only read
                        // this round, and its write is flushed on a later one.
                        if (key.isConnectable()) {
                            onConnectable(key, it);
                        } else if (key.isReadable()) {
                            onReadable(key);
                        } else if (key.isWritable()) {
                            if (NetConfig.debugLog) {
                                DebugLog.errorWithLocation(StringDecoder.decode("",
                                        "") + ((TcpConnection) key.attachment()).host);
                            }
                            if (flushWrites(false, key, it)) {
                                if (key.isValid() && key.channel().isOpen()) {
                                    // Clears OP_WRITE once nothing is left to flush, so an empty
                                    // queue does not keep waking the selector.
                                    key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
                                }
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                // Any error is logged and the loop goes on to the next round while running stays
                // true.
                t.printStackTrace();
            }
        }
    }

}
