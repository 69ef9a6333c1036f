/*
 * Parses an update declaration from JSON text. Parsing checks the host API range, the download
 * URL, the key id and the base64 key before building an immutable descriptor. The key stays
 * private: copyKey hands out a clone, close zeroes the stored array, and toString prints only the
 * version.
 */
package com.drarobex.shadow.host.update;

import android.util.Base64;

import java.net.URI;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Parsed plugin update declaration. The base64 "key" field holds a 32-byte key and is never printed.
 */
public final class PluginUpdateDescriptor implements AutoCloseable {
    public final long version;
    public final String url;
    public final String sha256;
    public final String keyId;
    private final byte[] key;

    private PluginUpdateDescriptor(long version, String url, String sha256, String keyId, byte[] key) {
        this.version = version;
        this.url = url;
        this.sha256 = sha256;
        this.keyId = keyId;
        this.key = key;
    }

    public static PluginUpdateDescriptor parse(String json, int hostApi) throws Exception {
        return parse(json, hostApi, encoded -> Base64.decode(encoded, Base64.NO_WRAP));
    }

    interface Decoder { byte[] decode(String encoded); }

    /**
     * The Decoder parameter lets the base64 step be replaced; the public overload uses Android
     * Base64 with NO_WRAP.
     */
    static PluginUpdateDescriptor parse(String json, int hostApi, Decoder decoder) throws Exception {
        // The size cap is applied before any JSON parsing.
        if (json == null || json.length() > 8192) throw new SecurityException("升级描述大小无效");
        JSONObject root = new JSONObject(json);
        long version = positiveInteger(root, "version");
        long minimum = positiveInteger(root, "minHostApi");
        // maxHostApi is optional and defaults to Long.MAX_VALUE. With hostApi 5, minHostApi 3 and
        // no maximum the update is accepted; minHostApi 6 rejects it.
        long maximum = root.has("maxHostApi") ? positiveInteger(root, "maxHostApi") : Long.MAX_VALUE;
        if (minimum > maximum || minimum > hostApi || maximum < hostApi) {
            throw new SecurityException("升级需要不同版本的宿主");
        }
        String url = root.getString("url");
        requireHttpUrl(url);
        // Optional, with an empty string when absent, and not validated here.
        String sha256 = root.optString("sha256", "");
        String keyId = root.getString("keyId");
        if (!isKeyId(keyId) || keyId.startsWith("builtin-")) throw new SecurityException("升级描述身份无效");
        String base64 = root.getString("key");
        // 43 base64 characters plus one '=' are exactly 44 characters, which decode to 33 bytes
        // minus one for padding, so 32 bytes.
        if (!base64.matches("[A-Za-z0-9+/]{43}=")) throw new SecurityException("升级密钥格式无效");
        byte[] key = decoder.decode(base64);
        if (key == null || key.length != 32) {
            if (key != null) Arrays.fill(key, (byte) 0);
            throw new SecurityException("升级密钥长度无效");
        }
        return new PluginUpdateDescriptor(version, url, sha256, keyId, key);
    }

    public static boolean isKeyId(String candidate) {
        // Allows 1 to 128 characters drawn from letters, digits, dot, underscore and hyphen.
        return candidate != null && candidate.matches("[A-Za-z0-9._-]{1,128}");
    }

    /**
     * Accepts only http or https in any case, with a host and no user info or fragment. Port 0 and
     * ports above 65535 are rejected, while an absent port (-1) passes.
     */
    static URL requireHttpUrl(String raw) throws Exception {
        if (raw == null || raw.length() > 4096) throw new SecurityException("更新地址无效");
        URI uri = new URI(raw);
        String scheme = uri.getScheme();
        if (("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                && uri.getHost() != null && uri.getRawUserInfo() == null && uri.getRawFragment() == null
                && uri.getPort() != 0 && uri.getPort() <= 65535) return uri.toURL();
        throw new SecurityException("更新地址必须是有效的 HTTP/HTTPS 地址");
    }

    private static long positiveInteger(JSONObject root, String name) throws Exception {
        Object value = root.get(name);
        // Only values held as Integer or Long pass; strings and other JSON types are rejected.
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new SecurityException("升级版本字段必须为整数");
        }
        long result = ((Number) value).longValue();
        if (result <= 0) throw new SecurityException("升级版本字段必须为正数");
        return result;
    }

    /**
     * Returns a clone, so the caller can zero its copy without affecting the descriptor; after
     * close the clone is all zeros.
     */
    byte[] copyKey() { return key.clone(); }

    @Override
    public void close() { Arrays.fill(key, (byte) 0); }

    @Override
    public String toString() { return "PluginUpdateDescriptor(version=" + version + ")"; }
}
