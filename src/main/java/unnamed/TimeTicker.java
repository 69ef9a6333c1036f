/*
 * Gives callers a cheap, coarse clock. now() returns the last time a daemon thread stored, and
 * that time is refreshed every period. Readings can therefore lag the real time by up to one
 * period. The shared instance uses a 5-second period and is created on the first call to now().
 * Each constructor starts its own scheduler thread.
 */
package unnamed;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Keeps a coarse current time that a daemon thread refreshes at a fixed period.
 */
public class TimeTicker {

    public final long periodMillis;

    /**
     * The field is volatile so that threads calling now() see the scheduler thread's writes.
     */
    public volatile long lastTick;

    public static long now() {
        return Holder.instance.getLastTick();
    }

    public TimeTicker(long periodMillis) {
        this.periodMillis = periodMillis;
        // The constructor stores the time once so that reads before the first tick do not return
        // 0.
        this.lastTick = System.currentTimeMillis();
        start();
    }

    public static abstract class Holder {
        /**
         * The JVM initializes a class lazily and in a thread-safe way, so the first call to now()
         * creates exactly one instance.
         */
        public static final TimeTicker instance = new TimeTicker(5000L);
    }

    public final long getLastTick() {
        return lastTick;
    }

    public final void start() {
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, StringDecoder.decode("", ""));
            // As a daemon thread, the ticker does not keep the process alive.
            t.setDaemon(true);
            return t;
        });

        scheduler.scheduleAtFixedRate(() -> {
            lastTick = System.currentTimeMillis();
        }, periodMillis, periodMillis, TimeUnit.MILLISECONDS);
    }

}
