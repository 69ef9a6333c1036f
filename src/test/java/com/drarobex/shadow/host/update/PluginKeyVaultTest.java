/*
 * Checks PluginKeyVault's rules for storing plugin keys. The same key can be remembered again
 * under its id, but a different key under that id is refused with SecurityException, and a new
 * vault on the same folder still reads the first key. Reserved or malformed ids are refused as
 * well. TestKeyStore.install supplies the keystore that AndroidKeyEnvelope seals with in the first
 * test.
 */
package com.drarobex.shadow.host.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import com.drarobex.shadow.host.ProcessReset;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PluginKeyVaultTest {
    @Rule public final ProcessReset reset = new ProcessReset();
    @Rule public final TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void aKeyIsSealedByTheKeystoreAndAnIdNeverTakesASecondKey() throws Exception {
        TestKeyStore.install();
        File root = temp.newFolder();
        PluginKeyVault vault = new PluginKeyVault(root, new AndroidKeyEnvelope(null));
        byte[] key = new byte[32];
        key[5] = 1;

        vault.rememberVerified("k1", key);
        // A clone with equal bytes is accepted, so the check compares contents, not array
        // identity.
        vault.rememberVerified("k1", key.clone());
        assertArrayEquals(key, vault.read("k1"));

        byte[] other = key.clone();
        other[5] = 2;
        try {
            vault.rememberVerified("k1", other);
            fail("a second key under the same id must be refused");
        } catch (SecurityException expected) {
            // A fresh vault over the same root reads back the first key, so the refused call left
            // the stored key unchanged.
            assertArrayEquals(key, new PluginKeyVault(root, new AndroidKeyEnvelope(null)).read("k1"));
        }
    }

    @Test
    public void reservedOrMalformedIdsAreNeverStored() throws Exception {
        PluginKeyVault vault = new PluginKeyVault(temp.newFolder(), new AndroidKeyEnvelope(null));
        // An id in the builtin form and one with a path separator are both refused.
        for (String id : new String[]{"builtin-1", "bad/id"}) {
            try {
                vault.rememberVerified(id, new byte[32]);
                fail(id);
            } catch (SecurityException expected) {
                // refused before any key is sealed
            }
        }
    }
}
