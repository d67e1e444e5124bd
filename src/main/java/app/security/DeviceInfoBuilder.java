/*
 * Assembles a JSON object from the constructor values, one fixed value, nested JSON from
 * DeviceBuildInfo and ReportPayload, and a current timestamp. All keys, the fixed value and the
 * date pattern are decoded from encoded strings. The timestamp formatter is chosen by the running
 * SDK level, and both formatters write under the same key.
 */
package app.security;

import android.os.Build;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the device report JSON payload.
 */
public abstract class DeviceInfoBuilder {

    /**
     * These constants are decoded once, at class load, but toJson decodes the same encoded inputs
     * itself on each call. Editing a constant therefore does not change the JSON keys.
     */
    public static final String TAG_ID = StringDecoder.decodeText("E5F784F503A5E9196070");
    public static final String TAG_CLIENT = StringDecoder.bytesToText(StringDecoder.textToBytes("FFFD9CD707B9F915467A"));
    public static final String TAG_PLATFORM = StringDecoder.bytesToText(StringDecoder.textToBytes("E8FC81E801AEC3124F7B"));
    public static final String TAG_DEVICE = StringDecoder.bytesToText(StringDecoder.textToBytes("E8FC81E801AEC318"));
    public static final String TAG_MODEL = StringDecoder.bytesToText(StringDecoder.textToBytes("FCF596F504A4F811"));
    public static final String TAG_BRAND = StringDecoder.bytesToText(StringDecoder.textToBytes("E3FA94F410AEE41F4C"));
    public static final String TAG_LOCALE = StringDecoder.bytesToText(StringDecoder.textToBytes("E9E183E410A5EB106070"));

    /**
     * The formatters decode this encoded pattern inline rather than reading DATE_PATTERN.
     */
    public static final String DATE_PATTERN = StringDecoder.bytesToText(StringDecoder.textToBytes("F5E08EF84F86C7514D70E7DA0105D0F123247F26CC932CD64FAEC9D65D"));

    public final String appVersion;
    public final String extraInfo;
    public final String clientId;

    public final KeySource session;

    public DeviceInfoBuilder(String clientId, String appVersion, String extraInfo, KeySource session) {
        this.appVersion = appVersion;
        this.extraInfo = extraInfo;
        this.clientId = clientId;

        this.session = session;
    }

    /**
     * Pre-API 26 path. A new SimpleDateFormat is made on each call, using the device's default
     * locale and time zone, so no formatter instance is shared between threads.
     */
    public final String formatDate() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat(StringDecoder.decodeText("F5E08EF84F86C7514D70E7DA0105D0F123247F26CC932CD64FAEC9D65D"));
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Uses java.time, which needs API 26, hence the SDK guard in toJson. withZone is required
     * because an Instant has no zone, and formatting date fields without one throws.
     */
    public final String formatInstant() {
        return DateTimeFormatter.ofPattern(StringDecoder.decodeText("F5E08EF84F86C7514D70E7DA0105D0F123247F26CC932CD64FAEC9D65D"))
                .withZone(ZoneId.systemDefault())
                .format(Instant.now());
    }

    /**
     * Builds a fresh object on each call. A JSONException thrown by the nested DeviceBuildInfo or
     * ReportPayload toJson propagates to the caller.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(StringDecoder.decodeText("E5F784F503A5E9196070"), appVersion);
        json.put(StringDecoder.bytesToText(StringDecoder.textToBytes("FFFD9CD707B9F915467A")), clientId);

        // The value here is a fixed decoded string, not one of the constructor fields.
        json.put(StringDecoder.bytesToText(StringDecoder.textToBytes("FCF596F504A4F811")), StringDecoder.bytesToText(StringDecoder.textToBytes("CDF793F30DA2EE")));

        json.put(StringDecoder.bytesToText(StringDecoder.textToBytes("E8FC81E801AEC3124F7B")), new DeviceBuildInfo().toJson());
        json.put(StringDecoder.bytesToText(StringDecoder.textToBytes("E8FC81E801AEC318")), new ReportPayload(session).toJson());

        // When extraInfo is null the key is left out entirely rather than written with an empty
        // value.
        if (extraInfo != null) {
            json.put(StringDecoder.bytesToText(StringDecoder.textToBytes("E9E183E410A5EB106070")), extraInfo);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            json.put(StringDecoder.bytesToText(StringDecoder.textToBytes("E3FA94F410AEE41F4C")), formatInstant());
        } else {
            json.put(StringDecoder.bytesToText(StringDecoder.textToBytes("E3FA94F410AEE41F4C")), formatDate());
        }

        return json;
    }
}
