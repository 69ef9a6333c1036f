/*
 * Stands in for the device's AndroidKeyStore provider under Robolectric by registering a provider
 * of that name with an AES KeyGenerator and a KeyStore. Generator creates random AES keys sized by
 * the KeyGenParameterSpec it was given and files them under the spec's alias in the static KEYS
 * map. Store answers lookups, alias listings and deletions from that same map. install must run
 * before code asks for the provider, and keys live for the whole JVM unless deleted, so they carry
 * over between tests.
 */
package com.drarobex.shadow.host.update;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import android.security.keystore.KeyGenParameterSpec;

/**
 * The device's "AndroidKeyStore" JCA provider, which Robolectric lacks: secret keys made by its
 * KeyGenerator stay in memory under their alias.
 */
public final class TestKeyStore extends Provider {
    /**
     * Generator and Store lock on TestKeyStore.class around reads and writes, the same monitor
     * that the static synchronized install holds.
     */
    private static final Map<String, SecretKey> KEYS = new HashMap<>();

    private TestKeyStore() {
        super("AndroidKeyStore", "1.0", "test key store");
        // JCA creates these classes by name through reflection, so each needs a public no-argument
        // constructor and the registered names must stay in step with the classes.
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    public static synchronized void install() {
        // Idempotent: a second call finds the provider already registered and adds nothing.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new TestKeyStore());
    }

    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("needs a KeyGenParameterSpec");
        }

        /**
         * The only accepted form of init; both the key size and the alias come from the spec.
         */
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // Any other spec type throws ClassCastException here. A null params leaves spec null,
            // and the later engineGenerateKey then fails.
            spec = (KeyGenParameterSpec) params;
        }

        @Override protected void engineInit(int keySize, SecureRandom random) {
            throw new IllegalStateException("needs a KeyGenParameterSpec");
        }

        @Override protected SecretKey engineGenerateKey() {
            // Key length follows the spec, which is given in bits: a 256-bit spec gives 32 random
            // bytes.
            byte[] bytes = new byte[spec.getKeySize() / 8];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            synchronized (TestKeyStore.class) {
                // A second key under an existing alias replaces the first.
                KEYS.put(spec.getKeystoreAlias(), key);
            }
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        /**
         * The password is ignored. An unknown alias returns null, which engineContainsAlias and
         * engineIsKeyEntry rely on.
         */
        @Override public Key engineGetKey(String alias, char[] password) {
            synchronized (TestKeyStore.class) {
                return KEYS.get(alias);
            }
        }

        /**
         * Only secret keys are held, so certificate queries return null and entries can't be set
         * from outside; keys enter only through Generator.
         */
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) {
            synchronized (TestKeyStore.class) {
                KEYS.remove(alias);
            }
        }
        @Override public Enumeration<String> engineAliases() {
            synchronized (TestKeyStore.class) {
                return Collections.enumeration(KEYS.keySet());
            }
        }
        @Override public boolean engineContainsAlias(String alias) { return engineGetKey(alias, null) != null; }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return engineContainsAlias(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Loading and storing do nothing, so KeyStore.load(null) succeeds and the in-memory map is
         * the whole store.
         */
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}
