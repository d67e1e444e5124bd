/*
 * Takes the SyncState produced by a root check, saves its retry flag, records it under a status
 * key, and then flushes and/or reports an error to the ResultSink. Both of those use the
 * configured API level as the numeric argument. isRooted depends only on configuration: any API
 * level above 2 makes it true, regardless of what the checks found.
 */
package app.security;

public abstract class BaseRootReporter extends AbstractReporter {
    public static final String ROOT_EVENT = StringDecoder.decodeText("FEF698F5");
    public static final String STATUS_KEY = StringDecoder.bytesToText(StringDecoder.textToBytes("FCEB9EF70BA7EF1B4C7081ED4528EBB8"));
    public final FlagWriter flags;
    public final ResultSink sink;

    @Override
    public boolean isRooted() {
        return this.sink.getConfig().getApiLevel() > 2;
    }

    public BaseRootReporter(ReportRunner reportRunner, FlagWriter flags, ResultSink sink) {
        super(reportRunner);
        this.flags = flags;
        this.sink = sink;
    }

    public void sendResults(SyncState syncState) {
        // The retry flag is written to FlagWriter first, before the state is recorded or acted on.
        saveFlag(syncState.shouldRetry());
        recordResult(StringDecoder.decodeText("FCEB9EF70BA7EF1B4C7081ED4528EBB8"), syncState);
        if (syncState.needsRecovery()) {
            flush(STATUS_KEY, this.sink.getConfig().getApiLevel());
        }
        if (syncState.shouldRetry()) {
            this.sink.reportError(this.sink.getConfig().getApiLevel(), StringDecoder.bytesToText(StringDecoder.textToBytes("FEF698F5")));
        }
    }

    public final void saveFlag(boolean value) {
        this.flags.writeFlag(FlagConstants.Flag.SYNC, value);
    }
}
