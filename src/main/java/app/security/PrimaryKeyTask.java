package app.security;

/**
 * Records a key check result and updates the related flags.
 */
public abstract class PrimaryKeyTask extends AbstractReporter {
    public static final String PRIMARY_TAG = StringDecoder.decodeText("F8F89AF107B9");

    public static final String PRIMARY_ALIAS = StringDecoder.bytesToText(StringDecoder.textToBytes("EDE987C80CBFEF1B5B7DB4F7"));

    public final FlagWriter flags;
    public final ResultSink preferences;

    public PrimaryKeyTask(ReportRunner executor, FlagWriter flags, ResultSink preferences) {
        super(executor);
        this.flags = flags;
        this.preferences = preferences;
    }

    @Override
    public boolean isRooted() {
        // Reported as rooted only when the retry count is 3 or more.
        return this.preferences.getConfig().getRetryCount() > 2;
    }

    /**
     * Records the given result and reports it when needed.
     */
    public void applyState(SyncState result) {
        super.recordResult(StringDecoder.decodeText("EDE987C80CBFEF1B5B7DB4F7"), result);

        // Dispatch runs when any SyncState flag is false, with the retry count as its value.
        if (result.needsRecovery()) {
            super.dispatch(StringDecoder.bytesToText(StringDecoder.textToBytes("EDE987C80CBFEF1B5B7DB4F7")), this.preferences.getConfig().getRetryCount());
        }

        // The error report uses the same retry count, so both sides see one value.
        if (result.shouldRetry()) {
            this.preferences.reportError(this.preferences.getConfig().getRetryCount(), StringDecoder.bytesToText(StringDecoder.textToBytes("F8F89AF107B9")));
        }
    }

    public void setPrimaryFlag(boolean enabled) {
        this.flags.writeFlag(FlagConstants.Flag.PRIMARY, enabled);
    }

    /**
     * Writes the secondary flag.
     */
    public void setSecondaryFlag(boolean success) {
        flags.writeFlag(FlagConstants.Flag.SECONDARY, success);
    }
}
