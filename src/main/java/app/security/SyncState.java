/*
 * Holds three outcome flags of a key check and an optional lastSync time, from which the two
 * predicates are derived.
 */
package app.security;

/**
 * Result of a key verification check.
 */
public class SyncState {

    public Long lastSync = null;

    public final boolean isFirstRun;

    public final boolean isRotating;

    public final boolean isLocked;

    public SyncState(boolean isFirstRun, boolean isRotating, boolean isLocked) {
        this.isFirstRun = isFirstRun;
        this.isRotating = isRotating;
        this.isLocked = isLocked;
    }

    public Long getLastSync() { return lastSync; }
    public void setLastSync(long time) { this.lastSync = time; }

    public boolean shouldRetry() {
        // Compares two decoded constants, so every call takes the same branch, which decides
        // whether a false isRotating also counts.
        return StringDecoder.decodeText("EEF884E801").contains(StringDecoder.bytesToText(StringDecoder.textToBytes("EAEC9BED"))) ? !isFirstRun || !isRotating : !isFirstRun;
    }

    /**
     * True when any flag is false: (true, true, false) gives true.
     */
    public boolean needsRecovery() {
        return !isFirstRun || !isRotating || !isLocked;
    }
}
