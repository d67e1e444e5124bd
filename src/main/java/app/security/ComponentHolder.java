/*
 * Builds one InstallId and one StoredValueReader from the same Context at construction, and the
 * getters return those same two instances on every call.
 */
package app.security;

import android.content.Context;

public class ComponentHolder {

    public final InstallId installId;

    public final StoredValueReader storedValues;

    public ComponentHolder(Context context) {
        installId = new InstallId(context);
        storedValues = new StoredValueReader(context);
    }

    public StoredValueReader getStoredValues() {
        return storedValues;
    }

    public InstallId getInstallId() {
        return installId;
    }
}
