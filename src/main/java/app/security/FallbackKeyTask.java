/*
 * Turns a SyncState into a flag write, a recorded result and, where needed, a dispatch and an
 * error report. The count passed to dispatch and reportError comes from the config's getMaxEvents.
 * The flag is persisted through FlagWriter before anything is recorded or reported.
 */
package app.security;

/**
 * Records a key check result and updates the fallback flag.
 */
public abstract class FallbackKeyTask extends AbstractReporter {
    public static final String FALLBACK_TAG = StringDecoder.decodeText("E9F482ED03BFE50E");

    public static final String FALLBACK_ALIAS = StringDecoder.bytesToText(StringDecoder.textToBytes("FFF09AF40EAAFE135B"));

    public final FlagWriter flags;
    public final ResultSink sink;

    public FallbackKeyTask(ReportRunner runner, FlagWriter flags, ResultSink sink) {
        super(runner);
        this.flags = flags;
        this.sink = sink;
    }

    @Override
    public boolean isRooted() {
        // True only when max events exceeds 2: 3 gives true, 2 or 1 give false.
        return this.sink.getConfig().getMaxEvents() > 2;
    }

    /**
     * Updates the fallback flag, then records and reports the given result.
     */
    public void applyState(SyncState result) {
        // Written first, and FlagWriter flushes on every write, so the flag is already stored even
        // if a later call fails.
        setFallbackFlag(result.shouldRetry());

        recordResult(StringDecoder.decodeText("FFF09AF40EAAFE135B"), result);

        if (result.needsRecovery()) {
            super.dispatch(StringDecoder.bytesToText(StringDecoder.textToBytes("FFF09AF40EAAFE135B")), this.sink.getConfig().getMaxEvents());
        }

        // Uses the same shouldRetry value that set the flag, so an error is reported exactly when
        // the flag was written true.
        if (result.shouldRetry()) {
            this.sink.reportError(this.sink.getConfig().getMaxEvents(), StringDecoder.bytesToText(StringDecoder.textToBytes("E9F482ED03BFE50E")));
        }
    }

    public final void setFallbackFlag(boolean enabled) {
        this.flags.writeFlag(FlagConstants.Flag.FALLBACK, enabled);
    }
}
