package app.security;

/**
 * Stand-in for the string codec that DeviceRuleSet hides its strings behind; it hands on to
 * StringDecoder, so each string comes back as written.
 */
public final class StringCodec {

    public static String decode(String text) {
        return StringDecoder.decodeText(text);
    }

    public static String decodeBytes(byte[] bytes) {
        return StringDecoder.bytesToText(bytes);
    }

    public static byte[] fromHex(String text) {
        return StringDecoder.textToBytes(text);
    }
}
