package app.util;

import java.util.Arrays;

/**
 * Helpers for byte arrays that hold secrets.
 */
public final class ByteArrays {

    /**
     * Overwrites every byte with zero, so the secret does not linger in memory.
     */
    public static void wipe(byte[] bytes) {
        // A null array throws NullPointerException; a zero-length array is left as it is.
        Arrays.fill(bytes, (byte) 0);
    }
}
