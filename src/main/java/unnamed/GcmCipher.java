/*
 * A subclass of AesCipher that supplies each thread its own Cipher and sets it up with GCM
 * parameters built from the given IV and a 128-bit tag. If init throws, it builds a fresh Cipher,
 * stores it for the current thread, and retries once. A second failure is only printed.
 */
package unnamed;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class GcmCipher extends  AesCipher {

    public static final String transformation = StringDecoder.decode("", "");
    public static final String algorithm = StringDecoder.decode("", "");

    /**
     * A Cipher is not safe for concurrent use, so each thread lazily gets its own instance. A
     * missing algorithm fails at first use with a RuntimeException.
     */
    public static ThreadLocal<Cipher> cipherHolder = new ThreadLocal<Cipher>() {
        @Override
        public Cipher initialValue() {
            try {
                return Cipher.getInstance(StringDecoder.decode("", ""));
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                throw new RuntimeException(e);
            }
        }
    };

    @Override
    public byte getMode() {
        return 2;
    }

    @Override
    public SecretKeySpec createKey(byte[] key) {
        //byte[]转成密钥--javax.crypto.spec.SecretKeySpec
        return new SecretKeySpec(key, algorithm);
    }

    @Override
    public Cipher getCipher() {
        return cipherHolder.get();
    }

    @Override
    public void initCipher(Cipher cipher, int mode, SecretKeySpec key, byte[] iv) throws NoSuchAlgorithmException, NoSuchPaddingException {
        // The 128 is the authentication tag length in bits, as GCMParameterSpec expects.
        GCMParameterSpec spec = new GCMParameterSpec(128, iv);
        try{
            cipher.init(mode, key, spec);
        }catch (Throwable th){
            th.printStackTrace();
            // A GCM Cipher can refuse to be initialized again, for example when encrypting with
            // the same key and IV it just used. A new instance avoids that state and replaces the
            // thread's cached one.
            Cipher freshCipher = Cipher.getInstance(transformation);
            cipherHolder.set(freshCipher);
            try{
                freshCipher.init(mode, key, spec);
            }catch (Throwable th2){
                th2.printStackTrace();
            }
        }
    }
}
