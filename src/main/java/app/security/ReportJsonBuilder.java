/*
 * Turns a DeviceData into a JSONObject. Identity, OS, locale and timezone values go at the top
 * level. Screen, carrier, network, battery and memory values go into a nested object stored under
 * KEY_DEVICE_INFO. The token is added only when it is present. Each value comes from one
 * DeviceData getter, and every field name comes from the constants below.
 */
package app.security;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportJsonBuilder {


    /**
     * Top-level field names are KEY_UID through KEY_TIMEZONE, plus KEY_TOKEN and KEY_DEVICE_INFO.
     * The screen, carrier, network, battery and memory keys name entries of the nested object.
     */
    public static final String KEY_UID = StringDecoder.decodeText("FFFC94F410A2FE05");

    public static final String KEY_MODEL =
            StringDecoder.bytesToText(StringDecoder.textToBytes("EEF098EC07BFF8154A67"));

    public static final String KEY_MANUFACTURER =
            StringDecoder.bytesToText(StringDecoder.textToBytes("E4EEB5E001A0EF186271B9ED4E2CF1A5"));

    public static final String KEY_OS =
            StringDecoder.bytesToText(StringDecoder.textToBytes("E5EAB6E5008EE41D4B78A5EA"));

    public static final String KEY_LOCALE =
            StringDecoder.bytesToText(StringDecoder.textToBytes("E4F884C60DA4ED104C59AFEC4F21FD982B3B333CDCD80C"));

    public static final String KEY_TIMEZONE =
            StringDecoder.bytesToText(StringDecoder.textToBytes("E4F884C917AAFD194059AFEC4F21FD982B3B333CDCD80C"));

    public static final String KEY_TOKEN =
            StringDecoder.bytesToText(StringDecoder.textToBytes("FFFC94F410A2FE057975B4ED4E"));

    public static final String KEY_SCREEN_WIDTH =
            StringDecoder.bytesToText(StringDecoder.textToBytes("EEEC9EED0698EF10407AB5F6763FF7BB2B3B312C"));

    public static final String KEY_SCREEN_HEIGHT =
            StringDecoder.bytesToText(StringDecoder.textToBytes("EEF698F531AEE6154761B8DE5422E8AE3C3D3C"));

    public static final String KEY_CARRIER =
            StringDecoder.bytesToText(StringDecoder.textToBytes("FFFC9BE80CBEF2314670A5"));

    public static final String KEY_NETWORK_TYPE =
            StringDecoder.bytesToText(StringDecoder.textToBytes("FFFC9BE80CBEF2394772AFFC4528F5AE203D033CD3D83CEA7289FFEB73"));

    public static final String KEY_BATTERY_LEVEL =
            StringDecoder.bytesToText(StringDecoder.textToBytes("FFFC9BE80CBEF2394775A2E24329CAAE28252036CB"));

    public static final String KEY_MEMORY =
            StringDecoder.bytesToText(StringDecoder.textToBytes("FFFC9BE80CBEF2394772AFFC4528FC992B2F2930DCC9"));

    public static final String KEY_DEVICE_INFO =
            StringDecoder.bytesToText(StringDecoder.textToBytes("FFFC9BE80CBEF22C5B7BB0EB5439F1AE3D"));

    /**
     * For object-valued getters, a null value makes JSONObject.put remove the mapping, so a
     * missing field is left out instead of written as JSON null. A non-finite double passed to put
     * throws the declared JSONException.
     */
    public JSONObject buildJson(DeviceData data) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(KEY_UID, data.getUid());
        jsonObject.put(KEY_MODEL, data.getModel());
        jsonObject.put(KEY_MANUFACTURER, data.getManufacturer());
        jsonObject.put(KEY_OS, data.getOs());
        jsonObject.put(KEY_LOCALE, data.getLocale());
        jsonObject.put(KEY_TIMEZONE, data.getTimezone());
        JSONObject deviceInfoObj = new JSONObject();
        deviceInfoObj.put(KEY_SCREEN_WIDTH, data.getScreenWidth());
        deviceInfoObj.put(KEY_CARRIER, data.getCarrier());
        deviceInfoObj.put(KEY_SCREEN_HEIGHT, data.getScreenHeight());
        deviceInfoObj.put(KEY_NETWORK_TYPE, data.getNetworkType());
        deviceInfoObj.put(KEY_BATTERY_LEVEL, data.getBatteryLevel());
        deviceInfoObj.put(KEY_MEMORY, data.getMemory());
        // The nested object is attached after it has been filled, so the top-level field always
        // holds all six device values.
        jsonObject.put(KEY_DEVICE_INFO, deviceInfoObj);
        String token = data.getToken();
        // When the token is null, no KEY_TOKEN field is written, so consumers of this JSON must
        // treat the token as optional.
        if (token != null) {
            jsonObject.put(KEY_TOKEN, token);
        }
        return jsonObject;
    }
}
