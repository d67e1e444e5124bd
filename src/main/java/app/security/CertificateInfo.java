/*
 * Serializes one X509 certificate's issuer and subject names, alternative names, unique ids and
 * serial number into a nested JSON object, placed under this entry's key in the report object
 * passed to accept. The alternative-name helpers turn each name entry into its string form and
 * fall back to an empty array when reading the extension throws, so one unreadable extension does
 * not abort the report.
 */
package app.security;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CertificateInfo implements JsonCallback {

    public static final String ISSUER_NAME_KEY = StringDecoder.decodeText("E5EA84F407B9");
    public static final String ISSUER_ALT_NAMES_KEY = StringDecoder.bytesToText(StringDecoder.textToBytes("E5EA84F407B9CB105D71B2E04739F1BD2B072438DACE"));
    public static final String ISSUER_UNIQUE_ID_KEY = StringDecoder.bytesToText(StringDecoder.textToBytes("E5EA84F407B9C318"));
    public static final String SERIAL_NUMBER_KEY = StringDecoder.bytesToText(StringDecoder.textToBytes("FFFC85E803A7"));
    public static final String SUBJECT_NAME_KEY = StringDecoder.bytesToText(StringDecoder.textToBytes("FFEC95EB07A8FE"));
    public static final String SUBJECT_ALT_NAMES_KEY = StringDecoder.bytesToText(StringDecoder.textToBytes("FFEC95EB07A8FE3D4560A5FC482CECA2382C0B34D2D80C"));
    public static final String SUBJECT_UNIQUE_ID_KEY = StringDecoder.bytesToText(StringDecoder.textToBytes("FFEC95EB07A8FE354D"));
    /**
     * Key under which the certificate object is put; a second entry with the same key replaces the
     * first, as JSONObject.put overwrites.
     */
    public final String key;
    public final X509Certificate certificate;

    public CertificateInfo(String key, X509Certificate certificate) {
        this.key = key;
        this.certificate = certificate;
    }

    @Override
    public void accept(JSONObject json) throws JSONException {
        // A null certificate adds nothing, so the key is absent from the output instead of holding
        // an empty object.
        if (this.certificate != null) {
            JSONObject certJson = new JSONObject();
            certJson.put(ISSUER_NAME_KEY, this.certificate.getIssuerDN().getName());
            certJson.put(ISSUER_ALT_NAMES_KEY, issuerAltNames(this.certificate));
            certJson.put(ISSUER_UNIQUE_ID_KEY, uniqueIdToString(this.certificate.getIssuerUniqueID()));
            certJson.put(SERIAL_NUMBER_KEY, this.certificate.getSerialNumber());
            certJson.put(SUBJECT_NAME_KEY, this.certificate.getSubjectDN().getName());
            certJson.put(SUBJECT_ALT_NAMES_KEY, subjectAltNames(this.certificate));
            certJson.put(SUBJECT_UNIQUE_ID_KEY, uniqueIdToString(this.certificate.getSubjectUniqueID()));
            json.put(this.key, certJson);
        }
    }

    /**
     * One character per bit, true and false each mapped to its own decoded character; a
     * certificate without the field yields null, and JSONObject.put with a null value removes the
     * key, so that entry is left out.
     */
    public final String uniqueIdToString(boolean[] bits) {
        if (bits == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (boolean bit : bits) {
            if (bit) {
                sb.append(StringDecoder.decodeText("BD"));
            } else {
                sb.append(StringDecoder.decodeText("BC"));
            }
        }
        return sb.toString();
    }

    public final JSONArray issuerAltNames(X509Certificate certificate) {
        try {
            // getIssuerAlternativeNames may throw CertificateParsingException; any exception here
            // yields an empty array.
            return toJsonArray(certificate.getIssuerAlternativeNames());
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Each entry is a list of a type number and a value, so its toString becomes one element, e.g.
     * a DNS name gives "[2, example.com]"; the null returned when the extension is absent gives an
     * empty array.
     */
    public final JSONArray toJsonArray(Collection<List<?>> collection) {
        JSONArray array = new JSONArray();
        if (collection == null) {
            return array;
        }
        for (List<?> list : collection) {
            array.put(list.toString());
        }
        return array;
    }

    public final JSONArray subjectAltNames(X509Certificate certificate) {
        try {
            return toJsonArray(certificate.getSubjectAlternativeNames());
        } catch (Exception e) {
            return new JSONArray();
        }
    }
}
