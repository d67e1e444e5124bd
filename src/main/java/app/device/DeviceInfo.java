package app.device;

/**
 * The app's configuration, handed to SecurityManager when the app starts the library.
 */
public class DeviceInfo {
    public final boolean enabled;
    public final String[] signatureHashes;
    public final String[] storePrefixes;
    public final String packageName;

    /**
     * @param enabled         true for a release build
     * @param signatureHashes Base64 SHA-256 hashes of the allowed signing certificates
     * @param storePrefixes   package-name prefixes of further allowed stores
     * @param packageName     the expected package name
     */
    public DeviceInfo(boolean enabled, String[] signatureHashes, String[] storePrefixes, String packageName) {
        this.enabled = enabled;
        // Stored without copying, and the getters hand back this same array, so a change made by
        // either the caller or this class is seen by the other.
        this.signatureHashes = signatureHashes;
        this.storePrefixes = storePrefixes;
        this.packageName = packageName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String[] getSignatureHashes() {
        return signatureHashes;
    }

    public String[] getStorePrefixes() {
        return storePrefixes;
    }

    public String getPackageName() {
        return packageName;
    }
}
