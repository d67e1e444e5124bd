/*
 * Copies the OS release string, manufacturer and model from android.os.Build into a new JSON
 * object on each call, under three fixed keys. The values come from static build fields, so every
 * call returns the same content on a given device.
 */
package app.security;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceBuildInfo {
    public static final String KEY_RELEASE = StringDecoder.decodeText("E3EAA1E410B8E31347");
    public static final String KEY_MANUFACTURER = StringDecoder.bytesToText(StringDecoder.textToBytes("E1F899F404AAE9085C66A5FC"));
    public static final String KEY_MODEL = StringDecoder.bytesToText(StringDecoder.textToBytes("E1F693E40E"));

    public JSONObject toJson() throws JSONException {
        JSONObject jSONObject = new JSONObject();
        jSONObject.put(KEY_RELEASE, Build.VERSION.RELEASE);
        jSONObject.put(KEY_MANUFACTURER, Build.MANUFACTURER);
        jSONObject.put(KEY_MODEL, Build.MODEL);
        return jSONObject;
    }
}
