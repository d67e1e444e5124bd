/*
 * Keeps a random UUID as an install id in hashed-key preferences, created on first construction
 * and read back afterwards, alongside a Base64-stored byte value. getDeviceKey delegates to an
 * AssetVerifier built with fixed decoded arguments.
 */
package app.security;

import android.content.Context;
import android.util.Base64;

import java.util.UUID;

public final class InstallId extends HashedKeyPrefs {
    public static final String idKey = StringDecoder.decodeText("E5F784F503A5E9196070");
    public static final String dataKey = StringDecoder.bytesToText(StringDecoder.textToBytes("EAF596E611"));
    public final String installId;
    public final AssetVerifier store;

    public InstallId(Context context) {
        super(context);
        // The id is generated and written only when missing, so later constructions reuse the
        // stored value.
        if (!contains(idKey)) {
            installId = UUID.randomUUID().toString();
            putString(idKey, installId);
        } else {
            installId = getString(idKey);
        }
        store = new AssetVerifier(context, StringDecoder.decodeText("F8FA95"),
                StringDecoder.decodeText("E5F887C82FF8DF496E5095E66B3AFA8321710B6CC6FC29F46887D0F0355A159AFFE8C0E310AAEF0C7C7AB7B3"));
    }

    public String getDeviceKey() {
        return store.getVerifiedPath();
    }

    public void putBytes(byte[] bytes) {
        // NO_WRAP keeps the encoding on one line; getBytes decodes with the same flag so values
        // round-trip.
        putString(dataKey, Base64.encodeToString(bytes, Base64.NO_WRAP));
    }

    public byte[] getBytes() {
        if (!contains(dataKey)) {
            // With nothing stored, a new two-element array is returned instead of null.
            return new byte[2];
        }
        return Base64.decode(getString(StringDecoder.bytesToText(StringDecoder.textToBytes("EAF596E611"))), Base64.NO_WRAP);
    }
}
