/*
 * Records a SyncState through the inherited AbstractReporter and, where needed, dispatches it and
 * reports an error to the ResultSink. The count passed along comes from the config's
 * getRetryCount. Unlike the fallback task, applyState writes no flag; the PRIMARY and SECONDARY
 * flags change only through the two setters, and each write is persisted at once.
 */
package app.security;

/**
 * Records a key check result and updates the related flags.
 */
public abstract class PrimaryKeyTask extends AbstractReporter {
    public static final String PRIMARY_TAG = StringDecoder.decodeText("F8F89AF107B9");

    public static final String PRIMARY_ALIAS = StringDecoder.bytesToText(StringDecoder.textToBytes("EDE987C80CBFEF1B5B7DB4F7"));

    public final FlagWriter flags;
    public final ResultSink sink;

    public PrimaryKeyTask(ReportRunner runner, FlagWriter flags, ResultSink sink) {
        super(runner);
        this.flags = flags;
        this.sink = sink;
    }

    @Override
    public boolean isRooted() {
        // True only when the retry count exceeds 2: 3 gives true, 2 gives false.
        return this.sink.getConfig().getRetryCount() > 2;
    }

    /**
     * Records the given result and reports it when needed.
     */
    public void applyState(SyncState result) {
        super.recordResult(StringDecoder.decodeText("EDE987C80CBFEF1B5B7DB4F7"), result);

        if (result.needsRecovery()) {
            super.dispatch(StringDecoder.bytesToText(StringDecoder.textToBytes("EDE987C80CBFEF1B5B7DB4F7")), this.sink.getConfig().getRetryCount());
        }

        // shouldRetry being true implies needsRecovery is true in both of its branches, so any
        // result reported as an error here has already been dispatched above.
        if (result.shouldRetry()) {
            this.sink.reportError(this.sink.getConfig().getRetryCount(), StringDecoder.bytesToText(StringDecoder.textToBytes("F8F89AF107B9")));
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
