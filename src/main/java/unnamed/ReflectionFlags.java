/*
 * Calls a static int-taking method, found by reflection on a class named by a decoded string, with
 * flag 32, and on success sets mode to 2 and derives size from the network level. A failure to
 * load, find or invoke, or a null method, counts as unsupported.
 */
package unnamed;

import java.lang.reflect.Method;

public abstract class ReflectionFlags {
    public static int mode = 0;
    public static int size = 0;

    public static boolean isSupported() {
        return checkFlag(32);
    }

    public static boolean checkFlag(int flag) {
        try {
            Class clazz = Class.forName(StringDecoder.decode("", ""));
            Method method = AppUtils.findMethod(clazz, StringDecoder.decode("", ""), int.class);
            if (method != null) {
                return (Boolean)method.invoke(null, flag);
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static final String flagClassName = StringDecoder.decode("", "");

    public static boolean tryEnable() {
        if (isSupported()) {
            mode = 2;
            // Integer division, so a level of 10 gives 3.
            size = NetworkUtils.getLevel() / 3;
        }
        // Runs the reflective check a second time instead of reusing the first result.
        return isSupported();
    }
}
