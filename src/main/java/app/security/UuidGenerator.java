package app.security;

import java.util.UUID;

/**
 * Generates a random UUID once and caches it in memory.
 */
public class UuidGenerator {
    /**
     * Held per process only, so a new process gets a new UUID.
     */
    public static volatile String cachedUuid;

    /**
     * Double-checked locking with a volatile field means concurrent first callers all see the same
     * value.
     */
    public static String getUuid() {
        if (cachedUuid == null) {
            synchronized (UuidGenerator.class) {
                if (cachedUuid == null) {
                    cachedUuid = UUID.randomUUID().toString();
                }
            }
        }
        return cachedUuid;
    }
}
