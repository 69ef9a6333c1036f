/*
 * Single no-argument callback, invoked once a favorite-site save has gone through.
 */
package unnamed;

/**
 * 收藏网站已保存。
 */
public interface FavoriteCallback {
    void onSuccess();
}
