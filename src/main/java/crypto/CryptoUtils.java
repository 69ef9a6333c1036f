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
            String[] arrayStr = params.split(StringDecoder.decode("", ""));
            for (int i = 0; i < arrayStr.length; i++) {
                String[] secondArr = arrayStr[i].split(StringDecoder.decode("", ""));
                map.put(secondArr[0], secondArr.length > 1 ? secondArr[1] : "");
            }
        }
        UserManager.getInstance().fillParams(map);
        NetworkUtils.addCommonParams(AppBootstrap.getApplication(), map);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(StringDecoder.decode("", ""));
        stringBuilder.append(Signature.buildSignature(map));
        stringBuilder.append(StringDecoder.decode("", ""));
        if (!AppUtils.isBlank(UserManager.getInstance().getUserId())) {
            stringBuilder.append(StringDecoder.decode("", ""));
            stringBuilder.append(UserManager.getInstance().getUserId());
            stringBuilder.append(StringDecoder.decode("", ""));
        }
        stringBuilder.append(StringDecoder.decode("", ""));
        stringBuilder.append(StringDecoder.decode("", ""));
        return stringBuilder.toString();
    }

    public static String decryptToString(byte[] bArr, byte[] bArr2) {
        try {
            return new String(new GcmCipher().decrypt(bArr, bArr2), StandardCharsets.UTF_8);
        } catch (Exception unused) {
            return null;
        }
    }

    public static byte[] encryptBytes(byte[] bArr, byte[] bArr2) {
        try {
            return AesCipher.getInstance(true).encrypt(bArr, bArr2);
        } catch (Exception unused) {
            return null;
        }
    }

    public static byte[] decryptBytes(byte[] bArr, byte[] bArr2) {
        try {
            return AesCipher.getInstance(true).decrypt(bArr, bArr2);
        } catch (Exception unused) {
            return null;
        }
    }

    public static String decodeToString(String str) {
        if (AppUtils.isBlank(str)) {
            return "";
        }
        if (str.startsWith(StringDecoder.decode("", ""))) {
            return str;
        }
        return new String(Signature.gc(str), StandardCharsets.UTF_8);
    }

    public static String encodeBase64(byte[] bArr) {
        return Base64Codec.encode(bArr);
    }

    public static String getDeviceKey() {
        return AppUtils.getSignatureString();
    }

    public static byte[] decodeBase64(String str) {
        return Base64Codec.decode(str);
    }

    public static byte[] loadKeyBytes() {
        return UserManager.getInstance().getTokenBytes();
    }
}
