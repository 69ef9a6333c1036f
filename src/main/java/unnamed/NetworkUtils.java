/*
 * Tracks signal strength from a default-network callback in a volatile static. It also classifies
 * the active network as a small integer type and adds shared fields to request parameter maps.
 * level stays 0 until registerNetworkCallback has run and a capability update arrives, and it
 * returns to 0 when the network is lost. Every method logs and absorbs failures instead of
 * throwing.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.util.Map;

/**
 * 网络状态与请求公共参数。
 * 网络类型：-1 无网络，1 移动网络，2 其他网络，3 Wi-Fi。
 */
public abstract class NetworkUtils {

    /** 渠道号。 */
    public static String channel = StringDecoder.decode("", "");

    /** 最近一次默认网络回调给出的信号强度，未知时为 0。 */
    public static volatile int level = 0;

    public static void registerNetworkCallback(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Each call registers another callback, and nothing in this class unregisters one.
            cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                    // getSignalStrength needs API 29; on older releases level is left as it was.
                    if (Build.VERSION.SDK_INT >= 29) {
                        int strength = capabilities.getSignalStrength();
                        // The unspecified sentinel is mapped to 0, so callers see a single value
                        // for unknown.
                        level = strength == NetworkCapabilities.SIGNAL_STRENGTH_UNSPECIFIED ? 0 : strength;
                    }
                }

                @Override
                public void onLost(Network network) {
                    level = 0;
                }
            });
        } catch (Throwable e) {
            DebugLog.logThrowable(e);
        }
    }

    public static int getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = cm.getActiveNetwork();
            // No active network and no capabilities for it both count as no network (-1).
            NetworkCapabilities capabilities = network == null ? null : cm.getNetworkCapabilities(network);
            if (capabilities == null) {
                return -1;
            }
            // Wi-Fi is checked before cellular, so a network reporting both transports is type 3.
            // Any other transport, such as Ethernet, falls through to 2.
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return 3;
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return 1;
            }
            return 2;
        } catch (Throwable e) {
            DebugLog.logThrowable(e);
            return -1;
        }
    }

    public static int getLevel() {
        return level;
    }

    /**
     * 加入每个请求都带的参数：渠道和版本号（已有的不覆盖）。
     */
    public static void addCommonParams(Context context, Map params) {
        if (params == null) {
            return;
        }
        // A value is added only when the map has no non-null value for that key, so
        // caller-supplied values win.
        if (params.get(StringDecoder.decode("", "")) == null) {
            params.put(StringDecoder.decode("", ""), channel);
        }
        try {
            // If the package lookup throws, the first parameter has already been added and only
            // the version is skipped.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (params.get(StringDecoder.decode("", "")) == null) {
                params.put(StringDecoder.decode("", ""), String.valueOf(info.versionCode));
            }
        } catch (Throwable e) {
            DebugLog.logThrowable(e);
        }
    }
}
