/*
 * Runs on its own thread and blocks on the selector it shares with the send loop. After each
 * wake-up it first registers the channels the sender has queued. It attaches each RegisterRequest
 * to its key and registers the key for reading. Then it reads one datagram from each readable
 * channel into a pooled buffer and hands that buffer to bufferQueue. The loop runs until running
 * is set to false.
 */
package unnamed;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;

/** UDP read side using a shared {@link Selector}. Each datagram is read into a
 *  pooled buffer behind room for its IP/UDP header and queued on {@link #bufferQueue}. */
public class UdpReadLoop implements Runnable {

    public static final String TAG = "";

    public Selector selector;
    public Queue<RegisterRequest> registrations;
    public volatile boolean running = true;
    public BlockingQueue<ByteBuffer> bufferQueue;

    public UdpReadLoop(BlockingQueue<ByteBuffer> bufferQueue,
                       Queue<RegisterRequest> registrations, Selector selector) {
        this.bufferQueue = bufferQueue;
        this.registrations = registrations;
        this.selector = selector;
    }

    @Override
    public void run() {
        Log.i(TAG, StringDecoder.decode("", ""));
        while (running) {
            try {
                // select blocks until a channel is readable or another thread calls wakeup(). The
                // sender calls wakeup right after queuing a registration.
                int n = selector.select();

                // Channels are registered on this thread because register blocks while another
                // thread is inside select on the same selector.
                for (;;) {
                    RegisterRequest req = registrations.poll();
                    if (req == null) {
                        break;
                    }
                    try {
                        req.channel.register(selector, SelectionKey.OP_READ, req);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                // A result of 0 usually follows a wakeup that only carried new registrations.
                if (n == 0) {
                    selector.selectedKeys().clear();
                    continue;
                }

                // Thread.interrupted stops the pass early and clears the interrupt flag. Keys that
                // are not readable are not removed from the selected set.
                for (Iterator<SelectionKey> it = selector.selectedKeys().iterator(); it.hasNext() && !Thread.interrupted(); ) {
                    SelectionKey key = it.next();
                    if (key.isValid() && key.isReadable()) {
                        it.remove();

                        try {
                            RegisterRequest keyAttachment = (RegisterRequest)key.attachment();
                            // Each buffer taken from the pool here is released back to the pool by
                            // the consumer of bufferQueue.
                            ByteBuffer receiveBuffer = BufferPool.acquire();
                            // Leave room for the IPv6 (40 + 8) or IPv4 (20 + 8) and UDP headers.
                            int offset = keyAttachment.packet.ipv6 ? 48 : 28;
                            ((Buffer)receiveBuffer).position(offset);
                            int len = ((DatagramChannel)key.channel()).read(receiveBuffer);
                            // The packet stored at registration receives the buffer and the
                            // payload length.
                            keyAttachment.packet.writeInto(receiveBuffer, len);
                            ((Buffer)receiveBuffer).position(offset + len);
                            bufferQueue.offer(receiveBuffer);

                            // A reply from port 53 means the DNS exchange is done, so the flow is
                            // asked to close after it.
                            if (keyAttachment.packet.udpHeader.port == 53) {
                                keyAttachment.closeAfterReply();
                            }
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } catch (Throwable e) {
                // Any failure is printed and the loop keeps serving other channels.
                e.printStackTrace();
            }
        }
    }
}
