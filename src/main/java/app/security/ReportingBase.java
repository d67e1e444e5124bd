/*
 * Base reporter that records a SyncState and turns its recovery and retry conditions into
 * dispatches and error reports through the ResultSink. It also writes the signature-mismatch flag
 * through the FlagWriter.
 */
package app.security;

public abstract class ReportingBase extends AbstractReporter {

    public static final String MARKER_NAME = StringDecoder.decodeText("F9F783F317B8FE194D5DAEFD522CF4A72F3D2C3AD1EE10F06E9EFF");

    public static final String SUFFIX_NAME = StringDecoder.bytesToText(StringDecoder.textToBytes("F9F798E704A2E915487893FA493FFD"));

    public final FlagWriter flags;

    public final ResultSink sink;

    public ReportingBase(ReportRunner runner, FlagWriter flags, ResultSink sink) {
        super(runner);
        this.flags = flags;
        this.sink = sink;
    }

    @Override
    public boolean isRooted() {
        // Returns true when the sink's config version code exceeds 2. For example, 3 gives true
        // and 2 gives false.
        return this.sink.getConfig().getVersionCode() > 2;
    }

    public void applyResult(SyncState state) {
        // The state is always recorded first. The two conditions below are independent, so both a
        // dispatch and an error report can follow the same state.
        this.recordResult(StringDecoder.decodeText("F9F798E704A2E915487893FA493FFD"), state);
        if (state.needsRecovery()) {
            this.dispatch(StringDecoder.bytesToText(StringDecoder.textToBytes("F9F798E704A2E915487893FA493FFD")), this.sink.getConfig().getVersionCode());
        }

        if (state.shouldRetry()) {
            this.sink.reportError(this.sink.getConfig().getVersionCode(), StringDecoder.bytesToText(StringDecoder.textToBytes("F9F783F317B8FE194D5DAEFD522CF4A72F3D2C3AD1EE10F06E9EFF")));
        }
    }

    public void saveFlag(boolean value) {
        // The flag is stored under a fixed key, so each call overwrites the previous value.
        this.flags.writeFlag(FlagConstants.Flag.SIGNATURE_MISMATCH, value);
    }
}
