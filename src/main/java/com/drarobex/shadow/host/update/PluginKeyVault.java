/*
 * Keeps each 32-byte plugin key in its own file under the root directory. The file name is the
 * SHA-256 hex of the key id, and the contents come from Envelope.seal and are read back through
 * Envelope.open. Writes are serialized by the static LOCK inside the process and by a FileLock on
 * keys.lock across processes. Each write goes to a synced temporary file, which is made read-only
 * and renamed onto the target. Storing a key that matches the existing record returns without
 * writing, and storing a different key for the same id fails.
 */
package com.drarobex.shadow.host.update;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

/**
 * Stores downloaded decryption keys as one independently sealed file per key id.
 *
 * Envelope files never contain an entry list. Appending a key rewrites only the target file, so concurrent
 * updates of different plugins cannot erase one another.
 */
public final class PluginKeyVault {
    /**
     * Static so every instance in the process shares one monitor, which keeps two threads from
     * requesting the same FileLock in one JVM, where overlapping locks throw.
     */
    private static final Object LOCK = new Object();
    /**
     * The upper bound on sealed record size, checked on write and on read along with a 16-byte
     * minimum.
     */
    private static final int MAX_ENVELOPE_BYTES = 4096;
    private final File root;
    private final Envelope envelope;

    public PluginKeyVault(Context context) throws IOException {
        this(new File(context.getNoBackupFilesDir(), "shadow-keys"), new AndroidKeyEnvelope(context));
    }

    /**
     * Lets callers inject the root directory and the envelope. The root is canonicalized, and
     * isDirectory is checked again after mkdirs because a concurrent creator makes mkdirs return
     * false even though the directory exists.
     */
    PluginKeyVault(File root, Envelope envelope) throws IOException {
        this.root = root.getCanonicalFile();
        this.envelope = envelope;
        if (!this.root.isDirectory() && !this.root.mkdirs() && !this.root.isDirectory()) {
            throw new IOException("无法创建升级密钥目录");
        }
    }

    /** Fails instead of replacing an existing record that cannot be read. */
    void remember(String keyId, byte[] key) throws Exception {
        remember(keyId, key, false);
    }

    public void rememberVerified(String keyId, byte[] key) throws Exception {
        remember(keyId, key, true);
    }

    /**
     * A readable record holding the same key is a no-op, and one holding a different key throws. A
     * record that cannot be read or opened is overwritten only when replaceIncompatible is true;
     * otherwise its read error propagates.
     */
    private void remember(String keyId, byte[] key, boolean replaceIncompatible) throws Exception {
        if (key == null || key.length != 32) {
            throw new SecurityException("升级密钥长度无效");
        }
        // Resolving the location validates the key id before any lock is taken.
        File target = location(keyId);
        synchronized (LOCK) {
            try (RandomAccessFile locked = new RandomAccessFile(new File(root, "keys.lock"), "rw");
                 FileLock ignored = locked.getChannel().lock()) {
                if (target.exists()) {
                    byte[] existing;
                    try {
                        existing = read(target, keyId);
                    } catch (Exception problem) {
                        if (!replaceIncompatible) throw problem;
                        existing = null;
                    }
                    if (existing != null) {
                        try {
                            // Constant-time comparison; the decrypted copy is zeroed whether or
                            // not the keys match.
                            if (MessageDigest.isEqual(existing, key)) return;
                        } finally {
                            Arrays.fill(existing, (byte) 0);
                        }
                        throw new SecurityException("同一密钥编号不能更换密钥");
                    }
                }
                byte[] file = envelope.seal(keyId, key);
                // Created inside the root, so the later rename stays within one directory.
                File temporary = File.createTempFile("key-", ".tmp", root);
                try {
                    // The length is checked after the temporary file exists, so the finally block
                    // still deletes it on failure.
                    if (file.length < 16 || file.length > MAX_ENVELOPE_BYTES) {
                        throw new IOException("密钥包封长度无效");
                    }
                    try (FileOutputStream output = new FileOutputStream(temporary)) {
                        output.write(file);
                        output.getFD().sync();
                    }
                    if (!temporary.setReadOnly() || !temporary.renameTo(target)) throw new IOException("无法保存升级密钥");
                } finally {
                    // Zeroes the sealed bytes. After a successful rename the temporary file no
                    // longer exists, so the delete has nothing to do.
                    Arrays.fill(file, (byte) 0);
                    //noinspection ResultOfMethodCallIgnored
                    temporary.delete();
                }
            }
        }
    }

    /** Returns the unsealed 32-byte key; callers should zero it after use. */
    byte[] read(String keyId) throws Exception {
        synchronized (LOCK) {
            return read(location(keyId), keyId);
        }
    }

    private byte[] read(File target, String keyId) throws Exception {
        if (!target.isFile() || target.length() < 16 || target.length() > MAX_ENVELOPE_BYTES) {
            throw new IOException("当前设备没有此插件的解密密钥，请重新获取更新");
        }
        // The cast cannot overflow because the length was just capped at MAX_ENVELOPE_BYTES.
        byte[] file = new byte[(int) target.length()];
        try (FileInputStream input = new FileInputStream(target)) {
            int total = 0;
            // Loops because a single read may return fewer bytes than requested.
            while (total < file.length) {
                int read = input.read(file, total, file.length - total);
                if (read <= 0) break;
                total += read;
            }
            // Rejects a file that ended early or grew after its length was sampled.
            if (total != file.length || input.read() != -1) throw new IOException("升级密钥记录不完整");
        }
        byte[] key = envelope.open(keyId, file);
        // Whatever open returns must be exactly 32 bytes; a wrong-length result is zeroed before
        // throwing.
        if (key == null || key.length != 32) {
            if (key != null) Arrays.fill(key, (byte) 0);
            throw new SecurityException("升级密钥解封失败");
        }
        return key;
    }

    /**
     * Rejects ids that fail isKeyId or start with builtin-. Hashing gives a fixed 64-character
     * lowercase hex name plus ".key" whatever the id contains, e.g. a byte of -1 masked to 255
     * becomes "ff".
     */
    private File location(String keyId) throws Exception {
        if (!PluginUpdateDescriptor.isKeyId(keyId) || keyId.startsWith("builtin-")) {
            throw new SecurityException("升级密钥编号无效");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = digest.digest(keyId.getBytes(StandardCharsets.UTF_8));
        StringBuilder name = new StringBuilder();
        for (byte value : bytes) name.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return new File(root, name + ".key");
    }

    /**
     * open must return the 32-byte key that seal received for the same key id, or read rejects the
     * record.
     */
    interface Envelope {
        byte[] seal(String keyId, byte[] key) throws Exception;
        byte[] open(String keyId, byte[] envelope) throws Exception;
    }
}
