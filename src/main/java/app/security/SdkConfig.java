package app.security;

/**
 * What a report says about the app and the session.
 */
public interface SdkConfig {
    /**
     * Gives the app's ReportTarget: the package name and its install source.
     */
    ReportTarget getDeviceInfo();

    EventRegistry getSessionState();
}
