package app.device;

/**
 * The app's configuration, handed to SecurityManager when the app starts the library.
 */
public class DeviceInfo {
    public final boolean enabled;
    public final String[] paths;
    public final String[] excludes;
    public final String alias;

    /**
     * @param enabled  true for a release build
     * @param paths    Base64 SHA-256 hashes of the allowed signing certificates
     * @param excludes package-name prefixes of further allowed stores
     * @param alias    the expected package name
     */
    public DeviceInfo(boolean enabled, String[] paths, String[] excludes, String alias) {
        this.enabled = enabled;
        this.paths = paths;
        this.excludes = excludes;
        this.alias = alias;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String[] getPaths() {
        return paths;
    }

    public String[] getExcludes() {
        return excludes;
    }

    public String getAlias() {
        return alias;
    }
}
