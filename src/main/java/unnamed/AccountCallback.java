package unnamed;

/**
 * 需要登录的操作的回调：账号就绪或失败。
 */
public interface AccountCallback {
    void onSuccess();

    void onFailure();
}
