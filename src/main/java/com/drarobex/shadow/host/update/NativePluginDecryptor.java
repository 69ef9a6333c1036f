package com.drarobex.shadow.host.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts schema-2 bundle files with AES-256-GCM. The key for an id is the candidate of an
 * enclosing withCandidate on this thread, otherwise the one the vault holds. The constructor does
 * no work, so it never throws.
 */
public final class NativePluginDecryptor implements BundleVerifier.Decryptor {
    private static final ThreadLocal<Map<String, byte[]>> CANDIDATES = ThreadLocal.withInitial(HashMap::new);
    private final PluginKeyVault vault;

    public NativePluginDecryptor(PluginKeyVault vault) {
        this.vault = vault;
    }

    /**
     * Runs the action with a copy of the key registered for keyId on this thread; the copy is
     * unregistered and zeroed afterwards.
     */
    public <T> T withCandidate(String keyId, byte[] key, Callable<T> action) throws Exception {
        byte[] copy = key.clone();
        Map<String, byte[]> candidates = CANDIDATES.get();
        byte[] previous = candidates.put(keyId, copy);
        try {
            return action.call();
        } finally {
            if (previous != null) candidates.put(keyId, previous);
            else candidates.remove(keyId);
            Arrays.fill(copy, (byte) 0);
        }
    }

    @Override
    public void decrypt(File encrypted, File destination, String keyId, byte[] nonce, byte[] aad)
            throws Exception {
        byte[] key = keyFor(keyId);
        boolean authenticated = false;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            cipher.updateAAD(aad);
            try (InputStream input = new FileInputStream(encrypted);
                 FileOutputStream output = new FileOutputStream(destination)) {
                byte[] buffer = new byte[64 * 1024];
                for (int read; (read = input.read(buffer)) > 0; ) {
                    byte[] part = cipher.update(buffer, 0, read);
                    if (part != null) output.write(part);
                }
                output.write(cipher.doFinal());
                output.getFD().sync();
            }
            authenticated = true;
        } finally {
            Arrays.fill(key, (byte) 0);
            // Nothing that failed authentication survives.
            if (!authenticated) destination.delete();
        }
    }

    /** A copy of the key for keyId; the caller zeroes it. */
    private byte[] keyFor(String keyId) throws Exception {
        byte[] candidate = CANDIDATES.get().get(keyId);
        if (candidate != null) return candidate.clone();
        if (keyId.startsWith("builtin-")) {
            // No key is compiled into this host build.
            throw new GeneralSecurityException("宿主没有内置此插件的解密密钥");
        }
        return vault.read(keyId);
    }
}
