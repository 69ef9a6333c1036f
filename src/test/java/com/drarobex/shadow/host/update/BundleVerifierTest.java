/*
 * Checks BundleVerifier.unpack against bundles built by TestBundles. A schema-one bundle unpacks
 * into a load directory, while an extra zip entry, another host package or mismatched uuids are
 * refused. The schema-two test adds NativePluginDecryptor with a PluginKeyVault: a key offered
 * through withCandidate decrypts, a wrong candidate fails the tag check and leaves the plain
 * folder empty, and without a candidate the vault is asked and holds nothing. assertRefused counts
 * either SecurityException or IOException as a refusal.
 */
package com.drarobex.shadow.host.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drarobex.shadow.host.ProcessReset;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BundleVerifierTest {
    @Rule public final ProcessReset reset = new ProcessReset();
    @Rule public final TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void aWellFormedSchemaOneBundleUnpacksToItsLoadDirectory() throws Exception {
        // Both uuid arguments match here; the refusal test below passes different ones.
        File bundle = TestBundles.schema1(temp.newFile("b.zip"), 3, "business-1", "business-1");
        File out = temp.newFolder();

        // The empty list and 4 stay the same in every call in this class; the tests vary only the
        // bundle, the package and the key.
        BundleVerifier.Verified verified = BundleVerifier.unpack(bundle, out,
                Collections.emptyList(), TestBundles.PACKAGE, 4);

        assertEquals(3, verified.version);
        assertEquals("business-1", verified.uuid);
        assertTrue(verified.business().isFile());
        assertTrue(verified.manager().isFile());
    }

    @Test
    public void aBundleWithAnUnknownEntryIsRefused() throws Exception {
        File good = TestBundles.schema1(temp.newFile("good.zip"), 3, "business-1", "business-1");
        File bad = temp.newFile("bad.zip");
        // Every entry of the good bundle is copied byte for byte into a new zip and one more is
        // appended, so the unknown name is the only difference.
        try (ZipFile in = new ZipFile(good); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(bad))) {
            for (ZipEntry entry : Collections.list(in.entries())) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(in.getInputStream(entry).readAllBytes());
            }
            out.putNextEntry(new ZipEntry("extra.txt"));
            out.write('x');
        }
        assertRefused(bad, TestBundles.PACKAGE);
    }

    @Test
    public void aBundleForAnotherPackageOrWithAnotherInnerUuidIsRefused() throws Exception {
        // Each call changes one thing from the good case: first the host package, then the second
        // uuid.
        assertRefused(TestBundles.schema1(temp.newFile("a.zip"), 3, "business-1", "business-1"), "com.other");
        assertRefused(TestBundles.schema1(temp.newFile("b.zip"), 3, "business-1", "business-2"), TestBundles.PACKAGE);
    }

    @Test
    public void schemaTwoDecryptsWithTheCandidateKeyAndLeavesNothingOnAWrongKey() throws Exception {
        // Only the first byte is set, so the wrong key below differs in exactly that byte.
        byte[] key = new byte[32];
        key[0] = 7;
        File bundle = TestBundles.schema2(temp.newFile("s2.zip"), 5, "business-1", "k1", key);
        // The decryptor and its vault are shared by all three unpack calls below.
        NativePluginDecryptor decryptor = new NativePluginDecryptor(
                new PluginKeyVault(temp.newFolder(), new AndroidKeyEnvelope(null)));

        File sealed = temp.newFolder();
        File plain = temp.newFolder();
        // withCandidate offers key for "k1" while its callback runs; the result's loadDirectory is
        // the plain folder, not the sealed one.
        BundleVerifier.Verified verified = decryptor.withCandidate("k1", key, () -> BundleVerifier.unpack(
                bundle, sealed, plain, Collections.emptyList(), TestBundles.PACKAGE, 4, decryptor, 5, "k1"));
        assertEquals(plain, verified.loadDirectory);
        assertTrue(verified.business().isFile());

        byte[] wrong = key.clone();
        wrong[0] = 8;
        File plainAgain = temp.newFolder();
        try {
            // A one-byte change makes the AEAD tag check fail, and the plain folder is left with
            // no files.
            decryptor.withCandidate("k1", wrong, () -> BundleVerifier.unpack(bundle, temp.newFolder(),
                    plainAgain, Collections.emptyList(), TestBundles.PACKAGE, 4, decryptor, 5, "k1"));
            fail("a wrong key must not decrypt");
        } catch (javax.crypto.AEADBadTagException expected) {
            assertArrayEquals(new String[0], plainAgain.list());
        }
        // Outside withCandidate the key comes from the vault, which does not hold it.
        try {
            BundleVerifier.unpack(bundle, temp.newFolder(), temp.newFolder(),
                    Collections.emptyList(), TestBundles.PACKAGE, 4, decryptor, 5, "k1");
            fail("no key for k1 outside the candidate");
        } catch (java.io.IOException expected) {
            assertFalse(expected.getMessage().isEmpty());
        }
    }

    private void assertRefused(File bundle, String hostPackage) throws Exception {
        try {
            // The five-argument unpack is the schema-one form, with no decryptor.
            BundleVerifier.unpack(bundle, temp.newFolder(), Collections.emptyList(), hostPackage, 4);
            fail("bundle should be refused");
        } catch (SecurityException | java.io.IOException expected) {
            // refused
        }
    }
}
