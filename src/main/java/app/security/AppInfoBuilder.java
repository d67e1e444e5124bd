/*
 * Assembles a JSON object describing the app from the device info in SdkConfig: its name,
 * signature hashes, installer and origin. The first hash gets its own key and any further hashes
 * go into a separate array. A single hash therefore writes no array at all.
 */
package app.security;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppInfoBuilder {
    public static final String KEY_PACKAGE = StringDecoder.decodeText("EDE987C806AEE4084072A9EB54");
    public static final String KEY_FIRST_ARG = StringDecoder.bytesToText(StringDecoder.textToBytes("EFFC85F52AAAF914"));
    public static final String KEY_ARGS = StringDecoder.bytesToText(StringDecoder.textToBytes("EDF583E410A5EB084062A5CD433FEC832F3A2D30CC"));
    public static final String KEY_ORIGIN = StringDecoder.bytesToText(StringDecoder.textToBytes("E5F784F503A7E61D5D7DAFE07522EDB92D2C"));
    public static final String KEY_LABEL = StringDecoder.bytesToText(StringDecoder.textToBytes("EDE987D707B9F915467A"));

    public JSONObject toJson(SdkConfig dataSource) throws JSONException {
        JSONObject jSONObject = new JSONObject();
        jSONObject.put(KEY_PACKAGE, dataSource.getDeviceInfo().getName());
        String[] args = dataSource.getDeviceInfo().getSignatureHashes();
        // A null or empty hash array writes neither hash key. With three hashes, index 0 goes
        // under KEY_FIRST_ARG and indexes 1 and 2 go into the array under KEY_ARGS.
        if (args != null && args.length >= 1) {
            jSONObject.put(KEY_FIRST_ARG, args[0]);
            if (args.length > 1) {
                JSONArray jSONArray = new JSONArray();
                for (int i = 1; i < args.length; i++) {
                    jSONArray.put(args[i]);
                }
                jSONObject.put(KEY_ARGS, jSONArray);
            }
        }
        String label = dataSource.getDeviceInfo().getInstaller();
        // A null installer is replaced by a default produced through StringDecoder, so the label
        // key is always written.
        if (label == null) {
            label = StringDecoder.bytesToText(StringDecoder.textToBytes(""));
        }
        jSONObject.put(KEY_LABEL, label);
        String origin = dataSource.getDeviceInfo().getOrigin();
        // A null origin likewise falls back to a fixed default, so the origin key is always
        // present in the output.
        if (origin == null) {
            origin = StringDecoder.bytesToText(StringDecoder.textToBytes("EDFD95"));
        }
        jSONObject.put(KEY_ORIGIN, origin);
        return jSONObject;
    }
}
