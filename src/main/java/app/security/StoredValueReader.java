/*
 * Reads one optional string value from a named preference file store whose base class is given a
 * fixed array of decoded names. getStoredValue checks for the key first and returns null when it
 * is absent, so callers must handle a missing value explicitly.
 */
package app.security;

import android.content.Context;

public class StoredValueReader extends PreferenceFileStore {

    public final static String prefsName = StringDecoder.decodeText("D8F89BF207A8D5395160A5FC482CF4");
    /**
     * Built once at class load by decoding every entry; the array itself is handed to the base
     * constructor.
     */
    public final static String[] suspiciousNames = {StringDecoder.bytesToText(StringDecoder.textToBytes("C0C9A3B4")), StringDecoder.bytesToText(StringDecoder.textToBytes("E0E983B7")), StringDecoder.bytesToText(StringDecoder.textToBytes("C0E983B7")), StringDecoder.bytesToText(StringDecoder.textToBytes("E0C983B7")), StringDecoder.bytesToText(StringDecoder.textToBytes("C0C983B7")), StringDecoder.bytesToText(StringDecoder.textToBytes("E0E9A3B7")), StringDecoder.bytesToText(StringDecoder.textToBytes("C0E9A3B7")), StringDecoder.bytesToText(StringDecoder.textToBytes("E0C9A3B7")), StringDecoder.bytesToText(StringDecoder.textToBytes("C0C9A3B7")), StringDecoder.bytesToText(StringDecoder.textToBytes("C0C9A3B7")), StringDecoder.bytesToText(StringDecoder.textToBytes("E0E983B6")), StringDecoder.bytesToText(StringDecoder.textToBytes("C0E983B6")), StringDecoder.bytesToText(StringDecoder.textToBytes("E0C983B6")), StringDecoder.bytesToText(StringDecoder.textToBytes("C0C983B6")), StringDecoder.bytesToText(StringDecoder.textToBytes("E0E9A3B6")), StringDecoder.bytesToText(StringDecoder.textToBytes("C0E9A3B6")), StringDecoder.bytesToText(StringDecoder.textToBytes("E0C9A3B6")), StringDecoder.bytesToText(StringDecoder.textToBytes("C0C9A3B6")), StringDecoder.bytesToText(StringDecoder.textToBytes("C0C9A3B6")), StringDecoder.bytesToText(StringDecoder.textToBytes("E0E983B9")), StringDecoder.bytesToText(StringDecoder.textToBytes("C0E983B9")), StringDecoder.bytesToText(StringDecoder.textToBytes("E0C983B9")), StringDecoder.bytesToText(StringDecoder.textToBytes("C0C983B9")), StringDecoder.bytesToText(StringDecoder.textToBytes("E0E9A3B9")), StringDecoder.bytesToText(StringDecoder.textToBytes("C0E9A3B9")), StringDecoder.bytesToText(StringDecoder.textToBytes("E0C9A3B9")), StringDecoder.bytesToText(StringDecoder.textToBytes("C0C9A3B9")), StringDecoder.bytesToText(StringDecoder.textToBytes("C0C9A3B9")), StringDecoder.bytesToText(StringDecoder.textToBytes("E0E983B8")), StringDecoder.bytesToText(StringDecoder.textToBytes("C0E983B8")), StringDecoder.bytesToText(StringDecoder.textToBytes("E0C983B8")), StringDecoder.bytesToText(StringDecoder.textToBytes("C0C983B8")), StringDecoder.bytesToText(StringDecoder.textToBytes("E0E9A3B8")), StringDecoder.bytesToText(StringDecoder.textToBytes("C0E9A3B8")), StringDecoder.bytesToText(StringDecoder.textToBytes("E0C9A3B8")), StringDecoder.bytesToText(StringDecoder.textToBytes("C0C9A3B8")), StringDecoder.bytesToText(StringDecoder.textToBytes("C0C9A3B8"))};
    public final static String valueKey = StringDecoder.bytesToText(StringDecoder.textToBytes("E9E183E410A5EB10767DA4"));

    public StoredValueReader(Context context) {
        super(context, prefsName, suspiciousNames);
    }

    public String getStoredValue() {
        // Checking contains first means an absent key yields null rather than whatever getString
        // returns for a missing key.
        if (contains(valueKey)) {
            return getString(valueKey);
        } else {
            return null;
        }
    }
}
