/*
 * Sends reports built from the SdkConfig and device data. Each BaseReport is turned into a JSON
 * string and, when reporting is enabled, handed to NativeCrypto.nativeDigest along with the API
 * key, server URL and session name. run builds an accessibility report and sendGroup builds a
 * group report. runAsync does the same work as sendGroup on a new thread. The static block loads
 * the native library when the class is initialized, before any of its methods can reach native
 * code.
 */
package app.security;

import android.content.Context;

import java.util.List;
import java.util.Set;

import org.json.JSONException;

public final class ReportRunner {
    public final SdkConfig dataSource;
    public final String sessionName;
    public final ConfigSource.ReportSettings settings;
    public final DeviceData store;
    public final ConfigSource config;

    public ReportRunner(SdkConfig dataSource, DeviceData deviceData, String sessionName, ConfigSource config) {
        this.dataSource = dataSource;
        this.sessionName = sessionName;
        this.store = deviceData;
        this.config = config;
        this.settings = config.getSettings();
    }

    public boolean isTrackingEnabled() {
        return this.config.getSettings().isAccessibilityEnabled();
    }

    static {
        System.loadLibrary(StringDecoder.decodeText("EFF59EE3"));
    }

    public final void sendReport(BaseReport data) {
        // A JSONException while building the body drops the report without any signal to the
        // caller.
        try {
            String body = data.toJson().toString();

            // The report goes out only when the two StringDecoder results differ and the settings
            // enable reporting. In every other case nothing is sent.
            if (!StringDecoder.decodeText("FEFC9BE403B8EF").equals(StringDecoder.bytesToText(StringDecoder.textToBytes("E8FC95F405"))) && this.settings.isReportingEnabled()) {
                NativeCrypto.nativeDigest(
                        body,
                        this.settings.getApiKey(),
                        this.settings.getServerUrl(),
                        this.sessionName
                );
            } else {
                StringDecoder.bytesToText(StringDecoder.textToBytes("C0D6B0"));
            }
        } catch (JSONException ignored) {
        }
    }

    public void sendGroup(String groupId, List<JsonCallback> entries) {
        sendReport(new GroupReport(this.dataSource, this.store, groupId, entries, this.dataSource.getSessionState(), this.config.getAppName()));
    }

    public void run(Context context) {
        // With tracking disabled the set stays null, which makes AccessibilityReporter leave its
        // package list out of the JSON.
        Set<String> servicePackages = isTrackingEnabled()
                ? AccessibilityReporter.getEnabledServicePackages(context)
                : null;
        sendReport(new AccessibilityReporter(dataSource, store, dataSource.getSessionState(), servicePackages, config.getAppName()));
    }

    public void runAsync(String groupId, List<JsonCallback> entries) {
        // Each call starts a new thread. Nothing joins it or reports its outcome, and any failure
        // inside sendGroup stays on that thread.
        new Thread(() -> runReport(groupId, entries)).start();
    }

    private void runReport(String groupId, List<JsonCallback> entries) {
        sendGroup(groupId, entries);
    }

    public EventRegistry getCounters() {
        return dataSource.getSessionState();
    }
}
