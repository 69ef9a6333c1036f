/*
 * Writes plugin bundles to disk as nested zip archives for update tests. The outer zip holds
 * manifest.json plus either the plain manager.apk and plugin.zip (schema 1) or their AES-GCM
 * sealed forms (schema 2). Both builders share manifest for the package, version, UUID and minimum
 * host API, and get the same inner content from pluginZip and apk. For schema 2, the manifest's
 * per-file entries, the additional authenticated data and each seal call must agree field for
 * field, because a reader that rebuilds the AAD from the manifest gets a tag failure on any
 * mismatch. Every archive is built in memory by zip, and only the outer one is written to the
 * target file.
 */
package com.drarobex.shadow.host.update;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Builds plugin bundles by BundleVerifier's rules, as the release tooling would. */
public final class TestBundles {
    /**
     * Package name written into every manifest and into the AAD; apk repeats the same literal in
     * its AndroidManifest.xml, so the two must change together.
     */
    public static final String PACKAGE = "com.abjlvcha.main";

    private TestBundles() {
    }

    /** A schema-1 bundle; innerUuid is the UUID its config.json names (normally the same). */
    public static File schema1(File target, long version, String uuid, String innerUuid) throws Exception {
        // LinkedHashMap keeps insertion order, so manifest.json is always the first entry of the
        // outer zip. The manifest's file entries stay empty objects because schema 1 carries the
        // files in the clear. Passing an innerUuid unlike uuid gives a bundle whose config.json
        // disagrees with its manifest.
        Map<String, byte[]> outer = new LinkedHashMap<>();
        outer.put("manifest.json", manifest(1, version, uuid).toString().getBytes(StandardCharsets.UTF_8));
        outer.put("manager.apk", apk());
        outer.put("plugin.zip", pluginZip(innerUuid));
        return write(target, outer);
    }

    /** A schema-2 bundle whose manager.apk and plugin.zip are sealed with AES-256-GCM. */
    public static File schema2(File target, long version, String uuid, String keyId, byte[] key) throws Exception {
        // Each file gets its own nonce tail, 1 for manager.apk and 2 for plugin.zip, and the
        // manifest's nonce strings spell the same 12 bytes that seal builds from those tails, so
        // changing one means changing the other. plaintextSize records the length before sealing,
        // while the .enc entry is 16 bytes longer because GCM appends a 128-bit tag: an N-byte apk
        // becomes N + 16 bytes.
        byte[] manager = apk();
        byte[] plugin = pluginZip(uuid);
        JSONObject manifest = manifest(2, version, uuid).put("cipher", "AES-256-GCM").put("keyId", keyId);
        // Fills the files object from manifest in place, replacing its empty placeholders with the
        // encrypted entry name, the nonce and the plaintext size.
        manifest.getJSONObject("files")
                .put("manager.apk", entry("manager.apk", "000000000000000000000001", manager.length))
                .put("plugin.zip", entry("plugin.zip", "000000000000000000000002", plugin.length));
        Map<String, byte[]> outer = new LinkedHashMap<>();
        outer.put("manifest.json", manifest.toString().getBytes(StandardCharsets.UTF_8));
        // The AAD names the plain file name, not the .enc entry name, and also binds version, uuid
        // and keyId. A sealed file reused under another version, UUID, key id or file slot
        // therefore fails authentication.
        outer.put("manager.apk.enc", seal(key, 1, aad(version, uuid, keyId, "manager.apk"), manager));
        outer.put("plugin.zip.enc", seal(key, 2, aad(version, uuid, keyId, "plugin.zip"), plugin));
        return write(target, outer);
    }

    private static JSONObject manifest(int schema, long version, String uuid) throws Exception {
        // minHostApi is fixed at 4 for every bundle, and files starts with empty objects for both
        // names so that schema 1 still lists them.
        return new JSONObject().put("schema", schema).put("packageName", PACKAGE)
                .put("version", version).put("uuid", uuid).put("minHostApi", 4)
                .put("files", new JSONObject().put("manager.apk", new JSONObject())
                        .put("plugin.zip", new JSONObject()));
    }

    private static JSONObject entry(String name, String nonce, int size) throws Exception {
        // Describes one sealed file: the outer-zip entry that holds its ciphertext, its nonce as
        // text, and its size before encryption.
        return new JSONObject().put("encrypted", name + ".enc").put("nonce", nonce).put("plaintextSize", size);
    }

    private static byte[] aad(long version, String uuid, String keyId, String name) {
        // Fields are joined by newlines in a fixed order after a constant label; any change in
        // order, label or separator changes the AAD and so the tag.
        return ("loopvpn-shadow-v2\n" + PACKAGE + "\n" + version + "\n" + uuid + "\n" + keyId + "\n" + name)
                .getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] seal(byte[] key, int nonceTail, byte[] aad, byte[] plain) throws Exception {
        // Twelve bytes, the nonce size passed to GCMParameterSpec below, all zero except the last
        // byte.
        byte[] nonce = new byte[12];
        // The cast keeps only the low 8 bits, so tails 1 and 257 would give the same nonce.
        nonce[11] = (byte) nonceTail;
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // init accepts only a 16, 24 or 32 byte key; 32 matches the AES-256-GCM named in the
        // manifest. The 128-bit tag is appended to the output of doFinal.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        // The AAD has to be supplied before any ciphertext is produced; Cipher rejects updateAAD
        // once encryption has started.
        cipher.updateAAD(aad);
        return cipher.doFinal(plain);
    }

    private static byte[] pluginZip(String uuid) throws Exception {
        // config.json names the UUID and three APK file names, and the entries put below must
        // carry exactly those names for the config to point at real files.
        String config = "{\"version\":1,\"UUID\":\"" + uuid + "\",\"runtime\":{\"apkName\":\"runtime.apk\"},"
                + "\"pluginLoader\":{\"apkName\":\"loader.apk\"},\"plugins\":[{\"partKey\":\"business\","
                + "\"apkName\":\"business.apk\",\"hostWhiteList\":[\"com.drarobex.shadow.api\"]}]}";
        Map<String, byte[]> inner = new LinkedHashMap<>();
        inner.put("config.json", config.getBytes(StandardCharsets.UTF_8));
        inner.put("runtime.apk", apk());
        inner.put("loader.apk", apk());
        inner.put("business.apk", apk());
        return zip(inner);
    }

    private static byte[] apk() throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // A minimal zip: a text AndroidManifest.xml naming the same package as PACKAGE, plus a
        // four-byte classes.dex stub. Each call builds fresh bytes with identical content.
        entries.put("AndroidManifest.xml", "<manifest package=\"com.abjlvcha.main\"/>".getBytes(StandardCharsets.UTF_8));
        entries.put("classes.dex", new byte[]{'d', 'e', 'x', '\n'});
        return zip(entries);
    }

    private static byte[] zip(Map<String, byte[]> entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ZipOutputStream, done by try-with-resources, writes the central directory.
        // toByteArray is called only after that, because bytes taken before the close would not
        // form a complete archive.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static File write(File target, Map<String, byte[]> entries) throws Exception {
        // FileOutputStream truncates target as soon as it opens, before zip runs, so a failure
        // while zipping leaves an empty file behind.
        try (FileOutputStream output = new FileOutputStream(target)) {
            output.write(zip(entries));
        }
        return target;
    }
}
