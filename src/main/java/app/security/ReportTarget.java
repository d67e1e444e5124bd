package app.security;

public class ReportTarget {
    public final String[] packageNames;
    public final String[] storePrefixes;
    public final String[] signatureHashes;
    public final String installer;
    public final String name;
    public final String origin;
    public final String primaryName;

    public ReportTarget(String name, ConfigSource.PathLists pathLists, String installer, String origin) {
        this.name = name;
        this.signatureHashes = pathLists.getSignatureHashes();
        this.installer = installer;
        // Null package names default to the name; an empty array still falls back to the name for
        // primaryName.
        this.packageNames = pathLists.getPackageNames() == null ? new String[]{name} : pathLists.getPackageNames();
        // Null store prefixes become an empty array, so callers can iterate without a null check.
        this.storePrefixes = pathLists.getStorePrefixes() == null ? new String[0] : pathLists.getStorePrefixes();
        this.origin = origin;
        this.primaryName = this.packageNames.length > 0 ? this.packageNames[0] : name;
    }

    public String[] getSignatureHashes() {
        return this.signatureHashes;
    }

    public String[] getPackageNames() {
        return this.packageNames;
    }

    public String[] getStorePrefixes() {
        return this.storePrefixes;
    }

    public String getOrigin() {
        return this.origin;
    }

    public String getName() {
        return this.name;
    }

    public String getPrimaryName() {
        return this.primaryName;
    }

    public String getInstaller() {
        return this.installer;
    }
}
