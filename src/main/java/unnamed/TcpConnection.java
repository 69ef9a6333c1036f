package unnamed;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.spec.SecretKeySpec;

/** TCP 連線的狀態容器。 */
public class TcpConnection {

    public static String TAG = "";
    public static long NO_SEQUENCE = -1L;
    /** A non-blocking client socket. */
    public SocketChannel channel;
    public long connectTime = 0L;
    public boolean connected = false;
    public ByteBuffer readBuffer;
    public byte[] keyBytes;
    public SecretKeySpec secretKey;

    public String host;
    public boolean secure = false;
    public long lastActive = 0L;
    public boolean ready = false;
    /** Notified when an unfinished request whose remote side is still open is removed. */
    public OnClientCloseListener closeListener;
    /** Requests currently in flight on this connection. */
    public CopyOnWriteArrayList<RequestPool> requests = new CopyOnWriteArrayList<>();
    public AtomicInteger sequenceCounter;
    /** Set once {@link #close()} has started. */
    public boolean closed = false;
    /** Buffers waiting to be written to the socket. */
    public Queue<WriteRequest> pendingWrites = new LinkedBlockingQueue<>();
    /** Set once {@link #close()} has released everything. */
    public boolean released = false;
    /** The time at which the last request was removed. */
    public long idleStartNanos = Long.MAX_VALUE;
    public SelectionKey selectionKey;

    /**
     * Opens a non-blocking channel for the given host.
     * @param host The host this connection is for.
     * @param secure true to request an encrypted tunnel.
     */
    public TcpConnection(String host, boolean secure) throws IOException {
        this.host = host;
        this.secure = secure;
        this.sequenceCounter = new AtomicInteger(0);
        this.channel = SocketChannel.open();
        this.channel.configureBlocking(false);
    }
    /**
     * Tracks the request and advances the sequence counter, wrapping back to 1
     * at {@link Short#MAX_VALUE}.
     * @param request The request to track.
     */
    public void addRequest(RequestPool request) {
        if(requests == null) {
            requests = new CopyOnWriteArrayList<>();
        }
        requests.add(request);
        if (sequenceCounter.get() >= Short.MAX_VALUE) {
            sequenceCounter.set(1);
        } else {
            sequenceCounter.incrementAndGet();
        }
    }

    /**
     * Stops tracking the request and, if nothing is left, stamps idleStartNanos.
     * An unfinished request whose remote side is still open is handed to the close listener.
     *
     * @param request The request to remove.
     */
    public void removeRequest(RequestPool request) {
        if(NetConfig.debugLog) {
            DebugLog.logError(TAG, String.format(StringDecoder.decode("", ""), request.id));
        }
        if(requests.remove(request)) {
            if (requests.size() == 0) {
                idleStartNanos = System.nanoTime();
            }
            if (!closed && !request.finished && secure && closeListener != null && request.remoteOpen) {
                DebugLog.logError(TAG, StringDecoder.decode("", "") + closed
                        + StringDecoder.decode("", "") + request.finished
                        + StringDecoder.decode("", "") + secure
                        + StringDecoder.decode("", "")
                        + StringDecoder.decode(closeListener == null ? "" : "", closeListener == null ? "" : ""));
                closeListener.onClientClose(request);
            }
        }
    }

    /**
     * Releases the buffers, the key and all requests, then closes the socket.
     */
    public void close() {
        closed = true;
        drainPendingWrites();
        if (readBuffer != null) {
            ConnectionBufferPool.release(readBuffer);
            readBuffer = null;
        }
        if (keyBytes != null) {
            SecureBytes.wipe(keyBytes);
            keyBytes = null;
        }
        if (requests != null && requests.size() > 0) {
            for (RequestPool request : requests) {
                RequestPool.recycle(request);
            }
            requests.clear();
        }
        if (channel != null) {
            AppUtils.closeQuietly(getSocket());
            channel = null;
        }
        released = true;
    }

