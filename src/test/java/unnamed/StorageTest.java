/*
 * Covers the persistence helpers: staged and immediate preference writes, encrypted preferences, a
 * keyed disk cache, reading a value from an APK signing block by id, and hex digests. The
 * signing-block test writes small synthetic archives whose end record gives the central directory
 * offset just after the block.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.drarobex.shadow.host.PluginProcess;
import com.drarobex.shadow.host.ProcessReset;
import com.drarobex.shadow.host.Screens;
import com.drarobex.shadow.host.update.TestKeyStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginProcess.class)
public class StorageTest {
    @Rule public final ProcessReset reset = new ProcessReset();

    @Test
    public void plainPrefsStageWritesUntilCommitAndSecurePrefsKeepNoPlainText() throws Exception {
        Screens.loadPlugin();
        SpHelper prefs = SpHelper.getInstance();
        prefs.putString("host", "staged");
        prefs.putLong("time", 7L);
        // putString only stages the value, so until commit the read still sees the default.
        assertEquals("none", prefs.getString("host", "none"));
        prefs.commit();
        assertEquals("staged", prefs.getString("host", "none"));
        assertEquals(7L, prefs.getLong("time", 0L));
        // saveBoolean and saveInt take effect without a commit.
        prefs.saveBoolean("flag", true);
        prefs.saveInt("count", 3);
        assertTrue(prefs.getBoolean("flag", false));
        assertEquals(3, prefs.getInt("count", 0));

        TestKeyStore.install();
        SecurePrefs.putSecureString("session", "s3cret");
        assertEquals("s3cret", SecurePrefs.getSecureString("session", ""));
        assertEquals("none", SecurePrefs.getSecureString("other", "none"));
        String stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences(SecurePrefs.PREFS_NAME, Context.MODE_PRIVATE).getAll().toString();
        // Neither the value nor the key name appears in the raw stored map.
        assertFalse(stored.contains("s3cret"));
        assertFalse(stored.contains("session"));
    }

    @Test
    public void diskCacheKeepsTheLatestBodyUnderTheKeysHash() throws Exception {
        Screens.loadPlugin();
        DiskCache cache = new DiskCache("list");
        assertTrue(cache.put("first"));
        // Each put replaces the body, so only second is checked below; an empty body is refused.
        assertTrue(cache.put("second"));
        assertFalse(cache.put(""));
        // Entries sit in the static cache map under the decimal hashCode of the cache name. The
        // entry starts with the body's hashCode and ends with the body.
        String entry = DiskCache.cache.get(String.valueOf("list".hashCode())).getString(0);
        assertTrue(entry.startsWith(String.valueOf("second".hashCode())));
        assertTrue(entry.endsWith("second"));
    }

    @Test
    public void signingBlockPayloadIsFoundByIdBehindAnyZipComment() throws Exception {
        byte[] value = "00000042".getBytes(StandardCharsets.US_ASCII);
        File apk = write("signed.apk", signed(value, ""));
        // The value is found by its id, and an id absent from the block gives null.
        assertArrayEquals(value, FileHeaderReader.read(apk, 0x72777777));
        assertNull(FileHeaderReader.read(apk, 0x1234));
        // A seven-character ZIP comment after the end record does not hide the block.
        assertArrayEquals(value, FileHeaderReader.read(write("commented.apk", signed(value, "release")), 0x72777777));

        File plain = new File(RuntimeEnvironment.getApplication().getFilesDir(), "plain.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(plain))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(new byte[64]);
        }
        // A regular ZIP with no signing block gives null, as does a file too short for any end
        // record.
        assertNull(FileHeaderReader.read(plain, 0x72777777));
        assertNull(FileHeaderReader.read(write("tiny", new byte[5]), 0x72777777));
    }

    @Test
    public void digestsAreLowerCaseHexWithLeadingZeros() throws Exception {
        // The expected digest starts with a zero digit, which must survive among all 32 hex
        // characters.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", HashUtils.hash("a"));
        File file = write("a.txt", "a".getBytes(StandardCharsets.US_ASCII));
        assertEquals(HashUtils.hash("a"), FileUtils.hashFile(file.getPath()));
        // A missing file gives null rather than an exception.
        assertNull(FileUtils.hashFile(file.getPath() + ".missing"));
    }

    private static File write(String name, byte[] bytes) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Entries, an APK signing block (another pair, then the wanted one), an empty central directory, the end record. */
    private static byte[] signed(byte[] value, String comment) {
        // ZIP records and the signing block are little-endian.
        ByteBuffer out = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
        out.put("PK..entries".getBytes(StandardCharsets.US_ASCII));
        // Counts both pairs (each an 8-byte length, a 4-byte id and a value), the trailing size
        // copy and the 16-byte magic, but not the leading size field. With an 8-byte value: 16 +
        // 20 + 8 + 16 = 60.
        long size = (12 + 4) + (12 + value.length) + 8 + 16;
        out.putLong(size);
        // A pair's length covers its id and value: 4 + 4 here.
        out.putLong(4 + 4).putInt(0x7109871a).putInt(0x11223344);
        out.putLong(4 + value.length).putInt(0x72777777).put(value);
        out.putLong(size).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        // The empty central directory starts right after the block, and the end record stores this
        // offset.
        int centralDirectory = out.position();
        // After the signature, putLong(0) fills the four two-byte disk and entry-count fields and
        // putInt(0) the directory size.
        out.putInt(0x06054b50).putLong(0).putInt(0).putInt(centralDirectory);
        // Comment length, then the comment, so a non-empty comment pushes the end record away from
        // the file's end.
        out.putShort((short) comment.length()).put(comment.getBytes(StandardCharsets.US_ASCII));
        byte[] bytes = new byte[out.position()];
        out.flip().get(bytes);
        return bytes;
    }
}
