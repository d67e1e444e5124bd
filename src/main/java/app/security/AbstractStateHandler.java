/*
 * Turns a SyncState into stored results. applyState writes the state's retry answer to the RETRY
 * flag and records the state under KEY_STATE through the inherited recordResult. It then may flush
 * and may report an error, and both of those use the sink's configured maximum retry count.
 */
package app.security;

/**
 * Base for reporters that record a SyncState and persist its retry flag.
 */
public abstract class AbstractStateHandler extends AbstractReporter {
    public static final String KEY_STATE = StringDecoder.decodeText("E4F698EA11");
    public final FlagWriter flags;
    public final ResultSink resultSink;

    public AbstractStateHandler(
            ReportRunner runner, FlagWriter flags, ResultSink resultSink
    ) {
        super(runner);
        this.flags = flags;
        this.resultSink = resultSink;
    }

    public void applyState(SyncState state) {
        saveFlag(state.shouldRetry());
        recordResult(KEY_STATE, state);
        if (state.needsRecovery()) {
            flush(StringDecoder.bytesToText(StringDecoder.textToBytes("E4F698EA11")
            ), resultSink.getConfig().getMaxRetries());
        }
        // This check is separate from the needsRecovery branch above, so one state can cause both
        // the flush and the error report in the same call.
        if (state.shouldRetry()) {
            resultSink.reportError(resultSink.getConfig().getMaxRetries(), StringDecoder.bytesToText(StringDecoder.textToBytes("E4F698EA11")));
        }
    }

    public final void saveFlag(boolean value) {
        flags.writeFlag(FlagConstants.Flag.RETRY, value);
    }
}
