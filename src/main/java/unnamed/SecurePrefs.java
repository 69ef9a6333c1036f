/*
 * Reads and writes single strings in the EncryptedSharedPreferences file named by PREFS_NAME. Each
 * call builds the master key and the encrypted preferences from the application context anew.
 * Preference keys are encrypted with AES256-SIV and values with AES256-GCM, under an AES256-GCM
 * master key.
 */
package unnamed;

import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

public abstract class SecurePrefs
{
    public static final String PREFS_NAME = StringDecoder.decode(
            ""
            ,"");

    public static String getSecureString(String key, String defa_value)
    {
        try {
            MasterKey masterKey = new MasterKey.Builder(AppBootstrap.getApplication())
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
                    AppBootstrap.getApplication(),
                    PREFS_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

            // Any failure, including key or file setup, returns defa_value, so a caller cannot
            // tell a missing key from an error.
            String value = sharedPreferences.getString(key, defa_value);
            return value;
        } catch (Throwable e) {
            return defa_value;
        }
    }

    public static void putSecureString(String key, String value)
    {
        try {
            MasterKey masterKey = new MasterKey.Builder(AppBootstrap.getApplication())
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
                    AppBootstrap.getApplication(),
                    PREFS_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

            // commit writes synchronously on the calling thread; any failure is printed and not
            // rethrown.
            sharedPreferences.edit().putString(key, value).commit();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
