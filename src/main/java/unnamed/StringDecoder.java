/*
 * Hands callers such as SystemVersionUtil their own text argument back; the key parameter has no
 * effect on the result.
 */
package unnamed;

/**
 * The text this decoder once recovered was stripped from the program: every call site passes two
 * empty strings. Nothing is decoded or replaced here; decode returns its first argument.
 */
public final class StringDecoder {

    private StringDecoder() {
    }

    public static String decode(String text, String key) {
        return text;
    }
}
