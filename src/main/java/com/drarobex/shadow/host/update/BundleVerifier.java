/*
 * Checks plugin update bundles, unpacks them into staging directories, and checks stored bundles
 * again before they are loaded. unpack hashes the archive, validates manifest.json against the
 * host, checks the archive's entry set, and copies the outer files read-only. Schema 1 bundles
 * hold plaintext manager.apk and plugin.zip, which are extracted and checked in place. Schema 2
 * bundles keep only .enc ciphertext in one directory; materialize decrypts them through a
 * caller-supplied Decryptor into a separate empty directory. verifyInstalled, verifyStored and
 * verifyExecution repeat the directory checks later. Every zip entry is read through a stream that
 * checks its length and CRC, and every checked file is made read-only.
 */
package com.drarobex.shadow.host.update;

import com.drarobex.shadow.host.BuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BundleVerifier {
    /**
     * Equals 256L << 20, the same 256 MiB limit applied to single entries, copies and APKs
     * elsewhere in this class.
     */
    public static final long MAX_ARCHIVE_BYTES = 268435456L;
    /**
     * Caps the summed declared entry sizes of one archive, the total declared plaintext of a
     * schema 2 manifest, and the bytes hash will read.
     */
    private static final long MAX_EXPANDED_BYTES = 512L * 1024L * 1024L;
    /**
     * Exact entry set of a schema 1 archive; checkEntries rejects any other name and requires all
     * three.
     */
    private static final Set<String> OUTER_FILES = new HashSet<>(Arrays.asList(
            "manifest.json", "manager.apk", "plugin.zip"));
    /**
     * Schema 2 archives must hold the ciphertext names instead, so plaintext manager.apk or
     * plugin.zip entries are rejected for them.
     */
    private static final Set<String> ENCRYPTED_OUTER_FILES = new HashSet<>(Arrays.asList(
            "manifest.json", "manager.apk.enc", "plugin.zip.enc"));
    /**
     * Accepted in either schema and copied when present, but never required.
     */
    private static final Set<String> OPTIONAL_METADATA = new HashSet<>(Arrays.asList(
            "manifest.sig", "public-key.der"));
    /**
     * Exact contents of plugin.zip, which are also the files extracted beside manager.apk and
     * plugin.zip in a load directory.
     */
    private static final Set<String> INNER_FILES = new HashSet<>(Arrays.asList(
            "config.json", "runtime.apk", "loader.apk", "business.apk"));

    /**
     * Called once per file by decryptAndVerifyFile with the 12-byte nonce from the manifest and
     * the associated data built there; afterwards only the output's length is compared with the
     * manifest.
     */
    public interface Decryptor {
        void decrypt(File encrypted, File destination, String keyId, byte[] nonce, byte[] aad)
                throws Exception;
    }

    /**
     * Result of a successful check. directory holds the outer bundle files and loadDirectory holds
     * the plaintext to load; they are the same for schema 1, and loadDirectory stays null for
     * schema 2 until materialize or verifyExecution sets it.
     */
    public static final class Verified {
        public final File directory;
        public final File loadDirectory;
        public final long version;
        public final String uuid;
        public final String archiveHash;
        public final int schema;
        public final String keyId;
        /**
         * Kept so the schema 2 steps can read the files, nonce and identity fields later; it is
         * null when the short constructor is used.
         */
        private final JSONObject manifest;

        /**
         * Fixes schema 1 with an empty keyId and no manifest, so only paths that skip the schema 2
         * steps can use such an instance.
         */
        Verified(File directory, long version, String uuid, String archiveHash) {
            this(directory, directory, version, uuid, archiveHash, 1, "", null);
        }

        private Verified(File directory, File loadDirectory, long version, String uuid,
                String archiveHash, int schema, String keyId, JSONObject manifest) {
            this.directory = directory;
            this.loadDirectory = loadDirectory;
            this.version = version;
            this.uuid = uuid;
            this.archiveHash = archiveHash;
            this.schema = schema;
            this.keyId = keyId;
            this.manifest = manifest;
        }

        /**
         * Instances are never changed; this copy keeps identity, hash and manifest and swaps in
         * the directories once their contents have been checked.
         */
        Verified relocated(File directory, File loadDirectory) {
            return new Verified(directory, loadDirectory, version, uuid, archiveHash,
                    schema, keyId, manifest);
        }

        /**
         * Each accessor resolves against loadDirectory and throws while it is still null.
         */
        public File manager() { return loadFile("manager.apk"); }
        public File pluginZip() { return loadFile("plugin.zip"); }
        public File runtime() { return loadFile("runtime.apk"); }
        public File business() { return loadFile("business.apk"); }

        private File loadFile(String name) {
            // Encrypted bundles have no load directory until they are decrypted.
            if (loadDirectory == null) {
                throw new IllegalStateException("加密插件尚未安全物化");
            }
            return new File(loadDirectory, name);
        }
    }

    private BundleVerifier() {}

    /**
     * Passes a null decryptor and a null plaintext directory, so a schema 2 bundle ends in
     * materialize with a SecurityException after its ciphertext has been copied. Version 0 and a
     * null keyId turn off both cross-checks.
     */
    public static Verified unpack(File source, File destination, List<PublicKey> trustedKeys,
            String hostPackage, int hostApiVersion) throws Exception {
        return unpack(source, destination, null, trustedKeys, hostPackage, hostApiVersion,
                null, 0L, null);
    }

    static Verified unpack(File source, File encryptedDestination, File plaintextDestination,
            List<PublicKey> trustedKeys, String hostPackage, int hostApiVersion,
            Decryptor decryptor, long expectedVersion, String expectedKeyId)
            throws Exception {
        // The size limit is checked before any hashing or parsing.
        if (!source.isFile() || source.length() > MAX_ARCHIVE_BYTES) {
            throw new IOException("更新包不存在或超过大小限制");
        }
        // The staging directory must already exist and be empty, because copyReadOnly refuses to
        // overwrite any existing file.
        requireEmptyDirectory(encryptedDestination);
        // The hash covers the whole archive file and is computed before the zip is opened; hash's
        // own 512 MiB cap lies above the 256 MiB archive limit.
        String archiveHash = hash(source, "SHA-256");
        JSONObject manifest;
        try (ZipFile zip = new ZipFile(source)) {
            // The manifest is read through the CRC-checked stream and capped at 64 KiB.
            byte[] manifestBytes = read(zip, "manifest.json", 64 * 1024);
            manifest = new JSONObject(new String(manifestBytes, "UTF-8"));
            validateManifest(manifest, hostPackage, hostApiVersion);
            // Cross-checks against values the caller got elsewhere; 0 or null turns off each
            // check, and a missing keyId compares as the empty string.
            if ((expectedVersion > 0L && expectedVersion != manifest.getLong("version"))
                    || (expectedKeyId != null
                    && !expectedKeyId.equals(manifest.optString("keyId", "")))) {
                throw new SecurityException("API 更新描述与包内版本/密钥身份不一致");
            }
            int schema = manifest.getInt("schema");
            // validateManifest has already limited schema to 1 or 2, so anything other than 2
            // means plaintext entries.
            Set<String> archiveFiles = schema == 2 ? ENCRYPTED_OUTER_FILES : OUTER_FILES;
            checkEntries(zip, archiveFiles, OPTIONAL_METADATA);
            // checkEntries has just proved both entries exist, so getEntry cannot return null
            // here. Each copy is capped at 256 MiB.
            for (String name : Arrays.asList("manager.apk", "plugin.zip")) {
                String entryName = schema == 2 ? name + ".enc" : name;
                File output = new File(encryptedDestination, entryName);
                copyReadOnly(checkedEntryStream(zip, zip.getEntry(entryName)), output,
                        256L << 20);
            }
            // Metadata entries are copied only when present, each capped at 64 KiB.
            for (String name : Arrays.asList("manifest.json", "manifest.sig", "public-key.der")) {
                ZipEntry entry = zip.getEntry(name);
                if (entry != null) {
                    copyReadOnly(checkedEntryStream(zip, entry), new File(encryptedDestination, name),
                            64 * 1024);
                }
            }
        }
        // loadDirectory starts out null; archiveHash is the hex SHA-256 computed above.
        Verified verified = fromManifest(encryptedDestination, null, archiveHash, manifest);
        // Schema 1 extracts plugin.zip's contents into the same staging directory, then checks
        // every expanded file before the load directory is set.
        if (verified.schema == 1) {
            File pluginZip = new File(encryptedDestination, "plugin.zip");
            validateAndExtractPlugin(pluginZip, encryptedDestination, verified.uuid);
            verifyExpandedPlugin(encryptedDestination, verified.uuid);
            return verified.relocated(encryptedDestination, encryptedDestination);
        }
        // For schema 2 only the ciphertext lengths are checked before decryption into the separate
        // directory.
        verifyCiphertextFiles(verified);
        return materialize(verified, plaintextDestination, decryptor);
    }

    /**
     * Stored schema 2 bundles are refused here because there is no decryptor or execution
     * directory to use.
     */
    public static Verified verifyInstalled(File directory, List<PublicKey> trustedKeys,
            String hostPackage, int hostApiVersion) throws Exception {
        Verified verified = verifyStored(directory, trustedKeys, hostPackage, hostApiVersion);
        if (verified.schema == 2) {
            throw new SecurityException("加密插件需要宿主解密器和独立执行目录");
        }
        return verified;
    }

    /**
     * Re-reads the manifest from disk and runs the same rules as unpack. archiveHash is taken from
     * the directory's own name rather than being recomputed.
     */
    static Verified verifyStored(File directory, List<PublicKey> trustedKeys, String hostPackage,
            int hostApiVersion) throws Exception {
        long step = PluginCheckTiming.mark();
        byte[] manifestBytes = readFile(requireFile(directory, "manifest.json"), 64 * 1024);
        PluginCheckTiming.record("metadata_io", step);
        step = PluginCheckTiming.mark();
        JSONObject manifest = new JSONObject(new String(manifestBytes, "UTF-8"));
        validateManifest(manifest, hostPackage, hostApiVersion);
        Verified verified = fromManifest(directory, null, directory.getName(), manifest);
        PluginCheckTiming.record("manifest_rules", step);
        // A schema 2 store may hold only ciphertext names and optional metadata, each a regular
        // file under a canonical path. The returned instance keeps a null loadDirectory.
        if (verified.schema == 2) {
            File[] children = directory.listFiles();
            if (children == null) {
                throw new IOException("密文发布目录不存在");
            }
            for (File child : children) {
                if (!ENCRYPTED_OUTER_FILES.contains(child.getName())
                        && !OPTIONAL_METADATA.contains(child.getName())) {
                    throw new SecurityException("密文目录中禁止保存明文");
                }
                requireFile(directory, child.getName());
            }
            verifyCiphertextFiles(verified);
            return verified;
        }
        // A schema 1 store is checked in place and becomes its own load directory.
        verifyExpandedPlugin(directory, verified.uuid);
        return verified.relocated(directory, directory);
    }

    /**
     * The steps run in a fixed order: decryptor present, directory given, directory real and
     * empty, and directory not the ciphertext store under canonical paths. Decryption comes next,
     * then extraction and the full expanded check.
     */
    static Verified materialize(Verified verified, File plaintextDirectory, Decryptor decryptor)
            throws Exception {
        if (verified.schema == 1) {
            return verified;
        }
        if (decryptor == null) {
            throw new SecurityException("宿主未配置插件解密器");
        }
        if (plaintextDirectory == null) {
            throw new IOException("未提供独立明文执行目录");
        }
        requireEmptyDirectory(plaintextDirectory);
        if (plaintextDirectory.getCanonicalFile().equals(verified.directory.getCanonicalFile())) {
            throw new SecurityException("明文执行目录不能覆盖密文仓库");
        }
        // Both files are decrypted before plugin.zip is opened, so extraction reads only decrypted
        // plaintext.
        for (String name : Arrays.asList("manager.apk", "plugin.zip")) {
            decryptAndVerifyFile(verified, plaintextDirectory, decryptor, name);
        }
        File pluginZip = new File(plaintextDirectory, "plugin.zip");
        validateAndExtractPlugin(pluginZip, plaintextDirectory, verified.uuid);
        verifyExpandedPlugin(plaintextDirectory, verified.uuid);
        return verified.relocated(verified.directory, plaintextDirectory);
    }

    private static void decryptAndVerifyFile(Verified verified, File plaintextDirectory,
            Decryptor decryptor, String name) throws Exception {
        // validateManifest guaranteed that both file objects exist with a 24-character lowercase
        // hex nonce.
        JSONObject files = verified.manifest.getJSONObject("files");
        JSONObject entry = files.getJSONObject(name);
        // decodeHex re-checks the format and turns the 24 hex characters into the 12 bytes passed
        // to the decryptor.
        byte[] nonce = decodeHex(entry.getString("nonce"), 12);
        // Associated data binds the ciphertext to package, version, uuid, key and file name.
        String aadText = "loopvpn-shadow-v2\n"
                + verified.manifest.getString("packageName") + "\n"
                + verified.version + "\n"
                + verified.uuid + "\n"
                + verified.keyId + "\n"
                + name;
        // multiHost bundles add one more line carrying the pluginId, which validateManifest
        // required to equal BuildConfig.SHADOW_PLUGIN_ID.
        if (verified.manifest.optBoolean("multiHost")) {
            aadText += "\nmulti-host:" + verified.manifest.getString("pluginId");
        }
        byte[] aad = aadText.getBytes("UTF-8");
        long step = PluginCheckTiming.mark();
        // The timing entry is recorded even when decryption throws.
        try {
            decryptor.decrypt(requireFile(verified.directory, name + ".enc"),
                    new File(plaintextDirectory, name), verified.keyId, nonce, aad);
        } finally {
            PluginCheckTiming.record("gcm_io." + name, step);
        }
        // After decryption only the plaintext length is compared with the manifest, and the file
        // is then locked read-only.
        verifyPlaintextFile(plaintextDirectory, name, entry);
    }

    /**
     * A schema 2 execution directory must hold exactly six regular files, the four inner files
     * plus manager.apk and plugin.zip, and may also hold one "oat" directory. The expanded checks
     * then run again on it.
     */
    static Verified verifyExecution(Verified verified, File expectedDirectory)
            throws Exception {
        if (verified.schema == 1) {
            return verified;
        }
        File[] children = expectedDirectory.listFiles();
        Set<String> expected = new HashSet<>(INNER_FILES);
        expected.add("manager.apk");
        expected.add("plugin.zip");
        if (children == null) {
            throw new SecurityException("执行缓存不可读取");
        }
        // The directory is skipped only when neither it nor its parent path passes through a
        // symbolic link.
        for (File child : children) {
            // A real (non-symlinked) "oat" directory is tolerated for compiled dex output.
            if ("oat".equals(child.getName()) && child.isDirectory()
                    && expectedDirectory.getAbsoluteFile().equals(
                    expectedDirectory.getCanonicalFile())
                    && child.getAbsoluteFile().equals(child.getCanonicalFile())) {
                continue;
            }
            // remove fails both for an unknown name and for a second copy of a name already seen.
            if (!expected.remove(child.getName())) {
                throw new SecurityException("执行缓存含未知文件");
            }
            requireFile(expectedDirectory, child.getName());
        }
        // Names left in the set mean required files are missing.
        if (!expected.isEmpty()) {
            throw new SecurityException("执行缓存文件缺失");
        }
        verifyExpandedPlugin(expectedDirectory, verified.uuid);
        return verified.relocated(verified.directory, expectedDirectory);
    }

    /**
     * Only the length is checked, against the manifest's plaintextSize.
     */
    private static void verifyPlaintextFile(File directory, String name, JSONObject entry)
            throws Exception {
        File file = requireFile(directory, name);
        if (file.length() != entry.getLong("plaintextSize")) {
            throw new IOException("解密后的插件文件长度不匹配: " + name);
        }
        if (!file.setReadOnly()) {
            throw new IOException("无法锁定解密插件文件权限");
        }
    }

    /**
     * Checks each .enc file's length and locks it read-only; its contents are left for the
     * Decryptor.
     */
    private static void verifyCiphertextFiles(Verified verified) throws Exception {
        for (String name : Arrays.asList("manager.apk", "plugin.zip")) {
            JSONObject entry = verified.manifest.getJSONObject("files").getJSONObject(name);
            File encrypted = requireFile(verified.directory, name + ".enc");
            // Ciphertext is the plaintext plus a 16-byte GCM tag.
            if (encrypted.length() != entry.getLong("plaintextSize") + 16L) {
                throw new IOException("加密插件或认证标签长度不匹配: " + name);
            }
            if (!encrypted.setReadOnly()) {
                throw new IOException("无法锁定密文插件文件权限");
            }
        }
    }

    /**
     * Checks the entry set of the stored plugin.zip again, checks the structure of each of the
     * four APKs, and validates config.json against the bundle uuid, locking every file read-only.
     */
    private static void verifyExpandedPlugin(File directory, String uuid) throws Exception {
        try (ZipFile plugin = new ZipFile(requireFile(directory, "plugin.zip"))) {
            checkEntries(plugin, INNER_FILES);
        }
        for (String name : Arrays.asList("manager.apk", "runtime.apk", "loader.apk",
                "business.apk")) {
            File file = requireFile(directory, name);
            verifyApkIntegrity(file);
            if (!file.setReadOnly()) {
                throw new IOException("无法锁定插件文件权限");
            }
        }
        long step = PluginCheckTiming.mark();
        File config = requireFile(directory, "config.json");
        validatePluginConfig(new JSONObject(new String(readFile(config, 128 * 1024),
                "UTF-8")), uuid);
        if (!config.setReadOnly()) {
            throw new IOException("无法锁定插件配置权限");
        }
        PluginCheckTiming.record("inner_config", step);
    }

    /**
     * Checks structure only, from the central directory: AndroidManifest.xml and classes.dex must
     * exist with a positive size. No entry name may repeat, each entry may be at most 256 MiB, and
     * the sum may be at most 512 MiB.
     */
    static void verifyApkIntegrity(File apk) throws IOException {
        long step = PluginCheckTiming.mark();
        try (ZipFile zip = new ZipFile(apk)) {
            if (apk.length() > 256L << 20) {
                throw new IOException("APK 文件过大");
            }
            for (String name : Arrays.asList("AndroidManifest.xml", "classes.dex")) {
                ZipEntry entry = zip.getEntry(name);
                // The returned entry's name must match exactly, not just resolve through getEntry.
                if (entry == null || entry.isDirectory() || !name.equals(entry.getName())
                        || entry.getSize() <= 0) {
                    throw new IOException("APK 内容不完整");
                }
            }
            Set<String> names = new HashSet<>();
            Enumeration<? extends ZipEntry> entries = zip.entries();
            long size = 0;
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!names.add(entry.getName()) || entry.getSize() < 0
                        || entry.getSize() > 256L << 20) {
                    throw new IOException("APK 条目重复或长度无效");
                }
                size += entry.getSize();
                if (size > MAX_EXPANDED_BYTES) {
                    throw new IOException("APK 展开体积超过限制");
                }
            }
        } finally {
            PluginCheckTiming.record("apk_crc." + PluginCheckTiming.fileLabel(apk.getName()), step);
        }
    }

    /**
     * A missing keyId becomes the empty string, which is the value schema 1 bundles carry.
     */
    private static Verified fromManifest(File directory, File loadDirectory, String archiveHash,
            JSONObject manifest) throws Exception {
        return new Verified(directory, loadDirectory, manifest.getLong("version"),
                manifest.getString("uuid"), archiveHash, manifest.getInt("schema"),
                manifest.optString("keyId", ""), manifest);
    }

    /**
     * On multiHost bundles the identity rule needs schema 2, a host API of at least 3 and a
     * pluginId equal to BuildConfig.SHADOW_PLUGIN_ID. On all others the packageName must equal
     * hostPackage.
     */
    private static void validateManifest(JSONObject manifest, String hostPackage,
            int hostApiVersion) throws Exception {
        int schema = manifest.getInt("schema");
        boolean multiHost = manifest.optBoolean("multiHost", false);
        boolean identityAccepted = multiHost
                ? schema == 2 && hostApiVersion >= 3
                && BuildConfig.SHADOW_PLUGIN_ID.equals(manifest.optString("pluginId"))
                : hostPackage.equals(manifest.getString("packageName"));
        if ((schema != 1 && schema != 2) || !identityAccepted) {
            throw new SecurityException("更新包格式或应用身份不匹配");
        }
        int minHostApi = manifest.getInt("minHostApi");
        // A missing maxHostApi means there is no upper bound.
        int maxHostApi = manifest.has("maxHostApi")
                ? manifest.getInt("maxHostApi") : Integer.MAX_VALUE;
        // A schema 1 bundle targeting only host API 1 is still accepted by an API 2 host.
        boolean legacyReplacement = schema == 1 && hostApiVersion == 2
                && minHostApi == 1 && maxHostApi == 1;
        // For example, schema 2 with minHostApi 1 fails, and host API 4 against a range of 2 to 3
        // fails. Schema 1 with a range of 1 to 1 on host 2 passes through legacyReplacement.
        if (minHostApi < 1 || maxHostApi < minHostApi
                || (schema == 2 && minHostApi < 2)
                || (multiHost && minHostApi < 3)
                || (!legacyReplacement && (hostApiVersion < minHostApi
                || hostApiVersion > maxHostApi))) {
            throw new SecurityException("该更新需要匹配版本的基础 APK");
        }
        // Version must be at least 1, and uuid must be 1 to 80 characters from a restricted set.
        if (manifest.getLong("version") < 1
                || !manifest.getString("uuid").matches("[A-Za-z0-9._-]{1,80}")) {
            throw new SecurityException("插件版本标识无效");
        }
        JSONObject files = manifest.getJSONObject("files");
        // files must name exactly the two payloads and nothing else.
        if (files.length() != 2 || !files.has("manager.apk") || !files.has("plugin.zip")) {
            throw new SecurityException("更新包文件描述不完整");
        }
        if (schema == 2 && (!"AES-256-GCM".equals(manifest.getString("cipher"))
                || !manifest.getString("keyId").matches("[A-Za-z0-9._-]{1,128}"))) {
            throw new SecurityException("插件加密算法或密钥标识无效");
        }
        long expanded = 0;
        // Only schema 2 entries carry per-file encryption fields; the per-file limit leaves room
        // for the 16-byte tag within the 256 MiB copy cap.
        for (String name : Arrays.asList("manager.apk", "plugin.zip")) {
            if (schema != 2) {
                continue;
            }
            JSONObject entry = files.getJSONObject(name);
            long plaintextSize = entry.getLong("plaintextSize");
            if (!entry.getString("encrypted").equals(name + ".enc")
                    || !entry.getString("nonce").matches("[a-f0-9]{24}")
                    || plaintextSize < 1
                    || plaintextSize > (256L << 20) - 16) {
                throw new SecurityException("加密插件文件描述无效: " + name);
            }
            expanded += plaintextSize;
        }
        if (expanded > MAX_EXPANDED_BYTES) {
            throw new SecurityException("解密体积超过限制");
        }
    }

    /**
     * Lowercase only; each pair of characters becomes one byte, so "0a" gives 10.
     */
    private static byte[] decodeHex(String value, int expectedBytes) throws SecurityException {
        if (!value.matches("[a-f0-9]{" + expectedBytes * 2 + "}")) {
            throw new SecurityException("加密参数格式无效");
        }
        byte[] result = new byte[expectedBytes];
        for (int i = 0; i < expectedBytes; i++) {
            result[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    /**
     * The absolute path must equal the canonical one, so no path component is a symbolic link or a
     * "." or "..". list returns null when the path is not a readable directory.
     */
    private static void requireEmptyDirectory(File directory) throws IOException {
        String[] children = directory.list();
        if (!directory.getAbsoluteFile().equals(directory.getCanonicalFile())
                || !directory.isDirectory() || children == null || children.length != 0) {
            throw new IOException("插件暂存目录必须是新的真实空目录");
        }
    }

    // Rejects symlinks and paths that escape the directory.
    private static File requireFile(File directory, String name) throws IOException {
        File parent = directory.getAbsoluteFile();
        File expected = new File(parent, name);
        // The checks require a canonical parent, a name that is not a symbolic link, and a
        // canonical parent equal to the directory, so names containing separators or ".." fail.
        if (!parent.equals(directory.getCanonicalFile())
                || !expected.equals(expected.getCanonicalFile())
                || !parent.equals(expected.getCanonicalFile().getParentFile())
                || !expected.isFile()) {
            throw new IOException("插件文件缺失或路径不安全: " + name);
        }
        return expected;
    }

    /**
     * config.json is validated before any file is written. All four inner entries, config.json
     * included, are then copied into destination, where none of them may already exist.
     */
    private static void validateAndExtractPlugin(File pluginZip, File destination,
            String expectedUuid) throws Exception {
        long step = PluginCheckTiming.mark();
        try (ZipFile zip = new ZipFile(pluginZip)) {
            checkEntries(zip, INNER_FILES);
            JSONObject config = new JSONObject(new String(read(zip, "config.json", 128 * 1024),
                    "UTF-8"));
            validatePluginConfig(config, expectedUuid);
            for (String name : INNER_FILES) {
                copyReadOnly(checkedEntryStream(zip, zip.getEntry(name)),
                        new File(destination, name), 256L << 20);
            }
        } finally {
            PluginCheckTiming.record("extract", step);
        }
    }

    /**
     * uuid must match the outer manifest. The runtime, loader and single business plugin must each
     * name the expected APK, partKey must be "business", and the white list must hold one fixed
     * interface package.
     */
    private static void validatePluginConfig(JSONObject config, String expectedUuid)
            throws Exception {
        if (!expectedUuid.equals(config.getString("UUID"))) {
            throw new SecurityException("内外插件版本不一致");
        }
        requireApk(config.getJSONObject("runtime"), "runtime.apk");
        requireApk(config.getJSONObject("pluginLoader"), "loader.apk");
        JSONArray plugins = config.getJSONArray("plugins");
        if (plugins.length() != 1) {
            throw new SecurityException("只能加载完整业务插件");
        }
        JSONObject business = plugins.getJSONObject(0);
        requireApk(business, "business.apk");
        // businessName must be missing or empty.
        if (!"business".equals(business.getString("partKey"))
                || !business.optString("businessName", "").isEmpty()) {
            throw new SecurityException("业务插件身份或历史数据目录不匹配");
        }
        JSONArray whiteList = business.getJSONArray("hostWhiteList");
        if (whiteList.length() != 1
                || !"com.drarobex.shadow.api".equals(whiteList.getString(0))) {
            throw new SecurityException("插件共享接口白名单不匹配");
        }
    }

    private static void requireApk(JSONObject item, String expectedApk) throws Exception {
        if (!expectedApk.equals(item.getString("apkName"))) {
            throw new SecurityException("config.json 插件文件路径不合法");
        }
    }

    static void checkEntries(ZipFile zip, Set<String> expected) throws IOException {
        checkEntries(zip, expected, Collections.emptySet());
    }

    /**
     * Sizes come from the declared entry sizes, and an unknown size of -1 is rejected. For
     * example, three entries of 200 MiB pass the per-entry limit, but the third pushes the total
     * past 512 MiB.
     */
    private static void checkEntries(ZipFile zip, Set<String> expected, Set<String> optional)
            throws IOException {
        Set<String> seen = new HashSet<>();
        Enumeration<? extends ZipEntry> entries = zip.entries();
        long size = 0;
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.isDirectory() || (!expected.contains(entry.getName())
                    && !optional.contains(entry.getName()))
                    || !seen.add(entry.getName())) {
                throw new IOException("更新归档含非法路径、重复条目或未知文件");
            }
            if (entry.getSize() < 0 || entry.getSize() > 256L << 20) {
                throw new IOException("归档条目过大");
            }
            size += entry.getSize();
            if (size > MAX_EXPANDED_BYTES) {
                throw new IOException("展开体积超过限制");
            }
        }
        // After the scan every expected name must have been seen; optional names may be absent.
        if (!seen.containsAll(expected)) {
            throw new IOException("更新包缺少必要文件");
        }
    }

    public static String hash(File file, String algorithm) throws Exception {
        long step = PluginCheckTiming.mark();
        try {
            // The stream opened here is closed by the overload's try-with-resources.
            return hash(new FileInputStream(file), algorithm);
        } finally {
            PluginCheckTiming.record("file_hash." + PluginCheckTiming.fileLabel(file.getName()), step);
        }
    }

    /**
     * Returns lowercase hex at two characters per byte, so SHA-256 gives 64 characters. The stream
     * is always closed, and reading stops with an error past 512 MiB.
     */
    public static String hash(InputStream stream, String algorithm) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        try (InputStream input = stream) {
            byte[] buffer = new byte[64 * 1024];
            long total = 0;
            int count;
            while ((count = input.read(buffer)) != -1) {
                total += count;
                if (total > MAX_EXPANDED_BYTES) {
                    throw new IOException("文件超过校验大小限制");
                }
                digest.update(buffer, 0, count);
            }
        }
        StringBuilder builder = new StringBuilder();
        for (byte value : digest.digest()) {
            builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return builder.toString();
    }

    private static byte[] read(ZipFile zip, String name, int maxSize) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) {
            throw new IOException("更新包缺少文件: " + name);
        }
        // The whole entry is read through the checked stream, so a size or CRC mismatch throws
        // before any bytes are returned.
        return readLimited(checkedEntryStream(zip, entry), maxSize);
    }

    // Wraps an entry stream so that its length and CRC must match the central directory.
    private static InputStream checkedEntryStream(ZipFile zip, final ZipEntry entry)
            throws IOException {
        // The end check runs only when the wrapped stream reports end; readLimited and
        // copyReadOnly both read until -1, so it always runs for them.
        return new FilterInputStream(zip.getInputStream(entry)) {
            private long count;
            private final CRC32 crc = new CRC32();

            @Override public int read() throws IOException {
                int value = in.read();
                if (value < 0) { checkEnd(); return value; }
                crc.update(value); count++; checkSize(); return value;
            }
            @Override public int read(byte[] bytes, int offset, int length) throws IOException {
                int value = in.read(bytes, offset, length);
                if (value < 0) { checkEnd(); return value; }
                crc.update(bytes, offset, value); count += value; checkSize(); return value;
            }
            private void checkSize() throws IOException {
                // This also enforces the 256 MiB limit when the declared size is larger.
                if (count > entry.getSize() || count > 256L << 20) {
                    throw new IOException("ZIP 条目长度异常");
                }
            }
            private void checkEnd() throws IOException {
                if (count != entry.getSize() || crc.getValue() != entry.getCrc()) {
                    throw new IOException("ZIP 条目不完整或 CRC 错误");
                }
            }
        };
    }

    static byte[] readFile(File file, int maxSize) throws IOException {
        // The stream is closed by readLimited.
        return readLimited(new FileInputStream(file), maxSize);
    }

    static byte[] readLimited(InputStream stream, int maxSize) throws IOException {
        try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // The check runs before each write, so content of exactly maxSize bytes is
                // accepted and one byte more is rejected.
                if (output.size() + count > maxSize) {
                    throw new IOException("文件超过读取上限");
                }
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    public static void copyReadOnly(InputStream stream, File output, long maxSize) throws IOException {
        // An existing file is never overwritten, so each staging directory must start empty.
        if (output.exists()) {
            throw new IOException("禁止覆盖现有版本文件");
        }
        try (InputStream input = stream; FileOutputStream out = new FileOutputStream(output)) {
            // The file becomes read-only right after it is created; writing goes on through the
            // stream that is already open.
            if (!output.setReadOnly()) {
                throw new IOException("无法设置只读更新文件");
            }
            byte[] buffer = new byte[64 * 1024];
            int count;
            long total = 0;
            while ((count = input.read(buffer)) != -1) {
                total += count;
                if (total > maxSize) {
                    throw new IOException("下载或展开文件超过大小限制");
                }
                out.write(buffer, 0, count);
            }
            // The data is forced to storage before the stream closes, so a file that passed the
            // size checks is fully written.
            out.getFD().sync();
        }
    }
}
