package unnamed;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * 隧道与本地数据的加解密模板：子类给出模式、密钥、Cipher 实例及其初始化。
 * 密文格式：12 字节随机 IV + 加密结果（含认证标签）。
 */
public abstract class AesCipher {

    public static final int IV_LENGTH = 12;

    /** 平台提供了所选的 AES 加密实现。 */
    public static boolean useAes;
    public static volatile AesCipher instance;

    /** 启动时选定隧道所用的加密实现，并检查平台能否提供它。 */
    public static void initialize() {
        AesCipher cipher = new GcmCipher();
        try {
            useAes = cipher.getCipher() != null;
        } catch (RuntimeException e) {
            useAes = false;
            DebugLog.logThrowable(e);
        }
        instance = cipher;
    }

    public static AesCipher getInstance() {
        if (instance == null) {
            initialize();
        }
        return instance;
    }

    /** fresh 为 true 时返回一个独立的新实例，否则返回共用实例。 */
    public static AesCipher getInstance(boolean fresh) {
        return fresh ? new GcmCipher() : getInstance();
    }

    public abstract byte getMode();

    public abstract SecretKeySpec createKey(byte[] key);

    public abstract Cipher getCipher();

    public abstract void initCipher(Cipher cipher, int mode, SecretKeySpec key, byte[] iv)
            throws NoSuchAlgorithmException, NoSuchPaddingException;

    /** 初始化后取 Cipher：initCipher 失败时子类可能换了新实例。 */
    public final Cipher prepare(int mode, SecretKeySpec key, byte[] iv) throws Exception {
        initCipher(getCipher(), mode, key, iv);
        return getCipher();
    }

    public byte[] encrypt(byte[] data, byte[] key) throws Exception {
        byte[] iv = AppUtils.nextRandomBytes();
        Cipher cipher = prepare(Cipher.ENCRYPT_MODE, createKey(key), iv);
        byte[] sealed = cipher.doFinal(data);
        byte[] out = new byte[IV_LENGTH + sealed.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
        return out;
    }

    public byte[] decrypt(byte[] data, byte[] key) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        System.arraycopy(data, 0, iv, 0, IV_LENGTH);
        Cipher cipher = prepare(Cipher.DECRYPT_MODE, createKey(key), iv);
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }

    /** 把 in 的剩余明文加密后写入 out（先写 IV）。 */
    public void encryptWithSecretKey(ByteBuffer in, ByteBuffer out, SecretKeySpec key) throws Exception {
        byte[] iv = AppUtils.nextRandomBytes();
        Cipher cipher = prepare(Cipher.ENCRYPT_MODE, key, iv);
        out.put(iv, 0, IV_LENGTH);
        cipher.doFinal(in, out);
    }

    public void decryptWithKey(ByteBuffer in, ByteBuffer out, byte[] key) throws Exception {
        decryptWithSecretKey(in, out, createKey(key));
    }

    /** 解密 in 的剩余部分（IV + 密文）到 out，out 翻转后供读取。 */
    public void decryptWithSecretKey(ByteBuffer in, ByteBuffer out, SecretKeySpec key) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        in.get(iv);
        Cipher cipher = prepare(Cipher.DECRYPT_MODE, key, iv);
        cipher.doFinal(in, out);
        ((Buffer) out).flip();
    }

    /** 加密后的长度。 */
    public int sealedLength(int plainLength) {
        return IV_LENGTH + plainLength + 16;
    }
}