    /**
     * Resets toward the app every request whose remote side is still open, discards the
     * others, then closes.
     */
    public void flushAndClose() {
        for (RequestPool request : requests) {
            if (!request.remoteOpen) {
                RequestPool.recycle(request);
                continue;
            }
            if (AppBootstrap.vpnService != null && AppBootstrap.isConnecting()) {
                ByteBuffer reset = BufferPool.acquire();
                PacketSender.sendReset(AppBootstrap.vpnService.packetQueue, request, reset);
            }
            RequestPool.recycle(request);
        }
        requests.clear();
        close();
    }
    public void closeChannel() throws IOException {
        if (channel != null) {
            channel.close();
        }
    }
    /** @see SocketChannel#connect(SocketAddress) */
    public void connect(SocketAddress remote) throws IOException {
        if(channel != null) {
            connected = channel.connect(remote);
            if(!connected) {
                connectTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * @return true once the connection is established.
     * @see SocketChannel#finishConnect()
     */
    public boolean finishConnect() throws IOException {
        if (channel != null) {
            connected = channel.finishConnect();
            return connected;
        }
        return false;
    }

    /** @return The shared key, or null if none was set. */
    public byte[] getKey() {
        return keyBytes;
    }


    public ByteBuffer getReadBuffer() {
        if(readBuffer == null) {
            readBuffer = ConnectionBufferPool.obtain();
        }
        return readBuffer;
    }

    public long getLastActive() {
        return lastActive;
    }

    public SecretKeySpec getSecretKey() {
        return secretKey;
    }


    public RequestPool findRequest(int id) {
        if(requests == null || requests.size() == 0) {
            return null;
        }
        for (RequestPool req : requests) {
            if (req.id == id) {
                return req;
            }
        }
        return null;
    }

    public Queue<WriteRequest> getPendingWrites() {
        return pendingWrites;
    }

    public boolean isConnected() {
        if(channel != null) {
            return channel.isConnected();
        } else {
            return false;
        }
    }

    public boolean enqueueWrite(ByteBuffer buffer, long sequence, RequestPool request) {
        WriteRequest entry = new WriteRequest();
        entry.buffer = buffer;
        entry.sequence = sequence;
        entry.request = request;
        return pendingWrites.offer(entry);
    }

    /** @see SocketChannel#register(Selector, int, Object) */
    public SelectionKey register(Selector selector, int ops, Object attachment) throws ClosedChannelException {
        if (channel == null) {
            throw new ClosedChannelException();
        }
        return channel.register(selector, ops, attachment);
    }

    /** Returns the read buffer to the pool; the next call to {@link #getReadBuffer()} obtains a fresh one. */
    public void releaseReadBuffer() {
        if (readBuffer != null) {
            ConnectionBufferPool.release(readBuffer);
            readBuffer = null;
        }
    }

    /**
     * Returns every un-written buffer to {@link BufferPool}
     */
    public void drainPendingWrites() {
        WriteRequest entry;
        while ((entry = pendingWrites.poll()) != null) {
            BufferPool.release(entry.buffer);
        }
    }

    /**
     * @param key The shared key bytes.
     */
    public void setKey(byte[] key) {
        this.keyBytes = key;
        if(AesCipher.useAes) {
            secretKey = new SecretKeySpec(key, StringDecoder.decode("", ""));
        } else {
            secretKey = new SecretKeySpec(key, StringDecoder.decode("", ""));
        }
    }

    /**
     * @param listener notified when an unfinished request whose remote side is still open is removed.
     */
    public synchronized void setOnClientCloseListener(OnClientCloseListener listener) {
        this.closeListener = listener;
    }

    public void setLastActive(long lastActive) {
        this.lastActive = lastActive;
    }

    /** @return The socket backing this connection. */
    public Socket getSocket() {
        if (channel != null) {
            return channel.socket();
        }
        return null;
    }

    public int write(ByteBuffer data) throws IOException {
        if (channel == null) {
            throw new IOException();
        }
        return channel.write(data);
    }
}
