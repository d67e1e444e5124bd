package app.security;

import android.content.Context;

/**
 * Checks that a key is still valid and recreates it when it has been invalidated.
 */
public final class KeyRefreshUpdater extends FlagHolder {

    public final KeyguardChecker monitor;

    /**
     * Constructor.
     *
     * @param monitor      the keyguard state checker
     * @param flagWriter   the flag writer for setting update flags
     * @param config       the result sink
     */
    public KeyRefreshUpdater(KeyguardChecker monitor, FlagWriter flagWriter, ResultSink config) {
        super(flagWriter, config);
        this.monitor = monitor;
    }

    @Override
    public void run(Context context) {
        updateFromMonitor();
    }

    /**
     * Recreates the key if it was invalidated and sets the flag accordingly.
     */
    public void refreshKey(KeyOperation securityKey) {
        // On a device that is not secure, the flag is turned off and the key is left untouched.
        if (!monitor.isSecureDevice()) {
            this.setEnabled(false);
            return;
        }

        boolean shouldEnable = false;
        // Checked exceptions are swallowed. If recreation throws after needsCreation returned
        // true, the flag is still enabled.
        try {
            shouldEnable = needsCreation(securityKey);

            if (shouldEnable) {
                recreateKey(securityKey);
            }
        } catch (SecurityCheckException ignored) {
        }

        this.setEnabled(shouldEnable);
    }

    /**
     * Passes the device security state to the toggle.
     */
    public void updateFromMonitor() {
        boolean isDeviceSecure = monitor.isSecureDevice();
        this.setEnabled(isDeviceSecure);
    }

    /**
     * Only code -7779, the one createInvalidatedError uses, means recreate. A key that loads
     * returns false; other errors propagate.
     */
    public final boolean needsCreation(KeyOperation securityKey) throws SecurityCheckException {
        try {
            securityKey.getKey();
        } catch (SecurityCheckException e) {
            if (e.getCode() == -7779) { // key permanently invalidated
                return true;
            }
            throw e; // Re-throw unexpected errors
        }
        return false;
    }

    public final void recreateKey(KeyOperation securityKey) throws SecurityCheckException {
            // The old entry is deleted first; otherwise createIfMissing would see it and skip
            // creating.
            if (securityKey.exists()) {
                securityKey.delete();
            }
            createIfMissing(securityKey);
    }

    /**
     * Creates the key if it does not exist.
     *
     * @param securityKey the security key to create if missing
     */
    public void createIfMissing(KeyOperation securityKey) {
        // Creation failures are swallowed, so the caller cannot tell whether a key now exists.
        try {
            if (!securityKey.exists()) {
                securityKey.create();
            }
        } catch (SecurityCheckException ignored) {
        }
    }

    @Override
    public boolean isRooted() {
        return false;
    }
}
