/*
 * Keeps pooled TcpConnection objects grouped by a string key, with each key mapped to a
 * CopyOnWriteArrayList, and hands out one that is open and not overloaded. addConnection and
 * releaseConnection start the shared cleanupTask on the daemon executor whenever cleanupScheduled
 * is false. The task then loops on evictExpired, which drops stale connections and returns how
 * long to wait. When evictExpired returns -1 (the app is not connecting, or no counted connection
 * remains), it clears cleanupScheduled and the task ends, so the next add or release starts it
 * again. getInstance lazily builds one shared pool with a 150 second idle timeout.
 */
package unnamed;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ConnectionPool {
    public static final Executor THREAD_POOL_EXECUTOR;
    public static volatile ConnectionPool instance;

    static {
        // Core size 0, an unbounded maximum, a 60 second idle reap and a SynchronousQueue mean
        // every execute either reuses an idle thread or creates a new one, so cleanupTask never
        // waits in a queue behind other work.
        THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), AppUtils.newDaemonThreadFactory(StringDecoder.decode(
                "", ""), true));
    }

    /**
     * Loops until evictExpired returns -1. A positive result means at least one connection was
     * counted, so the task sleeps that many milliseconds on the pool's monitor. An interrupt is
     * swallowed and just triggers another eviction pass.
     */
    public final Runnable cleanupTask = new Runnable() {
        public void run() {
            while (true) {
                long waitMillis = evictExpired(System.currentTimeMillis());
                if (waitMillis == -1)
                    return;
                if (waitMillis > 0) {
                    synchronized (ConnectionPool.this) {
                        try {

                            DebugLog.errorWithLocation(StringDecoder
                                    .decode("", "") + waitMillis
                                    + StringDecoder.decode("", ""));

                            // The timed wait releases the pool's monitor while sleeping and
                            // returns after waitMillis, or earlier if the pool object is notified
                            // or the thread is interrupted.
                            ConnectionPool.this.wait(waitMillis);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
            }
        }

    };

    /**
     * Idle limit in milliseconds, compared against now minus a connection's last activity; the
     * no-argument constructor makes it 150000.
     */
    public final long idleTimeoutMillis;

    /**
     * Raw map from key String to a CopyOnWriteArrayList of TcpConnection. The copy-on-write lists
     * let evictExpired and closeAll remove entries while iterating, because each loop walks a
     * snapshot.
     */
    public final ConcurrentHashMap connections =
            new ConcurrentHashMap();

    /**
     * True while a cleanupTask run is scheduled. It is set by addConnection and releaseConnection
     * and cleared by evictExpired whenever it returns -1.
     */
    public boolean cleanupScheduled;

    /**
     * Queue passed to SelectorLoop.disconnect for connections whose connect attempt timed out; it
     * stays null until setQueue is called.
     */
    public BlockingQueue cleanupQueue;


    public ConnectionPool() {
        this(150, TimeUnit.SECONDS);
    }

    public ConnectionPool(long keepAliveDuration, TimeUnit timeUnit) {
        this.idleTimeoutMillis = timeUnit.toMillis(keepAliveDuration);
    }

    public static ConnectionPool getInstance() {
        if (instance == null) {
            synchronized (ConnectionPool.class) {
                if (instance == null) {
                    instance = new ConnectionPool();
                }
            }
        }
        return instance;
    }

    /**
     * Returns -1 at once when AppBootstrap.isConnecting() is false. Otherwise it drops keys whose
     * list is missing or empty, then sorts each connection into one of four cases: a connect
     * attempt past NetConfig.timeoutMs is disconnected, lastActive 0 is skipped, idle too long or
     * a dead channel or socket is closed, and the rest are counted. Example: timeout 150000 and
     * lastActive 100000 ms ago, so the connection is kept, count is 1 and the result is 150000.
     */
    public long evictExpired(long now) {
        DebugLog.errorWithLocation(StringDecoder.decode("",
                ""));

        if (!AppBootstrap.isConnecting()) {
            cleanupScheduled = false;
            return -1;
        }

        int count = 0;
        for (final Object element : connections.keySet()) {
            String name = (String) element;
            CopyOnWriteArrayList list = (CopyOnWriteArrayList) connections
                    .get(name);
            if (list == null || list.size() == 0) {
                connections.remove(name);
                continue;
            }
            for (final Object ele : list) {
                TcpConnection tcpConn = (TcpConnection) ele;

                // 上一个还没连接成功的
                if (!tcpConn.connected &&
                        tcpConn.connectTime != 0 &&
                        (System.currentTimeMillis() - tcpConn.connectTime) > NetConfig.timeoutMs) {
                    // The connect timeout reads the clock directly rather than using now. A
                    // connectTime of 0 means no attempt was recorded, so such connections fall
                    // through to the idle checks.
                    list.remove(tcpConn);
                    AppBootstrap.pendingCounter.set(3);

                    SelectorLoop.disconnect(tcpConn, getQueue());

                    continue;
                }

                // A lastActive of 0 skips both the idle and the channel checks, so such a
                // connection is never evicted here and also does not count toward keeping the task
                // alive.
                if (tcpConn.getLastActive() == 0) {
                    continue;
                }

                if (now - tcpConn.getLastActive() > idleTimeoutMillis
                        || tcpConn.channel == null
                        || tcpConn.channel.isOpen() == false
                        || tcpConn.getSocket().isClosed()) {
                    list.remove(tcpConn);
                    DebugLog.errorWithLocation(StringDecoder.decode("",
                            "") + tcpConn.host);

                    tcpConn.close();
                    continue;
                }
                count++;
            }
        }
        // Waiting the full idle timeout between passes lets a connection live up to twice the
        // timeout. Example: timeout 150 s and last activity at t=0, the moment of a pass; at t=150
        // its idle time of 150 is not greater than 150, so it survives until the pass at t=300.
        if (count > 0)
            return idleTimeoutMillis;

        cleanupScheduled = false;
        return -1;
    }

    /**
     * Removes each connection from its list before calling flushAndClose, skips null lists, then
     * clears the map. cleanupScheduled is left as is, so a running cleanupTask ends at its next
     * pass when it finds nothing to count.
     */
    public void closeAll() {
        for (final Object connection : connections.keySet()) {
            String name = (String) connection;
            CopyOnWriteArrayList list = (CopyOnWriteArrayList) connections
                    .get(name);
            if (list == null) {
                continue;
            }
            for (final Object ele2 : list) {
                TcpConnection tcpConn = (TcpConnection) ele2;
                list.remove(tcpConn);
                tcpConn.flushAndClose();
            }
        }
        connections.clear();
    }

    public void shutdown() {
        closeAll();
    }

    /**
     * Returns the first connection, in insertion order, that is not marked closed, has an open and
     * connected channel and a connected socket, and has fewer than 500 requests. It returns null
     * when the key is absent, the list is empty or nothing qualifies. The connection stays in the
     * list, so several callers may share it.
     */
    public TcpConnection getConnection(String key) {
        CopyOnWriteArrayList list = (CopyOnWriteArrayList) connections.get(key);
        if (list == null || list.size() == 0) {
            return null;
        }

        for (int j = 0; j < list.size(); j++) {
            TcpConnection tunnelConnection = (TcpConnection) list.get(j);
            if (tunnelConnection.channel == null
                    || tunnelConnection.closed
                    || !tunnelConnection.channel.isOpen()
                    || !tunnelConnection.channel.isConnected()
                    || !tunnelConnection.getSocket().isConnected()) {
                continue;
            }
            if (tunnelConnection.requests != null
                    && tunnelConnection.requests.size() >= 500) {
                continue;
            }
            if (NetConfig.debugLog) {
                DebugLog.errorWithLocation(StringDecoder.decode("",
                        ""));
            }
            return tunnelConnection;
        }
        return null;
    }

    public BlockingQueue getQueue() {
        return cleanupQueue;
    }

    public void setQueue(BlockingQueue queue) {
        this.cleanupQueue = queue;
    }

    /**
     * Starts the cleanup loop if none is scheduled, then appends the connection to its key's list,
     * creating the list on first use. Duplicates are not checked, so adding the same connection
     * twice lists it twice.
     */
    public void addConnection(String key, TcpConnection connection) {
        if (!cleanupScheduled) {
            cleanupScheduled = true;
            THREAD_POOL_EXECUTOR.execute(cleanupTask);
        }
        CopyOnWriteArrayList tunnelConnections = (CopyOnWriteArrayList) connections
                .get(key);
        if (null == tunnelConnections) {
            tunnelConnections = new CopyOnWriteArrayList();
            connections.put(key, tunnelConnections);
        }
        tunnelConnections.add(connection);
    }

    /**
     * Starts the cleanup loop if needed, then detaches the request from its connection and hands
     * the request object to RequestPool.recycle, after which the caller must not use it.
     */
    public void releaseConnection(RequestPool request) {
        if (!cleanupScheduled) {
            cleanupScheduled = true;
            THREAD_POOL_EXECUTOR.execute(cleanupTask);
        }
        request.connection.removeRequest(request);
        RequestPool.recycle(request);
    }

}
