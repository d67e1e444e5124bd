/*
 * Keeps named Counters in a HashMap and renders them as one JSON object keyed by name, each value
 * being that counter's own JSON. record creates a counter the first time a key is used and updates
 * the existing one on later calls.
 */
package app.security;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventRegistry {
    public final Map<String, Counter> counters = new HashMap<>(10);

    public JSONObject toJson() throws JSONException {
        JSONObject jsonobject = new JSONObject();
        for (Map.Entry<String, Counter> entry : this.counters.entrySet()) {
            jsonobject.put(entry.getKey(), entry.getValue().toJson());
        }
        return jsonobject;
    }

    public void record(String key, Counter.Event event, Long step) {
        Counter counter = this.counters.get(key);
        if (counter != null) {
            addTo(counter, event, step);
            return;
        }
        // A new counter receives the event and step through its constructor, so the first record
        // for a key does not also go through addTo.
        Counter newCounter = new Counter(event, step);
        this.counters.put(key, newCounter);
    }

    public final void addTo(Counter counter, Counter.Event event, Long step) {
        // A non-null step is added as that amount. A null step falls back to increment for the
        // event.
        if (step != null) {
            counter.add(event, step);
        } else {
            counter.increment(event);
        }
    }
}
