/*
 * Static helpers used by the request layer. buildParams splits a query-like string into a map,
 * lets the user manager and network utilities add their own entries, and signs the result through
 * Signature. It then wraps the signature, and the user id when one is set, between decoded fixed
 * strings. The other methods are thin wrappers. The three cipher calls catch every exception and
 * return null, so callers must check for null.
 */
package crypto;

import com.drarobex.main.util.Signature;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import unnamed.AesCipher;
import unnamed.AppBootstrap;
import unnamed.AppUtils;
import unnamed.Base64Codec;
import unnamed.GcmCipher;
import unnamed.NetworkUtils;
import unnamed.UserManager;
import unnamed.StringDecoder;

public class CryptoUtils {
    public static String buildParams(String params) {
        Map map = new HashMap();
        if (!AppUtils.isBlank(params)) {
            // A blank input skips parsing, but the map still receives the user and common entries
            // below.
            String[] pairs = params.split(StringDecoder.decode("", ""));
            for (int i = 0; i < pairs.length; i++) {
                String[] pair = pairs[i].split(StringDecoder.decode("", ""));
                // A piece with no second part maps to an empty value, which buildSignature later
                // drops. A repeated key keeps its last value because put overwrites the earlier
                // one.
                map.put(pair[0], pair.length > 1 ? pair[1] : "");
            }
        }
        UserManager.getInstance().fillParams(map);
        NetworkUtils.addCommonParams(AppBootstrap.getApplication(), map);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(StringDecoder.decode("", ""));
        stringBuilder.append(Signature.buildSignature(map));
        stringBuilder.append(StringDecoder.decode("", ""));
        // The user id block is written only when getUserId is not blank, so a signed-out call
        // yields a shorter string.
        if (!AppUtils.isBlank(UserManager.getInstance().getUserId())) {
            stringBuilder.append(StringDecoder.decode("", ""));
            stringBuilder.append(UserManager.getInstance().getUserId());
            stringBuilder.append(StringDecoder.decode("", ""));
        }
        stringBuilder.append(StringDecoder.decode("", ""));
        stringBuilder.append(StringDecoder.decode("", ""));
        return stringBuilder.toString();
    }

    public static String decryptToString(byte[] data, byte[] key) {
        try {
            // A new GcmCipher is created on each call. Any failure, such as a wrong key or altered
            // data, returns null instead of throwing.
            return new String(new GcmCipher().decrypt(data, key), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] encryptBytes(byte[] data, byte[] key) {
        try {
            return AesCipher.getInstance(true).encrypt(data, key);
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] decryptBytes(byte[] data, byte[] key) {
        try {
            return AesCipher.getInstance(true).decrypt(data, key);
        } catch (Exception e) {
            return null;
        }
    }

    public static String decodeToString(String text) {
        if (AppUtils.isBlank(text)) {
            return "";
        }
        // Text that starts with the decoded prefix is returned unchanged. Anything else is passed
        // through native gc, and the returned bytes are read as UTF-8.
        if (text.startsWith(StringDecoder.decode("", ""))) {
            return text;
        }
        return new String(Signature.gc(text), StandardCharsets.UTF_8);
    }

    public static String encodeBase64(byte[] data) {
        return Base64Codec.encode(data);
    }

    public static String getDeviceKey() {
        return AppUtils.getSignatureString();
    }

    public static byte[] decodeBase64(String text) {
        return Base64Codec.decode(text);
    }

    public static byte[] loadKeyBytes() {
        return UserManager.getInstance().getTokenBytes();
    }
}
