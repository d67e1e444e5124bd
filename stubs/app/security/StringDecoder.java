package app.security;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the string decoder that the library hides its own strings behind. It decodes
 * nothing: each string comes back as written, and textToBytes/bytesToText only round-trip the
 * text.
 */
public final class StringDecoder {

    public static String decodeText(String text) {
        return text;
    }

    public static byte[] textToBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static String bytesToText(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
