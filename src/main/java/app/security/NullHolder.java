package app.security;

/**
 * Holds a constant that is always null.
 */
public final class NullHolder {

    /**
     * Always null; any use must handle null.
     */
    public static final String PLACEHOLDER = null;
}
