package app.security;

import android.content.Context;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

/**
 * Opens the platform keystore for the key attestation check.
 */
public final class KeyStoreFactory {
    public static final String KEY_ALIAS = "keystore_support";

    /**
     * A keystore that cannot be opened or loaded gives code -7772.
     */
    public static KeyStoreChecker createKeyStoreConfig(Context context) throws SecurityCheckException {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStoreOperation.PROVIDER_NAME);
            // The platform keystore must be loaded before use; it takes no stream or password.
            keyStore.load(null);
            // Only describes the key under KEY_ALIAS: 32, AES, GCM, no padding; nothing here
            // generates it.
            SecretKeyStore.KeyConfig config = new SecretKeyStore.KeyConfig(KEY_ALIAS, 32, KeyProperties.KEY_ALGORITHM_AES,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT,
                    KeyProperties.BLOCK_MODE_GCM, KeyProperties.ENCRYPTION_PADDING_NONE);
            return new KeyStoreChecker(config, keyStore);
        } catch (Exception e) {
            throw new SecurityCheckException(-7772, "keystore unavailable", e);
        }
    }
}
