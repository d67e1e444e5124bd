package app.security;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A report's common part: the device, the app, the session's counters and the app name.
 */
public abstract class BaseReport {
    public final SdkConfig config;
    public final DeviceData data;
    public final EventRegistry counters;
    public final String appName;

    public BaseReport(SdkConfig config, DeviceData data, EventRegistry counters, String appName) {
        this.config = config;
        this.data = data;
        this.counters = counters;
        this.appName = appName;
    }

    /**
     * The device part is built first, then the app, counters and appName keys are added, so any
     * same-named key from buildJson is replaced.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new ReportJsonBuilder().buildJson(data);
        json.put("app", new AppInfoBuilder().toJson(config));
        json.put("counters", counters.toJson());
        json.put("appName", appName);
        return json;
    }
}
