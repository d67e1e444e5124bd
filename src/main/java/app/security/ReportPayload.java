/*
 * Takes alias, label and name from a KeySource once, at construction, and serializes them into a
 * JSONObject. Each field becomes a key only when it is non-null.
 */
package app.security;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReportPayload {
    public final String tokenValue;
    public final String userValue;
    public final String signatureValue;
    public static final String TOKEN_KEY = StringDecoder.decodeText("EDF793F30DA2EE354D");
    public static final String USER_KEY = StringDecoder.bytesToText(StringDecoder.textToBytes("E1FC93E8038FF811"));
    public static final String SIGNATURE_KEY = StringDecoder.bytesToText(StringDecoder.textToBytes("EAF099E607B9FA0E407AB4D815"));

    /**
     * The values are read once here, so later changes in keySource do not show up in toJson.
     */
    public ReportPayload(KeySource keySource) {
        tokenValue = keySource.getAlias();
        userValue = keySource.getLabel();
        signatureValue = keySource.getName();
    }

    /**
     * A source whose three values are all null yields an empty JSON object.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (tokenValue != null) {
            json.put(TOKEN_KEY, tokenValue);
        }
        if (userValue != null) {
            json.put(StringDecoder.decodeText("E1FC93E8038FF811"), userValue);
        }
        if (signatureValue != null) {
            json.put(StringDecoder.decodeText("EAF099E607B9FA0E407AB4D815"), signatureValue);
        }
        return json;
    }
}
