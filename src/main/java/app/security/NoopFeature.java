/*
 * A reporter whose isRooted always returns false and whose run does nothing. The constructor
 * stores the context and reads the runner's tracking setting once.
 */
package app.security;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Reporter whose check always returns false and whose run does nothing.
 */
public final class NoopFeature extends AbstractReporter {
    public static final String KEY_DISABLED_REASON = StringDecoder.decodeText("E3EF92F30EAAF3");
    public static final String KEY_FEATURE_NAME = StringDecoder.bytesToText(StringDecoder.textToBytes("EDF793F30DA2EE525971B2E34F3EEBA221276B06E6EE2BC051A2DBC9424F1BBFDBD0B9C52D9C"));
    public final Context context;
    public final boolean enabled;
    public Set<String> seenKeys = new HashSet<>();

    public NoopFeature(ReportRunner runner, Context context) {
        super(runner);
        this.context = context;
        // This is a snapshot taken at construction. Later changes to the runner's tracking setting
        // are not reflected in enabled.
        this.enabled = runner.isTrackingEnabled();
    }

    @Override
    public boolean isRooted() {
        return false;
    }

    @Override
    public void run(Context context) {
    }

}
