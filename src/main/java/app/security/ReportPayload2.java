package app.security;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report payload that adds a session ID and certificate entries on top of the base payload.
 */
public final class ReportPayload2 extends BaseReport {

    public static final String detailsKey = StringDecoder.decodeText("E5F794E806AEE4087B71B0E15439");
    public static final String idKey = StringDecoder.bytesToText(StringDecoder.textToBytes("F8E087E4"));
    public static final String itemsKey = StringDecoder.bytesToText(StringDecoder.textToBytes("E5F791EE"));
    public final String sessionId;
    public final List<JsonCallback> certificates;

    public ReportPayload2(SdkConfig config, DeviceData device, String sessionId, List<JsonCallback> certs, EventRegistry counters, String token) {
        super(config, device, counters, token);
        this.sessionId = sessionId;
        this.certificates = certs;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // Refuses to serialize without a session ID or at least one certificate, rather than
        // sending an incomplete report.
        if (this.sessionId == null || this.certificates == null || this.certificates.isEmpty()) {
            throw new JSONException(StringDecoder.decodeText("CEF893A103B9ED094471AEFA0624F6EB043A2A3B"));
        }
        json.put(detailsKey, certificatesJson());
        return json;
    }

    public final JSONObject certificatesJson() throws JSONException {
        JSONObject data = new JSONObject();
        JSONObject items = new JSONObject();
        // Each callback writes under its own key, so two entries with the same key overwrite each
        // other.
        for (JsonCallback item : this.certificates) {
            item.accept(items);
        }
        data.put(idKey, this.sessionId);
        data.put(itemsKey, items);
        return data;
    }
}
