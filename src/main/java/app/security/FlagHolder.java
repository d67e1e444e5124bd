/*
 * Persists an enabled flag through a FlagWriter and, when disabling, reports an error to the
 * ResultSink using the configured flush interval as its code; isRooted answers false here.
 */
package app.security;

public abstract class FlagHolder implements Probe {

    public static final String tag = StringDecoder.decodeText("C4CEA8E303A8E1194D4BABEB5F3EECA43C2C");
    public final FlagWriter flags;
    public final ResultSink sink;

    public FlagHolder(FlagWriter flags, ResultSink sink) {
        this.flags = flags;
        this.sink = sink;
    }

    public void setEnabled(boolean enabled) {
        persist(enabled);
        // The flag is written first, so the stored state is already updated if reporting the
        // disable throws.
        if (!enabled) {
            sink.reportError(sink.getConfig().getFlushIntervalSec(), StringDecoder.decodeText("C4CEA8E303A8E1194D4BABEB5F3EECA43C2C"));
        }
    }

    public final void persist(boolean enabled) {
        flags.writeFlag(FlagConstants.Flag.ENABLED, enabled);
    }

    @Override
    public boolean isRooted() {
        return false;
    }
}
