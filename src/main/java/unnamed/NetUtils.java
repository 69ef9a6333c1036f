/*
 * Holds decoded string constants and a base Uri, both built once when the class loads, plus a
 * connectivity check. isNetworkConnected gets a system service from the application context and
 * returns true as soon as any network it lists is CONNECTED.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

public abstract class NetUtils {

    public static final String constantB = StringDecoder.decode("", "");
    public static final String constantC = StringDecoder.decode("", "");
    public static final String constantD = StringDecoder.decode("", "");
    public static final String constantE = StringDecoder.decode("", "");
    public static final String constantF = StringDecoder.decode("", "");
    public static final String constantG = StringDecoder.decode("", "");
    public static final String constantH = StringDecoder.decode("", "");
    public static final String constantI = StringDecoder.decode("", "");
    public static final String LOG_TAG = NetUtils.class.getSimpleName();
    public static Uri baseUri = Uri.parse(StringDecoder.decode("", ""));

    public static boolean isNetworkConnected() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) AppBootstrap.getApplication()
                        .getSystemService(StringDecoder.decode("", ""));
        if (connectivityManager == null) {
            return false;
        }
        // getAllNetworkInfo lists every network type, so a connected network of any type counts; a
        // null or empty array gives false.
        NetworkInfo[] allInfos = connectivityManager.getAllNetworkInfo();
        if (allInfos == null || allInfos.length <= 0) {
            return false;
        }

        for (int i = 0; i < allInfos.length; i++) {
            if (allInfos[i].getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }
        return false;

    }

}
