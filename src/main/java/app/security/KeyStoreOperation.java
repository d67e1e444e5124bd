/*
 * Implements KeyOperation on a java.security.KeyStore whose provider name must equal a fixed
 * decoded value. Subclasses supply key generation, the protection parameter, the expected entry
 * class, key extraction and a cipher init used as a validity probe. getKey checks presence, loads
 * the entry, extracts the key and probes it. Failures become SecurityCheckException with code
 * -7778 for a missing key, -7773 for a missing algorithm or padding, -7779 for a permanently
 * invalidated key, and -7772 for other wrapped errors. KeyRefreshUpdater uses -7779 to decide when
 * to recreate the key.
 */
package app.security;

import android.os.Build;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.UserNotAuthenticatedException;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.util.Date;

import javax.crypto.NoSuchPaddingException;

/**
 * Base class that hides the Keystore specific operations from the user.
 */
public abstract class KeyStoreOperation implements KeyOperation {
    public static final String PROVIDER_NAME = StringDecoder.decodeText("CDF793F30DA2EE374C6D93FA493FFD");
    public final KeyAlias keyAlias;
    public final KeyStore keyStore;

    public KeyStoreOperation(KeyAlias keyAlias, KeyStore keyStore) {
        this.keyAlias = keyAlias;
        // The provider is checked before keyStore is assigned, so no instance is built around a
        // keystore from another provider; a null keyStore fails here with NullPointerException.
        if (!isProviderValid(keyStore)) {
            throw new IllegalArgumentException(StringDecoder.decodeText("DCF884F207AFAA094767B5FE5622EABF2B2D653EDAC40CF1738FFF"));
        }
        this.keyStore = keyStore;

    }

    @Override
    public void delete() throws SecurityCheckException {
        try {
            deleteEntry();
        } catch (KeyStoreException e) {
            throw wrapError(StringDecoder.decodeText("C9EB85EE10EBE51F4A61B2FC4329B8BC262029309FCF1AE8738BF3EB603D2B81F8F8D7E710A4E75C4271B9FD5222EAAE"), e);
        }
    }

    @Override
    public void create() throws SecurityCheckException {
        // One Date is passed to both generateKey and createProtection so both see the same moment;
        // what they do with it is up to the subclass.
        Date expiration = new Date();
        KeyStore.Entry entry = generateKey(expiration);
        KeyStore.ProtectionParameter protection = createProtection(expiration);
        // Does not check for an existing entry first. KeyStore.setEntry overrides any entry
        // already held under the alias.
        storeEntry(entry, protection);
    }

    @Override
    public boolean exists() throws SecurityCheckException {
        return isKeyPresent();
    }

    @Override
    public Key getKey() throws SecurityCheckException {
        // Presence is tested before loading, so an alias that holds an entry of the wrong class
        // also fails here with -7778.
        if (!isKeyPresent()) {
            throw createUnavailableError(null);
        }

        KeyStore.Entry entry = loadEntry();
        Key key = extractKey(entry);
        // The key is returned only after the cipher probe passes, or after the probe reports that
        // user authentication is missing.
        validateKey(key);

        return key;
    }

    public abstract KeyStore.ProtectionParameter createProtection(Date expiration);

    public abstract Key extractKey(KeyStore.Entry entry);

    public abstract Class<? extends KeyStore.Entry> getEntryClass();

    public abstract KeyStore.Entry generateKey(Date expiration) throws SecurityCheckException;

    /**
     * validateKey sorts failures by which of these exceptions, or which InvalidKeyException
     * subtype, this method throws.
     */
    public abstract void initCipher(Key key) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException;

    /**
     * Create the exception describing a failed or missing key.
     */
    public SecurityCheckException createUnavailableError(Exception cause) {
        // Code -7778. The cause may be null, as it is when getKey and fetchEntry call this.
        return new SecurityCheckException(-7778, StringDecoder.decodeText("C9EB85EE10EBE51F4A61B2FC4329B8BC262029309FCF1AF16E94FFF36E7328C0E8F883E042ADF8134434ABEB5F3EECA43C2C"), cause);
    }

    /**
     * Wrap a lower level exception in a SecurityCheckException with the given message.
     */
    public final SecurityCheckException wrapError(String message, Exception cause) {
        // Code -7772 for every wrapped lower-level failure; the caller picks the message.
        return new SecurityCheckException(-7772, message, cause);
    }

