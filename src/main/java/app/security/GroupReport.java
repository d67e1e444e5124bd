package app.security;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report of one group of findings: the group id and its entries on top of the base report.
 */
public final class GroupReport extends BaseReport {

    /**
     * Decoded once when the class loads and shared by every report.
     */
    public static final String detailsKey = StringDecoder.decodeText("E5F794E806AEE4087B71B0E15439");
    public static final String idKey = StringDecoder.bytesToText(StringDecoder.textToBytes("F8E087E4"));
    public static final String itemsKey = StringDecoder.bytesToText(StringDecoder.textToBytes("E5F791EE"));
    public final String groupId;
    public final List<JsonCallback> entries;

    public GroupReport(SdkConfig config, DeviceData device, String groupId, List<JsonCallback> entries, EventRegistry counters, String appName) {
        super(config, device, counters, appName);
        this.groupId = groupId;
        this.entries = entries;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Runs first, so an error from the base part is thrown before the group check is reached.
        JSONObject json = super.toJson();
        // Refuses to serialize without a group id or at least one entry, rather than sending an
        // incomplete report.
        if (this.groupId == null || this.entries == null || this.entries.isEmpty()) {
            throw new JSONException(StringDecoder.decodeText("CEF893A103B9ED094471AEFA0624F6EB043A2A3B"));
        }
        json.put(detailsKey, entriesJson());
        return json;
    }

    /**
     * Callable on its own, where a null entries list throws NullPointerException; toJson checks
     * for that first.
     */
    public final JSONObject entriesJson() throws JSONException {
        JSONObject data = new JSONObject();
        JSONObject items = new JSONObject();
        // Each callback writes under its own key, so two entries with the same key overwrite each
        // other.
        for (JsonCallback item : this.entries) {
            item.accept(items);
        }
        data.put(idKey, this.groupId);
        data.put(itemsKey, items);
        return data;
    }
}
