package app.security;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes one JSON object into a report under its key.
 */
public class JsonObjectEntry implements JsonCallback {
    public final String key;
    public final JSONObject value;

    public JsonObjectEntry(String key, JSONObject value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public void accept(JSONObject jsonObject) throws JSONException {
        // put replaces any value already under key; a null value removes the key instead.
        jsonObject.put(key, value);
    }
}