    /**
     * Initializes the cipher with the key and checks for authentication-related issues.
     */
    public final void validateKey(Key key) throws SecurityCheckException {
        try {
            initCipher(key);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw createInvalidError(e);
        } catch (InvalidKeyException e) {
            // The subtype checks run only above API 23. On API 23 and below, every
            // InvalidKeyException, including these subtypes, takes the final -7772 branch.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && e instanceof UserNotAuthenticatedException) {
                // A missing user authentication is not treated as an error.
                return;
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && e instanceof KeyPermanentlyInvalidatedException) {
                throw createInvalidatedError();
            } else {
                throw wrapError(StringDecoder.decodeText("C9EB85EE10EBE51F4A61B2FC4329B8BC262029309FCB1EE97599FBF16E7328C0E8F883E042ADE50E4434ABEB5F3EECA43C2C"), e);
            }
        }
    }

    /**
     * Store entry in the key store with given protection.
     */
    public final void storeEntry(KeyStore.Entry entry, KeyStore.ProtectionParameter protection) throws SecurityCheckException {
        try {
            // Throws SecurityCheckException with code -7772 if the keystore refuses the entry.
            keyStore.setEntry(keyAlias.getAlias(), entry, protection);
        } catch (KeyStoreException e) {
            throw wrapError(StringDecoder.decodeText("C9EB85EE10EBE51F4A61B2FC4329B8BC262029309FCE0BEA6E94F4E227792E94EDB983EE42A0EF055A60AFFC43"), e);
        }
    }

    public final boolean isProviderValid(KeyStore keyStore) {
        // Compares against the decoded PROVIDER_NAME constant, so a keystore from any provider
        // with another name is rejected.
        return PROVIDER_NAME.equals(keyStore.getProvider().getName());
    }

    /**
     * Create the exception describing an invalid usage.
     */
    public SecurityCheckException createInvalidError(Exception cause) {
        return new SecurityCheckException(-7773, StringDecoder.decodeText("C9EB85EE10EBE51F4A61B2FC4329B8BC262029309FCF1AF16E94FFF36E7328C0E7FC8EA10BA5EC130972B2E14B6DF3AE373A313ACDD8"), cause);
    }

    /**
     * Check if the key is present.
     * Checks whether the entry is of the expected type.
     */
    public final boolean isKeyPresent() throws SecurityCheckException {
        // The message matches createUnavailableError's, but the code here is -7772, so callers
        // that check codes can tell a keystore failure from a missing key.
        try {
            return checkEntryExists();
        } catch (KeyStoreException e) {
            throw wrapError(StringDecoder.decodeText("C9EB85EE10EBE51F4A61B2FC4329B8BC262029309FCF1AF16E94FFF36E7328C0E8F883E042ADF8134434ABEB5F3EECA43C2C"), e);
        }
    }

    /**
     * Check whether the entry is present and is instance of the expected class.
     */
    public boolean checkEntryExists() throws KeyStoreException {
        // The entry counts only if the alias exists and its entry is of getEntryClass.
        boolean containsAlias = keyStore.containsAlias(keyAlias.getAlias());
        // Both checks always run. entryInstanceOf also returns false for an absent alias, so
        // either check alone rejects a missing key.
        boolean isExpectedEntryClass = keyStore.entryInstanceOf(keyAlias.getAlias(), getEntryClass());
        return containsAlias && isExpectedEntryClass;
    }

    /**
     * Carries code -7779 with no message and no cause. KeyRefreshUpdater.needsCreation treats this
     * code as a signal to recreate the key.
     */
    public SecurityCheckException createInvalidatedError() {
        return new SecurityCheckException(-7779, null);
    }

    /**
     * Fetch the KeyStore entry and return it.
     */
    public KeyStore.Entry loadEntry() throws SecurityCheckException {
        try {
            return fetchEntry();
        } catch (NoSuchAlgorithmException | KeyStoreException | UnrecoverableEntryException e) {
            throw wrapError(StringDecoder.decodeText("C9EB85EE10EBE51F4A61B2FC4329B8BC262029309FCF1AF16E94FFF36E7328C0E8F883E042ADF8134434ABEB5F3EECA43C2C"), e);
        }
    }

    /**
     * Fetch a KeyStore entry.
     */
    public KeyStore.Entry fetchEntry() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, SecurityCheckException {
        // Passes no protection parameter. A null entry becomes the -7778 error, which loadEntry
        // does not catch, so it reaches the caller unchanged.
        KeyStore.Entry entry = keyStore.getEntry(keyAlias.getAlias(), null);
        if (entry == null) {
            throw createUnavailableError(null);
        }
        return entry;
    }

    public final void deleteEntry() throws KeyStoreException {
        keyStore.deleteEntry(keyAlias.getAlias());
    }

    /**
     * Pairs the alias used by every keystore call in this class with an algorithm name.
     */
    public static class KeyAlias {
        public final String alias;
        public final String algorithm;

        public KeyAlias(String alias, String algorithm) {
            this.alias = alias;
            this.algorithm = algorithm;
        }

        public String getAlgorithm() {
            return algorithm;
        }


        public String getAlias() {
            return alias;
        }
    }
}
