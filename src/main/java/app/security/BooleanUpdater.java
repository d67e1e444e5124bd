package app.security;

import android.content.Context;

/**
 * Sets the flag from the key store support check.
 */
public class BooleanUpdater extends FlagHolder {
    public final KeyStoreSupport storage;

    /**
     * Constructs a new BooleanUpdater instance.
     * @param context       Application context used to create the KeyStoreSupport
     * @param flagWriter    Handler for reading/writing config flags (passed to parent)
     * @param config        Result sink (passed to parent)
     */
    public BooleanUpdater(Context context, FlagWriter flagWriter, ResultSink config) {
        super(flagWriter, config);
        storage = new KeyStoreSupport(context);
    }

    /**
     * Executes the toggle state synchronization logic.
     * @param context Application context (not used directly in this implementation)
     */
    @Override
    public void run(Context context) {
        updateFromStorage();
    }

    /**
     * Updates the toggle state from the key store support check; leaves it unchanged when the result is unknown.
     */
    public void updateFromStorage() {
        // A null result means unknown, and the previous flag value is kept.
        Boolean isSupported = storage.isKeyAttestationSupported();
        if (isSupported != null) {
            super.setEnabled(isSupported);
        }
    }
}
