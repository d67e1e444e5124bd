package app.security;

/**
 * One shell property to read, with the values that flag it; values may be null, and then any
 * output flags it.
 */
public class CheckEntry {
    public final String name;
    /**
     * Kept as passed; the array is not copied.
     */
    public final String[] values;

    public CheckEntry(String name, String[] values) {
        this.name = name;
        this.values = values;
    }
}
