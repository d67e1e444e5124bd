/*
 * Groups the configuration a report needs into three nested views: numeric limits, string path
 * lists and report settings. It also exposes the app name and session id. ReportRunner reads the
 * settings and app name, while BroadcastReporter returns the Limits it was given.
 */
package app.security;

public interface ConfigSource {
    public interface Limits {
        int getApiLevel();

        int getBatchSize();

        int getFlushIntervalSec();

        int getMaxEvents();

        int getMaxQueueSize();

        int getMaxRetries();

        int getPort();

        int getRetryCount();

        int getTimeoutMs();

        int getVersionCode();
    }

    public interface PathLists {
        String[] getPackageNames();

        String[] getStorePrefixes();

        String[] getSignatureHashes();
    }

    public interface ReportSettings {
        String getApiKey();

        String getServerUrl();

        boolean isAccessibilityEnabled();

        boolean isReportingEnabled();
    }

    Limits getLimits();

    ReportSettings getSettings();

    String getAppName();

    String getSessionId();

    PathLists getPaths();
}
