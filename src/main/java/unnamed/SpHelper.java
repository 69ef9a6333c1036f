/*
 * Wraps one SharedPreferences file opened in private mode, plus a single editor. The get methods
 * read prefs directly. The save methods put and commit at once, while the put methods only stage a
 * change until commit is called. Every instance method is synchronized on the instance, so calls
 * from different threads run one at a time.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public class SpHelper {
    public static final String PREFS_NAME = StringDecoder.decode("", "");
    public static SpHelper instance = null;
    public static SharedPreferences prefs = null;
    public SharedPreferences.Editor editor;

    /**
     * The body runs only while instance is null, so only the object created by getInstance gets an
     * editor; prefs is static and shared.
     */
    public SpHelper() {
        if (instance == null) {
            prefs = AppBootstrap.getApplication().getSharedPreferences(
                    StringDecoder.decode("", ""), Context.MODE_PRIVATE);
            editor = prefs.edit();
        }
    }

    public static SpHelper getInstance() {
        if (instance == null) {
            synchronized (SpHelper.class) {
                if (instance == null) {
                    instance = new SpHelper();
                }
            }
        }
        return instance;
    }

    public synchronized void commit() {
        // commit writes all staged changes synchronously on the calling thread; its boolean result
        // is ignored.
        editor.commit();
    }

    public synchronized boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public synchronized int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public synchronized long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public synchronized String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public synchronized void saveBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }

    public synchronized void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
    }

    public synchronized void saveInt(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }

    public synchronized void putInt(String key, int value) {
        editor.putInt(key, value);
    }

    public synchronized void saveLong(String key, long value) {
        editor.putLong(key, value);
        editor.commit();
    }

    public synchronized void putLong(String key, long value) {
        editor.putLong(key, value);
    }

    public synchronized void saveString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    public synchronized void putString(String key, String value) {
        editor.putString(key, value);
    }


}
