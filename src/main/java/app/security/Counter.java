package app.security;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Running totals of one result key, one total per event that has occurred.
 */
public class Counter {
    public enum Event { PRIMARY, SECONDARY }

    /**
     * Only events that have occurred get a key, so toJson leaves out any event never counted.
     */
    public final Map<Event, Long> totals = new EnumMap<>(Event.class);

    /**
     * Starts the event's total at step; a null step counts as one, as in increment.
     */
    public Counter(Event event, Long step) {
        // A step of zero still creates the event's key, with total 0.
        if (step != null) {
            add(event, step);
        } else {
            increment(event);
        }
    }

    public void add(Event event, long step) {
        // Adds to an existing total, for example 2 then add(3) gives 5; overflow is not checked.
        totals.merge(event, step, Long::sum);
    }

    public void increment(Event event) {
        add(event, 1);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<Event, Long> total : totals.entrySet()) {
            json.put(total.getKey().name(), total.getValue());
        }
        return json;
    }
}
