package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 在后台线程执行任务（TaskExecutor、BackgroundRunner 与它是同一个类）。
 */
public final class BackgroundExecutor {
    public static final BackgroundExecutor instance = new BackgroundExecutor();
    public static final ExecutorService executor = Executors.newCachedThreadPool();

    private BackgroundExecutor() {
    }

    public static BackgroundExecutor getInstance() {
        return instance;
    }

    public static void execute(Runnable task) {
        executor.execute(task);
    }
}
