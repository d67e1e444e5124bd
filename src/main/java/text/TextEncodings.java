package text;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Character sets the library encodes text with.
 */
public final class TextEncodings {
    public static final Charset CHARSET = StandardCharsets.UTF_8;
}
