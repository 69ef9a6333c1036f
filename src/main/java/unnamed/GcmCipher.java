package unnamed;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class GcmCipher extends  AesCipher {

    public static final String transformation = StringDecoder.decode("", "");
    public static final String algorithm = StringDecoder.decode("", "");

    public static ThreadLocal cipherHolder = new ThreadLocal() {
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
    public SecretKeySpec createKey(byte[] bArr) {
        //byte[]转成密钥--javax.crypto.spec.SecretKeySpec
        return new SecretKeySpec(bArr, algorithm);
    }

    @Override
    public javax.crypto.Cipher getCipher() {
        return (javax.crypto.Cipher) cipherHolder.get();
    }

    @Override
    public void initCipher(javax.crypto.Cipher cipher, int i, SecretKeySpec secretKeySpec, byte[] bArr) throws NoSuchAlgorithmException, NoSuchPaddingException {
        GCMParameterSpec gCMParameterSpec = new GCMParameterSpec(128, bArr);
        try{
            cipher.init(i, secretKeySpec, gCMParameterSpec);
        }catch (Throwable th){
            th.printStackTrace();
            Cipher cipher2 = Cipher.getInstance(transformation);
            cipherHolder.set(cipher2);
            try{
                cipher2.init(i, secretKeySpec, gCMParameterSpec);
            }catch (Throwable th2){
                th2.printStackTrace();
            }
        }
    }
}
