/*
 * Base for checks that turn a SyncState into side effects: needsRecovery is stored as the
 * CHECK_RESULT flag, the state is recorded under TAG, recovery triggers a dispatch, and a retry
 * request reports an error to the sink.
 */
package app.security;

public abstract class SecurityTask extends AbstractReporter {
    public final FlagWriter flags;
    public final ResultSink sink;
    public static final String TAG = StringDecoder.decodeText("E8FC95F405");

    public SecurityTask(ReportRunner runner, FlagWriter flags, ResultSink sink) {
        super(runner);
        this.flags = flags;
        this.sink = sink;
    }

    @Override
    public boolean isRooted() {
        // For example, a max queue size of 3 gives true and 2 gives false.
        return sink.getConfig().getMaxQueueSize() > 2;
    }

    public void applyResult(SyncState state) {
        setFlag(state.needsRecovery());
        recordResult(TAG, state);
        // The two conditions are independent, so one state can cause both the dispatch and the
        // error report.
        if (state.needsRecovery()) {
            dispatch(StringDecoder.bytesToText(StringDecoder.textToBytes("E8FC95F405")), sink.getConfig().getMaxQueueSize());
        }
        if (state.shouldRetry()) {
            sink.reportError(sink.getConfig().getMaxQueueSize(), StringDecoder.bytesToText(StringDecoder.textToBytes("E8FC95F405")));
        }
    }

    public final void setFlag(boolean z) {
        flags.writeFlag(FlagConstants.Flag.CHECK_RESULT, z);
    }

    public void recordError(String str) {
        super.addString(str, StringDecoder.decodeText("F8EB82E4"));
    }
}
