package unnamed;

/**
 * 请求的基类：日志任务名与网络状态，子类可替换日志输出和网络状态来源。
 */
public abstract class BaseRequestTask {
    public String taskName;
    public NetworkState networkState;

    public String createTaskName() {
        return getClass().getSimpleName();
    }

    public NetworkState createNetworkState() {
        return null;
    }

    public HttpLogger createLogger() {
        return null;
    }
}
