package app.security;

public class ReportTarget {
    public final String[] aliases;
    public final String[] excludes;
    public final String[] paths;
    public final String label;
    public final String name;
    public final String origin;
    public final String primaryName;

    public ReportTarget(String name, ConfigSource.PathLists pathLists, String label, String origin) {
        this.name = name;
        this.paths = pathLists.getPaths();
        this.label = label;
        // Null aliases default to the name; an empty array still falls back to the name for
        // primaryName.
        this.aliases = pathLists.getAliases() == null ? new String[]{name} : pathLists.getAliases();
        // Null excludes become an empty array, so callers can iterate without a null check.
        this.excludes = pathLists.getExcludes() == null ? new String[0] : pathLists.getExcludes();
        this.origin = origin;
        this.primaryName = this.aliases.length > 0 ? this.aliases[0] : name;
    }

    public String[] getPaths() {
        return this.paths;
    }

    public String[] getAliases() {
        return this.aliases;
    }

    public String[] getExcludes() {
        return this.excludes;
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

    public String getLabel() {
        return this.label;
    }
}
