/*
 * Records a SyncState under a fixed event key. Then, depending on the state's flags, it dispatches
 * and/or reports an error to the ResultSink, both using the sink's configured batch size as the
 * number.
 */
package app.security;

public abstract class BaseReporter extends AbstractReporter {
    public static final String KEY_EVENT = StringDecoder.decodeText("E8FC81E801AEC8154770A9E041");
    public final ResultSink sink;

    public BaseReporter(ReportRunner reportRunner, ResultSink sink) {
        super(reportRunner);
        this.sink = sink;
    }

    public void report(SyncState syncState) {
        recordResult(KEY_EVENT, syncState);
        // The two flags are tested independently, so a single state can trigger both the dispatch
        // and the error report.
        if (syncState.needsRecovery()) {
            dispatch(StringDecoder.bytesToText(StringDecoder.textToBytes("E8FC81E801AEC8154770A9E041")), this.sink.getConfig().getBatchSize());
        }
        if (syncState.shouldRetry()) {
            this.sink.reportError(this.sink.getConfig().getBatchSize(), StringDecoder.bytesToText(StringDecoder.textToBytes("E8FC81E801AEC8154770A9E041")));
        }
    }
}
