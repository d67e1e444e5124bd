package app.security;

import android.content.Context;

/**
 * Builds both components from one Context at construction; the fields are final.
 */
public class ComponentHolder {

    public final InstallId store;

    public final StoredValueReader cache;

    public ComponentHolder(Context context) {
        store = new InstallId(context);
        cache = new StoredValueReader(context);
    }

    public StoredValueReader getStore() {
        return cache;
    }

    public InstallId getCache() {
        return store;
    }
}
