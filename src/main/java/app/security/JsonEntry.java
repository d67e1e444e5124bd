/*
 * Holds one key and value pair and writes it into a JSONObject when accept is called. Equality and
 * hashing use both fields, so two entries with the same pair are interchangeable in hash-based
 * collections.
 */
package app.security;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonEntry implements JsonCallback {

    public final String key;

    public final String value;

    public JsonEntry(String key, String value) {
        this.key = key;
        // A null value is replaced by a fixed decoded default, so the field holds that default
        // rather than null and accept writes it in place of a null.
        if (value == null) {
            this.value = StringDecoder.decodeText("E2EC9BED");
        } else {
            this.value = value;
        }
    }

    @Override
    public void accept(JSONObject jsonObject) throws JSONException {
        // JSONObject.put replaces any mapping already stored under this key, so the last entry
        // accepted for a key wins.
        jsonObject.put(this.key, this.value);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other != null && this.getClass() == other.getClass()) {
            JsonEntry entry = (JsonEntry) other;
            return Objects.equals(this.key, entry.key) && Objects.equals(this.value, entry.value);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.key, this.value);
    }
}
