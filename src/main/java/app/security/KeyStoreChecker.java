/*
 * Confirms that a keystore entry exists under the configured alias and has exactly the entry class
 * the SecretKeyStore base expects.
 */
package app.security;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;

public class KeyStoreChecker extends SecretKeyStore {

    public KeyStoreChecker(SecretKeyStore.KeyConfig keyConfig, KeyStore keyStore) {
        super(keyConfig, keyStore);
    }

    @Override
    public boolean checkEntryExists() throws KeyStoreException {
        if (!keyStore.containsAlias(keyAlias.getAlias())) {
            return false;
        }
        try {
            // Exact class equality, so a subclass of the expected type does not count; getEntry
            // gets no protection parameter, and recovery failures surface as KeyStoreException.
            return keyStore.getEntry(keyAlias.getAlias(), null).getClass() == getEntryClass();
        } catch (NoSuchAlgorithmException | UnrecoverableEntryException e) {
            throw new KeyStoreException(StringDecoder.decodeText("C9EB85EE10EBE51F4A61B2FC4329B8BC262029309FDE17E07F96F3EB603D2686ACF292F811BFE50E4C34A3E14839F9A2203A6530D1C90DFC32"));
        }
    }
}
