/*
 * Stores a token string and a public key in a HashedKeyPrefs, so both are saved under hashed key
 * names. The key is saved as the Base64 of its encoded bytes and is rebuilt through
 * X509EncodedKeySpec and KeyFactory when read. The getters return null when their entry is absent.
 */
package app.security;

import android.content.Context;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * Stores and retrieves the public key and token.
 */
public class PublicKeyStore {

    public static final String KEY_TOKEN_NAME = StringDecoder.decodeText("EEF099E50BA5ED23487AA4FC4924FC94272D");

    public static final String KEY_PUBLIC_KEY_NAME = StringDecoder.bytesToText(StringDecoder.textToBytes("EEF099E50BA5ED235961A2E24F2EC7A02B30"));
    public final HashedKeyPrefs store;

    public PublicKeyStore(Context context) {
        this.store = new HashedKeyPrefs(context);
    }

    public void saveToken(String token) {
        store.putString(KEY_TOKEN_NAME, token);
    }

    public void savePublicKey(PublicKey key) {
        // getPublicKey rebuilds the key with X509EncodedKeySpec, so the key's getEncoded output
        // must be in that format to round-trip.
        String serialized = Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP);
        store.putString(StringDecoder.decodeText("EEF099E50BA5ED235961A2E24F2EC7A02B30"), serialized);

    }

    public boolean hasToken() {
        return store.contains(KEY_TOKEN_NAME);
    }

    public String getToken() {
        // The contains check runs first because HashedKeyPrefs.contains covers both hashed and
        // plain entries.
        if (store.contains(KEY_TOKEN_NAME) == false) return null;
        return store.getString(StringDecoder.bytesToText(StringDecoder.textToBytes("EEF099E50BA5ED23487AA4FC4924FC94272D")));
    }

    public PublicKey getPublicKey() {
        if (store.contains(StringDecoder.decodeText("EEF099E50BA5ED235961A2E24F2EC7A02B30")) == false) return null;
        String serialized = store.getString(StringDecoder.bytesToText(StringDecoder.textToBytes("EEF099E50BA5ED235961A2E24F2EC7A02B30")));
        // This decode runs outside the try block, so malformed Base64 throws
        // IllegalArgumentException out of the method instead of returning null.
        byte[] encodedBytes = Base64.decode(serialized, Base64.NO_WRAP);
        try {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encodedBytes);
            KeyFactory keyFactory = KeyFactory.getInstance(StringDecoder.bytesToText(StringDecoder.textToBytes("DECAB6")));
            // If the factory is unavailable or the bytes are not a valid key spec, the catch below
            // is reached and null is returned.
            return keyFactory.generatePublic(keySpec);
        } catch (Exception ignored) {
        }
        return null;
    }

}
