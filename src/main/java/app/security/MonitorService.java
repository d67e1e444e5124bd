package app.security;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * The library's start: creates every check over one report runner and one result sink, runs
 * them, then sends the accessibility report.
 */
public class MonitorService {
    public final ReportRunner runner;
    public final BroadcastReporter sink;
    public final List<Probe> checks;

    /**
     * All work happens here, so creating a MonitorService runs every check.
     */
    public MonitorService(Context context, FlagWriter flags, String assetPath, DefaultSdkConfig sdkConfig, ConfigSource configSource) {
        runner = new ReportRunner(sdkConfig, sdkConfig.getDeviceData(), assetPath, configSource);
        sink = new BroadcastReporter(context, configSource.getLimits());
        // Checks run in this list order on the calling thread, each one finishing before the next
        // starts.
        checks = Arrays.asList(
                new RootDetector(runner, flags, sink),
                new EmulatorDetector(runner, flags, sink),
                new DebugDetector(runner, flags, sink),
                new SignatureChecker(runner, flags, sink, sdkConfig.getDeviceInfo(), configSource),
                new SecurityCheck(runner, flags, sink, sdkConfig.getDeviceInfo()),
                new KeyStoreManager(runner, sink, context, sdkConfig),
                new BooleanUpdater(context, flags, sink),
                new KeyRefreshUpdater(new KeyguardChecker(context), flags, sink),
                new NoopFeature(runner, context));
        for (Probe check : checks) {
            check.run(context);
        }
        // Runs last, after every check has run with this runner.
        runner.run(context);
    }
}
