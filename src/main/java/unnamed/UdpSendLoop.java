/*
 * Serves the send side of UDP on its own thread, taking one packet at a time. It looks up a
 * connected DatagramChannel keyed by destination address, port, protocol and source port. On a
 * miss it opens a new channel: it protects the socket, binds it, connects it, makes it
 * non-blocking and caches it. Then it gives a RegisterRequest to the read loop through
 * registerQueue and wakes the shared selector. In every path that gets past take, the packet
 * buffer goes back to BufferPool, and once running is false all cached channels are closed.
 */
package unnamed;

import android.util.Log;

import com.drarobex.main.LchaService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;

/** UDP send side. Takes one packet at a time off {@link #sendQueue}, picks a
 *  connected {@link DatagramChannel} from {@link #channelCache}, writes, and
 *  returns the buffer to {@link BufferPool}. */
public class UdpSendLoop implements Runnable {

    public static final String TAG = "";

    public BlockingQueue<TunnelPacket> sendQueue;

    /** Bounded connected-channel pool. Eviction closes the channel. */
    public LruMap channelCache = new LruMap(50,
            new LruMap.EvictionListener() {
        @Override
        public void onEvicted(Map.Entry eldest) {
            // Closing a channel also cancels its selector key, so the read loop stops getting
            // replies for that flow.
            try {
                DatagramChannel channel = (DatagramChannel) eldest.getValue();
                channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    });

    public Selector selector;

    public Queue<RegisterRequest> registerQueue;
    public volatile boolean running = true;
    public LchaService service;

    public UdpSendLoop(BlockingQueue<TunnelPacket> sendQueue, Queue<RegisterRequest> registerQueue, Selector selector, LchaService service) {
        this.sendQueue = sendQueue;
        this.registerQueue = registerQueue;
        this.selector = selector;
        this.service = service;
    }

    public final void closeAllChannels() {
        // Removing entries through the iterator empties the cache while the channels are being
        // closed.
        Iterator it = channelCache.entrySet().iterator();
        while (it.hasNext()) {
            closeChannel((DatagramChannel) ((Map.Entry) it.next()).getValue());
            it.remove();
        }
    }

    public final void closeChannel(DatagramChannel channel) {
        try {
            channel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        Log.i(TAG, StringDecoder.decode("", ""));
        while (running) {
            try {
                // take blocks until a packet arrives.
                TunnelPacket packet = sendQueue.take();

                InetAddress destAddr = packet.destinationAddress;
                // Only the connect target changes here. The cache key below still uses the
                // packet's own destination, so DNS flows are keyed by the original server but
                // connected to activeDns.
                if (packet.udpHeader.port == 53) {
                    // DNS queries are sent to the service's DNS server.
                    destAddr = LchaService.activeDns;
                }
                DatagramChannel channel;

                int port = packet.udpHeader.port;
                // The fields are joined with separators, so each destination, port, protocol and
                // source port combination gets its own channel.
                String key = new StringBuilder(packet.destinationAddress.getHostAddress())
                        .append(StringDecoder.decode("", ""))
                        .append(packet.udpHeader.port)
                        .append(StringDecoder.decode("", ""))
                        .append(packet.udpHeader.protocol)
                        .append(StringDecoder.decode("", ""))
                        .append(packet.udpHeader.sourcePort)
                        .toString();
                DebugLog.logError(TAG, StringDecoder.decode("", "") + key);

                channel = (DatagramChannel) channelCache.get(key);
                if (channel == null) {
                    channel = DatagramChannel.open();
                    // The socket is protected before it is bound or connected, so none of its
                    // traffic leaves before protect runs.
                    service.protect(channel.socket());
                    // Binding to null picks an ephemeral local port.
                    channel.socket().bind(null);
                    try {
                        // For a datagram socket, connect only fixes the peer address. If it fails,
                        // the channel is closed and the packet is dropped with its buffer
                        // released.
                        channel.connect(new InetSocketAddress(destAddr, port));
                    } catch (IOException e) {
                        DebugLog.logErrorWithThrowable(TAG, StringDecoder.decode("", "") + key, e);
                        closeChannel(channel);
                        // Packet will be skipped.
                        BufferPool.release(packet.buffer);
                        continue;
                    }
                    // The channel must be non-blocking before the read loop registers it, or
                    // register throws IllegalBlockingModeException.
                    channel.configureBlocking(false);

                    packet.markConnected();
                    channelCache.put(key, channel);

                    // The packet that opened the flow rides along as the attachment, and the read
                    // loop uses it for every reply on this channel.
                    RegisterRequest req = new RegisterRequest();
                    req.packet = packet;
                    req.channel = channel;
                    req.channelCache = channelCache;
                    registerQueue.offer(req);

                    // wakeup makes the read loop's select return so it registers the new channel
                    // right away.
                    selector.wakeup();
                }

                ByteBuffer buffer = packet.buffer;
                try {
                    // The loop keeps calling write until the buffer has no bytes left.
                    while (buffer.hasRemaining()) {
                        channel.write(buffer);
                    }
                } catch (IOException e) {
                    DebugLog.logErrorWithThrowable(TAG, StringDecoder.decode("", "") + key, e);
                    // Dropping the failed channel from the cache makes the next packet for this
                    // key open a fresh channel.
                    channelCache.remove(key);
                    closeChannel(channel);
                }
                // The buffer is released whether the write succeeded or failed.
                BufferPool.release(packet.buffer);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // Runs after the loop stops and closes every channel still cached.
        closeAllChannels();
    }
}
