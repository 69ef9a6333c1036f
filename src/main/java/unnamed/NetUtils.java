package unnamed;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

public abstract class NetUtils {

    public static final String constantB = StringDecoder.a("", "");
    public static final String constantC = StringDecoder.a("", "");
    public static final String constantD = StringDecoder.a("", "");
    public static final String constantE = StringDecoder.a("", "");
    public static final String constantF = StringDecoder.a("", "");
    public static final String constantG = StringDecoder.a("", "");
    public static final String constantH = StringDecoder.a("", "");
    public static final String constantI = StringDecoder.a("", "");
    public static final String LOG_TAG = NetUtils.class.getSimpleName();
    public static Uri baseUri = Uri.parse(StringDecoder.a("", ""));

    public static boolean isNetworkConnected() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) AppBootstrap.getApplication()
                        .getSystemService(StringDecoder.a("", ""));
        if (connectivityManager == null) {
            return false;
        }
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
