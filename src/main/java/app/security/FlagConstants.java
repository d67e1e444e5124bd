package app.security;

/**
 * The persisted result flags: each its own bit within InstallId's two bytes.
 */
public class FlagConstants {
    public final FlagWriter storage;

    public FlagConstants(InstallId installId) {
        this.storage = new FlagWriter(installId);
    }

    public FlagWriter getStorage() {
        return storage;
    }

    public enum Flag {
        /**
         * Each byteIndex and bitIndex pair must stay unique; moving one makes flags already
         * persisted read as a different flag.
         */
        RETRY(0, 0),
        SYNC(0, 1),
        FALLBACK(0, 2),
        PRIMARY(0, 3),
        SECONDARY(1, 0),
        CHECK_RESULT(1, 1),
        ENABLED(1, 2),
        SIGNATURE_MISMATCH(1, 3);

        public final int byteIndex;
        public final int bitIndex;

        Flag(int byteIndex, int bitIndex) {
            this.byteIndex = byteIndex;
            this.bitIndex = bitIndex;
        }
    }
}
