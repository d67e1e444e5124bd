package app.security;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A callback that writes into a supplied JSONObject and may throw JSONException; ReportRunner
 * passes lists of these into group reports.
 */
public interface JsonCallback {
    void accept(JSONObject jsonObject) throws JSONException;
}
