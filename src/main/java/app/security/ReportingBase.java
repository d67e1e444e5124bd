package app.security;

public abstract class ReportingBase extends AbstractReporter {

    public static final String MARKER_NAME = StringDecoder.decodeText("F9F783F317B8FE194D5DAEFD522CF4A72F3D2C3AD1EE10F06E9EFF");

    public static final String SUFFIX_NAME = StringDecoder.bytesToText(StringDecoder.textToBytes("F9F798E704A2E915487893FA493FFD"));

    public final FlagWriter prefs;

    public final ResultSink versionProvider;

    public ReportingBase(ReportRunner generator, FlagWriter logWriter, ResultSink tracker) {
        super(generator);
        this.prefs = logWriter;
        this.versionProvider = tracker;
    }

    @Override
    public boolean isRooted() {
        // Only config versions above 2 count as true.
        return this.versionProvider.getConfig().getVersionCode() > 2;
    }

    /**
     * The result is always recorded. Recovery dispatch and error reporting happen independently,
     * so both may run for one state.
     */
    public void applyResult(SyncState state) {
        this.recordResult(StringDecoder.decodeText("F9F798E704A2E915487893FA493FFD"), state);
        if (state.needsRecovery()) {
            this.dispatch(StringDecoder.bytesToText(StringDecoder.textToBytes("F9F798E704A2E915487893FA493FFD")), this.versionProvider.getConfig().getVersionCode());
        }

        if (state.shouldRetry()) {
            this.versionProvider.reportError(this.versionProvider.getConfig().getVersionCode(), StringDecoder.bytesToText(StringDecoder.textToBytes("F9F783F317B8FE194D5DAEFD522CF4A72F3D2C3AD1EE10F06E9EFF")));
        }
    }

    public void saveFlag(boolean value) {
        this.prefs.writeFlag(FlagConstants.Flag.SIGNATURE_MISMATCH, value);
    }
}
