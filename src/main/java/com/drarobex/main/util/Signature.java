/*
 * Loads a native library when the class is first used and exposes native methods. buildSignature
 * flattens a map into an array of key-value strings, keeps only non-null, non-empty values, and
 * returns the result of passing that array to cs.
 */
package com.drarobex.main.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.StringDecoder;

public abstract class Signature {

    public static native String cs(String[] strArr);

    public static native String d(byte[] bArr);

    public static native String ga();

    public static native byte[] gc(String str);

    public static String decodeToString(byte[] bArr) {
        return d(bArr);
    }

    public static void warmUp() {
    }

    static {
        // This runs before any other member of the class can be used. If the library cannot be
        // loaded, the class fails to initialize and every native call here is unusable.
        System.loadLibrary(StringDecoder.decode("", ""));
    }

    public static String buildSignature(Map map) {
        List arrayList = new ArrayList();
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            if (!(entry.getValue() == null || "".equals(entry.getValue().toString()))) {
                arrayList.add(((String) entry.getKey()) + StringDecoder.decode("", "") + entry.getValue()
                        + StringDecoder.decode("", ""));
            }
        }
        String[] strArr = (String[]) arrayList.toArray(new String[0]);
        // copyOf appends two null slots. For example, two kept entries become an array of length
        // four, with indexes 2 and 3 null. Entry order follows the map's own iteration order.
        return cs(Arrays.copyOf(strArr, strArr.length + 2));
    }
}
